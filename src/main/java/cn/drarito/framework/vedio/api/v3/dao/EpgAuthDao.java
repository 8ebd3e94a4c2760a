/*
 * Answers whether a program may be played, per program id, through EpgAuthenticateRequest. Each
 * instance serves one requestAuth call. A cached answer comes back at once, with a background
 * refresh if clear marked the id stale; otherwise a request is sent. Starting an uncached request
 * destroys the previous current one, so its late answer reaches no callback. The cache is filled
 * by setAuthPlay and by refreshes; requestAuth's own request does not store its answer.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.EpgAuthenticateRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

public class EpgAuthDao {

    public static final boolean CACHE_ON_OFF = false;
    private static Map<String, Boolean> CACHE = new ConcurrentHashMap<String, Boolean>();
    private static  Set<String> REFRESH =  new HashSet<String>();

    /**
     * The latest uncached request; each new uncached requestAuth destroys it and takes its place.
     */
    private static volatile EpgAuthDao CURRENT_REQUEST = null;
    private String programId;
    private EpgAuthCallback callback;

    /**
     * Once true, this instance's request reports nothing to callers.
     */
    private boolean isDestroy = false;

    public EpgAuthDao(String programId) {
        super();
        this.programId = programId;
    }

    public static void clear(){
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }

    private void destroy() {
        this.callback = null;
        this.programId = null;
        isDestroy = true;
    }
    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    public interface EpgAuthCallback {
        void onAuthSuccess(boolean isSuccess);

        void onAuthFail();
    }

    public static void setAuthPlay(String key){
        if(CACHE!= null) {
            CACHE.put(key, true);
        }
    }

    public void requestAuth(EpgAuthCallback cb) {
        // Cached path: answers at once and destroys the instance without touching CURRENT_REQUEST.
        if(CACHE.containsKey(programId)) {
            boolean play = CACHE.get(programId);
        	if(REFRESH.contains(programId)){
        		refreshCache();
        	}
            if (cb != null) {
                cb.onAuthSuccess(play);
            }
            destroy();
            return;
        }
        // Superseding: the older request loses its callback, so only the newest program's answer
        // is delivered.
        if (CURRENT_REQUEST != null) {
            CURRENT_REQUEST.destroy();
        }
        callback = cb;
        CURRENT_REQUEST = this;
        new EpgAuthenticateRequest(programId).request(new IRequest.RequestCallback() {

            @Override
            public void success(IRequest req) {
                boolean isPlay = ((EpgAuthenticateRequest) req).isAuthPlay();
                if (!isDestroy && callback != null) {
                    callback.onAuthSuccess(isPlay);
                }
                destroy();
            }

            @Override
            public void failure(IRequest req, Throwable ext) {
                // A superseded request reports nothing on failure either.
                if (isDestroy) {
                    return;
                }
                if (callback != null) {
                    callback.onAuthFail();
                }
                destroy();
            }

        });
    }
    
    private void refreshCache(){
    	// requestAuth destroys this instance right after starting the refresh, so the id is kept here.
    	final String programId = this.programId;
    	new EpgAuthenticateRequest(programId).request(new IRequest.RequestCallback() {
			
			@Override
			public void success(IRequest req) {
				boolean isPlay = ((EpgAuthenticateRequest) req).isAuthPlay();
				CACHE.put(programId, isPlay);
			}
			
			@Override
			public void failure(IRequest req, Throwable ext) {
				// A failed refresh stores a refusal, so later cached answers for this id are false
				// until a refresh succeeds or setAuthPlay runs.
				if (!StringUtils.isEmpty(programId)) {
					CACHE.put(programId, false);
				}
			}
		});
    }
}
