/*
 * Creates the app's Android notification channels and hands out preconfigured notification
 * builders for them. The constructor registers eight channels, each through one of four init
 * methods that differ only in importance level. Callers take a builder from a getNotification
 * method, adjust it if needed, and pass it to notify, which posts it through the same lazily
 * fetched NotificationManager the init methods use. Every builder names its channel by id, so a
 * channel must be registered before notifications posted on it behave as configured on API 26 and
 * later.
 */
package ml.lenali.kunko.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ml.lenali.kunko.R;

public class NotificationHelper extends ContextWrapper {
  /**
   * Channel ids given to NotificationChannel and to the builders; the system keys each channel by
   * its id, so changing a value registers a separate channel rather than renaming the old one.
   */
  public static final String BOOST_CHANNEL = "boost";
  public static final String COMMENT_CHANNEL = "comment";
  public static final String CONTACT_NEW_LENAMAN_CHANNEL = "contact_new_lenaman_post";
  public static final String FOLLOWER_CHANNEL = "follower";
  public static final String LIKE_COMMENT_CHANNEL = "like_comment";
  public static final String LIKE_POST_CHANNEL = "like_post";
  public static final String NEW_LENAMAN_CHANNEL = "new_lenaman_post";
  public static final String POST_CHANNEL = "post";
  public static final String SHARE_CHANNEL = "share";
  public static final String MESSAGE_CHANNEL = "message";
  public static final String CALL_CHANNEL = "call";
  public static final String IN_CALL_CHANNEL = "in_call";
  public static final String SERVICE_CHANNEL = "service";
  public static final String NAVIGATION_CHANNEL = "navigation";
  /**
   * Filled on first use by getNotificationManager and reused afterwards.
   */
  private NotificationManager mNotificationManager;

  public NotificationHelper(Context base) {
    // The super call must come first, because getString and getSystemService in this class
    // delegate to the base context it stores.
    super(base);
    // 通知チャンネルの設定
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The outer check passes on API 21 and up, but each init method also requires API 26, so on
      // 21 to 25 these calls register nothing.
      initDefaultImportanceChannel(FOLLOWER_CHANNEL, getString(R.string.notification_channel_followers), Color.GREEN, NotificationCompat.VISIBILITY_PRIVATE, null);
      initDefaultImportanceChannel(POST_CHANNEL, getString(R.string.notification_channel_posts), Color.GREEN, NotificationCompat.VISIBILITY_PRIVATE, null);
      initDefaultImportanceChannel(COMMENT_CHANNEL, getString(R.string.notification_channel_comments), Color.GREEN, NotificationCompat.VISIBILITY_PRIVATE, null);
      initHighImportanceChannel(MESSAGE_CHANNEL, getString(R.string.notification_channel_messages), Color.BLUE, NotificationCompat.VISIBILITY_PUBLIC, null);
      initHighImportanceChannel(CALL_CHANNEL, getString(R.string.notification_channel_calls), Color.BLUE, NotificationCompat.VISIBILITY_PUBLIC, null);
      // IN_CALL and SERVICE reuse the calls display name, so users see the same label for three
      // different channels.
      initLowImportanceChannel(IN_CALL_CHANNEL, getString(R.string.notification_channel_calls), Color.GREEN, NotificationCompat.VISIBILITY_PRIVATE, null);
      initNoneImportanceChannel(SERVICE_CHANNEL, getString(R.string.notification_channel_calls), Color.BLUE, NotificationCompat.VISIBILITY_PRIVATE, null);
      initHighImportanceChannel(NAVIGATION_CHANNEL, getString(R.string.notification_channel_navigations), Color.BLUE, NotificationCompat.VISIBILITY_PUBLIC, null);
    }
  }

  /**
   * IMPORTANCE_NONE means notifications posted to this channel are not shown at all.
   */
  public void initNoneImportanceChannel(String id, CharSequence name,
      int notificationColor, int lockScreenVisibility, String description) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
      channel.setLightColor(notificationColor);
      channel.setLockscreenVisibility(lockScreenVisibility);
      // A null or empty description leaves the channel without one instead of setting an empty
      // text.
      if (description != null && !description.isEmpty()) {
        channel.setDescription(description);
      }
      channel.setShowBadge(true);
      // Re-registering an existing id updates its name and description, but does not restore an
      // importance the user has changed, so later edits to these arguments may not reach installed
      // apps.
      getNotificationManager().createNotificationChannel(channel);
    }
  }

  /**
   * Low importance shows the notification without sound.
   */
  public void initLowImportanceChannel(String id, CharSequence name,
      int notificationColor, int lockScreenVisibility, String description) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
      channel.setLightColor(notificationColor);
      channel.setLockscreenVisibility(lockScreenVisibility);
      if (description != null && !description.isEmpty()) {
        channel.setDescription(description);
      }
      channel.setShowBadge(true);
      getNotificationManager().createNotificationChannel(channel);
    }
  }

  /**
   * Default importance plays sound but does not pop up over the screen.
   */
  public void initDefaultImportanceChannel(String id, CharSequence name,
      int notificationColor, int lockScreenVisibility, String description) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setLightColor(notificationColor);
      channel.setLockscreenVisibility(lockScreenVisibility);
      if (description != null && !description.isEmpty()) {
        channel.setDescription(description);
      }
      channel.setShowBadge(true);
      getNotificationManager().createNotificationChannel(channel);
    }
  }

  /**
   * High importance allows the notification to appear as a heads-up pop-up with sound.
   */
  public void initHighImportanceChannel(String id, CharSequence name,
      int notificationColor, int lockScreenVisibility, String description) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
      channel.setLightColor(notificationColor);
      channel.setLockscreenVisibility(lockScreenVisibility);
      if (description != null && !description.isEmpty()) {
        channel.setDescription(description);
      }
      channel.setShowBadge(true);
      getNotificationManager().createNotificationChannel(channel);
    }
  }

  /* 通知ビルダー取得メソッド */
  public NotificationCompat.Builder getNotificationFollower(String title, String message) {
    // The builder is bound to its channel by id and auto-cancels, so tapping it removes it from
    // the shade; nothing is shown until the caller passes it to notify.
    return new NotificationCompat.Builder(getApplicationContext(), FOLLOWER_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getFollowSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builder for the POST channel, set up like the follower builder apart from icon and channel.
   */
  public NotificationCompat.Builder getNotificationPost(String title, String message) {
    return new NotificationCompat.Builder(getApplicationContext(), POST_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getPostSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builder for the COMMENT channel, set up the same way.
   */
  public NotificationCompat.Builder getNotificationComment(String title, String message) {
    return new NotificationCompat.Builder(getApplicationContext(), COMMENT_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getCommentSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builder for the high-importance MESSAGE channel.
   */
  public NotificationCompat.Builder getNotificationMessage(String title, String message) {
    return new NotificationCompat.Builder(getApplicationContext(), MESSAGE_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getMessageSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builder for the high-importance CALL channel; the IN_CALL and SERVICE channels have no builder
   * here.
   */
  public NotificationCompat.Builder getNotificationCall(String title, String message) {
    return new NotificationCompat.Builder(getApplicationContext(), CALL_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getCallSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builder for the high-importance NAVIGATION channel.
   */
  public NotificationCompat.Builder getNotificationNavigation(String title, String message) {
    return new NotificationCompat.Builder(getApplicationContext(), NAVIGATION_CHANNEL).setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(getNavigationSmallIcon())
        .setAutoCancel(true)
        .setContentIntent(getPendingIntent());
  }

  /**
   * Builds the notification and posts it under the given id; posting id 5 twice replaces the first
   * notification instead of adding a second one.
   */
  public void notify(int id, NotificationCompat.Builder notification) {
    getNotificationManager().notify(id, notification.build());
  }

  private NotificationManager getNotificationManager() {
    // The system service is fetched once, on the first call from either the constructor's channel
    // setup or notify.
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    return mNotificationManager;
  }

  /**
   * Each small-icon getter returns the same framework chat drawable, so notifications differ only
   * by channel and text.
   */
  private int getFollowSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private int getPostSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private int getCommentSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private int getMessageSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private int getCallSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private int getNavigationSmallIcon() {
    return android.R.drawable.stat_notify_chat;
  }

  private PendingIntent getPendingIntent() {
    return null;
  }
}
