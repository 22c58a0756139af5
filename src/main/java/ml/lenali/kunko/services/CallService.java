/*
 * Runs an Android service that signs the current Firebase user into QuickBlox chat, prepares the
 * WebRTC client for calls and can place an outgoing call. Callers start it with an Intent whose
 * integer "command_for_service" picks the action: 1 logs in and may place a call, 2 logs out, and
 * 3 rebuilds the RTC client. onStartCommand copies the extras into instance fields and dispatches,
 * and login runs as a chain of async steps, doQBSignIn → qbSignUp → qbSignIn → chatLogin →
 * startActionsOnSuccessLogin, with each step able to end the chain. Every outcome goes to
 * broadcastResult, which answers both the caller's PendingIntent and a local broadcast. onCreate
 * fills the public static fields from Firebase so other code in the process can read them, and
 * isInLoginProcess keeps a second login from starting while one is running.
 */
package ml.lenali.kunko.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBVideoChatWebRTCSignalingManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.util.ChatPingAlarmManager;
import ml.lenali.kunko.call.audiovideo.utils.PushNotificationSender;
import ml.lenali.kunko.call.audiovideo.utils.SettingsUtil;
import ml.lenali.kunko.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.lenacall.activities.CallActivity;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.QBCreds;
import ml.lenali.kunko.user.LenaliUserPreference;

import org.jivesoftware.smackx.ping.PingFailedListener;

/**
 * A started service only, since onBind returns null; all work is driven by start intents, and
 * state persists in instance fields between them.
 */
public class CallService extends Service {

    private static final String TAG = CallService.class.getSimpleName();

    public static final int MAX_CONCURRENCY = 5;
    /**
     * Action of the local broadcast sent by broadcastResult; receivers read the boolean
     * "login_result" and the string "login_error_message" from it.
     */
    public static final String CALL_SERVICE_BROADCAST = "call_service_broadcast";

    public static final String RESULT = "result";
    public static final String HANDLED = "intent_handled";

    /**
     * These statics are written from Firebase callbacks in onCreate, so they hold null or 0 until
     * each read finishes, and they keep their last value after the service is destroyed.
     */
    public static String sLenaTubeKey = null;
    public static int sPlayVersionCode = 0;
    public static String sBacAdmins = null;
    /**
     * Passed to QBSettings only when the app id is positive and the auth key, auth secret and
     * account key are all non-null.
     */
    public static QBCreds sQBCreds = null;
    /**
     * Value stored under the login node for the current uid; doQBSignIn uses it as the QuickBlox
     * password.
     */
    public static String sToken = null;
    public static boolean sInCall = false;

    private QBChatService chatService;
    private QBRTCClient rtcClient;
    /**
     * Signaling manager whose listener is registered in initQBRTCClient and removed again before
     * any replacement or teardown.
     */
    QBVideoChatWebRTCSignalingManager qbVideoChatWebRTCSignalingManager;

    private LenaliUserPreference mLenaliUserPreference;
    /**
     * PendingIntent from the most recent start intent that had extras; sendResultToActivity
     * answers through it when it is non-null.
     */
    private PendingIntent pendingIntent;
    private Handler mHandler;
    /**
     * 1 = log in (and call if opponents were given), 2 = log out, 3 = rebuild the RTC client; any
     * other value, including the default 0, does nothing. It keeps its old value when a start
     * intent carries no extras.
     */
    private int currentCommand;
    /**
     * True from the start of doQBSignIn until the chain succeeds or any failure branch resets it;
     * while true, new login requests are answered with the message "trying".
     */
    private boolean isInLoginProcess;

    /**
     * Kept so the same listener instance can be removed before a new one is added, which stops
     * listeners from piling up across logins.
     */
    private QBVideoChatSignalingManagerListener qbVideoChatSignalingManagerListener;

    /**
     * Both are continuous listeners, held so onDestroy and onTaskRemoved can detach them from
     * their Firebase paths.
     */
    private ValueEventListener mPlayVersionCodeListener;
    private ValueEventListener mBacAdminsListener;


    public static final String EXTRA_CONTEXT_KEY = "context_key";

    public static final String EXTRA_OPPONENTS_ID_LIST = "opponents_id_list";
    public static final String EXTRA_OPPONENTS_UID_LIST = "opponents_uid_list";
    public static final String EXTRA_OPPONENTS_NAME_LIST = "opponents_name_list";
    public static final String EXTRA_OPPONENTS_THUMBNAIL_LIST = "opponents_thumbnail_list";
    public static final String EXTRA_IS_VIDEO = "is_video";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Call parameters taken from the start intent; a non-empty mOpponentsIdList is what makes a
     * successful login go on to place a call.
     */
    private ArrayList<Integer> mOpponentsIdList;
    private ArrayList<String> mOpponentsUidList;
    private ArrayList<String> mOpponentsNameList;
    private ArrayList<String> mOpponentsThumbnailList;
    private boolean mIsVideoCall;
    private String mMessage;
    private String mContextKey;

    public static final String EXTRA_RECEIVE_UID = "receive_uid";
    public static final String EXTRA_RECEIVE_ID = "receive_id";
    public static final String EXTRA_RECEIVE_USERNAME = "receive_username";
    public static final String EXTRA_RECEIVE_PHOTO = "receive_photo";
    public static final String EXTRA_RECEIVE_THUMBNAIL = "receive_thumbnail";
    public static final String EXTRA_RECEIVE_NAME_AUDIO = "receive_name_audio";
    public static final String EXTRA_RECEIVE_NAME = "receive_name";
    public static final String EXTRA_RECEIVE_PROFESSION = "receive_profession";
    public static final String EXTRA_RECEIVE_CITY = "receive_city";
    public static final String EXTRA_RECEIVE_CONTEXT_KEY = "receive_context_key";
    public static final String EXTRA_RECEIVE_CALL = "receive_call";
    public static final String EXTRA_RECEIVE_RECIPIENT = "receive_recipient";
    public static final String EXTRA_RECEIVE_MESSAGE = "receive_message";

    /**
     * Filled from the EXTRA_RECEIVE_* extras in parseIntentExtras; each is null when its extra is
     * missing.
     */
    private String mUid;
    private String mId;
    private String mUsername;
    private String mPhotoUrl;
    private String mThumbnailUrl;
    private String mNameAudioUrl;
    private String mName;
    private String mProfession;
    private String mCity;
    private String mAuthServiceProvider;
    private String mVerifyCredsAuthorization;

    public static void start(Context context) {
        // Same as a login request with no PendingIntent, so results reach listeners only through
        // the local broadcast.
        start(context, null);
    }

    public static void start(Context context, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, CallService.class);
        // Command 1 with no opponent extras: the service only logs in. A null PendingIntent is
        // stored as a null extra and read back as null.
        intent.putExtra("command_for_service", 1);
        intent.putExtra("pending_Intent", pendingIntent);
        LenaliUtils.startService(context, intent);
    }

    public static void startCall(Context context, QBUser qbUser, ArrayList<Integer> opponentsIdList,
                                 boolean isVideo, ArrayList<String> opponentsUidList,
                                 ArrayList<String> opponentsNameList, ArrayList<String> opponentsThumbnailList,
                                 String message, String contextKey) {
        // Forwards with a null PendingIntent.
        startCall(context, qbUser, opponentsIdList, isVideo, opponentsUidList, opponentsNameList, opponentsThumbnailList, message, contextKey, null);
    }

    public static void startCall(Context context, QBUser qbUser, ArrayList<Integer> opponentsIdList,
                                 boolean isVideo, ArrayList<String> opponentsUidList,
                                 ArrayList<String> opponentsNameList, ArrayList<String> opponentsThumbnailList,
                                 String message, String contextKey, PendingIntent pendingIntent) {
        // Builds a command-1 intent; once login succeeds, the service itself places the call using
        // the opponent extras.
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 1);
        intent.putExtra("qb_user", qbUser);
        intent.putExtra("pending_Intent", pendingIntent);

        // Null or empty lists are left out, so the service reads them back as null; with no id
        // list, only login happens. For example, ids [42] and isVideo true lead to a video session
        // with user 42 after login.
        if (opponentsIdList != null && !opponentsIdList.isEmpty()) {
            intent.putIntegerArrayListExtra(EXTRA_OPPONENTS_ID_LIST, opponentsIdList);
        }
        if (opponentsUidList != null && !opponentsUidList.isEmpty()) {
            intent.putStringArrayListExtra(EXTRA_OPPONENTS_UID_LIST, opponentsUidList);
        }
        if (opponentsNameList != null && !opponentsNameList.isEmpty()) {
            intent.putStringArrayListExtra(EXTRA_OPPONENTS_NAME_LIST, opponentsNameList);
        }
        if (opponentsThumbnailList != null && !opponentsThumbnailList.isEmpty()) {
            intent.putStringArrayListExtra(EXTRA_OPPONENTS_THUMBNAIL_LIST, opponentsThumbnailList);
        }
        // Always written, so the service reads false only when the caller passed false.
        intent.putExtra(EXTRA_IS_VIDEO, isVideo);
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        if (contextKey != null) {
            intent.putExtra(EXTRA_CONTEXT_KEY, contextKey);
        }

        LenaliUtils.startService(context, intent);
    }

    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
            this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("App is running in background")
            .setPriority(NotificationManager.IMPORTANCE_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
        startForeground(LenaliUtils.getRandomNotificationId(), notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and above the service moves itself to the foreground at once with an ongoing
        // notification built on the "service" channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(getApplicationContext(),"service")
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
            // The notification id comes from LenaliUtils.getRandomNotificationId.
            startForeground(LenaliUtils.getRandomNotificationId(), notification);
        }
        // Created on the thread running onCreate, which is the main thread for a service, so
        // runOnUiThread moves QuickBlox callbacks back onto it.
        mHandler = new Handler();
        log("Service onCreate()");
        mLenaliUserPreference = LenaliUserPreference.getInstance();
        log("Service onCreate(), " + FirebaseAuth.getInstance().getCurrentUser());
        log("Service onCreate(), " + mLenaliUserPreference.getUsername());
        // Reset here because a fresh service instance has no login in flight.
        isInLoginProcess = false;

        // Every Firebase read is skipped when no user is signed in, and then the static fields
        // keep whatever values they already had.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            // One-time read of keys/qb. The key check confirms that the snapshot is the "qb" node
            // before it is mapped to QBCreds.
            FirebaseUtil.getBaseRef().child("keys").child("qb")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists() && dataSnapshot.getKey() != null && dataSnapshot.getKey().equalsIgnoreCase("qb")) {
                            if(dataSnapshot.getValue() != null) {
                                sQBCreds = dataSnapshot.getValue(QBCreds.class);
                                // QBSettings is set up only when all four credential parts pass
                                // this check; otherwise sQBCreds is still stored but QuickBlox is
                                // left unconfigured here.
                                if(sQBCreds != null && sQBCreds.getAppId() > 0 && sQBCreds.getAuthKey() != null
                                    && sQBCreds.getAuthSecret() != null && sQBCreds.getAccountKey() != null) {
                                    QBSettings.getInstance().init(CallService.this.getApplicationContext(), sQBCreds.getAppId() + "", sQBCreds.getAuthKey(), sQBCreds.getAuthSecret());
                                    QBSettings.getInstance().setAccountKey(sQBCreds.getAccountKey());
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            // One-time read of this user's token. doQBSignIn reads the same node again when the
            // token is missing.
            DatabaseReference loginRef = FirebaseUtil.getLoginRef();
            String uid = FirebaseUtil.getCurrentUserId();
            if(uid != null) {
                loginRef
                    .child(uid)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                                sToken = dataSnapshot.getValue().toString();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
            }

            // Continuous listener, so sPlayVersionCode follows every change; the stored value must
            // be the text of an int because Integer.parseInt is applied to its string form.
            mPlayVersionCodeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                        sPlayVersionCode = Integer.parseInt(dataSnapshot.getValue().toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            FirebaseUtil.getBaseRef().child("keys").child("app").child("playVersionCode")
                .addValueEventListener(mPlayVersionCodeListener);

            // Continuous listener that keeps sBacAdmins as the string form of keys/bac/admins.
            mBacAdminsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                        sBacAdmins = dataSnapshot.getValue().toString();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            FirebaseUtil.getBaseRef().child("keys").child("bac").child("admins")
                .addValueEventListener(mBacAdminsListener);

            // One-time read of keys/google/android into sLenaTubeKey.
            FirebaseUtil.getBaseRef().child("keys").child("google").child("android")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                            sLenaTubeKey = dataSnapshot.getValue().toString();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Service started");
        if(FirebaseAuth.getInstance().getCurrentUser() != null && mLenaliUserPreference.getUsername() != null) {
            // Cleared first so that a start intent that is null or has no extras cannot replay an
            // earlier call when login succeeds.
            mOpponentsIdList = null;
            mOpponentsUidList = null;
            mOpponentsNameList = null;
            parseIntentExtras(intent);
            startSuitableActions();
        } else {
            log("onStartCommand, not signed in or username is null, stopping...");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void createChatService() {
        // Created once per instance; debug output and the auto-presence interval of 60 are set
        // before the singleton is fetched.
        if (chatService == null) {
            QBChatService.setDebugEnabled(true);
            QBChatService.setDefaultAutoSendPresenceInterval(60);
            chatService = QBChatService.getInstance();
        }
    }

    private void runOnUiThread(Runnable runnable){
        // Posts to the main-thread Handler so login follow-ups run there rather than on the
        // QuickBlox callback thread.
        mHandler.post(runnable);
    }

    private void parseIntentExtras(Intent intent) {
        // Each getter returns null, false or 0 for a missing extra. When the intent or its extras
        // are null, nothing changes, so currentCommand and pendingIntent keep their previous
        // values. For example, logout(context) yields command 2, a null pendingIntent and null
        // lists.
        if (intent != null && intent.getExtras() != null) {
            currentCommand = intent.getIntExtra("command_for_service", 0);
            pendingIntent = intent.getParcelableExtra("pending_Intent");

            mOpponentsIdList = intent.getIntegerArrayListExtra(EXTRA_OPPONENTS_ID_LIST);
            mOpponentsUidList = intent.getStringArrayListExtra(EXTRA_OPPONENTS_UID_LIST);
            mOpponentsNameList = intent.getStringArrayListExtra(EXTRA_OPPONENTS_NAME_LIST);
            mOpponentsThumbnailList = intent.getStringArrayListExtra(EXTRA_OPPONENTS_THUMBNAIL_LIST);
            mIsVideoCall = intent.getBooleanExtra(EXTRA_IS_VIDEO, false);
            mMessage = intent.getStringExtra(EXTRA_MESSAGE);
            mContextKey = intent.getStringExtra(EXTRA_CONTEXT_KEY);

            mUid = intent.getStringExtra(EXTRA_RECEIVE_UID);
            mId = intent.getStringExtra(EXTRA_RECEIVE_ID);
            mUsername = intent.getStringExtra(EXTRA_RECEIVE_USERNAME);
            mPhotoUrl = intent.getStringExtra(EXTRA_RECEIVE_PHOTO);
            mThumbnailUrl = intent.getStringExtra(EXTRA_RECEIVE_THUMBNAIL);
            mNameAudioUrl = intent.getStringExtra(EXTRA_RECEIVE_NAME_AUDIO);
            mName = intent.getStringExtra(EXTRA_RECEIVE_NAME);
            mProfession = intent.getStringExtra(EXTRA_RECEIVE_PROFESSION);
            mCity = intent.getStringExtra(EXTRA_RECEIVE_CITY);
        }
    }

    private void startSuitableActions() {
        // Maps the command to its action; the three actions are exclusive.
        if (currentCommand == 1) {
            startLoginToChat();
        } else if (currentCommand == 2) {
            logout();
        } else if(currentCommand == 3) {
            reInitRTC();
        }
    }

    // QB login

    private void startLoginToChat() {
        // An existing chat login is reused: success is reported at once, and a call is placed if
        // opponent ids were given. Otherwise a new login starts unless one is already running.
        log("startLoginToChat");
        if (chatService != null && chatService.isLoggedIn()) {
            log("startLoginToChat isLoggedIn!");
            broadcastResult(true, null);

            if (mOpponentsIdList != null && !mOpponentsIdList.isEmpty()) {
                sendNotificationAndStartCall();
            }
        } else {
            log("startLoginToChat NOT loggedIn, trying to login...");
            if(!isInLoginProcess) {
                isInLoginProcess = true;
                doQBSignIn();
            } else {
                log("startLoginToChat is TRYING to login...");
                // A failure result carrying "trying" tells the caller that an earlier login is
                // still running; the pending call, if any, is placed only when that login
                // succeeds.
                broadcastResult(false, "trying");
            }
        }
    }

    public void doQBSignIn() {
        // Picks the shortest login path the cached state allows: a cached user straight to chat
        // login, a known token straight to REST sign-in, or a fresh lookup that may sign up. The
        // QuickBlox login is always the Firebase uid.
        log("doQBSignIn");
        String login = FirebaseUtil.getCurrentUserId();
        // Without a uid there is nothing to log in with, so every cached login marker is cleared
        // and failure is reported.
        if(login == null) {
            log("doQBSignIn, uid is null");
            mLenaliUserPreference.delete("lena_call_signed_in");
            mLenaliUserPreference.delete("lena_call_logged_in");
            mLenaliUserPreference.removeQbUser();
            isInLoginProcess = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        } else if(checkSignIn() && sToken != null
            && mLenaliUserPreference.has("lena_call_signed_in")
            && mLenaliUserPreference.has("lena_call_logged_in")
            && mLenaliUserPreference.hasQbUser()) {
            // Fast path: a REST session already exists, so the cached QBUser gets the token as its
            // password and goes straight to chat login.
            log("doQBSignIn, checkSignIn ok");
            QBUser user = mLenaliUserPreference.getQbUser();
            user.setPassword(sToken);
            chatLogin(user);
        } else if(sToken != null && mLenaliUserPreference.has("lena_call_signed_in")) {
            // Sign-up has been done before and the token is known, so only REST sign-in plus chat
            // login remain.
            log("doQBSignIn, token ok");
            qbSignIn(login, sToken);
        } else {
            log("doQBSignIn, all process");
            // The cached state is incomplete, so all markers are cleared to make later calls start
            // from a known point.
            mLenaliUserPreference.delete("lena_call_signed_in");
            mLenaliUserPreference.delete("lena_call_logged_in");
            mLenaliUserPreference.removeQbUser();
            DatabaseReference loginRef = FirebaseUtil.getLoginRef();
            loginRef
                .child(login)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // An existing token means the account was created before; it is cached in
                        // sToken and used to sign in.
                        if (snapshot.exists() && snapshot.getValue() != null) {
                            mLenaliUserPreference.save("lena_call_signed_in", true);
                            sToken = snapshot.getValue().toString();
                            qbSignIn(login, sToken);
                        } else {
                            // push().getKey() produces a new unique key without writing anything;
                            // it becomes the password for a new account, and qbSignUp stores it
                            // under the login node once sign-up succeeds.
                            final String key = loginRef.push().getKey();
                            qbSignUp(login, key);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read ends the chain, so the flag must be reset or later
                        // logins would only ever get "trying".
                        isInLoginProcess = false;
                        broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                    }
                });
        }
    }

    public void qbSignUp(String login, String password) {
        try {
            // Login and custom data are both the uid, and the phone is "+" plus the stored
            // username; for example, username "123" gives "+123".
            QBUser user = new QBUser(login, password);
            user.setPhone("+" + mLenaliUserPreference.getUsername());
            user.setCustomData(login);
            QBUsers.signUp(user).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser user, Bundle args) {
                    DatabaseReference loginRef = FirebaseUtil.getLoginRef();
                    loginRef
                        .child(login)
                        .setValue(password, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   DatabaseReference databaseReference) {
                                if (databaseError != null) {
                                    // Retries the write once with no listener, so a second failure
                                    // is not reported.
                                    databaseReference.setValue(password);
                                }
                            }
                        });
                    // Sign-in continues without waiting for the write above; its completion
                    // listener writes the value once more after an error.
                    mLenaliUserPreference.save("lena_call_signed_in", true);
                    qbSignIn(login, password);
                }

                @Override
                public void onError(QBResponseException e) {
                    // Sign-up failure ends the chain: the flag is reset and failure is reported.
                    isInLoginProcess = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while the request is built or queued are handled the same as an
            // async error.
            isInLoginProcess = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        }
    }

    public void qbSignIn(String login, String password) {
        try {
            // Async REST sign-in; success continues to chatLogin, and both failure paths reset the
            // flag and report failure.
            QBUsers.signIn(login, password).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser user, Bundle args) {
                    // Marks a completed sign-in and caches the QBUser, which doQBSignIn's fast
                    // path needs later.
                    mLenaliUserPreference.save("lena_call_logged_in", true);
                    mLenaliUserPreference.saveQbUser(user);

                    final LenaPerson lenaPerson = mLenaliUserPreference.getLenaPerson();
                    final String id = "" + user.getId();
                    // Syncs the QuickBlox id into people/<uid>/id only when the stored person
                    // lacks one or has a different one; for example, stored "12" and QuickBlox id
                    // 987 lead to a write of "987".
                    if(lenaPerson != null && lenaPerson.getUid() != null && (lenaPerson.getId() == null
                        || !lenaPerson.getId().equalsIgnoreCase(id))) {
                        DatabaseReference peopleRef = FirebaseUtil.getBaseRef().child("people")
                            .child(lenaPerson.getUid()).child("id");
                        peopleRef.setValue(id, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // The local copy is updated only after the server write succeeds,
                                // so both stay equal.
                                if(databaseError == null) {
                                    lenaPerson.setId(id);
                                    mLenaliUserPreference.saveLenaPerson(lenaPerson);
                                }
                            }
                        });
                    }

                    // The password is set on the returned user before it is handed to chat login.
                    user.setPassword(password);
                    chatLogin(user);
                }

                @Override
                public void onError(QBResponseException e) {
                    isInLoginProcess = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            });
        } catch (Exception e) {
            isInLoginProcess = false;
            broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
        }
    }

    public void chatLogin(final QBUser user) {
        log("chatLogin");
        // Makes sure chatService exists before login is called on it.
        createChatService();
        chatService.login(user, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // Success is moved to the main thread before RTC setup and broadcasting.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActionsOnSuccessLogin();
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                // An "already logged in chat" error is treated as success, so an existing chat
                // connection still runs the post-login setup.
                if(e.getMessage().contains("already logged in chat")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActionsOnSuccessLogin();
                        }
                    });
                } else {
                    // Any other chat error ends the chain with a failure result.
                    isInLoginProcess = false;
                    broadcastResult(false, ResourceUtils.getString(R.string.dlg_signal_error));
                }
            }
        });
    }

    public boolean checkSignIn() {
        // True when QBSessionManager holds session parameters, which doQBSignIn takes to mean a
        // REST session exists.
        return QBSessionManager.getInstance().getSessionParameters() != null;
    }

    private void startActionsOnSuccessLogin() {
        log("startActionsOnSuccessLogin");
        // Ping and RTC setup come before the flag reset and the success broadcast, so receivers of
        // success find the RTC client ready.
        initPingListener();
        initQBRTCClient();
        isInLoginProcess = false;
        broadcastResult(true, null);

        // Places the pending outgoing call, if any, only after the client is ready.
        if (mOpponentsIdList != null && !mOpponentsIdList.isEmpty()) {
            sendNotificationAndStartCall();
        }
    }

    private void initPingListener() {
        log("initPingListener");
        // Creates the ping manager for this service and registers a listener that takes no action
        // on failed pings.
        ChatPingAlarmManager.onCreate(this);
        ChatPingAlarmManager.getInstanceFor().addPingListener(
            new PingFailedListener() {
                @Override
                public void pingFailed() {
                    //Nothing to do
                }
            });
    }

    private void initQBRTCClient() {
        log("initQBRTCClient");
        // Drops the previous signaling listener first, since this runs after every login and every
        // rebuild.
        if(qbVideoChatWebRTCSignalingManager != null && qbVideoChatSignalingManagerListener != null) {
            qbVideoChatWebRTCSignalingManager.removeSignalingManagerListener(qbVideoChatSignalingManagerListener);
        }
        rtcClient = QBRTCClient.getInstance(getApplicationContext());
        chatService = QBChatService.getInstance();
        // Setup happens only when both singletons are present; otherwise rtcClient is left as
        // fetched and no listeners are added.
        if(rtcClient != null && chatService != null) {
            qbVideoChatWebRTCSignalingManager = chatService.getVideoChatWebRTCSignalingManager();
            if (qbVideoChatWebRTCSignalingManager != null) {
                qbVideoChatSignalingManagerListener = new QBVideoChatSignalingManagerListener() {
                    @Override
                    public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                        // Only signalings created by remote peers are handed to the RTC client;
                        // locally created ones are skipped.
                        if (!createdLocally && qbSignaling != null && rtcClient != null) {
                            rtcClient.addSignaling((QBWebRTCSignaling) qbSignaling);
                        }
                    }
                };

                qbVideoChatWebRTCSignalingManager.addSignalingManagerListener(qbVideoChatSignalingManagerListener);
            }

            // Debug output and timers are set before prepareToProcessCalls so they apply to calls
            // handled from then on.
            QBRTCConfig.setDebugEnabled(true);
            SettingsUtil.configRTCTimers(this);

            // WebRtcSessionManager receives session callbacks and is removed again in
            // destroyRtcClientAndChat.
            rtcClient.addSessionCallbacksListener(WebRtcSessionManager.getInstance(this));
            rtcClient.prepareToProcessCalls();
        }
    }

    private void sendNotificationAndStartCall() {
        log("sendNotificationAndStartCall");
        // mIsVideoCall picks video or audio; when the extra was absent it is false, which gives
        // audio.
        QBRTCTypes.QBConferenceType conferenceType = mIsVideoCall ?
            QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
            : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        log("conferenceType = " + conferenceType);

        QBRTCClient rtcClient = QBRTCClient.getInstance(getApplicationContext());
        // One session with every opponent id; it is stored as the current session so the call
        // screen can find it.
        QBRTCSession newQbRtcSession = rtcClient.createNewSessionWithOpponents(mOpponentsIdList, conferenceType);
        WebRtcSessionManager.getInstance(getApplicationContext()).setCurrentSession(newQbRtcSession);
        // Pushes a notification to the opponent uids, tagged with the context key.
        PushNotificationSender.sendLenaCallNotification(null, mOpponentsUidList, "Lenacall", mContextKey);
        // Uses the first uid and the first id as text, so the uid list must be non-null, non-empty
        // and in the same order as the id list; for example, ids [42, 77] and uids ["a", "b"] give
        // "a" and "42".
        CallActivity.start(this, false, mOpponentsUidList.get(0), mOpponentsIdList.get(0) + "", null);
    }

    private void sendResultToActivity(boolean isSuccess, String message){
        log("sendResultToActivity");
        // Only callers that supplied a PendingIntent get this direct answer.
        if (pendingIntent != null) {
            log("sendResultToActivity(), sending result via pendingIntent..");
            try {
                Intent intent = new Intent();
                intent.putExtra("login_result", isSuccess);
                intent.putExtra("login_error_message", message);
                // Sends with request code 1002, filling in the result extras; a cancelled
                // PendingIntent is only logged.
                pendingIntent.send(this, 1002,  intent);
            } catch (PendingIntent.CanceledException e) {
                String alert = e.getMessage();
                log((alert == null) ? "Error sending result to activity" : alert);
            }
        }
    }

    private void broadcastResult(boolean isSuccess, String message) {
        log("broadcastResult");
        // Each result goes both to the PendingIntent, if present, and to the local broadcast, with
        // the same two extras.
        sendResultToActivity(isSuccess, message);

        Intent intent = new Intent(CALL_SERVICE_BROADCAST);
        intent.putExtra("login_result", isSuccess);
        intent.putExtra("login_error_message", message);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // ReinitRTCClient

    public static void reInitRTC(Context context) {
        // Asks the service to rebuild its RTC client without logging in again.
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 3);
        LenaliUtils.startService(context, intent);
    }

    private void reInitRTC() {
        log("reInitRTC");
        // Command 3 runs only the rebuild.
        reInitRtcClient();
    }

    private synchronized void reInitRtcClient() {
        log("reInitRtcClient");
        // The old client is destroyed before initQBRTCClient fetches the instance again.
        if (rtcClient != null) {
            rtcClient.destroy();
            rtcClient = null;
        }
        initQBRTCClient();
        // Success is reported whatever initQBRTCClient managed to set up.
        broadcastResult(true, null);
    }

    // QB logout

    public static void logout(Context context) {
        // Command 2 tears down RTC and chat; the service itself keeps running.
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 2);
        LenaliUtils.startService(context, intent);
    }

    private void logout() {
        log("logout");
        destroyRtcClientAndChat();
    }

    private synchronized void destroyRtcClientAndChat() {
        // Teardown order: signaling listener, RTC client, ping manager, chat logout, and then the
        // chatService field.
        log("destroyRtcClientAndChat");
        if(qbVideoChatWebRTCSignalingManager != null && qbVideoChatSignalingManagerListener != null) {
            qbVideoChatWebRTCSignalingManager.removeSignalingManagerListener(qbVideoChatSignalingManagerListener);
        }
        qbVideoChatWebRTCSignalingManager = null;
        qbVideoChatSignalingManagerListener = null;

        if (rtcClient != null) {
            rtcClient.removeSessionsCallbacksListener(WebRtcSessionManager.getInstance(this));
            rtcClient.destroy();
            rtcClient = null;
        }

        ChatPingAlarmManager.onDestroy();
        // Logout is async and starts only when chat is still logged in; otherwise the field is
        // simply cleared.
        if (chatService != null && chatService.isLoggedIn()) {
            // The field is cleared below before the logout callback runs, so keep a reference
            final QBChatService loggedInChatService = chatService;
            chatService.logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    // The captured instance is destroyed only if no new chat service has been
                    // assigned since teardown, so a login that began in the meantime is left
                    // alone.
                    if (chatService == null) {
                        loggedInChatService.destroy();
                        chatService = null;
                    }
                }

                @Override
                public void onError(QBResponseException e) {
                    if (chatService == null) {
                        loggedInChatService.destroy();
                        chatService = null;
                    }
                }
            });
        }
        // Cleared at once, so a later login creates or fetches a chat service again.
        chatService = null;
    }

    @Override
    public void onDestroy() {
        log("Service onDestroy()");
        // Full teardown plus removal of both continuous Firebase listeners, so their callbacks
        // stop updating the statics.
        destroyRtcClientAndChat();
        if(mPlayVersionCodeListener != null) {
            FirebaseUtil.getBaseRef().child("keys").child("app").child("playVersionCode")
                .removeEventListener(mPlayVersionCodeListener);
            mPlayVersionCodeListener = null;
        }
        if(mBacAdminsListener != null) {
            FirebaseUtil.getBaseRef().child("keys").child("bac").child("admins")
                .removeEventListener(mBacAdminsListener);
            mBacAdminsListener = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("Service onBind)");
        // Binding is not supported; returning null rejects binds.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("Service onTaskRemoved()");
        // Tears down RTC and chat when the app's task is removed, and detaches the play-version
        // listener.
        destroyRtcClientAndChat();
        if(mPlayVersionCodeListener != null) {
            FirebaseUtil.getBaseRef().child("keys").child("app").child("playVersionCode")
                .removeEventListener(mPlayVersionCodeListener);
            mPlayVersionCodeListener = null;
        }
        super.onTaskRemoved(rootIntent);
    }

    protected void log(String message) {
    }
}
