/*
 * Schedules and cancels a repeating alarm that starts a given service with a given action, timed
 * on the elapsed-realtime clock. The two methods build the same PendingIntent, so a cancel call
 * must pass the serviceClass and action used to start.
 */
package app.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {
    public static void startRepeatingService(Context context, int intervalSeconds, Class<?> serviceClass, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent servIntent = new Intent(context, serviceClass);
        servIntent.setAction(action);
        // Request code 0 with the same component and action yields an equal PendingIntent, which
        // is what lets AlarmManager.cancel match it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, servIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fires right away, then every intervalSeconds converted to milliseconds, e.g. 30 → 30000.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), intervalSeconds * 1000, pendingIntent);
    }

    public static void cancelService(Context context, Class<?> serviceClass, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent servIntent = new Intent(context, serviceClass);
        servIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, servIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
