/*
 * Publishes notification records from the signed-in user into the Firebase Realtime Database. The
 * sendLena* methods copy the stored LenaPerson profile into a LenaMessage, convert it to a map
 * with Jackson and write it with updateChildren, either under each recipient's user node or under
 * the shared alert-notif list. The send*PushNotification methods instead push a flat map of string
 * fields (type code, first recipient, sender ids and text) into a request list picked per kind.
 * Both routes first need a signed-in user id and a stored LenaPerson from LenaliUserPreference. On
 * failure they log through FirebaseCrash and, when the context is a BaseActivityListener, show one
 * shared snackbar error. The topic methods push topic, username and message with no checks and no
 * completion listener.
 */
package ml.lenali.kunko.call.audiovideo.utils;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.BaseActivityListener;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

public class PushNotificationSender {
    private static final String TAG = "PushNotificationSender";

    /**
     * Integer codes written as the "type" field by sendPushNotification, as decimal strings; for
     * example CALL_NOTIFICATION goes out as "1". Changing a value changes what new requests carry,
     * while requests already stored keep the old number.
     */
    public static final int DEFAULT_NOTIFICATION = 999;

    public static final int CALL_NOTIFICATION = 1;
    public static final int SYNC_NOTIFICATION = 2;
    public static final int TYPING_NOTIFICATION = 3;
    public static final int CHAT_NOTIFICATION = 4;
    public static final int FOLLOWER_NOTIFICATION = 5;
    public static final int NAVIGATION_NOTIFICATION = 6;

    public static final int POST_NOTIFICATION = 7;
    public static final int BOOST_NOTIFICATION = 8;
    public static final int COMMENT_NOTIFICATION = 9;
    public static final int LIKE_POST_NOTIFICATION = 11;
    public static final int LIKE_COMMENT_NOTIFICATION = 12;
    public static final int SHARE_NOTIFICATION = 13;

    public static final int MODIFICATION_NOTIFICATION = 15;
    public static final int CHANNEL_NOTIFICATION = 17;
    public static final int TOPIC_NOTIFICATION = 19;

    public static final int ALERT_NOTIFICATION = 21;

    public static final int NEW_LENAMAN_NOTIFICATION = 23;
    public static final int CONTACT_NEW_LENAMAN_NOTIFICATION = 24;
    public static final int INVITE_NOTIFICATION = 25;
    public static final int NEWS_NOTIFICATION = 27;
    public static final int LENALI_NEWS_NOTIFICATION = 29;
    public static final int LENALI_HELP_NOTIFICATION = 31;

    public static final int GROUP_CHAT_NOTIFICATION = 33;
    public static final int AUDIO_RECORDING_NOTIFICATION = 35;
    public static final int VIDEO_RECORDING_NOTIFICATION = 37;
    public static final int SHOOTING_NOTIFICATION = 39;
    public static final int BAC_2017_NOTIFICATION = 41;

    public static final int IN_CALL_NOTIFICATION = 111;

    /**
     * Writes one call record per recipient at users/<recipient>/call-notif/<current user id>; see
     * sendLenaNotification.
     */
    public static void sendLenaCallNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.CALL_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Same as the call variant but under each recipient's chat-notif node.
     */
    public static void sendLenaChatNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.CHAT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Same as the call variant but under each recipient's new-contact-notif node.
     */
    public static void sendLenaNewContactNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendLenaNotification(context, recipients, LenaMessage.MessageType.NEW_CONTACT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Takes no recipients: the single alert record goes to the shared alert-notif list rather than
     * to any user's node.
     */
    public static void sendLenaAlertNotification(final Context context, final String interestedWith, final String rtcSessionId) {
        sendLenaAlertNotificationImpl(context, LenaMessage.MessageType.ALERT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Builds a LenaMessage from the current user's profile and writes it at alert-notif/<new key>
     * relative to the base reference. It returns early, with a snackbar, when no user is signed
     * in, and shows the same snackbar when no LenaPerson is stored. The write itself completes
     * asynchronously, so this method returns before the outcome is known.
     */
    public static void sendLenaAlertNotificationImpl(final Context context, LenaMessage.MessageType messageType, final String interestedWith, final String rtcSessionId) {
        final DatabaseReference ref = FirebaseUtil.getBaseRef();

        // push() only generates a unique, time-ordered key on the client; nothing is stored under
        // "alert" here, and the key just names the new entry under alert-notif.
        String messageKey = ref.child("alert").push().getKey();

        Map<String, Object> alertPostValues = null;

        String userId = FirebaseUtil.getCurrentUserId();
        // The key above is already generated by this point, but no data has been written yet, so
        // returning here leaves the database untouched.
        if (userId == null) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get signed in user.");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

        // Both checks are needed: a preference can report a person while getLenaPerson still
        // returns null, and every field below is read from that object.
        if (LenaliUserPreference.getInstance().hasLenaPerson() && LenaliUserPreference.getInstance().getLenaPerson() != null) {
            LenaPerson lenaliantUser = LenaliUserPreference.getInstance().getLenaPerson();

            // The current user id fills both leading arguments. The type is stored as the enum's
            // ordinal, so reordering LenaMessage.MessageType changes what the stored numbers mean.
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
            // time when the write lands.
            LenaMessage lenaNotificationMessage = new LenaMessage(userId, userId, messageType.ordinal(), ServerValue.TIMESTAMP);

            // The session id travels in the context field and the interestedWith text in the text
            // field.
            lenaNotificationMessage.setContext(rtcSessionId);
            lenaNotificationMessage.setUsername(lenaliantUser.getUsername());
            lenaNotificationMessage.setText(interestedWith);
            lenaNotificationMessage.setPhotoUrl(lenaliantUser.getPhotoUrl());
            lenaNotificationMessage.setThumbnailUrl(lenaliantUser.getThumbnailUrl());

            lenaNotificationMessage.setAudioUrl(lenaliantUser.getNameAudioUrl());

            // The sender's name, profession, city and id are carried in the storage-uri fields
            lenaNotificationMessage.setAudioStorageUri(lenaliantUser.getName());
            lenaNotificationMessage.setPhotoStorageUri(lenaliantUser.getProfession());
            lenaNotificationMessage.setThumbnailStorageUri(lenaliantUser.getCity());
            lenaNotificationMessage.setFileStorageUri(lenaliantUser.getId());

            alertPostValues = new HashMap<String, Object>();
            ObjectMapper oMapper = new ObjectMapper();
            // Jackson turns the message's bean properties into a plain map, which is a form the
            // Firebase client can store as child nodes.
            Map<String, Object> notifMap = oMapper.convertValue(lenaNotificationMessage, Map.class);

            // The key is a path relative to the base reference, so updateChildren creates the
            // nested alert-notif/<key> node in one step.
            alertPostValues.put("alert-notif/" + messageKey, notifMap);

            // Push the alert notification posting into Firebase:
            if (!alertPostValues.isEmpty()) {
                // The listener runs later on completion. A null error means the write was
                // accepted.
                ref.updateChildren(alertPostValues, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference firebase) {
                        if (error != null) {
                            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: FB error!");

                            if (context instanceof BaseActivityListener) {
                                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                            }

                            // Besides the logcat line, the exception itself is sent to crash
                            // reporting, so server-side write failures are tracked.
                            FirebaseCrash.report(error.toException());
                        }
                    }
                });
            }
        } else {
            // A signed-in user without a stored profile ends here, and nothing is written.
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
        }
    }

    /**
     * Fans one notification out to every recipient as a single multi-path update. Only the CALL,
     * CHAT and NEW_CONTACT types produce entries; any other type leaves the map empty and nothing
     * is written. Each entry is keyed by the sender's id under the recipient, so a newer
     * notification from the same sender to the same recipient replaces the older one.
     */
    public static void sendLenaNotification(final Context context, final ArrayList<String> recipients,
                                            LenaMessage.MessageType messageType,
                                            final String interestedWith, final String rtcSessionId) {
        final DatabaseReference ref = FirebaseUtil.getBaseRef();

        // One entry per recipient, written under the recipient's user node.
        Map<String, Object> callPostValues = null;

        // This early return shows the snackbar without a logcat entry, unlike the matching check
        // in sendPushNotification.
        if((recipients == null) || recipients.isEmpty()){
            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

        String userId = FirebaseUtil.getCurrentUserId();
        if (userId == null) {
            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

        // Profile lookup as in the alert path. When it fails, the else branch returns before the
        // write step, so callPostValues is never read while null.
        if (LenaliUserPreference.getInstance().hasLenaPerson() && LenaliUserPreference.getInstance().getLenaPerson() != null) {

            LenaPerson lenaliantUser = LenaliUserPreference.getInstance().getLenaPerson();

            // Same ordinal and server-timestamp rules as the alert message.
            LenaMessage lenaNotificationMessage = new LenaMessage(userId, userId, messageType.ordinal(), ServerValue.TIMESTAMP);

            lenaNotificationMessage.setContext(rtcSessionId);
            lenaNotificationMessage.setUsername(lenaliantUser.getUsername());
            lenaNotificationMessage.setText(interestedWith);
            lenaNotificationMessage.setPhotoUrl(lenaliantUser.getPhotoUrl());
            lenaNotificationMessage.setThumbnailUrl(lenaliantUser.getThumbnailUrl());

            lenaNotificationMessage.setAudioUrl(lenaliantUser.getNameAudioUrl());

            // The sender's name, profession, city and id are carried in the storage-uri fields
            lenaNotificationMessage.setAudioStorageUri(lenaliantUser.getName());
            lenaNotificationMessage.setPhotoStorageUri(lenaliantUser.getProfession());
            lenaNotificationMessage.setThumbnailStorageUri(lenaliantUser.getCity());
            lenaNotificationMessage.setFileStorageUri(lenaliantUser.getId());

            // Keys are full paths from the base reference. A recipient listed twice yields the
            // same key twice, so the duplicate just overwrites its own entry.
            callPostValues = new HashMap<String, Object>();

            // Example: recipients ["a","b"], CALL type, sender "u" gives two keys, <users
            // path>a/call-notif/u and <users path>b/call-notif/u, each holding the same converted
            // message.
            for (String recipient : recipients) {
                // A new ObjectMapper converts the same message for each recipient, so all entries
                // hold equal content.
                if (messageType == LenaMessage.MessageType.CALL_NOTIFICATION) {
                    callPostValues.put(FirebaseUtil.getUsersPath() + recipient + "/call-notif/" + userId,
                            new ObjectMapper().convertValue(lenaNotificationMessage, Map.class));
                } else if (messageType == LenaMessage.MessageType.CHAT_NOTIFICATION) {
                    callPostValues.put(FirebaseUtil.getUsersPath() + recipient + "/chat-notif/" + userId,
                            new ObjectMapper().convertValue(lenaNotificationMessage, Map.class));
                } else if (messageType == LenaMessage.MessageType.NEW_CONTACT_NOTIFICATION) {
                    callPostValues.put(FirebaseUtil.getUsersPath() + recipient + "/new-contact-notif/" + userId,
                            new ObjectMapper().convertValue(lenaNotificationMessage, Map.class));
                }
            }

        } else {
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }

            return;
        }

        // Push the notification posting into Firebase:
        if (!callPostValues.isEmpty()) {
            // updateChildren applies all paths in one atomic write, so either every recipient gets
            // the entry or none does. The error callback fires once for the whole batch.
            ref.updateChildren(callPostValues, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference firebase) {
                    if (error != null) {
                        FirebaseCrash.logcat(Log.ERROR, TAG, "sendLenaNotification, Couldn't send LenaNotification: FB error!");

                        if (context instanceof BaseActivityListener) {
                            ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                        }

                        FirebaseCrash.report(error.toException());
                    }
                }
            });
        }
    }

    /**
     * Push requests differ only in the request list and the type code. Each wrapper passes its
     * message and context strings through unchanged.
     */
    public static void sendCallPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getCallNotificationRequestsRef(), recipients, CALL_NOTIFICATION, interestedWith, rtcSessionId);
    }

    public static void sendSyncPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getSyncNotificationRequestsRef(), recipients, SYNC_NOTIFICATION, interestedWith, rtcSessionId);
    }

    public static void sendTypingPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getTypingNotificationRequestsRef(), recipients, TYPING_NOTIFICATION, interestedWith, rtcSessionId);
    }

    public static void sendChatPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getChatNotificationRequestsRef(), recipients, CHAT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    public static void sendFollowPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getFollowNotificationRequestsRef(), recipients, FOLLOWER_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Post requests share the follow request list and are told apart only by their type code.
     */
    public static void sendPostPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getFollowNotificationRequestsRef(), recipients, POST_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Comment requests also go to the follow request list, with COMMENT_NOTIFICATION as the type.
     */
    public static void sendCommentPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getFollowNotificationRequestsRef(), recipients, COMMENT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * The exam-season code uses the alert request list, next to ALERT_NOTIFICATION.
     */
    public static void sendBacPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getAlertNotificationRequestsRef(), recipients, BAC_2017_NOTIFICATION, interestedWith, rtcSessionId);
    }

    public static void sendAlertPushNotification(final Context context, final ArrayList<String> recipients, final String interestedWith, final String rtcSessionId) {
        sendPushNotification(context, FirebaseUtil.getAlertNotificationRequestsRef(), recipients, ALERT_NOTIFICATION, interestedWith, rtcSessionId);
    }

    /**
     * Queues one push request as a new child of requestRef. Recipient, user and profile checks
     * each return early with a snackbar and a logcat line. Failures of the write are reported from
     * the completion listener.
     */
    public static void sendPushNotification(final Context context, final DatabaseReference requestRef, final ArrayList<String> recipients,
                                            int pushNotificationType, String message, String notificationContext) {
        if((recipients == null) || recipients.isEmpty()){
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: recipient is null or empty!");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

        // Only the id's presence is checked here. The uid and id sent below come from the stored
        // LenaPerson, not from this value.
        String userId = FirebaseUtil.getCurrentUserId();
        if (userId == null) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: Couldn't get signed in user.");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

        if (LenaliUserPreference.getInstance().hasLenaPerson() && LenaliUserPreference.getInstance().getLenaPerson() != null) {
            LenaPerson lp = LenaliUserPreference.getInstance().getLenaPerson();

            // Every field is a String, so the stored request is a flat map of strings.
            Map<String,String> params = new HashMap<>();
            // Concatenation with an empty string turns the code into its decimal text, for example
            // 7 becomes "7".
            params.put("type", pushNotificationType+"");
            // Only the first element of the list is sent; later recipients in the list are not
            // part of the request.
            params.put("recipient", recipients.get(0));
            params.put("uid", lp.getUid());
            params.put("id", lp.getId());
            params.put("username", lp.getUsername());
            params.put("context", notificationContext);
            params.put("message", message);

            // A null request reference skips the write with no log and no snackbar.
            if (requestRef != null) {
                // push() gives each request its own new key, so repeated sends add entries rather
                // than replacing earlier ones.
                requestRef.push().setValue(params, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference firebase) {
                        if (error != null) {
                            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: FB error!");

                            if (context instanceof BaseActivityListener) {
                                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                            }

                            FirebaseCrash.report(error.toException());
                        }
                    }
                });
            }

        } else {
            FirebaseCrash.logcat(Log.ERROR, TAG, "sendPushNotification, Couldn't send LenaNotification: Couldn't get LenaPerson.");

            if (context instanceof BaseActivityListener) {
                ((BaseActivityListener) context).showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            }
            return;
        }

    }

    /**
     * Has no user or profile checks and no completion listener, so a failed write is not logged or
     * shown.
     */
    public static void sendNotificationToTopic(String topic, String username, String message) {
        DatabaseReference requestRefTopic = FirebaseUtil.getNotificationRequestsRef();
        Map<String, String> params2 = new HashMap<>();
        params2.put("topic", topic);
        params2.put("username", username);
        params2.put("message", message);
        requestRefTopic.push().setValue(params2);
    }

    public static void sendAlertNotification(String username, String message) {
        // The topic string is built in the "/topics/<name>" form, here fixed to the lenalert
        // topic.
        String topic = "/topics/" + "lenalert";
        sendNotificationToTopic(topic, username, message);
    }

}
