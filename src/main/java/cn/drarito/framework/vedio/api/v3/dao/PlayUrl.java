/*
 * Resolves a playable address for a channel, an on-demand item or a scheduled programme, and
 * reports it through a PlayCallback. request first tries the shortcuts: an auth map from
 * VedioMapping, a channel's multi-play or free URL, and a static CACHE keyed "pk|id". Only then
 * does it fetch through PlayRetrofitRequest. Certain fetch failures start an ordering chain
 * (queryOrder, then orderBuy, then a refetch), driven by the PlayOrderCallback. Successful fetches
 * land in CACHE through setCache, and clear() marks keys so that later hits trigger refreshCache.
 * Each instance is single-use: destroy sets isDestroy, and every pending callback checks that
 * flag, while CURRENT_REQUEST holds the one fetch in flight.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import order.OrderConfirm;
import order.PlayOrderCallback;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderBuyRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderInfoRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.PlayRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;
import config2.AppState;
import config.AppConfig;
import util.StringUtils;
import model.ChannelType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注意对象不能复用，请求结束后会被销毁
 */
public class PlayUrl {
	public static final String TAG = "itvapp.PlayUrl";

	public static final String PARM_SECOND_DOMAIN = "SECOND_DOMAIN";

	public static final String PARM_MAIN_DOMAIN = "MAIN_DOMAIN";

	public static final String PARM_URL = "URL";

	public static final String PARM_ASPECT = "ASPECT";

	public static final boolean CACHE_ON_OFF = true;

	/**
	 * cache
	 */
	private static Map<String, UrlInfo> CACHE = new ConcurrentHashMap<String, UrlInfo>();

	/**
	 * Keys of CACHE entries that are still served but start a background refetch on their next
	 * hit; setCache removes a key from here whenever it rewrites or removes that key.
	 */
	private static Set<String> REFRESH = new HashSet<String>();

	/**
	 * Soft clear: every cached entry is kept, but all current keys are marked, so the next hit on
	 * a key still returns the old info and also calls refreshCache.
	 */
	public static void clear(){
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}
	
	/**
	 * Drops every entry and every refresh mark, so the next non-shortcut request for any key goes
	 * to the network.
	 */
	public static void forceClear(){
		CACHE.clear();
		REFRESH.clear();
	}
	
	
	/**
	 * 播放类型
	 */
	public static enum PlayKindType {
		
		/**
		 * value is the pk sent with requests and used in cache keys. PLAYBACK's 2 is the value
		 * checked in onSuccess.
		 */
		DEFAULT("Default",1),
		PLAYBACK("PlayBack",2),
		TIMESHIFT("TimeShift",3),
		DOWNLOAD("DownLoad",4);
		private PlayKindType(String name, int index) {
			this.name = name;
			this.value = index;
		}
		
		public final String name;
		
		public final int value;
	}
	
	/**
	 * Set by the fetch failure handler when the code is 2036, 2034, 2035 or 2053, so that
	 * queryOrder's failure path can report that code instead of its default 2036.
	 */
	private int epgErrorCode = 0;
	/**
	 * Result handed to PlayCallback and stored in CACHE; it is filled either from a
	 * PlayRetrofitRequest or, on request's shortcut paths, with only an outside URI, the DRM flag
	 * and the channel type.
	 */
	public static class UrlInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private String mainDomain = null;

		private String secondDomain = null;

		private String url = null;

		private String aspect = null;

		private String outsiteURI = null; // 外域链接地址

		private boolean hlsDrm = false;

		private boolean multDrm = false;

		private long playTimeOut = 0;

		private long copyrightEnd = 0;// 版权结束时间

		private String fullUrl = null;

		public UrlInfo() {
		}

		/**
		 * A null request leaves every field at its default; channelType and fullUrl are not copied
		 * from the request.
		 */
		public UrlInfo(PlayRetrofitRequest request) {
			if (request != null) {
				this.mainDomain = request.getMainDomain();
				this.secondDomain = request.getSencondDomain();
				this.url = request.getUrl();
				this.aspect = request.getAspect();
				this.outsiteURI = request.getOutsiteURI();
				this.hlsDrm = request.isHlsDrm();
				this.multDrm = request.isMultDrm();
				this.playTimeOut = request.getPlayTimeOut();
				this.copyrightEnd = request.getCopyrightEnd();
			}
		}

		public String getAspect() {
			return aspect;
		}

		public ChannelType getChannelType() {
			return this.channelType;
		}

		public long getCopyrightEnd(){
			return this.copyrightEnd;
		}
		
		public String getFullUrl(){
			return this.fullUrl;
		}

		public String getMainDomain() {
			return mainDomain;
		}

		public String getOutsiteURI() {
			return outsiteURI;
		}

		public long getPlayTimeOut() {
			return this.playTimeOut;
		}

		public String getSecondDomain() {
			return secondDomain;
		}

		public String getUrl() {
			return url;
		}

		public boolean isHlsDrm() {
			return hlsDrm;
		}

		public boolean isMultDrm() {
			return multDrm;
		}

		public void setAspect(String aspect) {
			this.aspect = aspect;
		}

		public void setChannelType(ChannelType channelType) {
			this.channelType = channelType;
		}

		public void setFullUrl(String fullUrl) {
			this.fullUrl = fullUrl;
		}

		public void setMainDomain(String mainDomain) {
			this.mainDomain = mainDomain;
		}

		public void setMultDrm(boolean multDrm) {
			this.multDrm = multDrm;
		}

		public void setOutsiteURI(String outsiteURI) {
			this.outsiteURI = outsiteURI;
		}

		public void setSecondDomain(String secondDomain) {
			this.secondDomain = secondDomain;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * Used in request's cache-hit log; fullUrl is left out of the text.
		 */
		@Override
		public String toString() {
			return "UrlInfo{" +
					"mainDomain='" + mainDomain + '\'' +
					", secondDomain='" + secondDomain + '\'' +
					", url='" + url + '\'' +
					", aspect='" + aspect + '\'' +
					", outsiteURI='" + outsiteURI + '\'' +
					", hlsDrm=" + hlsDrm +
					", multDrm=" + multDrm +
					", playTimeOut=" + playTimeOut +
					", copyrightEnd=" + copyrightEnd +
					", channelType=" + channelType +
					'}';
		}

		/**
		 * Set only on the shortcut results that request builds from VedioMapping entries; infos
		 * built from a request keep it null.
		 */
		private ChannelType channelType;
	}

	

	/**
	 * Receives the outcome of request; errors passed to playUrlFailure from onError carry the pk
	 * set through setPk.
	 */
	public static interface PlayCallback {
		void playUrlFailure(VideoException error);

		void playUrlSuccess(UrlInfo info);
	}

	/**
	 * 请求当前播放链接
	 */
	private static volatile PlayUrl CURRENT_REQUEST = null;

	private String id = null;// 频道id

	private String sid = null;// 节目id

	private String codid = null;// 按需id（电影 剧集 得id）

	private PlayCallback playCallback = null;// 回调接口

	private VideoDetailInfo vedioInfo = null;// 频道详情

	private PlayOrderCallback orderCallback = null;// 计费接口

	/**
	 * Checked at the top of every callback so a finished or replaced instance drops late replies;
	 * volatile so that a destroy() issued from another thread becomes visible to the callbacks.
	 */
	private volatile boolean isDestroy = false;

	private boolean isTrailer = false; // 是否获取预告片的播放串

	private int pk = PlayKindType.DEFAULT.value; // 播放类型

	/**
	 * Used only to log how long the network fetch took.
	 */
	private long requestStartTime = 0;

	/**
	 * Channel-level request keyed by the channel id; for on-demand channels the parent's id is
	 * also sent as codid.
	 */
	public PlayUrl(VideoDetailInfo vedioInfo, boolean isTrailer) {
		this.vedioInfo = vedioInfo;
		this.id = vedioInfo.getId();
		this.isTrailer = isTrailer;
		// 如果是按需，需要先获取关联得电影id
		if(vedioInfo.isChannelOnDemand()){
			this.codid = vedioInfo.getParent().getId();
		}
		if (vedioInfo == null || StringUtils.isEmpty(this.id)) {
			throw null;
		}
	}

	/**
	 * Programme-level request: sid is the programme id and vedioInfo its parent channel. id stays
	 * null, so lookups by id find nothing and the channel cache key reads, for example, "1|null".
	 */
	public PlayUrl(VideoScheduleInfo info, boolean isTrailer) {
		this.vedioInfo = info.getParent();
		this.sid = info.getId();
		this.isTrailer = isTrailer;
		Logger.i(TAG, "PlayUrl construct vedioInfo=" + vedioInfo + ",sid=" + sid);
		if (vedioInfo == null || StringUtils.isEmpty(this.sid)) {
			// No callback is set yet, so onError can only do its code-based cache clearing and
			// destroy; a later request call then returns at once.
			onError(new VideoException(651, 200003));
		}
	}

	/**
	 * Returns the first channel whose id matches ignoring case and that is free with a non-empty
	 * multi-play URL; a matching but paid channel does not stop the scan. Returns null when id is
	 * null or no channel qualifies.
	 */
	private VideoBaseInfo getFreeVedioInfoFromAllChannel() {
		if (id == null) {
			return null;
		}
		List<VideoDetailInfo> vedioInfos = VedioMapping.getCACHE();
		if (vedioInfos != null) {
			for (VideoDetailInfo vi : vedioInfos) {
				if (vi.getId().equalsIgnoreCase(id)) {
					if (vi.isFree() && !StringUtils.isEmpty(vi.getMutiPlayUrl())) {
						return vi;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same scan without the free/URL test: returns the first case-insensitive id match, or null.
	 */
	private VideoBaseInfo getVedioInfoFromId() {
		if (id == null) {
			return null;
		}
		List<VideoDetailInfo> vedioInfos = VedioMapping.getCACHE();
		if (vedioInfos != null) {
			for (VideoDetailInfo vi : vedioInfos) {
				if (vi.getId().equalsIgnoreCase(id)) {
					return vi;
				}
			}
		}

		return null;
	}

	/**
	 * Clears caches for specific display codes, then delivers the error once with the current pk
	 * and destroys. For 210102 and 210301 it drops everything CacheManager holds for this video;
	 * for 210202 it drops ScheduleDAO's cache.
	 */
	private void onError(VideoException error) {
		switch (error.getDisplayCode()) {
			case 210102:
			case 210301: {
				Logger.i(TAG,"PlayUrl request onFail errorCode=" + error.getDisplayCode());
				if (vedioInfo != null) {
				    CacheManager.forceClearAll(vedioInfo);
				}
				break;
			}
			case 210202: {
			    ScheduleDAO.forceClear();
			}
		}

		// The cache clearing above runs even on a destroyed instance; only delivery is suppressed.
		if (isDestroy) {
			return;
		}
		if (playCallback != null) {
			error.setPk(pk);
			playCallback.playUrlFailure(error);
		}
		destroy();
	}

	/**
	 * Validates a fetched response, caches it unless it is a trailer, reports it and destroys the
	 * instance. A response is playable when it has both url and main domain, or an outside URI.
	 */
	private void onSuccess(PlayRetrofitRequest request) {
		if (isDestroy) {
			return;
		}

		// Example: url set, main domain empty and no outside URI gives error 651 with header 2 and
		// code 3.
		if ((StringUtils.isEmpty(request.getUrl()) || StringUtils.isEmpty(request.getMainDomain()))
				&& StringUtils.isEmpty(request.getOutsiteURI())) {
			if (AppState.isDebug()) {
				Logger.e(PlayUrl.class.getSimpleName(), "play url is null");
			}
			onError(VideoException.createException(651, 2, 3));
			destroy();
			return;
		}

		// Trailer addresses are passed on without touching CACHE.
		if (isTrailer) {
			if (isDestroy) {
				return;
			}

			if (playCallback != null) {
				playCallback.playUrlSuccess(new UrlInfo(request));
			}
			destroy();
			return;
		}

		// 写入缓存
		UrlInfo info = new UrlInfo(request);
		// Playback responses are cached under the programme id and others under the channel id;
		// setCache adds the pk prefix, so pk 2 with sid "p7" gives key "2|p7".
		if (CacheManager.PLAY_ON_OFF) {
			// 回看时以节目id为key
			if (!StringUtils.isEmpty(request.getSid()) && pk == PlayKindType.PLAYBACK.value) {
				setCache(request.getSid(), info);
			} else if (!StringUtils.isEmpty(request.getId())) {
				// 否则以频道id为key
				setCache(request.getId(), info);
			}
		}

		if (isDestroy) {
			return;
		}

		if (playCallback != null) {
			playCallback.playUrlSuccess(info);
		}

		destroy();
	}

	/**
	 * 订购
	 */
	private void orderBuy(OrderInfo info) {
		if (isDestroy) {
			return;
		}
		// 执行订购
		new OrderBuyRequest(info, pk).request(new IRequest.AbsCallback() {

			@Override
			public void failure(IRequest request, Throwable e) {
				if (isDestroy) {
					return;
				}

				if (AppState.isDebug()) {
					Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
				}
				VideoException error = null;
				// A VideoException from the request is reported as it is; any other throwable
				// becomes a 655 error with this callback's header and the request's code.
				if (e instanceof VideoException) {
					error = (VideoException) e;
					onError(error);
				} else {
					OrderBuyRequest r = (OrderBuyRequest) request;
					error = VideoException.createException(655, getErrorHeader(), r.getCode());
					onError(error);
				}
			}

			@Override
			public void success(IRequest request) {
				if (isDestroy) {
					return;
				}

				OrderBuyRequest r = (OrderBuyRequest) request;
				// Only code 0 moves on to confirmBuy.
				if (r.getCode() == 0) {
					if (isDestroy) {
						return;
					}
					// 订购
					orderCallback.confirmBuy(vedioInfo, new OrderConfirm() {
						private static final long serialVersionUID = 1L;

						@Override
						public void no() {
						}

						@Override
						public void yes() {
							// 重新获取播放串
							new PlayRetrofitRequest(id, sid, isTrailer, codid,pk).request(new IRequest.AbsCallback() {

								@Override
								public void failure(IRequest request, Throwable e) {
									if (isDestroy) {
										return;
									}

									if (AppState.isDebug()) {
										Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
									}
									VideoException error = null;
									PlayRetrofitRequest r = (PlayRetrofitRequest) request;
									// Refetch failures always become 651 errors carrying this
									// inner callback's header and the request's code.
									error = VideoException.createException(651,
											getErrorHeader(), r.getCode());
									onError(error);
								}

								@Override
								public void success(IRequest request) {
									if (isDestroy) {
										return;
									}

									onSuccess((PlayRetrofitRequest) request);
								}

							});
						}
					});
				}
			}

			// This header goes into the 655 errors that this callback's failure builds.
			@Override
			public int getErrorHeader() {
				return 3;
			}

		});
	}

	/**
	 * 查询订购情况
	 */
	private void queryOrder() {
		if (isDestroy) {
			return;
		}
		if (orderCallback != null) {
			new OrderInfoRequest(vedioInfo,pk).request(new IRequest.AbsCallback() {
				// Kept on the callback so that yes() can pass the same offer to orderBuy.
				OrderInfo orderInfo = null;
				@Override
				public void failure(IRequest request, Throwable e) {
					if (isDestroy) {
						return;
					}

					if (AppState.isDebug()) {
						Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
					}
					VideoException error = null;
					// Reports the EPG code that led here, for example 2035, and otherwise the
					// default 2036.
					if(epgErrorCode != 0){
						error = VideoException.createException(655, 2,
								epgErrorCode);
					}else{
						error = VideoException.createException(655, 2,
								2036);
					}
					onError(error);
				}

				@Override
				public void success(IRequest request) {
					if (isDestroy) {
						return;
					}

					OrderInfoRequest r = (OrderInfoRequest) request;
					orderInfo = r.getInfo();
					if (isDestroy) {
						return;
					}

					// 订购询问
					orderCallback.confirmOrder(vedioInfo, orderInfo,new OrderConfirm() {
						private static final long serialVersionUID = 1L;

						@Override
						public void no() {
							VideoException error = VideoException.createException(655,
									2, 2036);
							onError(error);
						}

						@Override
						public void yes() {
							orderBuy(orderInfo);
						}
					}, pk);
				}

				@Override
				public int getErrorHeader() {
				    return 3;
				}
			});
		}
	}

	/**
	 * Ends this instance: drops callbacks and ids and sets isDestroy, after which request and
	 * every pending callback return with no effect. It does not reset CURRENT_REQUEST.
	 */
	public void destroy() {
		orderCallback = null;
		id = null;
		sid = null;
		playCallback = null;
		vedioInfo = null;
		isDestroy = true;
	}

	/**
	 * Cache-allowed form, identical to request(callback, false).
	 */
	public void request(PlayCallback callback) {
		request(callback, false);
	}

	/**
	 * 批量写入缓存
	 */
	public void setCache(Map<String, UrlInfo> cache) {
		// Each id goes through setCache(id, info), so it gets this instance's pk prefix, and an
		// info with no playable address removes the key instead of storing it.
		if (cache != null && !cache.isEmpty()) {
			Set<String> ids = cache.keySet();
			for (String id : ids) {
				setCache(id, cache.get(id));
			}
		}
	}

	/**
	 * Tries, in order, the auth result, the multi-play URL, the cache and the free-channel URL,
	 * and only then a network fetch; trailers go straight to the fetch. A forced refresh skips the
	 * auth branch but still serves a hit from the else-branch cache lookup.
	 */
	public void request(PlayCallback callback, boolean foreceRefresh) {
		if (isDestroy) {
			return;
		}

		if (!isTrailer) {
			//预告片不走鉴权流程
			Map<String, Object> auths = VedioMapping.getAuths();
			if (auths != null && auths.size() > 0) {
				Logger.i(TAG, "auths=" + auths.toString());
			} else {
				Logger.i(TAG, "auths=" + "null" + "=");
			}
			// The auth branch is taken when the call is not forced and either all channels are
			// authorized or this channel id has its own entry; AllChannelAuthResult is read as a
			// Boolean.
			if (!foreceRefresh && auths != null && !auths.isEmpty() &&
					((Boolean)auths.get("AllChannelAuthResult") || auths.containsKey(id))) {
				boolean hasAuths = (Boolean)auths.get("AllChannelAuthResult");
				int code = 0;

				if (!hasAuths) {
					String ret = (String)auths.get(id);
					Logger.i(TAG, "auths=" + "resultAndPs=" + ret);
					if (!StringUtils.isEmpty(ret)) {
						// A per-channel entry has the form "result|code|ps"; for example
						// "false|2033|x" gives hasAuths false and code 2033, which fails at once
						// with 655/3/2033.
						String[] results = ret.split("\\|");
						hasAuths = Boolean.valueOf(results[0]);
						code = Integer.valueOf(results[1]);
						String ps = results[2];
					}

					if (code == 2033) {
						onError(VideoException.createException(655, 3,
								code));
						return;
					}
				}

				// Only an authorized result with code 0 may use the multi-play URL or the cache;
				// any other result falls through to the network fetch.
				if (hasAuths && code == 0) {

					VideoBaseInfo vi = getVedioInfoFromId();
					if (vi != null) {
						// The multi-play URL is served for the default play kind when it is
						// non-empty and either auto update is on or the channel is not multi-DRM;
						// this return neither destroys the instance nor registers it as current.
						if (((AppConfig.isAutoUpdate() || !vi.isMultPlayDrm()))
								&& !StringUtils.isEmpty(vi.getMutiPlayUrl()) && pk == PlayKindType.DEFAULT.value) {
							UrlInfo info = new UrlInfo();
							info.setMultDrm(vi.isMultPlayDrm());
							// 外域地址
							Logger.i(TAG, "auths=" + "hasAuths=" + vi.getMutiPlayUrl());
							info.setOutsiteURI(vi.getMutiPlayUrl());
							info.setChannelType(vi.getLiveChannelType());
							callback.playUrlSuccess(info);
							return;
						}
					}
                    Logger.i(TAG, "auths=" + "no multi url");

					// The channel key is tried first, then the programme key; pk 1 with id "c1"
					// and no sid gives "1|c1", then "1|null".
					String key = pk + "|" + id;
					String key2 = pk + "|" + sid;
					UrlInfo cacheInfo = CACHE.get(key);
					if (cacheInfo == null) {
						cacheInfo = CACHE.get(key2);
					}
					if (cacheInfo != null) {

						// A key marked by clear() returns the stale info now, while refreshCache
						// fetches a replacement in the background.
						if (REFRESH.contains(key) || REFRESH.contains(key2)) {
							refreshCache();
						}

						if (callback != null) {
							Logger.d(TAG, "cached, read cache");
							callback.playUrlSuccess(cacheInfo);
						}
						destroy();
						return;
					}
				}

			} else {
				String key = pk + "|" + id;
				String key2 = pk + "|" + sid;

				UrlInfo cacheInfo = null;
				// In this branch, playback looks up only the programme key and every other kind
				// only the channel key.
				if (pk == PlayKindType.PLAYBACK.value) {
					cacheInfo = CACHE.get(key2);
				} else {
					cacheInfo = CACHE.get(key);
				}
				if (cacheInfo != null) {

					if (REFRESH.contains(key) || REFRESH.contains(key2)) {
						refreshCache();
					}

					if (callback != null) {
						Logger.d(TAG, "cached, read cache");
						Logger.i(TAG, "auths=" + "cached, read cache,info=" + cacheInfo.toString());
						callback.playUrlSuccess(cacheInfo);
					}
					destroy();
					return;
				}

				// Free channels with a multi-play URL are served without auth, but only for the
				// default play kind and only when the call is not forced.
				if(!foreceRefresh) {
					Logger.i(TAG, "auths=" + "free channle");
					VideoBaseInfo vi = getFreeVedioInfoFromAllChannel();
					if (callback != null && vi != null && pk == PlayKindType.DEFAULT.value) {
						UrlInfo info = new UrlInfo();
						Logger.i(TAG, "auths=" + "free channle" + " getMutiPlayUrl=" + vi.getMutiPlayUrl());
						info.setOutsiteURI(vi.getMutiPlayUrl());
						info.setChannelType(vi.getLiveChannelType());
						callback.playUrlSuccess(info);
						return;
					}
				}
			}
		}
		    //停止当前请求
			if (PlayUrl.CURRENT_REQUEST != null) {
				PlayUrl.CURRENT_REQUEST.destroy();
			}

			this.playCallback = callback;

			// A null callback throws here, before this instance is registered as current.
			if (callback == null) {
				throw new NullPointerException("PlayCallback is null");
			}

			PlayUrl.CURRENT_REQUEST = this;

			Logger.d(TAG, "no cache,request play url");
			requestStartTime = System.currentTimeMillis();
			// 否则取其他数据
			new PlayRetrofitRequest(id, sid, isTrailer, codid,pk).request(new IRequest.AbsCallback() {

				@Override
				public void failure(final IRequest request, Throwable e) {
					Logger.d(TAG, "request play url fail!!!! cost time ="
							+ (System.currentTimeMillis() - requestStartTime) + "ms");
					if (isDestroy) {
						return;
					}

					if (AppState.isDebug()) {
						Logger.d(PlayUrl.class.getSimpleName(), e.getMessage(), e);
					}
					PlayRetrofitRequest r = (PlayRetrofitRequest) request;
					int code = r.getCode();
					// These codes mean ordering is needed. If an ORDER domain is configured, the
					// order page is opened. Otherwise type-1 videos go to the package order URL
					// and other videos go to queryOrder. Without an orderCallback, each path
					// reports a 655 error.
					if(code == 2036 || code == 2034 || code == 2035 || code ==2053){
						epgErrorCode = code;
						String orderUrl = ItvContext.getParam("cn.drarito.api.config.domain.ORDER");
						if(!StringUtils.isEmpty(orderUrl)){
							if (orderCallback != null) {
								// Opening the page ends this flow without calling the
								// PlayCallback.
								orderCallback.openOrderPage(orderUrl);
							}else{
								VideoException error = VideoException.createException(655,
										getErrorHeader(), code);
								onError(error);
							}
							return;
						}
						if (orderCallback != null) {
							if(vedioInfo != null && vedioInfo.getType().value == 1){
								if(!StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))){
									OrderInfo info = new OrderInfo();
									info.setUrlOrderType(3);
									// A null OrderConfirm is passed, so no answer returns to this
									// instance.
									orderCallback.confirmOrder(vedioInfo, info, null, pk);
								}else{
									VideoException error = VideoException.createException(655,
											getErrorHeader(), code);
									onError(error);
								}
							}else{
								queryOrder();
							}
						}else{
							VideoException error = VideoException.createException(655,
									getErrorHeader(), code);
							if (e instanceof VideoException) {
								error.setClientIp(((VideoException) e).getClientIp());
							}
							onError(error);
						}

					} else {
						VideoException error = null;
						// Other failures become 651 errors carrying the code, and a zero code is
						// reported as 651/2/0.
						if (code != 0) {
							error = VideoException.createException(651, getErrorHeader(),
									code);
							if (e instanceof VideoException) {
								error.setClientIp(((VideoException) e).getClientIp());
							}
						} else {
							error = VideoException.createException(651,
									2, 0);
						}
						onError(error);
					}
				}

				@Override
				public void success(IRequest request) {
					super.success(request);
					Logger.d(TAG, "request play url success cost time ="
							+ (System.currentTimeMillis() - requestStartTime) + "ms");
					if (isDestroy) {
						return;
					}
					onSuccess((PlayRetrofitRequest) request);
				}

			});


	}

	/**
	 * Keys are "pk|id" using this instance's pk, and writing a key clears its refresh mark. An
	 * info is stored only when it has url and main domain, or a non-null outside URI; otherwise
	 * the key is removed, which refreshCache relies on to evict entries.
	 */
	public synchronized void setCache(String id, UrlInfo playInfo) {
		String key = pk + "|" + id;
		if (StringUtils.isEmpty(key)) {
			return;
		}

		PlayUrl.REFRESH.remove(key);

		if (playInfo != null && ((!StringUtils.isEmpty(playInfo.getUrl()) && !StringUtils.isEmpty(playInfo.getMainDomain())) || playInfo.getOutsiteURI() != null)) {
			PlayUrl.CACHE.put(key, playInfo);
		} else {
			PlayUrl.CACHE.remove(key);
		}
	}

	/**
	 * Background refetch for a marked cache hit. It never calls the PlayCallback, and any failure
	 * code other than 651 evicts both the id and sid keys.
	 */
	private void refreshCache() {
		new PlayRetrofitRequest(id, sid, isTrailer, codid,pk).request(new IRequest.RequestCallback() {

			@Override
			public void failure(IRequest request, Throwable e) {
				PlayRetrofitRequest r = (PlayRetrofitRequest) request;
				if (r.getCode() != 651) {
					setCache(r.getId(), null);
					setCache(r.getSid(), null);
				}
			}

			@Override
			public void success(IRequest request) {
				PlayRetrofitRequest r = (PlayRetrofitRequest) request;
				// Outside-URI results are keyed like onSuccess (programme key for playback); plain
				// url results prefer the channel key and also need a main domain.
				if (!StringUtils.isEmpty(r.getOutsiteURI())) {
					UrlInfo info = new UrlInfo(r);
					if (!StringUtils.isEmpty(r.getSid()) && pk == PlayKindType.PLAYBACK.value) {
						setCache(r.getSid(), info);
					} else if (!StringUtils.isEmpty(r.getId())) {
						setCache(r.getId(), info);
					}

				} else if (!StringUtils.isEmpty(r.getUrl())) {

					UrlInfo info = new UrlInfo(r);

					if (StringUtils.isEmpty(info.getUrl()) || StringUtils.isEmpty(info.getMainDomain())) {
						return;
					}

					if (!StringUtils.isEmpty(r.getId())) {
						setCache(r.getId(), info);
					} else if (!StringUtils.isEmpty(r.getSid())) {
						setCache(r.getSid(), info);
					}

				}
			}
		});
	}

	/**
	 * Needed before request for the ordering paths; without it, order-related failures are
	 * reported as 655 errors.
	 */
	public void setOrderCallback(PlayOrderCallback orderCallback) {
		this.orderCallback = orderCallback;
	}

	/**
	 * 播放类型
	 *
	 * @param pk 播放类型值
	 */
	public void setPk(int pk) {
		// pk feeds the cache keys, the request parameters and shortcut eligibility, so set it
		// before request.
		this.pk = pk;
	}

}
