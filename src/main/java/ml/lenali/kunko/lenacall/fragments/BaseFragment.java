/*
 * Carries an audio source between the arguments and a LenaPlayerFab player. onCreate reads the
 * source type, resource prefix and file path from the arguments. A subclass must set mRootView,
 * then call setupUI to bind the player views, then setupAudioPlayer, which picks a resource or
 * file source and shows or hides the player fab. The host activity must implement
 * BaseActivityListener, or attaching throws. As the player's listener, the fragment adopts each
 * newly set-up player, reports setup failures in a snackbar and tears the player down in onStop.
 */
package ml.lenali.kunko.lenacall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.kunko.BaseActivityListener;
import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;
import ml.lenali.lenaplayer.StartableListener;

public class BaseFragment extends Fragment implements StartableListener {
    /**
     * The type value is compared ignoring case in setupAudioPlayer, so "File" or "RESOURCE" also
     * match.
     */
    public static final String AUDIO_TYPE_EXTRA = "audio_type"; // file, resource
    public static final String AUDIO_RESOURCE_PREFIX_EXTRA = "audio_resource_prefix";
    public static final String AUDIO_FULL_FILEPATH_EXTRA = "audio_full_filepath";

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected LenaliUserPreference mLenaliUserPreference;
    protected BaseActivityListener mBaseActivityListener;

    /**
     * Reassigned in onSetupCompleted when another LenaPlayerFab finishes setup, so it tracks the
     * latest player.
     */
    LenaPlayerFab mLenaPlayerFab;
    protected FloatingActionButton mPlayerFab;
    protected ProgressBar mPlayInfiniteProgressBar;
    protected ProgressBar mPlayProgressBar;
    protected AppCompatTextView mPlayTimerText;
    protected AppCompatTextView mPlayDurationText;

    /**
     * Set from the resource prefix; only a positive id counts as a found resource.
     */
    protected int mResId;
    protected View mRootView;
    protected String mAudioType;
    protected String mAudioResourcePrefix;
    protected String mAudioFullFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLenaliUserPreference = LenaliUserPreference.getInstance();

        // Arguments are read on every creation, including after a restore.
        if(getArguments() != null) {
            mAudioType = getArguments().getString(AUDIO_TYPE_EXTRA);
            mAudioResourcePrefix = getArguments().getString(AUDIO_RESOURCE_PREFIX_EXTRA);
            mAudioFullFilePath = getArguments().getString(AUDIO_FULL_FILEPATH_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whatever super returns is kept, and setupUI does nothing while this stays null, so
        // subclasses must assign a real root view.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        return mRootView;
    }

    protected void setupUI() {
        if(mRootView == null)
            return;

        // Each lookup yields null if the layout lacks the id; the setup methods check only the two
        // fabs for null.
        mLenaPlayerFab = (LenaPlayerFab) mRootView.findViewById(R.id.play_progress_fab);
        mPlayerFab = (FloatingActionButton) mRootView.findViewById(R.id.play_fab);

        mPlayInfiniteProgressBar = (ProgressBar) mRootView.findViewById(R.id.play_infinite_progress);
        mPlayProgressBar = (ProgressBar) mRootView.findViewById(R.id.play_progress);

        mPlayTimerText = (AppCompatTextView) mRootView.findViewById(R.id.input_play_timer_text);
        mPlayDurationText = (AppCompatTextView) mRootView.findViewById(R.id.main_duration_text);
    }

    /**
     * The fab ends visible only when the type matches and that setup returns true; a null type, an
     * unknown type or a failed setup hides it.
     */
    protected void setupAudioPlayer() {
        if(mAudioType != null) {
            if (mAudioType.equalsIgnoreCase("resource")) {
                if (setupResourcePlayer()) {
                    if(mLenaPlayerFab != null)
                        mLenaPlayerFab.setVisibility(View.VISIBLE);
                } else {
                    if(mLenaPlayerFab != null)
                        mLenaPlayerFab.setVisibility(View.GONE);
                }
            } else if (mAudioType.equalsIgnoreCase("file")) {
                if (setupFilePlayer(mAudioFullFilePath)) {
                    if(mLenaPlayerFab != null)
                        mLenaPlayerFab.setVisibility(View.VISIBLE);
                } else {
                    if(mLenaPlayerFab != null)
                        mLenaPlayerFab.setVisibility(View.GONE);
                }
            } else {
                if(mLenaPlayerFab != null)
                    mLenaPlayerFab.setVisibility(View.GONE);
            }
        } else {
            if(mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.GONE);
        }
    }

    /**
     * Fails without both fab views or a prefix. The prefix is resolved by name, and an id of zero
     * or less hides the fab.
     */
    protected boolean setupResourcePlayer() {
        if(mPlayerFab == null || mLenaPlayerFab == null)
            return false;

        if(mAudioResourcePrefix == null)
            return false;

        mResId = LenaliUtils.getResourceIdByName(getActivity(), mAudioResourcePrefix);

        if(mResId > 0) {
            // initUI runs before setupClick so the player has its fab and progress bars before
            // clicks are wired; passing this routes player callbacks back here.
            mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar, mPlayProgressBar);
            mLenaPlayerFab.setupClick(mResId, false, mPlayTimerText, mPlayDurationText, this);
            return true;
        } else {
            mLenaPlayerFab.setVisibility(View.GONE);
        }

        return false;
    }

    protected boolean setupFilePlayer(String fullFilePath) {
        if (mPlayerFab == null || mLenaPlayerFab == null)
            return false;

        if (fullFilePath == null)
            return false;

        // Remote files are streamed, so only local paths must exist
        if (!LenaliUtils.fileExists(fullFilePath) && !fullFilePath.startsWith("https://")) {
            mLenaPlayerFab.setVisibility(View.GONE);
            return false;
        }

        mLenaPlayerFab.initUI(mPlayerFab, mPlayInfiniteProgressBar, mPlayProgressBar);
        mLenaPlayerFab.setupClick(fullFilePath, false, mPlayTimerText, mPlayDurationText, this);

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach so that mBaseActivityListener is never null later.
        if (activity instanceof BaseActivityListener) {
            mBaseActivityListener = (BaseActivityListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement mBaseActivityListener");
        }
    }

    @Override
    public void onSetupStarted(Startable startable, Object o) {

    }

    @Override
    public void onSetupCompleted(Startable startable, Object o, int i) {
        // When a different LenaPlayerFab reports setup, the one held so far is torn down first, so
        // this fragment keeps only one set-up player.
        if(mLenaPlayerFab != null && startable instanceof LenaPlayerFab && mLenaPlayerFab != startable)
            mLenaPlayerFab.teardown();

        if(startable instanceof LenaPlayerFab)
            mLenaPlayerFab = (LenaPlayerFab) startable;
    }

    @Override
    public void onStart(Startable startable, Object o) {

    }

    @Override
    public void onPause(Startable startable, Object o) {

    }

    @Override
    public void onStop(Startable startable, Object o) {

    }

    @Override
    public void onTeardown(Startable startable, Object o) {

    }

    @Override
    public void onStartFailed(Startable startable, Object o, String s) {

    }

    @Override
    public void onStartCompleted(Startable startable, Object o) {

    }

    /**
     * Only a String source starting with "http" gets a connectivity check: offline shows the
     * no-connection message, online the generic play error. Every other source gets the generic
     * error.
     */
    @Override
    public void onSetupFailed(Startable startable, Object o, String s) {
        if(getActivity() instanceof BaseCompatActivity && o instanceof String &&
                ((String) o).startsWith("http")) {
            if(!LenaliUtils.isConnected(getActivity())) {
                ((BaseCompatActivity) getActivity()).showSnackErrorMessage(R.string.internet_connection_not_available);
            } else {
                ((BaseCompatActivity) getActivity()).showSnackErrorMessage(R.string.error_play_audio);
            }
        } else {
            ((BaseCompatActivity) getActivity()).showSnackErrorMessage(R.string.error_play_audio);
        }
    }

    @Override
    public void onStop() {
        // The player is torn down before super.onStop, so playback does not continue after the
        // fragment stops.
        if(mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();

        super.onStop();
    }

    /**
     * Uses the attached activity as context, so call it only while attached.
     */
    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
