/*
 * Runs the automatic phone number verification step of the wizard. At creation it builds the
 * international number from the stored username and hides the next button. autoStartImpl then
 * starts an 18-second countdown on the top card. When the countdown ends, onTimerFinished shows
 * the SMS hint, stops progress and closes the screen. Pressing back twice within two seconds
 * returns to NumberVerificationActivity.
 */
package ml.lenali.kunko.user.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.R;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaTimer;

public class NumberAutoVerificationActivity extends BaseWizardActivity implements LenaPlayer.LenaPlayerListener, LenaTimer.LenaTimerListener {
    private static final String TAG = NumberAutoVerificationActivity.class.getSimpleName();
    /**
     * Countdown length in milliseconds (18 s), passed to startProgress.
     */
    private static final int AUTO_VERIFICATION_MAX_PROGRESS_SHOW_TIME = 18000;
    private String mInternationalFormatNumber;
    private boolean mIsVerificationStarted;
    private final String VERIFICATION_APPLICATION_KEY = "YOUR_VERIFICATION_APPLICATION_KEY";
    private String mUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainForm = (LinearLayout)findViewById(R.id.main_form);
        LinearLayout inflated = (LinearLayout) View
                .inflate(this, R.layout.content_number_auto_verification, null);
        mMainForm.addView(inflated);
        setupUI();

        mUsername = mLenaliUserPreference.getUsername();
        // The username is expected to hold the number with its country code; "12345" becomes
        // "+12345".
        mInternationalFormatNumber = "+" + mUsername;

        // Hide next floating action button
        mNextFab.setVisibility(View.GONE);

        // Set hint to auto verification hint message
        if(mTopHint != null) {
            mTopHint.setText(R.string.setup_auto_number_verification_hint);
        }
    }

    protected void startNumberVerificationActivity() {
        Intent numberVerificationIntent = new Intent(NumberAutoVerificationActivity.this, NumberVerificationActivity.class);
        // The audio extras are added only when a local language has been saved.
        if ((String) mLenaliUserPreference.get("lena_local_language") != null) {
            numberVerificationIntent.putExtra("audio_type", "resource");
            numberVerificationIntent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(numberVerificationIntent);
        finish();
    }

    @Override
    protected void setupProgress() {
        // The timer views live in the top card; the bar starts full at 100.
        mTopProgressTimerText = (AppCompatTextView) mTopCardView.findViewById(R.id.progress_timer_text);
        mTopProgressTimerText.setVisibility(View.VISIBLE);
        mProgressView = (ProgressBar) mTopCardView.findViewById(R.id.progress_timer);

        // Set progress to 100%
        mProgressView.setProgress(100);
    }

    @Override
    protected void autoStartImpl() {
        super.autoStartImpl();

        // A missing username cannot be verified, so an error is shown and no countdown starts.
        if(mUsername != null) {
            createVerification("+" + mUsername);
        } else {
            handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
        }
    }
    @Override
    public void setupTimer(int interval) {
        // LenaTimer drives the timer text and progress bar, and calls back onTick and
        // onTimerFinished on this activity.
        mCountDownTimer = LenaTimer.createTimer(interval, mTopProgressTimerText, mProgressView, true, this);
    }
    @Override
    public void onTick(CountDownTimer countDownTimer, long millisUntilFinished, boolean down, int progress, String duration) {
        if(!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
        }
    }
    @Override
    public void onTimerFinished() {
        // Skips the SMS step once the activity is closing or its fragment manager is destroyed.
        if(isFinishing() || getSupportFragmentManager().isDestroyed()) {
            return;
        }

        // Start manual verification, user miss auto verification
        startSMSVerification();
    }
    private void createVerification(String countryAndNumberIsoFormat) {
        // Resets the hint colour and text, then starts the countdown with the failure message to
        // use.
        mTopHint.setTextColor(ContextCompat.getColor(NumberAutoVerificationActivity.this, R.color.colorPrimary));
        mTopHint.setText(R.string.setup_auto_number_verification_hint);

        startProgress(AUTO_VERIFICATION_MAX_PROGRESS_SHOW_TIME, R.string.auto_number_verification_failed);
    }

    public synchronized void startSMSVerification() {
        // Shows the SMS hint and stops the progress before closing.
        showToast(getResources().getString(R.string.setup_sms_number_verification_hint));

        stopProgress();

        finish();
    }
    @Override
    public void onBackPressed() {
        // Double-press guard: the first press shows a warning and sets exit for 2000 ms. A second
        // press within that window stops progress and returns to number verification.
        if(exit) {
            stopProgress();

            // Go back to the number verification screen
            startNumberVerificationActivity();
        } else {
            showSnackErrorMessage(getResources().getString(R.string.press_back_again_back));
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 2 * 1000);
        }

    }
}
