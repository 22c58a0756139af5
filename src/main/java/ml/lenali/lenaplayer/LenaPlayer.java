/*
 * Wraps one Android MediaPlayer that plays either a raw resource id (an Integer) or a String
 * holding a local path or an http URL. The player can be driven in two ways. The six-argument
 * setup binds a play button, timer and duration texts and a progress bar, prepares the player
 * synchronously, repaints the views through initUI() and reports to a LenaPlayerListener. The
 * three- and four-argument setups report to a StartableListener instead; the four-argument one
 * also draws on a VideoView's surface, and most of these paths finish in onPrepared(). start(),
 * pause() and stop() move the public status field among the constants at the end of the class,
 * while teardown() releases the player and drops both listeners.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;

public class LenaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Startable, SurfaceHolder.Callback {

    private static final String TAG = LenaPlayer.class.getSimpleName();
    private static LenaPlayer sInstance = null;
    ProgressBar mProgressBar;
    private Context mContext;
    private int mColorPrimary;
    private int mColorAccent;
    private MediaPlayer mMediaPlayer;
    private FloatingActionButton mFab;
    /**
     * The object given to the last setup, either an Integer raw id or a String path or URL. It is
     * handed back in every listener callback, and teardown() resets it to null.
     */
    private Object mResource;
    private int mResourceId;
    private String mFilePath;
    private LenaPlayerListener mLenaPlayerListener;
    /**
     * Only the six-argument setup creates this timer, and only when the duration is positive.
     * startTimer(), cancelTimer() and releaseTimer() do nothing while it is null.
     */
    private CountDownTimer mCountDownTimer;
    private AppCompatTextView mTimerText;
    private AppCompatTextView mDurationText;
    /**
     * Length in milliseconds as read from getDuration(). It stays -1 until a setup reads it, and
     * initUI() shows 0 whenever it is not positive.
     */
    private int mDuration = -1;
    /**
     * Holds one of the four constants at the end of the class. The constructor overwrites this
     * initializer with UNINITIALIZED.
     */
    public int status = STOPPED;
    public boolean mAutoStart = false;
    /**
     * Set only once a player is prepared; stopImpl(), teardown() and onError() clear it. start()
     * returns early while it is false, so a player that has been stopped must go through setup
     * again before it plays.
     */
    private boolean mIsPrepared = false;
    // for video and slider
    private StartableListener mStartableListener;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private VideoView mVideoView;

    /**
     * The two ints are color resource ids, not color values. They are resolved through
     * ContextCompat.getColor each time the views are painted: primary for the idle look, accent
     * while playing.
     */
    public LenaPlayer(Context context, int colorPrimaryResource, int colorAccentResource) {
        mContext = context;
        mColorPrimary = colorPrimaryResource;
        mColorAccent = colorAccentResource;

        mMediaPlayer = null;
        mFab = null;
        mResource = null;
        mResourceId = -1;
        mFilePath = null;
        mLenaPlayerListener = null;
        mTimerText = null;
        mDurationText = null;
        mDuration = -1;
        mProgressBar = null;
        status = UNINITIALIZED;
        mIsPrepared = false;
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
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

    /**
     * Nulling the timer after cancelling it keeps startTimer() a no-op until another six-argument
     * setup builds a new one.
     */
    public void releaseTimer() {
        cancelTimer();
        mCountDownTimer = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        status = UNINITIALIZED;
        mIsPrepared = false;
        if (mStartableListener != null) {
            mStartableListener.onSetupFailed(this, mResource, "onError: MediaPlayer file prepare failed!");
        }
        return false;
    }

    /**
     * Reached through prepareAsync(), or called directly once MediaPlayer.create() has prepared a
     * raw clip, in the StartableListener setups. The completion listener
     * is attached here, so playback end goes to onPlayingCompleted().
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mDuration = mp.getDuration();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                onPlayingCompleted();
            }
        });
        status = STOPPED;
        mIsPrepared = true;
        if (mStartableListener != null) {
            mStartableListener.onSetupCompleted(this, mResource, mDuration);
        }
        // Autostart plays once without looping. Clearing the flag keeps a later prepare from
        // starting playback on its own.
        if (mAutoStart) {
            start(false);
            mAutoStart = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        teardown();
    }

    // for video and slider
    public synchronized void setup(Object mResource, boolean autoStart, StartableListener startableListener, VideoView videoView) {
        // The type check runs first, so a null or non-String resource gets onSetupFailed without
        // any onSetupStarted. The parameter named mResource hides the field, which is why the
        // this. prefix is used when storing it.
        mStartableListener = startableListener;

        if ((mResource instanceof String) == false) {
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, mResource, "resource NOT instanceof String");
            }
            return;
        }

        if (mStartableListener != null) {
            mStartableListener.onSetupStarted(this, mResource);
        }

        if (mContext == null || mResource == null || videoView == null) {
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, mResource, "setup: Can't initialize, one of parameters is null!");
            }
            return;
        }

        this.mResource = mResource;
        this.mAutoStart = autoStart;
        mVideoView = videoView;
        mResourceId = -1;
        mFilePath = (String) this.mResource;

        // Video frames go to this holder through setDisplay below.
        mSurfaceHolder = mVideoView.getHolder(); // set display
        mMediaPlayer = new MediaPlayer(); // uninitialized
        try {
            // Any string starting with "http" is opened as a Uri through the context; every other
            // string is treated as a local file path. prepareAsync returns at once, and onPrepared
            // or onError completes the setup later.
            if (mFilePath.startsWith("http")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(mFilePath));
            } else {
                mMediaPlayer.setDataSource(mFilePath); // for local file
            }
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            status = UNINITIALIZED;
            mIsPrepared = false;
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, mResource, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public synchronized void setup(Object mResource, boolean autoStart, StartableListener startableListener) {
        // Unlike the video setup, this one fires onSetupStarted before any check, including for a
        // null resource.
        mStartableListener = startableListener;

        if (mStartableListener != null) {
            mStartableListener.onSetupStarted(this, mResource);
        }

        if (mContext == null || mResource == null) {
            if (mStartableListener != null) {
                mStartableListener.onSetupFailed(this, mResource,"setup: Can't initialize, one of parameters is null!");
            }
            return;
        }
        this.mResource = mResource;
        this.mAutoStart = autoStart;

        // A resource that is neither an Integer nor a String passes the null check but creates no
        // player, so no completion or failure callback follows onSetupStarted.
        if (this.mResource instanceof Integer) {
            // raw resource id
            mResourceId = (Integer) this.mResource;
            mFilePath = null;
            try {
                // MediaPlayer.create returns a player that is already prepared, or null on
                // failure. A null makes the next call throw, and the catch below turns that into
                // onSetupFailed.
                mMediaPlayer = MediaPlayer.create(mContext, mResourceId);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                // create() has already prepared the player, so no prepared callback will come.
                onPrepared(mMediaPlayer);
            } catch (Exception e) {
                status = UNINITIALIZED;
                mIsPrepared = false;
                if (mStartableListener != null) {
                    mStartableListener.onSetupFailed(this, mResource,e.getLocalizedMessage());
                }
                return;
            }
        } else if (this.mResource instanceof String) {
            // string, url or file resource
            mResourceId = -1;
            mFilePath = (String) this.mResource;
            // here just plank resource (not initialized, just creating)
            mMediaPlayer = new MediaPlayer();
            try {
                if (mFilePath.startsWith("http")) {
                    mMediaPlayer.setDataSource(mContext, Uri.parse(mFilePath));
                } else {
                    // for local file
                    mMediaPlayer.setDataSource(mFilePath);
                }
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                status = UNINITIALIZED;
                mIsPrepared = false;
                if (mStartableListener != null) {
                    mStartableListener.onSetupFailed(this, mResource, e.getLocalizedMessage());
                }
                return;
            }
        }
    }

    /**
     * Binds the player to the given button and text views and prepares it on the calling thread,
     * so an http source blocks until it is buffered. The method returns without any callback when
     * context, resource or listener is null, when create() yields null, or when preparing throws
     * IOException.
     */
    public synchronized void setup(Object resource, FloatingActionButton fab, AppCompatTextView timerText, AppCompatTextView durationText, ProgressBar progressBar, LenaPlayerListener listener) {
        if (mContext == null || resource == null || listener == null) {
            return;
        }

        // This is an identity comparison: running setup again with the same object skips the
        // onStop that hands the old views back. teardown() below runs in both cases and clears
        // both listeners, which is why the new listener is stored only after it.
        if (this.mResource != resource) {
            // it's new setup, release prev view elements !
            if (mLenaPlayerListener != null) {
                mLenaPlayerListener.onStop(this, mResource, mFab, mTimerText, mDurationText, mProgressBar);
            }
        }

        teardown();
        mFab = fab;
        mResource = resource;
        if (mResource instanceof Integer) {
            // raw resource id
            mResourceId = (Integer) mResource;
            mFilePath = null;
        } else if (mResource instanceof String) {
            // string, url or file resource
            mResourceId = -1;
            mFilePath = (String) mResource;
        }
        mTimerText = timerText;
        mDurationText = durationText;
        mProgressBar = progressBar;
        mLenaPlayerListener = listener;
        if (mResource instanceof Integer) {
            // raw resource id
            mMediaPlayer = MediaPlayer.create(mContext, mResourceId);
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mDuration = mMediaPlayer.getDuration();
            if (mDuration > 0) {
                // For example, a 90,000 ms clip gets a timer tied to its timer text and progress
                // bar. A duration of 0 or -1 leaves no timer, so start() then plays without one.
                mCountDownTimer = LenaTimer.createTimer(mDuration, mTimerText, mProgressBar, false, null);
            }
        } else {
            // string, url or file resource
            mMediaPlayer = new MediaPlayer();
            try {
                if (mFilePath.startsWith("http")) {
                    mMediaPlayer.setDataSource(mContext, Uri.parse(mFilePath));
                } else {
                    // for local file
                    mMediaPlayer.setDataSource(mFilePath);
                }
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.prepare();
                mDuration = mMediaPlayer.getDuration();
                if (mDuration > 0) {
                    mCountDownTimer = LenaTimer.createTimer(mDuration, mTimerText, mProgressBar, false, null);
                }
            } catch (IOException e) {
                return;
            }
        }
        // In this mode completion runs stop() rather than onPlayingCompleted(). As a result the
        // views reset, the countdown is cancelled and the LenaPlayerListener gets onStop.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        // status must be STOPPED before initUI() runs, so that the texts show the full duration
        // instead of 0.
        status = STOPPED;
        // update ui ...
        initUI();
        mIsPrepared = true;
        if (mLenaPlayerListener != null) {
            mLenaPlayerListener.onSetup(this, mResource, mFab, mTimerText, mDurationText, mProgressBar);
        }
    }



    /**
     * Silently ignored until a setup has prepared the player. The looping flag is applied again on
     * every start.
     */
    @Override
    public synchronized void start(boolean looping) {
        if (mContext == null) {
            return;
        }
        if (mMediaPlayer == null) {
            return;
        }
        if (mIsPrepared == false) {
            return;
        }
        mMediaPlayer.setLooping(looping);
        mMediaPlayer.start();
        status = RUNNING;
        // update ui ...
        if (mFab != null) {
            // Playing look: accent tint and a stop icon. initUI() restores the primary tint and
            // the play icon.
            mFab.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent))
            );
            mFab.setImageResource(R.drawable.ic_stop_white_48dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorAccent))
            );
        }
        if (mLenaPlayerListener != null) {
            mLenaPlayerListener.onPlay(this, mResource, mFab, mTimerText, mDurationText, mProgressBar);
        }
        // The countdown runs only in listener mode, because that is the only mode that creates
        // one.
        if (mLenaPlayerListener != null) {
            startTimer();
        }
        if (mStartableListener != null) {
            mStartableListener.onStart(this, mResource);
        }
        mAutoStart = false;
    }

    /**
     * Only a player that is actually playing gets paused. Otherwise status stays as it is and no
     * listener is called.
     */
    @Override
    public synchronized void pause() {
        if (mContext == null) {
            return;
        }
        if (mMediaPlayer == null) {
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            status = PAUSED;
            // update ui ...
            if (mLenaPlayerListener != null) {
                mLenaPlayerListener.onPause(this, mResource, mFab, mTimerText, mDurationText, mProgressBar);
            }
        }
    }

    /**
     * MediaPlayer.stop throws IllegalStateException from states such as idle or error. Swallowing
     * it lets stop() and teardown() run from any state, and in that case mIsPrepared keeps its old
     * value.
     */
    private void stopImpl() {
        try {
            mMediaPlayer.stop(); // For streaming sources, you can call MediaPlayer.prepareAsync() again to re-buffer the data.
            mIsPrepared = false; // after stop mediaplayer it is not prepared
        } catch (IllegalStateException e) {
            // player was not in a stoppable state
        }
    }

    /**
     * The timer is cancelled before the context check. Status and views are reset before the
     * player is touched, and listeners hear onStop only when a player exists.
     */
    @Override
    public synchronized void stop() {
        if (mLenaPlayerListener != null) {
            cancelTimer();
        }

        if (mContext == null) {
            return;
        }

        status = STOPPED;
        initUI();

        if (mMediaPlayer != null) {
            stopImpl();
            if (mLenaPlayerListener != null) {
                mLenaPlayerListener.onStop(this, mResource, mFab, mTimerText, mDurationText, mProgressBar);
            }

            if (mStartableListener != null) {
                mStartableListener.onStop(this, mResource);
            }
        }
    }

    /**
     * Runs from the completion listener that onPrepared() attaches in StartableListener mode. Like
     * stop(), it resets the views and stops the player, but it reports onStartCompleted instead of
     * onStop and never touches the countdown timer.
     */
    public synchronized void onPlayingCompleted() {
        if (mContext == null) {
            return;
        }
        status = STOPPED;
        initUI();
        if (mMediaPlayer != null) {
            stopImpl();
            if (mStartableListener != null) {
                mStartableListener.onStartCompleted(this, mResource);
            }
        }
    }

    /**
     * Can run at any time and more than once, since every step checks for null. The player is
     * released and nulled before initUI(), so the texts fall back to 0. onTeardown goes out while
     * mResource still holds the old resource; only after that are the resource fields and both
     * listeners cleared.
     */
    @Override
    public synchronized void teardown() {
        mAutoStart = false;
        mIsPrepared = false;
        if (mLenaPlayerListener != null) {
            releaseTimer();
        }

        if (mMediaPlayer != null) {
            stopImpl();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        status = UNINITIALIZED;
        // update ui ...
        initUI();

        if (mStartableListener != null) {
            mStartableListener.onTeardown(this, mResource);
        }

        mMediaPlayer = null;
        mResource = null;
        mResourceId = -1;
        mFilePath = null;
        mLenaPlayerListener = null;
        mStartableListener = null;
    }

    /**
     * Paints the idle look. Both texts show the full duration only when a player exists and status
     * is not UNINITIALIZED. For example, after setup of a 65,000 ms clip both texts show 65,000 ms
     * as formatted by LenaTimer, and after teardown both show 0. The progress bar always goes back
     * to 0.
     */
    private void initUI() {
        if (mFab != null) {
            mFab.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorPrimary))
            );
           mFab.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorPrimary))
            );
            if (mMediaPlayer != null && status != UNINITIALIZED) {
                if (mDuration > 0) {
                    mTimerText.setText(LenaTimer.msToStringWithMin(mDuration));
                } else {
                    mTimerText.setText(LenaTimer.msToStringWithMin(0L));
                }
            } else {
                mTimerText.setText(LenaTimer.msToStringWithMin(0L));
            }
        }
        if (mDurationText != null) {
            mDurationText.setTextColor(
                    ColorStateList.valueOf(ContextCompat.getColor(mContext, mColorPrimary))
            );
            if (mMediaPlayer != null && status != UNINITIALIZED) {
                if (mDuration > 0) {
                    mDurationText.setText(LenaTimer.msToStringWithMin(mDuration));
                } else {
                    mDurationText.setText(LenaTimer.msToStringWithMin(0L));
                }
            } else {
                mDurationText.setText(LenaTimer.msToStringWithMin(0L));
            }
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
    }

    /**
     * Callbacks for the six-argument setup mode. Each one receives the bound views so the
     * implementer can restyle them, and onStop also arrives when a new setup replaces a different
     * resource.
     */
    public interface LenaPlayerListener {
        void onSetup(LenaPlayer player, Object resource, FloatingActionButton fab, AppCompatTextView timer, AppCompatTextView duration, ProgressBar progressBar);
        void onPlay(LenaPlayer player, Object resource, FloatingActionButton fab, AppCompatTextView timer, AppCompatTextView duration, ProgressBar progressBar);
        void onPause(LenaPlayer player, Object resource, FloatingActionButton fab, AppCompatTextView timer, AppCompatTextView duration, ProgressBar progressBar);
        void onStop(LenaPlayer player, Object resource, FloatingActionButton fab, AppCompatTextView timer, AppCompatTextView duration, ProgressBar progressBar);
    }

    public Object getResource() {
        return mResource;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Returns -1 unless the player is playing, so a paused player reports -1 rather than its
     * position.
     */
    public int getCurrentPosition() {
        int result = -1;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            result = mMediaPlayer.getCurrentPosition();
        }
        return result;
    }

    /**
     * start() sets RUNNING and pause() sets PAUSED. stop(), completion and preparation set
     * STOPPED, while the constructor, teardown() and every failure path set UNINITIALIZED.
     */
    public static final int UNINITIALIZED = -1;
    public static final int STOPPED = 0;
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;

}
