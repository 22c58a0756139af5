/*
 * Records microphone audio into a file path with Android's MediaRecorder, behind the Startable
 * start/stop/teardown contract. One setup path, through the Startable interface, only reports to a
 * StartableListener. The other also binds a fab, timer texts and a progress bar, installs a
 * LenaRecorderListener and creates a countdown that stops recording at mMaxDuration. Both paths
 * call prepareMediaRecorder, which must succeed before start does anything. A successful stop
 * clears the prepared flag, so each new recording needs a fresh setup.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LenaRecorder implements Startable, LenaTimer.LenaTimerListener {
    private static final String TAG = LenaRecorder.class.getSimpleName();
    private static LenaRecorder sInstance;

    public boolean mAutoStart = false;
    // Status starts as UNINITIALIZED from the constructor, becomes STOPPED after prepare and
    // RUNNING after start; PAUSED is never assigned here because pause does nothing.
    public int status = STOPPED;
    public static final int UNINITIALIZED = -1;
    public static final int STOPPED = 0;
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;

    // The default cap is 59 * 1000 = 59000 ms, and the constructor's maxDuration replaces it. The
    // cap is also reported as the duration in onSetupCompleted and shown in the duration text.
    private static final int MAX_DURATION = 59 * 1000;
    // True only from a successful prepare until a successful stop or a teardown; start returns
    // silently while it is false.
    private boolean mIsPrepared = false;

    private MediaRecorder mMediaRecorder;
    private LenaRecorderListener mListener;
    private FloatingActionButton mStartFab;
    private AppCompatTextView mTimerText;
    private AppCompatTextView mDurationText;
    ProgressBar mProgressBar;

    private CountDownTimer mCountDownTimer;

    private Context mContext;

    private String mOutputFileName = null;

    private int mResourceId;
    private int mColorPrimary;
    private int mColorAccent;
    private int mMaxDuration = MAX_DURATION;

    private boolean isRecording;

    public LenaRecorder(Context context, int colorPrimary, int colorAccent, int maxDuration) {
        super();

        mContext = context;
        mColorPrimary = colorPrimary;
        mColorAccent = colorAccent;
        mMaxDuration = maxDuration;

        mMediaRecorder = null;
        mResource = null;
        mResourceId = -1;
        mListener = null;
        mStartFab = null;
        mTimerText = null;
        mDurationText = null;
        mProgressBar = null;

        status = UNINITIALIZED;

        mIsPrepared = false;
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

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
    public void onTimerFinished() {
        stop();
    }

    private void prepareMediaRecorder() {
        // Any previous recorder is released first, so only one native recorder is held at a time.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source before the output format, and the encoder and its
        // settings after it; prepare comes last. The settings give narrowband AMR at 8000 Hz,
        // 12200 bit/s, mono, in an MPEG-4 container.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setAudioSamplingRate(8000);
        mMediaRecorder.setAudioEncodingBitRate(12200);
        mMediaRecorder.setAudioChannels(1);
        // mResource must hold a String file path here.
        mMediaRecorder.setOutputFile((String) mResource);

        try {
            mMediaRecorder.prepare();

            // On success the recorder is ready (STOPPED), and listeners get mMaxDuration as the
            // duration. A pending autostart begins recording once and is then cleared.
            status = STOPPED;
            mIsPrepared = true;
            if (mStartableListener != null) {
                mStartableListener.onSetupCompleted(this, mResource, mMaxDuration);
            }

            if (mAutoStart) {
                start(false);
                mAutoStart = false;
            }
        } catch (Exception e) {
            // Any prepare failure leaves the recorder UNINITIALIZED and unprepared, so start will
            // return without recording.
            status = UNINITIALIZED;
            mIsPrepared = false;
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, mResource, e.getLocalizedMessage());
            }
        }
    }

    public String getOutputFileName() {
        return mOutputFileName;
    }

    private Object mResource;
    private StartableListener mStartableListener;

    @Override
    public synchronized void setup(Object resource, boolean autoStart, final StartableListener startableListener) {
        // The setup start goes to the listener stored by an earlier setup, before the new one is
        // assigned; on a first setup no listener is told.
        if (mStartableListener != null) {
            mStartableListener.onSetupStarted(this, resource);
        }

        // Nothing changes when a required argument is null, and the failure, like the setup start,
        // goes only to a listener stored earlier.
        if (mContext == null || resource == null || startableListener == null) {
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, resource, "setup: Can't initialize, one of parameters is null!");
            }
            return;
        }

        mResource = resource;
        mAutoStart = autoStart;
        mStartableListener = startableListener;

        // This path clears every UI reference and mListener, so start and stop skip the countdown
        // and all fab and text updates.
        mStartFab = null;
        mTimerText = null;
        mDurationText = null;
        mProgressBar = null;

        mListener = null;

        prepareMediaRecorder();
    }

    public synchronized void setup(String outputFileName, FloatingActionButton fab, AppCompatTextView timerText, AppCompatTextView durationText, ProgressBar progressBar, LenaRecorderListener listener) {
        if (mContext == null || outputFileName == null || fab == null || listener == null)
            return;

        // Any earlier recorder is released, and the fab and listener cleared, before the new
        // values are stored.
        teardown();

        mOutputFileName = outputFileName;
        mResource = outputFileName;

        mStartFab = fab;

        mTimerText = timerText;
        mDurationText = durationText;
        mProgressBar = progressBar;

        mListener = listener;

        prepareMediaRecorder();

        // prepareMediaRecorder already sets STOPPED on success; on failure the status stays
        // UNINITIALIZED.
        if (mIsPrepared) {
            status = STOPPED;
        }
        initUI();

        if (mTimerText != null) {
            // The countdown spans mMaxDuration and ends in onTimerFinished, which stops recording;
            // without a timer text view no countdown is created.
            mCountDownTimer = LenaTimer.createTimer(mMaxDuration, mTimerText, mProgressBar, false, this);
        }

        if (mListener != null) {
            mListener.onSetup(this, mResourceId, mStartFab);
        }
    }

    @Override
    public synchronized void start(boolean autoStart) {

        // Returns silently unless a context, a recorder and a successful prepare are all present.
        if (mContext == null)
            return;

        if (mMediaRecorder == null) {
            return;
        }

        if (!mIsPrepared) {
            return;
        }

        try {
            // MediaRecorder.start can throw IllegalStateException or another RuntimeException;
            // both are reported through onStartFailed, and the status is left as it was.
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            if (mStartableListener != null) {
                mStartableListener.onStartFailed(this, mResource, e.getLocalizedMessage());
            }
            return;
        } catch (RuntimeException e) {
            if (mStartableListener != null) {
                mStartableListener.onStartFailed(this, mResource, e.getLocalizedMessage());
            }
            return;
        }

        status = RUNNING;

        if (mStartFab != null) {
            // Recording look: record icon and accent tint on the fab, and on the timer text only
            // when a fab is bound.
            mStartFab.setImageResource(R.drawable.ic_fiber_manual_record_white_48dp);
            mStartFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent)));
            if (mTimerText != null) {
                mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent)));
            }
        }

        if (mListener != null) {
            mListener.onPlay(this, mResourceId, mStartFab);
        }

        if (mStartableListener != null) {
            mStartableListener.onStart(this, mResource);
        }

        // The countdown runs only on the UI setup path, where mListener is set.
        if (mListener != null) {
            startTimer();
        }

        mAutoStart = false;
    }

    // Pausing is not supported; the call does nothing and the status keeps its value.
    @Override
    public synchronized void pause() {
    }

    private void stopImpl() {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
            // as when stopping right after start. The exception is swallowed, and mIsPrepared then
            // stays true.
            mMediaRecorder.stop();
            mIsPrepared = false;
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public synchronized void stop() {
        // Stop timer...
        if (mListener != null) {
            // The timer is cancelled first, so it cannot fire onTimerFinished and call stop again.
            cancelTimer();
        }

        if (mContext == null) {
            return;
        }

        // Status and UI switch to stopped even without a recorder, but listeners get onStop only
        // when a recorder exists.
        status = STOPPED;

        initUI();

        if (mMediaRecorder != null) {
            stopImpl();

            if (mListener != null) {
                mListener.onStop(this, mResourceId, mStartFab);
            }

            if (mStartableListener != null) {
                mStartableListener.onStop(this, mResource);
            }
        }
    }

    @Override
    public synchronized void teardown() {
        // Order matters: cancel the timer, stop and release the recorder, reset the UI while
        // mStartFab is still set, notify the listener, then clear the references. mResource and
        // mStartableListener are kept, so later calls still report to the same listener.
        mAutoStart = false;
        mIsPrepared = false;

        cancelTimer();

        if (mMediaRecorder != null) {
            stopImpl();
            mMediaRecorder.release();
        }

        status = UNINITIALIZED;

        initUI();

        if (mStartableListener != null) {
            mStartableListener.onTeardown(this, mResource);
        }

        mMediaRecorder = null;
        mOutputFileName = null;
        mListener = null;
        mStartFab = null;
    }

    // Idle look: mic icon, accent tint, and the duration text showing the cap, such as 59000 ms by
    // default.
    private void initUI() {
        if (mStartFab != null) {
            mStartFab.setImageResource(R.drawable.ic_mic_white_48dp);
            mStartFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent)));
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent)));
        }
        if (mDurationText != null) {
            mDurationText.setText(LenaTimer.msToStringWithMin(mMaxDuration));
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent)));
        }
    }

    // Ticks are ignored here; the timer text and progress bar are handed to LenaTimer.createTimer
    // instead.
    @Override
    public void onTick(CountDownTimer timer, long millisUntilFinished, boolean down, int progress, String timerText) {
    }

    // Callbacks for the UI setup path; each receives mResourceId and the bound fab.
    public interface LenaRecorderListener {
        void onSetup(LenaRecorder lenaRecorder, int resourceId, FloatingActionButton fab);
        void onPlay(LenaRecorder lenaRecorder, int resourceId, FloatingActionButton fab);
        void onPause(LenaRecorder lenaRecorder, int resourceId, FloatingActionButton fab);
        void onStop(LenaRecorder lenaRecorder, int resourceId, FloatingActionButton fab);
    }

    public interface LenaRecorderFabListener {
        void onSetupStarted(LenaRecorder lenaRecorder, Object resource);
        void onSetupCompleted(LenaRecorder lenaRecorder, Object resource);
        void onSetupFailed(LenaRecorder lenaRecorder, Object resource, String message);
        void onPlay(LenaRecorder lenaRecorder, Object resource);
        void onPause(LenaRecorder lenaRecorder, Object resource);
        void onStop(LenaRecorder lenaRecorder, Object resource);
        void onPlayFailed(LenaRecorder lenaRecorder, Object resource, String message);
    }
}
