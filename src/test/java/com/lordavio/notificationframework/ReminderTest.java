/*
 * Robolectric tests of the reminder schedule that the first app launch creates: four named alarms
 * stored through the alarm content provider and set with AlarmManager. Each test shifts the
 * default time zone so the local clock shows a chosen hour, finds scheduled alarms by the label in
 * each alarm's parcelled AlarmConstraints, fires them through the shadow alarm manager and reads
 * the posted notification by id. NotificationManager without a package is the framework's own
 * class, whose reset days and picked text position and image the tests read and set. The zone is
 * restored after every test.
 */
package com.lordavio.notificationframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.gardavan.gunsweaponsimulator.AppStart;
import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;
import com.lordavio.notificationframework.alarm.AlarmConstraints;
import com.lordavio.notificationframework.alarm.ScheduleService;
import com.lordavio.notificationframework.data.AlarmContract.AlarmEntry;
import com.lordavio.notificationframework.receiver.SnoozeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    /**
     * Captured when the test instance is built, before any localHour call, so restoreZone puts
     * back the real zone.
     */
    private final TimeZone systemZone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted so that posting a notification is not refused for missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(systemZone);
    }

    /** Moves the local clock (the default time zone) so that it now shows the given hour. */
    private static void localHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Nearest whole-hour offset in -12..+11; with UTC at 14:xx and hour 10, floorMod(10 - 14 +
        // 12, 24) - 12 = -4, giving GMT-04:00; with UTC at 02:xx and hour 20 the offset is -6 and
        // the local date falls a day back.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always gives a sign and two digits, such as -04 or +09; minutes are untouched, so
        // only the hour moves.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * Counts stored rows per name; a null filter counts all rows, so a map whose counts are all 1
     * shows no duplicate rows.
     */
    private Map<String, Integer> storedAlarms(String where) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(AlarmEntry.CONTENT_URI, null, where, null, null)) {
            while (c.moveToNext()) {
                rows.merge(c.getString(c.getColumnIndexOrThrow(AlarmEntry.COLUMN_NAME)), 1, Integer::sum);
            }
        }
        return rows;
    }

    private static AlarmConstraints alarmOf(Intent intent) {
        // Each alarm intent carries a Bundle extra "alarm" that holds the parcelled
        // AlarmConstraints under the same key.
        return intent.getBundleExtra("alarm").getParcelable("alarm");
    }

    private List<ScheduledAlarm> scheduled(String label) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (label.equals(alarmOf(shadowOf(alarm.operation).getSavedIntent()).getLabel())) alarms.add(alarm);
        }
        // A null comparator sorts by ScheduledAlarm's own order, by trigger time, so index 0 is
        // the earliest alarm of that label.
        alarms.sort(null);
        return alarms;
    }

    /**
     * Weekdays are read in the current default zone, so this must run while the zone set by
     * localHour is still in force.
     */
    private static Set<Integer> weekdays(List<ScheduledAlarm> alarms) {
        Set<Integer> days = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            days.add(at.get(Calendar.DAY_OF_WEEK));
        }
        return days;
    }

    private Notification fire(ScheduledAlarm alarm, int notificationId) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling lets the receiver that the alarm's PendingIntent reaches run; the lookup gives
        // null when nothing was posted under that id.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(notificationId);
    }

    private static int today() {
        // Sunday becomes 0 and Saturday 6, the numbering these tests compare with the stored reset
        // days.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Test
    public void firstOpenStoresAndSetsTheFourRemindersAndASecondOpenAddsNone() {
        // At 10:xx, 1h30m later is still before 20h, so the 2h reminder is among the four.
        localHour(10);
        AppStart.launch();
        Map<String, Integer> once = new HashMap<>(Map.of("default", 1, "daily_reward", 1, "2h", 1, "every_day_unlock", 1));
        assertEquals(once, storedAlarms(null));
        // default: Wednesday and Saturday; daily_reward, every_day_unlock: every day; 2h: once.
        int[] counts = {scheduled("default").size(), scheduled("daily_reward").size(), scheduled("2h").size(), scheduled("every_day_unlock").size()};
        assertEquals("[2, 7, 1, 7]", Arrays.toString(counts));

        // The system runs the ScheduleService that createManager starts: it sets the stored
        // alarms again under their stored names, replacing the ones set.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleService.class.getName(), service.getComponent().getClassName());
        // Runs the service as the system would, with flags 0 and start id 1.
        Robolectric.buildService(ScheduleService.class, service).create().startCommand(0, 1);
        AppStart.launch();
        assertEquals(once, storedAlarms(null));
        // 17 = 2 + 7 + 1 + 7: setting the stored alarms again replaced the earlier ones instead of
        // adding to them, and the second launch stored no new rows.
        assertEquals(17, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(7, scheduled("daily_reward").size());
    }

    @Test
    public void repeatingRemindersAreSetForTheNextTimeOfEachRepeatDay() {
        localHour(20);
        AppStart.launch();
        long now = System.currentTimeMillis();
        List<ScheduledAlarm> defaults = scheduled("default");
        assertEquals(Set.of(Calendar.WEDNESDAY, Calendar.SATURDAY), weekdays(defaults));
        assertEquals(7, weekdays(scheduled("every_day_unlock")).size());
        for (String label : new String[]{"default", "daily_reward", "every_day_unlock"}) {
            for (ScheduledAlarm alarm : scheduled(label)) {
                // Each weekday is its own weekly alarm, hence the seven-day interval, and the
                // first trigger lies at most a week ahead.
                assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * DAY);
                assertEquals(7 * DAY, alarm.interval);
            }
        }
        Calendar at = Calendar.getInstance();
        // Sorted ascending, index 6 is the latest of the seven daily alarms.
        at.setTimeInMillis(scheduled("daily_reward").get(6).triggerAtTime);
        // 15:55 has passed at 20:xx, so today's daily reward comes in a week.
        assertEquals(Arrays.asList(today(), 15, 55), Arrays.asList(at.get(Calendar.DAY_OF_WEEK) - 1, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // 20:xx plus 1h30m falls after 20h: no 2h reminder.
        assertFalse(storedAlarms(null).containsKey("2h"));
        assertTrue(scheduled("2h").isEmpty());
    }

    @Test
    public void lateEveningFirstOpenSetsNo2hReminderAfterMidnight() {
        localHour(23);
        AppStart.launch();
        // 23:xx plus 1h30m is 00:xx or 01:xx of the next day.
        assertFalse(storedAlarms(null).containsKey("2h"));
    }

    @Test
    public void firedReminderPostsTheTextAndImageThatInitNotifDataPicks() {
        localHour(10);
        // Taken before the launch so that the window below brackets the moment the reminder was
        // scheduled.
        long before = System.currentTimeMillis();
        AppStart.launch();
        ScheduledAlarm twoHours = scheduled("2h").get(0);
        // Set for the minute 1h30m after the first open.
        assertTrue(twoHours.triggerAtTime > before + 89 * 60_000 && twoHours.triggerAtTime <= System.currentTimeMillis() + 90 * 60_000);

        // 100104 is the id under which the 2h reminder's notification is posted.
        Notification posted = fire(twoHours, 100104);
        assertNotNull(posted);
        List<String> texts = Arrays.asList(app.getResources().getStringArray(R.array.notifications));
        String text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The posted text is the entry of the notifications string array at the position
        // initNotifData picked.
        assertEquals(texts.indexOf(text), NotificationManager.getNotifPosition());
        assertTrue(NotificationManager.getNotifPosition() >= 6);
        assertEquals("special_reward_notif_img", NotificationManager.getNotifImage());
        assertEquals("2h", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notif_type"));

        // A default reminder after it shows the default image, not the one picked before.
        NotificationManager.setDefaultRewardAlarmReset(app, -5);
        assertTrue(NotificationManager.initNotifData(app, "default"));
        assertEquals("default_notif_img", NotificationManager.getNotifImage());
    }

    @Test
    public void dailyRewardWaitsForTheDayAfterItsResetDay() {
        localHour(10);
        AppStart.launch();
        // The earliest daily reward alarm at 10:xx is today's 15:55.
        ScheduledAlarm todays = scheduled("daily_reward").get(0);
        // First open marks today as the reset day: nothing is posted today.
        assertNull(fire(todays, 100103));
        assertEquals(today(), NotificationManager.getDailyRewardAlarmReset(app));

        // A later day: the mark is cleared and the reward reminder shows the days-left image.
        NotificationManager.setDailyRewardAlarmReset(app, (today() + 1) % 7);
        // daysLeft is read from the player prefs file; 4 leads to the image name "_4" below.
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit().putInt("daysLeft", 4).commit();
        assertNotNull(fire(scheduled("daily_reward").get(0), 100103));
        assertEquals("_4", NotificationManager.getNotifImage());
        // Posting the reward cleared the mark, leaving -1.
        assertEquals(-1, NotificationManager.getDailyRewardAlarmReset(app));
        int position = NotificationManager.getNotifPosition();
        assertTrue(position >= 3 && position <= 5);

        // The default reminder is held on its reset day and the day after.
        NotificationManager.setDefaultRewardAlarmReset(app, (today() + 6) % 7);
        assertEquals(today() == 0, NotificationManager.initNotifData(app, "default"));
        // Days left used up: the daily reminder stops.
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit().putInt("daysLeft", 0).commit();
        assertFalse(NotificationManager.initNotifData(app, "daily_reward"));
    }

    @Test
    public void tapOpensUnityPlayerActivityWhichStopsThatAlarm() throws Exception {
        localHour(10);
        ActivityController<UnityPlayerActivity> unity = AppStart.launch();
        Notification posted = fire(scheduled("2h").get(0), 100104);
        posted.contentIntent.send(app, 0, null);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The tap is delivered to the running activity as a new intent; that delivery is what
        // stops the 2h alarm and marks its row inactive.
        unity.newIntent(tap);

        assertTrue(scheduled("2h").isEmpty());
        // Only active rows are counted, so 2h is missing while the other three remain.
        assertEquals(Map.of("default", 1, "daily_reward", 1, "every_day_unlock", 1), storedAlarms(AlarmEntry.COLUMN_ALARM_ACTIVE + "=1"));
    }

    @Test
    public void repeatingReminderComesAgainOnItsNextRepeatDay() throws Exception {
        localHour(10);
        ActivityController<UnityPlayerActivity> unity = AppStart.launch();
        // -5 lifts the reset-day hold so the default reminder is posted when fired.
        NotificationManager.setDefaultRewardAlarmReset(app, -5);
        ScheduledAlarm first = scheduled("default").get(0);
        ScheduledAlarm second = scheduled("default").get(1);
        Notification posted = fire(first, 100102);
        posted.contentIntent.send(app, 0, null);
        unity.newIntent(shadowOf(app).getNextStartedActivity());

        List<ScheduledAlarm> next = scheduled("default");
        assertEquals(2, next.size());
        // The fired alarm moved a week on, so the one that was second is now earliest and the
        // fired one comes last, exactly 7 days after its old time.
        assertEquals(second.triggerAtTime, next.get(0).triggerAtTime);
        assertEquals(first.triggerAtTime + 7 * DAY, next.get(1).triggerAtTime);
    }

    @Test
    public void stopAndSnoozeBroadcastsActOnTheirAlarm() throws Exception {
        localHour(10);
        AppStart.launch();
        ScheduledAlarm everyDay = scheduled("every_day_unlock").get(0);
        // The snooze broadcast reuses the same parcelled alarm bundle that the scheduled alarm
        // carries.
        Bundle alarm = shadowOf(everyDay.operation).getSavedIntent().getBundleExtra("alarm");
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, SnoozeReceiver.class).setAction("snooze alarm").putExtra("alarm", alarm));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> withSnooze = scheduled("every_day_unlock");
        // 8 = the 7 weekly every_day_unlock alarms plus one snooze, which sorts first as the
        // nearest.
        assertEquals(8, withSnooze.size());
        long snoozeAt = withSnooze.get(0).triggerAtTime;
        // The snooze lies from 10 up to (not including) 11 minutes after the broadcast.
        assertTrue(snoozeAt >= now + 10 * 60_000 && snoozeAt < now + 11 * 60_000);

        // Swiping the fired 2h reminder away sends the stop broadcast: that one-time alarm is done.
        Notification posted = fire(scheduled("2h").get(0), 100104);
        // Since target SDK 31 a PendingIntent without a mutability flag throws before posting.
        assertTrue(posted.deleteIntent.isImmutable());
        posted.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduled("2h").isEmpty());
        assertFalse(storedAlarms(AlarmEntry.COLUMN_ALARM_ACTIVE + "=1").containsKey("2h"));
    }
}
