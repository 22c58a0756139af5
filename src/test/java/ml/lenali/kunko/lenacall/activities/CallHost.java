package ml.lenali.kunko.lenacall.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ml.lenali.kunko.Host;
import ml.lenali.kunko.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * The host's part of the call tests: the signed-in user and a peer in the database, the call
 * server's credentials and accounts, and the system running the CallService the app starts.
 */
final class CallHost {

    static final String PEER = "peer-uid-1";
    static final int PEER_QB_ID = 5002;
    static final String PASSWORD = "-Lqbpassword1";

    final Application mApp;
    String mMe;
    private ServiceController<CallService> mService;

    CallHost(Application app) throws Exception {
        mApp = app;
        Host.setUpPhone(app);
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // what earlier tests of this process left in the call stand-ins and statics
        QBSessionManager.getInstance().setSessionParameters(null);
        QBChatService.getInstance().destroy();
        QBRTCClient.getInstance(app).destroy();
        // the session manager keeps the application it was made with: a new one for this test's
        Field manager = WebRtcSessionManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        CallService.sInCall = false;
        CallService.sToken = null;
        LenaliUserPreference preference = LenaliUserPreference.getInstance();
        preference.delete("lena_call_signed_in");
        preference.delete("lena_call_logged_in");
        preference.removeQbUser();
    }

    void idle() {
        idleFor(Duration.ofMillis(500));
    }

    void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Signs in by phone through the Auth stand-in; the user's profile is in the database and preferences. */
    String signIn(String phone, String name) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        final PhoneAuthCredential[] credential = new PhoneAuthCredential[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, activity,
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
        controller.pause().stop().destroy();
        mMe = FirebaseAuth.getInstance().getCurrentUser().getUid();
        LenaPerson me = person(mMe, null, name, phone.substring(1));
        LenaliUserPreference.getInstance().setUsername(phone.substring(1));
        LenaliUserPreference.getInstance().saveLenaPerson(me);
        LenaliUserPreference.getInstance().save("lena_face_signed_in", true);
        put("people/" + mMe, me);
        return mMe;
    }

    /** The call server's credentials, and the signed-in user's account there with its password under login/. */
    void setUpCallAccount() {
        put("keys/qb", qbCreds());
        put("login/" + mMe, PASSWORD);
        QBSettings.getInstance().init(mApp, "77", "auth-key", "auth-secret");
        QBUsers.signUp(new QBUser(mMe, PASSWORD)).performAsync(null);
        idle();
    }

    static Map<String, Object> qbCreds() {
        Map<String, Object> creds = new HashMap<>();
        creds.put("appId", 77L);
        creds.put("authKey", "auth-key");
        creds.put("authSecret", "auth-secret");
        creds.put("accountKey", "account-key");
        return creds;
    }

    LenaPerson setUpPeer() {
        LenaPerson peer = person(PEER, String.valueOf(PEER_QB_ID), "Awa Traore", "22370000002");
        put("people/" + PEER, peer);
        return peer;
    }

    static LenaPerson person(String uid, String id, String name, String username) {
        LenaPerson person = new LenaPerson();
        person.setUid(uid);
        person.setId(id);
        person.setName(name);
        person.setUsername(username);
        person.setProfileCreatedAt(1500000000000L);
        return person;
    }

    /** Paths are under the app's root node kunko/. */
    void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("kunko/" + path).setValue(value);
        idle();
    }

    Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference("kunko/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** Runs, as the system would, every CallService start the app asked for; true if there was one. */
    boolean runCallService() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (!CallService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (mService == null)
                mService = Robolectric.buildService(CallService.class, intent).create();
            mService.withIntent(intent).startCommand(0, 1);
            ran = true;
            idle();
        }
        idle();
        return ran;
    }

    /** The next activity the app started, or null. */
    Intent nextActivity(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }
}
