/*
 * Holds the state for composing a message with recorded audio inside a host activity, and reacts
 * to a LenaSendFragment's callbacks. setupUI resets the recorded-audio state and loads the user.
 * After that, the callbacks tear down the player fab, when one is set, whenever the fragment
 * finishes setup, enters record mode or cancels. Once a recording finishes, its Uri is stored, so
 * mIsMessageAudioRecorded and mMessageRecAudioUri describe the latest finished recording.
 */
package ml.lenali.kunko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ml.lenali.kunko.LenaSendFragment;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.account.LanguageSelectionActivity;
import ml.lenali.lenaplayer.LenaPlayerFab;

public class LenaSendViewHolder implements LenaSendFragment.LenaInputFragmentListener {
    public static final String TAG = LenaSendViewHolder.class.getSimpleName();

    public Activity mActivity;
    public String mContextKey;

    public String mUsername;
    public LenaliUserPreference mLenaliUserPreference;

    protected String mMessage;
    protected boolean mIsMessageAudioRecorded;
    protected String mMessageRecAudioFileName;
    protected Uri mMessageRecAudioUri;

    protected LenaSendFragment mLenaSendFragment;
    protected LenaPlayerFab mLenaPlayerFab;
    protected FloatingActionButton mPlayerFab;
    protected ProgressBar mPlayProgressBar;
    protected ProgressBar mPlayInfiniteProgressBar;

    public LenaSendViewHolder(Activity activity) {
        mActivity = activity;
    }

    protected void setupUI() {
        // Without a host activity there is no window, focus or way to redirect, so nothing is
        // reset.
        if (mActivity == null) {
            return;
        }

        // Hides the soft keyboard only when some view has focus, since the window token comes from
        // that view.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Clears any earlier recording so a new compose session starts without audio.
        mIsMessageAudioRecorded = false;
        mMessageRecAudioUri = null;

        mLenaliUserPreference = LenaliUserPreference.getInstance();
        mUsername = mLenaliUserPreference.getUsername();
        // With no stored username, the host activity is replaced by LanguageSelectionActivity.
        if (mUsername == null) {
            Intent intent = new Intent(mActivity, LanguageSelectionActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }

    @Override
    public void onStartDone(LenaSendFragment lenaInputFragment, String key, Object passedObject) {
    }

    @Override
    public void onSetupDone(LenaSendFragment lenaInputFragment, String key, Object passedObject) {
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onRecordMode(LenaSendFragment lenaInputFragment, String key, String label) {
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onRecordCancelled(LenaSendFragment lenaInputFragment, String key, String label) {
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onRecordDone(LenaSendFragment lenaInputFragment, String key, Uri uri) {
        // Only a finished recording marks audio as present; a cancelled recording leaves both
        // fields as they were.
        mIsMessageAudioRecorded = true;
        mMessageRecAudioUri = uri;
    }
}
