/*
 * A fragment that collects one short profile entry, either as typed text of at most 32 characters
 * or as a voice clip recorded to a file. The path and file name passed in give a final audio file
 * and a sibling temp file. A recording always goes to the temp file. Confirming with the mic
 * button renames it to the final file, while cancelling deletes it. mIsInRecordMode decides which
 * branch the mic button takes, and the recorder callbacks switch the card to its record layout.
 * The host activity must implement LenaInputFragmentListener and be a BaseProfileActivity.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.kunko.user.account.BaseProfileActivity;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.Startable;

public class LenaInputFragment extends BaseFragment {
    protected static final String TAG = "LenaInputFragment";
    /**
     * Argument keys read back in onCreate; newInstance stores its values under these keys.
     */
    public static final String INPUT_MODE_EXTRA = "input_mode";
    public static final String TEXT_HINT = "text_hint";
    public static final String FILEPATH_EXTRA = "file_path";
    public static final String FILENAME_EXTRA = "file_name";

    /**
     * Handed to LenaRecorderFab.setMaxRecTime every time setupFileRecorder prepares the recorder.
     */
    protected static final int MAX_PROFILE_INPUT_REC_TIME = 15000;
    /**
     * Installed as a LengthFilter on the text field, so typing or pasting stops at 32 characters.
     */
    public static final int MAX_PROFILE_MSG_LENGTH_LIMIT  = 32;

    /**
     * Every call from this fragment passes mTextHint as fragmentKey, so a host with several inputs
     * tells them apart by their hint strings.
     */
    public interface LenaInputFragmentListener {
        void onSetupDone (LenaInputFragment lenaInputFragment, String fragmentKey, Object params);
        void onStartDone(LenaInputFragment lenaInputFragment, String fragmentKey, Object params);
        void onRecordMode(LenaInputFragment lenaInputFragment, String fragmentKey, String recAudioFileName);
        void onRecordDone(LenaInputFragment lenaInputFragment, String fragmentKey, Uri recAudioFileUri);
        void onRecordCancelled(LenaInputFragment lenaInputFragment, String fragmentKey, String recAudioFileName);
    }

    protected CardView                  mCardView;
    protected TextInputLayout           mTextLayout;
    protected RelativeLayout            mRecordLayout;
    protected AutoCompleteTextView      mText;
    protected FloatingActionButton      mRecorderFab;
    protected ProgressBar               mRecInfiniteProgressBar;
    protected ProgressBar               mRecProgressBar;
    protected AppCompatTextView         mRecTimerText;
    protected FloatingActionButton      mRecCancelFab;
    protected FloatingActionButton      mMicFab;
    protected AppCompatImageView        mDoneImageView;
    LenaRecorderFab                     mLenaRecorderFab;

    protected String                    mInputMode;
    protected String                    mFilePath;
    protected String                    mFileName;
    /**
     * Final recording path, filePath + fileName; null unless both arguments were given.
     */
    protected String                    mRecAudioFileName;
    /**
     * Path the recorder writes to. It is renamed to mRecAudioFileName on confirm and deleted on
     * cancel.
     */
    protected String                    mRecAudioFileNameTmp;
    protected String                    mTextHint;

    protected boolean                   mIsFirstPlayStart = true;
    /**
     * Becomes true only after a confirm leaves an existing final file; reset to false each time
     * the view is built.
     */
    protected boolean                   mIsNameAudioRecorded;
    protected Uri                       mRecAudioUri;

    /**
     * True between a mic tap that starts recording and the confirm or cancel that ends it.
     * onMicClick and onStop branch on it.
     */
    protected boolean                   mIsInRecordMode = false;

    protected LenaInputFragmentListener mListener;

    protected LenaliUserPreference      mLenaliUserPreference;


    /**
     * The first three values go under literal keys that this class's onCreate never reads. The
     * last four go under the public key constants.
     */
    public static LenaInputFragment newInstance(String audioType,
                                                String audioResourcePrefix,
                                         String audioFullFilepath,
                                         String inputMode,
                                         String filePath,
                                         String fileName,
                                         String textHint){
        LenaInputFragment fragment = new LenaInputFragment();

        Bundle args = new Bundle();

        args.putString("audio_type", audioType);
        args.putString("audio_resource_prefix", audioResourcePrefix);
        args.putString("audio_full_filepath", audioFullFilepath);

        args.putString(INPUT_MODE_EXTRA, inputMode);
        args.putString(FILEPATH_EXTRA, filePath);
        args.putString(FILENAME_EXTRA, fileName);
        args.putString(TEXT_HINT, textHint);

        fragment.setArguments(args);

        return fragment;
    }


    public LenaInputFragment() {
        // Required empty public constructor

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so every later mListener use can assume a host listener
        // exists; null checks remain only as a guard.
        if (context instanceof LenaInputFragmentListener) {
            mListener = (LenaInputFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LenaInputFragmentListener");
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read on first creation and again when the fragment is recreated from
        // saved state, since the arguments bundle is kept across recreation.
        if (savedInstanceState == null || getArguments() != null) {
            // When either filePath or fileName is missing, both audio names stay null. onRecClick
            // then returns at once, setupFileRecorder returns false, and setupAudio falls back to
            // the default player.
            if (getArguments() != null) {
                mInputMode = getArguments().getString(INPUT_MODE_EXTRA);
                mTextHint = getArguments().getString(TEXT_HINT);

                mFilePath = getArguments().getString(FILEPATH_EXTRA);
                mFileName = getArguments().getString(FILENAME_EXTRA);

                if((null!=mFilePath) && (null!=mFileName)){
                    // Plain string concatenation, so filePath must already end with its directory
                    // separator.
                    mRecAudioFileName = mFilePath+mFileName;

                    String audioFileExtension = getString(R.string.audio_file_extension);

                    // With the extension resource as ".ext" and filePath "p/", name "a.ext" gives
                    // temp "p/a_tmp.ext", while name "a" gives final "p/a" and temp "p/a_tmp.ext".
                    if(mFileName.endsWith(audioFileExtension)){
                        mRecAudioFileNameTmp = mFilePath + mFileName.replace(audioFileExtension,
                                "_tmp" + audioFileExtension);
                    } else {
                        mRecAudioFileNameTmp = mFilePath + mFileName +
                                "_tmp" + audioFileExtension;
                    }
                }

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mRootView must be assigned before setupUI, because every view lookup there goes through
        // it.
        mRootView =  inflater.inflate(R.layout.fragment_lenainput, container, false);
        setupUI();
        return mRootView;
    }

    @Override
    protected void setupUI() {
        super.setupUI();

        // Hides the soft keyboard for whichever view currently has focus in the activity, so the
        // keyboard does not stay open over the card.
        if(null!=getActivity()) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        mCardView           = mRootView.findViewById(R.id.input_card_view);
        mTextLayout         = mRootView.findViewById(R.id.input_text_layout);
        mText               = mRootView.findViewById(R.id.input_text);
        mRecordLayout       = mRootView.findViewById(R.id.input_record_layout);
        mLenaRecorderFab    = mRootView.findViewById(R.id.rec_progress_fab);
        mRecorderFab        = mRootView.findViewById(R.id.rec_fab);
        mRecInfiniteProgressBar = mRootView.findViewById(R.id.rec_infinite_progress);
        mRecProgressBar     = mRootView.findViewById(R.id.rec_progress);
        mRecTimerText       = mRootView.findViewById(R.id.input_rec_timer_text);
        // These three lookups go through mCardView with no null check, so the layout must contain
        // input_card_view.
        mRecCancelFab       = mCardView.findViewById(R.id.input_cancel_fab);
        mMicFab             = mCardView.findViewById(R.id.input_mic_fab);
        mDoneImageView      = mCardView.findViewById(R.id.input_done_image);

        if(null!=mText){
            InputFilter[] filters = new InputFilter[] {
                    new InputFilter.LengthFilter(MAX_PROFILE_MSG_LENGTH_LIMIT)
            };

            mText.setFilters(filters);

        }

        // Starts in text mode: text field shown, record layout, done mark and cancel button
        // hidden.
        if(null!=mTextLayout) {
            mTextLayout.setVisibility(View.VISIBLE);
        }
        if(null!=mTextLayout) {
            mTextLayout.setHint(mTextHint);
        }

        // hide play timer
        if(null!=mPlayTimerText) {
            mPlayTimerText.setVisibility(View.GONE);
        }

        // hide record layout
        if(null!=mRecordLayout) {
            mRecordLayout.setVisibility(View.GONE);
        }

        if(null!=mDoneImageView) {
            mDoneImageView.setVisibility(View.GONE);
        }

        if(null!=mRecCancelFab){
            mRecCancelFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
        }
        if(null!=mRecProgressBar ) {
            mRecProgressBar.setProgress(0);
        }
        if(null!=mRecCancelFab ) {
            mRecCancelFab.setVisibility(View.GONE);
        }

        // Recording state is reset on every view build. setupAudio below then restores the done
        // mark from the file system, so an earlier recording still shows.
        mIsNameAudioRecorded = false;   // set true once a recording is done

        mIsInRecordMode = false;
        mRecAudioUri = null;

        // Must run after the views are found, since it toggles mDoneImageView and the player
        // button.
        setupAudio();

        if(null!=mMicFab){
            mMicFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMicClick();
                }
            });
        }

        if(null!=mRecorderFab){
            mRecorderFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecClick();
                }
            });
        }

        if(null!=mRecCancelFab){
            mRecCancelFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecCancelClick();
                }
            });
        }
    }

    /**
     * True only for a non-null name whose file exists on disk. An empty or unset name counts as no
     * audio.
     */
    public boolean isAudioAvailable(String audioFileName){
        if(audioFileName!=null){
            File audioFile = new File(audioFileName);

            if(audioFile.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the final file on every resume, so the player and done mark follow a file that
        // appeared or vanished while the fragment was paused.
        setupAudio();
    }

    @Override
    public void onSetupStarted(Startable mInstance, Object arg) {
        super.onSetupStarted(mInstance, arg);
    }

    @Override
    public void onSetupCompleted(Startable mInstance, Object arg, int duration) {
        // Forwarded for any Startable, player or recorder, since there is no type check here.
        super.onSetupCompleted(mInstance, arg, duration);
        if(null != mListener) {
                mListener.onSetupDone(this, mTextHint, arg);
        }
    }

    @Override
    public void onSetupFailed(Startable mInstance, Object arg, String msg) {
        super.onSetupFailed(mInstance, arg, msg);
    }
    @Override
    public void onStart(Startable mInstance, Object arg) {
        super.onStart(mInstance, arg);
        if(mInstance instanceof LenaRecorderFab) {

            if (null != mMicFab) {
                mMicFab.setVisibility(View.VISIBLE);
            }
            if (null != mMicFab) {
                mMicFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if(null!=mMicFab && null != getActivity()) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            if(null!=mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.GONE);
            }

            if (mPlayTimerText != null) {
                mPlayTimerText.setVisibility(View.GONE);
            }
            if (null != mTextLayout) {
                mTextLayout.setVisibility(View.GONE);
            }
            if (null != mRecordLayout) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
            if (null != mRecCancelFab) {
                mRecCancelFab.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStartFailed(Startable mInstance, Object arg, String msg) {
        super.onStartFailed(mInstance, arg, msg);
    }

    @Override
    public void onStartCompleted(Startable mInstance, Object arg) {
        // Repeats the onStart layout switch for the recorder, then notifies the listener for any
        // Startable that completed its start.
        super.onStartCompleted(mInstance, arg);
        if(mInstance instanceof LenaRecorderFab) {
            if(null!=mMicFab) {
                mMicFab.setVisibility(View.VISIBLE);
            }
            if(null!=mMicFab) {
                mMicFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if(null!=mMicFab && null != getActivity()) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            if(null!=mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.GONE);
            }

            if (mPlayTimerText != null) {
                mPlayTimerText.setVisibility(View.GONE);
            }
            if(null!=mTextLayout) {
                mTextLayout.setVisibility(View.GONE);
            }
            if(null!=mRecordLayout) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
            if(null!=mRecCancelFab) {
                mRecCancelFab.setVisibility(View.VISIBLE);
            }
        }
        if(null != mListener) {
                mListener.onStartDone(this, mTextHint, arg);
            }
    }

    @Override
    public void onStop(Startable mInstance, Object arg) {
        super.onStop(mInstance, arg);
        if(mInstance instanceof LenaRecorderFab) {
            if(null!=mMicFab) {
                mMicFab.setVisibility(View.VISIBLE);
            }
            if(null!=mMicFab) {
                mMicFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if(null!=mMicFab && null != getActivity()) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }

            if(null!=mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.VISIBLE);
            }

            // Loads the temp file rather than the final one, because the recording is not yet
            // confirmed.
            setupFilePlayer(mRecAudioFileNameTmp);

            if(mPlayerFab != null) {
                mPlayerFab.performClick();
            }

            if (mPlayTimerText != null) {
                mPlayTimerText.setVisibility(View.GONE);
            }
            if(null!=mTextLayout) {
                mTextLayout.setVisibility(View.GONE);
            }
            if(null!=mRecordLayout) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
            if(null!=mRecCancelFab) {
                mRecCancelFab.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTeardown(Startable mInstance, Object arg) {
        super.onTeardown(mInstance, arg);
    }

    /**
     * Greys out or restores the card and its controls. The colour change and progress-bar
     * visibility are guarded by activity and view checks, while the enabled flags below apply
     * whenever the views exist.
     */
    public void enableViews(boolean enable){
        if(enable){
            if (mCardView != null && getActivity() != null) {
                mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorH));
            }
            if (mPlayerFab != null && getActivity() != null) {
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                                                            getActivity(),
                                                            R.color.colorPrimary)));
            }
            if (mMicFab != null && getActivity() != null) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                        getActivity(),
                        R.color.colorPrimary)));
            }
            if(null!=mRecInfiniteProgressBar){
                mRecInfiniteProgressBar.setVisibility(View.VISIBLE);
            }
            if(null!=mRecProgressBar ) {
                mRecProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCardView != null && getActivity() != null) {
                mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorG));
            }
            if (mPlayerFab != null && getActivity() != null) {
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                                                            getActivity(),
                                                            R.color.colorG)));
            }
            if (mMicFab != null && getActivity() != null) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                        getActivity(),
                        R.color.colorG)));
            }
            if(null!=mRecInfiniteProgressBar){
                mRecInfiniteProgressBar.setVisibility(View.GONE);
            }
            if(null!=mRecProgressBar ) {
                mRecProgressBar.setVisibility(View.GONE);
            }
        }

        if (mCardView != null) {
            mCardView.setEnabled(enable);
        }
        if (mPlayerFab != null) {
            mPlayerFab.setEnabled(enable);
        }
        if (mTextLayout != null) {
            mTextLayout.setEnabled(enable);
        }
        // Focus is cleared in both directions, so disabling or re-enabling drops the cursor from
        // the text field.
        if (mTextLayout != null) {
            mTextLayout.clearFocus();
        }
        if (mText != null) {
            mText.setEnabled(enable);
        }
        if (mRecordLayout != null) {
            mRecordLayout.setEnabled(enable);
        }
        if (mRecorderFab != null) {
            mRecorderFab.setEnabled(enable);
        }
        if (mPlayTimerText != null) {
            mPlayTimerText.setEnabled(enable);
        }
        if (mRecTimerText != null) {
            mRecTimerText.setEnabled(enable);
        }
        if (mRecCancelFab != null) {
            mRecCancelFab.setEnabled(enable);
        }
        if (mMicFab != null) {
            mMicFab.setEnabled(enable);
        }
    }


    /**
     * Toggles between text and record mode. Entering record mode starts recording at once. Leaving
     * it confirms the take by promoting the temp file to the final file and reporting the result.
     */
    public void onMicClick(){
        mIsFirstPlayStart = false;

        if(null!=mLenaPlayerFab) {
            // The player is torn down in both branches, so playback of a take never overlaps a new
            // recording or the rename.
            mLenaPlayerFab.teardown();
        }

        if (mIsInRecordMode) {
            // Move to off record mode
            mIsInRecordMode = false;

            if(null!=mLenaRecorderFab) {
                // The recorder is released before the rename, so the temp file is no longer being
                // written.
                mLenaRecorderFab.teardown();
            }


            // Rename Tmp file to main file
            if(mRecAudioFileName != null) {
                File audioFile = new File(mRecAudioFileName);
                if(mRecAudioFileNameTmp != null) {
                    File tmpAudioFile = new File(mRecAudioFileNameTmp);
                    if (tmpAudioFile.exists()) {
                        // The rename result is ignored; the exists check on the final file below
                        // decides the outcome. With no temp file, an earlier final file still
                        // exists, so onRecordDone fires again with that older file.
                        tmpAudioFile.renameTo(audioFile);
                    }
                }

                if (audioFile.exists()) {
                    mRecAudioUri = Uri.fromFile(audioFile);
                    mIsNameAudioRecorded = true;

                    if (null != mListener) {
                        mListener.onRecordDone(this, mTextHint, mRecAudioUri);
                    }
                } else {
                    mRecAudioUri = null;
                    mIsNameAudioRecorded = false;
                }
            }

            // Rebuilds the player from the final file now that it may exist.
            setupAudio();

            if(null!=mMicFab) {
                mMicFab.setVisibility(View.VISIBLE);
            }
            if(null!=mMicFab) {
                mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
            }
            if(null!=mMicFab && null != getActivity()) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            }
            if(null!=mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.VISIBLE);
            }

            if(mPlayTimerText != null) {
                mPlayTimerText.setVisibility(View.GONE);
            }
            if(null!=mTextLayout) {
                mTextLayout.setVisibility(View.VISIBLE);
            }
            if(null!=mRecordLayout) {
                mRecordLayout.setVisibility(View.GONE);
            }
            if(null!=mRecCancelFab) {
                mRecCancelFab.setVisibility(View.GONE);
            }

            enableViews(true);
            // The cast assumes the host is a BaseProfileActivity and throws ClassCastException
            // otherwise. true re-enables the activity's other inputs.
            if (getActivity() != null) {
                ((BaseProfileActivity) getActivity()).enableViews(mTextHint, true);
            }
        } else {
            // Move to record mode
            mIsInRecordMode = true;

            // mIsInRecordMode is set before this call, which returns early when there is no temp
            // path; the next mic tap then takes the confirm branch.
            onRecClick();

            // Show 'check' image if the recorded audio file exists
            if(mRecAudioFileName!=null) {
                File mp3File = new File(mRecAudioFileName);

                if (mp3File.exists()) {
                    mDoneImageView.setVisibility(View.VISIBLE);
                } else {
                    mDoneImageView.setVisibility(View.GONE);
                }
            }

            enableViews(true);
            if (getActivity() != null) {
                ((BaseProfileActivity) getActivity()).enableViews(mTextHint, false);
            }

            if(null!=mMicFab) {
                mMicFab.setVisibility(View.VISIBLE);
            }
            if(null!=mMicFab) {
                mMicFab.setImageResource(R.drawable.ic_done_white_24dp);
            }
            if(null!=mMicFab && null != getActivity()) {
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));
            }
            if(null!=mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.GONE);
            }

            if(mPlayTimerText != null) {
                mPlayTimerText.setVisibility(View.GONE);
            }
            if(null!=mTextLayout) {
                mTextLayout.setVisibility(View.GONE);
            }
            if(null!=mRecordLayout) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
            if(null!=mRecCancelFab) {
                mRecCancelFab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true only when both recorder views exist and a temp path is known. The recorder is
     * always aimed at the temp file, never at the final one.
     */
    protected boolean setupFileRecorder() {
        if(null != mRecorderFab && null != mLenaRecorderFab) {
            if(mRecAudioFileNameTmp != null){
                mLenaRecorderFab.setMaxRecTime(MAX_PROFILE_INPUT_REC_TIME);
                mLenaRecorderFab.initUI(mRecorderFab, mRecInfiniteProgressBar, mRecProgressBar);
                mLenaRecorderFab.setupClick(mRecAudioFileNameTmp,
                        true,
                        mRecTimerText,
                        null,
                        this);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tears down both player and recorder first, so only one audio component holds the file. It
     * tells the listener before the new recorder is set up, then simulates a tap on the record
     * button.
     */
    public void onRecClick(){
        if(mRecAudioFileNameTmp == null) {
            return;
        }

        if(null!=mLenaPlayerFab) {
            mLenaPlayerFab.teardown();
        }

        if(null!=mLenaRecorderFab) {
            mLenaRecorderFab.teardown();
        }

        if(null!=mListener){
            // Reports the final file name, not the temp path being written.
            mListener.onRecordMode(this, mTextHint, mRecAudioFileName);
        }

        setupFileRecorder();

        if(null!=mRecorderFab) {
            mRecorderFab.performClick();
        }
    }

    /**
     * Discards the take: the temp file is deleted and the final file is left as it was, so a
     * recording confirmed earlier survives a cancel.
     */
    public void onRecCancelClick(){
        mIsInRecordMode = false;

        if(null!=mLenaPlayerFab) {
            mLenaPlayerFab.teardown();
        }

        if(null!=mLenaRecorderFab) {
            mLenaRecorderFab.teardown();
        }

        if(null!=mListener) {
            mListener.onRecordCancelled(this, mTextHint, mRecAudioFileName);
        }


        // Delete Tmp mp3
        if(mRecAudioFileNameTmp != null) {
            File tmpAudioFile = new File(mRecAudioFileNameTmp);
            if(tmpAudioFile.exists()){
                tmpAudioFile.delete();
            }
        }

        // Re-selects the player source from the final file, showing the done mark again if an
        // earlier recording exists.
        setupAudio();

        enableViews(true);
        if (getActivity() != null) {
            ((BaseProfileActivity) getActivity()).enableViews(mTextHint, true);
        }

        if(null!=mMicFab) {
            mMicFab.setVisibility(View.VISIBLE);
        }
        if(null!=mMicFab) {
            mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
        }
        if(null!=mMicFab && null != getActivity()) {
            mMicFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
        }

        if(null!=mPlayTimerText) {
            mPlayTimerText.setVisibility(View.GONE);
        }
        if(null!=mTextLayout) {
            mTextLayout.setVisibility(View.VISIBLE);
        }
        if(null!=mRecordLayout) {
            mRecordLayout.setVisibility(View.GONE);
        }
        if(null!=mRecCancelFab) {
            mRecCancelFab.setVisibility(View.GONE);
        }
    }

    /**
     * With a final file, the done mark is shown, and the player button is shown only if
     * setupFilePlayer reports success. Without one, the mark is hidden and setupAudioPlayer
     * prepares the default audio.
     */
    protected void setupAudio(){
        if(isAudioAvailable(mRecAudioFileName)){

            if(null!=mDoneImageView) {
                mDoneImageView.setVisibility(View.VISIBLE);
            }

            // Setup player
            if(setupFilePlayer(mRecAudioFileName)) {

                if (null != mLenaPlayerFab) {
                    mLenaPlayerFab.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if(null!=mDoneImageView) {
                mDoneImageView.setVisibility(View.GONE);
            }
            // Setup player with default audio
            setupAudioPlayer();
        }
    }

    /**
     * Simulates a tap on the play button, whatever source setupAudio or setupPlayer last loaded.
     */
    public void playClick(){
        if(null!=mPlayerFab) {
            mPlayerFab.performClick();
        }
    }

    public void playTeardown(){
        if(null!=mLenaPlayerFab) {
            mLenaPlayerFab.teardown();
        }
    }

    /**
     * Lets a caller load another local file. The player button is made visible only when setup
     * succeeds; otherwise its visibility is left unchanged.
     */
    public void setupPlayer(String localAudioFile){
        if(setupFilePlayer(localAudioFile)) {
            if (null != mLenaPlayerFab) {
                mLenaPlayerFab.setVisibility(View.VISIBLE);
            }
        }
    }

    public AutoCompleteTextView getTextView(){
        return mText;
    }

    /**
     * Returns null before the view is built, as do getText and setText's no-op.
     */
    public Editable getEditable(){
        if(null!=mText) {
            return mText.getText();
        }
        return null;
    }

    public String getText(){
        if(null!=mText) {
            return mText.getText().toString();
        }
        return null;
    }

    public void setText(String newText){
        if(null!=mText) {
            mText.setText(newText);
        }
    }

    @Override
    public void onStop() {
        // The recorder is released first, then a recording still in progress is cancelled through
        // the cancel button's handler. Leaving the screen mid-recording therefore deletes the temp
        // file and reports onRecordCancelled rather than keeping the take.
        if(null!=mLenaRecorderFab) {
            mLenaRecorderFab.teardown();
        }

        if (mIsInRecordMode && mRecCancelFab!=null) {
            mRecCancelFab.performClick();
        }

        super.onStop();
    }
}
