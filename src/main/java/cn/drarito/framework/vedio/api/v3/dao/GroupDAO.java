/*
 * Caches group details by group id, using the same stale-marking scheme as CodDAO: clear marks
 * every cached id for refresh, and forceClear drops everything. load answers from the cache,
 * refetching a stale id in the background with the EMPTY callback, or fetches a missing group
 * through GroupRetrofitRequest. Callback stores the result under the id the response carries when
 * EPG caching is on and online, then reports it.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.GroupRetrofitRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

public class GroupDAO {

    protected static Map<String, GroupInfo> CACHE = new HashMap<String, GroupInfo>();

    private static Set<String> REFRESH = new HashSet<String>();

    private GroupDAO() {
    }

    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }

    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    public static void load(String groupId, ICallback callback) {
        if(callback == null) {
            callback = ICallback.EMPTY;
        }
        String id = groupId;
        // An empty id fails before start is called, so the caller sees only failure and end.
        if(StringUtils.isEmpty(id)) {
            callback.failure(new NullPointerException("group id is null"));
            callback.end();
            return;
        }
        callback.start();
        GroupInfo ret = CACHE.get(id);
        if(ret != null) {
            // Stale entry: the caller gets the cached group now, while a background fetch replaces
            // it.
            if(REFRESH.contains(id)) {
                new GroupRetrofitRequest(id).request(new GroupDAO.Callback(ICallback.EMPTY));
            }
            callback.success(ret);
            callback.end();
        } else {
            callback.loading();
            new GroupRetrofitRequest(id).request(new GroupDAO.Callback(callback));
        }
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
            GroupInfo ret = ((GroupRetrofitRequest) request).getInfo();
            if(ret != null) {
                // Keyed by the response's own id, not the requested one, so both must match for
                // the requested id to be unmarked and cached.
                REFRESH.remove(ret.getId());
                if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
                    CACHE.put(ret.getId(), ret);
                }
                callback.success(ret);
                callback.end();
            } else {
                // Unlike CodDAO, an empty response is reported as a failure.
                callback.failure(new NullPointerException("response is null"));
                callback.end();
            }
        }
    }
}
