/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java 0.8.x with the vendor additions the app
 * calls), which no registry serves. Only the members the app calls; backed by android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ijkplayer's player, backed by android.media.MediaPlayer, which plays http(s) (HLS included),
 * rtsp and local files. udp:// sources (unicast or multicast MPEG-TS, optionally in RTP) are
 * received by a {@link UdpRelay} and handed to MediaPlayer over a loopback HTTP connection; the
 * relay also gives the reception statistics of {@link #_getMulticastInfo()}.
 * <p>
 * Listeners are called on the looper of the thread that created the player, or the main looper.
 * <p>
 * Options read here: player "seek-at-start" (ms to start from) and format "network_device"
 * (interface that joins the multicast group). The others the app sets ("mediacodec-all-videos",
 * "vframe-at-buffering", "fflags", "probesize") tune ijkplayer's ffmpeg; MediaPlayer always
 * decodes with MediaCodec and has no such settings, so they are only stored.
 */
public final class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private volatile UdpRelay relay;
    private volatile boolean released;
    private volatile boolean prepared;
    private volatile int audioIdentifier = -1;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    public IjkMediaPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onErrorListener != null && onErrorListener.onError(this, what, extra));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> onInfoListener != null && onInfoListener.onInfo(this, what, extra));
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            // MediaPlayer does not report the sample aspect ratio, so pixels count as square.
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
    }

    /**
     * Loads ijkplayer's native libraries with the given loader (callers pass null). This
     * stand-in plays through android.media.MediaPlayer and has no native library to load.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Starts native profiling of the named library in ijkplayer's profiling builds. There is no
     * native library here, so there is nothing to profile.
     */
    public static void native_profileBegin(String libName) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        prepared = false;
        stopRelay();
        if (path.toLowerCase(Locale.US).startsWith("udp://")) {
            UdpRelay udpRelay = new UdpRelay(path, (String) options.get(OPT_CATEGORY_FORMAT + ":network_device"));
            udpRelay.start();
            relay = udpRelay;
            mediaPlayer.setDataSource(udpRelay.getUrl());
        } else {
            mediaPlayer.setDataSource(path);
        }
    }

    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mediaPlayer.start();
    }

    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    public void stop() throws IllegalStateException {
        prepared = false;
        mediaPlayer.stop();
    }

    public void seekTo(long msec) throws IllegalStateException {
        mediaPlayer.seekTo((int) msec);
    }

    /** Back to the idle state: the data source, its udp reception and the options are dropped. */
    public void reset() {
        prepared = false;
        stopRelay();
        options.clear();
        mediaPlayer.reset();
    }

    public void release() {
        released = true;
        prepared = false;
        stopRelay();
        mediaPlayer.release();
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /** The getters answer false or 0 once the player is released, as ijkplayer's do. */
    public boolean isLooping() {
        return !released && mediaPlayer.isLooping();
    }

    public boolean isPlaying() {
        return !released && mediaPlayer.isPlaying();
    }

    /** Position in ms. */
    public long getCurrentPosition() {
        return released ? 0 : mediaPlayer.getCurrentPosition();
    }

    /** Duration in ms. */
    public long getDuration() {
        return released ? 0 : mediaPlayer.getDuration();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    /**
     * Chooses the audio track to play: the identifier is the index among the stream's audio
     * tracks (0 = first). Applied now if prepared, otherwise when preparing completes.
     */
    public void _setAudioIdentifier(int identifier) {
        audioIdentifier = identifier;
        if (prepared) {
            selectAudioTrack();
        }
    }

    /** Starts the packet loss figures of {@link #_getMulticastInfo()} afresh. */
    public void resetLostRate() {
        UdpRelay udpRelay = relay;
        if (udpRelay != null) {
            udpRelay.resetLostRate();
        }
    }

    /**
     * Reception statistics of the udp source as JSON: DownloadSpeed (kbit/s over the last
     * second), CurrentLostRate / MaxLostRate / AvgLostRate (fraction of TS packets lost, from
     * continuity counters), MCDelayTime (ms from joining to the first packet), LiveServerTime and
     * FCCEnabled. All are 0 for other sources.
     */
    public String _getMulticastInfo() {
        UdpRelay udpRelay = relay;
        return udpRelay != null ? udpRelay.getInfo() : UdpRelay.emptyInfo();
    }

    /**
     * Sets the fast channel change server ("fcc://host:port[#group:port]") from which ijkplayer's
     * vendor build requested a unicast burst before joining the group. That request protocol is
     * not available here; the group is joined directly and FCCEnabled stays 0.
     */
    public void _setFccUrl(String fccUrl) {
    }

    private void onPrepared() {
        prepared = true;
        Object seekAtStart = options.get(OPT_CATEGORY_PLAYER + ":seek-at-start");
        if (seekAtStart instanceof Long && (Long) seekAtStart > 0) {
            mediaPlayer.seekTo((int) (long) (Long) seekAtStart);
        }
        selectAudioTrack();
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    private void selectAudioTrack() {
        int identifier = audioIdentifier;
        if (identifier < 0) {
            return;
        }
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        int audioIndex = 0;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (audioIndex == identifier) {
                    mediaPlayer.selectTrack(i);
                    return;
                }
                audioIndex++;
            }
        }
    }

    private void stopRelay() {
        UdpRelay udpRelay = relay;
        relay = null;
        if (udpRelay != null) {
            udpRelay.stop();
        }
    }
}
