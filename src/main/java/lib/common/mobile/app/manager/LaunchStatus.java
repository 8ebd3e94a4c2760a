package lib.common.mobile.app.manager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import util.StringUtils;

/**
 * How the native home was reached. Without a login context in this process (no AAA domain, as
 * after the system recreated the screen in a new process) the status is STATUS_NOT_LAUNCHED and
 * the app has to start again from the splash screen.
 */
public class LaunchStatus {

    public static final int STATUS_NOT_LAUNCHED = -1;
    public static final int STATUS_LAUNCHED = 0;

    private static final LaunchStatus INSTANCE = new LaunchStatus();

    public static LaunchStatus getInstance() {
        return INSTANCE;
    }

    public int getStatus() {
        return StringUtils.isEmpty(ItvContext.getAAADomain()) ? STATUS_NOT_LAUNCHED : STATUS_LAUNCHED;
    }
}
