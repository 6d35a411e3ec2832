// Stand-in for AndroidX Core's NotificationCompat (served only as an AAR): the builder and the
// big-picture style on top of android.app.Notification, and the action that the code builds.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setChannelId(String channelId) { builder.setChannelId(channelId); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }
        public Builder setCustomContentView(RemoteViews views) { builder.setCustomContentView(views); return this; }
        public Builder setCustomBigContentView(RemoteViews views) { builder.setCustomBigContentView(views); return this; }
        public Builder setColor(int argb) { builder.setColor(argb); return this; }
        public Builder setVibrate(long[] pattern) { builder.setVibrate(pattern); return this; }
        public Builder setLights(int argb, int onMs, int offMs) { builder.setLights(argb, onMs, offMs); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
        /**
         * Only the platform style held by a BigPictureStyle can be passed on.
         */
        public Builder setStyle(Style style) { builder.setStyle(style.platformStyle()); return this; }

        public Notification build() { return builder.build(); }
    }

    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        public BigPictureStyle bigPicture(Bitmap picture) { style.bigPicture(picture); return this; }
        public BigPictureStyle bigLargeIcon(Bitmap icon) { style.bigLargeIcon(icon); return this; }

        @Override Notification.Style platformStyle() { return style; }
    }

    public static class Action {
        public static class Builder {
            /**
             * The icon, title and intent are dropped, and build gives an Action that carries none
             * of them, unlike AndroidX, whose Action keeps all three.
             */
            public Builder(Icon icon, CharSequence title, PendingIntent intent) {}

            public Action build() { return new Action(); }
        }
    }
}
