/*
 * Extends Android's MediaPlayer so that playback goes through a local proxy. Every way in
 * (setDataSource, openSource, openSourceLooping, and seekTo for the RAW quality levels) ends in
 * startProxy, which gets a proxy URL from the ProxyManager singleton and gives it to the base
 * setDataSource. Copies of the error, completion, info and prepared listeners are kept in fields
 * so that events from the proxy reach the same listeners as platform events. Those proxy events
 * are ERROR-level Logger2 messages with certain tags, and a once-a-second timer that reads
 * PlayerConfig.viewDelayMap. Settings are written to static PlayerConfig fields and the
 * ProxyManager singleton, so they are shared by every reader.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.Logger2;

public class ProxyMediaPlayer2 extends MediaPlayer {

    /**
     * 代理的进度事件
     */
    public static final int	INFO_PROXY_PROGRESS = 74238;

    /**
     * 代理错误
     */
    public static final int	ERROR_PROXY = 74438;

    /**
     * http 错误
     */
    public static final int ERROR_HTTP = ERROR_PROXY * 100;

    /**
     * udp 错误
     */
    public static final int	ERROR_UDP = ERROR_PROXY * 100 + 10;

    /**
     * 缓存错误
     */
    public static final int ERROR_CACHE = ERROR_PROXY * 100 + 11;

    /**
     * 超时错误
     */
    public static final int	ERROR_TIMEOUT = ERROR_PROXY * 100 + 19;

    /**
     * 未知错误
     */
    public static final int	ERROR_UNKNOWN = ERROR_PROXY * 100 + 99;

    /**
     * Set by startProxy. getDuration and seekTo take different paths depending on whether it is
     * RAWithHigh or RAWithLow.
     */
    public QualityLevel proxyType;

    public String sourceUrl	= "";
    /**
     * Holds the bLooping flag given to startProxy; seekTo passes it back when it restarts the
     * proxy.
     */
    public boolean	proxyEnabled = false;
    /**
     * False from each startProxy until the internal prepared listener fires. It gates both
     * position getters.
     */
    public boolean	prepared = false;

    /**
     * Last bitrate sent as INFO_PROXY_PROGRESS. The timer sends a new event only when the value
     * changes, and startProxy resets it to 0.
     */
    public int lastValue	= 0; // 最后的进度
    /**
     * Seek target stored by seekTo for the RAW levels. It is reported as the position before
     * preparation and added to the base position afterwards; for example, a seek to 60000 with a
     * base position of 1500 reports 61500. stop and release reset it to 0.
     */
    public int seekOffset = 0;

    /**
     * Polling timer, replaced on each startProxy and cancelled in release.
     */
    public Timer timer;

    /**
     * Listener copies kept so that notify* can call them for events the platform player never
     * raises.
     */
    public OnLogListener			    logListener;
    public MediaPlayer.OnErrorListener		    errorListener;
    public MediaPlayer.OnCompletionListener		completionListener;
    public MediaPlayer.OnInfoListener infoListener;
    public MediaPlayer.OnPreparedListener preparedListener;

    /**
     * 日志输出控制器
     */
    public interface OnLogListener {
        void onLog(int priority, String tag, String message);
    }

    /**
     * 设置缓存参数
     */
    public void setCacheParams(int cacheSizeMb, int minSeconds, int maxSeconds, int timeout) {
        // These are static fields, so the values apply to every player that reads PlayerConfig,
        // not only this instance.
        PlayerConfig.cacheSizeMb = cacheSizeMb;
        PlayerConfig.cacheMinBuffers = minSeconds;
        PlayerConfig.cacheMaxBuffers = maxSeconds;
        PlayerConfig.cacheTimeoutMs = timeout;
    }

    /**
     * 设置播放参数
     */
    public void setPlayParams(int minPlaySeconds, float speed, int retryCount) {
        // Also static and shared.
        PlayerConfig.playThreshold = minPlaySeconds;
        PlayerConfig.playSpeed = speed;
        PlayerConfig.playRetry = retryCount;
    }

    public String getUrlHost(){
        // Group 2 is the text between the http or https scheme and the first dot after it. For a
        // URL whose host is a.b.c, the result is "a".
        String regex = "(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sourceUrl);
        if(matcher.find() == true){
            return matcher.group(2);
        }

        // Returns empty when sourceUrl has no http/https scheme or no dot after it.
        return "";
    }
    /**
     * 开始代理
     * @param urlTs URL地址
     * @param bLooping 是否循环
     * @param timeSeek 开始播放位置
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws SecurityException
     */

    public void startProxy(String urlTs, QualityLevel proxyType, boolean bLooping, int timeSeek) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Only one poller per player: the old timer is cancelled. A cancelled Timer cannot take
        // new tasks, so a fresh one is created.
        if(timer != null) {
            timer.cancel();
        }

        // Daemon timer; the task first runs after 1000 ms and then every 1000 ms.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only entry 0 is checked on each tick, so at most one entry is used per second.
                if(PlayerConfig.viewDelayMap != null && PlayerConfig.viewDelayMap.size() > 0) {
                    int tsTime = PlayerConfig.viewDelayMap.keyAt(0);
                    int bitrate = PlayerConfig.viewDelayMap.valueAt(0);

                    // Example: if entry 0 is (10000, 800) and the position is 12000, an info event
                    // with extra 800 is sent if lastValue is not 800, and the entry is removed.
                    // Before preparation the position reads 0, so no entry is used.
                    if(getProxyPosition() >= tsTime) {
                        // Repeated bitrates are removed from the map without notifying anyone.
                        if(lastValue != bitrate) {
                            notifyInfo(ProxyMediaPlayer2.this, INFO_PROXY_PROGRESS, bitrate);
                        }

                        lastValue = bitrate;
                        PlayerConfig.viewDelayMap.removeAt(0);
                    }
                }
            }
        }, 1000, 1000);

        // State is set after scheduling; this is safe because the first tick comes one second
        // later.
        sourceUrl	= urlTs;
        this.proxyType = proxyType;
        proxyEnabled= bLooping;
        lastValue	= 0;
        prepared	= false;

        // Calls super.setDataSource directly, because the overridden setDataSource would loop back
        // into startProxy.
        String proxyUrl = ProxyManager.getInstance().buildProxyUrl(urlTs, proxyType, bLooping, timeSeek);
        super.setDataSource(proxyUrl);
    }

    /**
     * 获取播放位置
     */
    public int getProxyPosition() {
        // Returns 0 until the base player has prepared, so the base position is never read before
        // then.
        if(!prepared) {
            return 0;
        }

        return super.getCurrentPosition();
    }

    @Override
    public int getCurrentPosition() {
        if(!prepared) {
            // While the proxy restarts after a seek, the seek target is reported so the position
            // does not jump back to 0.
            return seekOffset;
        }

        // When the shared currentPlayer keeps segments, its skipCount is added in place of
        // seekOffset.
        if(PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.retainSegments) {
            return super.getCurrentPosition() + PlayerConfig.currentPlayer.skipCount;
        }

        return super.getCurrentPosition() + seekOffset;
    }

    /**
     * 获取视频时长
     */
    @Override
    public int getDuration() {
        // Levels other than RAWithHigh and RAWithLow use the platform duration.
        if(proxyType != QualityLevel.RAWithHigh && proxyType != QualityLevel.RAWithLow) {
            return super.getDuration();
        }

        // For the RAW levels, bufferedCount is returned only while currentPlayer is both switching
        // and retaining segments; otherwise the duration is 0.
        if(PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.switching && PlayerConfig.currentPlayer.retainSegments) {
            return PlayerConfig.currentPlayer.bufferedCount;
        }

        return 0;
    }

    /**
     * 设置日志监听器
     */
    public void setOnLogListener(OnLogListener listener) {
        logListener = listener;
    }

    /**
     * 设置错误监听器
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // Registered with the base player and kept in the field, so both platform errors and
        // notifyError reach the same listener.
        super.setOnErrorListener(listener);
        errorListener = listener;
    }

    /**
     * 设置完成监听器
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // Same pattern, so platform completion and notifyCompletion share one listener.
        super.setOnCompletionListener(listener);
        completionListener = listener;
    }

    /**
     * 设置信息监听器
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // Same pattern, so timer progress events and platform info events share one listener.
        super.setOnInfoListener(listener);
        infoListener = listener;
    }

    /**
     * 设置本地代理主机
     */
    public void setProxyHost(String host) {
        ProxyManager.getInstance().applyConfig(host);
    }

    public void setCacheDirectory(String userAgent) {
        // Passes the given string to ProxyManager.setUserAgent.
        ProxyManager.getInstance().setUserAgent(userAgent);
    }

    public ProxyMediaPlayer2(Context context, boolean onlyHls) throws Exception {
        // The base player always gets this internal listener, because the overridden
        // setOnPreparedListener only stores the field. It sets prepared before it forwards the
        // event.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                notifyPrepared(mp);
            }
        });

        // Stored statically; release sets it back to null.
        PlayerConfig.appContext = context;
        // Proxy log output comes through here. release removes the listener by passing null.
        Logger2.setOnLogListener(new Logger2.LogListener() {
            @Override
            public void onLog(int priority, String tag, String message) {
                dispatchLog(priority, tag, message);

                // Only ERROR-level messages are checked. The tag "m3u8_err_http" reports
                // ERROR_PROXY with extra ERROR_HTTP (7443800).
                if (priority == Log.ERROR) {
                    if("m3u8_err_http".equals(tag)) {
                        notifyError(ProxyMediaPlayer2.this, ERROR_PROXY, ERROR_HTTP);
                    } else if("m3u8_err_udp".equals(tag)) {
                        // For UDP errors, the message text is the extra code in decimal; for
                        // example, "7443810" gives ERROR_UDP. Text that is not a number makes
                        // parseInt throw.
                        notifyError(ProxyMediaPlayer2.this, ERROR_PROXY, Integer.parseInt(message, 10));
                    }
                }
            }
        });

        // The proxy libraries are loaded last, after the listeners are in place.
        ProxyManager.getInstance().initLibraries(context, AbiType.automatic, onlyHls);
    }

    @Override
    public void release() {
        // The proxy is stopped before the listeners, context and timer are cleared, and the base
        // player is released last.
        ProxyManager.getInstance().stopProxy();

        seekOffset = 0;
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;
        PlayerConfig.appContext = null;
        Logger2.setOnLogListener(null);

        if(timer != null) {
            timer.cancel();
        }
        timer = null;

        super.release();
    }

    @Override
    public void seekTo(int msec) {
        // Non-RAW levels use a normal platform seek. The RAW levels restart the proxy at the
        // target instead.
        if(proxyType != QualityLevel.RAWithHigh && proxyType != QualityLevel.RAWithLow) {
            super.seekTo(msec);
        } else {
            try {
                // reset puts the base player back into a state where setDataSource accepts a new
                // source.
                if(prepared) {
                    reset();
                }

                // Set before startProxy, so getCurrentPosition reports the target (for example
                // 90000) until the restarted stream is prepared.
                seekOffset = msec;
                startProxy(sourceUrl, proxyType, proxyEnabled, msec);
                // Any failure while restarting is logged and not thrown to the caller.
                prepareAsync();
            } catch(Exception err) {
                Logger2.logError("mediaPlayer", "mediaPlayer " + err.toString());
            }
        }
    }

    @Override
    public void stop() {
        // The proxy is stopped before the base player, and the offset is cleared.
        ProxyManager.getInstance().stopProxy();
        seekOffset = 0;
        super.stop();
    }

    // region---------------------以下为原始命令的实现---------------------

    /**
     * 开启缓存代理
     * @param typeTs 高低标示
     */
    public void openSource(String url, QualityLevel typeTs) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        startProxy(url, typeTs, false, 0);
    }

    /**
     * 开启缓存代理
     * @param looping 是否循环标志
     */
    public void openSourceLooping(String url, QualityLevel typeTs, boolean looping) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        startProxy(url, typeTs, looping, 0);
    }

    /**
     * 兼容源步骤，代理步骤
     * @param url
     */
    @Override
    public void setDataSource(String url) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // A plain setDataSource also goes through the proxy, with Level2Low, looping off and a
        // start position of 0.
        startProxy(url, QualityLevel.Level2Low, false, 0);
    }

    /**
     * 返回缓存状态
     * @return
     */
    public int getCacheStat() {
        // Returns ProxyManager's getCurrentDelay value.
        return ProxyManager.getInstance().getCurrentDelay();
    }

    /**
     * 返回缓存速度
     * @return
     */
    public int getCacheSpeed() {
        // Returns ProxyManager's getRecentBandwidth value.
        return ProxyManager.getInstance().getRecentBandwidth();
    }

    /**
     * 返回缓存累计传输量
     * @return
     */
    public int getCacheCount() {
        // Returns ProxyManager's getCurrentBitrate value.
        return ProxyManager.getInstance().getCurrentBitrate();
    }

    /**
     * 设置准备完成监听器
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Only stored here. The internal listener set in the constructor calls it through
        // notifyPrepared.
        this.preparedListener = listener;
    }
    // endregion

    //region---------------通知基本事件------------

    public void notifyPrepared(MediaPlayer mp)
    {
        if(preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    /**
     * 通知完成事件
     * @param mp
     */
    public void notifyCompletion(MediaPlayer mp) {
        if(completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    /**
     * 通知错误事件,未处理时等同完成
     * @param mp
     * @param what
     * @param extra
     */
    public void notifyError(MediaPlayer mp, int what, int extra) {
        // Defaults to handled, so an error with no listener does not trigger completion.
        // Completion is sent only when the listener returns false.
        boolean bHandle = true;

        if(errorListener != null) {
            bHandle = errorListener.onError(mp, what, extra);
        }

        if(bHandle == false) {
            notifyCompletion(mp);
        }
    }

    /**
     * 通知信息事件,系统事件
     * @param mp
     * @param what
     * @param extra
     */
    public void notifyInfo(MediaPlayer mp, int what, int extra) {
        if(infoListener != null) {
            infoListener.onInfo(mp, what, extra);
        }
    }

    public void dispatchLog(int priority, String tag, String message) {
        if(logListener != null) {
            logListener.onLog(priority, tag, message);
        }
    }


    //endregion
}
