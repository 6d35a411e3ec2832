package com.lordavio.notificationframework.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lordavio.notificationframework.data.AlarmContract.AlarmEntry;

import java.io.IOException;

/**
 * Plays, stops and snoozes a fired alarm. Sound and vibration follow the alarm's row
 * (ringtone_active with alarm_ringtone_uri, vibrate).
 */
public class ControlAlarm {

    public static final int SNOOZE_MINUTES = 10;
    private static final long[] VIBRATE_PATTERN = {0, 500, 500, 500};

    private static MediaPlayer player;
    private static Vibrator vibrator;

    public void playAlarm(AlarmConstraints alarm, Context context) throws IOException {
        try (Cursor row = context.getContentResolver().query(rowUri(alarm), null, null, null, null)) {
            if (row == null || !row.moveToFirst()) return;
            if (row.getInt(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_RINGTONE_ACTIVE)) == 1) {
                silence();
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                player.setDataSource(context, Uri.parse(row.getString(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_RINGTONE_URI))));
                player.prepare();
                player.start();
                alarm.isPlayed = true;
            }
            if (row.getInt(row.getColumnIndexOrThrow(AlarmEntry.COLUMN_VIBRATE)) == 1) {
                vibrator = context.getSystemService(Vibrator.class);
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1));
                alarm.isVibrated = true;
            }
        }
    }

    /**
     * Stops the sound, the vibration and a pending snooze. A one-time alarm is done then: it is
     * cancelled and switched off in its row. A repeating alarm comes again on its next repeat day.
     */
    public void stopAlarm(AlarmConstraints alarm, Context context) {
        silence();
        alarm.isPlayed = false;
        alarm.isVibrated = false;
        if (alarm.isRepeating()) {
            alarm.cancelSnooze(context);
            return;
        }
        alarm.cancelAlarm(context, alarm);
        alarm.setToggleOnOff(false);
        ContentValues values = new ContentValues();
        values.put(AlarmEntry.COLUMN_ALARM_ACTIVE, 0);
        context.getContentResolver().update(rowUri(alarm), values, null, null);
    }

    /** Silences the alarm and sets it again SNOOZE_MINUTES from now. */
    public void snoozeAlarm(AlarmConstraints alarm, Context context) {
        silence();
        alarm.snooze(context, SNOOZE_MINUTES);
    }

    private static Uri rowUri(AlarmConstraints alarm) {
        return ContentUris.withAppendedId(AlarmEntry.CONTENT_URI, alarm.getPKeyDB());
    }

    private static void silence() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
