package lib.itv.core.client.favorite.manager;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import lib.itv.core.client.favorite.listener.OnFavoriteStateListener;
import model.HistoryAction;

/**
 * Adds, removes and queries one item's favourite state on the EPG server. Every request ends with
 * one onFavoriteStateChanged call: the new state on success, the unchanged state on failure
 * (not a favourite after a failed add or query, still a favourite after a failed remove).
 */
public class FavoriteManager {

    private static FavoriteManager instance;

    private OnFavoriteStateListener listener;

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    /**
     * One listener at a time; a screen that sets it replaces the previous one.
     */
    public void setOnFavoriteStateListener(OnFavoriteStateListener listener) {
        this.listener = listener;
    }

    public void addFavorite(VideoDetailInfo info) {
        new FavoriteRetrofitRequest(HistoryAction.ADD, null, info).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                notifyState(true);
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                notifyState(false);
            }
        });
    }

    public void removeFavorite(VideoDetailInfo info) {
        new FavoriteRetrofitRequest(HistoryAction.DELETE, null, info).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                notifyState(false);
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                notifyState(true);
            }
        });
    }

    public void queryFavoriteState(VideoDetailInfo info) {
        new FavoriteRetrofitRequest(HistoryAction.QUERY, null, info).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                notifyState(((FavoriteRetrofitRequest) request).isFaved());
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                notifyState(false);
            }
        });
    }

    private void notifyState(boolean isFavorite) {
        if (listener != null) {
            listener.onFavoriteStateChanged(isFavorite);
        }
    }
}
