package ml.lenali.kunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.account.LanguageSelectionActivity;

/**
 * The launcher screen, started through LenaliApplication, routes a new user to the language
 * screen and a signed-in user to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LenaliSplashActivityTest {

    private Application mApp;
    private LenaliUserPreference mPreference;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpPhone(mApp);
        FirebaseAuth.getInstance().signOut();
        mPreference = LenaliUserPreference.getInstance();
        mPreference.clearAll();
    }

    @Test
    public void routesToLanguageSelectionAndClearsAStaleSignInWhenNobodyIsSignedIn() {
        mPreference.save("lena_face_signed_in", true);

        assertEquals(LanguageSelectionActivity.class.getName(), startSplash());
        assertFalse(mPreference.has("lena_face_signed_in"));
    }

    @Test
    public void routesToTheMainScreenWhenSignedIn() {
        signIn("+22370123456");
        mPreference.save("lena_uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        mPreference.save("lena_face_signed_in", true);

        assertEquals(LenaliActivity.class.getName(), startSplash());
    }

    /** Starts the launcher activity as the phone does and returns the activity it goes on to. */
    private String startSplash() {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(LenaliSplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(LenaliSplashActivity.class, launch).setup().get();
        Host.allowRequestedPermissions(mApp, splash);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowOf(mApp).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Phone sign-in through the Auth stand-in, taking the code that automatic retrieval hands back. */
    private void signIn(String phoneNumber) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PhoneAuthCredential[] credential = new PhoneAuthCredential[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, activity,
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
    }
}
