package ml.lenali.kunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * The system's broadcasts the app listens to: boot completed and connectivity changes.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndNetworkReceiversTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
    }

    @Test
    public void bootStartsTheSplashScreen() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        idle();

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LenaliSplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mainScreenShowsLostConnectivityUntilItIsBack() {
        String me = Host.signIn("+22370000051");
        LenaPerson person = new LenaPerson(me, "22370000051");
        person.setName("Kadi");
        person.setProfileCreatedAt(1700000000000L);
        LenaliUserPreference.getInstance().saveLenaPerson(person);
        LenaliUserPreference.getInstance().save("lena_face_signed_in", true);
        ActivityController<LenaliActivity> controller = Robolectric.buildActivity(LenaliActivity.class).setup();
        LenaliActivity main = controller.get();
        idle();

        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertTrue(main.mSnackbar.isShownOrQueued());
        assertEquals(mApp.getString(R.string.internet_connection_not_available),
                ((TextView) main.mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        assertFalse(main.mSnackbar.isShownOrQueued());
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
