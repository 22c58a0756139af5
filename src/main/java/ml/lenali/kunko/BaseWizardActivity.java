/*
 * Provides a base screen for wizard-style steps that swaps a form for a progress spinner while
 * work runs, and reports errors in a top hint card or a snackbar. Subclasses call setupUI to bind
 * the views, then startProgress to show the spinner and arm a countdown. stopProgress or
 * handleError hide the spinner again; if the countdown ends first, onTimerFinished reports the
 * stored timeout message. When mIsFirstPlayStart is set, each resume runs an AutoPlayStartTask
 * that shows progress, waits about a second off the main thread, then hides it and clicks the
 * player button. The timer, progress views and error message id are shared fields, so these calls
 * must come after setupUI.
 */
package ml.lenali.kunko;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.kunko.user.account.LanguageSelectionActivity;
import ml.lenali.kunko.user.account.NumberAutoVerificationActivity;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaTimer;

public abstract class BaseWizardActivity extends BaseCompatActivity
        implements
        LenaTimer.LenaTimerListener,
        LenaPlayer.LenaPlayerListener {
    protected static final String TAG = BaseWizardActivity.class.getSimpleName();
    protected static final int MAX_PROGRESS_SHOW_TIME = 150000;
    protected CardView mTopCardView;
    protected LinearLayout mFormView;
    protected LinearLayout mMainForm;
    protected ProgressBar mProgressView;
    protected AppCompatImageView mPin;
    protected AppCompatTextView mTopHint;
    protected AppCompatTextView mTopProgressTimerText;
    protected FloatingActionButton mNextFab;
    protected LenaPlayer mLenaPlayer;
    /**
     * Points at this activity once setupUI has run, so the empty player callbacks below are the
     * defaults unless a subclass replaces them.
     */
    protected LenaPlayer.LenaPlayerListener mLenaPlayerListener;
    /**
     * String resource id shown when the countdown finishes; onCreate sets a generic failure
     * message and startProgress replaces it for each operation.
     */
    protected int mTimeoutErrorMessage;
    /**
     * Null until setupTimer runs; startTimer and cancelTimer do nothing while it is null, so
     * showProgress alone never arms a timeout.
     */
    protected CountDownTimer mCountDownTimer;

    public void startTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    public void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A hook that subclasses can override to inflate their own layout; setupUI and
        // showProgress expect the ids top_card, content_form and main_fab to exist in it.
        setContentView();
        mTimeoutErrorMessage = R.string.com_parse_ui_signup_failed_unknown_toast;
    }

    public void setContentView() {
        setContentView(R.layout.activity_base_wizard);
    }

    @Override
    public void setupUI() {
        super.setupUI();
        mLenaPlayerListener = this;

        // The hint and pin are looked up inside the card rather than the whole activity;
        // setupProgress dereferences mTopCardView directly, so the layout needs a top_card.
        mTopCardView = (CardView) findViewById(R.id.top_card);
        if (mTopCardView != null) {
            mTopHint = (AppCompatTextView) mTopCardView.findViewById(R.id.hint);
            mPin = (AppCompatImageView) mTopCardView.findViewById(R.id.pin);
        }
        setupProgress();
        mFormView = (LinearLayout) this.findViewById(R.id.content_form);
        mNextFab = (FloatingActionButton) this.findViewById(R.id.main_fab);
    }

    public void resumePlayer() {
        // Shows the spinner first so the form stays hidden during the one-second delay;
        // onPostExecute hides it and calls autoStartImpl. The thread pool executor keeps this task
        // from waiting behind other AsyncTasks on the default serial executor.
        if (mIsFirstPlayStart) {
            showProgress(true);
            mAutoPlayStartTask = new AutoPlayStartTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAutoPlayStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAutoPlayStartTask.execute();
            }
        } else if (mPlayerFab != null){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //start to play when user in activity
        resumePlayer();

        // Checked on every resume, after the auto-play task has been launched; the warning is only
        // a snackbar and does not stop the flow.
        if (!LenaliUtils.isConnected(this)) {
            showSnackErrorMessage(R.string.internet_connection_not_available);
        }
    }

    protected void autoStartImpl() {
        // Simulates a tap on the player button, so that button's own click handler does the actual
        // work; nothing happens if no player button is set.
        if (mPlayerFab != null) {
            mPlayerFab.performClick();
        }
    }

    //waiting progress
    protected void setupProgress() {
        mProgressView = (ProgressBar) mTopCardView.findViewById(R.id.progress_infinite);
    }

    @Override
    public void onTimerFinished() {
        // Runs only if the countdown from setupTimer ends before stopProgress or handleError
        // cancels it, and reports the message stored by the last startProgress.
        handleError(mTimeoutErrorMessage);
    }

    public void setupTimer(int maxTime) {
        mCountDownTimer = LenaTimer.createTimer(maxTime, null, null, true, this);;
    }

    public void startProgress(int maxTime, int error) {
        mTimeoutErrorMessage = error;
        // Cancel before setupTimer overwrites the field; otherwise the old timer could no longer
        // be reached and would later fire onTimerFinished with the new message. The new timer
        // starts only when showProgress(true) runs on the UI thread.
        cancelTimer();
        setupTimer(maxTime);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    public void stopProgress() {
        // Posted to the UI thread so background callbacks can call it; hiding the progress also
        // cancels the countdown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    /**
     * Example: after startProgress(maxTime, R.string.x), a failure callback calling handleError(e)
     * hides the spinner, cancels the timer through showProgress(false) and shows e in a snackbar,
     * so onTimerFinished will not fire later.
     */
    public void handleError(final int error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showSnackErrorMessage(error);
            }
        });

    }

    /**
     * Shows the progress UI and hides the form.
     */
    protected void showProgress(final boolean show) {
        // Showing hides the Next button and arms the countdown. Hiding cancels the countdown and
        // shows the button again, except on NumberAutoVerificationActivity and
        // LanguageSelectionActivity, which keep it hidden.
        if (show) {
            if (mNextFab != null) {
                mNextFab.hide();
            }
            startTimer();
        } else {
            if (mNextFab != null) {
                if (!(this instanceof NumberAutoVerificationActivity) && !
                (this instanceof LanguageSelectionActivity)) {
                    mNextFab.show();
                }
            }
            cancelTimer();
        }

        if (mTopHint != null) {
            // The hint colour is reset to the primary colour on every call, which clears the red
            // that showError sets.
            mTopHint.setTextColor(ContextCompat.getColor(this, getPrimaryColorId()));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            if (mPin != null) {
                mPin.setVisibility(View.GONE);
            }
            // Visibility is set both immediately and again when the fade ends; the pin stays
            // hidden whether progress is shown or not.
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    if (mPin != null) {
                        mPin.setVisibility(View.GONE);
                    }
                }
            });

            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            if (mPin != null) {
                mPin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike handleError, this puts the message in the top hint in red and brings back the form
     * and pin; it does not touch the countdown or the Next button, so a running countdown keeps
     * going.
     */
    protected void showError(final int error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            if (mPin != null) {
                mPin.setVisibility(View.VISIBLE);
            }
            mFormView.setVisibility(View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(View.VISIBLE);
                    if (mPin != null) {
                        mPin.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
            if (mTopHint != null) {
                mTopHint.setText(error);
            }
            if (mTopHint != null) {
                mTopHint.setTextColor(Color.RED);
            }

            if (mProgressView != null) {
                mProgressView.animate().setDuration(shortAnimTime).alpha(0).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mProgressView.setVisibility(View.GONE);
                                if (mTopHint != null) {
                                    mTopHint.setText(error);
                                }
                                if (mTopHint != null) {
                                    mTopHint.setTextColor(Color.RED);
                                }
                            }
                        });
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
            mFormView.setVisibility(View.VISIBLE);
            if (mTopHint != null) {
                mTopHint.setText(error);
            }
            if (mTopHint != null) {
                mTopHint.setTextColor(Color.RED);
            }
            if (mPin != null) {
                mPin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades the form to full opacity over shortAnimTime and only then sets the form and pin to
     * GONE; on older versions it hides them at once.
     */
    public void hideFormView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(View.GONE);
                    if (mPin != null) {
                        mPin.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mFormView.setVisibility(View.GONE);
            if (mPin != null) {
                mPin.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // mBackRequested lets a subclass use normal back navigation. Otherwise a first press shows
        // a hint and sets exit for 2000 ms, and a second press within that window finishes the
        // activity. Example: presses at 0 s and 1.5 s finish it; presses at 0 s and 2.5 s show the
        // hint twice.
        if (mBackRequested) {
            super.onBackPressed();
        } else {
            if (exit) {
                finish();
            } else {
                showSnackErrorMessage(getResources().getString(R.string.press_back_again_exit));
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

    /**
     * Player callbacks are empty hooks; subclasses override the ones they need.
     */
    @Override
    public void onSetup(LenaPlayer lenaPlayer, Object src, FloatingActionButton startPlayStopFab,
                        AppCompatTextView fsTitleTextView, AppCompatTextView
                                fsProgressTextView, ProgressBar progressBar) {

    }

    @Override
    public void onPlay(LenaPlayer lenaPlayer, Object src, FloatingActionButton
            startPlayStopFab, AppCompatTextView fsTitleTextView, AppCompatTextView
            fsProgressTextView, ProgressBar progressBar) {

    }

    @Override
    public void onPause(LenaPlayer lenaPlayer, Object src, FloatingActionButton
            startPlayStopFab, AppCompatTextView fsTitleTextView, AppCompatTextView
            fsProgressTextView, ProgressBar progressBar) {

    }

    @Override
    public void onStop(LenaPlayer lenaPlayer, Object src, FloatingActionButton startPlayStopFab,
                       AppCompatTextView fsTitleTextView, AppCompatTextView
                               fsProgressTextView, ProgressBar progressBar) {

    }

    /**
     * Subclasses override this to tint the top hint with their own colour during showProgress.
     */
    public int getPrimaryColorId() {
        return R.color.colorPrimary;
    }

    protected AutoPlayStartTask mAutoPlayStartTask;

    /**
     * Timer ticks are ignored here; only onTimerFinished acts on the countdown.
     */
    @Override
    public void onTick(CountDownTimer countDownTimer, long millis, boolean down, int
    progress, String duration) {

    }

    /**
     * Its only work off the main thread is a one-second sleep; doInBackground returns true on
     * every path, and onPostExecute does not read the result.
     */
    public class AutoPlayStartTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        public AutoPlayStartTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Short delay before the auto start.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the field first so a later resumePlayer creates a fresh task, then hides the
            // spinner before clicking the player button.
            mAutoPlayStartTask = null;
            stopProgress();
            autoStartImpl();
        }

        @Override
        protected void onCancelled() {
            // On cancellation the spinner is hidden, but autoStartImpl is not called.
            mAutoPlayStartTask = null;
            stopProgress();
        }
    }
}
