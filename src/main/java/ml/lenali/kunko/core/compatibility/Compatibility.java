package ml.lenali.kunko.core.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ml.lenali.kunko.R;

/**
 * Builds the app's notifications: ApiTwentySixPlus (notification channels) on Android O and up,
 * NotificationCompat with the same content below.
 */
public class Compatibility {

    public static Notification createMessageNotification(Context context, int count,
                                                         String title, String text,
                                                         Bitmap user, PendingIntent piMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiTwentySixPlus.createMessageNotification(context, count, title, text, user, piMessage);
        }
        String title2 = count == 1 ? title : title + " (" + count + ")";
        return new NotificationCompat.Builder(context, "message")
                .setContentTitle(title2)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_chat_white_18dp)
                .setAutoCancel(true)
                .setContentIntent(piMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(largeIcon(context, user))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(count)
                .build();
    }

    public static Notification createFollowingNotification(Context context, int count,
                                                           String title, String text,
                                                           Bitmap user, PendingIntent piMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiTwentySixPlus.createFollowingNotification(context, count, title, text, user, piMessage);
        }
        String title2 = count == 1 ? title : context.getString(R.string.unread_notifications).replace("%i", String.valueOf(count));
        return new NotificationCompat.Builder(context, "follower")
                .setContentTitle(title2)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(piMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(largeIcon(context, user))
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setNumber(count)
                .build();
    }

    public static Notification createMissedCallNotification(Context context, Bitmap user,
                                                            String title, String text,
                                                            PendingIntent piContinueCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiTwentySixPlus.createMissedCallNotification(context, user, title, text, piContinueCall);
        }
        return new NotificationCompat.Builder(context, "call")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_call_missed_white_18dp)
                .setLargeIcon(largeIcon(context, user))
                .setAutoCancel(true)
                .setContentIntent(piContinueCall)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private static Bitmap largeIcon(Context context, Bitmap user) {
        return user != null ? user : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }
}
