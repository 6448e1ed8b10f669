/*
 * Builds and schedules the game's local notifications. The sendPush overloads post a notification
 * that reopens AppActivity when tapped, under either the app_name resource id or a random id from
 * sendUniquePush. On Android O and later the notification targets the channel registered by
 * createNotificationChannel, so that channel has to exist before posting. sendTimePush either
 * posts at once or sets an alarm that broadcasts the message to NotificationBroadcastReceiver;
 * cancelTimePush rebuilds an equal PendingIntent to remove it. sendRemotePush posts the same kind
 * of notification and also moves a given IntentService to the foreground.
 */
package com.zensavio.nadeshiko.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zensavio.akaseka.android.R;

import java.security.SecureRandom;
import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;

/**
 *
 * プッシュ生成に関するユーティリティです。
 */
public class NotificationUtil {
    /**
     * Seed bytes handed to the SecureRandom created in sendUniquePush.
     */
    static byte[] seed = { 50, 41, 32, 11, 50, 41, 32, 11, 50, 41, 32, 11, 50, 41, 32, 11 };
    /**
     * 定義されたときの処理
     *
     * このクラスでは、この初期化は不要な処理。
     */
    private NotificationUtil() {}

    /**
     * 通知をキャンセルします。
     *
     * @param context
     */
    public static void cancelTimePush(final Context context, final String message) {
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by intent equality, and the intent's type is the message, so only an
        // alarm set for the same message string is cancelled.
        final PendingIntent pendingIntent = createTimePushPendingIntent(context, message);
        alarmManager.cancel(pendingIntent);
        Log.d("push message cancel!", message);
    }
    /**
     * 通知チャネル登録
     */
    public static void createNotificationChannel(final Context con) {
        // Channels exist only from API 26, so on older versions this does nothing. Registering the
        // same id again does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
            // Must match the channel id set in both sendPush and sendRemotePush.
            String channelId = "akaseka_channel";
            String channelName = "通知設定";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            nm.createNotificationChannel(notificationChannel);
        }
    }
    /**
     * ペンディングインテントを作成する。
     *
     * @param context
     * @param message
     * @return 作成したペンディングインテント
     */
    private static PendingIntent createTimePushPendingIntent(final Context context, final String message) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("message", message);
        // Extras are ignored when PendingIntents are matched, but the type is not, so each
        // distinct message gets its own PendingIntent despite the shared request code 0.
        intent.setType(message);
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent and creates a new one, so the
        // newest extras are delivered.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    /**
     * プッシュ通知を生成します。
     *
     * @param context
     * @param id
     * @param message
     * @param ongoing
     */
    private static void sendPush(final Context context, int id, final String message, final boolean ongoing) {
        int flags = PendingIntent.FLAG_IMMUTABLE;
        Intent startActivityIntent = new Intent(context, AppActivity.class);
        // The tap intent has no extras and request code 0, so every notification shares one
        // PendingIntent that opens AppActivity.
        PendingIntent pending = PendingIntent.getActivity(context, 0, startActivityIntent, flags);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
        // On O and later the platform builder is used so the channel id can be set; earlier
        // versions use NotificationCompat with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String groupId = "akaseka_channel";
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setSmallIcon(R.mipmap.s_icon);
            notificationBuilder.setLargeIcon(icon);
            notificationBuilder.setContentTitle("茜さすセカイでキミと詠う");
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pending);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(groupId);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an id that is already showing replaces that notification rather than
            // adding one.
            notificationManager.notify(id, notification);
        } else {
            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.mipmap.s_icon);
            compatBuilder.setLargeIcon(icon);
            compatBuilder.setContentTitle("茜さすセカイでキミと詠う");
            compatBuilder.setContentText(message);
            compatBuilder.setContentIntent(pending);
            compatBuilder.setAutoCancel(true);

            Notification notification = compatBuilder.build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
    }

    public static void sendPush(final Context context, final String message) {
        sendPush(context, message, true);
    }

    public static void sendPush(final Context context, final String message, final boolean ongoing) {
        // The app_name string resource id serves as the notification id, so each notification from
        // these overloads replaces the one before it.
        sendPush(context, R.string.app_name, message, ongoing);
    }

    /*
    * リモート送信アクティビティ
    */
    public static void sendRemotePush(final Context context, final String message, final boolean ongoing, final IntentService service) {
        int flags = PendingIntent.FLAG_IMMUTABLE;
        Intent startActivityIntent = new Intent(context, AppActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0, startActivityIntent, flags);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String groupId = "akaseka_channel";
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setSmallIcon(R.mipmap.s_icon);
            notificationBuilder.setLargeIcon(icon);
            notificationBuilder.setContentTitle("茜さすセカイでキミと詠う");
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pending);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(groupId);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.string.app_name, notification);
            // The service goes to the foreground with this notification under id 1, apart from the
            // app_name id used by notify just above.
            service.startForeground(1, notification);
        }
    }

    /**
     * プッシュ通知を生成します。
     *
     * @param context
     * @param minute
     * @param message
     */
    public static void sendTimePush(final Context context, final int minute, final String message) {
        // Zero or negative minutes post at once; for example, minute 30 sets an alarm for 30
        // minutes after the current time.
        if(minute <= 0) {
            sendPush(context, message);
        } else {
            Log.d("sendTimePush message", message);
            Log.d("sendTimePush minute", String.valueOf(minute));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Calendar.add rolls into hours and days, so 23:50 plus 30 minutes gives 00:20 the
            // next day.
            calendar.add(Calendar.MINUTE, minute);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP takes wall-clock time and wakes the device; from API 23
                // setAndAllowWhileIdle lets the alarm fire during Doze, and older versions use
                // plain set.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createTimePushPendingIntent(context, message));
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createTimePushPendingIntent(context, message));
            }
        }
    }
    public static void sendUniquePush(final Context context, final String message, final boolean ongoing) {
        SecureRandom random = new SecureRandom(seed);
        // Used as the notification id; it can be any int, including negatives, and unless it
        // equals an id already showing, a new notification is added instead of replacing one.
        final int uid = random.nextInt();
        sendPush(context, uid, message, ongoing);
    }
}
