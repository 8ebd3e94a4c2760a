/*
 * Receives push messages and shows each one as a system notification titled with the app name,
 * using the message's notification body as the text. Tapping the notification opens
 * SearchActivity, and the notification is auto-cancelled. On API 26 and above a notification
 * channel is created and attached before posting. Every notification uses the same id, so a new
 * message replaces the previous one on screen.
 */
package cn.drarito.mobile.tv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SearchActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds the service itself as the context passed to showNotification.
     */
    public Context appContext = this;
    public static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Logger.i("FirebaseAppC", "====onMessageReceived===");
        // The text comes from the message's notification payload.
        showNotification(appContext, getString(R.string.app_name), remoteMessage.getNotification().getBody());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // New registration tokens are only logged, not stored or sent anywhere.
        Logger.i("FirebaseAppC", "====onNewToken===" + s);
    }

    /**
     * 显示通知
     *
     */
    public void showNotification(Context context, String title, String msg) {
        //获取通知管理器
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE);
        // The tap PendingIntent below gets a random request code seeded from the clock, so
        // different notifications usually get distinct PendingIntents. Without it,
        // FLAG_UPDATE_CURRENT would make them share one.
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        long when = System.currentTimeMillis();
        // 点击后启动的activity
        Intent intent = new Intent(this, SearchActivity.class);
        //   点击事件
        //   这里相当于给notification添加了一个PendingIntent事件
        // Targeting Android 12+ needs a mutability flag; the tap intent is never changed.
        PendingIntent pi = PendingIntent.getActivity(context, new Random(System.currentTimeMillis()).nextInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //   Notification 通知对象
        //任务栏图标
        builder.setContentIntent(pi).setSmallIcon(R.drawable.ic_launcher)
               .setTicker(title)
               //标题
               .setContentTitle(title)
               .setContentText(msg)
               //开始时间
               .setWhen(when)
               .setAutoCancel(true);
        // Channels exist only from API 26, where posting without one fails. Creating a channel
        // that already exists with id "001" does not reset its settings.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "001";// The id of the channel.
            CharSequence name = "my_channel";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ID);
        }
        // A fixed id means each new message replaces the notification already shown.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

}
