/*
 * Builds an advert request URL, downloads and parses the response as JSON or XML into AdInfo
 * objects, stamps each with its load and cache time, then hands the list back through the Handler.
 * The constructors set url, listener and cacheKey and must end with checkArgs. run() performs the
 * network work through openStream and the parsers, then calls sendEmptyMessage, which switches to
 * handleMessage. handleMessage calls the listener and passes the same adverts list to the
 * AdvertsManager cache under cacheKey.
 */
package adverts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * As a Handler built with the implicit no-argument constructor, the task binds to the Looper of
 * the thread that constructs it, so construction needs a thread with a Looper, and handleMessage
 * runs on that thread while run() may be executed elsewhere, for example by a Thread or an
 * executor.
 */
public class AdLoadTask extends Handler implements Runnable {

    public AdLoadListener listener = null;
    public String url = null;
    /**
     * Key passed to putAdvertsCache; it stays null for the constructors that don't set it.
     */
    public String cacheKey = null;
    /**
     * This is the same list object that goes to the listener and to putAdvertsCache, so
     * recycleImages() also empties the list the listener received.
     */
    public List<AdInfo> adverts = null;
    /**
     * Minutes, set only from an XML CacheTime tag; on the JSON path it stays 0, which
     * AdInfo.isExpired treats as 60 minutes.
     */
    public int cacheTime = 0;

    /**
     * 创建广告加载器
     *
     * @param context  上下文
     * @param dtype    dtype 参数值
     * @param adtag    广告标记
     * @param listener 加载监听器
     */
    public AdLoadTask(Context context, AdLoadListener listener, int dtype, String adtag) {
        // Without an app URL the constructor returns before checkArgs, leaving url, listener and
        // adverts null; run() then returns without sending a message, so the listener is never
        // called.
        String appurl = AdvertsManager.getInstance().getAppUrl();
        if (util.StringUtils.isEmpty(appurl))
            return;
        String urls = appurl;
        // Parameters are appended in a fixed order: mid, dtype, uid, u, then the extra parameters.
        urls = util.StringUtils.appendParam(urls, "mid", adtag);
        urls = util.StringUtils.appendParam(urls, "dtype", String.valueOf(dtype));
        urls = util.StringUtils.appendParam(urls, "uid", AdvertsManager.getInstance().getDeviceUid(context));
        urls = util.StringUtils.appendParam(urls, "u", AdvertsManager.getInstance().getUserTag());
        // If the extra parameters have no contenttype, json is put into the returned map; run()
        // reads contenttype from getExtraParams() again to choose between parseJson and parseXml.
        Map<String, String> params = AdvertsManager.getInstance().getExtraParams();
        if (!params.containsKey("contenttype"))
            params.put("contenttype", "json");
        for (String key : params.keySet()) {
            String value = params.get(key);
            // Entries with an empty key or value are skipped rather than appended as empty
            // parameters.
            if (util.StringUtils.isEmpty(key) || util.StringUtils.isEmpty(value))
                continue;
            urls = util.StringUtils.appendParam(urls, key, value);
        }
        this.cacheKey = adtag;
        this.url = urls;
        this.listener = listener;
        // checkArgs comes last because it validates the url and listener just assigned, then
        // creates the adverts list.
        this.checkArgs();
    }

    /**
     * 创建广告加载器
     *
     * @param context  上下文
     * @param dtype    dtype 参数值
     * @param adtag    广告标记
     * @param listener 加载监听器
     */
    public AdLoadTask(Context context, AdLoadListener listener, int dtype, String adtag, String uid) {
        String appurl = AdvertsManager.getInstance().getAppUrl();
        if (util.StringUtils.isEmpty(appurl))
            return;
        String urls = appurl;
        urls = util.StringUtils.appendParam(urls, "mid", adtag);
        urls = util.StringUtils.appendParam(urls, "dtype", String.valueOf(dtype));
        urls = util.StringUtils.appendParam(urls, "uid", AdvertsManager.getInstance().getDeviceUid(context));
        urls = util.StringUtils.appendParam(urls, "u", AdvertsManager.getInstance().getUserTag());
        // A non-empty uid is sent as CtId and also gives a separate cache entry: adtag home with
        // uid 42 gives cacheKey home|42.
        if (!util.StringUtils.isEmpty(uid)) {
            urls = util.StringUtils.appendParam(urls, "CtId", uid);
            this.cacheKey = adtag + "|" + uid;
        } else {
            this.cacheKey = adtag;
        }
        Map<String, String> params = AdvertsManager.getInstance().getExtraParams();
        if (!params.containsKey("contenttype"))
            params.put("contenttype", "json");
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (util.StringUtils.isEmpty(key) || util.StringUtils.isEmpty(value))
                continue;
            urls = util.StringUtils.appendParam(urls, key, value);
        }
        this.url = urls;
        this.listener = listener;
        this.checkArgs();
    }

    /**
     * 创建广告加载器
     *
     * @param context  上下文
     * @param dtype    dtype 参数值
     * @param adtag    广告标记
     * @param listener 加载监听器
     */
    public AdLoadTask(Context context, AdLoadListener listener, int dtype, String adtag, boolean isBoot) {
        String appurl = AdvertsManager.getInstance().getAppUrl();
        if (util.StringUtils.isEmpty(appurl))
            return;
        // Requests the bare app URL with no mid, dtype or other parameters; only the cache key
        // comes from adtag.
        this.cacheKey = adtag;
        this.url = appurl;
        this.listener = listener;
        this.checkArgs();
    }

    /**
     * 创建广告加载器
     *
     * @param context  上下文
     * @param info     广告信息
     * @param listener 加载监听器
     */
    public AdLoadTask(Context context, AdInfo info, AdLoadListener listener) {
        this.listener = listener;
        // Repeats the request the parsers stored on the AdInfo through setRequestUrl; cacheKey
        // stays null, and a null info throws NullPointerException here.
        this.url = info.getRequestUrl();
        this.checkArgs();
    }

    /**
     * 创建广告加载器，直接使用应用地址请求，不附加其余参数
     *
     * @param context  上下文
     * @param listener 加载监听器
     */
    public AdLoadTask(Context context, AdLoadListener listener, int dtype, String adtag, String firstOption,
            String secondOption) {
        String appurl = AdvertsManager.getInstance().getAppUrl();
        if (util.StringUtils.isEmpty(appurl))
            return;
        // Uses the app URL unchanged and sets no cacheKey, so handleMessage passes a null key to
        // the cache.
        this.url = appurl;
        this.listener = listener;
        this.checkArgs();
    }

    /**
     * 在任务处理后回收图片
     */
    public void recycleImages() {
        // Recycles each bitmap that is not yet recycled, then clears the list. A null or empty
        // list is left as it is.
        if (null != this.adverts && this.adverts.size() > 0) {
            for (AdInfo advert : this.adverts) {
                if (null != advert.getImage() && !advert.getImage().isRecycled())
                    advert.getImage().recycle();
            }
            this.adverts.clear();
        }
    }

    /**
     * 打开网络流
     *
     * @param url network地址
     * @return 默认 InputStream
     */
    public InputStream openStream(String url) throws Exception {
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 5 s and read timeout 10 s; the user agent comes from
            // AdvertsManager.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
            conn.connect();
            stream = conn.getInputStream();
            int statusCode = conn.getResponseCode();
            // Any status other than 200 becomes a RuntimeException whose message is the code, for
            // example "404", and goes through the catch below.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException(String.valueOf(statusCode));
            }
        } catch (Exception e) {
            // On failure the stream and connection are released before the exception is logged and
            // rethrown; on success the caller owns the returned stream and must close it.
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            if (null != conn) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
            Log.d("itvapp", e.toString());
            throw e;
        }
        return stream;
    }

    /**
     * 将流转为String字符串
     *
     * @param in           流
     * @param encoding     编码样式
     * @return String字符串
     */
    public final String readString(InputStream in, String encoding) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time into memory until end of stream, then decodes the whole
            // buffer with the given charset.
            while ((ch = in.read()) != -1) {
                baos.write(ch);
            }
            return baos.toString(encoding);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, so the caller gets null rather than a partial string.
        return null;
    }

    /**
     * 将流请求结果转换成 JSONObject 对象
     *
     * @param url          请求地址
     * @param encoding     编码
     * @return 请求Json对象
     */
    public JSONObject loadJson(String url, String encoding) {
        JSONObject jsonobject = null;
        InputStream stream = null;
        try {
            stream = openStream(url);
            // Any failure, including a null string from readString or malformed JSON, is printed
            // and swallowed, leaving jsonobject null.
            jsonobject = new JSONObject(readString(stream, encoding));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This close covers the success path, where openStream left the stream open.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }
        return jsonobject;
    }

    /**
     * 检查参数
     */
    public final void checkArgs() {
        // Throws NullPointerException when listener is null or url is empty; otherwise starts a
        // fresh, empty adverts list.
        if (null == this.listener || util.StringUtils.isEmpty(this.url)) {
            throw new NullPointerException();
        }
        this.adverts = new ArrayList<>();
    }

    /**
     * 在解析后填充加载时间
     */
    public final void stampLoadTime() {
        if (null != this.adverts && this.adverts.size() > 0) {
            for (AdInfo ad : this.adverts) {
                // Every advert gets the task's cacheTime and the current time, the two values
                // AdInfo.isExpired later compares.
                ad.setCacheTime(this.cacheTime);
                ad.setLoadTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * 返回默认的 JSON 列表。
     *
     * @param urls 地址
     * @return 结果列表
     */
    public List<AdInfo> parseJson(String urls) throws Exception {
        // Returns null only for an empty URL, which run() already rules out before calling.
        if (util.StringUtils.isEmpty(urls))
            return null;
        List<AdInfo> adverts = new ArrayList<>();
        try {
            // loadJson returns null on failure, so the optInt call below then throws
            // NullPointerException, which is logged and rethrown; a missing Ads array fails the
            // same way at adsObj.length().
            JSONObject o = loadJson(urls, "UTF-8");
            // Lid, LogUrl, Width and Height are top-level values copied into every advert; the opt
            // getters give 0 or an empty string for a missing key.
            int lid = o.optInt("Lid");
            String logurl = o.optString("LogUrl");
            int width = o.optInt("Width");
            int height = o.optInt("Height");
            JSONArray adsObj = o.optJSONArray("Ads");
            for (int i = 0; i < adsObj.length(); i++) {
                JSONObject t = adsObj.getJSONObject(i);
                AdInfo adv = new AdInfo();
                // Keeping the request URL on each advert lets the AdInfo-based constructor repeat
                // the request.
                adv.setRequestUrl(urls);
                adv.setLid(lid);
                adv.setLogUrl(logurl);
                adv.setWidth(width);
                adv.setHeight(height);
                adv.setAdType(t.optInt("AdType"));
                adv.setAid(t.optInt("Aid"));
                adv.setLinkUrl(t.optString("LinkUrl"));
                adv.setContent(t.optString("Content"));
                adv.setMaterialPath(t.optString("MaterialPath"));
                adv.setMaterialTime(t.optInt("MaterialTime"));
                adverts.add(adv);
            }
        } catch (Exception e) {
            Log.w("itvapp", "AdLoadTask exception");
            throw e;
        }
        return adverts;
    }

    /**
     * 返回默认的 XML 列表。
     *
     * @param urls 地址
     * @return 结果列表
     */
    public List<AdInfo> parseXml(String urls) throws Exception {
        if (util.StringUtils.isEmpty(urls))
            return null;
        XmlPullParser xmlpull = Xml.newPullParser();
        AdInfo info = null;
        List<AdInfo> adverts = new ArrayList<>();
        InputStream in = null;
        try {
            in = openStream(urls);
            xmlpull.setInput(in, "UTF-8");
            // Shared values read from Lid, LogUrl, AdTagWidth and AdTagHeight are copied into an
            // advert only when its MediaPlayerData tag opens, so they take effect only for adverts
            // that come after them in the document.
            int logid = 0;
            int adwidth = 0;
            int adheight = 0;
            String logUrl = null;
            for (int eventCode = xmlpull.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = xmlpull.next()) {
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Each MediaPlayerData start tag creates a new advert; per-ad tags before
                        // the first one are ignored because info is still null.
                        if ("MediaPlayerData".equals(xmlpull.getName())) {
                            info = new AdInfo();
                            info.setRequestUrl(urls);
                            info.setLid(logid);
                            info.setLogUrl(logUrl);
                            info.setWidth(adwidth);
                            info.setHeight(adheight);
                        } else if ("AdType".equals(xmlpull.getName())) {
                            if (null != info) {
                                // Integer.parseInt throws on non-numeric text, which stops the
                                // whole parse and is rethrown after logging.
                                info.setAdType(Integer.parseInt(xmlpull.nextText()));
                            }
                        } else if ("Lid".equals(xmlpull.getName())) {
                            logid = Integer.parseInt(xmlpull.nextText());
                        } else if ("Aid".equals(xmlpull.getName())) {
                            if (null != info) {
                                info.setAid(Integer.parseInt(xmlpull.nextText()));
                            }
                        } else if ("LogUrl".equals(xmlpull.getName())) {
                            logUrl = xmlpull.nextText();
                        } else if ("LinkUrl".equals(xmlpull.getName())) {
                            if (null != info) {
                                info.setLinkUrl(xmlpull.nextText());
                            }
                        } else if ("Content".equals(xmlpull.getName())) {
                            if (null != info) {
                                info.setContent(xmlpull.nextText());
                            }
                        } else if ("MaterialPath".equals(xmlpull.getName())) {
                            if (null != info) {
                                info.setMaterialPath(xmlpull.nextText());
                            }
                        } else if ("AdTagWidth".equals(xmlpull.getName())) {
                            adwidth = Integer.valueOf(xmlpull.nextText());
                        } else if ("AdTagHeight".equals(xmlpull.getName())) {
                            adheight = Integer.valueOf(xmlpull.nextText());
                        } else if ("MaterialTime".equals(xmlpull.getName())) {
                            if (null != info) {
                                info.setMaterialTime(Integer.valueOf(xmlpull.nextText()));
                            }
                        } else if ("CacheTime".equals(xmlpull.getName())) {
                            // CacheTime is kept on the task, not on an advert; stampLoadTime later
                            // applies it to every advert.
                            this.cacheTime = Integer.valueOf(xmlpull.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // An advert joins the list only when its MediaPlayerData tag closes.
                        if ("MediaPlayerData".equals(xmlpull.getName())) {
                            if (null != info) {
                                adverts.add(info);
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.w("itvapp", "AdLoadTask exception");
            throw e;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return adverts;
    }

    @Override
    public void run() {
        try {
            if (util.StringUtils.isEmpty(this.url))
                return;
            // The list is emptied before parsing; if parsing throws, the assignment below is
            // skipped and the listener receives this empty list.
            this.adverts.clear();
            // JSON is chosen only when contenttype is exactly json; any other value, or none,
            // selects XML.
            if ("json".equals(AdvertsManager.getInstance().getExtraParams().get("contenttype"))) {
                this.adverts = parseJson(this.url);
            } else {
                this.adverts = parseXml(this.url);
            }
            this.stampLoadTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent after both success and failure, but not after the empty-url return above.
        this.sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {
        // listener is null only when a constructor returned early; otherwise the listener is
        // called first, then the list is cached under cacheKey, which may be null.
        if (null != this.listener) {
            this.listener.onAdvertsLoad(this.adverts);
            AdvertsManager.getInstance().putAdvertsCache(this.cacheKey, this.adverts);
        }
    }
}
