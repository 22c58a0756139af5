/*
 * Runs the SMS-code step of a setup wizard. On creation it builds the phone number by putting "+"
 * before the stored username, and if no Firebase user is signed in it asks Firebase phone auth to
 * send a code and starts a 33-second countdown. The Firebase callbacks (instant verification,
 * failure, code sent) and the sign-in result each pass through updateUI. That method is a state
 * switch that enables or disables the code field, next button and resend/call buttons, hides the
 * timer, and clears sign-in preference flags. The verification id and resend token from onCodeSent
 * are kept in fields and saved across recreation, so a typed code or a resend can reuse them. On
 * sign-in success the account migration runs and then the profile step opens; pressing back twice
 * within two seconds returns to number entry.
 */
package ml.lenali.kunko.user.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.firebase.digitsmigrationhelpers.AuthMigrator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaTimer;

/**
 * Verifies the user's phone number with Firebase Authentication.
 */
public class NumberPhoneVerificationActivity extends BaseWizardActivity
        implements LenaPlayer.LenaPlayerListener, LenaTimer.LenaTimerListener, View.OnClickListener {

    private static final String TAG = "NumberPhoneVerify";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState, so
     * verification can continue after the activity is recreated.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";
    private static final String KEY_VERIFICATION_ID = "key_verification_id";
    private static final String KEY_RESEND_TOKEN = "key_resend_token";

    /**
     * States passed to updateUI; each one chooses which views are enabled, which messages appear
     * and whether the timer is cancelled.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_VERIFY_SUCCESS = 4;
    private static final int STATE_SIGNIN_FAILED = 5;
    private static final int STATE_SIGNIN_SUCCESS = 6;
    private static final int STATE_CODE_TIMEOUT = 7;

    // phone auth fields
    private AppCompatEditText mVerificationField;

    private String mUsername;
    private AlphaAnimation mButtonClick = new AlphaAnimation(1F, 0.8F);

    /**
     * Set true near the end of onCreate and cleared at the end of every onStart, so only the
     * onStart right after onCreate skips its re-check; onCreate has already handled that launch.
     */
    protected boolean mIsFirstStart;

    private boolean mIsVerificationStarted;

    /**
     * Countdown length in milliseconds: 33000 gives 33 seconds. This is shorter than the 60-second
     * timeout given to verifyPhoneNumber, and when it runs out onTimerFinished moves the screen to
     * STATE_CODE_TIMEOUT.
     */
    private static final int VERIFICATION_MAX_PROGRESS_SHOW_TIME = 33000;

    private FirebaseAuth mAuth;

    // phone auth fields
    private String mVerificationId;

    /**
     * Token delivered by onCodeSent and handed to resendVerificationCode so Firebase treats the
     * request as a resend; it stays null until the first code is sent.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    private AppCompatButton mResendButton;
    private AppCompatButton mCallButton;

    /**
     * True from each verification or resend request until a callback or the timer ends it; it is
     * saved in the Bundle, and onStart uses it to decide whether to restart verification.
     */
    private boolean mVerificationInProgress = false;

    /**
     * Created in onCreate before any request is made, since both the start and the resend paths
     * pass it to Firebase.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * "+" followed by the stored username; for example, username "15551234" gives "+15551234".
     */
    private String mInternationalFormatNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore instance state
        if (savedInstanceState != null) {
            // Restored here so that the verification id, resend token and in-progress flag are
            // known before verification is started again in onCreate.
            onRestoreInstanceState(savedInstanceState);
        }

        // The verification layout is added into the inherited main form before setupUI runs,
        // because setupUI finds verification_code, button_resend and button_call by id inside it.
        mMainForm = (LinearLayout) findViewById(R.id.main_form);

        LinearLayout inflated = (LinearLayout) View.inflate(this, R.layout.content_number_phone_verification, null);
        mMainForm.addView(inflated);
        setupUI();

        mUsername = mLenaliUserPreference.getUsername();
        mInternationalFormatNumber = "+" + mUsername;

        mNextFab.setVisibility(View.VISIBLE);
        if (mTopHint != null) {
            mTopHint.setText(R.string.setup_sms_code_verification_hint);
        }

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Auto-retrieval or instant verification ended the request, so the flag is cleared
                // and onStart will not restart verification.
                mVerificationInProgress = false;

                // Update the UI and attempt sign in with the phone credential
                updateUI(STATE_VERIFY_SUCCESS, credential);
                // The UI first moves to STATE_VERIFY_SUCCESS, which fills the code field from the
                // credential; the sign-in result then drives the next state change.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                mVerificationInProgress = false;

                // An invalid number only shows a message. Exceeding the quota also sends the user
                // back to number entry, which finishes this activity. Any other exception gets
                // only the generic failed state.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    showSnackErrorMessage(
                            LenaliApplication.getInstance().getApplicationContext().getResources().getString(R.string.setup_sms_code_invalid_number));
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    showSnackErrorMessage(LenaliApplication.getInstance().getApplicationContext()
                            .getResources().getString(R.string.setup_sms_code_quota_exceeded));
                    startNumberVerificationActivity();
                }
                // Runs for every kind of failure: it enables the resend button and code field,
                // shows the failure hint and stops the countdown.
                updateUI(STATE_VERIFY_FAILED);
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // Kept so that verifyPhoneNumber can build a credential from a typed code; each
                // later onCodeSent replaces both the id and the token.
                mVerificationId = verificationId;
                mResendToken = token;


                updateUI(STATE_CODE_SENT);
            }
        };
        // Set here so the onStart that follows this onCreate does not start a second verification.
        mIsFirstStart = true;

        // A user who is already signed in skips the SMS and goes straight to the success state,
        // which migrates the account and moves on.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            updateUI(STATE_INITIALIZED);
            if (validatePhoneNumber()) {
                startPhoneNumberVerification(mInternationalFormatNumber);
            }
        } else {
            updateUI(STATE_SIGNIN_SUCCESS, currentUser);
        }
    }

    @Override
    public void setupUI() {
        super.setupUI();
        // Assign fields
        mVerificationField = (AppCompatEditText) findViewById(R.id.verification_code);

        // Assign click listener
        if (mVerificationField != null) {
            // Enter or the IME Done action submits the code through verifyPhoneNumber; returning
            // false lets the default handling of the action still run.
            mVerificationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        verifyPhoneNumber();
                    }
                    return false;
                }
            });
        }
        // Action buttons
        mResendButton = (AppCompatButton) findViewById(R.id.button_resend);
        mCallButton = (AppCompatButton) findViewById(R.id.button_call);
        if (mNextFab != null) {
            mNextFab.setOnClickListener(this);
        }
        if (mResendButton != null) {
            mResendButton.setOnClickListener(this);
        }
        if (mResendButton != null) {
            mCallButton.setOnClickListener(this);
        }
        // Icons are placed on the right-hand side of the resend and call buttons.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_chat_white_18dp);
        if (mResendButton != null) {
            mResendButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        drawable = ContextCompat.getDrawable(this, R.drawable.ic_call_white_18dp);
        if (mCallButton != null) {
            mCallButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    /**
     * Enables each view and gives buttons the primary background, while other views keep their own
     * backgrounds; every argument must be non-null, since setEnabled is called on each.
     */
    private void enableViews(View... views) {
        for (View v : views) {
            v.setEnabled(true);
            if (v instanceof AppCompatButton) {
                v.setBackgroundResource(R.color.colorPrimary);
            }
        }
    }

    /**
     * The reverse of enableViews: each view is disabled and buttons get the lighter primary
     * colour, so disabled buttons look faded.
     */
    private void disableViews(View... views) {
        for (View v : views) {
            v.setEnabled(false);
            if (v instanceof AppCompatButton) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On later starts, such as returning from the background, sign-in is checked again. A
        // signed-in user goes to the success state; otherwise verification restarts only if a
        // request was still in progress.
        if (!mIsFirstStart) {
            // Check if user is signed in (non-null) and update UI accordingly.
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser == null) {
                if (mVerificationInProgress && validatePhoneNumber()) {
                    startPhoneNumberVerification(mInternationalFormatNumber);
                }
            } else {
                updateUI(STATE_SIGNIN_SUCCESS, currentUser);
            }
        }
        mIsFirstStart = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null verification id or token is stored as null and comes back as null when restored.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
        outState.putString(KEY_VERIFICATION_ID, mVerificationId);
        outState.putParcelable(KEY_RESEND_TOKEN, mResendToken);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean gives false when the key is absent, so a Bundle without this entry counts as
        // no request in progress.
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
        mVerificationId = savedInstanceState.getString(KEY_VERIFICATION_ID);
        mResendToken = (PhoneAuthProvider.ForceResendingToken) savedInstanceState.getParcelable(KEY_RESEND_TOKEN);
    }

    /**
     * Only checks that the number is non-null and non-empty; it does not check the format.
     */
    private boolean validatePhoneNumber() {
        return !(mInternationalFormatNumber == null || mInternationalFormatNumber.isEmpty());
    }

    private void startPhoneNumberVerification(String phoneNumber) {
        // Asks Firebase to send an SMS to the number with a 60-second timeout; results arrive
        // through mCallbacks, scoped to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks);
        mVerificationInProgress = true;

        if (mVerificationField != null) {
            mVerificationField.setError(null);
        }

        // Start a new countdown timer
        cancelTimer();
        setupTimer(VERIFICATION_MAX_PROGRESS_SHOW_TIME);
        startTimer();
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Same as startPhoneNumberVerification but passes the resend token; mResendToken is still null
     * if no code has been sent yet.
     */
    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                token);
        mVerificationInProgress = true;

        if (mVerificationField != null) {
            mVerificationField.setError(null);
        }

        // Start a new countdown timer
        cancelTimer();
        setupTimer(VERIFICATION_MAX_PROGRESS_SHOW_TIME);
        startTimer();

    }

    /**
     * The result is delivered on this activity. Success moves to STATE_SIGNIN_SUCCESS with the
     * returned user; an invalid-credentials failure also marks the code field; every failure ends
     * in STATE_SIGNIN_FAILED.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            updateUI(STATE_SIGNIN_SUCCESS, user);
                        } else {
                            // Sign in failed, display a message and update the UI
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                mVerificationField.setError(ResourceUtils.getString(R.string.setup_sms_code_invalid_code));
                            }
                            // Update UI
                            updateUI(STATE_SIGNIN_FAILED);
                        }
                    }
                });
    }

    private void signOut() {
        mAuth.signOut();
        updateUI(STATE_INITIALIZED);
    }

    /**
     * Uses the current Firebase user, so the cleanup after the switch depends on the real sign-in
     * state.
     */
    private void updateUI(int uiState) {
        updateUI(uiState, mAuth.getCurrentUser(), null);
    }

    private void updateUI(FirebaseUser user) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user);
        } else {
            updateUI(STATE_INITIALIZED);
        }
    }

    private void updateUI(int uiState, FirebaseUser user) {
        updateUI(uiState, user, null);
    }

    /**
     * Passes a null user, so the cleanup after the switch always deletes the two sign-in flags,
     * for example after onVerificationCompleted.
     */
    private void updateUI(int uiState, PhoneAuthCredential cred) {
        updateUI(uiState, null, cred);
    }

    /**
     * Each case sets view states for one screen state. After the switch, a null user deletes the
     * two sign-in preference flags whatever the state; an unknown state runs only that check.
     */
    private void updateUI(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
        switch (uiState) {
            case STATE_INITIALIZED:
                // Initialized state, disable all inputs and clear the code field
                disableViews(mNextFab, mResendButton, mCallButton, mVerificationField);
                // States that touch mVerificationField require it to be non-null; here it is
                // cleared of both text and error.
                mVerificationField.setText(null);
                mVerificationField.setError(null);

                if (mTopHint != null) {
                    mTopHint.setText(R.string.setup_sms_code_verification_hint);
                }

                cancelTimer();

                mLenaliUserPreference.delete("lena_face_signed_in");
                mLenaliUserPreference.delete("lena_face_logged_in");
                break;
            case STATE_CODE_SENT:
                // Code sent state, enable the verification field
                enableViews(mNextFab, mVerificationField);
                // Resend and call stay disabled while the code is fresh; the failure and timeout
                // states enable resend again.
                disableViews(mResendButton, mCallButton);

                showToast(ResourceUtils.getString(R.string.setup_sms_code_sent));
                break;
            case STATE_VERIFY_FAILED:
                // Verification has failed, allow entering a code or resending it
                enableViews(mNextFab, mResendButton, mVerificationField);
                disableViews(mCallButton);


                if (mTopHint != null) {
                    mTopHint.setText(R.string.number_verification_failed);
                }
                showSnackErrorMessage(R.string.number_verification_failed);

                cancelTimer();

                break;
            case STATE_VERIFY_SUCCESS:
                // Verification has succeeded, proceed to firebase sign in
                enableViews(mNextFab);
                disableViews(mResendButton, mCallButton, mVerificationField);

                if (mTopHint != null) {
                    // The literal "%s" in the resource text is replaced with the number, so "%s
                    // verified" becomes "+15551234 verified".
                    mTopHint.setText(getResources().getString(R.string.number_verification_ok).replace("%s", mInternationalFormatNumber));
                }
                cancelTimer();

                // Set the verification text based on the credential
                if (cred != null) {
                    if (cred.getSmsCode() != null) {
                        mVerificationField.setText(cred.getSmsCode());
                    } else {
                        mVerificationField.setText(R.string.setup_sms_instant_validation);
                    }
                }
                break;
            case STATE_SIGNIN_FAILED:
                // Sign-in failed, allow entering a code or resending it
                enableViews(mNextFab, mResendButton, mVerificationField);
                disableViews(mCallButton);

                showSnackErrorMessage(R.string.setup_sms_code_invalid_code);

                cancelTimer();

                // The inherited player is torn down once sign-in has ended, whether it failed or
                // succeeded.
                if (mLenaPlayerFab != null) {
                    mLenaPlayerFab.teardown();
                }

                mLenaliUserPreference.delete("lena_face_signed_in");
                mLenaliUserPreference.delete("lena_face_logged_in");
                break;
            case STATE_SIGNIN_SUCCESS:
                // Signed in, migrate the account and continue to the profile step
                disableViews(mNextFab, mResendButton, mCallButton, mVerificationField);
                mVerificationField.setError(null);


                if (mTopHint != null) {
                    mTopHint.setText(getResources().getString(R.string.number_verification_ok).replace("%s", mInternationalFormatNumber));
                }
                showToast(getResources().getString(R.string.number_verification_ok).replace("%s", mInternationalFormatNumber));
                cancelTimer();

                if (mLenaPlayerFab != null) {
                    mLenaPlayerFab.teardown();
                }

                // Runs the account migration and then opens the profile step whatever the outcome;
                // startLoginProfileActivity finishes this activity.
                AuthMigrator.getInstance().migrate(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                startLoginProfileActivity();
                            } else {
                                startLoginProfileActivity();
                            }
                        } else {
                            startLoginProfileActivity();
                        }
                    }
                });
                break;
            // Reached from onTimerFinished; it leaves the code field usable and enables resend
            // after the countdown runs out.
            case STATE_CODE_TIMEOUT:
                // Timer expired, allow entering a code or resending it
                enableViews(mNextFab, mResendButton, mVerificationField);
                disableViews(mCallButton);
                break;
        }

        // Only the overloads that pass a non-null user, or the current user when one is signed in,
        // keep the flags.
        if (user == null) {
            // Signed out
            mLenaliUserPreference.delete("lena_face_signed_in");
            mLenaliUserPreference.delete("lena_face_logged_in");
        }
    }

    @Override
    public void onClick(View v) {
        // Resend plays the short alpha animation and resends with the stored token; the main fab
        // submits the typed code.
        switch (v.getId()) {
            case R.id.button_resend:
                v.startAnimation(mButtonClick);
                resendVerificationCode(mInternationalFormatNumber, mResendToken);
                break;
            case R.id.main_fab:
                verifyPhoneNumber();
                break;
        }
    }

    /**
     * Returns early when there is no field. An empty code sets an error on the field; a missing
     * verification id, as when no code was sent, shows a failure message. Otherwise it builds a
     * credential and signs in.
     */
    private void verifyPhoneNumber() {
        if (mVerificationField == null) {
            return;
        }
        String code = mVerificationField.getText().toString();
        if (TextUtils.isEmpty(code)) {
            mVerificationField.setError(ResourceUtils.getString(R.string.error_empty));
            return;
        }

        if (mVerificationId == null) {
            showSnackErrorMessage(R.string.number_verification_failed);
            return;
        }

        verifyPhoneNumberWithCode(mVerificationId, code);
    }

    /**
     * When a local language is stored, extras tell the next screen to play audio resources with
     * the given prefix; finish removes this screen from the back stack.
     */
    protected void startNumberVerificationActivity() {
        Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), NumberVerificationActivity.class);
        if ((String) mLenaliUserPreference.get("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(intent);

        finish();
    }

    /**
     * Finds the timer text and progress bar in the top card and shows the bar full at 100.
     */
    @Override
    protected void setupProgress() {
        mTopProgressTimerText = (AppCompatTextView) mTopCardView.findViewById(R.id.progress_timer_text);
        mTopProgressTimerText.setVisibility(View.VISIBLE);
        mProgressView = (ProgressBar) mTopCardView.findViewById(R.id.progress_timer);
        mProgressView.setProgress(100);
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showProgress(boolean show) {
        // Does nothing, so base-class progress calls leave the timer views under the control of
        // startTimer and cancelTimer.
        return;
    }

    @Override
    protected void autoStartImpl() {
        super.autoStartImpl();

        // Without a stored username there is no number to verify, so an error is reported through
        // handleError.
        if (mUsername == null) {
            handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
        }
    }

    /**
     * Same audio extras as startNumberVerificationActivity but with the profile title prefix;
     * finish stops the user returning to this step.
     */
    public void startLoginProfileActivity() {
        Intent intent = new Intent(this, LoginProfileActivity.class);
        if ((String) mLenaliUserPreference.get("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_profile_title_");
        }

        startActivity(intent);
        finish();
    }

    // Timer countdown
    @Override
    public void setupTimer(int milliseconds) {
        // Builds the inherited countdown over the given timer text and progress bar, with this
        // activity as listener for onTick and onTimerFinished.
        mCountDownTimer = LenaTimer.createTimer(milliseconds, mTopProgressTimerText, mProgressView, true, this);
    }

    @Override
    public void startTimer() {
        // After the base start, the bar is reset to full and both timer views are shown.
        super.startTimer();
        if (mTopProgressTimerText != null) {
            mTopProgressTimerText.setVisibility(View.VISIBLE);
        }
        if (mProgressView != null) {
            mProgressView.setProgress(100);
        }
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancelTimer() {
        // After the base cancel, the bar is emptied and both timer views are hidden.
        super.cancelTimer();
        if (mTopProgressTimerText != null) {
            mTopProgressTimerText.setVisibility(View.GONE);
        }
        if (mProgressView != null) {
            mProgressView.setProgress(0);
        }
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTick(CountDownTimer countDownTimer, long millisUntilFinished, boolean down, int progress, String duration) {
        // Only a guard for a finishing or destroyed activity; this method changes nothing on each
        // tick.
        if (this.isFinishing() || getSupportFragmentManager().isDestroyed()) {
            return;
        }
    }

    @Override
    public void onTimerFinished() {
        // Callbacks that arrive after the activity is finishing or its fragment manager is
        // destroyed are ignored, so no views are touched.
        if (this.isFinishing() || getSupportFragmentManager().isDestroyed()) {
            return;
        }

        // Hide the timer and let the user resend the code
        mVerificationInProgress = false;
        if (mTopProgressTimerText != null) {
            mTopProgressTimerText.setVisibility(View.GONE);
        }
        if (mProgressView != null) {
            mProgressView.setProgress(0);
        }
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        updateUI(STATE_CODE_TIMEOUT);
    }

    @Override
    public void stopProgress() {
    }

    @Override
    public void onBackPressed() {
        // The first press shows a warning and sets exit; a second press within 2000 ms returns to
        // number entry, and the posted Runnable resets exit after that delay.
        if (exit) {
            stopProgress();
            startNumberVerificationActivity();
        } else {
            showSnackErrorMessage(getResources().getString(R.string.press_back_again_back));
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 2000);
        }
    }
}
