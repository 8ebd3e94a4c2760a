/*
 * Carries one API call from parameters to callback. request() stores the callback, builds the URL,
 * checks LocalCache when not online, and otherwise sends a GET through Retrofit and RxJava.
 * Subclasses build the URL from setDomain, setPath and setParm, and encodeUrl packs the query.
 * Replies reach onSuccess(ResponseBody), which decodes and parses them, marks the domain online,
 * stores cacheable replies and hands a JsonObject to onSuccess(JsonObject). Errors reach
 * onFailure, which marks the domain offline and asks useLocalData for a cached answer before
 * reporting the error.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import config.AppConfig;

import crypto.CryptoUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import retrofit2.Retrofit;

import io.reactivex.rxjava3.core.Observer;

import util.DomainUtils2;
import util.StringUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.alibaba.fastjson.JSONObject;

import json.JsonObject;

public abstract class AbsRetrofitRequest implements IRequest {
    protected static final String TAG = "itvapp.Request";
    /**
     * Shared no-op callback that getCallback returns while no callback is set, so success and
     * failure can be called without null checks.
     */
    private static final RequestCallback emptyCallback = new RequestCallback() {
        @Override
        public void failure(IRequest request, Throwable error) {
        }

        @Override
        public void success(IRequest request) {
        }
    };
    /**
     * Null until request() stores the caller's callback; it is read through getCallback.
     */
    protected RequestCallback callback = null;

    /**
     * Joins entries as key=value pairs separated by &, without escaping, in the map's iteration
     * order; for example {a=1, b=2} may give a=1&b=2. A null or empty map gives an empty string.
     */
    public static String getParamsByMap(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuffer s = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            s.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        String href = s.toString();
        if (href.endsWith("&")) {
            href = href.substring(0, href.length() - 1);
        }
        return href;
    }

    public static String getUrlParamsByMap(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        StringBuffer s = new StringBuffer(url);
        if (!url.contains("?")) {
            s.append("?");
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            s.append("&");
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            s.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        String href = s.toString();
        if (href.endsWith("&")) {
            href = href.substring(0, href.length() - 1);
        }
        return href;
    }

    private void sendRequest(String url) {
        if (!DomainUtils2.isValidUrl(url)) {
            onFailure(new IllegalStateException("url is invalid"));
        } else {
            doGETRequest();
        }
    }

    /**
     * The URL is rebuilt here, so setParm runs again for each send. Each reply body goes to
     * onSuccess(ResponseBody) and each error to onFailure.
     */
    public void doGETRequest() {
        // The call runs on the io scheduler and its result is observed on the Android main thread,
        // so onSuccess and onFailure run on that thread.
        getRetrofit().create(RequestApi.class)
                .getGetData(buildRequestUrl())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {

                    @Override
                    public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseBody t) {
                        onSuccess(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onFailure(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void doPOSTRequest(Map<String, String> headers, RequestBody body) {

        // Same threading as doGETRequest. The headers, the full URL from buildRequestUrl and the
        // body go to RequestApi.getPostData, and the reply takes the same onSuccess(ResponseBody)
        // and onFailure route.
        getRetrofit().create(RequestApi.class)
                .getPostData(headers,buildRequestUrl(),body)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {

                    @Override
                    public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseBody t) {
                        System.out.println("onNext");
                        onSuccess(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onFailure(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * [url]
     * [data]   Base64[params]
     * [checkkey=xxxxxxxxx] optional
     */
    public final String encodeUrl(String url, Map<String, String> params) {
        try {
            // checkKey will add to url param, and not encoding in Base64
            String checkKey = params.remove("checkkey");
            // get params and Base64 encoding, add to Map.put["data"]
            String paramString = getParamsByMap(params);
            paramString = paramString.replace("\r", "");
            paramString = paramString.replace("\n", "");
            paramString = paramString.trim();
            Map<String, String> paramsMap = new HashMap<>();
            // From here params is the new map, so getUrlParamsByMap below adds only data and, when
            // present, checkkey.
            params = paramsMap;
            byte[] buffer = paramString.getBytes("UTF-8");
            // Base64.DEFAULT wraps its output with newlines, which the next lines remove so the
            // value stays on one line in the URL. Example: {a=1, checkkey=K} becomes
            // url?data=<Base64 of a=1>&checkkey=K.
            paramString = Base64.encodeToString(buffer, Base64.DEFAULT);
            paramString = paramString.replace("\r", "");
            paramString = paramString.replace("\n", "");
            paramString = paramString.trim();
            paramsMap.put("data", paramString);
            if (!StringUtils.isEmpty(checkKey)) {
                paramsMap.put("checkkey", checkKey);
            }
        } catch (Exception e) {
            Logger.e(AbsRetrofitRequest.class.getSimpleName(), e.getMessage(), e);
        }
        // url params
        return getUrlParamsByMap(url, params);
    }

    public abstract String buildRequestUrl();

    public RequestCallback getCallback() {
        return callback == null ? emptyCallback : callback;
    }

    /**
     * get protocol,ip,port
     *
     * @return domain
     */
    public abstract String setDomain();

    /**
     * A new Retrofit instance is built for every call, with setDomain as the base URL and the
     * client from http(). Retrofit throws if that base URL is null or not a valid HTTP URL.
     */
    public Retrofit getRetrofit() {
        return new Retrofit
                .Builder()
                .baseUrl(setDomain())
                .client(http())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    public OkHttpClient http() {
        return AppConfig.getHttpClient();
    }

    @Override
    public void onFailure(Throwable error) {
        RequestCallback cb = getCallback();
        String errorInfo = error.getMessage();
        Logger.w(TAG, AbsRetrofitRequest.this.setPath() + " onFailure " + errorInfo);
        // Only failures on the encrypted-auth, AAA or EPG domains switch LocalCache to offline for
        // this path; other domains leave the state as it is.
        if (!StringUtils.isEmpty(setDomain())) {
            if (setDomain().equals(AppConfig.getEncryptedAuth()) ||
                    setDomain().equals(ItvContext.getAAADomain()) ||
                    setDomain().equals(ItvContext.getEpgDomain())) {
                LocalCache.setOffline(true, AbsRetrofitRequest.this.setPath());
            }
        }
        Logger.i(TAG, "onFailure useLocalData");
        // useLocalData returns true once it has answered the callback itself, whether by cache
        // hit, cache miss, or a path outside its list. It returns false only for the six named
        // paths that are not cacheable, and only then does this error reach the callback here.
        if (!useLocalData()) {
            cb.failure(AbsRetrofitRequest.this, error);
        }
    }


    /**
     * Default sink for parsed replies; it does nothing unless a subclass overrides it.
     */
    public void onSuccess(JSONObject json) {
    }

    /**
     * Every parsed reply arrives here first. Requests that read it as a JsonObject override this;
     * the others get it through onSuccess(JSONObject).
     */
    public void onSuccess(JsonObject json) {
        onSuccess((JSONObject) json);
    }

    public abstract String setPath();
	
	/**
     *  base64 parse
     *
     * @param response
     * @return
     */
    public String parseBase64Response(String response) {
        // Empty text, or text starting with { or [, is taken as plain JSON and returned unchanged.
        // Anything else is Base64-decoded as UTF-8, and text that fails to decode comes back as it
        // was.
        if (StringUtils.isEmpty(response)) {
            return response;
        }
        if (response.startsWith("{") || response.startsWith("[")) {
            return response;
        }
        try {
            return new String(Base64.decode(response, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return response;
        }
    }
	
	@Override
    public void request(RequestCallback callback) {
        // The callback is stored first so that the early failures below reach it.
        this.callback = callback;
        if (http() == null) {
            onFailure(new NullPointerException("Http Client is null"));
            return;
        }

        String url = buildRequestUrl();
        if (StringUtils.isEmpty(url)) {
            onFailure(new UnknownHostException("Url is null"));
            return;
        }
        boolean answered = false;
        // ServerTime skips both cache checks and goes on to the URL check and the network.
        if (!"ServerTime".equals(setPath())) {
            if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
                Logger.i(TAG, "AbsRequest useLocalData");

                // True when useLocalData has already answered the callback.
                answered = useLocalData();
            }
        }
        // With any state other than OFFLINE, the request continues to the network below, whether
        // or not the cache answered above.
        if (!"ServerTime".equals(setPath())) {
            if (LocalCache.getOfflineState() == LocalCache.OfflineState.OFFLINE) {
                // Only Play reports error 651 when offline. Other paths end here after the cache
                // answer, or after a failure when the cache gave none.
                if ("Play".equals(setPath()) && LocalCache.getOfflineState() == LocalCache.OfflineState.OFFLINE) {
                    getCallback().failure(this, VideoException.createException(651, 2, 0));
                } else if (!answered) {
                    getCallback().failure(this, new Exception("no cache or online"));
                }
                return;
            }
        }
        // the query carries the token and check key, so only the address part is logged
        String loggedUrl = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        if (!DomainUtils2.isValidUrl(url)) {
            Logger.d(TAG, "===Request===(request url is invalid),url=" + loggedUrl);
            onFailure(new IllegalStateException("url is invalid"));
        } else {
            // The call is asynchronous, so this log line is written before any reply arrives.
            doGETRequest();
            Logger.d(TAG, "===Request===" + loggedUrl);
        }
    }
	
	/**
	 * Shared query parameters, built in a fresh map on each call so subclasses and encodeUrl can
	 * change it freely. oid and checkkey are added only when ItvContext holds non-empty values,
	 * and encodeUrl later keeps checkkey outside the Base64 data.
	 */
	public Map<String, String> setParm() {
        Map<String, String> params = new HashMap<>(16);
        params.put("tz", AppConfig.getTimezoneOffset());
        params.put("lg", AppConfig.getLanguageName());
        params.put("version", AppConfig.getStbVersion());
        params.put("pt", AppConfig.getClientType());
        params.put("dt", AppConfig.getDeviceId());
        params.put("identity", AppConfig.getAppKey());
        params.put("nat", String.valueOf(AppConfig.netAreaType));
        params.put("ul", String.valueOf(AppConfig.userLevel));
        String node = ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID");
        if (!StringUtils.isEmpty(node)) {
            params.put("oid", node);
        }
        String checkKey = ItvContext.getParam("cn.drarito.api.config.auth.CHECK_KEY");
        if (!StringUtils.isEmpty(checkKey)) {
            params.put("checkkey", checkKey);
        }
        params.put("ukey", CryptoUtil.sign(AppConfig.getAccountName(), ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"), null, null));
        return params;
    }
	
	public boolean useLocalData() {
        Logger.i(TAG, "useLocalData start");
        // Cacheable paths always answer the callback here: onSuccess with the parsed cache entry,
        // or failure when the entry is missing or is not valid JSON.
        if (LocalCache.getInstance() != null && LocalCache.isLocalCache(setPath())) {
            // Cache key: the path, then "&id" and, only with an id, "&date". Example: path "P", id
            // "7", date "d1" -> "P&7&d1". It must match the key built in onSuccess(ResponseBody).
            String lastChannelId = setParm().get("id");
            String keys;
            if (!StringUtils.isEmpty(lastChannelId)) {
                keys = setPath() + "&" + lastChannelId;
                String programDate = setParm().get("date");
                if (!StringUtils.isEmpty(programDate)) {
                    keys += "&" + programDate;
                }
            } else {
                keys = setPath();
                if (this instanceof ViewHistoryRetrofitRequest) {
                    keys += "&" + ((ViewHistoryRetrofitRequest) this).getTypeId();
                }
            }
            String localString = LocalCache.getInstance().get(keys);
            JSONObject json = null;
            try {
                if (!StringUtils.isEmpty(localString)) {
                    Logger.i(TAG, "use offline cache!");
                    json = com.alibaba.fastjson.JSON.parseObject(localString);
                }
            } catch (Exception e) {
            }
            if (json != null) {
                Logger.i(TAG, "useLocalData onSuccess");
                onSuccess(new JsonObject(json.getInnerMap()));
            } else {
                Logger.i(TAG, "useLocalData failure");
                getCallback().failure(this, new Exception("no cache or online"));
            }
            return true;
        } else if ("HUserCenterController.ashx".equals(setPath())) {
        } else if ("HAuthenticate.ashx".equals(setPath())) {
        } else if ("Config".equals(setPath())) {
        } else if ("HLoginStatusHeartbeat.ashx".equals(setPath())) {
        } else if ("Play".equals(setPath())) {
        } else if ("ModelAuthenticate.ashx".equals(setPath())) {
        } else {
            // Any other non-cacheable path fails with "not offline agreement!". The six named
            // paths fall through to false and leave reporting to the caller.
            Logger.i(TAG, "useLocalData failure 2");
            getCallback().failure(this, new Exception("not offline agreement!"));
            return true;
        }
        return false;
    }
	
	public void onSuccess(ResponseBody response) {
        JSONObject json = null;
        String responseBodyReal = null;
        try {
            // OkHttp's string() consumes the body, so it is read once and kept in responseBodyReal
            // for caching and for the error text.
            String responseBody = response.string();
            responseBodyReal = responseBody;
            if (!StringUtils.isEmpty(responseBody)) {
                responseBodyReal = parseBase64Response(responseBody);
                responseBodyReal = responseBodyReal.replace("\\\\r|\\\\n", "<br/>");
                // Escaped \n and \r sequences inside the JSON text become <br/> before parsing,
                // and the cache stores this converted text.
                responseBodyReal = responseBodyReal.replace("\\n", "<br/>");
                responseBodyReal = responseBodyReal.replace("\\r", "<br/>");
                // OrderedField keeps keys in reply order. Any read, decode or parse error leaves
                // json null and ends in onFailure with the body text.
                json = com.alibaba.fastjson.JSON.parseObject(responseBodyReal, com.alibaba.fastjson.parser.Feature.OrderedField);
            }
        } catch (Exception e) {
        }
        if (json != null) {
            // A parsed reply from the encrypted-auth, AAA or EPG domain marks this path online
            // again.
            if (!StringUtils.isEmpty(setDomain())) {
                if (setDomain().equals(AppConfig.getEncryptedAuth()) ||
                        setDomain().equals(ItvContext.getAAADomain()) ||
                        setDomain().equals(ItvContext.getEpgDomain())) {
                    LocalCache.setOffline(false, AbsRetrofitRequest.this.setPath());
                }
            }
            // Cacheable paths store the decoded text under the key that useLocalData reads.
            if (LocalCache.isLocalCache(setPath())) {
                String lastChannelId = setParm().get("id");
                String keys;
                if (!StringUtils.isEmpty(lastChannelId)) {
                    keys = setPath() + "&" + lastChannelId;
                    String programDate = setParm().get("date");
                    if (!StringUtils.isEmpty(programDate)) {
                        keys += "&" + programDate;
                    }
                } else {
                    keys = setPath();
                    if (this instanceof ViewHistoryRetrofitRequest) {
                        keys += "&" + ((ViewHistoryRetrofitRequest) this).getTypeId();
                    }
                }
                if (LocalCache.getInstance() != null) {
                    LocalCache.getInstance().put(keys, responseBodyReal);
                }
            }
            onSuccess(new JsonObject(json.getInnerMap()));
        } else {
            onFailure(new IllegalStateException("json format error : " + responseBodyReal));
        }
    }
	
	public void doPOSTRequest(Map<String, String> params) {

    // Overload that hands the params map, instead of headers and a body, to
    // RequestApi.getPostData; threading and result handling match doGETRequest.
    getRetrofit().create(RequestApi.class)
            .getPostData(buildRequestUrl(),params)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .unsubscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<ResponseBody>() {

                @Override
                public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                }

                @Override
                public void onNext(ResponseBody t) {
                    System.out.println("onNext");
                    onSuccess(t);
                }

                @Override
                public void onError(Throwable e) {
                    onFailure(e);
                }

                @Override
                public void onComplete() {

                }
            });
}
}
