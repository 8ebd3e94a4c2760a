/*
 * Handles the end of one episode in a linked series: if an item is set and the controller is
 * ready, it logs, reports completion at offset 0 to the player service and calls setPlaying(true).
 */
package controller;

import android.util.Log;

import service.PlayerService;

/**
 * @brief 链接媒资播放控制类
 *
 * 连续剧同一总目资源中的剧集资源播放控制类
 */
public class LinkVodController extends VodController
{
    @Override
    public void onComplete()
    {
        if (videoInfo == null)
        {
            return;
        }

        if (isNotReady())
        {
            return;
        }

        Log.i("playerapp", "LinkVodController:onComplete()");

        /** 通知当前链接播放结束 **/
        PlayerService service = getPlayerService();
        service.notifyComplete(videoInfo, 0);
        setPlaying(true);
    }
}
