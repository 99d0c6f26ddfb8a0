// Stand-in for the Android support library, written for this project from its callers.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

    /** Builds through android.app.Notification.Builder, skipping what the running SDK lacks. */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** setChannelId */
        public Builder a(String channelId) {
            if (Build.VERSION.SDK_INT >= 26)
                builder.setChannelId(channelId);
            return this;
        }

        /** setSound */
        public Builder a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setContentIntent */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setSmallIcon */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setDefaults */
        public Builder b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** setContentTitle */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setSubText */
        public Builder c(CharSequence text) {
            if (Build.VERSION.SDK_INT >= 16)
                builder.setSubText(text);
            else
                builder.setContentInfo(text);
            return this;
        }

        /** setTicker */
        public Builder d(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setOngoing */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel */
        public Builder b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setWhen */
        public Builder a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setPriority */
        public Builder c(int priority) {
            if (Build.VERSION.SDK_INT >= 16)
                builder.setPriority(priority);
            return this;
        }

        /** addAction */
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            if (Build.VERSION.SDK_INT >= 16)
                builder.addAction(icon, title, intent);
            return this;
        }

        /** build */
        public Notification a() {
            if (Build.VERSION.SDK_INT >= 16)
                return builder.build();
            return builder.getNotification();
        }
    }
}
