/*
 * Completes AbsPlayer for HLS-style streams: it chooses the stream URL from a url info, maps
 * player errors to a state and an error code, and infers stalls from how the playback position
 * moves. getBufferPercent is meant to be polled. Each poll adds the elapsed wall time to
 * seekPosition and, while the position stands still, to stallTime, which AbsPlayer.getPosition
 * subtracts.
 */
package player2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.mobile.tv.AppFlags;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;
import com.jaldelio.playProxy.ProxyMediaPlayer;

import util.StringUtils;
import time.ServerClock;

import model.ChannelType;
import media.PlayState;

public class HlsPlayer extends AbsPlayer {

    @Override
    public String buildUrl(PlayUrl.UrlInfo url) {

        fullUrlEnabled = true;

        // Sources are tried in order: a non-empty full URL, then the outside URI for third-party
        // channels, then domain plus path when both are present. Otherwise it returns null, and
        // load reports no signal.
        if (!StringUtils.isEmpty(url.getFullUrl())) {
            return url.getFullUrl();
        }

        if (url.getChannelType() == ChannelType.TYPE_THIRD) {
            return url.getOutsiteURI();
        }

        if (!StringUtils.isEmpty(url.getMainDomain()) && !StringUtils.isEmpty(url.getUrl())) {
            return url.getMainDomain() + url.getUrl();
        }

        return null;
    }


    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                Log.i(TAG, "MEDIA_INFO_BUFFERING_START");
                // These events only move loadProgress once polling has set buffering, which
                // happens while the position is still 0.
                if (buffering) {
                    loadProgress = 0;
                }
            }
            break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                Log.i(TAG, "MEDIA_INFO_BUFFERING_END");
                if (buffering) {
                    loadProgress = 100;
                }
            }
            break;
            // The event's extra value is stored as the bitrate in the status info.
            case ProxyMediaPlayer.infoPositionChanged: {
                if (statusInfo != null) {
                    statusInfo.setBitrate(extra);
                }
            }
            break;
            // The master playlist's size of each quality, for the download popup and list of the
            // programme that load() handed to the offline task manager.
            case ProxyMediaPlayer.infoM3u8Master: {
                Context context = getContext();
                if (videoId != null && context != null && AppFlags.isMainPackage(context) && player instanceof ProxyMediaPlayer) {
                    OfflineTaskManager.getInstance(context).updateSizes(videoId, ((ProxyMediaPlayer) player).getM3u8MasterUrl());
                }
            }
            break;
        }
        return false;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    /**
     * 获取缓冲进度
     */
    @Override
    public int getBufferPercent() {
        long currTime = ServerClock.getServerMillis();
        int interval = (int) (currTime - lastTickTime);

        // The first poll, or the first after a reset, only records the baseline time and returns
        // loadProgress.
        if (lastTickTime < 0) {
            interval = 0;
            lastTickTime = currTime;
        }

        // A zero or negative interval, meaning the same millisecond or a clock going back, leaves
        // every counter unchanged.
        if (interval > 0) {

            lastTickTime = currTime;

            if (mediaPlayer == null || state != PlayState.PLAYING) {
                return loadProgress;
            }

            seekPosition += interval;

            int currentPos = mediaPlayer.getCurrentPosition();

            // A stuck position counts as a stall. With polls 500 ms apart and the position fixed
            // at 42000, each poll adds 500 to both seekPosition and stallTime, so getPosition
            // stays the same.
            if (currentPos == lastPlayPosition) {

                // At position 0 playback has not begun. Time counts as a stall only after a
                // buffering-start event has set loadProgress to 0.
                if (currentPos == 0) {
                    if (loadProgress == 0) {
                        stallTime += interval;
                    }
                    buffering = true;
                } else {
                    loadProgress = 0;
                    stallTime += interval;
                    buffering = false;
                }


            } else {
                loadProgress = 100;
                buffering = false;
            }

            lastPlayPosition = currentPos;
        }

        return loadProgress;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.e(TAG, "hls onError what=" + what + ",extra=" + extra);

        // The surface is blanked before the state changes, on every error path.
        clearSurface();

        // Errors with the completion code get 100000 added. An extra of 5 is stored as 100005, and
        // getCurrentTrack leaves it as is.
        if (what == ProxyMediaPlayer.errorWhatCompletion) {
            errorCode = 100000 + extra;
            state = PlayState.NO_SIGNAL;
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && extra == 0) {
            state = PlayState.NO_SIGNAL;
            errorCode = extra;
        } else if (what == ProxyMediaPlayer.errorWhatDefault) {
            state = PlayState.ERROR;
            errorCode = extra;
        } else {
            errorCode = extra;
            // For any other error, a player that never prepared is shown as no signal and a
            // prepared one as an error. An extra of 80000 reads as 580000 through getCurrentTrack.
            if (prepared) {
                state = PlayState.ERROR;
            } else {
                state = PlayState.NO_SIGNAL;
            }
        }


        return true;
    }
}
