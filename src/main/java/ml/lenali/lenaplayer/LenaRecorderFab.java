/*
 * Drives a recording through a LenaRecorder and mirrors its state on the inherited button, bars
 * and texts. The fab registers itself as the recorder's listener. Each recorder callback first
 * updates the views, through the parent handler and this class's own changes, and is then passed
 * on to the outer listener with the fab as the source. Recording time is shown by a count-up
 * timer, which is built once setup reports a duration. When that timer ends, the recorder is
 * stopped. The five-argument setup or setupClick stores the resource and the outer listener that
 * later recorder calls use.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class LenaRecorderFab extends ProgressFab implements Startable, StartableListener, LenaTimer.LenaTimerFullListener {

    protected static final String TAG = "LenaRecorderFab";

    /**
     * Null until setup or the first click creates it, so callers of the getter must expect null;
     * each method here that uses it checks first.
     */
    protected LenaRecorder mLenaRecorder;

    public LenaRecorder getLenaRecorder() {
        return mLenaRecorder;
    }


    /**
     * Maximum recording time, formatted as milliseconds by the LenaTimer helpers; 0 or less shows
     * 00:00. It is read when a recorder is constructed, so set it before setup or the first click
     * for the recorder to receive it.
     */
    private int mMaxRecTime = 0;

    public LenaRecorderFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxRecTime(int maxRecTime) {
        mMaxRecTime = maxRecTime;
    }

    @Override
    public void setup(Object resource, boolean autoStart, StartableListener startableListener) {
        // Builds a new recorder on every call, using mMaxRecTime as it is at that moment. The
        // listener given here receives recorder events directly, so only the five-argument
        // overload below routes them through this fab's view updates.
        mLenaRecorder = new LenaRecorder(getContext(), R.color.coral, R.color.coral, mMaxRecTime);
        mLenaRecorder.setup(resource, autoStart, startableListener);
    }

    @Override
    public void setup(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        // The parent call must come first, because it stores mResource, mAutoStart and the outer
        // listener that the next line and every forwarding callback read.
        super.setup(resource, autoStart, timerText, durationText, startableListener);
        // Passing this fab as the listener makes the recorder report here; each callback updates
        // the views and then forwards to the stored outer listener.
        setup(mResource, mAutoStart, this);
    }

    @Override
    public void setupClick(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener){
        // Only stores the parameters. Unlike setup, no recorder exists until the first click,
        // which creates one and sets it up with autoStart true.
        super.setupClick(resource, autoStart, timerText, durationText, startableListener);
        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLenaRecorder == null) {
                        mLenaRecorder = new LenaRecorder(getContext(), R.color.coral, R.color.coral, mMaxRecTime);
                        mLenaRecorder.setup(mResource, true, LenaRecorderFab.this);
                    } else {
                        // UNINITIALIZED and STOPPED run setup again with autoStart true, RUNNING
                        // stops and PAUSED starts. Any other value makes the click do nothing.
                        switch (mLenaRecorder.status) {
                            case LenaRecorder.UNINITIALIZED:
                                mLenaRecorder.setup(mResource, true, LenaRecorderFab.this);
                                break;
                            case LenaRecorder.STOPPED:
                                mLenaRecorder.setup(mResource, true, LenaRecorderFab.this);
                                break;
                            case LenaRecorder.RUNNING:
                                mLenaRecorder.stop();
                                break;
                            case LenaRecorder.PAUSED:
                                mLenaRecorder.start(false);
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void start(boolean newInstance) {
        // The parent start does nothing, and newInstance is not passed on: the recorder is always
        // started with false.
        super.start(newInstance);
        if (mLenaRecorder != null) {
            mLenaRecorder.start(false);
        }
    }

    @Override
    public void pause() {
        // Only the empty parent method runs, so nothing is sent to the recorder from here.
        super.pause();
    }

    @Override
    public void stop() {
        super.stop();
        if (mLenaRecorder != null) {
            mLenaRecorder.stop();
        }
    }

    @Override
    public void teardown() {
        super.teardown();
        if (mLenaRecorder != null) {
            mLenaRecorder.teardown();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Idle look: a coral mic button, and both texts show the maximum time, for example 90000
        // ms as 01:30, or 00:00 when no positive limit is set.
        if (mFab != null) {
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
            mFab.setImageResource(R.drawable.ic_mic_white_24dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
            if (mMaxRecTime > 0) {
                mTimerText.setText(LenaTimer.msToStringWithMin(mMaxRecTime));
            } else {
                mTimerText.setText(LenaTimer.msToStringWithMin(0));
            }
        }
        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
            if (mMaxRecTime > 0) {
                mDurationText.setText(LenaTimer.msToStringWithMin(mMaxRecTime));
            } else {
                mDurationText.setText(LenaTimer.msToStringWithMin(0));
            }
        }
    }

    @Override
    public void onTimerFinished() {
        super.onTimerFinished();
        if (mLenaRecorder != null) {
            // Only RUNNING or PAUSED is stopped. The bar and timer text are then pinned to full,
            // since the last tick may fall short of the end.
            if (mLenaRecorder.status == LenaRecorder.RUNNING || mLenaRecorder.status == LenaRecorder.PAUSED) {
                mLenaRecorder.stop();
                if (mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }
                if (mTimerText != null) {
                    mTimerText.setText(LenaTimer.msToStringWithMin(mMaxRecTime));
                }
            }
        }
    }

    @Override
    public void setupTimer(int duration) {
        // Counts up, since down is false, with this fab as the tick listener, so the parent onTick
        // fills the bar with the elapsed percent and the elapsed time. A duration of 0 or less
        // leaves no timer, and startTimer then does nothing.
        mCountDownTimer = LenaTimer.createTimer(duration, false, this);
    }

    @Override
    public void onSetupStarted(Startable startable, Object resource) {
        super.onSetupStarted(startable, resource);
        // Forwards with this fab rather than the recorder as the source; the callbacks below do
        // the same after their own view changes.
        if (mStartableListener != null) {
            mStartableListener.onSetupStarted(this, resource);
        }
    }

    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        super.onSetupCompleted(startable, resource, duration);
        // The duration reported by the recorder sizes the timer; for example, 60000 gives a
        // 60-second count-up ticking every 200 ms. The duration text keeps showing mMaxRecTime
        // instead.
        mDuration = duration;
        setupTimer(mDuration);
        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
            if (mMaxRecTime > 0) {
                mDurationText.setText(LenaTimer.msToStringWithMin(mMaxRecTime));
            } else {
                mDurationText.setText(LenaTimer.msToStringWithMin(0));
            }
        }
        if (mStartableListener != null) {
            mStartableListener.onSetupCompleted(this, resource, duration);
        }
    }

    @Override
    public void onSetupFailed(Startable startable, Object resource, String message) {
        super.onSetupFailed(startable, resource, message);
        if (mStartableListener != null) {
            mStartableListener.onSetupFailed(this, resource, message);
        }
    }

    @Override
    public void onStart(Startable startable, Object resource) {
        // The parent resets the bar and starts the timer built in onSetupCompleted. The stop icon
        // then matches the click handler, which stops a RUNNING recorder.
        super.onStart(startable, resource);
        if (mFab != null) {
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
            mFab.setImageResource(R.drawable.ic_stop_white_24dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
        }
        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.coral)));
        }
        if (mStartableListener != null) {
            mStartableListener.onStart(this, resource);
        }
    }

    @Override
    public void onPause(Startable startable, Object resource) {
        super.onPause(startable, resource);

        if (mStartableListener != null) {
            mStartableListener.onPause(this, resource);
        }
    }

    @Override
    public void onStop(Startable startable, Object resource) {
        // The parent cancels and drops the timer, so another recording needs setupTimer again,
        // which onSetupCompleted provides. The mic icon restores the idle look.
        super.onStop(startable, resource);
        if (mFab != null) {
            mFab.setImageResource(R.drawable.ic_mic_white_24dp);
        }
        if (mStartableListener != null) {
            mStartableListener.onStop(this, resource);
        }
    }

    @Override
    public void onTeardown(Startable startable, Object resource) {
        super.onTeardown(startable, resource);
        if (mStartableListener != null) {
            mStartableListener.onTeardown(this, resource);
        }
    }
}
