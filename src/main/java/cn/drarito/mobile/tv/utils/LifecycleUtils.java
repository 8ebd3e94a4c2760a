/*
 * Follows the app's foreground and background transitions through one ActivityLifecycleCallbacks
 * registered on the Application, and logs fragment events for each FragmentActivity. A count of
 * started activities detects the first start after every activity has stopped. Unless that start
 * comes from a configuration change, it refetches the network area type and pushes a changed value
 * to a web page. Separately, the time of each pause is kept, and a resume that comes later than
 * the application's background limit restarts the task at WebEntryActivity. The public fields are
 * shared by the callbacks, which Android calls on the main thread.
 */
package cn.drarito.mobile.tv.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import config.AppConfig;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.NtNetAreaRetrofitRequest;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.base.BaseWebActivity;

public class LifecycleUtils {
    public static final String TAG = "LifecycleUtils";
    /**
     * Activities between onActivityStarted and onActivityStopped; 0 means none is visible.
     */
    public int activityStartCount = 0;
    /**
     * Copied from isChangingConfigurations of the last stopped activity. While it is true, a start
     * that brings the count back to 1 is treated as a re-creation and skips the network area
     * request.
     */
    public boolean changingConfigs = false;
    public boolean wasPaused = false; // 是否曾进入后台（onPause）
    /**
     * Wall-clock time of the most recent onActivityPaused, compared on the next resume.
     */
    public long backgroundTime;

    public void registerLifecycle(@NonNull final Application application) {
        // Each call adds another callback that updates the same fields, so a LifecycleUtils should
        // register once.
        application.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityCreated");
                // The true flag also registers the logger for child fragments.
                if (activity instanceof FragmentActivity)
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentLifecycleLogger(), true);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityStarted");
                // Pre-increment, so only a start from zero counts. When activity A opens B, B
                // starts (1 to 2) before A stops (2 to 1), so no request is made. When the app
                // returns from the background, the count goes from 0 to 1 and the request runs.
                if (++activityStartCount == 1 && !changingConfigs){
                    Logger.d(TAG,"app come to foreground");
                    // The request is asynchronous; success works with the activity that started,
                    // which may no longer be in front by then.
                    new NtNetAreaRetrofitRequest().request(new IRequest.RequestCallback() {
                        @Override
                        public void success(IRequest request) {
                            // The fetched nat is compared with AppConfig.netAreaType and stored
                            // there. A change is pushed to the page only when the activity that
                            // triggered the start is a BaseWebActivity.
                            final int nat = ((NtNetAreaRetrofitRequest) request).getNetAreaType();
                            Logger.d(TAG,"app revert to foreground request netArea,nat=" + nat +",VideoFramework.NAT=" + AppConfig.netAreaType);
                            if (AppConfig.netAreaType != nat){
                                AppConfig.netAreaType = nat;
                                if (activity instanceof BaseWebActivity) {
                                    Logger.d(TAG,"app revert to foreground,net nat changed sendNat2Web");
                                    ((BaseWebActivity)activity).sendNat2Web(nat);
                                }
                            }
                        }

                        // On failure AppConfig.netAreaType keeps its previous value.
                        @Override
                        public void failure(IRequest request, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityResumed");
                // wasPaused is set on every pause, including a move between the app's own
                // activities, so this measures the time from any pause to the next resume.
                if (wasPaused) {
                    long currentTime = System.currentTimeMillis();
                    long duration = currentTime - backgroundTime;
                    // For example, with a limit of 30000 ms, a pause at time t and a resume at t +
                    // 45000 gives a duration of 45000, which restarts the app.
                    if (duration > application.getBackgroundLimit()) {
                        Logger.d(TAG, "app in background > " + application.getBackgroundLimit() + "ms,restart app");
                        restartApp(activity);
                    }
                    // Cleared whether or not a restart happened, so the next resume is checked
                    // only after another pause.
                    wasPaused = false;
                }
            }

            /**
             * 重启应用
             */
            private void restartApp(Activity activity){
                Intent intent = new Intent(activity, WebEntryActivity.class);
                // CLEAR_TASK together with NEW_TASK removes the existing task's activities, so
                // WebEntryActivity starts as the only one; finish also ends the current activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityPaused");
                wasPaused = true; // 记录曾进入后台
                backgroundTime = System.currentTimeMillis();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityStopped");
                changingConfigs = activity.isChangingConfigurations();
                // A stop during a configuration change is still subtracted, but it is not logged
                // as going to the background.
                if (--activityStartCount == 0 && !changingConfigs){
                    Logger.d(TAG,"app come to background");
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Logger.debugOnly(TAG, "activity=" + activity + "----onActivityDestroyed");
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }
        });
    }

    /**
     * Only logs fragment creation, view creation and destruction through debug logging; it keeps
     * no state.
     */
    public static class FragmentLifecycleLogger extends FragmentManager.FragmentLifecycleCallbacks {
        @Override
        public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
            super.onFragmentCreated(fm, f, savedInstanceState);
            Logger.debugOnly(TAG, "f=" + f + "----onFragmentCreated");
        }

        @Override
        public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            Logger.debugOnly(TAG, "f=" + f + "----onFragmentDestroyed");
            super.onFragmentDestroyed(fm, f);
        }

        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState);
            Logger.debugOnly(TAG, "f=" + f + "----onFragmentViewCreated");
        }
    }

}
