/*
 * Builds the app's notifications for Android 8.0 (API 26) and later, where every builder is bound
 * to a notification channel id: "message", "follower", "service", "in_call" or "call". Each static
 * method stands alone and keeps no shared state, so no call order is needed. Each takes a context,
 * some text and a PendingIntent to fire on tap, then builds one Notification and returns it
 * without posting it. Each method with a user bitmap falls back to decoding the launcher drawable
 * as the large icon when that bitmap is null. On API 26 and above the channel's importance governs
 * sound and interruption, so the priority and defaults set here do not override it.
 */
package ml.lenali.kunko.core.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.ViewTreeObserver;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import ml.lenali.kunko.R;

/**
 * Callers must guard with a Build.VERSION.SDK_INT >= O check; the annotation only lets lint flag
 * unguarded calls and enforces nothing at runtime.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class ApiTwentySixPlus {
    /**
     * Uses NotificationCompat.Builder on the "message" channel, with high priority and private
     * visibility so secure lock screens hide the content; count also goes to setNumber for the
     * badge.
     */
    public static Notification createMessageNotification(Context context, int count,
                                                         String title, String text,
                                                         Bitmap user, PendingIntent piMessage) {
        // Only a count of exactly 1 keeps the plain title; any other value, including 0, gets a
        // suffix, so title "Ann" with count 3 becomes "Ann (3)".
        String title2;
        if (count == 1)
            title2 = title;
        else
            title2 = title + " (" + String.valueOf(count) + ")";

        return new NotificationCompat.Builder(context, "message")
                .setContentTitle(title2)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_chat_white_18dp)
                .setAutoCancel(true)
                .setContentIntent(piMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(count)
                .build();
    }

    /**
     * Unlike the message variant, a count other than 1 discards title entirely and uses the
     * unread_notifications string instead.
     */
    public static Notification createFollowingNotification(Context context, int count,
                                                           String title, String text,
                                                           Bitmap user, PendingIntent piMessage) {
        // String.replace swaps each literal "%i" rather than formatting, so with count 4 every
        // "%i" in the resource text becomes "4"; a text without "%i" is shown unchanged.
        String title2 = count == 1 ? title : context.getString(R.string.unread_notifications).replace("%i", String.valueOf(count));

        return new Notification.Builder(context, "follower")
                .setContentTitle(title2)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(piMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setNumber(count)
                .build();
    }

    /**
     * Single follower event with no count or badge, a person-add icon and private visibility,
     * unlike the public joined notification built the same way below.
     */
    public static Notification createFollowerNotification(Context context, String title, String text, Bitmap user, PendingIntent openProfile) {
        return new Notification.Builder(context, "follower")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_person_add_white_18dp)
                .setAutoCancel(true)
                .setContentIntent(openProfile)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Same shape as createFollowerNotification but with a person icon and public visibility, so
     * the text shows on a secure lock screen.
     */
    public static Notification createJoinedNotification(Context context, String title, String text, Bitmap user, PendingIntent openProfile) {
        return new Notification.Builder(context, "follower")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_person_white_18dp)
                .setAutoCancel(true)
                .setContentIntent(openProfile)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Posted on the "message" channel but with the alarm category, a warning icon, high priority
     * and public visibility.
     */
    public static Notification createAlertNotification(Context context, String title, String text, Bitmap user, PendingIntent openMsg) {
        return new Notification.Builder(context, "message")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_warning_white_18dp)
                .setAutoCancel(true)
                .setContentIntent(openMsg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }

    /**
     * Generic service-channel notification where the caller supplies the small icon, the level
     * that picks a frame from a LevelListDrawable, and the priority; it has no auto-cancel or
     * defaults, and secret visibility keeps it off secure lock screens.
     */
    public static Notification createNotification(Context context, String title, String text, int icon,
                                                  int level, Bitmap logo, PendingIntent intent,
                                                  boolean is_foreground, int priority) {
        // The two branches differ only in setLargeIcon, so a null logo leaves the large icon unset
        // instead of falling back to the launcher image.
        Notification.Builder notif = logo != null
                ? new Notification.Builder(context, "service")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon, level)
                .setLargeIcon(logo)
                .setContentIntent(intent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(priority)
                : new Notification.Builder(context, "service")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon, level)
                .setContentIntent(intent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(priority);

        return notif.build();
    }

    /**
     * The observer must still be alive, since a stale one throws IllegalStateException, and the
     * listener must be the same instance that was added.
     */
    public static void removeGlobalLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener r) {
        viewTreeObserver.removeOnGlobalLayoutListener(r);
    }

    /**
     * Auto-cancel is off so tapping to return to the call leaves it in place, the timestamp is
     * fixed at build time, and no defaults are set, so no sound or vibration is requested here.
     */
    public static Notification createInCallNotification(Context context, Bitmap user,
                                                         String title, String text,
                                                         PendingIntent piContinueCall) {
        Notification notification = new Notification.Builder(context, "in_call")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_call_white_18dp)
                .setAutoCancel(false)
                .setContentIntent(piContinueCall)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
        // Added on the built object because the builder chain never marks it ongoing; the flag
        // stops the user swiping it away, so it stays until cancelled by id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * NotificationCompat constants hold the same values as the Notification ones, so mixing them
     * into this platform builder is equivalent.
     */
    public static Notification createMissedCallNotification(Context context, Bitmap user,
                                                            String title, String text,
                                                            PendingIntent piContinueCall) {
        return new Notification.Builder(context, "call")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_call_missed_white_18dp)
                .setLargeIcon(user != null ? user
                        : BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setContentIntent(piContinueCall)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * With no user image, the launcher drawable is decoded as the large icon on every call.
     */
    public static Notification createSimpleNotification(Context context, String title, String text, PendingIntent pi) {
        return new Notification.Builder(context, "message")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }
}
