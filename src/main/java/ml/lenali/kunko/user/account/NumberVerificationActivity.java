/*
 * Collects the user's country and phone number during the setup wizard, turns the number into
 * international form, saves it in user preferences and hands off to the SMS verification screen.
 * The first player start calls resumePlayer, which runs AutoPopulateTask. The task fills mCountry
 * and mInternationalFormatNumber either from saved preferences or from the device's line number
 * and network country, and its onPostExecute fills the views and resumes the wizard. The user can
 * swap the country through CountryActivity. attemptLogin then validates the input, saves it and
 * starts the verification activity. A non-null mAutoPopulateTask or a null mCountry blocks
 * submission.
 */
package ml.lenali.kunko.user.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.lenaplayer.LenaPlayer;

public class NumberVerificationActivity extends BaseWizardActivity  implements LenaPlayer.LenaPlayerListener {

    private static final String TAG =  NumberVerificationActivity.class.getSimpleName();
    public static final int RC_PHONE_STATE_PERMISSIONS = 110;
    protected final static String[] phoneStatePerms = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };
    private String mUsername;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private boolean mIsVerificationStarted;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mFBAuthCallback;

    // UI references.
    private AutoCompleteTextView mPhoneNumberView;
    private EditText mCountryCodeView;
    /**
     * Number with a leading "+" and dial code, set by the task or by attemptLogin;
     * populateAutoComplete strips the dial code from it to prefill the local field.
     */
    private String mInternationalFormatNumber;
    static final int PICK_COUNTRY_REQUEST = 1;

    private String[] mCountries;
    private AutoCompleteTextView mCountryView;
    /**
     * Non-null only while the task runs; attemptLogin ignores submissions until onPostExecute or
     * onCancelled clears it.
     */
    private AutoPopulateTask mAutoPopulateTask = null;
    /**
     * Maximum progress display time handed to startProgress while the task detects country and
     * number.
     */
    private static final int AUTO_POPULATE_MAX_PROGRESS_SHOW_TIME = 10000;
    /**
     * Null until the task or the country picker sets it; pickCountry and attemptLogin return early
     * while it is null.
     */
    private CountryContent.Country mCountry;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mMainForm = findViewById(R.id.main_form);
        // The form is inflated without a parent and appended to the wizard's shared container, so
        // the findViewById calls below only resolve its fields after addView.
        LinearLayout mFragmentView = (LinearLayout) View.inflate(this, R.layout.content_number_verification,null);
        mMainForm.addView(mFragmentView);
        setupUI();

        mPhoneNumberView = findViewById(R.id.phone_number);
        if (mPhoneNumberView != null) {
            mPhoneNumberView.requestFocus();
            mPhoneNumberView.setOnEditorActionListener((TextView textView, int id, KeyEvent keyEvent) -> {
                            // A hardware Enter key or the keyboard's Done action both submit;
                            // returning false leaves default editor handling in place.
                            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || id == EditorInfo.IME_ACTION_DONE) {
                                attemptLogin();
                            }
                            return false;
                        });
        }

        mCountryCodeView = findViewById(R.id.country_code);

        mCountryView = findViewById(R.id.country);
        if (mCountryView != null) {
            mCountryView.setOnClickListener((View mView) -> {
                            pickCountry();
                        });
        }
        // The task turns a match in this array into an index into CountryContent.ITEMS, so both
        // are expected to share one order.
        mCountries = this.getResources().getStringArray(R.array.country_codes_array);
        CountryContent.createContent(this, mCountries);

        if (mNextFab != null) {
            mNextFab.setOnClickListener((View view) -> {
                            attemptLogin();
                        });
        }

        if (mTopHint != null) {
            this.mTopHint.setText(R.string.setup_number_detection_hint);
        }

    }

    @Override
    public void resumePlayer() {
        // start things up once if the first player start is handled
        if (mIsFirstPlayStart) {
            startProgress(AUTO_POPULATE_MAX_PROGRESS_SHOW_TIME, R.string.setup_country_number_hint);
            // onActivityResult clears mIsFirstPlayStart, so coming back from the country picker
            // does not re-run the task and overwrite the chosen country.
            mAutoPopulateTask = new AutoPopulateTask(this);
            mAutoPopulateTask.execute((Void) null);
        }
    }

    private void pickCountry(){
        if(mCountry == null){
            return;
        }

        // The current country goes to the picker, which sends back name, zip and code on success.
        Intent intent = new Intent(this, CountryActivity.class);
        intent.putExtra("name", mCountry.name);
        intent.putExtra("zip", mCountry.zip);
        intent.putExtra("code", mCountry.code);

        startActivityForResult(intent, PICK_COUNTRY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_COUNTRY_REQUEST && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            String zip = data.getStringExtra("zip");
            // mCountry is non-null here because pickCountry only launches the picker once a
            // country is set, so it can serve as the default code.
            int code = data.getIntExtra("code", mCountry.code);
            // The flag drawable is looked up by the zip name; getIdentifier yields 0 when no such
            // drawable exists.
            int resId = getResources().getIdentifier("drawable/" + zip, "drawable", getPackageName());
            mCountry = new CountryContent.Country(code,  zip, name, resId);

            setCountryPreferences();
            populateAutoComplete();

            // do not start autoPlay on first player start
            mIsFirstPlayStart = false;
        }
    }

    private void populateAutoComplete() {

        mCountryView.setFocusable(false);
        mCountryView.setBackgroundResource(mCountry.flag);
        mCountryView.setText(mCountry.name);
        mCountryCodeView.setText(String.valueOf(mCountry.code));

        // The local part is cut after "+" and the dial code, e.g. "+233241234567" with code 233
        // gives substring(4), i.e. "241234567". Otherwise the local number last saved by
        // attemptLogin is used.
        if (mInternationalFormatNumber != null && mInternationalFormatNumber.startsWith("+" + mCountry.code)) {
            String mCountryCode = "" + mCountry.code;
            mPhoneNumberView.setText(mInternationalFormatNumber.substring(mCountryCode.length() + 1));
        } else if (mLenaliUserPreference != null && mLenaliUserPreference.get("lena_phone_number") != null) {
            mPhoneNumberView.setText((String) mLenaliUserPreference.get("lena_phone_number"));
        } else {
            mPhoneNumberView.setText("");
        }

    }

    private void attemptLogin() {
        // Submitting is ignored while the auto-populate task runs or while no country is known yet,
        // since mCountry may still be null.
        if (mAutoPopulateTask != null || mCountry == null) {
            return;
        }
        // Reset errors.
        mPhoneNumberView.setError(null);
        mCountryCodeView.setError(null);

        // Store values at the time of the login attempt.
        String mPhoneNumber = mPhoneNumberView.getText().toString().toLowerCase(Locale.getDefault());
        String mCountryCode = mCountryCodeView.getText().toString();

        // Check for a non-empty phone number.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneNumberView.setError(getString(R.string.error_field_required));
            mPhoneNumberView.requestFocus();
            return;
        }

        // A null result is reported as an invalid number. The non-null result becomes the username
        // once every "+" is removed, e.g. "+233241234567" becomes "233241234567".
        mInternationalFormatNumber = LenaliUtils.getValidCountryNumber(mPhoneNumber, mCountry.zip.toUpperCase(Locale.ROOT));

        if(mInternationalFormatNumber == null){
            mPhoneNumberView.setError(getString(R.string.wizard_username_incorrect));
            mPhoneNumberView.requestFocus();
            return;
        }

        // The number and username are saved before the connectivity check, so they persist and
        // prefill the form even when the offline branch returns.
        mLenaliUserPreference.save("lena_phone_number", mPhoneNumber);
        mUsername = mInternationalFormatNumber.replace("+", "");
        mLenaliUserPreference.setUsername(mUsername);

        if (!LenaliUtils.isConnected(this)) {
            showSnackErrorMessage(R.string.internet_connection_not_available);
            return;
        }

        // Disable clicking next to prevent duplicates
        mNextFab.setEnabled(false);

        // Starting verification finishes this activity, so the disabled button is never re-enabled
        // here.
        startPhoneVerification();

    }


    /**
     * Does nothing while either the preference store or the country is null.
     */
    private void setCountryPreferences() {

        if (mLenaliUserPreference != null && mCountry != null) {
            mLenaliUserPreference.save("lena_country_zip", mCountry.zip);
            mLenaliUserPreference.save("lena_country_code", mCountry.code);
            mLenaliUserPreference.save("lena_country_name", mCountry.name);
        }

    }
    /**
     * Returns the device's line number only when READ_PHONE_STATE is already granted; otherwise it
     * asks for the permission and returns null at once without waiting for the answer, so the task
     * falls back to the network country.
     */
    private String tryToGetPhoneNumber() {

        TelephonyManager mTelephonyManager;
        String mInternationalFormatNumber = null;

        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // get device phone number
            mTelephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            mInternationalFormatNumber = mTelephonyManager.getLine1Number();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 0);
        }

        return mInternationalFormatNumber;

    }

    /**
     * Audio extras are added only when a local language is stored; the username travels in the
     * extras bundle, and finishing keeps Back from returning here.
     */
    public void startPhoneVerification() {
        final Intent intent =  new Intent(this,  NumberPhoneVerificationActivity.class);

        if (this.mLenaliUserPreference.has("lena_local_language") && this.mLenaliUserPreference.get("lena_local_language") != null){
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_enter_sms_code_");
        }

        Bundle mFragmentBundle = new Bundle();
        mFragmentBundle.putString("username", mUsername);
        intent.putExtras(mFragmentBundle);
        this.startActivity(intent);
        this.finish();
    }

    public void startAutoVerificationActivity() {
        final Intent intent =  new Intent(this,  NumberAutoVerificationActivity.class);

        if (this.mLenaliUserPreference.has("lena_local_language") && this.mLenaliUserPreference.get("lena_local_language") != null){
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_number_auto_verification_");
        }

        Bundle mFragmentBundle = new Bundle();
        mFragmentBundle.putString("username", mUsername);
        intent.putExtras(mFragmentBundle);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Shows the auto-verification hint as a toast, then opens the auto-verification screen with
     * the same username handoff.
     */
    public void startAutoVerification() {
        this.showToast(this.getResources().getString(R.string.setup_auto_number_verification_hint));
        this.startAutoVerificationActivity();
    }


    @Override
    public void onBackPressed() {
        // Back always returns to language selection instead of the previous activity, and this
        // screen is finished.
        this.startActivity(new Intent(this, LanguageSelectionActivity.class));
        this.finish();
    }

    /**
     * Represents an asynchronous get data task used to determine value of country code
     * and other registration form values.
     */


    public class AutoPopulateTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;

        AutoPopulateTask(Context context) {
            mContext = context;
        }

        /**
         * Runs on a worker thread and writes mCountry, mInternationalFormatNumber and mUsername,
         * which onPostExecute then reads on the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            int mLenaliCountryCode = -1;
            String mLenaliCountryName = null;
            String mLenaliCountryZip;
            String mLenaliPhoneNumber;

            // The code defaults to -1, so a missing or unset value fails the later check of
            // greater than zero and forces detection.
            if (mLenaliUserPreference.has("lena_country_code") && mLenaliUserPreference.get("lena_country_code") != null) {
                mLenaliCountryCode = mLenaliUserPreference.get("lena_country_code", -1);
            }
            if(mLenaliUserPreference.has("lena_country_code")) {
                mLenaliCountryName = (String) mLenaliUserPreference.get("lena_country_name");
            }
            mLenaliCountryZip = (String) mLenaliUserPreference.get("lena_country_zip");
            mLenaliPhoneNumber  = (String) mLenaliUserPreference.get("lena_phone_number");
            mUsername = mLenaliUserPreference.getUsername();

            /*
            * check if country data and phone number are configured and use them as default
            * or populate phone number and country data based on country sim and network
            *
             */
            if (mUsername == null || mLenaliPhoneNumber == null || mLenaliCountryName == null || mLenaliCountryZip == null || mLenaliCountryCode <= 0) {

                // Any missing stored value sends the task to detection instead of the saved data.
                mInternationalFormatNumber = tryToGetPhoneNumber();

                String mCountryCode;
                if (mInternationalFormatNumber != null) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // With an empty default region the number must start with "+"; otherwise
                        // parse throws and the catch falls back to the network country.
                        PhoneNumber phonenumber = phoneUtil.parse(mInternationalFormatNumber, "");
                        // The number's region is matched at the end of each country_codes_array
                        // entry, as in the fallback branches, since several countries share a dial
                        // code; without a region, the dial code (marked by the trailing comma) is
                        // matched at the start of the entry.
                        String mRegion = phoneUtil.getRegionCodeForNumber(phonenumber);
                        mCountryCode = mRegion != null ? mRegion : phonenumber.getCountryCode() + ",";
                    } catch (NumberParseException e) {
                        // Clearing the number stops populateAutoComplete from prefilling an
                        // unparseable value.
                        mInternationalFormatNumber = null;
                        mCountryCode = LenaliUtils.getUserCountryNetworkFirst(NumberVerificationActivity.this).toUpperCase(Locale.ROOT);
                    }
                } else {
                    mCountryCode = LenaliUtils.getUserCountryNetworkFirst(NumberVerificationActivity.this).toUpperCase(Locale.ROOT);
                }

                // Kept when no entry matches. For example, region "GH" matches an entry ending
                // ",GH", while "233," matches an entry starting "233,"; the first match wins.
                int mCountryIndex = 135; // fallback country index
                for (int i = 0; i < mCountries.length; i++) {
                    if (mCountryCode.endsWith(",") ? mCountries[i].startsWith(mCountryCode) : mCountries[i].endsWith("," + mCountryCode)) {
                        mCountryIndex = i;
                        break;
                    }
                }

                mCountry = CountryContent.ITEMS.get(mCountryIndex);

                setCountryPreferences();

            } else { //User data was initialized on previous runs, in that case use it as default inputs

                // The stored username is the number without "+", so adding it back restores the
                // international form for prefilling.
                mInternationalFormatNumber = "+" + mUsername;
                int resId = getResources().getIdentifier("drawable/" + mLenaliCountryZip, "drawable", getPackageName());
                mCountry = new CountryContent.Country(mLenaliCountryCode,  mLenaliCountryZip, mLenaliCountryName, resId);

            }


            try {
                // keep the progress visible briefly
                Thread.sleep(1250);
            } catch (InterruptedException e) {
                // An interrupted pause still reports success, so the form is populated regardless.
                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets attemptLogin accept submissions again.
            mAutoPopulateTask = null;
            stopProgress();
            mTopHint.setText(R.string.setup_country_number_hint);
            if (success) {
                populateAutoComplete();
                // Only after the views hold the detected values does control return to the
                // wizard's autoStartImpl.
                autoStartImpl();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also re-enables submission but leaves the views unpopulated, so
            // mCountry may remain null.
            mAutoPopulateTask = null;
            stopProgress();
        }
    }
}
