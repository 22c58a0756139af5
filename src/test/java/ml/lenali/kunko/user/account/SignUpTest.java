package ml.lenali.kunko.user.account;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ml.lenali.kunko.Host;
import ml.lenali.kunko.Microphone;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;

/**
 * Sign-up with a phone number and a profile, through the wizard's real screens and the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    private Application mApp;
    private LenaliUserPreference mPreference;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUpCleanPhone(mApp);
        mPreference = LenaliUserPreference.getInstance();
    }

    @Test
    public void newUserSignsUpToTheMainScreenAndEditsTheProfile() throws Exception {
        // The phone's own number gives the country
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number("+22370123456");
        startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));

        // A language is chosen: its clip plays and it is saved; the terms are shown
        LanguageSelectionActivity language = (LanguageSelectionActivity) startActivity(next(LanguageSelectionActivity.class));
        View languageNext = language.findViewById(R.id.main_fab);
        waitFor(languageNext::isShown);
        assertTrue(text(language, R.id.terms).length() > 0);
        Spinner spinner = language.findViewById(R.id.language_spinner);
        spinner.setSelection(4);
        for (int i = 0; i < 20 && !"wolof".equals(mPreference.get("lena_local_language")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("wolof", mPreference.get("lena_local_language"));
        LenaPlayerFab clip = spinner.getSelectedView().findViewById(R.id.player_fab_layout);
        assertEquals(LenaPlayer.RUNNING, clip.getLenaPlayer().status);
        languageNext.performClick();

        // The number, country filled in from the phone
        NumberVerificationActivity number = (NumberVerificationActivity) startActivity(next(NumberVerificationActivity.class));
        waitFor(() -> "70123456".equals(text(number, R.id.phone_number)));
        assertEquals("223", text(number, R.id.country_code));
        number.findViewById(R.id.main_fab).performClick();

        // The code comes back by itself and signs the user in
        startActivity(next(NumberPhoneVerificationActivity.class));
        idle(2500);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        LoginProfileActivity profile = (LoginProfileActivity) startActivity(next(LoginProfileActivity.class));

        // A photo from the gallery, the name typed and recorded, the city typed
        File picture = new File(mApp.getExternalCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.photo_fab).performClick();
        shadowOf(profile).receiveResult(startedForResult(profile, Intent.ACTION_CHOOSER), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> profile.mIsImagePicked);
        profile.mNamePlayerFragment.getTextView().setText("Awa Traore");
        View mic = profile.mNamePlayerFragment.getView().findViewById(R.id.input_mic_fab);
        mic.performClick();
        idle(300);
        mic.performClick();
        profile.mCityPlayerFragment.getTextView().setText("Bamako");
        profile.findViewById(R.id.done_fab).performClick();
        idle(100);

        // The profile is written, the main screen opens, and the files reach the Storage stand-in
        LenaliActivity main = (LenaliActivity) startActivity(next(LenaliActivity.class));
        assertEquals("Awa Traore", read("people/" + uid + "/name"));
        assertEquals("Bamako", read("people/" + uid + "/city"));
        assertEquals("22370123456", read("users/" + uid + "/username"));
        assertEquals(uid, read("username/22370123456"));
        Host.runStartedServices(mApp, LenaFileUploadService.class);
        String[] urls = {"photoUrl", "thumbnailUrl", "nameAudioUrl"};
        waitFor(() -> read("people/" + uid + "/" + urls[0]) != null && read("people/" + uid + "/" + urls[1]) != null
                && read("people/" + uid + "/" + urls[2]) != null);
        for (String url : urls) {
            assertTrue(url, new File(Uri.parse((String) read("people/" + uid + "/" + url)).getPath()).length() > 0);
        }

        // Started again, the app goes straight to the main screen
        startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        next(LenaliActivity.class);

        // The edit icon on one's own profile reopens the profile, which saves a change
        main.showUserDetail(main, uid, null);
        Activity details = startActivity(next(LenaPeopleDetailsActivity.class));
        details.findViewById(R.id.message_author_edit_icon).performClick();
        LoginProfileActivity edit = (LoginProfileActivity) startActivity(next(LoginProfileActivity.class));
        assertEquals("Awa Traore", edit.mNamePlayerFragment.getText());
        edit.mCityPlayerFragment.getTextView().setText("Kayes");
        edit.findViewById(R.id.done_fab).performClick();
        idle(100);
        assertEquals("Kayes", read("people/" + uid + "/city"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void countryComesFromThePhoneNumberOrIsPickedFromTheFilteredList() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number("+447400123456");
        NumberVerificationActivity number = (NumberVerificationActivity) startActivity(
                new Intent(mApp, NumberVerificationActivity.class));
        // The number is British, although Guernsey, Jersey and the Isle of Man come first with dial code 44
        waitFor(() -> "7400123456".equals(text(number, R.id.phone_number)));
        assertEquals("44", text(number, R.id.country_code));
        assertEquals("United Kingdom", text(number, R.id.country));
        assertEquals("gb", mPreference.get("lena_country_zip"));
        assertNotNull(number.findViewById(R.id.country).getBackground());

        number.findViewById(R.id.country).performClick();
        Intent pick = startedForResult(number, CountryActivity.class.getName());
        Activity countries = startActivity(pick);
        Toolbar toolbar = countries.findViewById(R.id.topToolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("mali", false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = countries.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            LenaliCountryRecyclerViewAdapter.ViewHolder row =
                    (LenaliCountryRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            shown.add(row.mItem.name);
            assertNotNull(row.mFlagRoundedView.getDrawable());
        }
        assertEquals(Arrays.asList("Mali", "Somalia"), shown);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(countries.isFinishing());
        shadowOf(number).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("223", text(number, R.id.country_code));
        assertEquals("Mali", text(number, R.id.country));
        assertEquals("ml", mPreference.get("lena_country_zip"));
    }

    @Test
    public void numberIsValidatedAgainstTheCountry() throws Exception {
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setNetworkCountryIso("sn");
        NumberVerificationActivity number = (NumberVerificationActivity) startActivity(
                new Intent(mApp, NumberVerificationActivity.class));
        waitFor(() -> "221".equals(text(number, R.id.country_code)));
        TextView field = number.findViewById(R.id.phone_number);
        View next = number.findViewById(R.id.main_fab);

        // Too short, and a number of another country (Mali), are refused with their message
        for (String wrong : new String[]{"1234", "70123456"}) {
            field.setText(wrong);
            next.performClick();
            assertEquals(mApp.getString(R.string.wizard_username_incorrect), String.valueOf(field.getError()));
        }
        field.setText("");
        next.performClick();
        assertEquals(mApp.getString(R.string.error_field_required), String.valueOf(field.getError()));
        assertNull(nextStarted());

        field.setText("77 123 45 67");
        next.performClick();
        assertEquals("221771234567", mPreference.getUsername());
        assertEquals(NumberPhoneVerificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The saved country (lower case, as the wizard keeps it) validates the contacts' numbers too
        assertEquals("+221771234567", LenaliUtils.getCountryInternationalNumber("771234567"));
    }

    @Test
    public void aWrongCodeIsRefusedAndACodeCanBeResent() throws Exception {
        mPreference.setUsername("22370123456");
        Activity code = startActivity(new Intent(mApp, NumberPhoneVerificationActivity.class));
        TextView field = code.findViewById(R.id.verification_code);
        field.setText("12345");
        code.findViewById(R.id.main_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.setup_sms_code_invalid_code), String.valueOf(field.getError()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted());

        View resend = code.findViewById(R.id.button_resend);
        assertTrue(resend.isEnabled());
        ShadowToast.reset();
        resend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.setup_sms_code_sent), ShadowToast.getTextOfLatestToast());
        idle(2500);
        assertEquals("+22370123456", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(LoginProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theCodeStillArrivesWhenTheScreenIsRecreatedWhileWaiting() throws Exception {
        mPreference.setUsername("22370123456");
        ActivityController<NumberPhoneVerificationActivity> code = Robolectric.buildActivity(
                NumberPhoneVerificationActivity.class, new Intent(mApp, NumberPhoneVerificationActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Turned, as on rotation, before the code comes back by itself
        code.recreate();
        idle(2500);
        next(LoginProfileActivity.class);
        assertEquals("+22370123456", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void theProfileNeedsANameAndACityTypedOrRecorded() throws Exception {
        String uid = Host.signIn("+22370123456");
        mPreference.setUsername("22370123456");
        LoginProfileActivity profile = (LoginProfileActivity) startActivity(new Intent(mApp, LoginProfileActivity.class));
        TextView name = profile.mNamePlayerFragment.getTextView();
        TextView city = profile.mCityPlayerFragment.getTextView();
        View done = profile.findViewById(R.id.done_fab);

        done.performClick();
        assertEquals(mApp.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertEquals(mApp.getString(R.string.error_field_required), String.valueOf(city.getError()));
        name.setText("Awa Traore");
        city.setError(null);
        done.performClick();
        assertEquals(mApp.getString(R.string.error_field_required), String.valueOf(city.getError()));
        idle(100);
        assertNull(read("people/" + uid));
        assertNull(nextStarted());

        // The city said rather than typed
        View mic = profile.mCityPlayerFragment.getView().findViewById(R.id.input_mic_fab);
        mic.performClick();
        idle(300);
        mic.performClick();
        done.performClick();
        idle(100);
        assertEquals("Awa Traore", read("people/" + uid + "/name"));
        assertEquals(LenaliActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Intent next(Class<? extends Activity> expected) {
        Intent next = nextStarted();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.allowRequestedPermissions(mApp, activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity started, skipping permission requests; null when none. */
    private Intent nextStarted() {
        return Host.nextStarted(mApp, null);
    }

    /** What the activity started for a result with this action or of this class. */
    private static Intent startedForResult(Activity activity, String actionOrClass) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !actionOrClass.equals(started.intent.getAction())
                && !(started.intent.getComponent() != null && actionOrClass.equals(started.intent.getComponent().getClassName())));
        assertNotNull(actionOrClass, started);
        return started.intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        Host.waitFor(condition, Duration.ofMillis(100), 50);
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
