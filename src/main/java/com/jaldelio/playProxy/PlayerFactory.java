/*
 * Creates the ProxyMediaPlayer subclass that matches the requested PlayerType and passes the proxy
 * flag on. The -1 buffer values it stores make ExoPlayerWrapper.prepareAsync apply its own
 * defaults.
 */
package com.jaldelio.playProxy;

import android.content.Context;

import app.playback.PlayerType;
import app.proxy.Logger2;

public class PlayerFactory {

    /**
     * Every call resets the global buffer settings and records the chosen player type in
     * PlayerConfig.
     */
    public static ProxyMediaPlayer createPlayer(Context context, boolean proxyUseForVideo, PlayerType type) throws Exception {
        PlayerConfig.bufferStart = -1;
        PlayerConfig.bufferEnd = -1;
        if (type == PlayerType.MediaPlayer) {
            Logger2.logDebug("m3u8", "player type: media player");
            PlayerConfig.playerType = PlayerType.MediaPlayer;
            return new ProxyMediaPlayer(context, proxyUseForVideo);
        } else if (type == PlayerType.ExoPlayer) {
            Logger2.logDebug("m3u8", "player type: exo player");
            PlayerConfig.playerType = PlayerType.ExoPlayer;
            return new ExoPlayerWrapper(context, proxyUseForVideo);
        } else if (type == PlayerType.IjkPlayer) {
            Logger2.logDebug("m3u8", "player type: ijk player");
            PlayerConfig.playerType = PlayerType.IjkPlayer;
            return new MulticastPlayer(context, proxyUseForVideo);
        } else  {
            Logger2.logDebug("m3u8", "player type: ijk player v2");
            PlayerConfig.playerType = PlayerType.IjkPlayerV2;
            return new IjkPlayer(context, proxyUseForVideo);
        }
    }
}
