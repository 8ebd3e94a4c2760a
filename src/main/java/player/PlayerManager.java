/*
 * Acts as one Player2 facade over two engines, one for HLS and one for multicast, and forwards
 * most calls to whichever is current. load picks the engine from the URL info in the bundle.
 * seekTo in time-shift mode, resume from multicast, and switchToHls move playback to HLS by
 * stopping the engine and reloading HLS with the same or a delayed URL. The URL info, surface,
 * callback and pause time are shared across these calls. The singleton must be built with init
 * before getInstance is used.
 */
package player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;

import config.AppConfig;

import app.playback.QualityLevel;

import controller.LiveController;
import controller.PlayController;

import util.DomainUtils2;
import util.StringUtils;

import time.ServerClock;

import model.ChannelType;
import media.PlayState;

/**
 * <P>
 * 播放器管理类
 * </p>
 */
public class PlayerManager implements Player2 {
    /**
     * Engines made once by the factory in init; currentPlayer is one of them or null, and every
     * delegating method checks it before use.
     */
    public Player2 hlsPlayer = null;
    public Player2 multiPlayer = null;
    public Player2 currentPlayer = null;
    public static PlayerManager instance;

    public PlayUrl.UrlInfo urlInfo = null;
    public int screenMode;
    public PlayController playCallback;
    public final Context context;
    public SurfaceHolder surfaceHolder = null;
    public final Intent playIntent = new Intent("cn.drarito.intent.action.PLAYER.STATUS.REPORT");
    public boolean multicastSwitching = false;
    /**
     * Server time of the last pause(); resume() turns the gap since then into a delay in seconds
     * for the HLS URL.
     */
    public long pauseTime = 0;

    /**
     * Updated only as a side effect of getBufferPercent; isBuffering returns it as last set.
     */
    public boolean buffering = false;

    /**
     * Runs on the main thread; holds the delayed URL-info restore posted by play, which load and
     * stop cancel.
     */
    private final Handler urlInfoHandler = new Handler(Looper.getMainLooper());

    public PlayerManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call builds the instance and its engines; later calls ignore their arguments.
     */
    public static void init(Context context, PlayerFactory factory) {
        if (instance == null) {
            instance = new PlayerManager(context);
            instance.hlsPlayer = factory.createHLSPlayer();
            instance.multiPlayer = factory.createMultiPlayer();
        }
    }

    public Player2 getCurrentPlayer() {
        return currentPlayer;
    }

    public PlayUrl.UrlInfo getUrlInfo() {
        return urlInfo;
    }

    public void setMulticastSwitching(boolean multicastSwitching) {
        this.multicastSwitching = multicastSwitching;
    }

    /**
     * <P>
     * 获取数据埋点
     * </p>
     */
    public OnlineStatusBean getOnlineStatus() {
        // Reports st "0" with domain and timing for HLS, "1" with loss and delay for multicast;
        // speeds are divided by 1024 and bitrate by 1000, e.g. a speed of 2048000 reports 2000.
        final PlayState playerState = getState();
        final OnlineStatusBean onlineStatus = new OnlineStatusBean();

        if (getCurrentPlayer() != null) {
            // 如果正在播HLS
            if (getCurrentPlayer() == getHlsPlayer()) {
                // 切出来的流编码方式为0
                onlineStatus.setSt("0");
                onlineStatus.setDomain(DomainUtils2.getDomain(getInstance().getDomainUrl()));
                if (getPlayStatusInfo() != null) {
                    onlineStatus.setConnectTime(getPlayStatusInfo().getConnectTime());
                    onlineStatus.setFirstByteTime(getPlayStatusInfo().getFirstByteTime());
                    onlineStatus.setDnsTime(getPlayStatusInfo().getDnsTime());
                }
            }
            // 如果正在播组播
            else if (getCurrentPlayer() == getInstance().getMultiPlayer()) {
                // 切出来的流编码方式为1
                onlineStatus.setSt("1");

                if (getPlayStatusInfo() != null) {
                    onlineStatus.setLr(getPlayStatusInfo().getLostRateLastSec());
                    onlineStatus.setMaxlr(getPlayStatusInfo().getLostRateMax());// 组播丢包率最大
                    onlineStatus.setAvglr(getPlayStatusInfo().getLostRateAvg());// 组播丢包率平均
                    onlineStatus.setDmult(getPlayStatusInfo().getMulticastDelay());// 网络延时估算
                }
            }
        }
        if (getPlayStatusInfo() != null) {
            onlineStatus.setRate(getPlayStatusInfo().getBitrate() / 1000);
            int lastSpeed = getPlayStatusInfo().getSpeed();
            lastSpeed = lastSpeed / 1024;
            onlineStatus.setDs(getPlayStatusInfo() == null ? 0 : lastSpeed);
            onlineStatus.setUs(getPlayStatusInfo().getStartUpSpeed() / 1024);
            onlineStatus.setMaxSpeed(getPlayStatusInfo().getMaxSpeed() / 1024);
            onlineStatus.setMinSpeed(getPlayStatusInfo().getMinSpeed() / 1024);
            onlineStatus.setDownloadBytes(getPlayStatusInfo().getDownloadBytes() / 1024);
        }
        onlineStatus.setPs(getPlayStateCode(playerState));
        return onlineStatus;
    }

    /**
     * PAUSE maps to 1, STOP to 2, any other state including null to 0.
     */
    public final int getPlayStateCode(PlayState state) {
        int result = 0;
        if (PlayState.PAUSE == state) {
            result = 1;
        } else if (PlayState.STOP == state) {
            result = 2;
        }
        return result;
    }

    /**
     * <p>
     * 从高清切HLS
     * </p>
     */
    public void switchToHls() {
        // Runs once until stop clears the flag; needs urlInfo and currentPlayer set, and acts only
        // on TYPE_HLS_MULTI channels, reloading the same URL info on HLS from position 0.
        if (multicastSwitching) {// 多次切换只执行一次
            return;
        }
        // 根据类型判断是HLS还是组播
        if (urlInfo.getChannelType() == ChannelType.TYPE_HLS_MULTI) {
            Log.i("itvapp", "multicast Switch2Hls start");
            multicastSwitching = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("urlInfo", urlInfo);
            currentPlayer.stop();
            currentPlayer = hlsPlayer;
            currentPlayer.setDisplay(surfaceHolder);
            currentPlayer.load(bundle, playCallback, 0);
        }
    }

    @Override
    public PlayState getState() {
        // With no engine selected the state is reported as STOP.
        if (currentPlayer != null) {
            return currentPlayer.getState();
        } else {
            return PlayState.STOP;
        }
    }

    @Override
    public int getBufferPercent() {
        // Queries the engine only in PLAYING or PAUSE; e.g. 60 sets buffering true and 100 clears
        // it, while other states return 0 and leave buffering unchanged.
        PlayState playState;
        int bufferPercent = 0;

        if (currentPlayer != null) {
            playState = currentPlayer.getState();
            if (playState == null) {
                return bufferPercent;
            }
            switch (playState) {
                case PLAYING:
                case PAUSE:
                    bufferPercent = currentPlayer.getBufferPercent();
                    if (bufferPercent >= 100) {
                        buffering = false;
                    } else {
                        buffering = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return bufferPercent;
    }

    @Override
    public void play(final Bundle data, int pos) {
        // After pos seconds (pos 5 means 5000 ms) urlInfo is reset from the bundle, unless load or
        // stop cancel it first.
        urlInfoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreUrlInfo(data);
            }
        }, pos * 1000L);
        if (currentPlayer != null) {
            currentPlayer.play(data, pos);
        }
    }

    @Override
    public void seekTo(int pos) {
        // Status 1, or status 2 with screenMode 1 set through setScaleMode, is handled as a time
        // shift: stop, leave multicast for HLS, rewrite the URL with the delay and reload at 0;
        // playCallback must already be set.
        if (this.playCallback.getStatus() == 1
                || (this.playCallback.getStatus() == 2
                && this.screenMode == 1)) {
            // 组播就是时间移位
            if (urlInfo == null) {
                return;
            }
            if (currentPlayer != null) {
                currentPlayer.stop();
                if (currentPlayer == multiPlayer) {
                    currentPlayer = hlsPlayer;
                }
                String url = urlInfo.getUrl();
                url = LiveController.applyDelay(url, pos);
                final Bundle bundle = new Bundle();
                // The delayed URL is stored back into urlInfo, so later calls read the rewritten
                // URL.
                this.urlInfo.setUrl(url);
                bundle.putSerializable("urlInfo", this.urlInfo);
                this.currentPlayer.setDisplay(this.surfaceHolder);
                currentPlayer.load(bundle, playCallback, 0);
            }
        } else {
            if (currentPlayer != null) {
                currentPlayer.seekTo(pos);
            }
        }

    }

    @Override
    public String getPlayUrl() {
        if (currentPlayer != null) {
            return currentPlayer.getPlayUrl();
        }
        return null;
    }

    @Override
    public String getServerIp() {
        if (currentPlayer != null) {
            return currentPlayer.getServerIp();
        }
        return null;
    }

    @Override
    public int getDuration() {
        if (currentPlayer != null) {
            return currentPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getPosition() {
        if (currentPlayer != null) {
            return currentPlayer.getPosition();
        }
        return 0;
    }

    @Override
    public int getBandwidth() {
        if (currentPlayer != null) {
            return currentPlayer.getBandwidth();
        }
        return 0;
    }

    @Override
    public void prepare() {
        if (currentPlayer != null) {
            currentPlayer.prepare();
        }
    }

    @Override
    public boolean isStarted() {
        if (currentPlayer != null) {
            return currentPlayer.isStarted();
        }
        return false;
    }

    @Override
    public void setDataSource(String path) {
        if (currentPlayer != null) {
            currentPlayer.setDataSource(path);
        }
    }

    @Override
    public PlayStatusInfo getPlayStatusInfo() {
        if (currentPlayer != null) {
            return currentPlayer.getPlayStatusInfo();
        }
        return null;
    }

    @Override
    public int getErrorCode() {
        if (currentPlayer != null) {
            return currentPlayer.getErrorCode();
        }
        return 0;
    }

    @Override
    public boolean switchSource(QualityLevel level, int path) {
        // 组播不能切换流码率
        if (currentPlayer != null && currentPlayer != multiPlayer) {
            currentPlayer.switchSource(level, path);
            return true;
        }
        return false;
    }

    @Override
    public void startMulticast() {
        if (currentPlayer == multiPlayer) {
            currentPlayer.startMulticast();
        }
    }

    @Override
    public void pause() {
        if (currentPlayer != null) {
            // Recorded before pausing so that resume can compute how long playback was held.
            pauseTime = ServerClock.getServerMillis();
            currentPlayer.pause();
        }
    }

    @Override
    public int getCurrentTrack() {
        // -1 means no engine is selected.
        if (currentPlayer != null) {
            return currentPlayer.getCurrentTrack();
        }
        return -1;
    }

    @Override
    public void load(Bundle data, PlayController callback, int pos) {
        // Cancels any pending restore so it cannot overwrite the new URL info; without a bundle
        // the previous urlInfo is kept, and the callback is stored even when loading stops for
        // lack of URL info.
        urlInfoHandler.removeCallbacksAndMessages(null);

        if (data != null) {
            urlInfo = (PlayUrl.UrlInfo) data.get("urlInfo");
        }
        playCallback = callback;
        if (urlInfo == null) {
            return;
        }

        String outsiteUrl = null;
        if (!StringUtils.isEmpty(urlInfo.getOutsiteURI())) {
            outsiteUrl = urlInfo.getOutsiteURI();
        }

        // Only a playing or paused engine is stopped and detached here; an engine in another state
        // is replaced without being stopped.
        if (currentPlayer != null
                && (PlayState.PLAYING == currentPlayer.getState() ||
                PlayState.PAUSE == currentPlayer.getState())) {
            currentPlayer.stop();
            currentPlayer.setDisplay(null);
            currentPlayer = null;
        }
        String url = urlInfo.getUrl();
        // The first matching rule wins, e.g. an empty full URL with a URL containing "&delay="
        // selects HLS before the multicast rules are checked.
        if (!StringUtils.isEmpty(urlInfo.getFullUrl())) {
            // 高清
            currentPlayer = hlsPlayer;
        } else if (!StringUtils.isEmpty(url) && url.contains("&delay=")) {
            // 时间回看和时间移位的时间回看
            currentPlayer = hlsPlayer;
        } else if (data != null && data.getBoolean("forceLoadHls")) {
            // 强制使用hls点播
            currentPlayer = hlsPlayer;
        } else if (urlInfo.getChannelType() == ChannelType.TYPE_THIRD) {
            // 三方点播
            currentPlayer = hlsPlayer;
        } else if (!StringUtils.isEmpty(outsiteUrl) && AppConfig.isForceUpdate()) {
            // 同屏播放
            if (multiPlayer != null) {
                // 如果是加密流,使用hls
                if (urlInfo.isMultDrm() && !AppConfig.isAutoUpdate()) {
                    currentPlayer = hlsPlayer;
                } else {
                    currentPlayer = multiPlayer;
                }
            } else {
                currentPlayer = hlsPlayer;
            }
            // Same-screen playback always starts at position 0, whichever engine was chosen.
            pos = 0;


        } else if (StringUtils.isEmpty(url)) {
            // 组播
            currentPlayer = multiPlayer;


        } else {
            currentPlayer = hlsPlayer;


        }

        if (currentPlayer != null) {
            this.currentPlayer.setDisplay(this.surfaceHolder);
            currentPlayer.load(data, callback, pos);
        }
    }

    private void restoreUrlInfo(Bundle data) {
        if (data != null) {
            urlInfo = (PlayUrl.UrlInfo) data.getSerializable("urlInfo");
        }
    }

    @Override
    public void release() {
        // Releases only the current engine and clears it; the other engine is left as it is.
        if (currentPlayer != null) {
            Log.i("itvapp", "PlayerManager:release()");
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    @Override
    public void resume() {
        if (currentPlayer != null) {
            // HLS resumes in place; multicast cannot, so it reloads on HLS with a delay equal to
            // the pause length, e.g. paused at 100000 ms and resumed at 130000 ms gives 30
            // seconds.
            if (currentPlayer == hlsPlayer) {
                // HLS
                currentPlayer.resume();
            } else {
                // 组播
                if (urlInfo == null) {
                    return;
                }
                currentPlayer.stop();
                currentPlayer = hlsPlayer;

                if (urlInfo != null) {
                    int pos = (int) ((ServerClock.getServerMillis() - pauseTime) / 1000);
                    String url = urlInfo.getUrl();
                    url = LiveController.applyDelay(url, pos);
                    final Bundle bundle = new Bundle();
                    this.urlInfo.setUrl(url);
                    bundle.putSerializable("urlInfo", this.urlInfo);
                    currentPlayer.setDisplay(this.surfaceHolder);
                    currentPlayer.load(bundle, playCallback, 0);
                }
            }
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // Kept so later loads can attach it; with no current engine both engines receive it.
        this.surfaceHolder = surfaceHolder;
        if (currentPlayer != null) {
            currentPlayer.setDisplay(surfaceHolder);
        } else {
            if (hlsPlayer != null) {
                hlsPlayer.setDisplay(surfaceHolder);
            }
            if (multiPlayer != null) {
                multiPlayer.setDisplay(surfaceHolder);
            }
        }
    }

    @Override
    public void stop() {
        // Counts 10 ms sleeps, so it tracks time spent sleeping rather than wall time.
        long waitStartTime = 0;
        Log.d("itvapp", "playmanager stop() begin");
        if (currentPlayer != null) {
            Log.d("itvapp", "playmanager stop() currentPlayer = " + currentPlayer);
            // Speed statistics are released before the engine stops.
            if (getInstance().getPlayStatusInfo() != null) {
                getInstance().getPlayStatusInfo().releaseSpeed();
            }
            long startTime = System.currentTimeMillis();
            currentPlayer.stop();
            // The caller's thread blocks while polling isStarted every 10 ms: up to 2000 ms in
            // this mode, otherwise up to 1000 ms, except that a TBOX device on multicast does not
            // wait.
            if (AppConfig.isUseModel()) {
                while (!currentPlayer.isStarted() && (System.currentTimeMillis() - startTime) <= 2000) {
                    try {
                        Thread.sleep(10);
                        waitStartTime = waitStartTime + 10;
                        Log.d("itvapp", "_waitStartTime(ms)=" + waitStartTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (waitStartTime > 2000) {
                    Log.d("itvapp", "mp stop() Block Fail, _waitStartTime(ms)=" + waitStartTime);
                } else {
                    Log.d("itvapp", "mp stop() Block Success, _waitStartTime(ms)=" + waitStartTime);
                }

            } else if (!"TBOX".equalsIgnoreCase(AppConfig.getDeviceName()) || currentPlayer == hlsPlayer) {
                while (!currentPlayer.isStarted()
                        && (System.currentTimeMillis() - startTime) < 1000) {
                    try {
                        Thread.sleep(10);
                        waitStartTime = waitStartTime + 10;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("itvapp", "Block Time (ms)=" + waitStartTime);
            }
            currentPlayer.setDisplay(null);
        }
        // Clears the pending restore, URL info and switch flag so the next load starts fresh.
        urlInfoHandler.removeCallbacksAndMessages(null);
        urlInfo = null;
        multicastSwitching = false;
        Log.d("itvapp", "playmanager stop() end");
    }

    public ChannelType getChannelType() {
        // Without URL info TYPE_HLS is assumed; with no stored type, the values of TYPE_MULTI for
        // an outsite URI and TYPE_HLS for a URL are added and mapped back through fromValue.
        if (urlInfo != null) {
            if (urlInfo.getChannelType() == null) {
                int type = 0;
                if (!StringUtils.isEmpty(urlInfo.getOutsiteURI())) {
                    type += ChannelType.TYPE_MULTI.getValue();
                }
                if (!StringUtils.isEmpty(urlInfo.getUrl())) {
                    type += ChannelType.TYPE_HLS.getValue();
                }
                return ChannelType.fromValue(type);
            } else {
                return urlInfo.getChannelType();
            }
        } else {
            return ChannelType.TYPE_HLS;
        }
    }

    public String getDomainUrl() {
        // A main domain is preferred; otherwise the full URL; null when there is no URL info.
        if (urlInfo != null) {
            // 独立域名
            if (!StringUtils.isEmpty(urlInfo.getMainDomain())) {
                return urlInfo.getMainDomain();
            } else {
                return urlInfo.getFullUrl();
            }
        }

        return null;
    }

    public static PlayerManager getInstance() {
        // Throws when init has not been called yet.
        if (instance == null) {
            throw new NullPointerException("PlayerManager Is Not Init !!!");
        } else {
            return instance;
        }
    }

    public Player2 getHlsPlayer() {
        return hlsPlayer;
    }

    public Player2 getMultiPlayer() {
        return multiPlayer;
    }

    @Override
    public boolean isBuffering() {
        return buffering;
    }

    @Override
    public boolean isPlaying() {
        // Any exception, including a null current engine, is reported as not playing.
        try {
            return currentPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setScaleMode(int scaleMode) {
        // Only stored; seekTo reads it, and it is not passed to the engines.
        this.screenMode = scaleMode;
    }

    public Context getContext() {
        return context;
    }

}
