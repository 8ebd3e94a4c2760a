/*
 * Requests the advert list for one ad slot (mid) as XML over HTTP and turns each MediaPlayerData
 * element into an AdInfo. The list then goes to the listener and to the manager's preloaded cache.
 * A constructor builds requestUrl and calls prepare. run, meant for a worker thread, parses,
 * stamps each advert and sends MSG_LOAD_COMPLETE so handleMessage delivers on the handler's
 * thread. Construction uses the implicit no-argument Handler constructor, so it must happen on a
 * thread with a Looper.
 */
package adverts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AdvertsLoader extends Handler implements Runnable {
	public static final int MSG_LOAD_COMPLETE = 0;
	
	public AdLoadListener callback;
	public List<AdInfo> adverts;
	
	public String mid;
	
	/**
	 * Holds one value for the whole response: the last CacheTime tag parsed wins, and stampAdverts
	 * copies it onto every advert.
	 */
	public int cacheTime = 0;
	public String requestUrl;

	public AdvertsLoader(Context context,AdLoadListener callback,int dtype,String mid) {
		String url = AdvertsManager.getInstance().getChannelId();
		// With no channel id the constructor returns early, leaving requestUrl and
		// adverts unset.
		this.callback = callback;
		if (StringUtils.isEmpty(url)){
			return;
		}
		// Parameters are appended in a fixed order: mid, dtype, uid, u, then each extra entry.
		// Extras with an empty key or value are skipped, because parseAdverts only reads XML.
		url = StringUtils.appendParam(url, "mid", mid);
		url = StringUtils.appendParam(url, "dtype", String.valueOf(dtype));//添加推广样式
		url = StringUtils.appendParam(url, "uid", AdvertsManager.getInstance().getDeviceUid(context));//硬件id
		url = StringUtils.appendParam(url, "u", AdvertsManager.getInstance().getUserTag());
		Map<String,String> extras = AdvertsManager.getInstance().getExtraParams();
		if (extras != null){
			for (String key : extras.keySet()){
				String value = extras.get(key);
				if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)){
					continue;
				}
				if (key.equalsIgnoreCase("contenttype")){//强制contenttype=xml
					url = StringUtils.appendParam(url, key, "xml");
					continue;
				}
				url = StringUtils.appendParam(url, key, value);
			}
		}
		this.mid = mid;
		this.requestUrl = url;
		this.callback = callback;
		prepare();
	}
	
	public AdvertsLoader(Context context,AdLoadListener callback,int dtype,String mid,boolean forceReload) {
		String url = AdvertsManager.getInstance().getChannelId();
		this.callback = callback;
		// This variant sends the channel id unchanged as requestUrl, with no parameters appended.
		if (StringUtils.isEmpty(url)){
			return;
		}
		this.mid = mid;
		this.requestUrl = url;
		this.callback = callback;
		prepare();
	}
	
	/**
	 * Called only after a constructor has set a non-empty requestUrl; it gives the loader the list
	 * that parseAdverts fills and handleMessage delivers.
	 */
	public final void prepare(){
		if (StringUtils.isEmpty(requestUrl)){
			throw new NullPointerException();
		}
		adverts = new ArrayList<AdInfo>();
	}
	
	/**
	 * Returns the open stream for the caller to close. getInputStream already throws for status
	 * 400 and above, so the code check turns other non-200 codes into a RuntimeException carrying
	 * the status. On any failure the stream and connection are closed before rethrowing.
	 */
	public final InputStream fetchStream() throws Exception{
		HttpURLConnection connection = null;
		InputStream stream = null;
		try {
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);// 设置链接超时时间
			connection.setReadTimeout(10000);// 设置读取服务器超时时间
			connection.setRequestMethod("GET");
			connection.setRequestProperty("user-agent",AdvertsManager.getInstance().getUserAgent());
			connection.connect();// 连接服务器
			// 判断请求Url是否成功
			stream = connection.getInputStream();
			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException(String.valueOf(statusCode));
			}
		} catch (Exception e) {
			if (stream != null){
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null){
				try {
					connection.disconnect();
				} catch (Exception e2) {
				}
			}
			Log.d("itvapp",e.toString());
			throw e;
		}
		return stream;
	}
	
	public final void parseAdverts() throws Exception{
		if (StringUtils.isEmpty(requestUrl)){
			return;
		}
		AdInfo ad = null;
		String logUrl = null;//log
		// Lid, LogUrl and the slot width and height live in locals and are copied into an AdInfo
		// when its MediaPlayerData tag opens, so they only reach adverts that start after them: a
		// Lid of 5 read before two MediaPlayerData elements gives both lid 5.
		int lid = 0;
		InputStream stream = fetchStream();
		XmlPullParser parser = Xml.newPullParser();
		int eventType = -1;
		try{
			parser.setInput(stream, "UTF-8");// 设置输入流 并指明编码方式
			
			eventType = parser.getEventType();
			int midTagWidth = 0;//广告位宽高
			int midTagHeight = 0;
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("MediaPlayerData".equals(parser.getName())){//内层开始
						ad = new AdInfo();
						ad.setRequestUrl(requestUrl);
						ad.setLid(lid);
						ad.setLogUrl(logUrl);
						ad.setWidth(midTagWidth);
						ad.setHeight(midTagHeight);
					}else if ("AdType".equals(parser.getName())){
						ad.setAdType(Integer.parseInt(parser.nextText()));
					}else if ("Lid".equals(parser.getName())){
						lid = Integer.parseInt(parser.nextText());
					}else if ("Aid".equals(parser.getName())){
						ad.setAid(Integer.parseInt(parser.nextText()));
					}else if ("LogUrl".equals(parser.getName())){
						logUrl = parser.nextText();
					}else if ("LinkUrl".equals(parser.getName())){
						ad.setLinkUrl(parser.nextText());
					}else if ("Content".equals(parser.getName())){
						ad.setContent(parser.nextText());
					}else if ("MaterialPath".equals(parser.getName())){
						ad.setMaterialPath(parser.nextText());
					}else if ("AdTagWidth".equals(parser.getName())){
						midTagWidth = Integer.valueOf(parser.nextText());
					}else if ("AdTagHeight".equals(parser.getName())){
						midTagHeight = Integer.valueOf(parser.nextText());
					}else if ("MaterialTime".equals(parser.getName())){
						ad.setMaterialTime(Integer.valueOf(parser.nextText()));
					}else if ("ContentIds".equals(parser.getName())){
						String contentIds = parser.nextText();
						if (!StringUtils.isEmpty(contentIds)){
							// AdvertsManager matches a requested type against these ids, and a
							// lone "*" matches any type.
							ad.setUrls(contentIds.split(","));//ContentIds存于urls字段
						}
					}else if ("CacheTime".equals(parser.getName())){
						cacheTime = Integer.valueOf(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("MediaPlayerData".equals(parser.getName()) && ad != null){//内层结束，添加到广告列表
						adverts.add(ad);
					}
					break;
				}
				eventType = parser.next();
			}
		}catch(Exception e){
			Log.d("itvapp",e.toString());
		}finally{
			if (stream != null){
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	public final void stampAdverts(){
		// Every advert gets the same cacheTime and the current time in milliseconds as its load
		// time.
		if (adverts != null && adverts.size() > 0){
			for (AdInfo ad : adverts){//在这里为每个广告记录加入缓存时间和当前添加的时间
				ad.setCacheTime(cacheTime);
				ad.setLoadTime(System.currentTimeMillis());
			}
		}
	}
	@Override
	public void handleMessage(Message msg) {
		// A null callback, as AdvertsManager passes when reloading an expired entry, means the
		// result only goes into the cache; putPreloadedAdverts keeps the old entry when this list
		// is empty.
		if (msg.what == MSG_LOAD_COMPLETE){
			if (callback != null){
				callback.onAdvertsLoad(adverts);
			}
			// Runs on the handler's thread after the callback. A successful load replaces any
			// earlier list for this mid.
			if (adverts != null){
				AdvertsManager.getInstance().putPreloadedAdverts(mid, adverts);//放入缓存
			}
		}
	}
	@Override
	public void run() {
		// Clearing first keeps a second run of the same loader from appending duplicates.
		if (adverts != null){
			adverts.clear();
		}
		try{
			parseAdverts();
			stampAdverts();
		}catch(Exception e){
			e.printStackTrace();
			adverts = null;//出错时回调null
		}
		sendEmptyMessage(MSG_LOAD_COMPLETE);
	}
}
