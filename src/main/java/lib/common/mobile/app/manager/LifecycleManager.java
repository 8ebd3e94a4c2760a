package lib.common.mobile.app.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that are alive (created, not yet destroyed) and how many are resumed, as
 * reported by activity/BaseActivity. The app is in the foreground while one is resumed.
 */
public class LifecycleManager {

    private static LifecycleManager instance;

    private final List<Activity> activities = new ArrayList<>();
    private int resumedCount = 0;

    public static synchronized LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }
        return instance;
    }

    public synchronized void onCreate(Activity activity) {
        activities.add(activity);
    }

    public synchronized void onDestroy(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void onResume() {
        resumedCount++;
    }

    public synchronized void onPause() {
        if (resumedCount > 0) {
            resumedCount--;
        }
    }

    /**
     * The screen created last that is still alive, or null.
     */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized boolean isForeground() {
        return resumedCount > 0;
    }
}
