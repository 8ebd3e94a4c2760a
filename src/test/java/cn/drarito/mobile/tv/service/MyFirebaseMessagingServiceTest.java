/*
 * Delivers two FCM RECEIVE intents, each to a freshly created MyFirebaseMessagingService. It
 * checks that only one notification remains: id 1001 on channel "001", showing the later body, and
 * opening SearchActivity when tapped.
 */
package cn.drarito.mobile.tv.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.mobile.tv.activity.SearchActivity;

/** An FCM message becomes notification 1001, which opens the search screen. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent FCM delivers, with the message text in the gcm.notification.body extra.
     */
    private static Intent message(String body) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.body", body);
    }

    @Test
    public void aMessageIsShownAsNotification1001ThatOpensSearch() {
        // Each message gets its own service instance and a distinct start id, 1 and then 2.
        Robolectric.buildService(MyFirebaseMessagingService.class, message("first")).create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseMessagingService.class, message("hi")).create().startCommand(0, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages use id 1001, so "hi" replaces "first" and the count stays at 1.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(1001);
        assertEquals("hi", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("001", shown.getChannelId());
        // getSavedIntent returns the intent inside the PendingIntent; its component is the screen
        // a tap opens.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SearchActivity.class.getName(), tap.getComponent().getClassName());
    }
}
