/*
 * Turns a scheduled alarm broadcast into a posted notification. onReceive takes a CPU wake lock
 * from AlarmWakeLock and unpacks the AlarmConstraints from the intent's "alarm" bundle. It then
 * asks the framework NotificationManager for the text, image and position tied to the alarm's
 * label. The framework's layout type picks one of three builders, which share the channel setup,
 * the stop-on-dismiss intent and the receiver's mContext and notifManager fields, so onReceive
 * must set those before any builder runs. After posting, it hands an event name to callFlurry,
 * starts ControlAlarm playback and releases the wake lock; the exits on builder failure, unknown
 * layout type or missing notification data release it as well.
 */
package com.lordavio.notificationframework.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;
import com.lordavio.notificationframework.receiver.SnoozeReceiver;
import com.lordavio.notificationframework.receiver.StopReceiver;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Instance fields carry state from onReceive into the builder methods and into the background task
 * in callFlurry, so those methods depend on onReceive having run on this instance first.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private PowerManager powerManager;
    private static final String TAG = "AlarmReceiver";
    /**
     * Set from onReceive's context; the builders, getNotifType and callFlurry's background task
     * all read this field rather than a parameter, so it must be assigned before any of them runs.
     */
    private Context mContext;
    /**
     * Fetched lazily in onReceive before any builder is called; every builder dereferences it to
     * look up or create the channel.
     */
    private NotificationManager notifManager;
    private RemoteViews largeRemoteViews;


    private RemoteViews smallRemoteView;

    String notifikacijaTip;


    /**
     * Runs the whole alarm-to-notification path on the broadcast thread: unpack the alarm, build
     * the intents, post, report, start playback, release the wake lock.
     */
    @Override

    public void onReceive(final Context context, Intent intent) {

        try {
            // Keeps the CPU awake for the whole handling; a failed acquire is only printed and
            // handling goes on without it.
            AlarmWakeLock.acquireCpu(context);
            Log.e(TAG,"onReceive: wakelock acquired");
        } catch (Exception e) {
            e.printStackTrace();
        }



        Log.e("FlurryTest","test!!!!!!!!!");

        Log.e("AlarmReceiverTest135", "Intent received");
        Log.e(TAG, "Intent received");

        // daysLeft is read from the player prefs file named after the package, falling back to 7,
        // and in this method it is only logged.
        SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        int daysLeft = mPrefs.getInt("daysLeft", 7);
        Log.e("alarmTest713", "Intent received daily image id: "+ daysLeft );





        // The alarm arrives as a Parcelable nested in a Bundle, with the key "alarm" at both
        // levels; the stop, snooze, tap and delete intents below pass it on in the same shape.
        AlarmConstraints alarmConstraints = intent.getBundleExtra("alarm").getParcelable("alarm");

        String alarmType;
        String alarmName = alarmConstraints.getType();

        Log.e("alarmTest713", "Intent received alarm name: "+ alarmName +"   ---"+ alarmConstraints.getLabel());


        // the label is used as the alarm type, empty when missing
        if (!(alarmConstraints.getLabel() == null))
            alarmType = alarmConstraints.getLabel();

        else
            alarmType = "";

        Log.e("AlarmReceiverType", "Intent received type 159: " + alarmType);

        // Playback and vibration flags are cleared before the object is wrapped in a fresh bundle,
        // so every receiver that later gets this bundle sees the alarm as not yet played or
        // vibrated.
        alarmConstraints.isPlayed = false;
        alarmConstraints.isVibrated = false;
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm", alarmConstraints);

        // Checked on the rebuilt bundle; a return here happens before any intent or notification
        // is built.
        if (bundle.getParcelable("alarm") == null) {
            // this means the alarm extra has not been provided correctly.
            Log.i("receiver", "bundle and intent extra is null");
            return;
        }

        Log.i("receiver", "found the bundle and intent extra with value");
        ControlAlarm controlAlarm = new ControlAlarm();


        // Stop and snooze both use request code 0 but differ in component and action, so they
        // resolve to two separate PendingIntents; FLAG_UPDATE_CURRENT swaps an existing one's
        // extras for this bundle.
        Intent stopIntent = new Intent(context, StopReceiver.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stopIntent.putExtra("alarm", bundle);
        stopIntent.setAction("stop alarm");

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent snoozeIntent = new Intent(context, SnoozeReceiver.class);
        snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        snoozeIntent.putExtra("alarm", bundle);
        snoozeIntent.setAction("snooze alarm");
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(null, "stop alarm", stopPendingIntent).build();
        NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(null, "snooze alarm", snoozePendingIntent).build();


        // Assigned before the builders and callFlurry, which read this field instead of their
        // context parameter.
        mContext = context;

        // initNotifData decides whether there is anything to show for this label; when it returns
        // false, the else branch only releases the wake lock. On success, the three getters read
        // the data it prepared, so they must come after it.
        if( com.lordavio.notificationframework.NotificationManager.initNotifData(context,alarmType))
        {
            int notif_id= com.lordavio.notificationframework.NotificationManager.getNotifPosition();
            String notif_image= com.lordavio.notificationframework.NotificationManager.getNotifImage();
            String notif_text= com.lordavio.notificationframework.NotificationManager.getNotifText();

            Intent tapIntent;
            tapIntent = new Intent(context, UnityPlayerActivity.class);
            tapIntent.putExtra("not_id",notif_id);
            tapIntent.putExtra("from_alarm", true);
            tapIntent.putExtra("notif_type",alarmType);
            tapIntent.putExtra("alarm", bundle);

            // CLEAR_TOP with SINGLE_TOP brings an already running UnityPlayerActivity forward and
            // hands it the new extras instead of stacking a second copy.
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extras don't count when PendingIntents are matched, so the request code follows the
        // alarm label. UPDATE_CURRENT gives a repeat of the same label this alarm's extras.
        // ONE_SHOT lets the tap fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                alarmType.hashCode(),
                tapIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );


        // Looked up once per instance and kept in the field because the builders read notifManager
        // directly.
        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The layout type selects the builder below: 0 uses the first layout pair with the image
        // only when expanded, 1 uses the second pair with the image in both views, and 2 uses the
        // collapsed layout alone. Any other value posts nothing.
        int layoutType= com.lordavio.notificationframework.NotificationManager.getNotifType(mContext);
        Log.e("alarmTest713", "notif res. image: "+notif_image+"  -  title: GC channel" +"  -  notify: "+notif_text+"  -  position: "+notif_id);




            // the notification id is offset per alarm label
            if(layoutType == 0) {
                NotificationCompat.Builder builder;
                // Any Throwable from building releases the wake lock and ends handling without
                // posting, reporting or playback.
                try {
                    builder = getNotification(mContext, "gc_channel", notif_text, "GC channel", notif_image, contentIntent, bundle);
                } catch (Throwable e) {
                    releaseCpuWakeLock();
                    return;
                }
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Notification notification = builder.build();

                // Worked ids: "default" gives 100102, "daily_reward" 100103, "2h" 100104,
                // "every_day_unlock" 100105, and any other label, including an empty one, stays at
                // 100101. A repeat of the same label replaces its earlier notification instead of
                // adding one. alarmType is never null here, which the string switch needs.
                int notifId = 100101;
                switch (alarmType){
                    case "default":
                        notifId+=1;
                        break;
                    case "every_day_unlock":
                        notifId+=4;
                        break;
                    case "2h":
                        notifId+=3;
                        break;
                    case "daily_reward":
                        notifId+=2;
                        break;
                }


                notifManager.notify(notifId, notification);




            } else if(layoutType==1) {
                NotificationCompat.Builder builder;
                try {
                    builder = getNotification2(mContext, "gc_channel", notif_text, "GC channel", notif_image, contentIntent, bundle);
                } catch (Throwable e) {
                    releaseCpuWakeLock();
                    return;
                }
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Notification notification = builder.build();

                // Same id table as the layout 0 branch, so a label keeps one id whichever layout
                // posts it.
                int notifId = 100101;
                switch (alarmType){
                    case "default":
                        notifId+=1;
                        break;
                    case "every_day_unlock":
                        notifId+=4;
                        break;
                    case "2h":
                        notifId+=3;
                        break;
                    case "daily_reward":
                        notifId+=2;
                        break;
                }

                notifManager.notify(notifId, notification);



            } else if(layoutType==2) {
                NotificationCompat.Builder builder;
                try {
                    builder = getNotification3(mContext, "gc_channel", notif_text, "GC channel", contentIntent, bundle);
                } catch (Throwable e) {
                    releaseCpuWakeLock();
                    return;
                }
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Notification notification = builder.build();

                // Same id table again, so switching layout type still replaces the label's
                // previous notification.
                int notifId = 100101;
                switch (alarmType){
                    case "default":
                        notifId+=1;
                        break;
                    case "every_day_unlock":
                        notifId+=4;
                        break;
                    case "2h":
                        notifId+=3;
                        break;
                    case "daily_reward":
                        notifId+=2;
                        break;
                }
                notifManager.notify(notifId, notification);


            } else {
                // Unknown layout types post nothing and skip the report and playback steps below.
                releaseCpuWakeLock();
                return;
            }


            // The default locale is used.
            Format formatter = new SimpleDateFormat("hh:mm a");
            // The pattern gives 12-hour time with a day-half marker; for example 19:05 formats as
            // 07:05 PM.
            String time = formatter.format(Calendar.getInstance().getTime());
            // Resources.getSystem() gives the device's system configuration rather than the app's,
            // so these are the system locale's language and country.
            String language = Resources.getSystem().getConfiguration().locale.getLanguage();
            String country =  Resources.getSystem().getConfiguration().locale.getCountry();
            Map<String, String> confirmationParams = new HashMap<>();
            confirmationParams.put("language", language);
            confirmationParams.put("country", country);
            confirmationParams.put("notif", notif_text);
            confirmationParams.put("time", time);
            confirmationParams.put("id",""+notif_id);
        // The event name embeds the label; for example label 2h gives "_new_NotifShow_2h_" before
        // callFlurry adds its layout suffix.
        callFlurry("_new_NotifShow_" + alarmType + "_", confirmationParams);

        try {
            // Playback gets the application context, which outlives this receiver call; an
            // IOException is printed and handling still goes on to release the wake lock.
            controlAlarm.playAlarm(alarmConstraints, context.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

            try {
                AlarmWakeLock.releaseCpu();
                Log.e(TAG,"onReceive: wakelock released");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            releaseCpuWakeLock();
        }
    }

    /**
     * Release failures are swallowed so that each exit path can call this without its own try
     * block.
     */
    private void releaseCpuWakeLock() {
        try {
            AlarmWakeLock.releaseCpu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same component, action and request code 0 as the stop intent in onReceive, so both
     * resolve to one PendingIntent whose extras UPDATE_CURRENT sets to this bundle. Swiping the
     * notification away therefore sends the same stop broadcast as the stop action.
     */
    private PendingIntent createOnDismissedIntent(Context context, Bundle bundle) {
        Intent stopIntent = new Intent(context, StopReceiver.class);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stopIntent.putExtra("alarm", bundle);
        stopIntent.setAction("stop alarm");
        return PendingIntent.getBroadcast(context, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Layout 0 builder: the collapsed view shows the text under the app name, and the expanded
     * view shows the text with the drawable named by resource. It reads mContext and notifManager,
     * so it needs onReceive's setup.
     */
    public NotificationCompat.Builder getNotification(Context context, String channelId, String notify, String title, String resource, PendingIntent intent, Bundle bundle) {

        NotificationCompat.Builder builder;



        RemoteViews smallRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification);
        smallRemoteView.setTextViewText(R.id.content_text, notify);
        String dateTime = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        String appName = mContext.getResources().getString(R.string.app_name);
        smallRemoteView.setTextViewText(R.id.content_title, appName);

        // getIdentifier resolves the drawable by name at runtime and returns 0 when no drawable
        // has that name.
        int myImageId = mContext.getResources().getIdentifier(resource, "drawable", mContext.getPackageName());
        RemoteViews bigRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.view_expanded_notification);
        bigRemoteView.setTextViewText(R.id.content_text, notify);
        bigRemoteView.setImageViewResource(R.id.notification_img, myImageId);

        // The channel is created only when missing; later calls reuse it, and on Android 8 and up
        // its settings, fixed at creation, govern every notification posted to it.
        if (notifManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notifManager.createNotificationChannel(notificationChannel);
        }
        // The vibration pattern alternates wait and buzz in milliseconds: wait 100, buzz 100, wait
        // 100, buzz 200, wait 100, buzz 500. The light blinks red 500 ms on, 500 ms off.
        builder = new NotificationCompat.Builder(context, channelId)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(notify)
                .setDeleteIntent(createOnDismissedIntent(mContext,bundle))
                .setCustomContentView(smallRemoteView)
                .setCustomBigContentView(bigRemoteView)
                .setColor(ContextCompat.getColor(context, R.color.notif_color))
                .setContentText(notify)
                .setContentIntent(intent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;
    }

    /**
     * Layout 1 builder: the second layout pair shows the same drawable in both the collapsed and
     * expanded views, and the app name is also set as the standard content title.
     */
    public NotificationCompat.Builder getNotification2(Context context, String channelId, String notify, String title, String resource, PendingIntent intent, Bundle bundle) {

        NotificationCompat.Builder builder;
        // Resolved once and reused for both views, so a missing drawable affects both views alike.
        int myImageId = mContext.getResources().getIdentifier(resource, "drawable", mContext.getPackageName());
        RemoteViews bigRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.view_expanded_notification2);
        bigRemoteView.setTextViewText(R.id.content_text, notify);
        bigRemoteView.setImageViewResource(R.id.big_icon, myImageId);

        RemoteViews smallRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification2);
        smallRemoteView.setTextViewText(R.id.content_text, notify);
        smallRemoteView.setImageViewResource(R.id.big_icon, myImageId);

        if (notifManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notifManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, channelId)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(notify)
                .setDeleteIntent(createOnDismissedIntent(mContext,bundle))
                .setCustomBigContentView(bigRemoteView)
                .setCustomContentView(smallRemoteView)
                .setColor(ContextCompat.getColor(context, R.color.notif_color))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(notify)
                .setContentIntent(intent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;
    }


    /**
     * Layout 2 builder: only the collapsed custom view with the text and app name, so there is no
     * image parameter and no expanded view.
     */
    public NotificationCompat.Builder getNotification3(Context context, String channelId, String notify, String title, PendingIntent intent, Bundle bundle) {

        NotificationCompat.Builder builder;



        RemoteViews smallRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification);
        smallRemoteView.setTextViewText(R.id.content_text, notify);
        String dateTime = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        String appName = mContext.getResources().getString(R.string.app_name);
        smallRemoteView.setTextViewText(R.id.content_title, appName);


        if (notifManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notifManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, channelId)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(notify)
                .setDeleteIntent(createOnDismissedIntent(mContext,bundle))
                .setCustomContentView(smallRemoteView)

                .setColor(ContextCompat.getColor(context, R.color.notif_color))
                .setContentText(notify)
                .setContentIntent(intent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;
    }


    /**
     * Runs on AsyncTask's shared background executor, so onReceive does not wait for it. The task
     * reads the layout type again through mContext and appends a per-type suffix; for a type
     * outside 0 to 2 it returns without logging. For example, type 1 with label 2h logs
     * "_new_NotifShow_2h_yt".
     */
    public void callFlurry(final String eventName, final Map<String, String> confirmationParams){
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                String event = eventName;
                int n= com.lordavio.notificationframework.NotificationManager.getNotifType(mContext);
                // the event name gets a suffix for the notification layout type
                if(n==0) {
                    event +="hlex";
                }else if(n==1) {
                    event +="yt";
                }else if(n==2) {
                    event +="hl";
                }else {
                    return;
                }
                Log.e("FlurryTest",event);


            }
        });
    }


}
