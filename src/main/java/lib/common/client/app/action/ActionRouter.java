package lib.common.client.app.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import callback.PlayContinueCallback;
import util.StringUtils;

/**
 * Runs an in-app action that a web page asks for through a link: the part after the marker, a
 * query string "type=&lt;entry type&gt;&amp;value=&lt;id or url&gt;" in the vocabulary of the home
 * hot links (HotLinkInfo.EntryType). Detail opens the detail screen of content "value"; Vod and
 * Channel play it; Url opens "value" in a browser.
 */
public class ActionRouter {

    private ActionRouter() {
    }

    /**
     * @param action the query string after the marker
     * @param url    the link up to the marker (the page that asked); the actions do not need it
     * @throws IllegalArgumentException when the action has no known type or no value
     */
    public static void handle(String action, Activity activity, String url) throws Exception {
        Uri query = Uri.parse("action://run?" + StringUtils.nullToEmpty(action));
        String type = query.getQueryParameter("type");
        String value = query.getQueryParameter("value");
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("unsupported action: " + action);
        }
        HotLinkInfo.EntryType entryType;
        try {
            entryType = HotLinkInfo.EntryType.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unsupported action: " + type);
        }
        switch (entryType) {
            case Detail:
                VideoDetailDAO.load(null, value, new ICallback.AbsCallback() {
                    @Override
                    public void success(Object result) {
                        openDetail(activity, (VideoDetailInfo) result);
                    }
                });
                break;
            case Vod:
            case Channel:
                VideoDetailDAO.load(null, value, new ICallback.AbsCallback() {
                    @Override
                    public void success(Object result) {
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        intent.putExtra("PARM_VEDIO", (VideoDetailInfo) result);
                        intent.putExtra("continueTag", PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
                        activity.startActivity(intent);
                    }
                });
                break;
            case Url:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                break;
            default:
                throw new IllegalArgumentException("unsupported action: " + type);
        }
    }

    private static void openDetail(Activity activity, VideoDetailInfo detail) {
        if (detail == null) {
            return;
        }
        Intent intent = new Intent();
        switch (detail.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case COD:
                intent.setClass(activity, ChannelDetailActivity.class);
                intent.putExtra("channelInfo", detail);
                break;
            default:
                intent.setClass(activity, VODDetailActivity.class);
                intent.putExtra("vodInfo", detail);
                break;
        }
        activity.startActivity(intent);
    }
}
