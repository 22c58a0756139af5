/*
 * Sets up process-wide state when the app starts. onCreate stores the singleton, saves the system
 * language into user preferences, starts watching external storage through a broadcast receiver
 * that keeps two static flags current, enables Firebase offline persistence and starts the upload
 * service and its notification listener. For a user already signed in, it listens to Firebase's
 * connection state and, on each connect, adds a connection entry that the server removes on
 * disconnect and schedules a lastOnline timestamp. onTerminate unregisters the receiver, detaches
 * that listener and clears the references.
 */
package ml.lenali.kunko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

import ml.lenali.kunko.call.audiovideo.util.QBResRequestExecutor;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.services.NotificationHelper;
import ml.lenali.kunko.user.LenaliUserPreference;

public class LenaliApplication extends MultiDexApplication {

    public static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    public static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    public final static String QUICKBLOX_ACCOUNT_KEY = "YOUR_QUICKBLOX_ACCOUNT_KEY";
    public final static String QUICKBLOX_APP_ID = "YOUR_QUICKBLOX_APP_ID";
    public final static String QUICKBLOX_AUTH_KEY = "YOUR_QUICKBLOX_AUTH_KEY";
    public final static String QUICKBLOX_AUTH_SECRET = "YOUR_QUICKBLOX_AUTH_SECRET";
    private static final String TAG = LenaliApplication.class.getSimpleName();
    /**
     * Mirrors the last value seen at .info/connected; it only changes when presence tracking was
     * set up in onCreate.
     */
    public static boolean sConnected = false;
    public static String sDefSystemLanguage;
    /**
     * Both storage flags are written only by updateExternalStorageState.
     */
    public static boolean sIsExternalStorageAvailable = false;
    public static boolean sIsExternalStorageWritable = false;
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    public static LenaliApplication instance;
    private BroadcastReceiver mExternalStorageReceiver;
    DatabaseReference mConnectedRef;
    DatabaseReference mConnectionsRef;
    FirebaseDatabase mDatabase;
    DatabaseReference mLastOnlineRef;
    private NotificationHelper mNotificationHelper;
    ValueEventListener mValueEventListener;
    private QBResRequestExecutor qbResRequestExecutor;

    /**
     * Returns the instance stored by onCreate, read under the class lock.
     */
    public static synchronized LenaliApplication getInstance() {
        LenaliApplication lenaliApplication;
        synchronized (LenaliApplication.class) {
            lenaliApplication = instance;
        }
        return lenaliApplication;
    }

    /**
     * Maps the storage state to the two flags: "mounted" sets both true, "mounted_ro" sets
     * available but not writable, and any other state clears both.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            this.sIsExternalStorageWritable = true;
            this.sIsExternalStorageAvailable = true;
        } else if ("mounted_ro".equals(state)) {
            this.sIsExternalStorageAvailable = true;
            this.sIsExternalStorageWritable = false;
        } else {
            this.sIsExternalStorageWritable = false;
            this.sIsExternalStorageAvailable = false;
        }
    }

    /**
     * The receiver re-reads the state on media mount and removal broadcasts, and the direct call
     * at the end sets the flags at once instead of waiting for the first broadcast.
     */
    void startWatchingExternalStorage() {
        this.mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        registerReceiver(this.mExternalStorageReceiver, intentFilter);
        updateExternalStorageState();
    }

    /**
     * Must only run after startWatchingExternalStorage, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered.
     */
    void stopWatchingExternalStorage() {
        unregisterReceiver(this.mExternalStorageReceiver);
    }

    /**
     * The connection listener is detached only when both the reference and the listener exist,
     * which is the case only when a user was signed in at onCreate.
     */
    public void onTerminate() {
        stopWatchingExternalStorage();
        DatabaseReference databaseReference = this.mConnectedRef;
        if (!(databaseReference == null || this.mValueEventListener == null)) {
            databaseReference.removeEventListener(this.mValueEventListener);
        }
        this.mValueEventListener = null;
        this.mConnectedRef = null;
        this.mConnectionsRef = null;
        this.mLastOnlineRef = null;
        this.mDatabase = null;
        super.onTerminate();
    }

    /**
     * Reads the single locale from the older Configuration.locale field.
     */
    public Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Takes the first entry of the locale list, available from API level 24.
     */
    public Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        // The API level check picks the locale list on Android N and later and the single-locale
        // field before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            sDefSystemLanguage = getSystemLocale(conf).getLanguage();
        else
            sDefSystemLanguage = getSystemLocaleLegacy(conf).getLanguage();

        // Stored lowercased, so a system language "fr" is saved as "fr" under
        // "lena_system_language" and overwrites the value saved in onCreate.
        LenaliUserPreference.getInstance().save("lena_system_language", LenaliApplication.sDefSystemLanguage.toLowerCase());
    }

    public void onCreate() {

        super.onCreate();
        // Set right after super so getInstance works for the setup below and for anything it
        // starts.
        instance = this;

        ActivityLifecycle.init(this);

        sDefSystemLanguage = Locale.getDefault().getLanguage();
        LenaliUserPreference.getInstance().save("lena_system_language", LenaliApplication.sDefSystemLanguage.toLowerCase());
        // Installs a VM policy built with no detections, replacing any VM policy set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        startWatchingExternalStorage();

        // Persistence is enabled only when a FirebaseApp exists; setPersistenceEnabled has to come
        // before other use of the database instance, so it precedes the presence setup below.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        mNotificationHelper = new NotificationHelper(this);

        LenaFileUploadService.startService(this);

        LenaFileUploadService.startNotificationListener(this, null);

        // All presence fields are reset first, so when no user is signed in they stay null and
        // onTerminate skips listener removal.
        this.mValueEventListener = null;
        this.mConnectionsRef = null;
        this.mLastOnlineRef = null;
        this.mConnectedRef = null;
        this.mDatabase = null;

        // Presence tracking depends on the user signed in at process start; a sign-in later does
        // not reach this block.
        final String currentUserId = FirebaseUtil.getCurrentUserId();

        if (currentUserId != null) {

            this.mDatabase = FirebaseDatabase.getInstance();

            this.mConnectionsRef = this.mDatabase.getReference("users/" + currentUserId + "/connections");
            this.mLastOnlineRef = this.mDatabase.getReference("/users/" + currentUserId + "/lastOnline");
            // .info/connected is Firebase's built-in location that reports whether this client is
            // connected.
            this.mConnectedRef = this.mDatabase.getReference(".info/connected");

            this.mValueEventListener = new ValueEventListener() {
                public void onDataChange(DataSnapshot snapshot) {

                    try {

                        // A null value throws here and is swallowed by the catch, leaving
                        // sConnected unchanged.
                        if (snapshot.getValue(Boolean.class).booleanValue()) {
                            sConnected = true;
                            // Each connect pushes a new child; the onDisconnect actions are
                            // registered before the entry is written, so the server still removes
                            // it and stamps lastOnline if the link drops right after.
                            DatabaseReference con = mConnectionsRef.push();
                            // When this device disconnects, remove it
                            con.onDisconnect().removeValue();
                            // When this device disconnects, update the last time this user was seen online
                            mLastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);

                            // Add this device to my connections list
                            con.setValue(Boolean.TRUE);
                        } else
                            sConnected = false;

                    } catch (Exception ignored) {
                    }

                }

                // Cancellation is ignored, so sConnected keeps its last value.
                public void onCancelled(DatabaseError error) {
                }
            };

            this.mConnectedRef.addValueEventListener(this.mValueEventListener);

        }

    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the extra dex files are loaded before onCreate.
        MultiDex.install(this);
    }

    /**
     * Created on first call and reused afterward; the method's lock keeps concurrent first calls
     * from creating two.
     */
    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        if (this.qbResRequestExecutor == null) {
            this.qbResRequestExecutor = new QBResRequestExecutor();
        }
        return this.qbResRequestExecutor;
    }

}
