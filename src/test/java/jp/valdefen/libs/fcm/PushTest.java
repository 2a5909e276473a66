/*
 * Robolectric tests of the push and local-notification paths. The first test delivers a
 * Firebase-style push intent to the messaging service. It checks the message forwarded to Unity,
 * read from UnityPlayer.messages, and the notification shown. It then registers a Play services
 * package, fetches a token, checks the topic subscription and restarts the instance id service to
 * check the token report. The second test sends an alarm broadcast and checks the notification
 * that it posts.
 */
package jp.valdefen.libs.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.valdefen.app.StartActivity;
import jp.valdefen.unity.LocalNotificationAlarmReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Gives the newest message sent to Unity; the tests compare element 1 with the message name
     * and element 2 with its payload.
     */
    private static String[] last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void pushReachesUnityAndTokenSubscribesTopic() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent push = new Intent(app, ValdefenFirebaseMessagingService.class).putExtra("from", "/topics/android.oshirase")
                .putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Event")
                .putExtra("gcm.notification.body", "Starts now").putExtra("action", "open");
        Robolectric.buildService(ValdefenFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertEquals("OnFcmMessageReceived", last()[1]);
        // The test expects the title and body extras and the action extra to be folded into one
        // JSON object, in this order.
        assertEquals("{\"title\":\"Event\",\"body\":\"Starts now\",\"action\":\"open\"}", last()[2]);
        assertEquals("Starts now", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        String token = ValdefenFCMHelper.getToken(true);
        assertTrue(FirebaseMessaging.topics.contains("sandbox.android.oshirase"));

        Robolectric.buildService(ValdefenFirebaseInstanceIdService.class).create().startCommand(0, 1);
        assertEquals("setGCMRegistrationId", last()[1]);
        // The test expects the instance id service to report a token other than the one that
        // getToken returned.
        assertNotEquals(token, last()[2]);
    }

    @Test
    public void alarmBroadcastShowsLocalNotification() {
        app.sendBroadcast(new Intent(app, LocalNotificationAlarmReceiver.class)
                .putExtra("id", 7).putExtra("title", "Stamina").putExtra("body", "Full"));
        // Robolectric queues the broadcast on the main looper, and idling it runs the receiver
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the id extra, 7, to become the notification id.
        assertEquals("Stamina", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
