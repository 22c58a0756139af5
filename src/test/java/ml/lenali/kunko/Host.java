package ml.lenali.kunko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.LenaUser;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * The host's part that a phone does and Robolectric doesn't: Google Play services installed with
 * Google's signature, a media player that plays, a user tapping Allow on a permission request,
 * signing in, the system running what the app starts. The microphone is the Microphone shadow.
 */
public final class Host {

    private Host() {
    }

    /** A phone with Play services, whose media player can play the app's clips and files. */
    public static void setUpPhone(Application app) throws Exception {
        installPlayServices(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // A phone has its storage mounted, which the app learns from the broadcast, and a device id.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // A phone starts the manifest's FirebaseInitProvider with the app's process (FirebaseApp from
        // res/values' settings); Robolectric starts no provider and keeps FirebaseApp from the last test.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        org.robolectric.Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                app.getPackageName() + ".firebaseinitprovider");
    }

    /** setUpPhone, with what earlier tests left in the stand-ins gone: data, signed-in user, preferences. */
    public static void setUpCleanPhone(Application app) throws Exception {
        setUpPhone(app);
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        LenaliUserPreference.getInstance().clearAll();
    }

    /**
     * Installs Play services and the Play Store, signed with the certificate that Play services'
     * own availability check expects.
     */
    public static void installPlayServices(Application app) throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 12451000;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Grants what the activity last asked for and hands it the answer. */
    public static void allowRequestedPermissions(Application app, Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Signs in by phone through the Auth stand-in with the code it retrieves by itself; returns the uid. */
    public static String signIn(String phone) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        final PhoneAuthCredential[] credential = new PhoneAuthCredential[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, screen.get(),
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential c) {
                        credential[0] = c;
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FirebaseAuth.getInstance().signInWithCredential(credential[0]);
        screen.pause().stop().destroy();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** An app user's profile, its id the number's last two digits, with chat and calls on. */
    public static LenaPerson person(String uid, String username, String name) {
        LenaPerson person = new LenaPerson(uid, username);
        person.setId(username.substring(username.length() - 2));
        person.setName(name);
        person.setProfileCreatedAt(1700000000000L);
        person.setProfileUpdatedAt(1700000000000L);
        person.setChatEnabled(true);
        person.setCallEnabled(true);
        person.setLenaUser(true);
        return person;
    }

    /** What sign-up leaves of the user: people/, users/ and username/ entries, the person in preferences. */
    public static void signedUp(LenaPerson me) {
        FirebaseUtil.getPeopleRef().child(me.getUid()).setValue(me);
        FirebaseUtil.getUsersRef().child(me.getUid()).setValue(new LenaUser(me.getUid(), me.getUsername()));
        FirebaseUtil.getUsernameRef().child(me.getUsername()).setValue(me.getUid());
        LenaliUserPreference.getInstance().saveLenaPerson(me);
    }

    /** The value at the path under the app's root node. */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseUtil.getBaseRef().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** The next activity the app started of the class (of any, for null), skipping others; null if none. */
    public static Intent nextStarted(Application app, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && (cls == null || cls.getName().equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    /** The next start of the service the app asked for, skipping other services'; null if none. */
    public static Intent nextStartedService(Application app, Class<? extends Service> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs, as the system would, each start of the service the app asked for; null if none. */
    public static <S extends Service> ServiceController<S> runStartedServices(Application app, Class<S> cls) {
        ServiceController<S> service = null;
        Intent intent;
        int id = 0;
        while ((intent = nextStartedService(app, cls)) != null) {
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++id);
        }
        return service;
    }

    /** Moves the main clock by step and sleeps, about 5 s of real time at most, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, Duration step, long sleepMillis) {
        for (long i = 0; i < 5000 / sleepMillis && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
