/*
 * Builds and posts a local notification whenever this receiver gets a broadcast, choosing its text
 * and picture from the notifType extra. onReceive picks a body from the R.array.notifications
 * string array and a drawable name, then hands them to one of three builder methods,
 * getNotification, getNotification2 or getNotification3. The choice depends on the saved layout
 * preference returned by getNotifType. The builders depend on the mContext and notifManager fields
 * that onReceive sets first, so they are meant to run only from within onReceive. After posting,
 * it collects the body, index, time and device locale into a map and passes it to callFlurry with
 * an event name that depends on the type.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NotifReceiver extends BroadcastReceiver {

    /**
     * Filled lazily in onReceive; all three builder methods call getNotificationChannel on it, so
     * they need onReceive to have set it first.
     */
    private NotificationManager notifManager;
    /**
     * Assigned at the start of each onReceive; the builders and getNotifType read resources and
     * preferences through this field, not their ctx parameter.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Resources res = context.getResources();
        String[] array_notifications = res.getStringArray(R.array.notifications);
        String body = "";
        // Prefixing "" turns a missing extra into the text "null", so notifType is never null and
        // the equalsIgnoreCase checks cannot throw; an absent type lands in the final else branch.
        String notifType = ""+intent.getStringExtra("notifType");
        Log.e("1ALARMnotifType",notifType);

        String unlockTime = "";
        try {
            // Stays null when the extra is absent; each later use checks for both null and empty.
            unlockTime = intent.getStringExtra("unlockNotif");
        }catch (Throwable T){}

        SharedPreferences playerPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs",Context.MODE_PRIVATE);
        // Defaults to 7 when the key has never been saved.
        int daysLeft = playerPrefs.getInt("daysLeft",7);
        int random = 0;
        // Default picture name, kept by the two unlock types; the rew and random branches replace
        // it.
        String notif_img = "special_reward_notif_img";


        if(notifType.equalsIgnoreCase("unlock_one")){
            // nextInt(3)+6 yields 6, 7 or 8. If the array has fewer entries, the index exception
            // falls back to entry 0 while random keeps its 6–8 value, so the posting logic still
            // treats it as an unlock notification.
            random = new Random().nextInt(3) + 6;
            try {
                body = array_notifications[random];
            }catch (Throwable T){
                body = array_notifications[0];
            }
            Log.e("unlockNotification", "onReceive: unlock one");

        }
        else if(notifType.equalsIgnoreCase("unlock_one_every_day")){

            random = new Random().nextInt(3) + 6;
            try {
                body = array_notifications[random];
            }catch (Throwable T){
                body = array_notifications[0];
            }
        }
        else if(notifType.equalsIgnoreCase("rew")){
            // Yields 3, 4 or 5 with no fallback, so this branch needs the array to hold at least
            // six entries.
            random = new Random().nextInt(3)+3;
            body = array_notifications[random];
            // Builds a drawable name from the saved day count, e.g. daysLeft 3 gives "_3", which
            // the builders resolve with getIdentifier.
            notif_img = "_"+daysLeft;
            Log.e("dailybonustest",""+daysLeft);
            Log.e("2ALARM - NotifReceiver", body);
            Log.e("3ALARM - NotifReceiver", "OK  REW!");

        } else {
            // Yields 1, 2 or 3, mapped below to array indexes 0, 1 or 2; random is reassigned to
            // the index so not_id and the logged id match the chosen body's position.
            random = new Random().nextInt(3) + 1;
            Log.e("4ALARM - NotifReceiver", "RN NOTIF!  "+random);
            if (random == 1) {
                body = array_notifications[0];
                notif_img = "default_notif_img";
                random = 0;

            } else if (random == 2) {
                body = array_notifications[1];
                notif_img = "default_notif_img";
                random = 1;

            } else if (random == 3) {
                body = array_notifications[2];
                notif_img = "default_notif_img";
                random = 2;

            } else {
                body = array_notifications[0];
                notif_img = "default_notif_img";
                random = 0;

            }
        }

        Log.e("ALARMNotifReceiver", ""+random);

        Intent transitionIntent = new Intent(context, UnityPlayerActivity.class);
        // not_id is the index of the chosen body: 0–2 for random messages, 3–5 for rew, 6–8 for
        // the unlock types.
        transitionIntent.putExtra("not_id",random);


        try {
            // The time extra is forwarded only for the two unlock types and only when non-empty.
            if (notifType.equalsIgnoreCase("unlock_one") && unlockTime != null && !unlockTime.equals("")) {
                transitionIntent.putExtra("not_tm", unlockTime);
            }
        }catch (Throwable T){}

        try {
            if (notifType.equalsIgnoreCase("unlock_one_every_day") && unlockTime != null && !unlockTime.equals("")) {
                transitionIntent.putExtra("not_tm", unlockTime);
            }
        }catch (Throwable T){}


        // SINGLE_TOP together with CLEAR_TOP reuses a running UnityPlayerActivity, which receives
        // this intent through onNewIntent instead of being recreated.
        transitionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means each alarm overwrites the extras of the
        // single pending intent. A still-visible older notification therefore opens with the
        // newest not_id and not_tm.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, transitionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);




        if (notifManager == null)
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;
        // Returns -1 when the preference is unset; any value other than 0, 1 or 2 makes onReceive
        // return without posting anything or calling callFlurry.
        int typeNotify = getNotifType();
        // Any throwable raised while building also ends onReceive silently, with no notification
        // and no callFlurry call.
        try {
            if (typeNotify == 0)
                builder = getNotification(mContext, "gc_channel", body, "GC channel", notif_img, contentIntent);
            else if (typeNotify == 1)
                builder = getNotification2(mContext, "gc_channel", body, "GC channel", notif_img, contentIntent);
            else if (typeNotify == 2)
                builder = getNotification3(mContext, "gc_channel", body, "GC channel", contentIntent);
            else
                return;
        }catch (Throwable e){
            return;
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Applied after the layout choice so all three builders get the default notification
        // sound.
        builder.setSound(defaultSoundUri);

        Notification _notification = builder.build();

        SharedPreferences saveData = mContext.getSharedPreferences(mContext.getPackageName() + ".v2.playerprefs",Context.MODE_PRIVATE);
        // Defaults to 5 when unset, so unlock notifications keep appearing until a saved count of
        // zero or less is stored.
        int stillLockedWeapons = saveData.getInt("StillLockedWeapons",5);

        // Only the unlock types reach 6 or more. They share the fixed id 100031, so each replaces
        // the previous unlock notification; when no locked weapons remain, nothing is posted, yet
        // callFlurry below still runs.
        if(random >= 6){
            if(stillLockedWeapons > 0){
                notifManager.notify(100031, _notification);
            }
        }else{
            if(notifType.equalsIgnoreCase("rew")){
                // rew and the random messages use separate ids from UnityPlayerActivity, so a
                // daily-reward notification and a random one can be visible together, each
                // replacing only its own kind.
                notifManager.notify(UnityPlayerActivity._notifID_rew, _notification);
            }else {
                notifManager.notify(UnityPlayerActivity._notifID, _notification);
            }
        }



        // "hh:mm a" is a 12-hour clock with a marker, e.g. "09:05 PM", formatted in the default
        // locale.
        String strDate = new SimpleDateFormat("hh:mm a").format(Calendar.getInstance().getTime());
        // Read from Resources.getSystem(), so this is the device-wide locale rather than any
        // per-app configuration.
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        String country = Resources.getSystem().getConfiguration().locale.getCountry();

        Map<String,String> map = new HashMap<>();
        map.put("language",language);
        map.put("country",country);
        map.put("notif",body);
        map.put("time",strDate);
        map.put("id",""+random);


        // For unlock types the time is appended to the event name, e.g. unlockTime "3" gives
        // "notificationShow3"; every other case, including unlock types without a time, uses the
        // plain name.
        if(notifType.equalsIgnoreCase("unlock_one") && unlockTime != null && !unlockTime.equals("")){
            callFlurry("notificationShow"+unlockTime,map);
        }
        else if(notifType.equalsIgnoreCase("unlock_one_every_day") && unlockTime != null && !unlockTime.equals("")){
            callFlurry("notificationShow"+unlockTime,map);
        }
        else{
            callFlurry("notificationShow",map);
        }

    }

    /**
     * Big-picture layout: the drawable named by image is resolved through getIdentifier, which
     * gives 0 when no drawable has that name. That id is decoded into the expanded picture, with
     * notif_icon as the large icon.
     */
    public NotificationCompat.Builder getNotification(Context ctx, String CHANNEL_ID, String message,
                                                      String channel_name, String image, PendingIntent mainIntent) {
        int imageResId = mContext.getResources().getIdentifier(image, "drawable", mContext.getPackageName());
        Bitmap myimage = BitmapFactory.decodeResource(mContext.getResources(), imageResId);
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notif_icon);

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification2);
        remoteViews.setTextViewText(R.id.content_text, message);

        String time = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        String appName = mContext.getResources().getString(R.string.gardaVan);
        SpannableString spanString = new SpannableString(appName+"   "+time);
        int myColor = mContext.getResources().getColor(R.color.notif_color);
        // The two spans split the title text: for appName "Abc" and time "9:05 PM", the string is
        // 13 chars, the colored span covers 0–3 and the plain span covers 3–13, the three spaces
        // plus the time.
        spanString.setSpan(new TextAppearanceSpan(mContext,R.style.notif2Style,myColor),0,appName.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new TextAppearanceSpan(mContext,R.style.notif2Style), appName.length(), appName.length() + time.length()+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        remoteViews.setTextViewText(R.id.content_title, spanString);
        remoteViews.setImageViewResource(R.id.big_icon, imageResId);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // The channel is created only when absent. All three builders share the id "gc_channel",
        // so the importance chosen by whichever builder ran first stays in effect, and later
        // builders' importance values are never applied.
        if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_name, importance);

            channel.enableVibration(true);
            notifManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(message)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(myimage)
                        .bigLargeIcon(icon))
                .setColor(ContextCompat.getColor(ctx, R.color.notif_color))
                .setContentTitle(ctx.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(mainIntent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;

    }

    /**
     * Custom-view layout: the expanded view uses view_expanded_notification2 and the collapsed
     * view uses view_collapsed_notification2, both showing the message and the resolved picture.
     * The system picks between them by expansion state.
     */
    public NotificationCompat.Builder getNotification2(Context ctx, String CHANNEL_ID, String message,
                                                      String channel_name, String image, PendingIntent mainIntent) {
        int imageResId = mContext.getResources().getIdentifier(image, "drawable", mContext.getPackageName());
        Bitmap myimage = BitmapFactory.decodeResource(mContext.getResources(), imageResId);
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notif_icon);

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.view_expanded_notification2);
        remoteViews.setTextViewText(R.id.content_text, message);

        String time = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        String appName = mContext.getResources().getString(R.string.gardaVan);
        SpannableString spanString = new SpannableString(appName+"   "+time);
        int myColor = mContext.getResources().getColor(R.color.notif_color);
        spanString.setSpan(new TextAppearanceSpan(mContext,R.style.notif2Style,myColor),0,appName.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new TextAppearanceSpan(mContext,R.style.notif2Style), appName.length(), appName.length() + time.length()+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        remoteViews.setImageViewResource(R.id.big_icon, imageResId);

        RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification2);
        contentViews.setTextViewText(R.id.content_text, message);
        contentViews.setImageViewResource(R.id.big_icon, imageResId);

        // Default importance here takes effect only if this builder is the first to create
        // "gc_channel".
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_name, importance);

            channel.enableVibration(true);
            notifManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(message)
                .setCustomBigContentView(remoteViews)
                .setCustomContentView(contentViews)
                .setColor(ContextCompat.getColor(ctx, R.color.notif_color))
                .setContentTitle(ctx.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(mainIntent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;

    }

    /**
     * Reads notifPosition from the RATE_MANAGER_DATA preferences, returning -1 when it was never
     * stored; 0, 1 and 2 select the three layouts in onReceive.
     */
    private int getNotifType(){
        SharedPreferences savePreferences = mContext.getSharedPreferences("RATE_MANAGER_DATA", Context.MODE_PRIVATE);
        int notifType;

        if(savePreferences != null)
            notifType = savePreferences.getInt("notifPosition",-1);
        else
            notifType = -1;


        return notifType;
    }


    /**
     * Compact layout with only a collapsed custom view showing the app name and message. It takes
     * no picture parameter, so the notif_img chosen in onReceive has no effect for this type.
     */
    public NotificationCompat.Builder getNotification3(Context ctx, String CHANNEL_ID, String message,
                                                       String channel_name, PendingIntent mainIntent) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.view_collapsed_notification);
        remoteViews.setTextViewText(R.id.content_text, message);
        String time = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        String appName = mContext.getResources().getString(R.string.app_name);
        remoteViews.setTextViewText(R.id.content_title, appName);


        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_name, importance);

            channel.enableVibration(true);
            notifManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.iconotif)
                .setTicker(message)
                .setCustomContentView(remoteViews)
                .setColor(ContextCompat.getColor(ctx, R.color.notif_color))
                .setContentText(message)
                .setContentIntent(mainIntent)
                .setVibrate(new long[]{100, 100, 100, 200, 100, 500})
                .setLights(Color.RED,500,500);

        return builder;

    }

    /**
     * The body runs on a background thread through AsyncTask.execute, so the preference read
     * inside it happens off the broadcast thread, after onReceive may have returned.
     */
    public void callFlurry(String eventName,Map<String,String> map){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            String typeNotif = eventName;


            // The layout type is read again at run time, so the suffix reflects the preference as
            // stored then, which matches the posted layout unless the value changed in between.
            int notifType = getNotifType();

            // the event name gets a suffix for the notification layout type
            if (notifType == 0)
                typeNotif += "ex";
            else if (notifType == 1)
                typeNotif += "yt";
            else if (notifType == 2)
                typeNotif += "hl";
            }
        });
    }

}
