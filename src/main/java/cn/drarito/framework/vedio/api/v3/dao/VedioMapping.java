/*
 * Holds the full channel list (CACHE) and the program authorization map (AUTHS) in memory, and
 * answers lookups by ID, by channel number and for next or previous channel. refresh sends an
 * all-channel request, plus a ProgramAuthenticate request when the update mode is 1.
 * RefreshCallback replaces CACHE or AUTHS only with non-empty results and resets isRefresh, which
 * blocks overlapping refreshes. findByNumber, next and prev call checkCache, but the refresh it
 * starts replies later, so that call still sees the empty list. Channels missing from CACHE are
 * placed by number using comparator to find their neighbours.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.aaa.ProgramAuthenticate;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;

import config2.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import util.StringUtils;

import config.AppConfig;

public class VedioMapping {
    
    /**
     * Channel list in the order the server returned it; replaced whole by RefreshCallback, shrunk
     * by forceClearFromId, and handed out as-is by getCACHE.
     */
    private static List<VideoDetailInfo> CACHE = new ArrayList<>();
    /**
     * Set by refresh and reset by either RefreshCallback outcome; while true, further refresh
     * calls do nothing.
     */
    private static volatile boolean isRefresh = false;
    private static Map<String, Object> AUTHS = new HashMap<String, Object>();
    /**
     * Last channel given to forceClearFromId, kept until clearOfflineVedioBaseInfo resets it.
     */
    private static VideoBaseInfo sOfflineVideoBaseInfo = null;
    
    private static void checkCache() { // 检查缓存 ，若没有缓存 重新获取。
        if (CACHE.isEmpty()) {
            refresh(null);
        }
    }
    
    /**
     * No checkCache here; an unknown ID returns the first cached channel, so null means only an
     * empty ID or an empty cache.
     */
    public static VideoDetailInfo findById(String vedioId) {
        if (StringUtils.isEmpty(vedioId)) {
            return null;
        }
        for (VideoDetailInfo c : CACHE) {
            if (vedioId.equals(c.getId())) {
                return c;
            }
        }
        return CACHE.isEmpty() ? null : CACHE.get(0);
    }
    
    /**
     * 根据节目号 查找节目信息
     */
    public static VideoDetailInfo findByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        checkCache();
        for (VideoDetailInfo c : CACHE) {
            if (StringUtils.isEmpty(c.getNumber()))
                continue;
            // Numbers compare as integers, so "005" matches "5"; a non-numeric number on either
            // side throws NumberFormatException.
            int channelNumber = Integer.valueOf(c.getNumber());
            if (Integer.valueOf(number) == channelNumber) {
                return c;
            }
        }
        return null;
    }
    
    public static void forceClear() {
        Log.i("itvapp", "VedioMapping forceClear");
        // When not online the lists are kept, so offline playback still has data.
        if(LocalCache.getOfflineState () != LocalCache.OfflineState.ONLINE){
            Log.i("itvapp", "VedioMapping do not forceClear : LocalCache isOffline");
            return;
        }
        CACHE.clear();
        AUTHS.clear();
        
    }
    
    /**
     * The channel is recorded even when the cache is empty; only the first entry with a matching
     * ID is removed.
     */
    public static void forceClearFromId(VideoBaseInfo videoBaseInfo) {
        sOfflineVideoBaseInfo = videoBaseInfo;
        if (!CACHE.isEmpty()) {
            String id = videoBaseInfo.getId();
            Iterator<VideoDetailInfo> it = CACHE.iterator();
            while (it.hasNext()) {
                VideoDetailInfo next = it.next();
                if (StringUtils.isEqual(id, next.getId())) {
                    Log.i("itvapp", "Cache forceClear : " + videoBaseInfo.getName());
                    it.remove();
                    break;
                }
            }
        }
    }
    
    /**
     * Works on a copy, so CACHE keeps its order; baseInfo is appended before sorting by channel
     * number.
     */
    private static List<VideoBaseInfo> getTempList(VideoBaseInfo baseInfo) {
        List<VideoBaseInfo> tempList = new ArrayList<>();
        tempList.addAll(CACHE);
        tempList.add(baseInfo);
        Collections.sort(tempList, comparator);
        return tempList;
    }
    
    public static VideoDetailInfo next(VideoBaseInfo vbi) {
        if (vbi == null || StringUtils.isEmpty(vbi.getId())) {
            return null;
        }
        String id = vbi.getId();
        checkCache();
        
        int index = -1;
        // 先查找对应标示
        for (int i = 0; i < CACHE.size(); i++) {
            if (id.equals(CACHE.get(i).getId())) {
                index = i;
                break;
            }
        }
        // 如果没有找到 则按节目号排序查找下一个
        if (index < 0) {
            return !CACHE.isEmpty() ? nextInfo(vbi) : null;
        }
        
        // index is at least 0 here, so only the end wraps: with 3 channels, index 2 gives 3, which
        // becomes 0.
        int ix = index + 1;
        if (ix < 0) {
            ix = CACHE.size() - 1;
        }
        if (ix == CACHE.size()) {
            ix = 0;
        }
        return CACHE.get(ix);
    }
    
    private static VideoDetailInfo nextInfo(VideoBaseInfo baseInfo) {
        if (baseInfo == null)
            return null;
        List<VideoBaseInfo> nowChannelList = getTempList(baseInfo);
        int index = nowChannelList.indexOf(baseInfo);
        // Takes the entry after baseInfo in the sorted copy, wrapping to the first; e.g. numbers
        // [2, 5, 9] with baseInfo 7 sort to [2, 5, 7, 9], index 2 becomes 3, so channel 9 is then
        // looked up in CACHE by ID.
        if ((index + 1) >= nowChannelList.size()) {
            index = 0;
        } else {
            index += 1;
        }
        VideoBaseInfo videoBaseInfo = nowChannelList.get(index);
        if (videoBaseInfo != null) {
            String id = videoBaseInfo.getId();
            
            for (VideoDetailInfo info : CACHE) {
                if (StringUtils.isEqual(id, info.getId()))
                    return info;
            }
        }
        return null;
    }
    
    public static VideoDetailInfo prev(VideoBaseInfo vbi) {
        if (vbi == null || StringUtils.isEmpty(vbi.getId())) {
            return null;
        }
        String id = vbi.getId();
        checkCache();
      
        int index = -1;
        // 先查找对应标示
        for (int i = 0; i < CACHE.size(); i++) {
            if (id.equals(CACHE.get(i).getId())) {
                index = i;
                break;
            }
        }
        // 如果没有找到 则按节目号排序查找上一个
        if (index < 0) {
            return !CACHE.isEmpty() ? preInfo(vbi) : null;
        }
        
        int ix = index - 1;
        // Wraps the first channel to the last: index 0 gives -1, which becomes size - 1.
        if (ix < 0) {
            ix = CACHE.size() - 1;
        }
        if (ix == CACHE.size()) {
            ix = 0;
        }
        return CACHE.get(ix);
    }

    public static void randomRefreshCache() {
        //延时请求时 这里没考虑取消之前的handler
        Random r = new Random();
        // Delay is 0 up to one less than LOGIN_RANDOM_MAX_SEED seconds (default 30); each call
        // posts its own delayed refresh, and isRefresh drops those that arrive while one is
        // pending.
        final int delaySeconds = r.nextInt(ItvContext.getParamInt("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", 30));
        Logger.d("itvapp", "VideoMapping after randomTime=" + delaySeconds + "s randomRefreshCache");
        new Handler(Looper.getMainLooper()).postDelayed(() -> refresh(null), delaySeconds * 1000L);
    }

    private static VideoDetailInfo preInfo(VideoBaseInfo baseInfo) {
        if (baseInfo == null)
            return null;
        List<VideoBaseInfo> nowChannelList = getTempList(baseInfo);
        int index = nowChannelList.indexOf(baseInfo);
        // Mirror of nextInfo: [2, 5, 9] with baseInfo 1 sorts to [1, 2, 5, 9], index 0 wraps to 3,
        // giving channel 9.
        if ((index - 1) < 0) {
            index = nowChannelList.size() - 1;
        } else {
            index -= 1;
        }
        VideoBaseInfo videoBaseInfo = nowChannelList.get(index);
        if (videoBaseInfo != null) {
            String id = videoBaseInfo.getId();
            
            for (VideoDetailInfo info : CACHE) {
                if (StringUtils.isEqual(id, info.getId()))
                    return info;
            }
        }
        return null;
    }
    
    /**
     * A call made while a refresh is pending returns before touching its callback, so that caller
     * gets neither start nor end.
     */
    public static synchronized void refresh(ICallback callback) {
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        if (isRefresh) {
            return;
        }
        isRefresh = true;
        if (AppState.isDebug()) {
            Log.d(VedioMapping.class.getSimpleName(), "===VedioMappingRefresh===");
        }
        callback.start();
        callback.loading();

        Log.i("itvapp", "AllChannel request start******************");
        // With update mode 1 both requests share one callback, which then gets a result and end
        // once per request; the first reply already resets isRefresh.
        new AllChannelRetrofitRequest().request(new RefreshCallback(callback, RefreshCallback.TAG_ALLCHANNEL));
        if(AppConfig.getUpdateMode() == 1){
            new ProgramAuthenticate(ItvContext.getParam("cn.drarito.api.config.auth.USER_TOKEN"))
                    .request(new RefreshCallback(callback, RefreshCallback.TAG_PROGRAM_AUTHENTICATE));
        }
    }
    
    public static void clear() {
        // Old CACHE and AUTHS stay in place until a refresh returns data.
        refresh(null);
    }
    
    public static void clearOfflineVedioBaseInfo() {
        sOfflineVideoBaseInfo = null;
    }
    
    public static Map<String, Object> getAuths() {
        // Returns the live map; a later successful authentication swaps the reference, so holders
        // of this one keep the old map.
        return AUTHS;
    }
    
    public static List<VideoDetailInfo> getCACHE() {
        return CACHE;
    }
    
    public static VideoBaseInfo getOfflineVedioBaseInfo() {
        return sOfflineVideoBaseInfo;
    }
    
    public static class RefreshCallback implements IRequest.RequestCallback {
        
        private ICallback callback;
        private int tag;
        private static final int TAG_ALLCHANNEL = 1;
        private static final int TAG_PROGRAM_AUTHENTICATE = 2;
        
        public RefreshCallback(ICallback cb, int tag) {
            this.callback = cb;
            this.tag = tag;
        }
        
        @Override
        public void failure(IRequest request, Throwable t) {
            isRefresh = false;
            callback.failure(t);
            callback.end();
        }
        
        @Override
        public void success(IRequest request) {
            // tag decides which request type the generic request is cast to.
            if (tag == TAG_ALLCHANNEL) {
                AllChannelRetrofitRequest r = (AllChannelRetrofitRequest) request;
                List<VideoDetailInfo> list = r.getList();
                if(list != null && !list.isEmpty()){
                    Logger.i("itvapp", "AllChannel not empty，update AllChannel");
                    CACHE.clear();
                    CACHE.addAll(list);
                    Logger.i("itvapp", "AllChannel add cache success");
                }
            } else if (tag == TAG_PROGRAM_AUTHENTICATE) {
                ProgramAuthenticate r = (ProgramAuthenticate) request;
                Map<String, Object> authenticates = r.getAuths();
                if(!authenticates.isEmpty()){
                    Logger.i("itvapp", "ProgramAuthenticate request not empty，update AUTHS");
                    AUTHS = authenticates;
                }else{
                    Log.i("itvapp", "ProgramAuthenticate request empty,not update AUTHS");
                }
            }
            // The caller receives this RefreshCallback as its success value, not the request.
            isRefresh = false;
            callback.success(this);
            callback.end();
        }
    }
    
    /**
     * Used only by getTempList to place a channel missing from CACHE among the cached ones.
     */
    static Comparator<VideoBaseInfo> comparator = new Comparator<VideoBaseInfo>() {
        @Override
        public int compare(VideoBaseInfo vb1, VideoBaseInfo vb2) {
            String number1 = vb1.getNumber();
            String number2 = vb2.getNumber();
            // Ascending by numeric channel number, e.g. 5 vs 9 gives -4. Empty or null numbers sort
            // last; other numbers must be parseable integers.
            if (StringUtils.isEmpty(number1) || StringUtils.isEmpty(number2)) {
                return (StringUtils.isEmpty(number1) ? 1 : 0) - (StringUtils.isEmpty(number2) ? 1 : 0);
            }
            return Integer.parseInt(number1) - Integer.parseInt(number2);
        }
    };
}
