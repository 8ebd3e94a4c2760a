package lib.common.mobile.app.manager;

import download.DownloadScheduler;
import lib.common.framework.base.thread.ThreadPool;

/**
 * One-time set-up run by the native home screen: the shared background pools are made once per
 * process; later calls do nothing.
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private boolean initialized = false;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        DownloadScheduler.init();
        ThreadPool.getExecutor();
        initialized = true;
    }
}
