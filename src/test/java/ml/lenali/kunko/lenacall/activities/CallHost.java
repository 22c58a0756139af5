package ml.lenali.kunko.lenacall.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
        Host.setUpCleanPhone(app);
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
    }

    void idle() {
        idleFor(Duration.ofMillis(500));
    }

    void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Signs in by phone through the Auth stand-in; the user's profile is in the database and preferences. */
    String signIn(String phone, String name) {
        mMe = Host.signIn(phone);
        Host.signedUp(person(mMe, null, name, phone.substring(1)));
        LenaliUserPreference.getInstance().setUsername(phone.substring(1));
        LenaliUserPreference.getInstance().save("lena_face_signed_in", true);
        idle();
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

    /** Runs, as the system would, every CallService start the app asked for; true if there was one. */
    boolean runCallService() {
        boolean ran = false;
        Intent intent;
        while ((intent = Host.nextStartedService(mApp, CallService.class)) != null) {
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
        return Host.nextStarted(mApp, cls);
    }
}
