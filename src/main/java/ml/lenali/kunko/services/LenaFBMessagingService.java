/*
 * Receives Firebase Cloud Messaging pushes and turns their data fields into Android notifications
 * or app actions, and keeps the device's topic subscriptions and registration token up to date.
 * onMessageReceived hands every message to displayNotification, which switches on the numeric
 * "type" field: some types only start a service, write to the database or start an activity, while
 * chat, post and comment types go through notifyMsg, which loads the sender's profile and picture
 * before showNotification picks the matching notification. Types 5, 11, 12, 23 and 24 are posted
 * straight away with the launcher icon. For chat, post and comment pushes a synchronous local
 * broadcast first lets an open screen claim the event and suppress the notification. The instance
 * state shared between calls is the NotificationManager from onCreate and the last intent built by
 * displayNotification; the subscription and registration methods are static and use none of it.
 */
package ml.lenali.kunko.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaChatActivity;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliCommentsActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.compatibility.Compatibility;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.lenacall.activities.CallActivity;
import ml.lenali.kunko.lenacall.activities.GPSCallActivity;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

public class LenaFBMessagingService extends FirebaseMessagingService {

    // NOTIFICATION
    public static final String LENANEWS_TOPIC_PREFIX = "/topics/lenanews_";
    /**
     * Each broadcast category pairs a global topic with a prefix that subscribeToLenaLocaleTopics
     * completes with the stored country zip.
     */
    public static final String LENANEWS_TOPIC = "/topics/lenanews";

    public static final String LENALEARN_TOPIC_PREFIX = "/topics/lenalearn_";
    public static final String LENALEARN_TOPIC = "/topics/lenalearn";

    public static final String LENUPDATE_TOPIC = "/topics/lenupdate";
    public static final String LENUPDATE_TOPIC_PREFIX = "/topics/lenupdate_";

    public static final String LENAHEALTH_TOPIC_PREFIX = "/topics/lenahealth_";
    public static final String LENAHEALTH_TOPIC = "/topics/lenahealth";

    public static final String LENALANGUAGE_TOPIC_PREFIX = "/topics/lenalanguage_";
    public static final String LENALANGUAGE_TOPIC = "/topics/lenalanguage";

    public static final String LENASOS_TOPIC_PREFIX = "/topics/lenasos_";
    public static final String LENASOS_TOPIC = "/topics/lenasos";

    public static final String LENASHOP_TOPIC_PREFIX = "/topics/lenashop_";
    public static final String LENASHOP_TOPIC = "/topics/lenashop";

    public static final String LENAPAY_TOPIC_PREFIX = "/topics/lenapay_";
    public static final String LENAPAY_TOPIC = "/topics/lenapay";

    public static final String LENAFOLLOW_TOPIC_PREFIX = "/topics/lenafollow_uid_";
    public static final String LENAFOLLOW_LANGUAGE_TOPIC_PREFIX = "/topics/lenafollow_languague_";

    /**
     * Per-user prefixes, completed with the uid of the stored person in
     * subscribeToLenaLocaleTopics; onMessageReceived recognises the call and sync ones by matching
     * the message's sender with startsWith.
     */
    public static final String LENACHAT_TOPIC_PREFIX = "/topics/lenachat_uid_";
    public static final String LENACALL_TOPIC_PREFIX = "/topics/lenacall_uid_";
    public static final String LENASYNC_TOPIC_PREFIX = "/topics/lenasync_uid_";
    public static final String LENATYPING_TOPIC_PREFIX = "/topics/lenatyping_uid_";

    public static final String LENABAC2017_TOPIC = "/topics/lenabac2017";
    public static final String LENABAC2017_TOPIC_PREFIX = "/topics/lenabac2017_uid_";

    /**
     * onMessageReceived matches this global alert topic by exact, case-insensitive comparison, so
     * messages sent to a zip-suffixed alert topic built from LENALERT_TOPIC_PREFIX skip the alert
     * branch and only reach displayNotification.
     */
    public static final String LENALERT_TOPIC = "/topics/lenalert";
    public static final String LENALERT_TOPIC_PREFIX = "/topics/lenalert_";

    private static final String TAG = LenaFBMessagingService.class.getSimpleName();

    // Sets an ID for the notification, so it can be updated.
    private static final int NOTIF_ID = 1;

    /**
     * Cancelled each time the service is created, in onCreate.
     */
    private static final int INCALL_NOTIF_ID = 2;

    private static final int MESSAGE_NOTIF_ID = 3;

    /**
     * Base for the notification ids used at the end of displayNotification, which adds the message
     * type to it: a type 11 like gives 4 + 11 = 15, so each direct type keeps one notification
     * that the next message of that type replaces.
     */
    private static final int CUSTOM_NOTIF_ID = 4;

    // Sets an ID for the missed call notification, so it can be updated.
    private static final int MISSED_NOTIF_ID = 5;

    /**
     * Obtained in onCreate; the notify calls below use it without a null check, so they rely on
     * onCreate having run, which Android does before any message callback.
     */
    private NotificationManager mNM;

    /**
     * Built by the direct-notification cases of displayNotification and read right after the
     * switch; as a field it keeps the last message's extras until the next such case overwrites
     * it.
     */
    private Intent notifIntent;

    private PendingIntent mNotifContentIntent;
    private PendingIntent mMissedCallsNotifContentIntent;
    /**
     * Content intent for the direct notifications; its request code is the message type, and
     * FLAG_UPDATE_CURRENT makes a new message of the same type update the extras of the pending
     * intent already attached to the earlier notification.
     */
    private PendingIntent notifContentIntent;

    private Notification mDefaultNotif;
    private Notification mIncallNotif;
    private Notification mMsgNotif;
    private Notification mCustomNotif;
    private Notification mCommentNotif;
    private Notification mPostNotif;
    private Notification mTargetNotif;

    /**
     * Clears any leftover in-call notification whenever the service is created and keeps the
     * NotificationManager for later notify calls.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null) {
            mNM.cancel(INCALL_NOTIF_ID);
        }
    }

    /**
     * Re-subscribes to the global and per-user topics, then keeps the new token in preferences
     * under "lena_registration_token" and writes it to the database for the stored person.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        subscribeToLenaTopics();
        subscribeToLenaLocaleTopics();

        // Save refresh registration token
        LenaliUserPreference.getInstance().save("lena_registration_token", token);
        // Does nothing when no person is stored, so the token then lives only in preferences.
        sendRegistrationToServer(token);
    }

    /**
     * Reads the data payload, drops messages whose "type" is not a plain decimal number, then acts
     * per type; it returns early for every type that needs no notification or whose notification
     * is built asynchronously in notifyMsg, so only the cases that break out of the switch reach
     * the code after it.
     */
    public void displayNotification (RemoteMessage remoteMessage) {
        String uid = remoteMessage.getData().get("uid");
        String id = remoteMessage.getData().get("id");
        String type = remoteMessage.getData().get("type");
        String username = remoteMessage.getData().get("username");
        String message = remoteMessage.getData().get("message");
        String context = remoteMessage.getData().get("context");
        String recipient = remoteMessage.getData().get("recipient");

        // A missing, empty or non-digit type ends handling here; a minus sign is not a digit, so
        // negative types are dropped, while a digit string beyond the int range, such as
        // "3000000000", makes parseInt below throw NumberFormatException.
        if (type == null || type.isEmpty() || !TextUtils.isDigitsOnly(type)) {
            return;
        }
        int typeInt = Integer.parseInt(type);

        // The body is capped at 100 characters: a 150-character message keeps its first 100, and a
        // missing or empty message leaves an empty string rather than null.
        String messageBody = "";
        if (message != null && !message.isEmpty()) {
            if (message.length() > 100) {
                messageBody = message.substring(0, 100);
            } else {
                messageBody = message;
            }
        }

        // Null when nobody is signed in; each self-check below then lets the message through,
        // because it needs both ids to be present.
        String currentUserID = FirebaseUtil.getCurrentUserId();
        String title;

        switch (typeInt) {
            // Call pushes show nothing here; the call service starts only when the
            // "lena_call_signed_in" preference exists and hasQbUser is true.
            case 1:
                if (LenaliUserPreference.getInstance().has("lena_call_signed_in") && LenaliUserPreference.getInstance().hasQbUser()) {
                    CallService.start(getApplicationContext());
                }
                return;
            case 4:
                title = ResourceUtils.getString(R.string.chat_notification);
                title += ": " + messageBody;

                // A message whose sender uid equals the signed-in user's, ignoring case, is not
                // shown, so a user's own chat push produces no notification.
                if (uid != null && currentUserID != null && uid.equalsIgnoreCase(currentUserID)) {
                    return;
                }

                // The broadcast is sent synchronously, so every registered receiver has run before
                // the next line; the handled flags are read back from this same Intent, so they
                // count only if a receiver sets them on the intent it receives.
                Intent refreshIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                refreshIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.CHAT_BROADCAST");
                refreshIntent.putExtra("user_key", uid);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(refreshIntent);

                // A screen that reports itself present and has handled the chat suppresses the
                // notification; present but not handling still falls through. If no screen
                // answered and the app is not launched or the main activity is not instantiated,
                // the main activity is started with a move-to-back request, and the notification
                // follows in both cases.
                if (refreshIntent.getBooleanExtra("broadcast_present_handled", false)) {
                    if (refreshIntent.getBooleanExtra("broadcast_chat_handled", false)) {
                        return;
                    }
                } else if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                    // Launch the main activity and ask it to move itself to the back
                    Intent refresh = new Intent(LenaFBMessagingService.this, LenaliActivity.class);
                    refresh.putExtra("request_parent", "move_to_back_requested");
                    startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                // notifyMsg runs only with both a sender uid and a context key, since it looks the
                // sender up by uid and the chat notification needs the context.
                if (uid != null && context != null) {
                    notifyMsg(typeInt, uid, context, title, recipient);
                }
                return;
            case 5:
                title = ResourceUtils.getString(R.string.follower_notification);
                if (uid != null && currentUserID != null && uid.equalsIgnoreCase(currentUserID)) {
                    return;
                }
                // Prepare intent arguments
                notifIntent = new Intent(this, LenaliActivity.class);
                // Absent payload values are left out of the intent rather than stored as null
                // extras.
                notifIntent.putExtra("request_type", typeInt);

                if (uid != null) {
                    notifIntent.putExtra("user_key", uid);
                }
                if (id != null) {
                    notifIntent.putExtra("user_id", id);
                }
                if (message != null) {
                    notifIntent.putExtra("message_received", message);
                }
                if (context != null) {
                    notifIntent.putExtra("context_key", context);
                }
                if (recipient != null) {
                    notifIntent.putExtra("recipient_key", recipient);
                }
                // Follower notifications break out of the switch, so the shared code after it
                // builds the pending intent and posts them.
                break;
            case 6:
                title = ResourceUtils.getString(R.string.navigation_notification);

                if (uid != null && currentUserID != null && uid.equalsIgnoreCase(currentUserID)) {
                    return;
                }
                // A call is only looked up when all five values are present. The activity starts
                // only if the referenced message exists and has call status CALLING.
                if (uid != null && id != null && username != null && context != null && currentUserID != null) {
                    // Both participants derive the same chat id by putting the uid with the larger
                    // hashCode first: for uids "a" (hash 97) and "b" (hash 98) either side gets
                    // "b-a"; when the hashes are equal the current user's uid comes first.
                    String chatID = (uid.hashCode() > currentUserID.hashCode()) ?
                            uid + "-" + currentUserID : currentUserID + "-" +  uid;

                    // The context key names a single message in that chat; it is read once, and a
                    // cancelled read is ignored.
                    FirebaseUtil.getBaseRef().child("chats").child(chatID).child("messages").child(context).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                LenaMessage lenaMessage = dataSnapshot.getValue(LenaMessage.class);
                                // Only a message that decodes to a non-null value with call status
                                // equal to the CALLING ordinal starts the activity; any other
                                // status or a missing node does nothing.
                                boolean inCall = lenaMessage != null && lenaMessage.getCallStatus() == LenaMessage.CallStatus.CALLING.ordinal();
                                if (inCall) {
                                    GPSCallActivity.start(LenaFBMessagingService.this, true, uid, id, username, context);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                // Navigation pushes never post a notification from this method.
                return;
            case 7:
                title = ResourceUtils.getString(R.string.post_notification);
                title += ": " + messageBody;

                // The post is recorded in the user's feed before the self-check, so a user's own
                // posts are added to their feed too, even though they are not notified of them.
                if (currentUserID != null && uid != null && context != null) {
                    FirebaseUtil.getBaseRef().child("feed").child(currentUserID).child(context).setValue(true);
                }

                if (uid != null && currentUserID != null && uid.equalsIgnoreCase(currentUserID)) {
                    return;
                }

                // Posts whose body contains the "Sponsored. " marker are not notified; the check
                // runs on the body already capped at 100 characters, so a marker later in the
                // message is not seen.
                if (messageBody.contains("Sponsored. ")) {
                    return;
                }

                // Same synchronous handshake as for chats, using the post handled flag and the
                // sender uid.
                Intent postIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                postIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.POST_BROADCAST");
                postIntent.putExtra("user_key", uid);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(postIntent);

                if (postIntent.getBooleanExtra("broadcast_present_handled", false)) {
                    if (postIntent.getBooleanExtra("broadcast_post_handled", false)) {
                        return;
                    }
                } else if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                    // Launch the main activity and ask it to move itself to the back
                    Intent refresh = new Intent(LenaFBMessagingService.this, LenaliActivity.class);
                    refresh.putExtra("request_parent", "move_to_back_requested");
                    startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                if (uid != null && context != null) {
                    notifyMsg(typeInt, uid, context, title, recipient);
                }
                return;
            case 8:
                title = ResourceUtils.getString(R.string.post_notification);

                // Type 8 only records the post in the feed and never notifies.
                if (currentUserID != null && uid != null && context != null) {
                    FirebaseUtil.getBaseRef().child("feed").child(currentUserID).child(context).setValue(true);
                }
                return;
            case 9:
                title = ResourceUtils.getString(R.string.comment_notification);
                title += ": " + messageBody;

                if (uid != null && currentUserID != null && uid.equalsIgnoreCase(currentUserID)) {
                    return;
                }

                Intent commentIntent = new Intent("ml.lenali.lenafrica.FOREGROUND_BROADCAST");
                commentIntent.putExtra("broadcast_type", "ml.lenali.lenafrica.COMMENT_BROADCAST");
                // Comment receivers are told which item is concerned through the context key
                // rather than the sender uid.
                commentIntent.putExtra("context_key", context);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(commentIntent);

                if (commentIntent.getBooleanExtra("broadcast_present_handled", false)) {
                    if (commentIntent.getBooleanExtra("broadcast_comment_handled", false)) {
                        return;
                    }
                } else if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                    // Launch the main activity and ask it to move itself to the back
                    Intent refresh = new Intent(LenaFBMessagingService.this, LenaliActivity.class);
                    refresh.putExtra("request_parent", "move_to_back_requested");
                    startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                if (uid != null && context != null) {
                    notifyMsg(typeInt, uid, context, title, recipient);
                }
                return;
            case 11:
                title = ResourceUtils.getString(R.string.like_post_notification);
                // Prepare intent arguments
                notifIntent = new Intent(this, LenaliActivity.class);
                notifIntent.putExtra("request_type", typeInt);

                if (uid != null) {
                    notifIntent.putExtra("user_key", uid);
                }
                if (id != null) {
                    notifIntent.putExtra("user_id", id);
                }
                if (message != null) {
                    notifIntent.putExtra("message_received", message);
                }
                if (context != null) {
                    notifIntent.putExtra("context_key", context);
                }
                if (recipient != null) {
                    notifIntent.putExtra("recipient_key", recipient);
                }
                notifContentIntent = PendingIntent.getActivity(this, typeInt, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 12:
                title = ResourceUtils.getString(R.string.like_comment_notification);
                // Prepare intent arguments
                notifIntent = new Intent(this, LenaliActivity.class);
                notifIntent.putExtra("request_type", typeInt);

                if (uid != null) {
                    notifIntent.putExtra("user_key", uid);
                }
                if (id != null) {
                    notifIntent.putExtra("user_id", id);
                }
                if (message != null) {
                    notifIntent.putExtra("message_received", message);
                }
                if (context != null) {
                    notifIntent.putExtra("context_key", context);
                }
                if (recipient != null) {
                    notifIntent.putExtra("recipient_key", recipient);
                }
                notifContentIntent = PendingIntent.getActivity(this, typeInt, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 23:
                title = ResourceUtils.getString(R.string.new_lenaman_notification);
                // Prepare intent arguments
                notifIntent = new Intent(this, LenaliActivity.class);
                notifIntent.putExtra("request_type", typeInt);

                if (uid != null) {
                    notifIntent.putExtra("user_key", uid);
                }
                if (id != null) {
                    notifIntent.putExtra("user_id", id);
                }
                if (message != null) {
                    notifIntent.putExtra("message_received", message);
                }
                if (context != null) {
                    notifIntent.putExtra("context_key", context);
                }
                if (recipient != null) {
                    notifIntent.putExtra("recipient_key", recipient);
                }
                notifContentIntent = PendingIntent.getActivity(this, typeInt, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 24:
                title = ResourceUtils.getString(R.string.contact_new_lenaman_notification);
                // Prepare intent arguments
                notifIntent = new Intent(this, LenaliActivity.class);
                notifIntent.putExtra("request_type", typeInt);

                if (uid != null) {
                    notifIntent.putExtra("user_key", uid);
                }
                if (id != null) {
                    notifIntent.putExtra("user_id", id);
                }
                if (message != null) {
                    notifIntent.putExtra("message_received", message);
                }
                if (context != null) {
                    notifIntent.putExtra("context_key", context);
                }
                if (recipient != null) {
                    notifIntent.putExtra("recipient_key", recipient);
                }
                notifContentIntent = PendingIntent.getActivity(this, typeInt, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            // Any other type, such as 2, 3 or 10, is ignored.
            default:
                return;
        }
        // Types 5, 11, 12, 23 and 24 break out of the switch with their intent ready to be shown.
        notifContentIntent = PendingIntent.getActivity(this, typeInt, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Direct notifications use the launcher icon instead of a profile picture and pass 1 as
        // the count.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        mNM.notify(CUSTOM_NOTIF_ID + typeInt, Compatibility.createFollowingNotification(getApplicationContext(), 1, messageBody, title, icon, notifContentIntent));
    }

    /**
     * Loads the sender's profile from the people node once, picks a large icon and passes it with
     * the sender's name as body to showNotification; nothing is shown if the profile does not
     * exist or the read is cancelled.
     */
    public void notifyMsg (int type, String uid, String context, String title, String recipient) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);
                    // The body falls back to "Lenalien" when the profile has no usable name; the
                    // branches below choose the icon by which of name and thumbnail URL are
                    // present.
                    String body = (lenaPerson != null && lenaPerson.getName() != null && !lenaPerson.getName().isEmpty()) ? lenaPerson.getName() : "Lenalien";
                    if (lenaPerson != null && lenaPerson.getName() != null && !lenaPerson.getName().isEmpty()) {
                        TextDrawable textDrawable = LenaliUtils.getImageFromName(lenaPerson.getName());

                        // A person with a name but no thumbnail URL gets the letter of the name
                        // as the picture.
                        if (lenaPerson.getThumbnailUrl() != null) {
                            // The letter drawable serves Glide as placeholder and error image, and
                            // DiskCacheStrategy.ALL keeps both the original and the transformed
                            // image in the disk cache.
                            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(textDrawable).error(textDrawable);
                            // submit starts the load asynchronously and the returned future is not
                            // kept; the notification is posted from the listener, with the
                            // launcher icon on failure and the loaded bitmap on success, and
                            // returning false leaves Glide's own handling in place.
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .load(lenaPerson.getThumbnailUrl())
                                    .apply(requestOptions)
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            showNotification(type, uid, context, title, body, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), recipient);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            showNotification(type, uid, context, title, body, resource, recipient);
                                            return false;
                                        }
                                    })
                                    .submit();} else {
                            // Without a thumbnail the letter drawable is drawn into a square
                            // bitmap as wide as the system's large notification icon, so a named
                            // person still gets a picture.
                            int size = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                            Bitmap letter = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                            textDrawable.setBounds(0, 0, size, size);
                            textDrawable.draw(new Canvas(letter));
                            showNotification(type, uid, context, title, body, letter, recipient);
                        }
                    } else if (lenaPerson != null && lenaPerson.getThumbnailUrl() != null) {
                        // A profile with a thumbnail but no name loads the picture without
                        // placeholder options; a failure again falls back to the launcher icon.
                        Glide.with(getApplicationContext())
                                .asBitmap()
                                .load(lenaPerson.getThumbnailUrl())
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        showNotification(type, uid, context, title, body, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), recipient);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        showNotification(type, uid, context, title, body, resource, recipient);
                                        return false;
                                    }
                                })
                                .submit();
                    } else {
                        // A null profile, or one with neither name nor thumbnail, gets the
                        // launcher icon and the fallback body.
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        showNotification(type, uid, context, title, body, icon, recipient);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Do nothing
            }
        };

        // A single read, so later changes to the profile do not update a notification already
        // posted.
        FirebaseUtil.getPeopleRef().child(uid).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Routes what notifyMsg gathered to the chat, post or comment notification; a null uid,
     * context, title, body or icon, a negative type or any type other than 4, 7 or 9 posts
     * nothing, while recipient may be null.
     */
    public void showNotification(int type, String uid, String context, String title, String body, Bitmap icon, String recipient) {
        if (type < 0 || uid == null || context == null || title == null || body == null || icon == null) {
            return;
        }

        switch (type) {
            case 4:
                showChatNotification(uid, context, title, body, icon, recipient);
                break;
            case 7:
                showPostNotification(uid, context, title, body, icon, recipient);
                break;
            case 9:
                showCommentNotification(uid, context, title, body, icon, recipient);
                break;
        }
    }

    /**
     * Posts one notification per chat partner that opens the chat screen, records an unread entry
     * with the server timestamp, and shows an unread count read from the user's chat node.
     */
    public void showChatNotification(String uid, String context, String title, String body, Bitmap icon, String recipient) {
        Intent pendingIntent = new Intent(this, LenaChatActivity.class);
        pendingIntent.putExtra("user_key", uid);
        pendingIntent.putExtra("user_id", "35");
        pendingIntent.putExtra("context_key", context);
        int notifyID = (uid + "4").hashCode(); // derived from the user key and the chat notification type
        // The same sender always gives the same id, so a new message replaces their earlier
        // notification, and since the id is also the request code, FLAG_UPDATE_CURRENT refreshes
        // the extras of the existing pending intent.
        int requestID = notifyID;
        PendingIntent messagePendingIntent = PendingIntent.getActivity(this, requestID, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String currentUserID = FirebaseUtil.getCurrentUserId();
        // Without a signed-in user or user reference, neither the unread entry nor the
        // notification is produced.
        if (currentUserID == null || FirebaseUtil.getCurrentUserRef() == null) {
            return;
        }

        // Same ordering rule as for navigation pushes, so both sides of a chat use the same chat
        // id.
        String chatID = (uid.hashCode() > currentUserID.hashCode()) ?
                uid + "-" + currentUserID : currentUserID + "-" + uid;;
        // Unread entries are grouped under the notification id, and each push adds a new push-id
        // child holding the server timestamp, so a repeated delivery adds a separate entry.
        DatabaseReference unreadMessagesRef = FirebaseUtil.getCurrentUserRef().child("chats").child(chatID).child("unreads").child("" + notifyID);

        String pushID = unreadMessagesRef.push().getKey();
        if (pushID != null) {
            unreadMessagesRef.child(pushID).setValue(ServerValue.TIMESTAMP);
        }

        DatabaseReference readMessageReference = FirebaseUtil.getUsersRef().child(currentUserID).child("chats").child(chatID).child("unread");
        readMessageReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The count shown is the number of children under "unread": 3 children show 3, a
                // missing node shows 1, and more than 100 children fall back to 1 rather than a
                // large number.
                long count = 1;
                if (dataSnapshot.exists()) {
                    long childCount = dataSnapshot.getChildrenCount();
                    if (childCount <= 100) {
                        count = childCount;
                    } else {
                        count = 1;
                    }
                } else {
                    count = 1;
                }

                Notification messageNotification = Compatibility.createMessageNotification(getApplicationContext(), (int) count, body, title, icon, messagePendingIntent);
                mNM.notify(notifyID, messageNotification);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // If the read is cancelled the notification is still posted, with a count of 1.
                Notification messageNotification = Compatibility.createMessageNotification(getApplicationContext(), 1, body, title, icon, messagePendingIntent);
                mNM.notify(notifyID, messageNotification);
            }
        });
    }

    /**
     * Posts one notification per author that opens the author's details screen; the id comes from
     * the author's uid, so a newer post by the same author replaces the older notification and its
     * pending intent extras.
     */
    public void showPostNotification(String uid, String context, String title, String body, Bitmap icon, String recipient) {
        Intent pendingIntent = new Intent(this, LenaPeopleDetailsActivity.class);
        pendingIntent.putExtra("user_key", uid);
        pendingIntent.putExtra("user_id", "35");
        pendingIntent.putExtra("context_key", context);
        int notifyID = (uid + "7").hashCode(); // derived from the user key and the post notification type
        int requestID = notifyID; // unique integer so each notification can be replaced
        PendingIntent messagePendingIntent = PendingIntent.getActivity(this, requestID, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification messageNotification = Compatibility.createFollowingNotification(getApplicationContext(), 1, body, title, icon, messagePendingIntent);

        mNM.notify(notifyID, messageNotification);
    }

    /**
     * Posts one notification per commented item that opens the comments screen; the id comes from
     * the context key, so all comments on the same item share and replace one notification.
     */
    public void showCommentNotification(String uid, String context, String title, String body, Bitmap icon, String recipient) {
        // Intent to initialize when user clicks/taps the notification
        Intent pendingIntent = new Intent(this, LenaliCommentsActivity.class);
        // The screen receives the recipient as user_key, not the commenter's uid; without a
        // recipient that extra is omitted.
        if (recipient != null) {
            pendingIntent.putExtra("user_key", recipient);
        }
        pendingIntent.putExtra("user_id", "35");
        pendingIntent.putExtra("context_key", context);
        int notifyID = (context + "9").hashCode(); // derived from the context key and the comment notification type
        int requestID = notifyID; // unique integer so each notification can be replaced
        PendingIntent messagePendingIntent = PendingIntent.getActivity(this, requestID, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification messageNotification = Compatibility.createFollowingNotification(getApplicationContext(), 1, body, title, icon, messagePendingIntent);

        mNM.notify(notifyID, messageNotification);
    }

    /**
     * Every message first goes through displayNotification, whatever topic it came from; then the
     * sender topic from getFrom selects extra handling, and since the checks form an if-else
     * chain, only the first match acts.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String uid = remoteMessage.getData().get("uid");
        String id = remoteMessage.getData().get("id");
        String type = remoteMessage.getData().get("type");
        String username = remoteMessage.getData().get("username");
        String message = remoteMessage.getData().get("message");
        String context = remoteMessage.getData().get("context");
        String recipient = remoteMessage.getData().get("recipient");

        displayNotification(remoteMessage);
        // Messages on the per-user call topic start the call service under the same preference
        // conditions as type 1 in displayNotification.
        if (remoteMessage.getFrom().startsWith(LENACALL_TOPIC_PREFIX)) {
            if (LenaliUserPreference.getInstance().has("lena_call_signed_in") && LenaliUserPreference.getInstance().hasQbUser()) {
                CallService.start(getApplicationContext());
            }
        } else if (remoteMessage.getFrom().startsWith(LENASYNC_TOPIC_PREFIX)) {
            // Sync messages are not handled here
        } else if (remoteMessage.getFrom().startsWith(LENAFOLLOW_TOPIC_PREFIX)) {
            String ownerUID = remoteMessage.getData().get("uid");
            if (ownerUID != null && FirebaseUtil.getCurrentUserId() != null && ownerUID.equalsIgnoreCase(FirebaseUtil.getCurrentUserId())) {
            }
        } else if (remoteMessage.getFrom().equalsIgnoreCase(LENALERT_TOPIC)) {
            String alertUID = remoteMessage.getData().get("uid");
            String alertID = remoteMessage.getData().get("id");
            String alertUsername = remoteMessage.getData().get("username");
            String alertContext = remoteMessage.getData().get("context");
            String alertMessage = remoteMessage.getData().get("message");
            String alertRecipient = remoteMessage.getData().get("recipient");

            // An alert opens the main activity with the payload copied into receive_* extras, then
            // passes the sender values to CallActivity.displayAlertCallNotification, with the
            // username prefixed by "+" as its fourth argument.
            Intent alertIntent = new Intent(LenaFBMessagingService.this, LenaliActivity.class);
            // This extra uses the sync topic prefix string as its key and the service's name as
            // its value.
            alertIntent.putExtra(LENASYNC_TOPIC_PREFIX, "LenaFBMessagingService");
            alertIntent.putExtra("receive_uid", alertUID);
            alertIntent.putExtra("receive_id", alertID);
            alertIntent.putExtra("receive_username", alertUsername);
            alertIntent.putExtra("receive_message", alertMessage);
            alertIntent.putExtra("receive_recipient", alertRecipient);
            alertIntent.putExtra("receive_context_key", alertContext);
            startActivity(alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            CallActivity.displayAlertCallNotification(alertUID, alertID, alertUsername, "+" + alertUsername, null);
        }
    }

    /**
     * Subscribe the device to a lenaliens global topics
     */
    public static void subscribeToLenaTopics() {
        // Nine category topics; the chat, call, follow, sync and typing topics are per-user and
        // are subscribed in subscribeToLenaLocaleTopics, and each subscribe call returns without
        // its result being observed here.
        FirebaseMessaging.getInstance().subscribeToTopic(LENANEWS_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENALEARN_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENAHEALTH_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENASOS_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENASHOP_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENAPAY_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENALERT_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENUPDATE_TOPIC);
        FirebaseMessaging.getInstance().subscribeToTopic(LENALANGUAGE_TOPIC);
    }

    /**
     * Subscribe the device to a lenaliens locale topics
     */
    public static void subscribeToLenaLocaleTopics() {
        // Per-user topics need a stored person with a uid; without one only the zip topics below
        // can be added.
        if (LenaliUserPreference.getInstance().hasLenaPerson()) {
            LenaPerson lenaPerson = LenaliUserPreference.getInstance().getLenaPerson();
            if (lenaPerson != null && lenaPerson.getUid() != null) {
                String uid = lenaPerson.getUid();
                FirebaseMessaging.getInstance().subscribeToTopic(LENACALL_TOPIC_PREFIX + uid);
                FirebaseMessaging.getInstance().subscribeToTopic(LENACHAT_TOPIC_PREFIX + uid);
                FirebaseMessaging.getInstance().subscribeToTopic(LENAFOLLOW_TOPIC_PREFIX + uid);
                FirebaseMessaging.getInstance().subscribeToTopic(LENASYNC_TOPIC_PREFIX + uid);
                FirebaseMessaging.getInstance().subscribeToTopic(LENATYPING_TOPIC_PREFIX + uid);
            }
        }

        // The stored zip must be a String, since it is cast before use; with zip "221" the news
        // topic becomes "/topics/lenanews_221", and the same nine categories as the global set are
        // subscribed.
        if (LenaliUserPreference.getInstance().has("lena_country_zip") && LenaliUserPreference.getInstance().get("lena_country_zip") != null) {
            String zip = (String) LenaliUserPreference.getInstance().get("lena_country_zip");
            FirebaseMessaging.getInstance().subscribeToTopic(LENANEWS_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENALEARN_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENAHEALTH_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENASOS_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENASHOP_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENAPAY_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENALERT_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENUPDATE_TOPIC_PREFIX + zip);
            FirebaseMessaging.getInstance().subscribeToTopic(LENALANGUAGE_TOPIC_PREFIX + zip);
        }
    }

    /**
     * Stores the registration token for the current user and device.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {
        // A null token is not stored.
        if (token == null) {
            return;
        }
        DatabaseReference registrationTokensReference = FirebaseUtil.getRegistrationTokensRef();
        // Nothing is written without a stored person with a uid or without a registration tokens
        // reference.
        if (LenaliUserPreference.getInstance().hasLenaPerson()) {
            LenaPerson lenaPerson = LenaliUserPreference.getInstance().getLenaPerson();

            if (lenaPerson != null && lenaPerson.getUid() != null && registrationTokensReference != null) {
                // Tokens are kept per user under a key made from the hash of the device name, so a
                // new token for the same device overwrites the old one while devices reporting the
                // same name share one entry; the completion result is not acted on.
                registrationTokensReference.child(LenaliUserPreference.getInstance().getLenaPerson().getUid()).child("" + LenaliUtils.getDeviceName().hashCode()).setValue(token, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    }
                });
            }
        }
    }
}
