package com.lordavio.notificationframework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordavio.notificationframework.alarm.AlarmConstraints;
import com.lordavio.notificationframework.alarm.ControlAlarm;

/** Receives the "stop alarm" broadcast and stops the alarm in its "alarm" bundle. */
public class StopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmConstraints alarm = intent.getBundleExtra("alarm").getParcelable("alarm");
        new ControlAlarm().stopAlarm(alarm, context);
    }
}
