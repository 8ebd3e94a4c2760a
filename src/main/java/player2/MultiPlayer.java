package player2;

import android.media.MediaPlayer;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import com.jaldelio.playProxy.ProxyMediaPlayer;

import util.StringUtils;

import media.PlayState;

/**
 * The multicast Player2: plays the channel's multicast address (udp:// or multi://, kept as the
 * outside URI of the UrlInfo) through the play proxy.
 */
public class MultiPlayer extends AbsPlayer {

    @Override
    public String buildUrl(PlayUrl.UrlInfo url) {
        // null makes load() show no signal.
        if (!StringUtils.isEmpty(url.getOutsiteURI())) {
            return url.getOutsiteURI();
        }
        return null;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i(TAG, "multicast MEDIA_INFO_BUFFERING_START");
                buffering = true;
                loadProgress = 0;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "multicast MEDIA_INFO_BUFFERING_END");
                buffering = false;
                loadProgress = 100;
                break;
            // Delay of the first multicast packet in ms (ProxyMediaPlayer.infoMultiDelay).
            case ProxyMediaPlayer.infoMultiDelay:
                if (statusInfo != null) {
                    statusInfo.setMulticastDelay(extra);
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "multicast onError what=" + what + ",extra=" + extra);

        clearSurface();

        // Proxy errors are raised by 100000, so 2001 (no data in time) becomes 102001, which the
        // status checker may answer by switching to HLS. Other errors give ERROR only after
        // prepare, and NO_SIGNAL before it.
        if (what == ProxyMediaPlayer.errorWhatCompletion) {
            errorCode = 100000 + extra;
            state = PlayState.NO_SIGNAL;
        } else {
            errorCode = extra;
            if (prepared) {
                state = PlayState.ERROR;
            } else {
                state = PlayState.NO_SIGNAL;
            }
        }
        return true;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Buffer progress from the player's buffering events: 0 while buffering, else 100.
     */
    @Override
    public int getBufferPercent() {
        return loadProgress;
    }

    /**
     * Starts a new measuring period of the multicast statistics (the loss rates).
     */
    @Override
    public void startMulticast() {
        if (mediaPlayer != null) {
            mediaPlayer.resetNativeSocket();
        }
    }
}
