/*
 * Keeps subtitle lists in memory by id and fetches missing ones with SubtitleRetrofitRequest.
 * Unlike the other DAOs there is no stale marking, and every non-empty result is cached. load
 * synchronizes on the class, while clear synchronizes on the map.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SubtitleRetrofitRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

public class SubtitleDAO {

	private static Map<String, List<SubtitleInfo>> CACHE = new HashMap<String, List<SubtitleInfo>>();

	public static class Callback implements IRequest.RequestCallback {

		ICallback callback;

		String id;

		public Callback(String id, ICallback callback) {
			this.callback = callback;
			this.id = id;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			callback.failure(e);
			callback.end();
		}

		@Override
		public void success(IRequest request) {
			SubtitleRetrofitRequest subtitleRequest = (SubtitleRetrofitRequest) request;
			List<SubtitleInfo> list = subtitleRequest.getList();
			if (list != null && !list.isEmpty()) {
				// Cached under the id given to the constructor, with no mode check.
				CACHE.put(id, list);
				callback.success(list);
			} else {
				callback.success(null);
			}
			callback.end();
		}

	}

	public static void clear() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	public static synchronized void load(String id, ICallback cb) {
		final ICallback callback = cb == null ? ICallback.EMPTY : cb;
		callback.start();
		if (StringUtils.isEmpty(id)) {
			// An empty id is reported after start as a failure carrying IllegalAccessError,
			// followed by end.
			callback.failure(new IllegalAccessError());
			callback.end();
		} else {
			List<SubtitleInfo> list = CACHE.get(id);
			// An empty cached list counts as missing and is fetched again.
			if (list == null || list.isEmpty()) {
				callback.loading();
				new SubtitleRetrofitRequest(id).request(new Callback(id, callback));
			} else {
				callback.success(list);
				callback.end();
			}
		}
	}

}
