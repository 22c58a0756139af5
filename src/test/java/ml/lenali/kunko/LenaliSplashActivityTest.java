package ml.lenali.kunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Host.setUpCleanPhone(mApp);
        mPreference = LenaliUserPreference.getInstance();
    }

    @Test
    public void routesToLanguageSelectionAndClearsAStaleSignInWhenNobodyIsSignedIn() {
        mPreference.save("lena_face_signed_in", true);

        assertEquals(LanguageSelectionActivity.class.getName(), startSplash());
        assertFalse(mPreference.has("lena_face_signed_in"));
    }

    @Test
    public void routesToTheMainScreenWhenSignedIn() {
        mPreference.save("lena_uid", Host.signIn("+22370123456"));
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
        Intent next = Host.nextStarted(mApp, null);
        return next == null ? null : next.getComponent().getClassName();
    }
}
