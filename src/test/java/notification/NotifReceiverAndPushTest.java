/*
 * Robolectric tests of two ways a notification reaches the user: a NotifReceiver broadcast with
 * unlock extras, and Firebase push messages handed to MyFirebaseMessagingService. A data payload
 * is posted later from a background thread, so that test polls for it; a notification payload is
 * posted during the service call and is checked at once. Each test follows the tap intent to the
 * activity it opens.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gardavan.gunsweaponsimulator.AppStart;
import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.SplashActivity;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifReceiverAndPushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Notification posted(int id) {
        // Gives the notification posted under that id, or null if none.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /** Delivers a push message to the app's messaging service, as Firebase does. */
    private static void deliver(Intent message) {
        // The messaging action and a sender extra make the intent look like a Firebase delivery to
        // the service.
        message.setAction("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void notifReceiverPostsTheUnlockNotificationThatOpensUnityPlayerActivity() throws Exception {
        AppStart.launch();
        app.sendBroadcast(new Intent(app, NotifReceiver.class).putExtra("notifType", "unlock_one").putExtra("unlockNotif", "24h"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = posted(100031);
        assertNotNull(notification);
        List<String> texts = Arrays.asList(app.getResources().getStringArray(R.array.notifications));
        int index = texts.indexOf(text(notification, Notification.EXTRA_TEXT));
        // The unlock text is one of entries 6 to 8 of the notifications string array.
        assertTrue(index >= 6 && index <= 8);
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // not_tm carries the unlockNotif value sent in the broadcast.
        assertEquals("24h", opened.getStringExtra("not_tm"));
    }

    @Test
    public void dataPayloadIsPostedByMyWorkerWithItsTitleBodyAndDeepLink() throws Exception {
        AppStart.launch();
        deliver(new Intent().putExtra("title", "New guns").putExtra("body", "Try them now")
                .putExtra("deep_link", "gunsim://armory/7"));

        Notification notification = null;
        // The stubbed WorkManager runs the worker on its own thread, so the test polls up to 100
        // times at 50 ms, about five seconds, for id 1.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            notification = posted(1);
        }
        assertNotNull(notification);
        assertEquals("New guns", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Try them now", text(notification, Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The deep link becomes a VIEW intent whose data is the parsed link.
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("gunsim://armory/7"), tap.getData());
    }

    @Test
    public void notificationPayloadIsPostedAtOnceAndOpensSplashActivity() throws Exception {
        AppStart.launch();
        deliver(new Intent().putExtra("gcm.notification.title", "Sale").putExtra("gcm.notification.body", "All guns -50%"));

        // No wait: this payload is posted during startCommand, under id 0.
        Notification notification = posted(0);
        assertEquals("Sale", text(notification, Notification.EXTRA_TITLE));
        assertEquals("All guns -50%", text(notification, Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
