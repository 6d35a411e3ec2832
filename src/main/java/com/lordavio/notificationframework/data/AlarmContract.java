package com.lordavio.notificationframework.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The alarm table that NotificationManager writes through {@link AlarmProvider} and that
 * ScheduleService reads back. One row per alarm; the row key is {@link AlarmEntry#_ID}.
 */
public final class AlarmContract {

    public static final String CONTENT_AUTHORITY = "com.gardavan.gunsweaponsimulator.alarms";
    public static final String PATH_ALARMS = "alarms";

    private AlarmContract() {}

    public static final class AlarmEntry implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + PATH_ALARMS);

        public static final String TABLE_NAME = "alarms";

        // The alarm's name, which comes back as its label: "default", "daily_reward", "2h", ...
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TTS_STRING = "tts_string";
        // Day names joined with commas, for example "Wednesday,Saturday".
        public static final String COLUMN_REPEAT_DAYS = "alarm_repeat_days";
        public static final String COLUMN_IS_REPEATING = "is_repeating";
        public static final String COLUMN_RINGTONE_URI = "alarm_ringtone_uri";
        public static final String COLUMN_RINGTONE_NAME = "alarm_ringtone_name";
        // "H:mm", for example "18:50".
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_VIBRATE = "vibrate";
        public static final String COLUMN_SNOOZE = "alarm_snooze";
        public static final String COLUMN_TTS_ACTIVE = "tts_active";
        public static final String COLUMN_RINGTONE_ACTIVE = "ringtone_active";
        public static final String COLUMN_ALARM_ACTIVE = "alarm_active";
        public static final String COLUMN_TYPE = "type";
    }
}
