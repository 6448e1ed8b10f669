/*
 * Exercises NotificationUtil under Robolectric through the shadowed NotificationManager and
 * AlarmManager. Each test launches the app fresh, calls one or more NotificationUtil entry points,
 * then inspects what the shadows recorded. assertPosted holds the fields that every posted
 * notification must share, so the tests vary only the message text. Immediate pushes are looked up
 * by the id R.string.app_name. Timed pushes are checked first as scheduled alarms; the test then
 * fires the alarm's PendingIntent by hand and drains the main looper before looking for the
 * notification.
 */
package com.zensavio.nadeshiko.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zensavio.akaseka.android.R;

import java.util.List;

import nativecalls.NativeCalls;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {
    /**
     * Reassigned in start before every test, so no test sees another's activity or services.
     */
    private Context context;
    private NotificationManager notifications;
    private AlarmManager alarms;

    /**
     * Gives uniqueAndRemotePush a real, Robolectric-created service instance to hand to
     * sendRemotePush, whose foreground state is then read through ShadowService; its work method
     * is empty on purpose.
     */
    public static class PushService extends IntentService {
        public PushService() {
            super("PushService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
        }
    }

    @Before
    public void start() {
        // Starts the launcher AppActivity, so the context is a live activity carrying the app's
        // resources and shadowed system services.
        context = NativeCalls.launch();
        notifications = context.getSystemService(NotificationManager.class);
        alarms = context.getSystemService(AlarmManager.class);
    }

    /**
     * The tap target is read back through the PendingIntent's shadow, since a PendingIntent does
     * not expose the Intent it wraps.
     */
    private void assertPosted(Notification notification, String message) {
        assertEquals("茜さすセカイでキミと詠う", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
        // Compares resource ids, not bitmaps: the small icon must be built from a resource for
        // getResId to match.
        assertEquals(R.mipmap.s_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("akaseka_channel", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void channelIsCreated() {
        NotificationUtil.createNotificationChannel(context);
        // Looking the channel up by id and checking its name shows it was registered under exactly
        // that id.
        assertEquals("通知設定", notifications.getNotificationChannel("akaseka_channel").getName());
    }

    @Test
    public void pushIsPostedAndReplaced() {
        NotificationUtil.sendPush(context, "スタミナが回復しました");
        NotificationUtil.sendPush(context, "イベント開始");
        // Two posts leave one notification because both used the same id, so the second replaced
        // the first; the text checked is therefore the later message.
        assertEquals(1, shadowOf(notifications).size());
        assertPosted(shadowOf(notifications).getNotification(R.string.app_name), "イベント開始");
    }

    @Test
    public void timePushFiresByAlarm() throws Exception {
        // Read from Robolectric's clock before scheduling; the equality below needs the clock not
        // to move in between, so the trigger is now + 30 × 60 × 1000 = now + 1,800,000 ms for 30
        // minutes.
        long now = ShadowSystem.currentTimeMillis();
        NotificationUtil.sendTimePush(context, 30, "スタミナが回復しました");
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 30 * 60 * 1000, alarm.getTriggerAtMs());
        // Scheduling alone must not post anything.
        assertEquals(0, shadowOf(notifications).size());

        // Sends the alarm's PendingIntent as AlarmManager would at the trigger time; its receiver
        // runs on the main looper, so idle() must run before the notification exists.
        alarm.operation.send(context, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertPosted(shadowOf(notifications).getNotification(R.string.app_name), "スタミナが回復しました");

        // A delay of 0 posts at once: it is checked straight after the call, with no alarm fired
        // and no looper drained.
        NotificationUtil.sendTimePush(context, 0, "今すぐ");
        assertPosted(shadowOf(notifications).getNotification(R.string.app_name), "今すぐ");
    }

    @Test
    public void cancelTimePushRemovesOnlyThatMessage() {
        NotificationUtil.sendTimePush(context, 10, "A");
        NotificationUtil.sendTimePush(context, 20, "B");
        // Cancelling by message must match only the alarm for "A", so the two PendingIntents must
        // not count as equal for cancellation.
        NotificationUtil.cancelTimePush(context, "A");
        List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        // The surviving alarm is identified by the message extra in its saved intent.
        assertEquals("B", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void uniqueAndRemotePush() {
        NotificationUtil.sendUniquePush(context, "ログインボーナス", true);
        assertEquals(1, shadowOf(notifications).size());
        // Looked up through the full list rather than by id, so this check does not depend on
        // which id sendUniquePush uses.
        assertPosted(shadowOf(notifications).getAllNotifications().get(0), "ログインボーナス");

        // create() runs the service's onCreate, so the instance is in a live lifecycle state
        // before it is passed on.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        NotificationUtil.sendRemotePush(context, "お知らせ", false, service);
        Notification posted = shadowOf(notifications).getNotification(R.string.app_name);
        assertPosted(posted, "お知らせ");
        ShadowService shadowService = shadowOf(service);
        // sendRemotePush must start foreground with id 1 and the very notification it posted under
        // R.string.app_name.
        assertEquals(1, shadowService.getLastForegroundNotificationId());
        assertEquals(posted, shadowService.getLastForegroundNotification());
    }
}
