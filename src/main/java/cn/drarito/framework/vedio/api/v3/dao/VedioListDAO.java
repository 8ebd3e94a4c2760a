/*
 * Caches video lists per group in memory and hands them to an ICallback, fetching from the network
 * only when a group has no usable list. load first serves the favourites group from LOVE_CHANNEL
 * when it has entries, then tries CACHE, and otherwise starts a VedioListRetrofitRequest whose
 * result goes through Callback. A cached group listed in REFRESH is still returned at once, while
 * a background request refreshes it. clear only marks cached groups stale, whereas forceClear
 * drops everything.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioListRetrofitRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

import content.ContentType;

public class VedioListDAO {
    
    /**
     * Group ID to its fetched list, written only by Callback.success; load treats a null or empty
     * entry as a miss.
     */
    protected static Map<String, List<VideoBaseInfo>> CACHE = new HashMap<String, List<VideoBaseInfo>>();
    private static Map<VideoBaseInfo, Integer> LOVE_CHANNEL = new HashMap<>();
    /**
     * Group IDs whose cached list is stale; filled by clear and emptied per group when a fetch
     * returns a non-empty list.
     */
    private static Set<String> REFRESH = new HashSet<String>();
    
    /**
     * 不删除列表缓存，只将已缓存的组ID加入到REFRESH里，之后load时异步刷新那个Group的数据；收藏缓存被清空。
     */
    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
        LOVE_CHANNEL.clear();
    }
    
    /**
     * 删除所有内存缓存。
     */
    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
        LOVE_CHANNEL.clear();
    }
    
    /**
     * The callback always gets start first and end last; a null callback becomes ICallback.EMPTY
     * so every step can call it unconditionally.
     */
    public static void load(GroupInfo groupInfo, ICallback callback) {
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        callback.start();
        if (groupInfo == null || StringUtils.isEmpty(groupInfo.getId())) {
            callback.failure(new NullPointerException("group is null"));
            callback.end();
            return;
        }
        //若是收藏分组
        if (groupInfo.getId().equals(ItvContext.getParam("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))) {
            //直接返回缓存
            if (LOVE_CHANNEL != null && LOVE_CHANNEL.size() > 0) {
                // Only a non-empty favourites map short-circuits; an empty one falls through to
                // the ordinary CACHE lookup for the same ID.
                callback.success(LOVE_CHANNEL);
                callback.end();
                return;
            }
        }
        //若有缓存 直接返回
        List<VideoBaseInfo> videoBaseInfos = CACHE.get(groupInfo.getId());
        if (videoBaseInfos != null && !videoBaseInfos.isEmpty()) {
            if (REFRESH.contains(groupInfo.getId())) {//若在刷新队列中 重新请求新数据
                // The refresh uses ICallback.EMPTY, so its result only updates CACHE and never
                // reaches this caller, who already got the old list.
                new VedioListRetrofitRequest(groupInfo).request(new Callback(groupInfo, ICallback.EMPTY));
            }
            callback.success(videoBaseInfos);
            callback.end();
            return;
        }
        //若无缓存 发起请求
        callback.loading();
        // end for this path comes from Callback, not from load.
        new VedioListRetrofitRequest(groupInfo).request(new Callback(groupInfo, callback));
    }
    
    public static class Callback implements IRequest.RequestCallback {
        GroupInfo group;
        ICallback callback;
        
        public Callback(GroupInfo group, ICallback callback) {
            this.group = group;
            this.callback = callback;
        }
        
        @Override
        public void failure(IRequest request, Throwable t) {
            callback.failure(t);
            callback.end();
        }
        
        @Override
        public void success(IRequest request) {
            VedioListRetrofitRequest vedioListRetrofitRequest = (VedioListRetrofitRequest) request;
            String id = vedioListRetrofitRequest.getGroup().getId();
            List<VideoBaseInfo> vs = vedioListRetrofitRequest.getList();
            // An empty or null result yields an empty list to the caller and leaves CACHE and
            // REFRESH untouched, so a stale group stays marked.
            if(vs == null || vs.isEmpty()){
                callback.success(Collections.<VideoBaseInfo>emptyList());
            }else{
                if(group.isChannelOnDemand()){
                    // Removing through the iterator lets the list shrink during the walk, e.g. [A,
                    // B(LINK_VOD), C] becomes [A, C].
                    Iterator<VideoBaseInfo> it = vs.iterator();
                    while (it.hasNext()) {
                        VideoBaseInfo v = it.next();
                        if(ContentType.LINK_VOD == v.getType()){
                            it.remove();
                        }
                        v.setParent(group.getChannelOnDemandInfo());
                    }
                }
                // The stale mark is cleared even when the next check keeps the list out of CACHE.
                REFRESH.remove(id);
                if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState ()== LocalCache.OfflineState.ONLINE) {
                    CACHE.put(id, vs);
                }
                callback.success(vs);
            }
            callback.end();
        }
    }
    
    /**
     * Only static members are used, so instances are blocked.
     */
    private VedioListDAO() {
    }
}
