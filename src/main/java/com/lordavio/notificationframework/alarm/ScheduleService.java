package com.lordavio.notificationframework.alarm;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.lordavio.notificationframework.data.AlarmContract.AlarmEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Sets every stored alarm that is switched on, each under its row key, so that setting them again
 * replaces the alarms already set. A row's name comes back as the alarm's label.
 */
public class ScheduleService extends Service {

    // Sunday first, as the stored day names and the keys of repeatDayMap.
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try (Cursor row = getContentResolver().query(AlarmEntry.CONTENT_URI, null,
                AlarmEntry.COLUMN_ALARM_ACTIVE + "=?", new String[]{"1"}, null)) {
            while (row != null && row.moveToNext()) {
                AlarmConstraints alarm = new AlarmConstraints();
                alarm.setPKeyDB(row.getInt(row.getColumnIndexOrThrow(AlarmEntry._ID)));
                alarm.setLabel(row.getString(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_NAME)));
                alarm.setType(row.getString(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_TYPE)));
                alarm.setToggleOnOff(true);
                List<String> stored = Arrays.asList(row.getString(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_REPEAT_DAYS)).split(","));
                TreeMap<Integer, String> days = new TreeMap<>();
                for (int i = 0; i < DAYS.length; i++) {
                    if (stored.contains(DAYS[i])) days.put(i, DAYS[i].toLowerCase(Locale.ROOT));
                }
                alarm.convertTimeInMS(row.getString(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_TIME)),
                        row.getInt(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_IS_REPEATING)) == 1, days);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
