/*
 * Runs file uploads to cloud storage and reports how they end, and it also watches call
 * notifications and posts chat notifications. Static helpers fill in StorageMetadata for each kind
 * of media and pass it to the general startFileUpload, which packs everything into intent extras
 * under a command code and starts the service. onHandleIntent passes each intent to
 * startSuitableActions, which switches on that code. For uploads, handleStartFileUpload rebuilds
 * the metadata, and uploadFile stores the file under userId/category/type/subtype and tracks the
 * task in mUploadTasks under a hashed key that handleCancelFileUpload rebuilds in order to cancel
 * it. Progress, failure and success go back as local broadcasts whose action is the sender string
 * and also through the caller's PendingIntent. On success a handler chosen by category writes the
 * download URL to the database.
 */
package ml.lenali.kunko.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaChatActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.compatibility.Compatibility;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * The loader completion callback has an empty body. onDestroy unregisters this service from
 * mCursorLoader, and it does so only when a loader has been set.
 */
public class LenaFileUploadService extends ConcurrentService implements Loader.OnLoadCompleteListener<Cursor> {

    public static final String TAG = "LenaFileUploadService";

    public static final String STOP_SERVICE = "stop_service";
    public static final String START_SERVICE = "start_service";

    /**
     * Thread count of the fixed pool built by the public constructor, so at most five pool tasks
     * run at the same time.
     */
    public static final int MAX_CONCURRENCY = 5;

    public static final String FILE_UPLOAD_BROADCAST = "ml.lenali.lenafrica.FILE_UPLOAD_BROADCAST";
    /**
     * Extra key under which callers attach the PendingIntent that replySuccess, replyProgress and
     * replyFailure send their results to.
     */
    public static final String PENDING_RESULT = "pending_result";
    /**
     * Extra key that holds the outcome string in every reply and broadcast. Upload results use
     * "success", "progress" or "error". Profile events use "updated", "update_error" or
     * "update_cancelled".
     */
    public static final String RESULT = "result";
    public static final String PROFILE_EVENT = "profile_event";
    public static final String PROFILE_WHAT_UPDATED = "profile_what_updated";
    public static final String PROFILE_EVENT_NAME = "profile_event_name";
    public static final String PROFILE_EVENT_PROFESSION = "profile_event_profession";
    public static final String PROFILE_EVENT_CITY = "profile_event_city";
    public static final String PROFILE_EVENT_PHOTO = "profile_event_photo";
    public static final String PROFILE_EVENT_THUMBNAIL = "profile_event_thumbnail";
    public static final String PROFILE_EVENT_VIDEO = "profile_event_video";
    /**
     * The broadcast methods read this extra back from the Intent they just sent and return its
     * value. It is false unless a receiver set it on that same Intent object.
     */
    public static final String HANDLED = "intent_handled";
    public static final String RESULT_ERROR_MESSAGE = "error_message";
    public static final String RESULT_DOWNLOAD_URL = "download_url";
    public static final String RESULT_PATH = "path";
    public static final String RESULT_NAME = "name";
    public static final String RESULT_SIZE_BYTES = "size_bytes";
    public static final String RESULT_CREATION_TIME_MS = "creation_time_ms";
    public static final String RESULT_UPDATED_TIME_MS = "updated_time_ms";
    /**
     * Extra key for upload progress, sent as a double percentage from 0 to 100 and computed in the
     * progress listener of uploadFile.
     */
    public static final String RESULT_PROGRESS = "progress";

    /**
     * Extra keys that handleStartFileUpload and handleCancelFileUpload read back. The sender value
     * also becomes the action string of the result broadcasts. The parent value is sent with
     * results, and the post and chat success handlers use it as the database path where the
     * download URL is written.
     */
    public static final String PARAM_SENDER = "sender";
    public static final String PARAM_URI = "uri";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_SUBTYPE = "subtype";
    public static final String PARAM_PARENT = "parent";
    public static final String PARAM_CONTENT_TYPE = "content_type";
    public static final String PARAM_CONTENT_LANGUAGE = "content_language";
    public static final String PARAM_CONTENT_DISPOSITION = "content_disposition";
    public static final String PARAM_CONTENT_ENCODING = "content_encoding";
    public static final String PARAM_CONTENT_TITLE = "content_title";
    public static final String PARAM_CONTENT_DESCRIPTION = "content_description";
    /**
     * When this is true, uploadFile puts a folder named after the current millisecond time in
     * front of the file name. Two uploads of the same local file then become two storage objects
     * instead of one object being overwritten.
     */
    public static final String PARAM_TIMESTAMPED = "timestamped";
    /**
     * Extra key holding one of the COMMAND_ codes. startSuitableActions switches on it, and the
     * success handlers and broadcastFailure overwrite it with COMMAND_NOT_FOUND on the request
     * intent they were given.
     */
    public static final String COMMAND_TO_SERVICE = "command_to_service";

    /**
     * Number of messages counted into the current chat notification. displayChatNotification
     * raises it while a notification exists and the count is between 1 and 100, and otherwise
     * resets it to 1. Because it is static, every instance of the service shares it.
     */
    public static int mMsgNotifCount = 0;

    /**
     * Notification id that onCreate cancels when the service starts.
     */
    private static final int INCALL_NOTIF_ID = 2;
    /**
     * Result code passed to PendingIntent.send in every reply, so a receiving component can match
     * replies from this service by code.
     */
    public static final int RESULT_CODE = 2103980580;

    /**
     * Command codes carried under COMMAND_TO_SERVICE. Zero means no command, and it is also the
     * default when the extra is missing, so such intents pass through the switch with no effect.
     */
    public static final int COMMAND_NOT_FOUND = 0;
    public static final int COMMAND_START_NOTIF_LISTENING = 2;
    public static final int COMMAND_STOP_NOTIF_LISTENING = 4;
    public static final int COMMAND_START_PROFILE_LISTENING = 5;
    public static final int COMMAND_STOP_PROFILE_LISTENING = 10;
    public static final int COMMAND_START_FILE_UPLOAD = 15;
    public static final int COMMAND_CANCEL_FILE_UPLOAD = 20;
    public static final int COMMAND_START_FILE_DOWNLOAD = 25;
    public static final int COMMAND_CANCEL_FILE_DOWNLOAD = 30;

    /**
     * Local broadcast manager for events inside the process. It is set in onCreate and nulled in
     * onDestroy, which is why every broadcast method checks it for null before sending.
     */
    private LocalBroadcastManager mBroadcaster;

    /**
     * Id of the signed-in user, used as the first segment of every storage path. uploadFile looks
     * it up again if it is still null, and drops the upload when no user is signed in.
     */
    protected String mUserId;
    protected FirebaseStorage mStorageRef;
    /**
     * Root reference of the storage bucket. Every upload path hangs off it, and onTaskRemoved asks
     * it for the uploads still active. It is nulled in onDestroy.
     */
    protected StorageReference mMediaRef;
    /**
     * Most recent chat notification built. Whether it exists is one of the conditions that let
     * mMsgNotifCount keep growing instead of resetting.
     */
    private Notification mMsgNotif;
    private NotificationManager mNM;
    /**
     * Running uploads, keyed by the decimal hash of sender + parent + file Uri string.
     * LinkedHashMap is not thread-safe, so every read and write in this class happens inside
     * synchronized(mUploadTasks). Entries are removed on success, on failure or on cancel.
     */
    HashMap<String, UploadTask> mUploadTasks;

    protected CursorLoader mCursorLoader;
    /**
     * Command code of the intent most recently handled, written by startSuitableActions before it
     * dispatches.
     */
    private int mCurrentCommand;
    private String mAction;

    LenaliUserPreference mLenaliUserPreference;

    /**
     * Listener and database reference for the user's call-notification node.
     * initializeNotificationListeners sets them, and releaseNotificationListeners clears both
     * together.
     */
    protected ChildEventListener mCallNotificationListener;
    protected ValueEventListener mProfileValueEventListener;
    DatabaseReference mCallNotificationRef, mProfileRef;

    protected CallServiceReceiver mCallServiceReceiver;

    /**
     * The same pool that was handed to the base class, kept here so onDestroy can shut it down.
     */
    private final ExecutorService mPool;

    /**
     * No-argument constructor that the platform calls to create the service. It builds a pool of
     * five threads and delegates to the private constructor, so the pool can both be passed to
     * super and be stored in a final field.
     */
    public LenaFileUploadService() {
        this(Executors.newFixedThreadPool(MAX_CONCURRENCY, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Each worker gets the lowest thread priority, a scheduling hint that lets other
                // threads run first. All workers share one name, which makes them easy to spot in
                // thread dumps.
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("LenaConcurrentService-thread");
                return t;
            }
        }));
    }

    /**
     * super(pool) must be the first statement of a constructor, so the pool arrives as a parameter
     * and can then also be assigned to mPool.
     */
    private LenaFileUploadService(ExecutorService pool) {
        super(pool);
        mPool = pool;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Uploads still running when the task is removed: RestartService starts the service again.
        if (!mMediaRef.getActiveUploadTasks().isEmpty()) {
            // The broadcast is explicit: setClass targets RestartService by class, so only that
            // receiver gets it.
            sendBroadcast(new Intent("ml.lenali.kunko.services.RestartService").setClass(this, RestartService.class));
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts the service with no command extra. onCreate still runs on the first start, but
     * startSuitableActions finds no extras and does nothing else.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        LenaliUtils.startService(context, intent);
    }

    /**
     * stopService ends the service whatever uploads are still in flight. onDestroy then shuts down
     * the pool.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, LenaFileUploadService.class);
        context.stopService(intent);
    }

    public static void startNameAudioUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "audio/m4a";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        // The language preference becomes the lena_language custom entry. No standard content
        // language is set, so the general startFileUpload forwards this entry as
        // PARAM_CONTENT_LANGUAGE.
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile name");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Name");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        // The arguments follow the order context, sender, parent, uri, metadata, category, type,
        // subtype, timestamped. Here uri is the local file path, and false keeps the path free of
        // a timestamp folder.
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "audio", "name", false, pendingIntent);
    }

    /**
     * Same pattern as startNameAudioUpload but with subtype "profession", so the object goes under
     * profile/audio/profession and success is routed to uploadProfileProfessionSuccess.
     */
    public static void startProfessionAudioUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "audio/m4a";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile profession");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Profession");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "audio", "profession", false, pendingIntent);
    }

    /**
     * Same pattern with subtype "city". Success is routed to uploadProfileCitySuccess, which
     * writes the cityAudio fields.
     */
    public static void startCityAudioUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "audio/m4a";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile city");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "City");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "audio", "city", false, pendingIntent);
    }

    /**
     * Image upload to profile/image/photo with no timestamp folder. On success,
     * uploadProfilePhotoSuccess writes the photo URL, storage path and update time to the user's
     * node.
     */
    public static void startPhotoUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile photo");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Photo");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "image", "photo", false, pendingIntent);
    }

    /**
     * Image upload to profile/image/thumbnail with no timestamp folder. Success is handled by
     * uploadProfileThumbnailSuccess.
     */
    public static void startThumbnailUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile thumbnail");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Thumbnail");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "image", "thumbnail", false, pendingIntent);
    }

    /**
     * Video upload to profile/video/video with no timestamp folder. Routing on success depends
     * only on type "video", so uploadProfileVideoSuccess is called.
     */
    public static void startVideoUpload(Context context, String sender, String uri, PendingIntent pendingIntent) {
        String contentType = "video/mp4";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "User profile video");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Video");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, "profile", uri, uploadMetadata.build(), "profile", "video", "video", false, pendingIntent);
    }

    /**
     * Generic file upload in the profile category that passes the caller's parent and local path
     * (extra) through. The content type is set only when one is given. Type "file" matches none of
     * the named profile branches, so success goes to the final else branch,
     * uploadProfileFileSuccess.
     */
    public static void startFileUpload(Context context, String sender, String parent, String extra, String contentType, PendingIntent pendingIntent) {
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        if (contentType != null) {
            uploadMetadata.setContentType(contentType);
        }
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "user profile file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "File");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "profile", "file", "file", false, pendingIntent);
    }

    /**
     * Post uploads are timestamped, so each one lands in its own millisecond folder under
     * userId/post/audio/audio. The parent is passed on and becomes the database path where
     * uploadPostAudioSuccess writes the download URL.
     */
    public static void startPostAudioUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "audio/m4a";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Post audio file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Audio");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "post", "audio", "audio", true, pendingIntent);
    }

    /**
     * Timestamped post image with subtype "photo". Routing needs both type image and subtype photo
     * to reach uploadPostPhotoSuccess.
     */
    public static void startPostPhotoUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Post photo file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Photo");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "post", "image", "photo", true, pendingIntent);
    }

    /**
     * Timestamped post image with subtype "thumbnail", routed on success to
     * uploadPostThumbnailSuccess, which writes the URL at the parent path.
     */
    public static void startPostThumbnailUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Post thumbnail file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Thumbnail");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "post", "image", "thumbnail", true, pendingIntent);
    }

    /**
     * Timestamped post video under post/video/video. Routing checks only the type, so success goes
     * to uploadPostVideoSuccess.
     */
    public static void startPostVideoUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "video/mp4";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Post video file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Video");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "post", "video", "video", true, pendingIntent);
    }

    /**
     * Generic post file with an optional content type. Type "file" falls to the else branch of
     * post routing, uploadPostFileSuccess.
     */
    public static void startPostFileUpload(Context context, String sender, String parent, String extra, String contentType, PendingIntent pendingIntent) {
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        if (contentType != null) {
            uploadMetadata.setContentType(contentType);
        }
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Post file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "File");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "post", "file", "file", true, pendingIntent);
    }

    /**
     * Timestamped chat audio under chat/audio/audio. On success, uploadChatAudioSuccess writes the
     * download URL at the parent path.
     */
    public static void startChatAudioUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "audio/m4a";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Chat audio file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Audio");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "chat", "audio", "audio", true, pendingIntent);
    }

    /**
     * Timestamped chat image with subtype "photo", routed on success to uploadChatPhotoSuccess.
     */
    public static void startChatPhotoUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Chat photo file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Photo");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "chat", "image", "photo", true, pendingIntent);
    }

    /**
     * Timestamped chat image with subtype "thumbnail", routed on success to
     * uploadChatThumbnailSuccess.
     */
    public static void startChatThumbnailUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "image/jpg";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Chat thumbnail file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Thumbnail");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "chat", "image", "thumbnail", true, pendingIntent);
    }

    /**
     * Timestamped chat video. Success goes to uploadChatVideoSuccess because routing checks only
     * the type.
     */
    public static void startChatVideoUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {
        String contentType = "video/mp4";
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        uploadMetadata.setContentType(contentType);
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Chat video file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "Video");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "chat", "video", "video", true, pendingIntent);
    }

    /**
     * Generic chat file with an optional content type. Type "file" falls to the else branch of
     * chat routing, uploadChatFileSuccess.
     */
    public static void startChatFileUpload(Context context, String sender, String parent, String extra, String contentType, PendingIntent pendingIntent) {
        StorageMetadata.Builder uploadMetadata = new StorageMetadata.Builder();
        if (contentType != null) {
            uploadMetadata.setContentType(contentType);
        }
        String LenaliLanguage = (String) LenaliUserPreference.getInstance().get("lena_language");
        uploadMetadata.setCustomMetadata("lena_language", LenaliLanguage);
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, "Chat file");
        uploadMetadata.setCustomMetadata(PARAM_CONTENT_TITLE, "File");
        uploadMetadata.setCustomMetadata("copyright", "Lenali");
        startFileUpload(context, sender, parent, extra, uploadMetadata.build(), "chat", "file", "file", true, pendingIntent);
    }

    public static void startFileUpload(Context context, String sender, String parent, String uri, StorageMetadata uploadMetadata, String category, String type, String subtype, boolean timestamped, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_START_FILE_UPLOAD);

        if (sender != null) {
            intent.putExtra(PARAM_SENDER, sender);
        }

        if (parent != null) {
            intent.putExtra(PARAM_PARENT, parent);
        }

        if (uri != null) {
            intent.putExtra(PARAM_URI, uri);
        }

        if (category != null) {
            intent.putExtra(PARAM_CATEGORY, category);
        }

        if (type != null) {
            intent.putExtra(PARAM_TYPE, type);
        }

        if (subtype != null) {
            intent.putExtra(PARAM_SUBTYPE, subtype);
        }

        // Written every time, unlike the other extras, because a primitive boolean has no null.
        // The reader defaults to false.
        intent.putExtra(PARAM_TIMESTAMPED, timestamped);

        if (uploadMetadata != null) {
            if (uploadMetadata.getContentType() != null) {
                intent.putExtra(PARAM_CONTENT_TYPE, uploadMetadata.getContentType());
            }
            // Prefers the standard content language and otherwise falls back to the lena_language
            // custom entry, which the helper methods set. Either way, handleStartFileUpload
            // restores the value as the lena_language custom entry, not as a content language.
            if (uploadMetadata.getContentLanguage() != null) {
                intent.putExtra(PARAM_CONTENT_LANGUAGE, uploadMetadata.getContentLanguage());
            } else if (uploadMetadata.getCustomMetadata("lena_language") != null) {
                intent.putExtra(PARAM_CONTENT_LANGUAGE, uploadMetadata.getCustomMetadata("lena_language"));
            }
            if (uploadMetadata.getContentDisposition() != null) {
                intent.putExtra(PARAM_CONTENT_DISPOSITION, uploadMetadata.getContentDisposition());
            }
            if (uploadMetadata.getContentEncoding() != null) {
                intent.putExtra(PARAM_CONTENT_ENCODING, uploadMetadata.getContentEncoding());
            }
            if (uploadMetadata.getCustomMetadata(PARAM_CONTENT_DESCRIPTION) != null) {
                intent.putExtra(PARAM_CONTENT_DESCRIPTION, uploadMetadata.getCustomMetadata(PARAM_CONTENT_DESCRIPTION));
            }
            if (uploadMetadata.getCustomMetadata(PARAM_CONTENT_TITLE) != null) {
                intent.putExtra(PARAM_CONTENT_TITLE, uploadMetadata.getCustomMetadata(PARAM_CONTENT_TITLE));
            }
        }

        if (pendingIntent != null) {
            // The PendingIntent travels as a parcelable extra on the same intent that is later
            // captured by the upload listeners, which lets the reply methods find it again.
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    /**
     * Sends COMMAND_CANCEL_FILE_UPLOAD. extra must be the same local path that was uploaded, with
     * the same sender and parent, because the service rebuilds the tracking key from those three
     * values. A cancel that lacks any of them is ignored.
     */
    public static void cancelFileUpload(Context context, String sender, String parent, String extra, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_CANCEL_FILE_UPLOAD);

        if (sender != null) {
            intent.putExtra(PARAM_SENDER, sender);
        }
        if (parent != null) {
            intent.putExtra(PARAM_PARENT, parent);
        }
        if (extra != null) {
            intent.putExtra(PARAM_URI, extra);
        }
        if (pendingIntent != null) {
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    /**
     * Asks the service to attach the call-notification listener. The listener is attached only
     * when the lena_face_signed_in preference is present and a notification reference is
     * available.
     */
    public static void startNotificationListener(Context context, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_START_NOTIF_LISTENING);

        if (pendingIntent != null) {
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    /**
     * Asks the service to detach the call-notification listener and clear its reference, so a
     * later start command builds both again.
     */
    public static void stopNotificationListener(Context context, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_STOP_NOTIF_LISTENING);

        if (pendingIntent != null) {
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    public static void startProfileListener(Context context, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_START_PROFILE_LISTENING);

        if (pendingIntent != null) {
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    public static void stopProfileListener(Context context, PendingIntent pendingIntent) {

        Intent intent = new Intent(context, LenaFileUploadService.class);

        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_STOP_PROFILE_LISTENING);

        if (pendingIntent != null) {
            intent.putExtra(PENDING_RESULT, pendingIntent);
        }

        LenaliUtils.startService(context, intent);
    }

    /**
     * Registered in onCreate for local "new-push-event" broadcasts and unregistered in onDestroy.
     * It reads the "message" and "from" extras of each event.
     */
    private BroadcastReceiver pushBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            String from = intent.getStringExtra("from");
        }
    };

    /**
     * Creates a notification channel with IMPORTANCE_NONE and promotes the service to the
     * foreground with an ongoing notification under a random id.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("App is running in background")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(LenaliUtils.getRandomNotificationId(), notification);
    }

    /**
     * Sets up shared state before any intent is handled, in this order: foreground notification,
     * preferences, local broadcaster and push receiver, user id, storage root, task map and
     * notification manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a started service is expected to go foreground. The notification uses the
        // channel id "service", and that channel is not created in this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this.getApplicationContext(), "service")
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(LenaliUtils.getRandomNotificationId(), notification);
        }

        mLenaliUserPreference = LenaliUserPreference.getInstance();

        mBroadcaster = LocalBroadcastManager.getInstance(this);
        mBroadcaster.registerReceiver(pushBroadcastReceiver, new IntentFilter("new-push-event"));

        // This is null when no user is signed in, and uploadFile then repeats the lookup.
        mUserId = FirebaseUtil.getCurrentUserId();

        mStorageRef = FirebaseStorage.getInstance();

        mMediaRef = mStorageRef.getReference();

        // Created before any upload can arrive. uploadFile builds it again if it is ever null, so
        // its synchronized blocks always have a monitor object.
        mUploadTasks = new LinkedHashMap<String, UploadTask>();

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            // Clears any notification still showing with INCALL_NOTIF_ID.
            mNM.cancel(INCALL_NOTIF_ID);
        }

        handleStartProfileListener(null);
    }

    /**
     * Receives each delivered intent and hands it to startSuitableActions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        mMediaRef.getActiveUploadTasks();
        startSuitableActions(intent);
    }

    /**
     * Null intents and intents with no extras are ignored. Otherwise the command code is recorded
     * in mCurrentCommand and picks the handler. A code with no matching case leaves the switch
     * with no effect.
     */
    private void startSuitableActions(Intent intent) {
        if ((intent != null) && (intent.getExtras() != null)) {
            int command = intent.getIntExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            mCurrentCommand = command;
            switch (command) {
                case COMMAND_NOT_FOUND: {
                    break;
                }
                case COMMAND_START_NOTIF_LISTENING: {
                    initializeNotificationListeners(intent);
                    break;
                }
                case COMMAND_STOP_NOTIF_LISTENING: {
                    releaseNotificationListeners();
                    break;
                }
                case COMMAND_START_PROFILE_LISTENING: {
                    handleStartProfileListener(intent);
                    break;
                }
                case COMMAND_STOP_PROFILE_LISTENING: {
                    handleStopProfileListener();
                    break;
                }
                case COMMAND_START_FILE_UPLOAD: {
                    handleStartFileUpload(intent);
                    break;
                }
                case COMMAND_CANCEL_FILE_UPLOAD: {
                    handleCancelFileUpload(intent);
                    break;
                }
                case COMMAND_START_FILE_DOWNLOAD: {
                    break;
                }
                case COMMAND_CANCEL_FILE_DOWNLOAD: {
                    break;
                }
            }
        }
    }

    /**
     * Shows or refreshes a chat notification for the sender uid. Tapping it opens LenaChatActivity
     * on top of its parent stack. The sender's profile is read once from the people node. The
     * avatar is the thumbnail when a thumbnail URL exists, otherwise a letter tile made from the
     * name, otherwise the launcher icon. The notification id is uid.hashCode() + 4, so each new
     * message from a sender replaces that sender's previous notification.
     */
    public void displayChatNotification(final String uid, final String userId, final String message, final String contextKey) {

        Intent resultIntent = new Intent(this, LenaChatActivity.class);
        resultIntent.putExtra("user_key", uid);
        resultIntent.putExtra("user_id", userId);
        if (contextKey != null)
            resultIntent.putExtra("context_key", contextKey);
        resultIntent.putExtra("scroll_direction", "top-bottom");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addParentStack(LenaChatActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The request code equals the notification id, so each sender gets a separate
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras for a sender seen before.
        // String.valueOf turns a null uid into "null", so hashCode does not throw here.
        final PendingIntent notifContentIntent = stackBuilder.getPendingIntent(String.valueOf(uid).hashCode() + 4, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String chatMessage = message;

        final String messageToSend;

        // Long messages are truncated before they are shown. A null or empty message is shown as
        // "Lenachat".
        if (chatMessage != null && !chatMessage.isEmpty()) {
            if (chatMessage.length() > 256) {
                chatMessage = chatMessage.substring(0, 255);
            }
            messageToSend = chatMessage;
        } else {
            messageToSend = "Lenachat";
        }

        // With a null uid there is nothing to look up, so no notification is shown.
        if (uid != null) {

            ValueEventListener singleUserListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // getValue maps the snapshot onto LenaPerson. exists() was checked first,
                        // so the snapshot holds a value.
                        LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);
                        // The author line is the name if it is non-empty, else the username with a
                        // "+" in front, else "LenaUser". For example, an empty name with username
                        // "22501" gives "+22501".
                        String author;
                        if ((lenaPerson.getName() != null) && (!lenaPerson.getName().isEmpty())) {
                            author = lenaPerson.getName();
                        } else {
                            if (lenaPerson.getUsername() != null) {
                                author = "+" + lenaPerson.getUsername();
                            } else {
                                author = "LenaUser";
                            }
                        }


                        // The count grows only while a notification has already been built and the
                        // count is between 1 and 100. At 100 it becomes 101, and the next message
                        // resets it to 1 because 101 fails the upper bound.
                        if (mMsgNotif != null && mMsgNotifCount > 0 && mMsgNotifCount <= 100) {
                            mMsgNotifCount++;
                        } else {
                            mMsgNotifCount = 1;
                        }
                        // When there is a name, the letter tile is made first but drawn only in
                        // the branch with no thumbnail URL.
                        if ((lenaPerson.getName() != null) && (!lenaPerson.getName().isEmpty())) {
                            TextDrawable textDrawable = LenaliUtils.getImageFromName(lenaPerson.getName());
                            if (lenaPerson.getThumbnailUrl() != null) {
                                // submit() starts an asynchronous load, and the listener posts the
                                // notification in both outcomes. mMsgNotifCount is read when the
                                // load finishes, not when the message arrived.
                                Glide.with(getApplicationContext()).asBitmap().
                                        load(lenaPerson.getThumbnailUrl()).
                                        listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                // Returning false keeps Glide's normal failure
                                                // handling. The launcher icon stands in for the
                                                // picture.
                                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), notifContentIntent);
                                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                // The downloaded bitmap becomes the notification's
                                                // large icon. Returning false leaves Glide free to
                                                // deliver the resource to its target as usual.
                                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, resource, notifContentIntent);
                                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                                                return false;
                                            }
                                        }).submit();

                            } else {
                                // The letter tile is drawn into a square ARGB bitmap sized to the
                                // platform's large-icon width, so it fills the icon slot without
                                // scaling.
                                int size = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                                Bitmap letter = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                                textDrawable.setBounds(0, 0, size, size);
                                textDrawable.draw(new Canvas(letter));
                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, letter, notifContentIntent);
                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                            }
                        } else {
                            // When there is no usable name, the thumbnail is handled the same way,
                            // but the fallback is the launcher icon instead of a letter tile.
                            if (lenaPerson.getThumbnailUrl() != null) {
                                Glide.with(getApplicationContext()).asBitmap().
                                        load(lenaPerson.getThumbnailUrl()).
                                        listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), notifContentIntent);
                                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, resource, notifContentIntent);
                                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                                                return false;
                                            }
                                        }).submit();

                            } else {
                                Bitmap originBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                                mMsgNotif = Compatibility.createMessageNotification(getApplicationContext(), mMsgNotifCount, author, messageToSend, originBmp, notifContentIntent);
                                mNM.notify(uid.hashCode() + 4, mMsgNotif);
                            }
                        }
                    }

                }

                // If the profile read is cancelled, no notification is shown.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            // A single-value read removes its listener after one callback, so repeated calls do
            // not pile up listeners on the people node.
            FirebaseUtil.getPeopleRef().child(uid).addListenerForSingleValueEvent(singleUserListener);
        }
    }

    /**
     * Creates the listener only once and attaches it only if no reference is held yet, so repeated
     * start commands do not add duplicate listeners.
     */
    private void initializeNotificationListeners(Intent intent) {
        if (mCallNotificationListener == null) {
            mCallNotificationListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (dataSnapshot.exists()) {
                        // remove the consumed notification node
                        if (dataSnapshot.getKey() != null) {
                            // Each child is deleted as soon as it arrives, so a notification is
                            // acted on only once and does not come back when the listener is
                            // attached again.
                            mCallNotificationRef.child(dataSnapshot.getKey()).setValue(null);
                        }
                        LenaMessage newLenaMessage = dataSnapshot.getValue(LenaMessage.class);
                        // CallService is started only when the lena_call_signed_in flag and a
                        // stored call user are both present.
                        if (LenaliUserPreference.getInstance().has("lena_call_signed_in") && LenaliUserPreference.getInstance().hasQbUser()) {
                            if (mLenaliUserPreference != null && mLenaliUserPreference.has("lena_call_signed_in") && mLenaliUserPreference.hasQbUser()) {
                                CallService.start(getApplicationContext());
                            }
                        }
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (dataSnapshot.exists()) {

                    }
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {

                    }
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (dataSnapshot.exists()) {

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
        }

        // Attaches only when no reference is held, the face sign-in flag is set and the reference
        // lookup gives a value. Otherwise the listener stays detached until a later start command
        // succeeds.
        if (mCallNotificationRef == null) {
            if (mLenaliUserPreference != null && mLenaliUserPreference.has("lena_face_signed_in")) {
                if (FirebaseUtil.getCurrentUserCallNotifRef() != null) {
                    if (mCallNotificationListener != null) {
                        mCallNotificationRef = FirebaseUtil.getCurrentUserCallNotifRef();
                        mCallNotificationRef.addChildEventListener(mCallNotificationListener);
                    }
                }

            }
        }
    }

    /**
     * Detaches the listener if both parts exist, then forgets both, so the next start command
     * builds a fresh listener. A second call with nothing attached only resets the fields to null
     * again.
     */
    protected void releaseNotificationListeners() {
        if (mCallNotificationRef != null) {
            if (mCallNotificationListener != null) {
                mCallNotificationRef.removeEventListener(mCallNotificationListener);
            }
        }
        mCallNotificationRef = null;
        mCallNotificationListener = null;
    }

    private void handleStartProfileListener(Intent incomingIntent) {
    }

    protected void handleStopProfileListener() {
    }

    protected void handleStartFileUpload(Intent fileUploadIntent) {

        String sender = fileUploadIntent.getStringExtra(PARAM_SENDER);
        String parent = fileUploadIntent.getStringExtra(PARAM_PARENT);
        String fileUri = fileUploadIntent.getStringExtra(PARAM_URI);
        String category = fileUploadIntent.getStringExtra(PARAM_CATEGORY);
        String type = fileUploadIntent.getStringExtra(PARAM_TYPE);
        String subtype = fileUploadIntent.getStringExtra(PARAM_SUBTYPE);
        boolean timestamped = fileUploadIntent.getBooleanExtra(PARAM_TIMESTAMPED, false);
        String content_type = fileUploadIntent.getStringExtra(PARAM_CONTENT_TYPE);
        String content_language = fileUploadIntent.getStringExtra(PARAM_CONTENT_LANGUAGE);
        String content_disposition = fileUploadIntent.getStringExtra(PARAM_CONTENT_DISPOSITION);
        String content_encoding = fileUploadIntent.getStringExtra(PARAM_CONTENT_ENCODING);
        String content_description = fileUploadIntent.getStringExtra(PARAM_CONTENT_DESCRIPTION);
        String content_title = fileUploadIntent.getStringExtra(PARAM_CONTENT_TITLE);
        StorageMetadata.Builder uploadBuilder = new StorageMetadata.Builder();
        if (content_type != null) {
            uploadBuilder.setContentType(content_type);
        }
        if (content_language != null) {
            uploadBuilder.setCustomMetadata("lena_language", content_language);
        }
        if (content_disposition != null) {
            uploadBuilder.setContentDisposition(content_disposition);
        }
        if (content_encoding != null) {
            uploadBuilder.setContentEncoding(content_encoding);
        }
        if (content_description != null) {
            uploadBuilder.setCustomMetadata(PARAM_CONTENT_DESCRIPTION, content_description);
        }
        if (content_title != null) {
            uploadBuilder.setCustomMetadata(PARAM_CONTENT_TITLE, content_title);
        }

        uploadBuilder.setCustomMetadata("copyright", "Lenali");

        StorageMetadata uploadMetadata = uploadBuilder.build();

        uploadFile(fileUploadIntent, sender, parent, fileUri, uploadMetadata, category, type, subtype, timestamped);
    }

    /**
     * Cancels a tracked upload. The key must be built exactly as uploadFile builds it, or the
     * lookup misses.
     */
    protected void handleCancelFileUpload(Intent fileUploadIntent) {
        String sender = fileUploadIntent.getStringExtra(PARAM_SENDER);
        String parent = fileUploadIntent.getStringExtra(PARAM_PARENT);
        String fileUri = fileUploadIntent.getStringExtra(PARAM_URI);
        if ((parent != null) && (sender != null) && (fileUri != null)) {
            // A cancel needs sender, parent and path all non-null, and it builds its key from the
            // path's file Uri string, as uploadFile does. An unmatched key is ignored. The entry is
            // removed at once, so a second cancel for the same file does nothing.
            String filePath = "" + (sender + parent + Uri.fromFile(new File(fileUri)).toString()).hashCode();
            synchronized (mUploadTasks) {
                if (mUploadTasks.containsKey(filePath)) {
                    // cancel() acts on the stored task. Removing the entry at once means the
                    // listener cleanup in uploadFile later finds nothing left to remove.
                    mUploadTasks.get(filePath).cancel();
                    mUploadTasks.remove(filePath);
                }
            }
        }
    }

    /**
     * Sends a local PROFILE_EVENT broadcast with RESULT "updated" and, when given, which field
     * changed. It returns the HANDLED flag read back from the same intent.
     */
    private boolean broadcastProfileUpdated(String what) {
        Intent intent = new Intent(PROFILE_EVENT);
        intent.putExtra(RESULT, "updated");
        if (what != null) {
            intent.putExtra(PROFILE_WHAT_UPDATED, what);
        }
        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
        return intent.getBooleanExtra(HANDLED, false);
    }

    /**
     * Local PROFILE_EVENT broadcast with RESULT "update_error" and no other detail.
     */
    private boolean broadcastProfileUpdateError() {
        Intent intent = new Intent(PROFILE_EVENT);
        intent.putExtra(RESULT, "update_error");
        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
        return intent.getBooleanExtra(HANDLED, false);
    }

    /**
     * Local PROFILE_EVENT broadcast with RESULT "update_cancelled". The reason is added under
     * RESULT_ERROR_MESSAGE when it is non-null.
     */
    private boolean broadcastProfileUpdateCancelled(String why) {
        Intent intent = new Intent(PROFILE_EVENT);
        intent.putExtra(RESULT, "update_cancelled");
        if (why != null) {
            intent.putExtra(RESULT_ERROR_MESSAGE, why);
        }
        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
        return intent.getBooleanExtra(HANDLED, false);
    }

    /**
     * Starts the transfer and wires up its listeners. The path is userId/category/type/subtype,
     * then an optional timestamp folder, then the file name. Each listener captures the request
     * intent, so replies go to the PendingIntent of the caller who sent that request. filePath
     * must not be null, because the File constructor throws on null.
     */
    private void uploadFile(final Intent fileUploadIntent, final String sender, final String parent, String filePath, StorageMetadata uploadMetadata, final String category, final String type, final String subtype, boolean timestamped) {

        Uri file = Uri.fromFile(new File(filePath));

        if (mUserId == null) {
            mUserId = FirebaseUtil.getCurrentUserId();
        }

        // With no signed-in user the request is dropped silently: no reply and no broadcast are
        // sent.
        if (mUserId == null)
            return;

        final StorageReference fileRef;
        if (timestamped) {
            // The timestamp is the current time in milliseconds. For example, a chat photo a.jpg
            // uploaded at time t goes to uid/chat/image/photo/t/a.jpg.
            Long tsLong = System.currentTimeMillis();
            String timeStamp = tsLong.toString();
            fileRef = mMediaRef.child(mUserId).child(category).child(type).child(subtype).child(timeStamp).child(file.getLastPathSegment());
        } else {
            fileRef = mMediaRef.child(mUserId).child(category).child(type).child(subtype).child(file.getLastPathSegment());
        }

        // putFile begins the transfer and returns the task that the tracking map and the listeners
        // below attach to.
        final UploadTask uploadTask = fileRef.putFile(file, uploadMetadata);

        if (mUploadTasks == null) {
            mUploadTasks = new LinkedHashMap<String, UploadTask>();
        }

        String filePath2 = null;
        if ((parent != null) && (sender != null) && (file.toString() != null)) {
            filePath2 = "" + (sender + parent + file.toString()).hashCode();
            synchronized (mUploadTasks) {
                if (!mUploadTasks.containsKey(filePath2)) {
                    mUploadTasks.put(filePath2, uploadTask);
                }
            }
        }

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percentage of bytes sent. For example, 512 of 2048 bytes gives 25.0.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                //send update to everyone interested
                broadcastProgress(sender, parent, progress);
                replyProgress(fileUploadIntent, progress);
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                // Upload is paused
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Upload failed
                if ((parent != null) && (sender != null) && (file.toString() != null)) {
                    String filePath3 = "" + (sender + parent + file.toString()).hashCode();
                    synchronized (mUploadTasks) {
                        if (mUploadTasks.containsKey(filePath3)) {
                            mUploadTasks.remove(filePath3);
                        }
                    }
                }
                // The caller gets the failure through its PendingIntent and also as a broadcast.
                // broadcastFailure also resets the command on the request intent.
                replyFailure(fileUploadIntent, exception.getLocalizedMessage());
                broadcastFailure(fileUploadIntent, sender, parent, exception.getLocalizedMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Metadata contains file metadata such as size and content-type.
                if ((parent != null) && (sender != null) && (file.toString() != null)) {
                    String filePath3 = "" + (sender + parent + file.toString()).hashCode();
                    synchronized (mUploadTasks) {
                        if (mUploadTasks.containsKey(filePath3)) {
                            mUploadTasks.remove(filePath3);
                        }
                    }
                }
                // The upload metadata comes from the snapshot. The download URL needs a second
                // asynchronous request, and every success report waits for that request to finish.
                final StorageMetadata metadata = taskSnapshot.getMetadata();
                if (metadata != null) {
                    metadata.getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            // The generic success reports go out first, and then the handler for
                            // the category runs.
                            broadcastSuccess(sender, parent, metadata, downloadUrl);
                            replySuccess(fileUploadIntent, metadata, downloadUrl);

                            // Routing matches category, type and subtype ignoring case, so all
                            // three must be non-null here. For example, a chat image with subtype
                            // thumbnail reaches uploadChatThumbnailSuccess, while a chat image
                            // with any other unmatched subtype falls to uploadChatFileSuccess. An
                            // unknown category runs no handler.
                            if (category.equalsIgnoreCase("profile")) {
                                if (type.equalsIgnoreCase("audio")) {
                                    if (subtype.equalsIgnoreCase("name")) {
                                        uploadProfileNameSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    } else if (subtype.equalsIgnoreCase("profession")) {
                                        uploadProfileProfessionSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    } else if (subtype.equalsIgnoreCase("city")) {
                                        uploadProfileCitySuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    } else if (subtype.equalsIgnoreCase("music")) {
                                        uploadProfileMusicSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    }
                                } else if (type.equalsIgnoreCase("image")) {
                                    if (subtype.equalsIgnoreCase("photo")) {
                                        uploadProfilePhotoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    } else if (subtype.equalsIgnoreCase("thumbnail")) {
                                        uploadProfileThumbnailSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                    }
                                } else if (type.equalsIgnoreCase("video")) {
                                    uploadProfileVideoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("document")) {
                                    uploadProfileDocumentSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else {
                                    uploadProfileFileSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                }
                            } else if (category.equalsIgnoreCase("post")) {
                                // The music check comes before the plain audio check. In the
                                // reverse order, music uploads would be caught by the audio
                                // branch.
                                if (type.equalsIgnoreCase("audio") && subtype.equalsIgnoreCase("music")) {
                                    uploadPostMusicSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("audio")) {
                                    uploadPostAudioSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("video")) {
                                    uploadPostVideoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("document")) {
                                    uploadPostDocumentSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("image") && subtype.equalsIgnoreCase("photo")) {
                                    uploadPostPhotoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("image") && subtype.equalsIgnoreCase("thumbnail")) {
                                    uploadPostThumbnailSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else {
                                    uploadPostFileSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                }
                            } else if (category.equalsIgnoreCase("chat")) {
                                if (type.equalsIgnoreCase("audio") && subtype.equalsIgnoreCase("music")) {
                                    uploadChatMusicSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("audio")) {
                                    uploadChatAudioSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("video")) {
                                    uploadChatVideoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("document")) {
                                    uploadChatDocumentSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("image") && subtype.equalsIgnoreCase("photo")) {
                                    uploadChatPhotoSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else if (type.equalsIgnoreCase("image") && subtype.equalsIgnoreCase("thumbnail")) {
                                    uploadChatThumbnailSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                } else {
                                    uploadChatFileSuccess(fileUploadIntent, sender, parent, metadata, downloadUrl);
                                }
                            }

                            // After all reports and handlers have run, the local file is deleted
                            // through LenaliUtils and a media scan is requested for its Uri.
                            LenaliUtils.deleteFile(file);
                            LenaliUtils.scanMedia(file);
                        }
                    });
                } else {
                    // Missing metadata is reported as an error even though the storage object was
                    // written. The tracking entry was already removed above.
                    replyFailure(fileUploadIntent, "Unexpected error: Upload succeed but metadata is null");
                    broadcastFailure(fileUploadIntent, sender, parent, "Unexpected error: Upload succeed but metadata is null");
                }
            }
        });
    }

    /**
     * Records the new name clip. It writes the download URL, storage path and update time into the
     * user's people node in one multi-path update, then caches the URL locally once that write
     * succeeds. The user id is read again from the session, not taken from the sender.
     */
    private void uploadProfileNameSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        // Saved before the database write, so the local update time changes even if that write
        // then fails.
        mLenaliUserPreference.save("lena_name_audio_file_updated_at", metadata.getUpdatedTimeMillis());

        final String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null) {

            final Map<String, Object> taskMap = new HashMap<>();
            // Keys are full paths from the database root, for example <people
            // path><uid>/nameAudioUrl. updateChildren applies all three entries together or none
            // of them.
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "nameAudioUrl", downloadUrl.toString());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "nameAudioStorageUri", metadata.getPath());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "nameAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    // The URL and time are cached locally only after a successful write. The time
                    // is saved a second time here with the same value.
                    if (databaseError == null) {
                        LenaliUserPreference.getInstance().save("lena_name_audio_url", downloadUrl.toString());
                        LenaliUserPreference.getInstance().save("lena_name_audio_file_updated_at", metadata.getUpdatedTimeMillis());
                    }

                    // clear the command
                    intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Same flow as the name handler, using the professionAudio fields in the people node and the
     * profession preference keys.
     */
    private void uploadProfileProfessionSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        mLenaliUserPreference.save("lena_profession_file_audio_updated_at", metadata.getUpdatedTimeMillis());

        final String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null) {

            final Map<String, Object> taskMap = new HashMap<>();
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "professionAudioUrl", downloadUrl.toString());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "professionAudioStorageUri", metadata.getPath());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "professionAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    if (databaseError == null) {
                        LenaliUserPreference.getInstance().save("lena_profession_audio_url", downloadUrl.toString());
                        LenaliUserPreference.getInstance().save("lena_profession_file_audio_updated_at", metadata.getUpdatedTimeMillis());
                    }

                    // clear the command
                    intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Same flow as the name handler, using the cityAudio fields and the city preference keys.
     */
    private void uploadProfileCitySuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        mLenaliUserPreference.save("lena_city_audio_file_updated_at", metadata.getUpdatedTimeMillis());

        final String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null) {

            final Map<String, Object> taskMap = new HashMap<>();
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "cityAudioUrl", downloadUrl.toString());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "cityAudioStorageUri", metadata.getPath());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "cityAudioUpdatedAt", metadata.getUpdatedTimeMillis());

            FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    if (databaseError == null) {
                        LenaliUserPreference.getInstance().save("lena_city_audio_url", downloadUrl.toString());
                        LenaliUserPreference.getInstance().save("lena_city_audio_file_updated_at", metadata.getUpdatedTimeMillis());
                    }

                    // clear the command
                    intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
                }
            });
        }
    }

    private void uploadProfileMusicSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    /**
     * Same flow as the name handler for the profile photo: photoUrl, photoStorageUri and
     * photoUpdatedAt are written together, then the photo URL is cached locally.
     */
    private void uploadProfilePhotoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        mLenaliUserPreference.save("lena_photo_file_updated_at", metadata.getUpdatedTimeMillis());

        final String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null) {

            final Map<String, Object> taskMap = new HashMap<>();
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "photoUrl", downloadUrl.toString());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "photoStorageUri", metadata.getPath());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "photoUpdatedAt", metadata.getUpdatedTimeMillis());

            FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    if (databaseError == null) {
                        LenaliUserPreference.getInstance().save("lena_photo_url", downloadUrl.toString());
                        LenaliUserPreference.getInstance().save("lena_photo_file_updated_at", metadata.getUpdatedTimeMillis());
                    }

                    // clear the command
                    intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Same flow for the profile thumbnail, writing the thumbnailUrl, thumbnailStorageUri and
     * thumbnailUpdatedAt fields.
     */
    private void uploadProfileThumbnailSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        mLenaliUserPreference.save("lena_thumbnail_file_updated_at", metadata.getUpdatedTimeMillis());

        final String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null) {

            final Map<String, Object> taskMap = new HashMap<>();
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "thumbnailUrl", downloadUrl.toString());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "thumbnailStorageUri", metadata.getPath());
            taskMap.put(FirebaseUtil.getPeoplePath() + userId + "/" + "thumbnailUpdatedAt", metadata.getUpdatedTimeMillis());

            FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    if (databaseError == null) {
                        LenaliUserPreference.getInstance().save("lena_thumbnail_url", downloadUrl.toString());
                        LenaliUserPreference.getInstance().save("lena_thumbnail_file_updated_at", metadata.getUpdatedTimeMillis());
                    }

                    // clear the command
                    intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
                }
            });
        }
    }

    private void uploadProfileVideoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    private void uploadProfileDocumentSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    private void uploadProfileFileSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    /**
     * Writes the download URL at the database path given by key, which is the parent supplied with
     * the upload, measured from the root. A missing key, reference or URL skips the write. The
     * command on the intent is reset whether or not the write succeeds.
     */
    private void uploadPostPhotoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        // For example, with key "posts/abc/photoUrl" the URL is written at that exact path and
        // nothing else in the post changes.
        taskMap.put(key, downloadUrl.toString());

        // The completion callback only marks the request as done and does not report a database
        // error to the caller.
        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same as uploadPostPhotoSuccess. The download URL is written at the parent path as a single
     * entry.
     */
    private void uploadPostThumbnailSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same single-entry write of the download URL at the parent path, for post audio.
     */
    private void uploadPostAudioSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same single-entry write of the download URL at the parent path, for post video.
     */
    private void uploadPostVideoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    private void uploadPostDocumentSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    private void uploadPostFileSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {
    }

    private void uploadPostMusicSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

    }

    /**
     * Same single-entry write as the post handlers, for chat photos. The parent path decides where
     * in the chat data the URL lands.
     */
    private void uploadChatPhotoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same single-entry write at the parent path, for chat thumbnails.
     */
    private void uploadChatThumbnailSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same single-entry write at the parent path, for chat audio.
     */
    private void uploadChatAudioSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    /**
     * Same single-entry write at the parent path, for chat video.
     */
    private void uploadChatVideoSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

        if (key == null)
            return;
        if (metadata.getReference() == null)
            return;
        if (downloadUrl == null)
            return;

        final Map<String, Object> taskMap = new HashMap<>();
        taskMap.put(key, downloadUrl.toString());

        FirebaseUtil.getBaseRef().updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // clear the command
                intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
            }
        });
    }

    private void uploadChatDocumentSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

    }

    private void uploadChatFileSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

    }

    private void uploadChatMusicSuccess(final Intent intent, final String sender, final String key, final StorageMetadata metadata, final Uri downloadUrl) {

    }

    /**
     * Sends the success result to the caller's PendingIntent, if there is one. If that
     * PendingIntent has been cancelled, the reply is dropped without error.
     */
    private void replySuccess(final Intent intent, final StorageMetadata metadata, final Uri downloadUrl) {

        if (intent == null)
            return;
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT);
        if (reply == null)
            return;
        try {
            Intent result = new Intent();
            result.putExtra(RESULT, "success");
            // Size, creation time and update time are always included. The URL is included only
            // when the metadata has a reference and the URL is present.
            if (metadata.getReference() != null && downloadUrl != null) {
                result.putExtra(RESULT_DOWNLOAD_URL, downloadUrl.toString());
            }
            if (metadata.getPath() != null) {
                result.putExtra(RESULT_PATH, metadata.getPath());
            }
            if (metadata.getName() != null) {
                result.putExtra(RESULT_NAME, metadata.getName());
            }
            result.putExtra(RESULT_SIZE_BYTES, metadata.getSizeBytes());
            result.putExtra(RESULT_CREATION_TIME_MS, metadata.getCreationTimeMillis());
            result.putExtra(RESULT_UPDATED_TIME_MS, metadata.getUpdatedTimeMillis());
            // The service itself is the Context for send, and the result intent supplies the
            // extras merged into the caller's reply.
            reply.send(this, RESULT_CODE, result);
        } catch (PendingIntent.CanceledException exc) {
            // The caller is no longer listening
        }
    }

    /**
     * Called on every progress event, so one upload can send many replies.
     */
    private void replyProgress(final Intent intent, double progress) {

        if (intent == null)
            return;
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT);
        if (reply == null)
            return;
        try {
            Intent result = new Intent();
            result.putExtra(RESULT, "progress");
            result.putExtra(RESULT_PROGRESS, progress);
            reply.send(this, RESULT_CODE, result);
        } catch (PendingIntent.CanceledException exc) {
            // The caller is no longer listening
        }
    }

    /**
     * Sends RESULT "error" with the message, which may be null when the exception has no localized
     * message.
     */
    private void replyFailure(final Intent intent, String why) {

        if (intent == null)
            return;
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT);
        if (reply == null)
            return;
        try {
            Intent result = new Intent();
            result.putExtra(RESULT, "error");
            result.putExtra(RESULT_ERROR_MESSAGE, why);
            reply.send(this, RESULT_CODE, result);
        } catch (PendingIntent.CanceledException exc) {
            // The caller is no longer listening
        }
    }

    /**
     * Broadcasts success locally. parent is sent as PARAM_PARENT, so a receiver listening to one
     * sender can match the result to its request.
     */
    private boolean broadcastSuccess(String sender, String key, final StorageMetadata metadata, final Uri downloadUrl) {

        // The caller-chosen sender string is the broadcast action, so only receivers registered
        // for that exact action get the result.
        Intent intent = new Intent(sender);
        intent.putExtra(RESULT, "success");
        if ((key != null)) {
            intent.putExtra(PARAM_PARENT, key);
        }

        if (metadata.getReference() != null && downloadUrl != null) {
            intent.putExtra(RESULT_DOWNLOAD_URL, downloadUrl.toString());
        }
        if (metadata.getPath() != null) {
            intent.putExtra(RESULT_PATH, metadata.getPath());
        }
        if (metadata.getName() != null) {
            intent.putExtra(RESULT_NAME, metadata.getName());
        }
        intent.putExtra(RESULT_SIZE_BYTES, metadata.getSizeBytes());
        intent.putExtra(RESULT_CREATION_TIME_MS, metadata.getCreationTimeMillis());
        intent.putExtra(RESULT_UPDATED_TIME_MS, metadata.getUpdatedTimeMillis());

        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
        return intent.getBooleanExtra(HANDLED, false);
    }

    /**
     * Broadcasts progress on the sender action, sent on every progress event together with the
     * parent.
     */
    private boolean broadcastProgress(String sender, String key, double progress) {
        Intent intent = new Intent(sender);
        intent.putExtra(RESULT, "progress");
        if ((key != null)) {
            intent.putExtra(PARAM_PARENT, key);
        }

        intent.putExtra(RESULT_PROGRESS, progress);

        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
        return intent.getBooleanExtra(HANDLED, false);
    }

    /**
     * Unlike the other broadcasts, this one also takes the request intent so it can reset that
     * intent's command.
     */
    private boolean broadcastFailure(Intent intent, String sender, String key, String why) {
        Intent result = new Intent(sender);
        result.putExtra(RESULT, "error");
        if ((key != null)) {
            result.putExtra(PARAM_PARENT, key);
        }
        result.putExtra(RESULT_ERROR_MESSAGE, why);
        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(result);
        }
        // Resetting the command marks the request intent as done. The success handlers do the same
        // after their database write.
        intent.putExtra(COMMAND_TO_SERVICE, COMMAND_NOT_FOUND);
        return result.getBooleanExtra(HANDLED, false);
    }

    /**
     * Builds a notification with the NotificationCompat.Builder constructor that takes no channel,
     * and posts it under the given id.
     */
    private void notifyUser(int id, String prime) {

        String title = "test_primes_app";
        String msg = String.format("The %sth prime is %s", id, prime);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msg);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(id, mBuilder.build());
    }

    /**
     * Tears down roughly in the reverse order of onCreate. It logs out the call service,
     * unregisters the push receiver, drops the storage and user references, releases the listeners
     * and any cursor loader, and lets the base class finish.
     */
    @Override
    public void onDestroy() {
        CallService.logout(getApplicationContext());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver);

        mBroadcaster = null;
        mUserId = null;
        mStorageRef = null;
        mMediaRef = null;
        handleStopProfileListener();
        releaseNotificationListeners();
        if (mCursorLoader != null) {
            mCursorLoader.unregisterListener(this);
            mCursorLoader.cancelLoad();
            mCursorLoader.stopLoading();
            mCursorLoader.reset();
        }
        super.onDestroy();
        // The pool is shut down after super.onDestroy(). shutdown() accepts no new tasks but lets
        // tasks already submitted run to completion.
        mPool.shutdown();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {

    }

    /**
     * Returns null, so the service cannot be bound and is only used by starting it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Constants for a contacts query over phone rows whose number and display name are both
     * non-empty. The int constants at the end are column positions in PROJECTION.
     */
    public interface ContactsQuery {

        /**
         * There is one placeholder, filled by the single ARGS entry, the mimetype.
         */
        String SELECTION = "mimetype = ? AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + "<>'' AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + " IS NOT NULL AND "
                + (LenaliUtils.hasHoneycomb() ? ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME) + "<>''";

        /**
         * On older platforms the photo slot repeats _ID and the sort slot repeats DISPLAY_NAME, so
         * the column positions stay the same on every platform level.
         */
        String[] PROJECTION = {
                ContactsContract.Data._ID,
                ContactsContract.Data.LOOKUP_KEY,
                LenaliUtils.hasHoneycomb() ?
                        ContactsContract.Data.DISPLAY_NAME_PRIMARY : ContactsContract.Data.DISPLAY_NAME,
                LenaliUtils.hasHoneycomb() ? ContactsContract.Data.PHOTO_THUMBNAIL_URI :
                        ContactsContract.Data._ID,
                LenaliUtils.hasHoneycomb() ? ContactsContract.Data.SORT_KEY_PRIMARY :
                        ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        String SORT_ORDER = LenaliUtils.hasHoneycomb()
                ? ContactsContract.Data.SORT_KEY_PRIMARY
                : ContactsContract.Data.DISPLAY_NAME;

        Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

        /**
         * Interface fields are static and final, so ARGS is computed once, when the interface is
         * initialized.
         */
        String[] ARGS = {createArgs()[0]};

        /**
         * Both branches return five values; only the first, the mimetype, is bound to SELECTION.
         * Only the display-name column differs by platform level.
         */
        static String[] createArgs() {

            if (LenaliUtils.hasHoneycomb()) {
                return new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                };
            }
            return new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DISPLAY_NAME,
            };
        }

        /**
         * These indexes match the order of PROJECTION: 0 id, 1 lookup key, 2 name, 3 photo, 4 sort
         * key, 5 number. QUERY_ID is not a column index.
         */
        int DISPLAY_NAME = 2;
        int ID = 0;
        int LOOKUP_KEY = 1;
        int PHOTO_THUMBNAIL_DATA = 3;
        int PHONE_NUMBER = 5;
        int QUERY_ID = 10;

        int SORT_KEY = 4;
    }

    /**
     * Ignores broadcasts that have no broadcast_type extra and passes the rest to
     * handleBroadcastType, which subclasses can override because it is protected.
     */
    protected class CallServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("broadcast_type");
            if (broadcastType == null) {
                return;
            }
            handleBroadcastType(intent, broadcastType);
        }
    }

    /**
     * The default handling only marks the intent with broadcast_present_handled set to true.
     */
    protected void handleBroadcastType(Intent intent, String broadcastType) {
        intent.putExtra("broadcast_present_handled", true);
    }
}
