/*
 * Plays on-demand content. open stores the extras and play source, then startPlayback either plays
 * a URL found in extras or asks PlayUrl for one, and playWithUrl packs the URL and video details
 * into extras and loads the player. Pause, resume, seek and bitrate switches go to the player and
 * are mirrored to the playback controller's reporting. When playback completes or fails,
 * finishPlayback submits a viewing-history record with the last known position and reports the
 * stop, and reset then clears the session state, so isNotReady holds until extras are supplied
 * again.
 */
package controller;

import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.List;

import app.playback.QualityLevel;
import app.player.PlayQualityReport;
import config.AppConfig;
import config2.AppState;
import content.ContentType;
import model.HistoryAction;
import media.PlayState;

import order.PlayOrderCallback;
import player.Player2;
import time.ServerClock;
import util.StringUtils;

public class VodController extends PlayController {

    /**
     * A preview must run longer than this many milliseconds since startPlayback before
     * finishPlayback records history for it.
     */
    public final static long PREVIEW_LIMIT_MS = 10 * 1000; // 试看时长门槛，超过10秒才做记录点
    public final static String TRAILER_KEY = "isTrailer";
    /**
     * Error codes for which finishPlayback skips the viewing-history record.
     */
    public final static int CODE_NO_RECORD = 202036;
    public final static int CODE_ALT_NO_RECORD = 400001;

    /**
     * -1 means no position has been read yet; getPosition updates it and finishPlayback uses it as
     * the history offset.
     */
    public volatile int lastPosition = -1; // 最后一次播放的位置
    /**
     * When true, finishPlayback records offset 1 instead of lastPosition; a successful URL fetch
     * clears it.
     */
    public boolean useDefaultPosition = false;
    public PlayQualityReport.PlaySource playType = null;

    /**
     * Set only by onPause, so onResume reports a resume only after a matching pause.
     */
    public boolean paused = false; // 是否暂停播放类型
    public long startTime = ServerClock.getServerMillis();

    @Override
    public final void open(Bundle extras, VideoBaseInfo videoInfo, int position,
                           PlayQualityReport.PlaySource playType) {

        // extras must be stored before start, because startPlayback reads PLAY_URL from it.
        this.extras = extras;
        this.playType = playType;
        start(videoInfo, position);
    }

    public void startPlayback(VideoBaseInfo videoInfo, int position, boolean showToast) {
        this.videoInfo = videoInfo;
        startTime = ServerClock.getServerMillis();

        // A preset URL skips the network request entirely; without one, requestPlayUrl resolves
        // it.
        String playUrl = extras.getString("PLAY_URL", null);
        // 地址有效，直接播放
        if (!StringUtils.isEmpty(playUrl)) {

            PlayUrl.UrlInfo urlInfo = new PlayUrl.UrlInfo();
            if (this.videoInfo.getLiveChannelType() != null) {
                urlInfo.setChannelType(this.videoInfo.getLiveChannelType());
            } else if (this.videoInfo instanceof VideoScheduleInfo && this.videoInfo.getParent() != null) {
                urlInfo.setChannelType(this.videoInfo.getParent().getLiveChannelType());
            }
            urlInfo.setFullUrl(playUrl);
            playWithUrl(urlInfo, position, showToast);
            return;
        }

        // 获取播放地址
        requestPlayUrl(videoInfo, position, showToast);
    }

    @Override
    public void setPlaying(boolean playing) {
        finishPlayback(0, playing);
    }

    /**
     * 结束播放并记录观看记录
     *
     * @param code    错误码
     * @param playing 是否已播放完整
     */
    public void finishPlayback(int code, boolean playing) {
        //结束播放需要把速率回归正常
        getPlayerService().setSpeed(100);

        if (videoInfo != null) {

            VideoDetailInfo vdInfo = null;
            int offset = 0;
            // 试看未超过时长门槛就退出，不上报
            if (PlayQualityReport.PlaySource.PREVIEW.equals(playType)) {
                if (startTime > 0
                        && ServerClock.getServerMillis() - startTime > PREVIEW_LIMIT_MS) {
                    vdInfo = (VideoDetailInfo) videoInfo;
                }
            }
            // 非试看
            else {
                vdInfo = (VideoDetailInfo) videoInfo;

                // Unknown or non-positive positions are recorded as 1; e.g. lastPosition 250
                // records 250, but -1 or 0 records 1.
                offset = useDefaultPosition || (lastPosition <= 0) ? 1 : lastPosition;
            }

            if (vdInfo != null) { // 需要提交

                // 播完的需要把offset设为总长度
                if (playing && ContentType.VOD == vdInfo.getType()) {
                    offset = vdInfo.getLength();
                }

                // Trailers and the two no-record codes skip the history request but still reach
                // the stop report below.
                if (extras != null
                        && !extras.getBoolean(VodController.TRAILER_KEY)
                        && code != CODE_NO_RECORD
                        && CODE_ALT_NO_RECORD != code) {
                    // 记录观看记录
                    new ViewHistoryRetrofitRequest(HistoryAction.ADD, null, vdInfo, offset)
                            .request(null);
                    if (AppState.isDebug()) {
                        Log.d(VodController.class.getSimpleName(), "===data===观看记录ADD");
                    }
                }
            }

            // The CODE_NO_RECORD stop is not reported for previews; every other code is reported.
            if (code == CODE_NO_RECORD) {
                if (playType != PlayQualityReport.PlaySource.PREVIEW)
                    getPlaybackController().stopPlay(videoInfo, code);
            } else {
                getPlaybackController().stopPlay(videoInfo, code);
            }

        }
        // Runs even when videoInfo is null, so the session state is always cleared.
        reset();
    }

    public final void reset() {
        // Nulling extras makes isNotReady true, and startTime 0 disables the preview time check
        // until startPlayback sets it again.
        PlayerStatusChecker.setController(null);
        playType = null;
        lastPosition = -1;
        useDefaultPosition = false;
        extras = null;
        startTime = 0;
    }


    /**
     * 请求播放地址
     */
    public void requestPlayUrl(VideoBaseInfo videoInfo, int position, boolean showToast) {
        // Built from the videoInfo field, while the play-kind choice below reads the parameter.
        PlayUrl playUrl = new PlayUrl((VideoDetailInfo) this.videoInfo, extras.getBoolean(TRAILER_KEY));
        // A positive start position asks for time-shift play, except for VOD, LINK_VOD and
        // LINK_VOD_CHILD content, which use the default kind like any request starting at 0 or
        // below.
        if (position > 0) {
            if (ContentType.VOD == videoInfo.getType() || ContentType.LINK_VOD == videoInfo
                    .getType() || ContentType.LINK_VOD_CHILD == videoInfo.getType()) {
                playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
            } else {
                playUrl.setPk(PlayUrl.PlayKindType.TIMESHIFT.value);
            }
        } else {
            playUrl.setPk(PlayUrl.PlayKindType.DEFAULT.value);
        }

        applyOrderCallback(playUrl);
        // When the net area is needed, only that request is issued here and the URL request is not
        // sent.
        if (NetAreaRetrofitRequest.needRequest()) {
            requestNetArea();
        } else {
            playUrl.request(new PlayUrlCallback(videoInfo, position, showToast), showToast);
        }
    }

    /**
     * 播放,带播放地址
     */
    public void playWithUrl(PlayUrl.UrlInfo urlInfo, int position, boolean forceStart) {
        if (videoInfo == null) {
            return;
        }

        // Created here so a controller without extras can still load.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putSerializable("urlInfo", urlInfo);
        if (videoInfo instanceof VideoDetailInfo) {
            extras.putSerializable("videoInfo", this.videoInfo);
        }
        extras.putSerializable("isEncryption", this.videoInfo.isEncryption());
        // forceStart is the caller's showToast flag; when true (as from restart) the start-play
        // report is skipped.
        extras.putBoolean("forceLoadHls", forceStart);
        getPlayer().load(extras, this, position);
        if (!forceStart) {
            getPlaybackController().startPlay(videoInfo, playType);
        }
        // Registration happens after the load so PlayerStatusChecker tracks the running
        // controller.
        PlayerStatusChecker.setController(this);

    }

    /**
     * Keeps the info, position and toast flag from the time of the request, so the response plays
     * what was asked for even if the controller moved on.
     */
    public class PlayUrlCallback implements PlayUrl.PlayCallback {

        public final VideoBaseInfo videoInfo;
        public final int position;
        public final boolean showToast;

        public PlayUrlCallback(VideoBaseInfo videoInfo, int position, boolean showToast) {
            this.videoInfo = videoInfo;
            this.position = position;
            this.showToast = showToast;
        }

        // 获取播放信息失败
        @Override
        public void playUrlFailure(VideoException exception) {
            if (videoInfo == null) {
                return;
            }
            onError(exception);
        }

        // 获取播放信息成功
        @Override
        public void playUrlSuccess(PlayUrl.UrlInfo urlInfo) {
            // Clearing useDefaultPosition lets finishPlayback record the real position for this
            // playback.
            VodController.setForceStart(VodController.this, false);
            if (this.videoInfo.getLiveChannelType() != null) {
                urlInfo.setChannelType(this.videoInfo.getLiveChannelType());
            } else if (this.videoInfo instanceof VideoScheduleInfo && this.videoInfo.getParent() != null) {
                urlInfo.setChannelType(this.videoInfo.getParent().getLiveChannelType());
            }
            // The player service is told of the resolved URL before the load starts.
            getPlayerService().notifyPlayUrl(videoInfo, urlInfo);
            playWithUrl(urlInfo, position, showToast);
        } // playUrlSuccess end

    }

    @Override
    public void seek(int position) {
        // Seeking exactly to the end with no next sibling completes playback instead of seeking;
        // with a next sibling it seeks normally.
        if (position == getTotalDuration()) {
            VideoBaseInfo nextInfo = findNextChild(videoInfo);
            if (nextInfo == null) {
                Log.i("itvapp", "mp-->VodController:seek()");
                onComplete();
                return;
            }
        }

        getPlaybackController().onSeek();
        getPlayer().seekTo(position);
        getPlaybackController().updateState(PlayQualityReport.PlayAction.seek, 0);

    }

    @Override
    public void bindSurface(QualityLevel level, int fourbyThreeState) {

        // The bitrate is reported before the source switch, so the report reflects the level in
        // use before the change.
        getPlaybackController().reportBitrate();

        getPlayer().switchSource(level, fourbyThreeState);

    }

    @Override
    public void onError(VideoException exception) {
        // 结束播放，上报
        finishPlayback(exception.getDisplayCode(), false);
        getPlayerService().setSpeed(100);
        getPlayerService().notifyError(exception);
    }

    public void applyOrderCallback(PlayUrl playUrl) {
        if (extras == null)
            return;
        // An order callback passed in extras is attached to the URL request; with none, the
        // request keeps its default.
        PlayOrderCallback orderCallback = (PlayOrderCallback) extras.getSerializable("PLAY_ORDER_CALLBACK");
        if (orderCallback != null) {
            playUrl.setOrderCallback(orderCallback);
        }
    }

    /**
     * 请求网络区域
     */
    public void requestNetArea() {
        new NetAreaRetrofitRequest().request(new IRequest.AbsCallback() {
            @Override
            public void failure(IRequest request, Throwable throwable) {
                super.failure(request, throwable);
                VodController.this.onError(new VideoException(651, 200888));
            }

            @Override
            public void success(IRequest request) {
                super.success(request);
                // On success only the area type is stored and the PlayUrl cache cleared; on
                // failure the error goes through onError, which ends the session.
                AppConfig.netAreaType = ((NetAreaRetrofitRequest) request).getNetAreaType();
                PlayUrl.forceClear();
            }
        });
    }

    @Override
    public void onResume() {
        getPlayer().resume();
        if (paused) {
            getPlaybackController().updateState(PlayQualityReport.PlayAction.resume, 0);
            paused = false;
        }
    }

    @Override
    public void onComplete() {
        if (videoInfo == null) {
            return;
        }
        if (isNotReady()) {
            return;
        }
        Log.i("itvapp", "VodController:onComplete()");
        //很重要:结束播放需要把速率回归正常
        getPlayerService().setSpeed(100);
        getPlayerService().notifyComplete(videoInfo, 0);
        setPlaying(true);
    }

    @Override
    public void onPause() {
        getPlayer().pause();
        getPlaybackController().updateState(PlayQualityReport.PlayAction.pause, 0);
        paused = true;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getPosition() {
        Player2 player = getPlayer();
        PlayState state = player.getState();
        // Only PLAYING and PAUSE give a reliable position; other states return 0 and leave
        // lastPosition untouched, so finishPlayback uses the last polled value.
        if (state == PlayState.PLAYING || state == PlayState.PAUSE) {
            lastPosition = player.getPosition();
            return Math.max(lastPosition, 0);
        }
        // 不正确，返回0
        return 0;
    }

    @Override
    public int getTotalDuration() {
        // Detail items take the player's duration; schedule items take the end minus start
        // timestamps; anything else gives 0.
        if (videoInfo instanceof VideoDetailInfo) {
            return getPlayer().getDuration();
        } else if (videoInfo instanceof VideoScheduleInfo) {
            VideoScheduleInfo vsi = (VideoScheduleInfo) videoInfo;
            return vsi.getEndTimestamp() - vsi.getStartTimestamp();
        }

        return 0;
    }

    @Override
    public VideoBaseInfo getVideoInfo() {
        return videoInfo;
    }

    public void start(VideoBaseInfo videoInfo, int position) {
        startPlayback(videoInfo, position, false);
    }

    public void restart() {
        startPlayback(videoInfo, 0, true);
    }

    public boolean isNotReady() {
        return videoInfo == null || extras == null;
    }

    @Override
    public String getMode() {
        if (getVideoInfo() == null) {
            return null;
        }

        // A mode is returned only for forced-watermark content.
        if (getVideoInfo().isForcedWatermark()) {
            return "Playback";
        }
        return null;
    }

    /**
     * 获取当前播放的节目单
     */
    @Override
    public VideoScheduleInfo getSchedule() {
        // Always throws, so callers must not ask a plain on-demand controller for a schedule.
        throw new IllegalStateException("点播不允许调用此方法");
    }

    /**
     * Returns the value it stores, so a call can sit inside an expression.
     */
    public static boolean setForceStart(VodController controller, boolean forceStart) {
        controller.useDefaultPosition = forceStart;
        return forceStart;
    }

    @Override
    public int getAvailableDuration() {
        return getPlayer().getBandwidth();
    }


    /**
     * Only detail items with a parent child list have siblings; the result is the next child, or
     * the first child when playlistLoop is on, e.g. the last of three children returns child 0
     * with looping and null without.
     */
    public VideoBaseInfo findNextChild(VideoBaseInfo videoBaseInfo) {
        if (videoBaseInfo instanceof VideoDetailInfo) {
            VideoDetailInfo vdi = (VideoDetailInfo) videoBaseInfo;
            if (vdi.getParent() != null && vdi.getParent().getChild() != null) {
                List<VideoDetailInfo> childs = vdi.getParent().getChild();
                int index = childs.indexOf(videoBaseInfo);
                if (index >= 0 && (index + 1) < childs.size()) {
                    return childs.get(index + 1);
                }
                if (AppConfig.FeatureFlags.playlistLoop) {
                    return childs.get(0);
                }
            }
        }

        return null;
    }
}
