/*
 * Keeps the hot link list in one static list. load returns a copy of a non-empty cache or fetches
 * the list when the cache is empty. clear keeps the current entries and starts a background
 * refetch, while forceClear empties the list. Callback replaces the cache with each response.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.HotLinkRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

public class HotLinkDAO {

    private static List<HotLinkInfo> CACHE = new ArrayList<HotLinkInfo>();

    public static void load(ICallback callback) {
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        callback.start();
        // An empty list counts as a miss, so an empty answer from the server is fetched again on
        // every load.
        if (!CACHE.isEmpty()) {
            // The caller receives a copy of the cache list.
            callback.success(new ArrayList<HotLinkInfo>(CACHE));
            callback.end();
        } else {
            callback.loading();
            new HotLinkRetrofitRequest().request(new HotLinkDAO.Callback(callback));
        }
    }

    public static void clear() {
        new HotLinkRetrofitRequest().request(new Callback(ICallback.EMPTY));
    }

    public static void forceClear() {
        CACHE.clear();
    }

    public static class Callback implements IRequest.RequestCallback {

        ICallback callback;

        public Callback(ICallback callback) {
            this.callback = callback;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            callback.failure(e);
            callback.end();
        }

        @Override
        public void success(IRequest request) {
            List<HotLinkInfo> ret = ((HotLinkRetrofitRequest) request).getHotLinkList();
            // The old list is dropped before the response is checked, so a null or empty response,
            // or caching off or offline, leaves the cache empty.
            CACHE.clear();
            if (ret != null && !ret.isEmpty()) {
                if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
                    CACHE.addAll(ret);
                }
                // The caller gets the response list itself, while the cache holds the same entries
                // in its own list.
                callback.success(ret);
            } else {
                callback.success(null);
            }
            callback.end();
        }
    }
}
