/*
 * Caches the child list of a series node under the parent id. load returns the cached parent, or
 * fetches the children with SeriesRetrofitRequest; when a cached key is marked stale, it also
 * refreshes in the background with an EMPTY callback. Callback attaches the children to the passed
 * parent, copies its auth and watermark flags to them, and caches the parent only while EPG_ON_OFF
 * is on and LocalCache is ONLINE. clear only marks keys stale, while forceClear drops them.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.SeriesRetrofitRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

public class SeriesDAO {

	private static Map<String, VideoDetailInfo> CACHE = new ConcurrentHashMap<>();

	/**
	 * A plain HashSet, while CACHE is a ConcurrentHashMap.
	 */
	private static Set<String> REFRESH = new HashSet<>();

	public static class Callback implements IRequest.RequestCallback {

		ICallback callback;

		VideoDetailInfo parent;

		public Callback(VideoDetailInfo parent, ICallback callback) {
			this.callback = callback;
			this.parent = parent;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SeriesRetrofitRequest seriesRequest = (SeriesRetrofitRequest) request;
			List<VideoDetailInfo> list = seriesRequest.getList();
			if (list != null && !list.isEmpty()) {
				// Each child points back to the parent and inherits its passAuth and
				// forcedWatermark values.
				parent.setChild(list);
				for (VideoDetailInfo videoDetailInfo : list) {
					videoDetailInfo.setParent(parent);
					videoDetailInfo.setPassAuth(parent.isPassAuth());
					videoDetailInfo.setForcedWatermark(parent.isForcedWatermark());
				}
				// The stale mark is cleared even when the mode check below skips caching.
				REFRESH.remove(seriesRequest.getId());
				if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {//非离线模式下的视频才缓存数据
					CACHE.put(seriesRequest.getId(), parent);
				}
				callback.success(parent);
			} else {
				// An empty result leaves the parent's children and the cache untouched.
				callback.success(null);
			}
			callback.end();
		}

	}

	public static void clear() {
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	public static void forceClear() {
		CACHE.clear();
		REFRESH.clear();
	}

	/**
	 * 
	 * @param parent
	 *            系列表节点
	 * @param cb
	 */
	public static void load(VideoDetailInfo parent, ICallback cb) {
		ICallback callback = cb == null ? ICallback.EMPTY : cb;
		callback.start();
		if (parent == null || StringUtils.isEmpty(parent.getId())) {
			callback.failure(new NullPointerException("parent is error"));
			callback.end();
			return;
		}
		VideoDetailInfo info = CACHE.get(parent.getId());
		if (info == null) {
			callback.loading();
			new SeriesRetrofitRequest(parent.getId()).request(new Callback(parent, callback));
		} else {
			if (REFRESH.contains(parent.getId())) {
				new SeriesRetrofitRequest(parent.getId()).request(new Callback(parent, ICallback.EMPTY));
			}
			// Returns the cached parent object, which may differ from the parent passed in; a
			// background refresh changes the passed parent.
			callback.success(info);
			callback.end();
		}
	}

	public static VideoDetailInfo webGetCache(String id) {
		return CACHE.get(id);
	}

	public static void webPutCache(String sId, VideoDetailInfo videoDetailInfo) {
		CACHE.put(sId, videoDetailInfo);
	}

}
