/*
 * Fetches the channel list once through AllChannelRetrofitRequest, keeps it in videoDetails, and
 * answers later requests from that cache until the cache is cleared or a request fails. Only the
 * callback from the latest requestChannels call is notified. A separate WChannel list is held for
 * callers through its getter and setter.
 */
package cn.drarito.mobile.tv.utils;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;
import cn.drarito.mobile.tv.web.WChannel;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager implements IRequest.RequestCallback {
    public List<VideoDetailInfo> videoDetails = new ArrayList<>();
    public List<WChannel> channels = new ArrayList<>();

    public ChannelCallback callback;

    public ChannelManager() {

    }

    /**
     * With a filled cache the callback runs at once on the calling thread; otherwise a network
     * request starts with this object as its callback.
     */
    public void requestChannels(ChannelCallback callback) {
        this.callback = callback;
        if (videoDetails.isEmpty()) {
            AllChannelRetrofitRequest request = new AllChannelRetrofitRequest();
            request.request(this);
        } else {
            if (this.callback != null)
                this.callback.success(videoDetails);
        }
    }

    public void clearVideoDetails() {
        videoDetails.clear();
    }

    @Override
    public void failure(IRequest request, Throwable e) {
        videoDetails.clear();
        if (this.callback != null) {
            this.callback.failure(e);
        }
    }

    @Override
    public void success(IRequest request) {
        AllChannelRetrofitRequest allChannelRequest = (AllChannelRetrofitRequest) request;
        // The request's list replaces the cache. When that list is empty, neither success nor
        // failure reaches the callback.
        videoDetails = allChannelRequest.getList();
        if (!videoDetails.isEmpty()) {
            if (this.callback != null) {
                this.callback.success(videoDetails);
            }
        }
    }

    public interface ChannelCallback {
        void success(List<VideoDetailInfo> videoDetailList);

        void failure(Throwable e);
    }

    public List<VideoDetailInfo> getVideoDetails() {
        return videoDetails;
    }

    public List<WChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<WChannel> channels) {
        this.channels = channels;
    }

    public static ChannelManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class makes the singleton get created on the first getInstance call, through JVM
     * class initialization.
     */
    public static final class SingletonHolder {
        public static final ChannelManager INSTANCE = new ChannelManager();
    }
}
