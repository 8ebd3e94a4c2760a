/*
 * Handles the two buttons of the play-failure dialog, using the activity, video info and error
 * given at construction. The left button dismisses the dialog and closes the player activity,
 * except for downloads. The right button acts on the error's display code: listed codes may open
 * WebFrameActivity and then close the activity, and any other code sends a restart-play broadcast
 * while the activity stays open. Both handlers print and swallow any exception.
 */
package cn.drarito.mobile.tv.widget;

import android.content.DialogInterface;
import android.content.Intent;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.VideoException;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import android.app.Activity;

import util.StringUtils;

/*
 * 播放失败时，弹框不同选择后，实现的跳转功能回调类
 *
 */
public class PlayErrorDialogHandler implements MessageDialog.DialogClickListener {
    public final VideoBaseInfo videoInfo;
    public final Activity activity;
    public final VideoException error;

    /**
     * error is dereferenced at the start of each handler's logic, so it must be non-null;
     * videoInfo may be null.
     */
    public PlayErrorDialogHandler(Activity activity, VideoBaseInfo videoInfo , VideoException error) {
        this.activity = activity;
        this.error=error;
        this.videoInfo = videoInfo;
    }

    @Override
    public void leftBtnClick(DialogInterface dialog) {
        try {
            dialog.cancel();
            // For the DOWNLOAD play kind only the dialog is cancelled and the activity stays open.
            if(error.getPk()!= PlayUrl.PlayKindType.DOWNLOAD.value){
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void rightBtnClick(DialogInterface dialog) {

        try {
            switch (error.getDisplayCode()) {
                case  202054:
                    // The web page opens only when the MORE_OPTIONS config param is non-empty; the
                    // dialog is cancelled and the activity finished either way.
                    if(!StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.param.MORE_OPTIONS"))) {
                        Intent intent = new Intent(activity, WebFrameActivity.class);
                        intent.putExtra("action", WebFrameActivity.ACTION_MORE_OPTIONS);
                        activity.startActivity(intent);
                    }
                    dialog.cancel();
                    activity.finish();
                    break;
                case  202034:
                case  202036:
                case  202056:
                case   202053:
                    // Same pattern keyed on the self domain: contentID and playkind are added when
                    // available, with playkind passed as the string form of the play kind value.
                    if (!StringUtils.isEmpty(ItvContext.getSelfDomain())) {
                        Intent intent = new Intent(activity, WebFrameActivity.class);
                        intent.putExtra("action", 2);
                        if(videoInfo!=null){
                            intent.putExtra("contentID", videoInfo.getId());
                        }
                        if(error!=null){
                            intent.putExtra("playkind", String.valueOf(error.getPk()));
                        }
                        activity.startActivity(intent);
                    }

                    dialog.cancel();
                    activity.finish();
                    break;
                default:
                    // Unlisted codes only broadcast RESTART_PLAY and cancel the dialog, leaving
                    // the activity running.
                    Intent broadcastIntent = new Intent("cn.drarito.RESTART_PLAY");
                    activity.sendBroadcast(broadcastIntent);
                    dialog.cancel();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
