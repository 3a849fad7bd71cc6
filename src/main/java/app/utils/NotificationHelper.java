/*
 * Registers four high-importance notification channels, one for each combination of sound on or
 * off and vibration on or off. It then posts notifications to the channel that matches the
 * caller's two flags. On Android O and later, the channel decides sound and vibration, and a post
 * to a channel that does not exist is dropped. So createNotificationChannels must run before
 * showNotification on those versions. The channel ID strings are repeated in both methods and must
 * match exactly. Older versions set sound and vibration on each notification. Both paths use the
 * same icon resource and a sound resource that ships inside the package.
 */
package app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26, so on earlier versions there is nothing to register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An android.resource URI built from the package name and a resource ID, so the sound
        // comes from the app's own resources.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131361792");
        {
            String channelId = "YunTrack-hasSound-hasVibration";
            String channelName = "YunTrack-hasSound-hasVibration";
            // Once a channel exists, Android keeps its sound and vibration settings. Editing them
            // here does not change devices that already created the channel unless the ID changes.
            NotificationChannel androidChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);
            androidChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            androidChannel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: wait 100, vibrate 200, then
            // wait 300.
            androidChannel.setVibrationPattern(new long[] { 100, 200, 300 });
            notificationManager.createNotificationChannel(androidChannel);
        }
        {
            String channelId = "YunTrack-noSound-noVibration";
            String channelName = "YunTrack-noSound-noVibration";
            NotificationChannel androidChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // Passing null explicitly makes the channel silent. Leaving the sound unset would keep
            // the system default sound.
            androidChannel.setSound(null, null);
            androidChannel.enableVibration(false);
            notificationManager.createNotificationChannel(androidChannel);
        }
        {
            String channelId = "YunTrack-hasSound-noVibration";
            String channelName = "YunTrack-hasSound-noVibration";
            NotificationChannel androidChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            androidChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            androidChannel.enableVibration(false);
            notificationManager.createNotificationChannel(androidChannel);
        }
        {
            String channelId = "YunTrack-noSound-hasVibration";
            String channelName = "YunTrack-noSound-hasVibration";
            NotificationChannel androidChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            androidChannel.setSound(null, null);
            androidChannel.enableVibration(true);
            androidChannel.setVibrationPattern(new long[] { 100, 200, 300 });
            notificationManager.createNotificationChannel(androidChannel);
        }
    }

    public static void showNotification(Context context, String title, String content,
            Intent intent, int id, boolean hasVibration, boolean hasSound) {
        Resources res = context.getResources();
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that are equal apart from their
        // extras share one PendingIntent. A new post updates the extras that earlier notifications
        // still showing will deliver when tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Decoded on every call and used as the large icon; the same resource ID serves as the
        // small icon.
        Bitmap icon = BitmapFactory.decodeResource(res, 2131099934);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The four branches below cover every pair of flags; the starting value matches the
            // case where both are true.
            String channelId = "YunTrack-hasSound-hasVibration";
            if (hasVibration && hasSound) {
                channelId = "YunTrack-hasSound-hasVibration";
            } else if (!hasVibration && !hasSound) {
                channelId = "YunTrack-noSound-noVibration";
            } else if (!hasVibration && hasSound) {
                channelId = "YunTrack-hasSound-noVibration";
            } else if (hasVibration && !hasSound) {
                channelId = "YunTrack-noSound-hasVibration";
            }
            Notification.Builder builder = new Notification.Builder(context, channelId).setContentTitle(title)
                    .setContentText(content).setSmallIcon(2131099934)
                    .setLargeIcon(icon).setContentIntent(contentIntent)
                    .setAutoCancel(true);
            notification = builder.build();
            // On O and later, Android ignores these per-notification fields in favour of the
            // channel's settings. What actually controls sound and vibration is the channel chosen
            // above.
            if (hasVibration) {
                notification.defaults =  Notification.DEFAULT_VIBRATE;
            }
            if (hasSound) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131361792");
            }
        } else {
            // Before O there are no channels, so sound and vibration are set on each notification.
            // When a flag is false, nothing is set for it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title).setContentText(content)
                    .setSmallIcon(2131099934).setContentIntent(contentIntent)
                    .setLargeIcon(icon).setAutoCancel(true);
            if (hasVibration) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (hasSound) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131361792"));
            }
            // getNotification is the older, deprecated name for build().
            notification = builder.getNotification();
        }
        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        notificationManager.notify(id, notification);
    }
}
