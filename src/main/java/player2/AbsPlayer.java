/*
 * Drives one proxy media player through load, prepare, play, pause, seek and stop, and leaves the
 * stream URL, error mapping, info events and buffer tracking to subclasses. Public calls update
 * fields at once and post the real player work to one background thread that all instances share;
 * getPlayerHandler creates that thread's Handler lazily. load builds the URL and posts
 * prepareAndPlay, which replaces any earlier player, configures a new one and prepares it
 * asynchronously; onPreparedInternal then attaches the surface, seeks and starts. The audio
 * session id recorded at setup lets prepare and completion callbacks from a replaced player be
 * told apart. Status queries read position, stall time and error code from fields on the caller's
 * thread.
 */
package player2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import config.AppConfig;
import cn.drarito.mobile.tv.AppFlags;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;

import com.jaldelio.playProxy.ExoPlayerWrapper;
import com.jaldelio.playProxy.PlayerFactory;
import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyMediaPlayer;

import controller.PlayController;

import player.Player2;
import player.PlayerManager;

import app.device.SpeedResult;
import app.playback.PlayerType;
import app.playback.QualityLevel;

import time.ServerClock;

import util.StringUtils;
import error.ProxyException;

import media.PlayState;

import java.text.DecimalFormat;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract class AbsPlayer implements  Player2 ,  MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = "AbsPlayer";

    public ProxyMediaPlayer mediaPlayer = null;

    public SurfaceHolder surfaceHolder = null;

    public PlayState state = PlayState.STOP;

    public String playUrl = null;

    public String videoId = null;

    public boolean buffering = false;

    public boolean stopping = false;

    public volatile boolean prepared = false;

    public PlayStatusInfo statusInfo = new PlayStatusInfo();

    /**
     * One thread and one Handler for every player instance, so all posted player work runs in
     * posting order. threadLock guards their creation.
     */
    public static PlayerThread playerThread;
    public static Handler playerHandler;
    public static final Object threadLock = new Object();

    /**
     * Returns the shared Handler, starting the thread on first use and blocking the caller until
     * the new thread's looper exists.
     */
    public static Handler getPlayerHandler() {
        if (playerHandler == null || playerThread == null) {
            synchronized (threadLock) {
                // The thread starts while this caller holds threadLock. onLooperPrepared cannot
                // take the lock, and so cannot call notifyAll, until wait() below releases it, so
                // the wake-up cannot be missed.
                playerThread = new PlayerThread();
                playerThread.start();
                try {
                    threadLock.wait();
                } catch (Exception e) {

                }
            }
        }
        // If the wait ends without onLooperPrepared having published a Handler, the caller gets an
        // exception instead of a null Handler.
        if (playerHandler == null) {
            throw new NullPointerException("Player thread init error !!!");
        }

        return playerHandler;
    }

    public static class PlayerThread extends HandlerThread {
        public PlayerThread() {
            super("PlayerThread");
        }

        /**
         * Runs on the new thread once its Looper exists. It publishes the Handler under the lock
         * and wakes the thread blocked in getPlayerHandler.
         */
        @Override
        public void onLooperPrepared() {
            synchronized (threadLock) {
                playerHandler = new Handler(this.getLooper());
                threadLock.notifyAll();
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void setScaleMode(int scaleMode){

    }

    /**
     * Paints the held surface opaque black through a short-lived OpenGL ES 2 context, then tears
     * everything down again. With no holder it does nothing, and any failure is printed and
     * swallowed.
     */
    public void clearSurface() {

        try {
            if (surfaceHolder != null) {
                // 用黑色清空 Surface
                EGL10 egl10 = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl10.eglInitialize(display, null);
                int[] configAttributes =
                        {
                                EGL10.EGL_RED_SIZE, 8,
                                EGL10.EGL_GREEN_SIZE, 8,
                                EGL10.EGL_BLUE_SIZE, 8,
                                EGL10.EGL_ALPHA_SIZE, 8,
                                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                EGL10.EGL_NONE, 0,
                                EGL10.EGL_NONE
                        };
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only one matching config is requested, and configs[0] is used as the config for
                // both the context and the window surface.
                egl10.eglChooseConfig(display, configAttributes, configs, configs.length, numConfigs);
                EGLConfig config = configs[0];
                EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                });
                EGLSurface eglSurface = egl10.eglCreateWindowSurface(display, config, surfaceHolder.getSurface(),
                        new int[]{
                                EGL14.EGL_NONE
                        });
                // The surface must be current before glClear, and eglSwapBuffers is what puts the
                // cleared frame on screen.
                egl10.eglMakeCurrent(display, eglSurface, eglSurface, context);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                egl10.eglSwapBuffers(display, eglSurface);
                // Teardown runs in reverse: destroy the surface, unbind the context, destroy it,
                // then terminate the display.
                egl10.eglDestroySurface(display, eglSurface);
                egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl10.eglDestroyContext(display, context);
                egl10.eglTerminate(display);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return PlayerManager.getInstance().getContext();
    }

    /**
     * stop() sets the state to STOP, so NO_SIGNAL has to be assigned after it to stick.
     */
    public void showNoSignal() {

        stop();
        state = PlayState.NO_SIGNAL;
    }

    /**
     * Only the codes of Bitrate1 and Bitrate2 are recognised. Any other code, including unknown
     * stored preferences, maps to Bitrate0.
     */
    public final QualityLevel bitrateFromCode(int code) {
        if (code == QualityLevel.Bitrate1.getCode()) {
            return QualityLevel.Bitrate1;
        } else if (code == QualityLevel.Bitrate2.getCode()) {
            return QualityLevel.Bitrate2;
        } else {
            return QualityLevel.Bitrate0;
        }
    }

    public QualityLevel bitrate = QualityLevel.RAWithLow;

    /**
     * Reloads the last bundle and controller at the given position with the new quality. It
     * returns true even when load returns early. A null target changes nothing.
     */
    @Override
    public boolean switchSource(QualityLevel targetSource, int position) {
        
        if (targetSource != null) {
            bitrate = targetSource;
            load(playBundle, callback, position);
            return true;
        }
        return false;
    }

    /**
     * 100 means loading has finished and 0 means playback is stalled; load and resetPlaybackState
     * set it to 100 and HlsPlayer's polling updates it.
     */
    public int loadProgress = -1;
    /**
     * Milliseconds. load and seekTo set it to the start offset, HlsPlayer's polling advances it by
     * elapsed time, and getPosition reads it.
     */
    public volatile int seekPosition = 0;
    /**
     * Milliseconds counted while the position did not move. getPosition subtracts them.
     */
    public volatile long stallTime = 0;
    public volatile long lastPlayPosition = -1;

    /**
     * Server time of the last getBufferPercent poll. -1 means the next poll only records a
     * baseline.
     */
    public volatile long lastTickTime = -1;

    public long startTime = 0;

    @Override
    public abstract boolean onInfo(MediaPlayer player, int what, int extra);

    @Override
    public abstract boolean onError(MediaPlayer player, int what, int extra);

    /**
     * The position from the last load, reused when onCompletion reloads.
     */
    public int retryDelay = -1;

    public Bundle playBundle = null;

    public int duration = 0;

    public PlayController callback;

    public abstract String buildUrl(PlayUrl.UrlInfo url);

    @Override
    public String getPlayUrl() {
        return null;
    }

    @Override
    public void startMulticast() {
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setDataSource(String value) {
    }

    /**
     * Prepared callback body. It runs only for the player whose session id prepareAndPlay
     * recorded.
     */
    private void onPreparedInternal(MediaPlayer player) {
        if ( audioSessionId != player.getAudioSessionId()){
            Logger.i(TAG, "mp-->the audioSessionId is changed,  don't execute onPrepared() method.");
            return;
        }

        Logger.i(TAG, "mp-->OnPreparedListener.onPrepared() begin");

        // The surface may have been handed to setDisplay before this player existed, so it is
        // attached again here.
        if (surfaceHolder != null) {
            try {
                player.setDisplay(surfaceHolder);
            } catch (Exception e) {
                Logger.d("playerlog", "AbsPlayer-start-mp.setDisplay()-Error");
            }
        }
        // seekPosition is in milliseconds. load sets it from the requested seconds, so a load at
        // position 30 seeks to 30000.
        if (seekPosition > 0) {
            player.seekTo(seekPosition);
            Logger.d("playerlog", "AbsPlayer seekTo position=" + seekPosition);
        }

        try {
            Logger.i(TAG, "mp-->mp.start() begin");
            player.start();
            Logger.i(TAG, "mp-->mp.start() end");
            state = PlayState.PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "mp-->" + e.getMessage(), e);
        }

        // Set even if start() threw. HlsPlayer.onError uses this flag to choose ERROR over
        // NO_SIGNAL.
        prepared = true;

        Logger.i(TAG, "mp-->OnPreparedListener.onPrepared() end");
    }

    public static boolean fullUrlEnabled = true;

    public int audioSessionId = -1;

    /**
     * Runs on the player thread. It releases any existing player, builds and configures a new one,
     * sets the data source and starts an async prepare. Any failure is turned into an onError
     * call.
     */
    private void prepareAndPlay(Context context) {

        long startTime = System.currentTimeMillis();
        try {
            // Each teardown step is guarded on its own, so a failing stop or reset still lets
            // release run.
            if (mediaPlayer != null) {

                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        Logger.i(TAG, "mp-->step1");
                    }
                } catch (Exception e) {
                }

                try {
                    mediaPlayer.reset();
                } catch (Exception e) {

                }

                try {
                    Logger.i(TAG, "mp-->step2");
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Logger.i(TAG, "mp-->step3");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "mp-->start():" + e.getMessage(), e);
                }

            }
            // A new player is always created here. The tuning parameters come from ItvContext,
            // with defaults when they are absent.
            if (mediaPlayer == null) {


                Logger.i(TAG, "mp-->create new MediaPlayerPlus");
                if (AppConfig.exoPlayerEnabled) {
                    Logger.d(TAG, "create exo player");
                    mediaPlayer = PlayerFactory.createPlayer(context, true, PlayerType.ExoPlayer);
                } else {
                    Logger.d(TAG, "create mp player");
                    mediaPlayer = PlayerFactory.createPlayer(context, true, PlayerType.MediaPlayer);
                }

                String strStartBuffer = ItvContext.getParam("cn.drarito.api.config.parm.STARTPLAYBUFFER");

                /*
                 * 1M 缓存
                 */
                int localBufferSize = 1048576;
                if (!StringUtils.isEmpty(strStartBuffer)) {
                    // The setting is in kilobytes: "512" gives 524288 bytes. A non-numeric value
                    // throws NumberFormatException, which the general catch below reports through
                    // onError with code 0.
                    localBufferSize = Integer.parseInt(strStartBuffer) * 1024;
                }
                
                int httpReceiveSize = ItvContext.getParamInt("cn.drarito.api.config.param.HEADER_SIZE", 0);

                mediaPlayer.setTimeoutParams(5000, 5, 5000, 5, localBufferSize, httpReceiveSize);

                mediaPlayer.setProxyTag(ItvContext.getToken());

                mediaPlayer.setDeviceTag(AppConfig.getUserAgent());

                int multicastTimeout = ItvContext.getParamInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 5000);
                // The setting is a percentage turned into a fraction: the default 100 gives 1.0,
                // and 5 gives 0.05.
                float multicastLossRate = ItvContext.getParamInt("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", 100) / 100f;

                mediaPlayer.setUdpParams(multicastTimeout, multicastLossRate, 10000);

            }

            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);

            // Cleared before the listener is attached, so that it is false until this player's
            // onPreparedInternal runs.
            prepared = false;
            mediaPlayer.setOnPreparedListener(mp -> {
                onPreparedInternal(mp);
            });

            Logger.i(TAG, "setDataSource()" + playUrl);

            /**
             * 设置播放URL
             ***/

            if (bitrate == QualityLevel.Bitrate0) {
                Logger.i(TAG, "skip to eco");
            } else if (bitrate == QualityLevel.Bitrate1) {
                Logger.i(TAG, "skip to SD");
            } else if (bitrate == QualityLevel.Bitrate2) {
                Logger.i(TAG, "skip to HD");
            }

            // The cast assumes that whenever PlayerConfig.playerType is ExoPlayer, the factory
            // returned an ExoPlayerWrapper.
            if (PlayerConfig.playerType==PlayerType.ExoPlayer){
                ((ExoPlayerWrapper)mediaPlayer).setVideoListener(new VideoSizeListener(this));
            }

            mediaPlayer.setDataSourceWithTypeAndFlag(playUrl, bitrate, false);


            Log.i(TAG, "mp-->setDataSource() end");
            // Recorded so that onPreparedInternal and onCompletion can tell callbacks from this
            // player apart from those of one it replaced.
            audioSessionId = mediaPlayer.getAudioSessionId();

            Log.i(TAG, "mp-->prepareAsync() begin");
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "mp-->prepareAsync Exception=" + e.getMessage());
                // A synchronous failure of prepareAsync is reported with what 0 and extra 80000.
                this.onError(mediaPlayer, 0, 80000);
            }
            Log.i(TAG, "mp-->prepareAsync() end");
        } catch (ProxyException e) {

            // A proxy code below 1000 gets 101000 added, others get 100000 added. Code 5 becomes
            // 101005, and code 1506 becomes 101506.
            int errCode = e.getCode() < 1000 ? 101000 + e.getCode() : 100000 + e.getCode();

            this.onError(mediaPlayer, 0, errCode);
        } catch (Exception e) {
            Log.e(TAG, "playerException=" + e.getMessage());
            e.printStackTrace();
            String msg = e.getMessage();

            // Only these two messages get their own codes. Any other message, or an empty message,
            // reaches onError with code 0.
            if (!StringUtils.isEmpty(msg)) {
                if (msg.equalsIgnoreCase("multi failed or timeout")) {
                    this.onError(mediaPlayer, 0, 102001);
                } else if (msg.equalsIgnoreCase("hls failed or timeout")) {
                    this.onError(mediaPlayer, 0, 101506);
                } else {
                    this.onError(mediaPlayer, 0, 0);
                }
            } else {
                this.onError(mediaPlayer, 0, 0);
            }
        }

        // The task holds the player thread until at least 50 ms have passed since it began,
        // sleeping in 10 ms steps. Later posted work such as stop therefore runs no earlier than
        // that.
        int mark = 50;
        while (System.currentTimeMillis() - startTime < mark) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "mp-->start() cost time " + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void pause() {
        getPlayerHandler().post(this::pausePlayer);
    }

    @Override
    public void resume() {
        getPlayerHandler().post(this::resumePlayer);
    }

    @Override
    public void play(Bundle playData, int position) {
        // The position is used only as a delay in seconds before loading from the start. A
        // position of 3 loads 3000 ms later with offset 0.
        getPlayerHandler().postDelayed(()->{ playImmediate(playData);},position*1000L);
    }

    @Override
    public void seekTo(int position) {
        Log.i(TAG, "AbsPlayer seek time=" + position);

        // resetPlaybackState zeroes startTime, so it is saved and restored to keep the
        // play-duration figure in getPlayStatusInfo running across a seek.
        long keepStartTime = startTime;
        resetPlaybackState();
        startTime = keepStartTime;

        // Targets from 0 to 9 seconds become 10 seconds. A negative target stays negative, and
        // seekAndStart then skips the seek.
        if (position >= 0 && position < 10) {
            position = 10;
        }
        seekPosition = position * 1000;

        getPlayerHandler().post(this::seekAndStart);
    }

    /**
     * Clears the per-playback counters and the error code without touching the player itself.
     */
    public void resetPlaybackState() {
        loadProgress = 100;
        seekPosition = 0;
        stallTime = 0;
        lastTickTime = -1;
        startTime = 0;
        errorCode = 0;
    }

    public SpeedResult netStats = new SpeedResult();

    /**
     * False from stop() until stopPlayer finishes on the player thread.
     */
    @Override
    public boolean isStarted() {
        return !this.stopping;
    }

    @Override
    public void release() {
        Log.e(TAG, "mp-->release()");
        stop();
    }
    @Override
    public boolean isPlaying() {
        ProxyMediaPlayer player = mediaPlayer;
        // Also true while the state is PAUSE, or while the player reports a position above zero.
        return (player != null && player.getCurrentPosition() > 0) || state == state.PLAYING ||
                state == state.PAUSE;
    }

    private void pausePlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.i(TAG, "AbsPlayer pause");
            mediaPlayer.pause();
        }
        // The state becomes PAUSE even when the player was not playing.
        state = PlayState.PAUSE;
    }

    private void resumePlayer() {
        if (mediaPlayer != null && state == PlayState.PAUSE) {
            Log.i(TAG, "AbsPlayer resume");
            mediaPlayer.start();
        }
        // The player is only restarted from PAUSE, but the state is set to PLAYING either way.
        state = PlayState.PLAYING;
    }

    @Override
    public int getCurrentTrack() {

        // Turns the stored error code into a six-digit code that begins with 5 and writes it back
        // to errorCode. For example, -12 becomes 12 and then 500012, and 80000 becomes 580000.
        // Codes of 100000 and above stay unchanged, so a repeated call returns the same value.
        if (errorCode != 0) {
            errorCode = Math.abs(this.errorCode);
            //补齐5位数
            errorCode = Integer.parseInt(errorCode > 0 && errorCode < 10
                    ? "50000" + errorCode : errorCode >= 10 && errorCode < 100
                    ? "5000" + errorCode : errorCode >= 100 && errorCode < 1000
                    ? "500" + errorCode : errorCode >= 1000 && errorCode < 10000
                    ? "50" + errorCode : errorCode >= 10000 && errorCode < 100000
                    ? "5" + errorCode : "" + errorCode);

            Log.e(TAG, "mp--> getErrorNum : " + errorCode);
        } else {
            // With no error, the fixed value 599999 is returned and errorCode is left at 0.
            return 599999;
        }
        return errorCode;
    }

    @Override
    public String getServerIp() {
        return playUrl;
    }

    @Override
    public int getDuration() {
        // Returns the cached duration in seconds. The refresh is only posted, so a call sees the
        // value from an earlier refresh, which stays 0 until the first refresh and again after
        // stopPlayer.
        if (state == state.PLAYING || state == state.PAUSE) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                getPlayerHandler().post(this::updateDuration);
            }
        }
        return duration;
    }

    private void updateDuration() {
        duration = mediaPlayer.getDuration() / 1000;
    }

    @Override
    public int getPosition() {
        // The elapsed offset minus stall time, floored at zero and returned in whole seconds:
        // 65000 ms less 5000 ms of stall gives 60.
        long position = seekPosition - stallTime;
        if (position < 0) {
            position = 0;
        }
        return (int) (position / 1000);
    }

    /**
     * The holder is stored even when no player exists yet, so onPreparedInternal can attach it
     * later. A null holder is stored but not passed to the player.
     */
    @Override
    public synchronized void setDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (mediaPlayer != null) {
            if (surfaceHolder != null) {
                try {
                    mediaPlayer.setDisplay(surfaceHolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i("playerlog", "setDisplay()  player==null");
        }
    }

    @Override
    public PlayState getState() {
        return state;
    }

    @Override
    public PlayStatusInfo getPlayStatusInfo() {
        try {
            if (mediaPlayer != null) {
                // Milliseconds on the server clock since load or the seek it kept. It is written
                // only when positive.
                if (ServerClock.getServerMillis() - this.startTime > 0) {
                    statusInfo.setPlayDuration(String.valueOf(ServerClock.getServerMillis() - this.startTime));
                }

                int bps = mediaPlayer.getDownloadSpeed();
                if (bps >= 0) {
                    // The player's figure is multiplied by 8, so 125000 becomes 1000000. Negative
                    // readings are reported as 0.
                    bps = bps * 8;
                } else {
                    bps = 0;
                }
                statusInfo.setSpeed(bps);
                statusInfo.setCdn(mediaPlayer.getHostName());
                statusInfo.setDownloadBytes(mediaPlayer.getBytesReceived());

                // Each of the three UDP figures is formatted with exactly five decimals, so 0.5
                // becomes "0.50000".
                DecimalFormat decimalFormat = new DecimalFormat("0.00000");
                statusInfo.setLostRateLastSec(decimalFormat.format(mediaPlayer.getUdpRate()));
                statusInfo.setLostRateAvg(decimalFormat.format(mediaPlayer.getUdpLostRate()));
                statusInfo.setLostRateMax(decimalFormat.format(mediaPlayer.getUdpDelay()));

                statusInfo.setConnectTime(netStats.getConnectTime());
                statusInfo.setDnsTime(netStats.getDnsTime());
                statusInfo.setFirstByteTime(netStats.getFirstByteTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusInfo;
    }

    /**
     * Posts to the UI thread. It is used for controller completion callbacks and by
     * VideoSizeListener.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.e(TAG, "onCompletion()");
        // Pushes the reported position near the maximum int. getPosition then returns about
        // 2147482 seconds, less any stall time.
        seekPosition = Integer.MAX_VALUE - 1000;
        // 仅当回调来自当前播放器时才停止
        if ( audioSessionId == mp.getAudioSessionId()){
            stop();
        }
        if (callback != null) {

            // The controller is notified on the main thread even when the completion came from a
            // replaced player.
            mainHandler.post(this::notifyCompletion);

            // For controller status 1 or 2, the same bundle is loaded again at the position stored
            // from the last load.
            if (callback.getStatus() == 1 || callback.getStatus() == 2) {
                Log.e(TAG, "mp-->onCompletion and stop start");
                load(playBundle, callback, retryDelay);
            }
        }
    }

    private void notifyCompletion() {
        callback.onComplete();
    }

    @Override
    public int getBandwidth() {
        return -1;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public abstract int getBufferPercent();

    /**
     * State fields change at once on the caller's thread. Releasing the player is queued behind
     * any earlier posted work.
     */
    @Override
    public void stop() {
        stopping = true;
        resetPlaybackState();
        state = PlayState.STOP;
        getPlayerHandler().post(this::stopPlayer);
    }

    /**
     * Runs on the player thread. It stops the player only if it is playing, then releases it.
     */
    private void stopPlayer() {

        stopping = true;

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    long startTime = System.currentTimeMillis();
                    Log.i(TAG, "mp-->player.stop() begin");
                    mediaPlayer.stop();
                    Log.i(TAG, "mp-->player.stop() end");
                    Log.i(TAG, "mp-->player.stop() cost time " + (System.currentTimeMillis() - startTime));
                } else {
                    Log.i(TAG, "mp-->player isn't playing.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.i(TAG, "mp-->player.release() begin");
                mediaPlayer.release();
                Log.i(TAG, "mp-->player.release() end");
                // The reference and the duration are cleared only when release succeeds; if
                // release throws, the old reference is kept.
                mediaPlayer = null;
                duration = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.i(TAG, "mp-->stop(): player is null");
        }

        // Cleared only here, so isStarted turns true again only once the release attempt is
        // finished.
        stopping = false;
    }

    private void playImmediate(Bundle bundle) {
        load(bundle, callback, 0);
    }

    /**
     * Stores the bundle, controller and position, resolves the URL through buildUrl, and posts
     * prepareAndPlay. An empty URL ends in NO_SIGNAL instead.
     */
    @Override
    public void load(Bundle bundle, PlayController callback, int position) {

        loadProgress = 100;

        // Without a bundle or its url info, nothing is stored and no playback starts. Only
        // loadProgress has changed.
        if (bundle == null || bundle.getSerializable("urlInfo") == null) return;

        this.playBundle = bundle;

        this.retryDelay = position;
        this.callback = callback;

        Context context = getContext();

        // In the main package, a quality whose code is below Bitrate0's is replaced by the stored
        // preference. Both the fallback and unknown stored codes give Bitrate0.
        if (AppFlags.isMainPackage(context)) {
            if (bitrate.getCode() < QualityLevel.Bitrate0.getCode()) {
                bitrate = bitrateFromCode(AppPreferences.getInstance(context).getInt("bitrate_sp", QualityLevel.Bitrate0.getCode()));
            }
        }

        PlayUrl.UrlInfo info = (PlayUrl.UrlInfo) bundle.getSerializable("urlInfo");

        if (info != null) {
            // The subclass decides the URL. A null result leads to showNoSignal below.
            playUrl = buildUrl(info);

            VideoDetailInfo videoInfo = (VideoDetailInfo) bundle.getSerializable("videoInfo");
            if (videoInfo != null) {
                videoId = videoInfo.getId();

                if (context != null && AppFlags.isMainPackage(context)) {
                    OfflineTaskManager.getInstance(context).addUrlInfo(ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"), videoInfo, info);
                }
            } else {
                videoId = null;
            }

        } else {
            playUrl = null;
        }

        Logger.i(TAG, "Play  type : " + callback.getStatus() + " url : " + playUrl);

        // Covers both a null URL and an empty one.
        if (StringUtils.isEmpty(playUrl)) {
            showNoSignal();
            return;
        }

        /*
         * 转时移或者快进快退设定的值
         */
        this.seekPosition = position * 1000;
        // The start of the play-duration figure in getPlayStatusInfo.
        this.startTime = ServerClock.getServerMillis();
        // The context is captured here and used on the player thread.
        getPlayerHandler().post(() -> prepareAndPlay(context));
    }

    public int errorCode = 0;

    /**
     * Applies a pending positive seek and makes sure playback runs. With no player it changes
     * nothing, not even the state.
     */
    private void seekAndStart() {
        if (mediaPlayer != null) {
            if (seekPosition > 0) {
                mediaPlayer.seekTo(seekPosition);
            }
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            state = PlayState.PLAYING;
        }
    }

}
