/*
 * Provides a container view that finds a floating action button and two progress bars in its
 * layout. It switches between them as a task moves through setup, start, stop and teardown. It
 * receives those stages as listener callbacks and gets ticks from a LenaTimer count-up timer,
 * which it builds, starts and cancels; each tick fills the bar and the timer text. Its setup,
 * start, pause, stop and teardown methods only store or ignore their arguments, leaving the work
 * to subclasses that own the task. Views are bound either by the child checks in onLayout or by
 * initUI with explicit views.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ProgressFab extends FrameLayout implements StartableListener, LenaTimer.LenaTimerFullListener {

    protected static final String TAG = "ProgressFab";

    protected FloatingActionButton mFab;
    protected ProgressBar mInfiniteProgressBar;
    protected ProgressBar mProgressBar;
    /**
     * Bar maximum. LenaTimer reports percents, so 100 lets tick values go straight into the bar.
     */
    protected int mMaxProgress = 100;

    protected AppCompatTextView mTimerText;
    protected AppCompatTextView mDurationText;

    protected Object mResource;
    protected boolean mAutoStart;
    /**
     * Null when no timer was built or after cancelTimer; startTimer and cancelTimer both check for
     * this.
     */
    protected CountDownTimer mCountDownTimer;
    protected StartableListener mStartableListener;

    /**
     * Set by subclasses from the setup result; this class never reads it.
     */
    protected int mDuration;

    public StartableListener getStartableListener() {
        return mStartableListener;
    }

    public FloatingActionButton getFab() {
        return mFab;
    }

    public ProgressBar getInfiniteProgressBar() {
        return mInfiniteProgressBar;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public ProgressFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout pass, so the fields are re-bound each time and replace views given
        // to initUI. At least three children are needed, each a LinearLayout whose first child is,
        // in order, the FAB, the bar shown during setup and the progress bar. Any mismatch throws
        // IllegalStateException, and extra children are ignored.
        if (getChildCount() < 3) {
            throw new IllegalStateException("Specify at least 3 views.");
        }

        if (!(getChildAt(0) instanceof LinearLayout)) {
            throw new IllegalStateException("1st view must be a LinearLayout and have a FAB child");
        }

        LinearLayout fabLayout = (LinearLayout) getChildAt(0);

        if (fabLayout.getChildCount() > 0) {
            if (!(fabLayout.getChildAt(0) instanceof FloatingActionButton)) {
                throw new IllegalStateException("1st view must be a FAB");
            }
            mFab = (FloatingActionButton) fabLayout.getChildAt(0);
        } else {
            throw new IllegalStateException("1st view must be a LinearLayout and have a FAB child");
        }

        if (!(getChildAt(1) instanceof LinearLayout)) {
            throw new IllegalStateException("2nd view must be a LinearLayout and have a ProgressBar child");
        }

        LinearLayout infiniteProgressBarLayout = (LinearLayout) getChildAt(1);

        if (infiniteProgressBarLayout.getChildCount() > 0) {
            if (!(infiniteProgressBarLayout.getChildAt(0) instanceof ProgressBar)) {
                throw new IllegalStateException("1st view must be a ProgressBar");
            }
            mInfiniteProgressBar = (ProgressBar) infiniteProgressBarLayout.getChildAt(0);
        } else {
            throw new IllegalStateException("2nd view must be a LinearLayout and have a ProgressBar child");
        }

        if (!(getChildAt(2) instanceof LinearLayout)) {
            throw new IllegalStateException("3rd view must be a LinearLayout and have a ProgressBar child");
        }

        LinearLayout progressBarLayout = (LinearLayout) getChildAt(2);

        if (progressBarLayout.getChildCount() > 0) {
            if (!(progressBarLayout.getChildAt(0) instanceof ProgressBar)) {
                throw new IllegalStateException("1st view must be a ProgressBar");
            }
            mProgressBar = (ProgressBar) progressBarLayout.getChildAt(0);
        } else {
            throw new IllegalStateException("3rd view must be a LinearLayout and have a ProgressBar child");
        }

        if (mFab == null) {
            throw new IllegalStateException("Floating Action Button not specified");
        }

        if (mInfiniteProgressBar == null || mProgressBar == null) {
            throw new IllegalStateException("2 Progress Bars must be specified");
        }
    }

    public void initUI(FloatingActionButton fab, ProgressBar infiniteProgressBar, ProgressBar progressBar) {
        // Binds the views without the layout checks and resets them; a later layout pass re-binds
        // them from the children.
        mFab = fab;
        mInfiniteProgressBar = infiniteProgressBar;
        mProgressBar = progressBar;
        initUI();
    }

    protected void setupParams(Object resource, final boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        // Overwrites all five fields on every call, so passing null clears a text view or the
        // listener.
        mResource = resource;
        mAutoStart = autoStart;
        mTimerText = timerText;
        mDurationText = durationText;
        mStartableListener = startableListener;
    }

    public void setup(Object resource, final boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        // The base setup and setupClick only store parameters; subclasses add the work after
        // calling them.
        setupParams(resource, autoStart, timerText, durationText, startableListener);
    }

    public void setupClick(final Object resource, final boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        setupParams(resource, autoStart, timerText, durationText, startableListener);
    }

    /**
     * The lifecycle actions are empty here, for subclasses to override.
     */
    public void start(final boolean newInstance) {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void teardown() {
    }

    protected void initUI() {
        // Idle state: the setup bar is hidden, and the progress bar is empty and shown.
        if (mInfiniteProgressBar != null) {
            mInfiniteProgressBar.setVisibility(GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setMax(mMaxProgress);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    public void startTimer() {
        if (mCountDownTimer != null) {
            // CountDownTimer.start runs from the full duration again, so this restarts the timer
            // rather than resuming it.
            mCountDownTimer.start();
        }
    }

    public void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            // Dropping the reference means startTimer does nothing until setupTimer builds a new
            // timer.
            mCountDownTimer = null;
        }
    }

    @Override
    public void onTimerFinished() {
    }

    public void setupTimer(int duration) {
        // Counts up with this view as the listener; the result is null for a duration of 0 or
        // less.
        mCountDownTimer = LenaTimer.createTimer(duration, false, this);
    }

    @Override
    public void onTick(CountDownTimer countDownTimer, long l, boolean down, int progress, String duration) {
        // With the timer from setupTimer, progress is the elapsed percent and duration is the
        // elapsed time text.
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
        if (mTimerText != null) {
            mTimerText.setText(duration);
        }
    }

    @Override
    public void onSetupStarted(Startable startable, Object resource) {
        // Resets first, then swaps which bar is shown, so only the setup bar is visible while
        // setup runs.
        initUI();
        if (mInfiniteProgressBar != null) {
            mInfiniteProgressBar.setVisibility(VISIBLE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(GONE);
        }
    }

    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        if (mInfiniteProgressBar != null) {
            mInfiniteProgressBar.setVisibility(GONE);
        }
        if (mProgressBar != null) {
            // The bar returns to zero; subclasses build the timer, not this class.
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onSetupFailed(Startable startable, Object resource, String message) {
        initUI();
    }

    @Override
    public void onStart(Startable startable, Object resource) {
        if (mInfiniteProgressBar != null) {
            mInfiniteProgressBar.setVisibility(GONE);
        }
        if (mProgressBar != null) {
            // The bar is reset before the timer starts, so the ticks fill it from empty.
            mProgressBar.setMax(mMaxProgress);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(VISIBLE);
        }
        startTimer();
    }

    @Override
    public void onStartFailed(Startable startable, Object resource, String message) {
        initUI();
    }

    /**
     * Nothing is cancelled here, so the timer keeps ticking while paused.
     */
    @Override
    public void onPause(Startable startable, Object resource) {
    }

    @Override
    public void onStop(Startable startable, Object resource) {
        // Cancelling also drops the timer, so setupTimer must run again before another start can
        // show progress.
        cancelTimer();
    }

    @Override
    public void onStartCompleted(Startable startable, Object resource) {
        if (mInfiniteProgressBar != null) {
            mInfiniteProgressBar.setVisibility(GONE);
        }
        if (mProgressBar != null) {
            // Completion fills the bar and stops the timer, so no later tick lowers the bar again.
            mProgressBar.setProgress(mMaxProgress);
            mProgressBar.setVisibility(VISIBLE);
        }
        cancelTimer();
    }

    @Override
    public void onTeardown(Startable startable, Object resource) {
        // The timer is cancelled before the views are reset, so no tick writes to the bar
        // afterwards.
        cancelTimer();
        initUI();
    }
}
