/*
 * Handles incoming Firebase Cloud Messaging messages by reacting separately to the two parts a
 * message may carry. A data payload has its title, body, image_url and deep_link fields copied
 * into WorkManager input and is handed to a one-time work request for MyWorker, so that handling
 * runs outside this callback. A notification payload that has both a title and a body is shown at
 * once through sendNotification, which posts a system notification that opens SplashActivity. A
 * message carrying both parts goes down both paths.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gardavan.gunsweaponsimulator.R;
import com.gardavan.gunsweaponsimulator.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Every notification posted by sendNotification uses this one channel id; the channel is
     * created again under it on each call.
     */
    private static final String CHANNEL_ID = "deep_link_notif_channel";  // имя канала уведомлений

    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Проверяем, содержит ли сообщение данные
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Создаем WorkRequest для отложенной обработки задачи
            Data inputData = new Data.Builder()
                    .putString("title", remoteMessage.getData().get("title"))
                    .putString("body", remoteMessage.getData().get("body"))
                    .putString("image_url", remoteMessage.getData().get("image_url"))
                    .putString("deep_link", remoteMessage.getData().get("deep_link"))
                    .build();

            // No constraints or initial delay are set, so WorkManager may start the work as soon
            // as it is enqueued.
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
                    .setInputData(inputData)
                    .build();

            // Отправляем WorkRequest на обработку
            WorkManager.getInstance(this).enqueue(myWorkRequest);

        }

        // Проверяем, содержит ли сообщение уведомление
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            // Both fields are required; a notification payload missing either one is logged above
            // but never displayed.
            if(title != null && body != null){
                sendNotification(title,body);
            }

        }
    }

    // Создаем и показываем уведомление
    private void sendNotification(String title, String body) {

        // With FLAG_ACTIVITY_CLEAR_TOP, a SplashActivity already in the task has the activities
        // above it removed instead of a second copy being stacked on top.
        android.content.Intent intent = new android.content.Intent(this, SplashActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no extras, made immutable so the system cannot change the intent
        // when it fires.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.iconotif)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Создание канала уведомлений
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);

        // Включаем вибрацию
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);

        // The fixed id 0 means each new message replaces whatever notification this method showed
        // before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
