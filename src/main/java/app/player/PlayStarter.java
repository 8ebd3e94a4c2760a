/*
 * Passes a play request to PlayerImpl.startPlay. It takes a stored position from the extras and,
 * first, tells an optional continue callback taken out of those extras where play resumes. start
 * must run after construction, since construction has already removed the callback from the
 * bundle.
 */
package app.player;

import android.os.Bundle;
import android.util.Log;

import callback.PlayContinueCallback;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;

/**
 * 播放器启动类，把播放请求转给播放器。
 *
 */
public class PlayStarter
{

    public Bundle extras;

    public VideoBaseInfo video;

    public PlayContinueCallback continueCallback;

    public PlayQualityReport.PlaySource openType;

    public PlayerImpl host;

    public PlayStarter(Bundle extras, VideoBaseInfo video, PlayerImpl host, PlayQualityReport.PlaySource openType)
    {
        super();
        this.extras = extras;
        this.video = video;
        this.host = host;
        // Read before the removal below, because the same extras object is later passed to
        // host.startPlay without it.
        this.continueCallback = (PlayContinueCallback)extras.getSerializable("PLAY_CONTINUE_CALLBACK");
        this.openType = openType;

        // 把回调从Bundle中去掉
        extras.remove("PLAY_CONTINUE_CALLBACK");
    }

    public void start()
    {
        // A missing PLAY_POSITION gives -1. Only positive positions reach resumeAt, yet
        // startPlayAt still receives 0 or -1 as it is.
        int position = extras.getInt("PLAY_POSITION", -1);
        // 通知回调继续播放的位置
        if (continueCallback != null)
        {
            if (position > 0)
            {
                continueCallback.resumeAt(position);
            }
        }
        startPlayAt(position);

    }

    /** 根据给定的位置，把播放调用开始继续播放 */
    public final void startPlayAt(int position)
    {
        Log.i("playerapp", "startPlay position=" + position);
        host.startPlay(extras, video, position, openType);
    }

}
