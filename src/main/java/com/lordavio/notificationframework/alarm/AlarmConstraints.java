package com.lordavio.notificationframework.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordavio.notificationframework.data.AlarmProvider;

import java.util.Calendar;
import java.util.TreeMap;

/**
 * One alarm: its row key, type, label (the name it is stored under, which AlarmReceiver branches
 * on), time, repeat days and flags. It travels to AlarmReceiver, StopReceiver and SnoozeReceiver
 * as a Parcelable under "alarm" in the intent's "alarm" bundle.
 *
 * Each alarm has PendingIntent slots with request code pKeyDB * 10 + slot: 0..6 the repeat days
 * (Sunday first, the keys of repeatDayMap), 7 a one-time alarm, 8 a snooze.
 */
public class AlarmConstraints implements Parcelable {

    private static final int ONCE_SLOT = 7;
    private static final int SNOOZE_SLOT = 8;
    private static final int SLOTS = 9;

    private int pKeyDB;
    private String type;
    private String label;
    private String time;
    private boolean repeating;
    private TreeMap<Integer, String> repeatDayMap = new TreeMap<>();
    private boolean toggleOnOff;
    private boolean temp_snooze_active;
    public boolean isPlayed;
    public boolean isVibrated;

    public AlarmConstraints() {
    }

    public int getPKeyDB() { return pKeyDB; }
    public void setPKeyDB(int pKeyDB) { this.pKeyDB = pKeyDB; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public boolean isRepeating() { return repeating; }
    public void setRepeating(boolean repeating) { this.repeating = repeating; }
    public TreeMap<Integer, String> getRepeatDayMap() { return repeatDayMap; }
    public void setRepeatDayMap(TreeMap<Integer, String> repeatDayMap) { this.repeatDayMap = repeatDayMap; }
    public void setToggleOnOff(boolean toggleOnOff) { this.toggleOnOff = toggleOnOff; }
    public void setTemp_snooze_active(boolean temp_snooze_active) { this.temp_snooze_active = temp_snooze_active; }

    /**
     * Sets the alarm with AlarmManager at time ("H:mm"): when repeating, weekly on each day of
     * repeatDayMap from its next occurrence; otherwise once, at the next time the clock shows it.
     */
    public void convertTimeInMS(String time, boolean repeating, TreeMap<Integer, String> repeatDayMap) {
        this.time = time;
        this.repeating = repeating;
        this.repeatDayMap = repeatDayMap;
        Context context = AlarmProvider.appContext();
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        Calendar now = Calendar.getInstance();
        if (repeating) {
            for (int day : repeatDayMap.keySet()) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(now, time, day),
                        AlarmManager.INTERVAL_DAY * 7, pendingIntent(context, day));
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime(now, time, -1), pendingIntent(context, ONCE_SLOT));
        }
    }

    /**
     * The first moment after now at time ("H:mm") on the given day (0 Sunday .. 6 Saturday), or on
     * any day when day is -1.
     */
    static long nextTime(Calendar now, String time, int day) {
        String[] hourMinute = time.split(":");
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (day >= 0) {
            next.add(Calendar.DAY_OF_MONTH, (day - (now.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7);
        }
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, day >= 0 ? 7 : 1);
        }
        return next.getTimeInMillis();
    }

    /** Sets this alarm once more, minutes from now, beside its own schedule. */
    public void snooze(Context context, int minutes) {
        temp_snooze_active = true;
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + minutes * 60_000L, pendingIntent(context, SNOOZE_SLOT));
    }

    /** Cancels every alarm that is set for the given alarm, its snooze included. */
    public void cancelAlarm(Context context, AlarmConstraints alarm) {
        for (int slot = 0; slot < SLOTS; slot++) {
            alarm.cancelSlot(context, slot);
        }
    }

    void cancelSnooze(Context context) {
        cancelSlot(context, SNOOZE_SLOT);
    }

    private void cancelSlot(Context context, int slot) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pKeyDB * 10 + slot,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            context.getSystemService(AlarmManager.class).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private PendingIntent pendingIntent(Context context, int slot) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm", this);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm", bundle);
        return PendingIntent.getBroadcast(context, pKeyDB * 10 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected AlarmConstraints(Parcel in) {
        pKeyDB = in.readInt();
        type = in.readString();
        label = in.readString();
        time = in.readString();
        repeating = in.readInt() == 1;
        for (int n = in.readInt(); n > 0; n--) {
            repeatDayMap.put(in.readInt(), in.readString());
        }
        toggleOnOff = in.readInt() == 1;
        temp_snooze_active = in.readInt() == 1;
        isPlayed = in.readInt() == 1;
        isVibrated = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pKeyDB);
        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(time);
        dest.writeInt(repeating ? 1 : 0);
        dest.writeInt(repeatDayMap.size());
        for (java.util.Map.Entry<Integer, String> day : repeatDayMap.entrySet()) {
            dest.writeInt(day.getKey());
            dest.writeString(day.getValue());
        }
        dest.writeInt(toggleOnOff ? 1 : 0);
        dest.writeInt(temp_snooze_active ? 1 : 0);
        dest.writeInt(isPlayed ? 1 : 0);
        dest.writeInt(isVibrated ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmConstraints> CREATOR = new Creator<AlarmConstraints>() {
        @Override
        public AlarmConstraints createFromParcel(Parcel in) {
            return new AlarmConstraints(in);
        }

        @Override
        public AlarmConstraints[] newArray(int size) {
            return new AlarmConstraints[size];
        }
    };
}
