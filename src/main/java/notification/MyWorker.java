/*
 * Runs as a WorkManager job whose input Data carries a push message's title, body, image_url and
 * deep_link. doWork builds the tap intent and the notification, with a picture when one loads. It
 * then ensures the channel exists and posts under a fixed id, so each new message replaces the one
 * shown before it.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Posts the notification of a push message's data payload: title, body, the picture at image_url
 * when there is one, and a tap that opens deep_link (the app's start when it has none).
 */
public class MyWorker extends Worker {

    private static final String CHANNEL_ID = "deep_link_notif_channel";
    // The data payload's notification; the notification payload's is 0.
    private static final int NOTIFICATION_ID = 1;

    public MyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String title = getInputData().getString("title");
        String deepLink = getInputData().getString("deep_link");

        // With a deep link, the tap opens whatever activity handles that URI through ACTION_VIEW;
        // without one, it opens SplashActivity.
        Intent intent = deepLink != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                : new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is needed because Android 12 and later require every PendingIntent to
        // state its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.iconotif)
                .setContentTitle(title)
                .setContentText(getInputData().getString("body"))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
        // The download runs synchronously, on WorkManager's background thread. An IOException or
        // an undecodable image yields null, and the notification is then posted without a picture.
        Bitmap image = loadImage(getInputData().getString("image_url"));
        if (image != null) {
            builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name, so the channel takes the
        // latest title, or app_name when the title is null.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                title != null ? title : context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        return Result.success();
    }

    private static Bitmap loadImage(String imageUrl) {
        // A null or empty URL returns null without opening any connection.
        if (imageUrl == null || imageUrl.isEmpty()) return null;
        try (InputStream in = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
