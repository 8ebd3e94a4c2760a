/*
 * Caches video details by video ID and delivers them through an ICallback, fetching only when an
 * ID is not cached. load(VideoDetailInfo, ...) forwards to load(GroupInfo, String, ...), which
 * returns a cached entry at once and refreshes it in the background if its ID is in REFRESH.
 * Otherwise it starts a VedioDetailRetrofitRequest whose Callback stores the result through
 * changeCache. webPutCache and webGetCache read and write CACHE directly, skipping the online, EPG
 * and REFRESH handling.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioDetailRetrofitRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

public class VideoDetailDAO {

    /**
     * ConcurrentHashMap rejects null keys, so webGetCache(null) throws NullPointerException.
     */
    protected static Map<String, VideoDetailInfo> CACHE = new ConcurrentHashMap<String, VideoDetailInfo>();
    private static Set<String> REFRESH = new HashSet<String>();

    /**
     * Entries need an ID and a group; the stale mark is cleared even when the online or EPG check
     * keeps the entry out of CACHE.
     */
    public static void changeCache(VideoDetailInfo info) {
        if (info == null || StringUtils.isEmpty(info.getId()) || info.getGroup() == null)
            return;
        String id = info.getId();
        REFRESH.remove(id);
        if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState () == LocalCache.OfflineState.ONLINE) {
            CACHE.put(id, info);
        }
    }
    
    /**
     * Entries stay usable; each is refetched on its next load.
     */
    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }
    
    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    /**
     * A null info fails without start, so that caller sees only failure and end; otherwise start
     * comes from the overload.
     */
    public static void load(VideoDetailInfo videoBaseInfo, ICallback callback) {
        if (callback == null)
            callback = ICallback.EMPTY;
        if (videoBaseInfo == null) {
            callback.failure(new NullPointerException("info is null"));
            callback.end();
            return;
        }
        load(videoBaseInfo.getGroup(), videoBaseInfo.getId(), callback);
    }
    public static void webPutCache(VideoDetailInfo info){
        if(info != null && ! StringUtils.isEmpty(info.getId())){
            CACHE.put(info.getId(), info);
        }
    }

    public static void load(GroupInfo group, String videoId, ICallback callback) {
        if (callback == null)
            callback = ICallback.EMPTY;
        callback.start();
        if (StringUtils.isEmpty(videoId)) {
            // An empty ID is reported with an IllegalAccessError as the Throwable.
            callback.failure(new IllegalAccessError());
            callback.end();
            return;
        }
        VideoDetailInfo videoItem = CACHE.get(videoId);
        if (videoItem != null) {
            if (REFRESH.contains(videoId)) {
                // This refresh uses ICallback.EMPTY, so the caller keeps the older cached entry
                // and only CACHE gets the new one.
                new VedioDetailRetrofitRequest(group, videoId).request(new Callback(ICallback.EMPTY));
            }
            callback.success(videoItem);
            callback.end();
            return;
        }
        callback.loading();
        new VedioDetailRetrofitRequest(group, videoId).request(new Callback(callback));
    }

    public static VideoDetailInfo webGetCache(String videoId){
        return CACHE.get(videoId);
    }


    public static class Callback implements IRequest.RequestCallback {
        ICallback callback;

        public Callback(ICallback callback) {
            this.callback = callback;
        }

        @Override
        public void failure(IRequest request, Throwable t) {
            callback.failure(t);
            callback.end();
        }

        @Override
        public void success(IRequest request) {
            VedioDetailRetrofitRequest vedioDetailRetrofitRequest = (VedioDetailRetrofitRequest) request;
            VideoDetailInfo info = vedioDetailRetrofitRequest.getInfo();
            // A null result reaches the caller as success(null) and leaves the cache and stale
            // mark alone; an info without a group is passed on but not cached.
            if(info != null){
                changeCache(info);
                callback.success(info);
            }else{
                callback.success(null);
            }
            callback.end();
        }
    }
}
