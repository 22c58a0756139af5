/*
 * Drives a play/stop floating action button that plays an audio or video resource through a
 * LenaPlayer. It mirrors playback in the optional timer, duration and progress-bar views it gets
 * from ProgressFab. A click toggles the player: a missing or mismatched player is rebuilt and
 * auto-started, a running one is stopped and a paused one is started again. The fab registers
 * itself as the player's StartableListener, updates its own UI in each callback, then re-emits the
 * event to the outer listener with itself as the Startable. On each timer tick it compares
 * playback positions to spot stalls, and swaps the progress bar for an indeterminate one while
 * playback stays still.
 */
package ml.lenali.lenaplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public class LenaPlayerFab extends ProgressFab implements Startable, StartableListener, LenaTimer.LenaTimerFullListener {
    protected static final String TAG = "LenaPlayerFab";
    /**
     * Player this fab controls; null until setup, setLenaPlayer or the first click creates one.
     */
    protected LenaPlayer mLenaPlayer;

    /**
     * Position seen on the previous tick and the number of ticks in a row it has stayed unchanged;
     * onTick uses both to spot stalls, and onStart resets both.
     */
    protected int mLastPosition = 0;
    protected int mLastPositionCount = 0;

    public LenaPlayerFab(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public LenaPlayer getLenaPlayer() {
        return mLenaPlayer;
    }

    /**
     * Returns false when the connectivity service is unavailable or no active network is
     * connected; the click handler uses it to refuse "http" resources while offline.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void setup(Object resource, boolean autoStart, StartableListener startableListener) {
        // Each call replaces mLenaPlayer with a new player without calling teardown on the
        // previous one.
        mLenaPlayer = new LenaPlayer(getContext(), R.color.colorPrimary, R.color.colorPrimary);
        mResource = resource;
        // The five-argument overload passes this fab as the listener; skipping the assignment then
        // keeps the outer listener already stored, so forwarded callbacks never loop back into
        // this fab.
        if (startableListener != this) {
            mStartableListener = startableListener;
        }
        // The player reports to this fab, which updates its own UI and then forwards to
        // mStartableListener.
        mLenaPlayer.setup(resource, autoStart, this);
    }

    @Override
    public void setup(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        super.setup(resource, autoStart, timerText, durationText, startableListener);
        // Resource and autostart flag are read back from the fields after super.setup, so the
        // player gets whatever values the superclass kept.
        setup(mResource, mAutoStart, this);
    }

    public void setLenaPlayer(LenaPlayer lenaPlayer) {
        mLenaPlayer = lenaPlayer;
    }

    public void setupClick(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener, VideoView videoView) {
        setupClickImpl(resource, autoStart, timerText, durationText, startableListener, videoView);
    }

    @Override
    public void setupClick(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener) {
        setupClickImpl(resource, autoStart, timerText, durationText, startableListener, null);
    }

    /**
     * Shared by both setupClick overloads; a null videoView means audio, which selects the
     * audio-only player setup and the audio error message.
     */
    public void setupClickImpl(Object resource, boolean autoStart, AppCompatTextView timerText, AppCompatTextView durationText, StartableListener startableListener, VideoView videoView) {
        super.setupClick(resource, autoStart, timerText, durationText, startableListener);

        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A String starting with "http" counts as remote; while offline the click
                    // reports onSetupFailed with an audio or video message and leaves the player
                    // untouched.
                    if (mResource instanceof String) {
                        if (((String) mResource).startsWith("http")) {
                            if (!isConnected()) {
                                if (mStartableListener != null) {
                                    if (videoView == null) {
                                        mStartableListener.onSetupFailed(LenaPlayerFab.this, mResource, getContext().getResources().getString(R.string.error_play_audio));
                                    } else {
                                        mStartableListener.onSetupFailed(LenaPlayerFab.this, mResource, getContext().getResources().getString(R.string.error_play_video));
                                    }
                                }
                                return;
                            }
                        }
                    }

                    // First click: build a player and auto-start it on the current resource.
                    if (mLenaPlayer == null) {
                        mLenaPlayer = new LenaPlayer(getContext(), R.color.colorPrimary, R.color.colorPrimary);
                        if (videoView == null) {
                            mLenaPlayer.setup(mResource, true, LenaPlayerFab.this);
                        } else {
                            mLenaPlayer.setup(mResource, true, LenaPlayerFab.this, videoView);
                        }
                    } else {
                        if (mLenaPlayer.getResourceId() != -1 && !Integer.valueOf(mLenaPlayer.getResourceId()).equals(mResource)) {
                            mLenaPlayer.teardown();
                            if (videoView == null) {
                                mLenaPlayer.setup(mResource, true, LenaPlayerFab.this);
                            } else {
                                mLenaPlayer.setup(mResource, true, LenaPlayerFab.this, videoView);
                            }
                        } else if (mLenaPlayer.getFilePath() != null && !(mResource instanceof String && mLenaPlayer.getFilePath().equalsIgnoreCase((String) mResource))) {
                            mLenaPlayer.teardown();
                            if (videoView == null) {
                                mLenaPlayer.setup(mResource, true, LenaPlayerFab.this);
                            } else {
                                mLenaPlayer.setup(mResource, true, LenaPlayerFab.this, videoView);
                            }
                        } else {
                            // Same resource: the click acts as a toggle driven by the player's
                            // status.
                            switch (mLenaPlayer.status) {
                                // Uninitialized and stopped players are torn down and set up again
                                // with autostart, so each replay begins from a fresh setup.
                                case LenaPlayer.UNINITIALIZED:
                                    mLenaPlayer.teardown();
                                    if (videoView == null) {
                                        mLenaPlayer.setup(mResource, true, LenaPlayerFab.this);
                                    } else {
                                        mLenaPlayer.setup(mResource, true, LenaPlayerFab.this, videoView);
                                    }
                                    break;

                                case LenaPlayer.STOPPED:
                                    mLenaPlayer.teardown();
                                    if (videoView == null) {
                                        mLenaPlayer.setup(mResource, true, LenaPlayerFab.this);
                                    } else {
                                        mLenaPlayer.setup(mResource, true, LenaPlayerFab.this, videoView);
                                    }
                                    break;

                                // A running player is stopped rather than paused; the fab offers
                                // only play and stop.
                                case LenaPlayer.RUNNING:
                                    mLenaPlayer.stop();
                                    break;

                                case LenaPlayer.PAUSED:
                                    mLenaPlayer.start(false);
                                    break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void start(boolean autoStart) {
        // Superclass state first, then the player; start, pause, stop and teardown all follow this
        // order and skip the player when none exists.
        super.start(autoStart);

        if (mLenaPlayer != null) {
            mLenaPlayer.start(false);
        }
    }

    @Override
    public void pause() {
        super.pause();

        if (mLenaPlayer != null) {
            mLenaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        super.stop();

        if (mLenaPlayer != null) {
            mLenaPlayer.stop();
        }
    }

    @Override
    public void teardown() {
        super.teardown();

        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        if (mFab != null) {
            // Idle look: play icon on the primary color.
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            mFab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            // Without a separate duration view, the timer view shows the total length while idle;
            // with one, the timer view shows zero. For example, mDuration 90000 with no duration
            // view shows msToStringWithMin(90000).
            if (mDuration > 0 && mDurationText == null) {
                mTimerText.setText(LenaTimer.msToStringWithMin(mDuration));
            } else {
                mTimerText.setText(LenaTimer.msToStringWithMin(0L));
            }
        }
        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            if (mDuration > 0) {
                mDurationText.setText(LenaTimer.msToStringWithMin(mDuration));
            } else {
                mDurationText.setText(LenaTimer.msToStringWithMin(0L));
            }
        }
    }

    @Override
    public void onTick(CountDownTimer timer, long millisUntilFinished, boolean down, int timerProgress, String timerText) {
        // Ticks are ignored until the position moves past 0, so loading before playback begins is
        // not counted as a stall.
        if (mLenaPlayer != null && mLenaPlayer.getCurrentPosition() > 0) {
            // check for loading...
            if (mLenaPlayer.getCurrentPosition() == mLastPosition) {
                mLastPositionCount++;

                if (mLastPositionCount > 4) {
                    if (mInfiniteProgressBar != null)
                        mInfiniteProgressBar.setVisibility(View.VISIBLE);
                    if (mProgressBar != null)
                        mProgressBar.setVisibility(View.GONE);
                }
            } else {
                if (mInfiniteProgressBar != null)
                    mInfiniteProgressBar.setVisibility(View.GONE);
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);

                mLastPositionCount = 0;
            }

            mLastPosition = mLenaPlayer.getCurrentPosition();

            // update timer...
            if (mTimerText != null) {
                mTimerText.setText(LenaTimer.msToStringWithMin(mLenaPlayer.getCurrentPosition()));
            }

            // update progressbar...
            if (mProgressBar != null && mDuration > 0) {
                // Integer percent, truncated: position 30000 of duration 120000 gives 30000 * 100
                // / 120000 = 25.
                int progress = mLenaPlayer.getCurrentPosition() * 100 / mDuration;
                mProgressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void onTimerFinished() {
        super.onTimerFinished();

        // If LenaPlayer is playing or paused, stop it...
        if (mLenaPlayer != null && (mResource == mLenaPlayer.getResource() || (mResource != null && mResource.equals(mLenaPlayer.getResource())))) {
            if (mLenaPlayer.status == LenaPlayer.RUNNING || mLenaPlayer.status == LenaPlayer.PAUSED) {
                mLenaPlayer.stop();
            }
        }
    }

    @Override
    public void onSetupStarted(Startable startable, Object resource) {
        // This callback and those below run the superclass handler, then re-emit the event with
        // this fab as the Startable so the outer listener sees the fab rather than the player.
        super.onSetupStarted(startable, resource);

        if (mStartableListener != null) {
            mStartableListener.onSetupStarted(this, resource);
        }
    }

    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        super.onSetupCompleted(startable, resource, duration);

        // The timer length depends on the source: 10 * 60 * 1000 = 600000 ms for "http" strings,
        // and 5 * 60 * 1000 = 300000 ms for other strings and non-String resources. When it
        // finishes, onTimerFinished stops the player.
        if (resource instanceof String) {
            if (((String) resource).startsWith("http")) {
                setupTimer(10 * 60 * 1000);
            } else {
                setupTimer(5 * 60 * 1000);
            }
        } else {
            setupTimer(5 * 60 * 1000);
        }

        // The duration reported by the player replaces any earlier value and drives the percentage
        // in onTick.
        mDuration = duration;

        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            if (mDuration > 0) {
                mDurationText.setText(LenaTimer.msToStringWithMin(mDuration));
            } else {
                mDurationText.setText(LenaTimer.msToStringWithMin(0L));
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
        super.onStart(startable, resource);

        // Starting playback clears stall tracking, so a position left from an earlier run does not
        // count as a repeat.
        mLastPosition = 0;
        mLastPositionCount = 0;

        if (mFab != null) {
            mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            // While playing, the fab shows a stop icon; onStop and onStartCompleted restore the
            // play icon through initUI.
            mFab.setImageResource(R.drawable.ic_stop_white_24dp);
        }
        if (mTimerText != null) {
            mTimerText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        }
        if (mDurationText != null) {
            mDurationText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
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
        super.onStop(startable, resource);

        // Resets the icon and texts to the idle look before notifying the outer listener.
        initUI();

        if (mStartableListener != null) {
            mStartableListener.onStop(this, resource);
        }
    }

    @Override
    public void onStartCompleted(Startable startable, final Object resource) {
        super.onStartCompleted(startable, resource);

        // new Handler() binds to the calling thread's Looper; the UI reset and forwarding run 200
        // ms later on that thread, using the resource captured as final.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initUI();

                if (mStartableListener != null) {
                    mStartableListener.onStartCompleted(LenaPlayerFab.this, resource);
                }
            }
        }, 200);
    }

    @Override
    public void onTeardown(Startable startable, Object resource) {
        super.onTeardown(startable, resource);

        if (mStartableListener != null) {
            mStartableListener.onTeardown(this, resource);
        }
    }
}
