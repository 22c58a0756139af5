/*
 * Shows a language notice step inside the wizard layout and then moves on to number verification.
 * The next step can be triggered in three ways: the next button, a Startable reporting that its
 * start completed, or a Startable reporting that it stopped. All three call
 * startNumberVerificationActivity, which uses a flag so that only the first trigger starts the
 * next screen and finishes this one. A back press returns to language selection instead of the
 * previous back-stack entry.
 */
package ml.lenali.kunko.user.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.R;
import ml.lenali.lenaplayer.Startable;

public class LanguageNoticeActivity extends BaseWizardActivity {

    private static final String TAG = LanguageNoticeActivity.class.getSimpleName();

    /**
     * Reset in onCreate and set once the next activity is launched, so that several triggers
     * firing together start it only once.
     */
    private boolean mIsNextActivitySarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notice content is inflated into the main form that the wizard base layout provides.
        mMainForm = (LinearLayout) findViewById(R.id.main_form);
        LinearLayout content = (LinearLayout) View.inflate(this, R.layout.content_language_notice, null);
        mMainForm.addView(content);

        setupUI();

        // Next activity status
        mIsNextActivitySarted = false;

        // FAB
        if (mNextFab != null) {
            mNextFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button stops repeated taps while the launch is under way.
                    mNextFab.setEnabled(false);
                    startNumberVerificationActivity();
                }
            });

            mNextFab.setVisibility(View.VISIBLE);
        }

        if (mTopHint != null)
            mTopHint.setText(R.string.setup_language_notice_hint);
    }

    protected void startNumberVerificationActivity() {
        if (!mIsNextActivitySarted) {
            mIsNextActivitySarted = true;
            Intent intent = new Intent(this, NumberVerificationActivity.class);

            // Current local language
            String lang = null;

            // Checked with has before get; only whether a value exists decides the audio extras.
            if (mLenaliUserPreference.has("lena_local_language")) {
                lang = (String) mLenaliUserPreference.get("lena_local_language");
            }

            // Checks whether the locale language is set
            if (lang != null) {
                intent.putExtra("audio_type", "resource");
                intent.putExtra("audio_resource_prefix", "setup_country_flag_");
            }

            startActivity(intent);
            // Finishing removes this step from the back stack, so going back from number
            // verification does not return here.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Starts language selection explicitly and finishes, rather than relying on the back
        // stack.
        startActivity(new Intent(this, LanguageSelectionActivity.class));
        finish();
    }

    @Override
    public void onStartCompleted(Startable startable, Object result) {
        super.onStartCompleted(startable, result);
        // When a Startable reports that its start completed, the wizard advances without waiting
        // for the button.
        startNumberVerificationActivity();
    }

    @Override
    public void onStop(Startable startable, Object result) {
        super.onStop(startable, result);
        // A stop report advances too, so either callback can move the wizard on; the flag keeps
        // this from happening twice.
        startNumberVerificationActivity();
    }
}
