/*
 * Builds each notification through NotificationCompat on one channel, which is created on every
 * call. The tap intent is keyed by the notification id, and a downloaded picture is optional.
 */
package com.elvonia.core.notify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvonia.core.AppResources;

import java.io.InputStream;
import java.net.URL;

/**
 * Posts a system notification on the app's channel; a tap starts the given intent.
 */
public class NotificationHelper {

    private static final String CHANNEL = "notifications";

    /**
     * @param imageUrl picture shown in the expanded notification, "" for none
     */
    public static void show(Context context, String title, String text, Intent tapIntent, int id, String imageUrl) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Creating a channel that already exists leaves it in place, so calling this each time
        // only makes sure it exists before notify.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getApplicationInfo().loadLabel(context.getPackageManager())).build());
        // FLAG_IMMUTABLE exists only from API 23, so older systems get UPDATE_CURRENT alone, which
        // replaces the extras of an earlier intent with the same id.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(AppResources.DrawableResources.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, tapIntent, flags));
        // The picture is fetched on the calling thread, so show blocks until the download ends.
        Bitmap image = loadImage(imageUrl);
        if (image != null) {
            // The picture style replaces the big text style set above.
            builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        }
        manager.notify(id, builder.build());
    }

    private static Bitmap loadImage(String imageUrl) {
        if (imageUrl == null || imageUrl.length() == 0) {
            return null;
        }
        try (InputStream in = new URL(imageUrl).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure, such as a bad URL or data that cannot be decoded, leaves the
            // notification text-only.
            return null;
        }
    }
}
