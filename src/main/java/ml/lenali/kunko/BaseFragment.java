/*
 * Reads an audio source (a named resource or a file path or URL) from the fragment arguments,
 * finds the playback widgets in the root view, and wires the player button to that source.
 * onCreate fills the audio fields, setupUI finds the views, and setupAudioPlayer then shows or
 * hides the player button. setupAudioPlayer depends on setupUI having run, because both player
 * setups return false while mPlayerFab or mLenaPlayerFab is null. As the player's listener, the
 * fragment swaps in whichever LenaPlayerFab finishes setup and reports setup failures through the
 * host activity. It tears the player down in onStop, and it requires the host activity to
 * implement BaseActivityListener.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

/**
 * Most player callbacks are empty hooks for subclasses to override; only setup completion and
 * setup failure have behaviour here.
 */
public class BaseFragment extends Fragment implements StartableListener {
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate; the type value picks between the resource and file paths in
     * setupAudioPlayer.
     */
    public static final String AUDIO_RESOURCE_PREFIX_EXTRA = "audio_resource_prefix";
    public static final String AUDIO_FULL_FILEPATH_EXTRA = "audio_full_filepath";
    public static final String AUDIO_TYPE_EXTRA = "audio_type";

    /**
     * Compared case-insensitively against "resource" and "file"; null or any other value hides the
     * player button.
     */
    protected String mAudioType;
    protected String mAudioResourcePrefix;
    protected String mAudioFullFilePath;

    protected View mRootView;
    protected BaseActivityListener mBaseActivityListener;
    protected LenaliUserPreference mLenaliUserPreference;

    /**
     * Set by setupResourcePlayer from the resource prefix, or to -1 when the fragment has no
     * activity; only values above zero are wired to the player.
     */
    protected int mResId;
    protected FloatingActionButton mPlayerFab;
    /**
     * Package-private and replaceable: onSetupCompleted replaces it with the LenaPlayerFab that
     * reported completion.
     */
    LenaPlayerFab mLenaPlayerFab;
    protected ProgressBar mPlayInfiniteProgressBar;
    protected ProgressBar mPlayProgressBar;
    protected AppCompatTextView mPlayTimerText;
    protected AppCompatTextView mPlayDurationText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLenaliUserPreference = LenaliUserPreference.getInstance();
        // Arguments are read on every creation, including after a restore, so the three audio
        // fields are filled whenever arguments are present.
        if (getArguments() != null) {
            mAudioType = getArguments().getString(AUDIO_TYPE_EXTRA);
            mAudioResourcePrefix = getArguments().getString(AUDIO_RESOURCE_PREFIX_EXTRA);
            mAudioFullFilePath = getArguments().getString(AUDIO_FULL_FILEPATH_EXTRA);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Keeps whatever view the base implementation returns; setupUI does nothing while this
        // stays null.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    /**
     * Any id missing from the layout leaves its field null, and the player setups then bail out if
     * either fab is among them.
     */
    protected void setupUI() {
        if (mRootView == null) return;

        mPlayerFab = mRootView.findViewById(R.id.play_fab);
        mLenaPlayerFab = mRootView.findViewById(R.id.play_progress_fab);
        mPlayInfiniteProgressBar = mRootView.findViewById(R.id.play_infinite_progress);
        mPlayProgressBar = mRootView.findViewById(R.id.play_progress);
        mPlayTimerText = mRootView.findViewById(R.id.input_play_timer_text);
        mPlayDurationText = mRootView.findViewById(R.id.main_duration_text);
    }

    /**
     * The button ends up visible only when the matching setup returns true. For example, type
     * "FILE" with an existing path makes it visible, while a null type or a type of "stream" hides
     * it.
     */
    protected void setupAudioPlayer() {
        if (mAudioType != null) {
            if (mAudioType.equalsIgnoreCase("resource")) {
                if (setupResourcePlayer()) {
                    if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.VISIBLE);
                } else {
                    if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.GONE);
                }
            } else if (mAudioType.equalsIgnoreCase("file")) {
                if (setupFilePlayer(mAudioFullFilePath)) {
                    if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.VISIBLE);
                } else {
                    if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.GONE);
                }
            } else {
                if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.GONE);
            }
        } else {
            if (mLenaPlayerFab != null) mLenaPlayerFab.setVisibility(View.GONE);
        }
    }

    protected boolean setupResourcePlayer() {
        if (mPlayerFab == null || mLenaPlayerFab == null) return false;

        if (mAudioResourcePrefix == null) return false;
        // A missing activity gives -1, and any non-positive id takes the else branch and hides the
        // button.
        mResId = (getActivity() != null) ? LenaliUtils.getResourceIdByName(getActivity(), mAudioResourcePrefix) : -1;
        if (mResId > 0) {
            mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar, mPlayProgressBar);

            // Passes this fragment as the listener, so setup results come back to onSetupCompleted
            // or onSetupFailed.
            mLenaPlayerFab.setupClick(mResId, false , mPlayTimerText, mPlayDurationText, this);

            return true;
        } else {
            mLenaPlayerFab.setVisibility(View.GONE);
        }

        return false;
    }

    protected boolean setupFilePlayer(String audioFilePath) {
        if (mPlayerFab == null || mLenaPlayerFab == null) return false;

        if (audioFilePath == null) return false;

        if (!LenaliUtils.fileExists(audioFilePath) && !audioFilePath.startsWith("https://")) {
            mLenaPlayerFab.setVisibility(View.GONE);
            return false;
        }
        mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar, mPlayProgressBar);

        mLenaPlayerFab.setupClick(audioFilePath, false, mPlayTimerText, mPlayDurationText, this);

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens at attach time, so a host activity without BaseActivityListener fails
        // immediately with a RuntimeException.
        if (context instanceof BaseActivityListener) {
            mBaseActivityListener = (BaseActivityListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement mBaseActivityListener");
        }
    }

    @Override
    public void onSetupStarted(Startable startable, Object data) {

    }

    @Override
    public void onStart(Startable startable, Object data) {

    }

    @Override
    public void onStartFailed(Startable startable, Object data, String errorMessage) {

    }

    @Override
    public void onPause(Startable startable, Object data) {

    }

    @Override
    public void onStop(Startable startable, Object data) {

    }

    @Override
    public void onSetupCompleted(Startable startable, Object data, int duration) {
        // If a different LenaPlayerFab completed setup, the current one is torn down first, which
        // leaves only one player active. A startable that is not a LenaPlayerFab changes nothing.
        if (mLenaPlayerFab != null) {
            if (startable instanceof LenaPlayerFab) {
                if (mLenaPlayerFab != (LenaPlayerFab) startable) {
                    mLenaPlayerFab.teardown();
                }
            }
        }
        if (startable instanceof LenaPlayerFab) {
            mLenaPlayerFab = (LenaPlayerFab) startable;
        }
    }

    @Override
    public void onSetupFailed(Startable startable, Object data, String errorMessage) {
        // Messages show only when the host is a BaseCompatActivity. An http(s) source combined
        // with no connectivity gets the connection message, and every other failure gets the
        // generic playback error.
        if (getActivity() instanceof BaseCompatActivity) {
            if (data != null && (data instanceof String) && ((String)data).startsWith("http")) {
                if (!LenaliUtils.isConnected(getActivity())) {
                    ((BaseCompatActivity)getActivity()).showSnackErrorMessage(R.string.internet_connection_not_available);
                    return;
                }
            }
            ((BaseCompatActivity)getActivity()).showSnackErrorMessage(R.string.error_play_audio);
        }
    }

    @Override
    public void onStartCompleted(Startable startable, Object data) {

    }

    @Override
    public void onTeardown(Startable startable, Object data) {

    }

    @Override
    public void onStop() {
        // Releases the player whenever the fragment stops, before the base class handles the stop.
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        super.onStop();
    }

    protected void showToast(String text) {
        // Silently skipped when the fragment is detached, since a toast needs a context.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }


}
