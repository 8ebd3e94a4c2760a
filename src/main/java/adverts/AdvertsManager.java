/*
 * Process-wide singleton holding the ad configuration: server URL, user agent, user tag, extra
 * query parameters and advert style. It also owns the thread pool that runs loading, image and
 * report tasks. Mid-based loads first look in advertsCache, keyed by mid or mid|type, or in
 * preloadedAdverts, keyed by mid and filled by AdvertsLoader, and submit a task when nothing
 * usable is there. configure must run first: without a channel id or app URL those load methods
 * return without calling the listener. The lifecycle hooks walk an activity's view tree to
 * activate or deactivate each AdvertsView and, on destroy, recycle image tasks; the maps and lists
 * are plain unsynchronized collections.
 */
package adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drarito.client.adverts.widget.AdvertsView;

import util.StringUtils;

import util.DomainUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdvertsManager {
	public String channelId = null;//频道
	public String appUrl = null;
	public String deviceId = null;//设备id
	
	public int advertsType = -1;//广告样式
	
	/**
	 * 默认的广告样式
	 */
	public static final int DEFAULT_ADVERTS_TYPE = 202;
	
	/**
	 * With core size 0 and an unbounded LinkedBlockingQueue, submitted tasks wait in the queue and
	 * are run by a single worker started on demand that ends after 30 seconds idle. The maximum
	 * size and the discard policy have no effect while the queue can still grow.
	 */
	public ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, 
			new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());//线程池，处理加载任务
	
	public List<OnRefreshListener> refreshListeners = new ArrayList<OnRefreshListener>();//广告重新取得的监听者列表
	/**
	 * Created on the first loadAdvertImage call and dropped in onActivityDestroy after each task
	 * is recycled.
	 */
	public List<AdvertImageLoader> imageTasks = null;
	/**
	 * Consulted only by loadAdvertsByMidAndType, under mid or mid|type; entries come from
	 * putAdvertsCache.
	 */
	public Map<String,List<AdInfo>> advertsCache = new HashMap<String,List<AdInfo>>();
	/**
	 * Filled by AdvertsLoader.handleMessage after each non-empty load and read by the two Cached
	 * load methods under the bare mid.
	 */
	public Map<String,List<AdInfo>> preloadedAdverts = new HashMap<String,List<AdInfo>>();
	
	public static boolean enabled = true;
	
	public static ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;
	
	public static final String DEFAULT_MID = "11";
	
	public String userAgent = "UserAgentNotSet";
	public String userTag;
	
	public static boolean isEnabled(){
		return enabled;
	}
	public static void setEnabled(boolean e){
		enabled = e;
	}
	
	private static final int VIEW_ACTIVE = 1;
	private static final int VIEW_DEACTIVE = 0;
	
	/**
	 * Depth-first walk: an AdvertsView gets activate or deactivate, and any other ViewGroup is
	 * searched child by child. An exception from one child's subtree is swallowed so the rest are
	 * still visited, and actions other than 0 and 1 do nothing.
	 */
	public static final void applyToAdverts(View adView,int action){
		if (adView == null){
			return;
		}
		if (adView instanceof AdvertsView){
			switch (action) {
			case VIEW_ACTIVE:
				((AdvertsView) adView).activate();
				break;
			case VIEW_DEACTIVE:
				((AdvertsView) adView).deactivate();
				break;
			}
		}else if (adView instanceof ViewGroup){
			ViewGroup vg = (ViewGroup) adView;
			for (int i=0;i<vg.getChildCount();i++){
				try{
					applyToAdverts(vg.getChildAt(i), action);
				}catch(Exception e){
					//do nothing
				}
			}
		}
	}
	
	/**
	 * @return the userTag
	 */
	public String getUserTag() {
		return userTag;
	}
	/**
	 * @param userTag the userTag to set
	 */
	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}
	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * One URL sets both the channel id, which AdvertsLoader uses as is, and the app URL. Each
	 * refresh listener is then called in turn, and an exception from one doesn't stop the rest.
	 */
	public void configure(String url){
		setChannelId(url);
		setAppUrl(url);
		for (OnRefreshListener l : refreshListeners){
			try{
				l.onRefresh();
			}catch(Exception e){
				//do nothing
			}
		}
	}
	/**
	 * 清除所有重试监听者
	 */
	public void clearRefreshListeners(){
		refreshListeners.clear();
	}
	public static volatile AdvertsManager instance;
	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static AdvertsManager getInstance(){
		if (instance == null){
			synchronized (AdvertsManager.class) {
				if (instance == null){
					instance = new AdvertsManager();
				}
			}
		}
		return instance;
	}
	/**
	 * 设置频道
	 * @param channel channel id
	 */
	public void setChannelId(String channel){
		this.channelId = channel;
	}
	public Map<String,String> extraParams = null;
	/**
	 * 设置额外的CGI参数
	 * @param params 参数
	 */
	public void setExtraParams(Map<String,String> params){
		extraParams = params;
	}
	/**
	 * 获取额外的CGI参数
	 * @return 参数
	 */
	public Map<String,String> getExtraParams(){
		return extraParams;
	}
	
	public String getChannelId(){
		return this.channelId;
	}
	/**
	 *设置app cgi的接口地址
	 * @param url url
	 */
	public void setAppUrl(String url){
		appUrl = DomainUtils2.appendPath(url, "/app.aspx");
	}
	public String getAppUrl(){
		return appUrl;
	}
	/**
	 * 根据广告位id加载广告
	 * @param context 上下文
	 * @param mid     广告位id
	 * @param listener 加载广告的回调
	 */
	public void loadAdverts(Context context,String mid,AdLoadListener listener){
		loadAdvertsCached(context, mid, null, listener);
	}
	/**
	 * 根据广告位id加载广告，请求不附加参数
	 * @param context 上下文
	 * @param mid     广告位id
	 * @param listener 加载广告的回调
	 */
	public void loadAdvertsFresh(Context context,String mid,AdLoadListener listener){
		loadAdvertsFreshCached(context, mid, null, listener);
	}
	/**
	 * 根据广告位id加载广告
	 * @param context 上下文
	 * @param mid     广告位id
	 * @param listener 加载广告的回调
	 */
	public void loadAdvertsByMid(Context context,String mid,AdLoadListener listener){
		loadAdvertsByMidAndType(context, mid, null, listener);
	}
	/**
	 * 根据广告位id加载广告
	 * @param context 上下文
	 * @param mid 广告位id
	 * @param type 广告标签
	 * @param listener 广告加载回调
	 */
	@Deprecated
	public void loadAdvertsByMidAndType(Context context,String mid,String type,AdLoadListener listener){
		// Requires appUrl, set by configure; an empty mid becomes DEFAULT_MID. The whole cached
		// list counts as fresh only while its first advert is not expired. Otherwise, or on a
		// miss, an AdLoadTask is submitted with the listener.
		if (context == null || listener == null){
			throw new NullPointerException();
		}
		if (StringUtils.isEmpty(appUrl)){
			return;
		}
		if (StringUtils.isEmpty(mid)){//设置默认的mid
			mid = DEFAULT_MID;
		}
		String key = mid;
		// For example mid "11" with type "7" is cached under "11|7", apart from the plain "11"
		// entry.
		if (!StringUtils.isEmpty(type)){
			key = mid+"|"+type;//区别于单广告位
		}
		if (!advertsCache.isEmpty() && advertsCache.containsKey(key)){
			List<AdInfo> adverts = advertsCache.get(key);
			if (adverts != null && adverts.size() > 0){
				if (!adverts.get(0).isExpired()){
					listener.onAdvertsLoad(adverts);
					return;
				}
			}
		}
		AdLoadTask task = new AdLoadTask(context,listener,getAdvertsType(context),mid,type);
		executor.submit(task);
	}
	/**
	 * 根据广告位id加载广告，首先从缓存获取，如果过期则主动发起请求
	 * @param context 上下文
	 * @param mid 广告位id
	 * @param type 广告标签id
	 * @param listener 回调
	 */
	public void loadAdvertsCached(Context context,String mid,String type,AdLoadListener listener){
		if (context == null || listener == null){
			throw new NullPointerException();
		}
		if (!StringUtils.isEmpty(mid) && !StringUtils.isEmpty(this.channelId)){
			// A fresh load is given the listener, so the caller is answered when the request
			// finishes.
			if (StringUtils.isEmpty(type) || preloadedAdverts.isEmpty() || !preloadedAdverts.containsKey(mid)){//广告标签为空或者当前缓存为空，都会主动加载
				AdvertsLoader task = new AdvertsLoader(context, listener,getAdvertsType(context), mid);
				executor.submit(task);
				return;
			}
			List<AdInfo> adverts = preloadedAdverts.get(mid);
			// An empty stored list is answered with null rather than an empty list.
			if (adverts.isEmpty()){
				listener.onAdvertsLoad(null);
				return;
			}
			// Expiry is judged by the first advert only. Adverts are tried in order, and the first
			// whose ContentIds is a lone "*" or contains type is delivered alone. With A holding
			// 3,5 and B holding *, type 5 gives A and type 9 gives B; if none matches, the
			// listener is not called.
			if (adverts.size() > 0 && !adverts.get(0).isExpired()){
				int c = adverts.size();
				List<AdInfo> target = new ArrayList<AdInfo>();
				for (int i=0;i<c;i++){
					String[] contentTypes = adverts.get(i).getUrls();//即ContentIds
					if (contentTypes == null || contentTypes.length <= 0){
						continue;
					}
					int len = contentTypes.length;
					if (len == 1 && "*".equalsIgnoreCase(contentTypes[0])){//为*则表示全部栏目
						target.clear();
						target.add(adverts.get(i));
						listener.onAdvertsLoad(target);
						return;
					}
					for (int j=0;j<len;j++){
						if (type.equals(contentTypes[j])){
							target.clear();
							target.add(adverts.get(i));//每次只会添加一条广告
							listener.onAdvertsLoad(target);
							return;
						}
					}
				}//end for
			}else{
				// An expired entry is dropped and reloaded with no listener, so this call gets no
				// answer; the loader refills preloadedAdverts for later calls.
				preloadedAdverts.remove(mid);
				AdvertsLoader task = new AdvertsLoader(context, null,getAdvertsType(context), mid);
				executor.submit(task);
			}
		}
	}
	/**
	 * 与loadAdvertsCached相同，但请求地址不附加参数
	 * @param context 上下文
	 * @param mid 广告位id
	 * @param type 广告标签id
	 * @param listener 回调
	 */
	public void loadAdvertsFreshCached(Context context,String mid,String type,AdLoadListener listener){
		if (context == null || listener == null){
			throw new NullPointerException();
		}
		if (!StringUtils.isEmpty(mid) && !StringUtils.isEmpty(this.channelId)){
			if (StringUtils.isEmpty(type) || preloadedAdverts.isEmpty() || !preloadedAdverts.containsKey(mid)){//广告标签为空或者当前缓存为空，都会主动加载
				AdvertsLoader task = new AdvertsLoader(context, listener,getAdvertsType(context), mid,true);
				executor.submit(task);
				return;
			}
			List<AdInfo> adverts = preloadedAdverts.get(mid);
			if (adverts.isEmpty()){
				listener.onAdvertsLoad(null);
				return;
			}
			if (adverts.size() > 0 && !adverts.get(0).isExpired()){
				int c = adverts.size();
				List<AdInfo> target = new ArrayList<AdInfo>();
				for (int i=0;i<c;i++){
					String[] contentTypes = adverts.get(i).getUrls();//即ContentIds
					if (contentTypes == null || contentTypes.length <= 0){
						continue;
					}
					int len = contentTypes.length;
					if (len == 1 && "*".equalsIgnoreCase(contentTypes[0])){//为*则表示全部栏目
						target.clear();
						target.add(adverts.get(i));
						listener.onAdvertsLoad(target);
						return;
					}
					for (int j=0;j<len;j++){
						if (type.equals(contentTypes[j])){
							target.clear();
							target.add(adverts.get(i));//每次只会添加一条广告
							listener.onAdvertsLoad(target);
							return;
						}
					}
				}//end for
			}else{
				preloadedAdverts.remove(mid);
				AdvertsLoader task = new AdvertsLoader(context, null,getAdvertsType(context), mid,true);
				executor.submit(task);
			}
		}
	}
	/**
	 * Logs the first failing check and returns; it neither throws nor returns a result, so
	 * loadAdvertImage goes on regardless.
	 */
	public void validateAdvert(AdInfo ad){
		if (ad ==  null){
			return;
		}
		if (StringUtils.isEmpty(ad.getRequestUrl())){
			Log.e("ad", "Url is null");
			return;
		}
		if (StringUtils.isEmpty(ad.getLogUrl())){
			Log.e("ad", "LogUrl is null");
			return;
		}
		if (ad.getAid() < 0){
			Log.e("ad", "Aid error");
			return;
		}
		if (ad.getLid() < 0){
			Log.e("ad", "Lid error");
			return;
		}
		if (StringUtils.isEmpty(ad.getMaterialPath()) && StringUtils.isEmpty(ad.getContent())){
			Log.e("ad", "Content is null");
			return;
		}
	}
	/**
	 * 加载广告图片
	 * @param context 上下文
	 * @param ad 广告
	 * @param listener 回调
	 */
	public void loadAdvertImage(Context context,AdInfo ad,AdLoadListener listener){
		validateAdvert(ad);
		AdvertImageLoader task = new AdvertImageLoader(context,ad,listener);
		// The list keeps every image task, so all of them are recycled in
		// onActivityDestroy.
		if (this.imageTasks == null){
			this.imageTasks = new ArrayList<AdvertImageLoader>();
		}
		this.imageTasks.add(task);
		executor.submit(task);
	}
	
	/**
	 * 获取广告请求的样式
	 * @param context 上下文
	 * @return 广告的样式
	 */
	public final int getAdvertsType(Context context){
		// A positive stored value is returned at once. Otherwise the int meta-data "adverts_type"
		// from the application's manifest is used, falling back to 202 when it is missing or can't
		// be read. A stored value of 0 or below is looked up again on every call.
		if (advertsType > 0){
			return advertsType;
		}
		ApplicationInfo appInfo = null;
		final String METADATA_BIND_KEY = "adverts_type";
		try{
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}catch(Exception e){
			//do nothing
		}
		Bundle metaBundle = null;
		if (appInfo != null){
			metaBundle = appInfo.metaData;
		}
		if (metaBundle != null && metaBundle.containsKey(METADATA_BIND_KEY)){
			try{
				advertsType = metaBundle.getInt(METADATA_BIND_KEY,DEFAULT_ADVERTS_TYPE);
			}catch(Exception e){
				advertsType = DEFAULT_ADVERTS_TYPE;
			}
		}else{
			advertsType = DEFAULT_ADVERTS_TYPE;
		}
		return advertsType;
	}
	
	public static String cachedUid;
	
	/**
	 * 取设备uid
	 * @param context 上下文
	 * @return
	 */
	public String getDeviceUid(Context context){
		// Sources are tried in order: cachedUid if set, then the telephony device id, then the
		// "uid" saved in the "ad_share" preferences. Last comes a random UUID committed there so
		// later launches reuse it. A failed telephony lookup, for example from a missing
		// permission, falls through to the preferences.
		if (!StringUtils.isEmpty(cachedUid)){
			return cachedUid;
		}
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null){
				deviceId = tm.getDeviceId();
			}
		}catch(Exception e){
			//电话服务获取不到则生成一个uuid
		}
		if (StringUtils.isEmpty(deviceId)){
			SharedPreferences sharedPref = context.getSharedPreferences("ad_share",Context.MODE_PRIVATE);
			deviceId = sharedPref.getString("uid", "");
			if ("".equals(deviceId)){
				deviceId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("uid", deviceId);
				editor.commit();
			}
		}
		return deviceId;
	}
	
	/**
	 * Only context is checked; ad and event go to an AdReportTask on the shared pool.
	 */
	public void reportAdvert(Context context,AdInfo ad,AdEventType event){
		if (context == null){
			throw new NullPointerException();
		}
		AdReportTask task = new AdReportTask(context,ad,event);
		executor.submit(task);
	}
	
	/**
	 * {@link Activity#onDestroy()}
	 * @param activity
	 */
	public void onActivityDestroy(Activity activity){
		// Nothing happens unless the activity has a decor view. imageTasks isn't kept per
		// activity, so every image task registered so far is recycled, including those started for
		// other activities.
		if (activity != null){
			if (activity.getWindow() != null && activity.getWindow().getDecorView() != null){
				applyToAdverts(activity.getWindow().getDecorView(),VIEW_DEACTIVE);
				if (imageTasks != null && imageTasks.size() > 0){
					for (AdvertImageLoader task : imageTasks){
						task.recycleImages();
					}
					imageTasks.clear();
					imageTasks = null;
				}
				if (refreshListeners != null && refreshListeners.size() > 0){
					refreshListeners.clear();
					refreshListeners = new ArrayList<OnRefreshListener>();
				}
			}
		}
	}
	/**
	 * {@link Activity#onResume()}
	 * @param activity
	 */
	public void onActivityResume(Activity activity){
		if (activity != null){
			if (activity.getWindow() != null && activity.getWindow().getDecorView() != null){
				applyToAdverts(activity.getWindow().getDecorView(),VIEW_ACTIVE);
			}
		}
	}
	
	public void putAdvertsCache(String mid,List<AdInfo> adverts){
		// adverts must be non-null; an empty list or empty mid leaves any existing entry in place,
		// and a non-empty list replaces it.
		if (!StringUtils.isEmpty(mid) && !adverts.isEmpty()){
			if (advertsCache.containsKey(mid)){
				advertsCache.remove(mid);
			}
			advertsCache.put(mid, adverts);
		}
	}
	public void putPreloadedAdverts(String mid,List<AdInfo> adverts){
		// Same rule as putAdvertsCache, for the map that the Cached load methods read.
		if (!StringUtils.isEmpty(mid) && !adverts.isEmpty()){
			if (preloadedAdverts.containsKey(mid)){
				preloadedAdverts.remove(mid);
			}
			preloadedAdverts.put(mid, adverts);
		}
	}
	
	/**
	 * 添加重新取得加载广告的监听器
	 * @param listener
	 */
	public void addOnRefreshListener(OnRefreshListener listener){
		if (listener == null){
			return;
		}
		// A listener equal to one already registered is not added again, so each is called once
		// per configure.
		if (!refreshListeners.contains(listener)){
			refreshListeners.add(listener);
		}
	}
	/**
	 * 删除重新取得加载广告的监听器
	 * @param listener
	 */
	public void removeOnRefreshListener(OnRefreshListener listener){
		if (listener == null){
			return;
		}
		refreshListeners.remove(listener);
	}
	
	public static interface OnRefreshListener{
		public void onRefresh();
	}
}
