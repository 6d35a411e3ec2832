/*
 * Schedules the app's notification alarms and picks the text and image an alarm notification
 * shows. A shared instance is set up by createManager. It stores the activity, marks the first
 * launch and a notification type in the "RATE_MANAGER_DATA" preferences, and handles a launch from
 * an alarm. On the first launch it builds alarms through createAlarm, setAlarm and
 * saveAlarmToDataBase, which insert a provider row, fill an AlarmConstraints model and start
 * ScheduleService. The static initNotifData fills the static fields behind getNotifText,
 * getNotifImage and getNotifPosition. It returns false when a per-type reset day says to skip.
 * Instance methods need createManager first, as they use the stored activity.
 */
package com.lordavio.notificationframework;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lordavio.notificationframework.alarm.AlarmConstraints;
import com.lordavio.notificationframework.alarm.ControlAlarm;
import com.lordavio.notificationframework.alarm.ScheduleService;
import com.lordavio.notificationframework.data.AlarmContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class NotificationManager {

    //pozicija notifikacije u nizu notifikacije
    static int notifPosition = -1;
    private Uri defaultRingtoneUri, editUri;
    /**
     * Set by createManager and used as the Context for preferences, ringtone lookup, the content
     * resolver and starting ScheduleService.
     */
    private Activity mActivity;
    /**
     * Written to the alarm_ringtone_name column. It stays null if the default ringtone lookup in
     * createAlarm fails.
     */
    private String setRingtone;
    /**
     * Replaced by setAlarm with the caller's list of capitalized day names, then read by
     * saveAlarmToDataBase.
     */
    private ArrayList<String> dayArrayList;
    /**
     * The alarm model being built. Each createAlarm replaces it, so deleteAlarm acts only on the
     * most recently created alarm.
     */
    private AlarmConstraints newAlarm;
    private FloatingActionButton set_alarm;
    private StringBuilder daysString = new StringBuilder();
    /**
     * Both stay empty until createAlarm resolves the default alarm ringtone, after which later
     * alarms reuse the same values.
     */
    private String ringtoneUri = "";
    private String ringtoneName = "";
    /**
     * Alarm time in "H:mm" form. saveAlarmToDataBase sets it, and setAlarm then passes it to
     * convertTimeInMS.
     */
    private String time;
    private StringBuilder timeBuilder = new StringBuilder();


    private static final String TAG = "AddAlarm_Activity";

    //slika notifikacije. U slucaju da nije dobavljena slika, stavi se default
    static String notifImg = "default_notif_img";

    //tip alarma za koji se pripremaju podaci notifikacije
    static String nType = "";

    private static NotificationManager singleton;

    /**
     * Lazily creates the instance on first call, so all callers share its fields, including the
     * activity from the latest createManager.
     */
    public static NotificationManager getInstance() {
        if(singleton == null)
            singleton = new NotificationManager();
        return singleton;
    }


    public void createManager(Activity activity, Intent intent) {
        mActivity = activity;

        // isFirstOpen reads the flag and clears it in the same call, so this is true only once for
        // a given preferences store.
        boolean firstOpen = isFirstOpen(activity);
        setNotifType(activity);

        // Runs on every launch, before any first-launch alarm creation below.
        startFromAlarm(intent);

        if (firstOpen) {
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an
            // index into days. For example, Wednesday gives 4 - 1 = 3.
            int currentDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // days[3] and days[6] are "Wednesday" and "Saturday", so the default alarm repeats on
            // those two days at 18:50.
            ArrayList defaultDays = new ArrayList<String>();
            defaultDays.add(days[3]);
            defaultDays.add(days[6]);
            // Stores today as the default reset day, so initNotifData returns false for "default"
            // today and tomorrow.
            setDefaultRewardAlarmReset(activity, currentDayIndex);
            createAlarm("default", defaultDays, "18", "50");
            Log.e("alarmTest714", "setAlarm: default   --  " + newAlarm.getPKeyDB());

            ArrayList dailyRewardDays = new ArrayList<String>();
            for (int i = 0; i < 7; i++) {
                dailyRewardDays.add(days[i]);
            }
            setDailyRewardAlarmReset(activity, currentDayIndex);
            createAlarm("daily_reward", dailyRewardDays, "15", "55");
            Log.e("alarmTest714", "setAlarm: daily bonus   --  " + newAlarm.getPKeyDB());

            Log.e("alarmTest714", "First create alarm.  hours: " + calendar.get(Calendar.HOUR_OF_DAY) + "  -   min: " + calendar.get(Calendar.MINUTE) + "   day: " + currentDayIndex);


            // Target time is now plus 1 hour 30 minutes. From 14:45 it is 16:15, which passes.
            // From 19:40 it is 21:10, which fails the hour test. From 23:00 it is 00:30, which
            // fails the same-day test. The "2h" alarm gets no days, so it fires once.
            Calendar calendar_after = Calendar.getInstance();
            calendar_after.add(Calendar.HOUR, 1);
            calendar_after.add(Calendar.MINUTE, 30);
            int alarmTime = calendar_after.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = calendar_after.get(Calendar.MINUTE);

            //ne alarmuj ako alarm pada posle 20h
            if (alarmTime <= 20 && calendar_after.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR))
                createAlarm("2h", new ArrayList<String>(), "" + alarmTime, "" + alarmMinute);

            ArrayList unlockDays = new ArrayList<String>();
            for (int i = 0; i < 7; i++) {
                unlockDays.add(days[i]);
            }
            // Writes the daily reward reset day a second time with the same value.
            setDailyRewardAlarmReset(activity, currentDayIndex);
            createAlarm("every_day_unlock", unlockDays, "12", "55");
            // Stored after the alarm is created, so an unlock notification on today's index is
            // skipped by initNotifData.
            setUnlockRewardAlarmReset(activity, currentDayIndex);
        }
    }

    //za pokretanje softvera iz upozorenja u taskbaru
    public void startFromAlarm(Intent intent) {
        // getExtras gives null when the intent has no extras, and then nothing below runs.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            boolean fromAlarm = bundle.getBoolean("from_alarm", false);
            if (fromAlarm) {
                Log.e("createTest123", "onCreate: from alarm");
                String type = bundle.getString("notif_type", "x");
                // Any Throwable from a missing "alarm" bundle or parcelable is caught and ignored,
                // so the logging below still runs.
                try {
                    Bundle alarmBundle = intent.getBundleExtra("alarm");
                    AlarmConstraints alarmObject = alarmBundle.getParcelable("alarm");
                    // Clears the temporary snooze flag before stopAlarm is given the alarm object.
                    alarmObject.setTemp_snooze_active(false);
                    ControlAlarm controlAlarm = new ControlAlarm();
                    controlAlarm.stopAlarm(alarmObject, mActivity);

                } catch (Throwable e) {
                }

                // Twelve-hour clock with marker, for example "03:55 PM".
                String dateTimeString = new SimpleDateFormat("hh:mm a").format(Calendar.getInstance().getTime());
                // Reads the system locale rather than the app's resources.
                String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                String region = Resources.getSystem().getConfiguration().locale.getCountry();

                Map properties = new HashMap();
                properties.put("language", language);
                properties.put("country", region);
                // notify and notifPosition hold whatever the last initNotifData in this process
                // chose, or "" and -1 if it has not run.
                properties.put("notif", notify);
                properties.put("time", dateTimeString);
                properties.put("id", "" + notifPosition);
                // The event name includes the notif_type extra, or "x" when that extra is absent.
                callFlurry("_new_NotifClick_" + type + "_", properties);

            }
        }
    }

    public void TestNotification(int hours, int min){};

    /**
     * Runs on AsyncTask's background executor and appends a suffix chosen by the stored
     * notification type. Types outside 0 to 2, such as -1 before setNotifType, return without
     * logging. With the value setNotifType writes, 1, the suffix is "yt".
     */
    public void callFlurry(final String eventName, final Map<String, String> parameters) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                int notifType = NotificationManager.getNotifType(mActivity);
                String suffix = "";
                if (notifType == 0) {
                    suffix = "hlex";
                } else if (notifType == 1) {
                    suffix = "yt";
                } else if (notifType == 2) {
                    suffix = "hl";
                } else return;
                Log.e("FlurryTest", eventName + suffix);
            }
        });
    }


    //vraca sacuvani tip notifikacije
    public static int getNotifType(Context context) {
        // Returns -1 when nothing has been stored yet.
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        int notifPos = -1;
        if (setPrefs != null) {
            notifPos = setPrefs.getInt("notifPosition", -1);
        }
        return notifPos;
    }

    //vraca ako je notifikacija pozvana u prvo JOS pokretanje
    public static final String STATE_DATA = "RATE_MANAGER_DATA";
    public static final String SHARED_PREFS = "sharedPrefs";

    private boolean isFirstOpen(final Context context) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        boolean firstOpen = true;
        if (setPrefs != null) {
            firstOpen = setPrefs.getBoolean("FirstOpenForNotif", true);
        }
        // The flag is cleared right away. apply updates the in-memory preferences at once, so a
        // second call in the same process already sees false.
        if (firstOpen) {
            SharedPreferences.Editor editor = setPrefs.edit();
            editor.putBoolean("FirstOpenForNotif", false);
            editor.apply();
        }
        return firstOpen;
    }

    //set type of notification if it is not set yet (always 1)
    public static void setNotifType(Context context) {
        // Writes 1 only when no type is stored, so an existing stored value is kept.
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        int notifType = getNotifType(context);
        if (notifType == -1) {
            SharedPreferences.Editor editor = setPrefs.edit();
            editor.putInt("notifPosition", 1);
            editor.apply();
        }
    }


    //vraca dan u nedelji kada je resetovana daily_reward notifikacija
    public static String notifikacijaTip;

    /**
     * Returns the stored day index from 0 to 6, or -1 when none is recorded or it was cleared by
     * initNotifData.
     */
    public static int getDailyRewardAlarmReset(Context context) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        int dayPos = -1;
        if (setPrefs != null) {
            dayPos = setPrefs.getInt("dailyRewardAlarmReset", -1);
        }
        return dayPos;
    }


    //Stores the day on which the daily reward alarm was reset.
    public static void setDailyRewardAlarmReset(Context context, int dailyRewardDay) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setPrefs.edit();
        editor.putInt("dailyRewardAlarmReset", dailyRewardDay);
        editor.apply();
    }

    //------------------------------------------------------------------

    public static int getDefaultAlarmReset(Context context) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        int dayPos = -1;
        if (setPrefs != null) {
            dayPos = setPrefs.getInt("defaultRewardAlarmReset", -1);
        }
        return dayPos;
    }

    public static void setDefaultRewardAlarmReset(Context context, int dailyRewardDay) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setPrefs.edit();
        editor.putInt("defaultRewardAlarmReset", dailyRewardDay);
        editor.apply();
    }


    //------------------------------------------------------------------

    public static int getUnlockRewardAlarmReset(Context context) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        int dayPos = -1;
        if (setPrefs != null) {
            dayPos = setPrefs.getInt("unlockRewardAlarmReset", -1);
        }
        return dayPos;
    }

    public static void setUnlockRewardAlarmReset(Context context, int dailyRewardDay) {
        SharedPreferences setPrefs = context.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setPrefs.edit();
        editor.putInt("unlockRewardAlarmReset", dailyRewardDay);
        editor.apply();
    }


    //public API, return the position of chosen notification
    public static int getNotifPosition() {
        return notifPosition;
    }

    //same
    public static String getNotifImage() {
        return notifImg;
    }

    //same
    public static String getNotifText() {
        return notify;
    }

    /**
     * Notification text picked by initNotifData. It is static, so it keeps the value from the
     * latest call.
     */
    static String notify = "";

    //picks the notification text and image for the given alarm type
    public static boolean initNotifData(Context current, String type) {
        nType = type;
        // Indexes 0 to 8 of this array are used below. Only the "2h" and unlock picks fall back to
        // index 0 if the array is shorter.
        String[] notifications = current.getResources().getStringArray(R.array.notifications);
        notify = "";
        Random r = new Random();
        r.nextInt(3);

        // A separate preferences file from STATE_DATA, read here for notifikacijaTip and daysLeft.
        SharedPreferences setPrefs = current.getSharedPreferences(current.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        notifikacijaTip = setPrefs.getString("notifikacijaTip", "");

        // Base pick from indexes 0 to 3, which any type keeps unless a branch below overrides it.
        // A type matching no branch also keeps the previous notifImg.
        int notifType = r.nextInt(4);
        notify = notifications[notifType];
        notifPosition = notifType;

        Calendar calendar = Calendar.getInstance();
        int currentDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;  //"0" is Sunday, "1" is monday, etc
        Log.e("alarmTest713", "initNotifData type test: " + type);

        if (nType.equals("daily_reward")) {
            int notifikacijaReset = getDailyRewardAlarmReset(current);
            // If the stored day is today, the result is false and the day is kept. For example,
            // with 3 stored, Wednesday is skipped, and on Thursday 3 differs from 4, so it is
            // cleared to -1.
            if (notifikacijaReset == currentDayIndex) return false;
            else setDailyRewardAlarmReset(current, -1);
            //ako jos nije podignuta nagrada
            int daysLeft = setPrefs.getInt("daysLeft", 7);
            if (daysLeft <= 0) return false;
            // Picks from indexes 3 to 5. The image name carries the days left, for example 5 gives
            // "_5".
            int dailyNotifType = r.nextInt(3) + 3;
            notify = notifications[dailyNotifType];
            notifPosition = dailyNotifType;
            notifImg = "_" + daysLeft;
            Log.e("alarmTest713", "initNotifData img test: " + notifImg);

        } else if (nType.equals("default")) {
            int notifikacijaReset = getDefaultAlarmReset(current);
            // Skips on the stored day and the day after it. For example, 3 stored skips Wednesday
            // (3) and Thursday (4).
            if (notifikacijaReset == currentDayIndex || getDefaultAlarmReset(current) + 1 == currentDayIndex)
                return false;
            else setDefaultRewardAlarmReset(current, -1);
            notifImg = "default_notif_img";
        } else if (nType.equals("2h")) {
            // Picks from indexes 6 to 8, and uses index 0 if the array has no such entry.
            int special_notif_type = r.nextInt(3) + 6;
            try {
                notify = notifications[special_notif_type];
            } catch (Throwable e) {
                notify = notifications[0];
            }
            notifPosition = special_notif_type;
            notifImg = "special_reward_notif_img";


        } else if (nType.equals("every_day_unlock")) {
            int notifikacijaReset = getUnlockRewardAlarmReset(current);
            // Same one-day skip as the daily reward, using the unlock reset day.
            if (notifikacijaReset == currentDayIndex) return false;
            else setUnlockRewardAlarmReset(current, -1);

            int special_notif_type = r.nextInt(3) + 6;
            try {
                notify = notifications[special_notif_type];
            } catch (Throwable e) {
                notify = notifications[0];
            }
            notifPosition = special_notif_type;
            notifImg = "special_reward_notif_img";
        }


        return true;
    }

    //ALARM
    private void createNotificationChannel() {
        // Creates the "notification_alarm" channel at high importance, only when SDK_INT is above
        // Build.VERSION_CODES.O.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            String channelId = "notification_alarm";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            String description = "Alarm"; //what user sees
            String channelName = "Testing Alarm";
            android.app.NotificationChannel mChannel = new android.app.NotificationChannel(channelId,
                    channelName ,importance);
            mChannel.setDescription(description);

            android.app.NotificationManager notMan = mActivity.getSystemService(android.app.NotificationManager.class);
            notMan.createNotificationChannel(mChannel);

        }
    }

    /**
     * Resets the day list, resolves the ringtone if needed, then builds a new AlarmConstraints
     * model and hands it to setAlarm.
     */
    private void createAlarm(String type, ArrayList<String> repeatingDays, String hour, String min){

        dayArrayList = new ArrayList<>();


        // Looks up the ringtone only while both values are empty. If a lookup fails they stay
        // empty, and the next call tries again.
        if ((ringtoneName == "" && ringtoneUri == "")) {
            {
                defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivityContext(), RingtoneManager.TYPE_ALARM);
                // With no default alarm sound (silent) the uri and the ringtone are null: no name then.
                try {
                    ringtoneUri = defaultRingtoneUri.toString();
                    ringtoneName = RingtoneManager.getRingtone(getActivityContext(),
                            defaultRingtoneUri).getTitle(getActivityContext());
                    setRingtone = ringtoneName;
                } catch (Throwable e) {
                }
            }
        }

        // A new model for each call, so setAlarm and saveAlarmToDataBase fill this one alarm.
        newAlarm = new AlarmConstraints();
        setAlarm(type, repeatingDays, hour, min);
    }

    /**
     * Cancels only the model in newAlarm, then restarts ScheduleService so it reloads its alarms.
     */
    public void deleteAlarm(){
        //first delete the alarm
        newAlarm.cancelAlarm(getActivityContext(), newAlarm);
        //then restart the service with new data set
        mActivity.startService(new Intent(mActivity, ScheduleService.class));

    }

    /**
     * Needs newAlarm to have been created by createAlarm first. The steps must run in order:
     * saving sets time, the row key and the label that convertTimeInMS and the scheduler use.
     */
    public void setAlarm(String type, ArrayList<String> repeatingDays, String hour, String min) {

        Log.e("alarmTest713", "setAlarm: ");

        // Keeps the caller's list itself, which saveAlarmToDataBase reads next.
        this.dayArrayList = repeatingDays;


        newAlarm.setToggleOnOff(true);


        saveAlarmToDataBase(type, hour, min);


        Log.i("data saved to data base", "database created");

        // Started after the row is inserted, so the service can find the new alarm.
        mActivity.startService(new Intent(mActivity, ScheduleService.class));


        SharedPreferences sharedPreferences = mActivity.getSharedPreferences
                (SHARED_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Clears every key in the "sharedPrefs" file, not only alarm entries.
        editor.clear();
        editor.apply();
        TreeMap<Integer, String> repeatingDayMap = new TreeMap<>();
        // Maps capitalized day names to index keys 0 to 6 with lowercase values. The match is
        // case-sensitive. For example, [Wednesday, Saturday] gives {3: "wednesday", 6:
        // "saturday"}.
        if (!dayArrayList.isEmpty()) {
            // set alarm as repeating so that the alarm manager can trigger it
            // continuously at the given interval
            newAlarm.setRepeating(true);
            if (dayArrayList.contains("Sunday"))
                repeatingDayMap.put(0, "sunday");
            if (dayArrayList.contains("Monday"))
                repeatingDayMap.put(1, "monday");
            if (dayArrayList.contains("Tuesday"))
                repeatingDayMap.put(2, "tuesday");
            if (dayArrayList.contains("Wednesday"))
                repeatingDayMap.put(3, "wednesday");
            if (dayArrayList.contains("Thursday"))
                repeatingDayMap.put(4, "thursday");
            if (dayArrayList.contains("Friday"))
                repeatingDayMap.put(5, "friday");
            if (dayArrayList.contains("Saturday"))
                repeatingDayMap.put(6, "saturday");

            //repeating flag set to false
        } else {
            newAlarm.setRepeating(false);
        }
        // put the repeating days in the model class object
        newAlarm.setRepeatDayMap(repeatingDayMap);


        // Builds a log string only, for example " - wednesday - saturday".
        String dani_po_mapi = "";
        for (int i = 0; i < 7; i++) {
            if (newAlarm.getRepeatDayMap().containsKey(i))
                dani_po_mapi += " - " + newAlarm.getRepeatDayMap().get(i);
        }
            Log.e("alarmTest713", "time: "+time+ "  setAlarm: " + dani_po_mapi + "  isRepeating: " + newAlarm.isRepeating());



        // Turns the "H:mm" time set during saving, together with the repeat days, into a trigger
        // time.
        newAlarm.convertTimeInMS(time, newAlarm.isRepeating(), newAlarm.getRepeatDayMap());

    }

    private void saveAlarmToDataBase(String type, String hour, String min) {
        //values is our object of content value
        String alarmName = type;

        // An empty type is stored under the name "Alarm".
        if (alarmName.isEmpty()) {
            alarmName = "Alarm";
        }
        time = getPickerTime(hour, min);

        ContentValues values = new ContentValues();
        values.put("name", alarmName);
        values.put("tts_string", "ttsEditText.getText().toString()");

        //days in alarm as a string
        daysString = new StringBuilder();
        // Joins up to seven days with commas, then drops the trailing comma. For example,
        // [Wednesday, Saturday] gives "Wednesday,Saturday". An empty list stores "" and
        // is_repeating 0.
        if (!dayArrayList.isEmpty()) {
            for (int i = 0; (i < 7) && i < dayArrayList.size(); i++) {
                daysString.append(dayArrayList.get(i));
                daysString.append(",");
            }
            //daysString delete the last ,
            daysString.deleteCharAt(daysString.length() - 1);
            values.put("alarm_repeat_days", daysString.toString());
            values.put("is_repeating", 1);

        } else {
            values.put("alarm_repeat_days", daysString.toString());
            values.put("is_repeating", 0);
        }

        Log.i(TAG, "saveAlarmToDataBase: " + dayArrayList.size());

        values.put("alarm_ringtone_uri", ringtoneUri);
        values.put("alarm_ringtone_name", setRingtone);
        values.put("time", time);
        values.put("vibrate", 0);
        values.put("alarm_snooze", 0);

        values.put("tts_active", 0);
        values.put("ringtone_active", 0);
        values.put("alarm_active", 1);
        // The type column is always "default". The alarm's own type goes in the name column
        // instead.
        values.put("type", "default");

        // Inserts a new row while editUri is null, and otherwise updates the row at editUri.
        if (editUri == null) {
            // parseId reads the numeric id at the end of the returned row URI.
            Uri row = mActivity.getContentResolver().insert(AlarmContract.AlarmEntry.CONTENT_URI, values);
            // The alarm set next carries its row key and, as its label, the name AlarmReceiver reads.
            newAlarm.setPKeyDB((int) ContentUris.parseId(row));
            newAlarm.setLabel(alarmName);
        } else {
            mActivity.getContentResolver()
                    .update(editUri, values, null, null);
        }

    }

    /**
     * Index matches DAY_OF_WEEK - 1, from Sunday at 0 to Saturday at 6.
     */
    String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Pads only the minute. ("18", "5") gives "18:05", and ("9", "30") gives "9:30".
     */
    private String getPickerTime(String selectedHour, String selectedMinute) {
        //display the alarm time according to the user
        timeBuilder = null;
        timeBuilder = new StringBuilder();
        timeBuilder.append(selectedHour);
        timeBuilder.append(":");
        if (selectedMinute.length() == 1) {
            timeBuilder.append("0").append(selectedMinute);
        } else {
            timeBuilder.append(selectedMinute);
        }

        return timeBuilder.toString();
    }

    private Context getActivityContext() {
        return mActivity;
    }


}
