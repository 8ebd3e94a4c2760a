package app.core.base.platform.report.hotlink;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;

/**
 * Records taps on home hot links. The app has no report endpoint for them, so each tap is
 * written to the log with the link's name, entry type and value.
 */
public class HotLinkTracker {

    private static final String TAG = "itvapp.hotlink";

    private static final HotLinkTracker INSTANCE = new HotLinkTracker();

    private HotLinkTracker() {
    }

    public static HotLinkTracker getInstance() {
        return INSTANCE;
    }

    public void track(HotLinkInfo hotLink) {
        if (hotLink == null) {
            return;
        }
        Logger.d(TAG, "hot link tapped: " + hotLink.getName() + ", " + hotLink.getEntryType()
                + ", " + hotLink.getValue());
    }
}
