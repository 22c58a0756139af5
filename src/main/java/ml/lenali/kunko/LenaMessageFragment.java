/*
 * Hosts an audio-message input: a card with a mic button that records to a temporary file, plays
 * the take back, and hands a renamed copy plus the typed text to the host activity. The host must
 * implement LenaMessageFragmentListener, which onAttach checks, and receives setup, start,
 * record-mode, cancel and done events. onCreate fixes the file paths, and setupUI binds views and
 * listeners and resets all state. The mic button then toggles mIsInRecordMode: the first press
 * starts recording through onRecClick and setupFileRecorder, and the second stops it and renames
 * the temporary file. Recorder callbacks switch the card between the recording and playback
 * layouts, and a cancel, or a stop while recording, discards the temporary file.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Date;

import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.Startable;

/**
 * Uses the player views mLenaPlayerFab, mPlayerFab and mPlayTimerText and the mRootView it
 * inherits, alongside its own recorder views. It also receives the Startable callbacks below,
 * because setupFileRecorder registers this fragment with the recorder.
 */
public class LenaMessageFragment extends BaseFragment {
  protected static final String TAG = "LenaMessageFragment";

  /**
   * Evaluates to 240000; setupFileRecorder passes it to setMaxRecTime before each new recording.
   */
  protected static final int MAX_PHOTO_INPUT_REC_TIME = 4*60*1000;
  /**
   * Argument key whose value onCreate copies into mInputMode.
   */
  public static final String INPUT_MODE_EXTRA = "input_mode";

  public static final String TEXT_HINT = "text_hint";

  public static final String FILENAME_EXTRA = "file_name";
  public static final String FILEPATH_EXTRA = "file_path";

  protected View mInputSendView;
  protected String mInputMode;
  protected String mTextHint;

  protected boolean mIsFirstPlayStart = true;
  /**
   * True from the first mic press, which starts recording, until the second mic press or a cancel.
   * onMicClick branches on it, and the delayed runnable and onStop both check it.
   */
  protected boolean mIsInRecordMode = false;
  /**
   * Set by the text watcher only when the trimmed text is non-empty.
   */
  protected boolean mIsInTextMode = false;

  /**
   * Set only after the temporary recording has been renamed and the renamed file exists; each new
   * start, cancel or initFiles clears it.
   */
  protected boolean mIsAudioRecorded = false;
  protected boolean mIsImagePicked = false;
  protected boolean mIsVideoPicked = false;

  protected String mUsername;
  protected String mAudioFilePath;
  protected String mImageFilePath;
  protected String mVideoFilePath;
  /**
   * Final name of the last kept recording, built in onMicClick. It is null until a take is kept,
   * and it is passed as-is to onRecordMode and onRecordCancelled.
   */
  protected String mRecAudioFileName;
  /**
   * Temporary file that each recording is written to and played back from. onCreate fixes it as
   * the audio folder plus R.string.audio_tmp, so every new recording reuses the same path.
   */
  protected String mRecAudioFileNameTmp;

  protected Uri mPhotoUri;
  protected Uri mThumbnailUri;
  protected Uri mVideoUri;
  protected Uri mFileUri;
  /**
   * File Uri of the renamed recording that is handed to onRecordDone.
   */
  protected Uri mRecAudioUri;

  // views
  protected CardView mCardView;
  /**
   * Looked up in the activity's layout rather than the fragment's, so it can be null; every use of
   * it, and of mAudioFab, is null-checked.
   */
  protected CardView mAudioCardView;
  protected FloatingActionButton mAudioFab;
  protected TextInputLayout mTextLayout;
  protected AutoCompleteTextView mText;
  protected RelativeLayout mRecordLayout;
  protected FloatingActionButton mRecorderFab;
  /**
   * Recorder controller bound to rec_progress_fab. It drives mRecorderFab and the progress bars
   * once setupFileRecorder calls initUI.
   */
  LenaRecorderFab mLenaRecorderFab;
  protected ProgressBar mRecProgressBar;
  protected FloatingActionButton mMicFab;
  protected AppCompatImageView mRecCancelView;
  protected AppCompatImageView mDoneImageView;
  protected RelativeLayout mMessageInputSizeLayout;
  protected ProgressBar mRecInfiniteProgressBar;
  protected AppCompatTextView mRecTimerText;

  /**
   * Host activity, cast in onAttach; every listener call below goes to it.
   */
  protected LenaMessageFragmentListener mLenaInputFragmentListener;

  /**
   * The fragment calls onSetupDone and onStartDone from the Startable callbacks, onRecordMode at
   * each recording start, onRecordCancelled on cancel, and onRecordDone when a take is kept,
   * passing the typed text and the file Uri.
   */
  public interface LenaMessageFragmentListener {
    void onSetupDone(LenaMessageFragment lenaInputFragment, Object setupData);
    void onStartDone(LenaMessageFragment lenaInputFragment, Object startData);

    void onRecordCancelled(LenaMessageFragment lenaInputFragment, String audioFilename);
    void onRecordDone(LenaMessageFragment lenaInputFragment, String message, Uri audioUri);
    void onRecordMode(LenaMessageFragment lenaInputFragment, String audioFilename);
  }

  /**
   * The keys are stored in the arguments; onCreate reads only INPUT_MODE_EXTRA, on every create.
   */
  public static LenaMessageFragment newInstance(
          String audioType, String audioResourcePrefix, String audioFullFilepath,
          String inputMode) {
    LenaMessageFragment fragment = new LenaMessageFragment();

    Bundle args = new Bundle();
    // These three values are stored under literal keys, not under the public constants.
    args.putString("audio_type", audioType);
    args.putString("audio_resource_prefix", audioResourcePrefix);
    args.putString("audio_full_filepath", audioFullFilepath);
    args.putString(LenaMessageFragment.INPUT_MODE_EXTRA, inputMode);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails at attach time, so each later callback can rely on the activity being the listener.
    if (context instanceof LenaMessageFragmentListener) {
      mLenaInputFragmentListener = (LenaMessageFragmentListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement LenaInputFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);

    // Fields below are set on every create, including a restore from saved state, so that
    // onRecClick and setupFileRecorder find them.
    if (getArguments() != null) {
      mInputMode = getArguments().getString(LenaMessageFragment.INPUT_MODE_EXTRA);

      mTextHint = ResourceUtils.getString(R.string.message_hint);

      // getActivity() is non-null here because onAttach always runs before onCreate.
      mAudioFilePath = LenaliUtils.getAudioPath(getActivity());
      mImageFilePath = LenaliUtils.getImagePath(getActivity());
      mVideoFilePath = LenaliUtils.getVideoPath(getActivity());

      // Plain string concatenation, so any path separator must already be part of mAudioFilePath
      // or of the resource string.
      mRecAudioFileNameTmp = mAudioFilePath + ResourceUtils.getString(R.string.audio_tmp);

      mLenaliUserPreference = LenaliUserPreference.getInstance();
      // Only the username is read. onMicClick hashes it into the kept file's name, and it skips
      // keeping a take when the username is null.
      mUsername = (String) mLenaliUserPreference.get("lena_username");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mRootView is assigned before setupUI is called, because setupUI returns early when it is
    // null.
    mRootView = inflater.inflate(R.layout.fragment_lenainput_message, container, false);

    setupUI();
    return mRootView;
  }

  @Override
  protected void setupUI() {
    super.setupUI();

    if (mRootView == null) {
      return;
    }

    // Hides the soft keyboard of whichever view in the activity currently has focus.
    if (getActivity() != null) {
      View view0 = getActivity().getCurrentFocus();
      if (view0 != null) {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view0.getWindowToken(), 0);
      }
    }

    mInputSendView = mRootView.findViewById(R.id.input_send_view);
    mCardView = mRootView.findViewById(R.id.input_card_view);

    if (getActivity() != null) {
      mAudioCardView = getActivity().findViewById(R.id.input_audio_card);
    }
    if (getActivity() != null) {
      mAudioFab = getActivity().findViewById(R.id.input_audio_fab);
    }

    mTextLayout = mRootView.findViewById(R.id.input_text_layout);
    mText = mRootView.findViewById(R.id.input_text);
    mRecordLayout =  mRootView.findViewById(R.id.input_record_layout);
    mLenaRecorderFab = mRootView.findViewById(R.id.rec_progress_fab);
    mRecorderFab = mRootView.findViewById(R.id.rec_fab);
    mRecInfiniteProgressBar = mRootView.findViewById(R.id.rec_infinite_progress);
    mRecProgressBar = mRootView.findViewById(R.id.rec_progress);
    mRecTimerText = mRootView.findViewById(R.id.input_rec_timer_text);
    mRecCancelView = mRootView.findViewById(R.id.input_cancel_icon);
    // The mic and done views are searched inside the card, not the root.
    mMicFab = mCardView.findViewById(R.id.input_mic_fab);
    mDoneImageView = mCardView.findViewById(R.id.input_done_image);

    mMessageInputSizeLayout = mRootView.findViewById(R.id.input_size_layout);

    // Initial layout: the input card is hidden and the activity's audio card and button are shown.
    // onRecCancelClick and a failed rename return to this same layout.
    if (mCardView != null) {
      mCardView.setVisibility(View.GONE);
    }
    if (mAudioCardView != null) {
      mAudioCardView.setVisibility(View.VISIBLE);
    }
    if (mAudioFab != null) {
      mAudioFab.setVisibility(View.VISIBLE);
    }

    if (mTextLayout != null) {
      mTextLayout.setVisibility(View.GONE);
    }
    if (mPlayTimerText != null) {
      mPlayTimerText.setVisibility(View.GONE);
    }
    if (mTextLayout != null) {
      mTextLayout.setHint(mTextHint);
    }
    if (mRecordLayout != null) {
      mRecordLayout.setVisibility(View.GONE);
    }
    if (mDoneImageView != null) {
      mDoneImageView.setVisibility(View.GONE);
    }
    if (mRecProgressBar != null) {
      mRecProgressBar.setProgress(0);
    }
    if (mRecCancelView != null) {
      mRecCancelView.setVisibility(View.GONE);
    }

    // Clearing the flags and Uris here means a recreated view never carries over a recording or
    // mode from the previous view.
    mIsAudioRecorded = false;
    mIsInRecordMode = false;
    mIsInTextMode = false;
    mRecAudioUri = null;
    mPhotoUri = null;
    mThumbnailUri = null;
    mVideoUri = null;
    mFileUri = null;

    if (mCardView != null) {
      mCardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // consume clicks on the card
        }
      });
    }

    if (mMicFab != null) {
      mMicFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onMicClick();
        }
      });
    }

    if (mAudioFab != null) {
      mAudioFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // hide audio card and button, show the input card
          // then click mic button
          if (mAudioCardView != null) {
            mAudioCardView.setVisibility(View.GONE);
          }
          if (mAudioFab != null) {
            mAudioFab.setVisibility(View.GONE);
          }
          if (mCardView != null) {
            mCardView.setVisibility(View.VISIBLE);
          }

          if (mMicFab != null) {
            // performClick runs onMicClick after the card becomes visible, so one press on the
            // activity's button both opens the card and starts recording.
            mMicFab.performClick();
          }
        }
      });
    }

    if (mRecorderFab != null) {
      mRecorderFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onRecClick();
        }
      });
    }
    if (mRecCancelView != null) {
      mRecCancelView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onRecCancelClick();
        }
      });
    }

    if (mText != null) {
      mText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Non-empty text lets the size layout grow with its content; empty text pins it to one
          // action-bar height.
          if (mText != null && mText.length() > 0) {
            if (mMessageInputSizeLayout != null) {
              mMessageInputSizeLayout.getLayoutParams().height =
                      ViewGroup.LayoutParams.WRAP_CONTENT;
            }
          } else {
            // Falls back to 10 pixels when the theme has no actionBarSize. Otherwise the dimension
            // is converted to pixels; for example, 56dp at density 2.0 gives 112.
            int actionBarHeight = 10;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(
                    R.attr.actionBarSize, tv, true)) {
              actionBarHeight = TypedValue
                      .complexToDimensionPixelSize(tv.data
                              , getActivity().getResources().getDisplayMetrics());
            }

            if (mMessageInputSizeLayout != null) {
              mMessageInputSizeLayout.getLayoutParams().height =
                      actionBarHeight;
            }
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Text is trimmed, so whitespace-only input counts as empty and keeps the mic look.
          // onTextChanged uses the untrimmed length, so a single space already switches the
          // height.
          if (mText != null && !mText.getText().toString().trim().isEmpty()) {
            mIsInTextMode = true;

            if (mMicFab != null) {
              mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
            }
            if (mMicFab != null && getActivity() != null) {
              mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                      ContextCompat.getColor(getActivity(), R.color.green)));
            }
          } else { // NOTE: back to normal if text is now empty
            mIsInTextMode = false;

            if (mMicFab != null) {
              mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
            }
            if (mMicFab != null && getActivity() != null) {
              mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                      ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            }
          }
        }
      });
    }
  }


  /**
   * Drops the kept Uri and flag and clears the text; no file on disk is touched.
   */
  protected void initFiles() {
    mRecAudioUri = null;
    mIsAudioRecorded = false;
    if (mText != null) {
      mText.setText("");
    }
  }

  /**
   * Shows or hides the whole send view; before onCreateView binds that view, the call does
   * nothing.
   */
  public void setVisibility(int visibility) {
    if (mInputSendView != null) {
      mInputSendView.setVisibility(visibility);
    }
  }

  /**
   * setupAudio passes mRecAudioFileName here, and that name is null until a take has been kept.
   */
  public boolean isAudioAvailable(String audioFileName) {
    return LenaliUtils.fileExists(audioFileName);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSetupStarted(Startable startable, Object setupData) {
    super.onSetupStarted(startable, setupData);
  }

  @Override
  public void onSetupCompleted(Startable startable, Object setupData, int duration) {
    // Forwards each completed setup to the host after the base handling, whether it came from the
    // recorder or the player.
    super.onSetupCompleted(startable, setupData, duration);

    if (mLenaInputFragmentListener != null) {
      mLenaInputFragmentListener.onSetupDone(this, setupData);
    }
  }

  @Override
  public void onSetupFailed(Startable startable, Object setupData, String error) {
    super.onSetupFailed(startable, setupData, error);
  }

  @Override
  public void onStart(Startable startable, Object startData) {
    super.onStart(startable, startData);

    // Only recorder starts switch the card to the recording layout; player starts get just the
    // base handling.
    if (startable instanceof LenaRecorderFab) {
      // show the send button while recording
      if (mMicFab != null) {
        mMicFab.setVisibility(View.VISIBLE);
      }
      if (mMicFab != null) {
        mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.green)));
      }
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.GONE);
      }
      if (mPlayTimerText != null) {
        mPlayTimerText.setVisibility(View.GONE);
      }
      if (mTextLayout != null) {
        mTextLayout.setVisibility(View.GONE);
      }
      if (mRecordLayout != null) {
        mRecordLayout.setVisibility(View.VISIBLE);
      }
      if (mRecCancelView != null) {
        mRecCancelView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onStartFailed(Startable startable, Object startData, String error) {
    super.onStartFailed(startable, startData, error);
  }

  @Override
  public void onStartCompleted(Startable startable, Object startData) {
    super.onStartCompleted(startable, startData);

    // Applies the same recording layout as onStart. onStartDone below is sent for every startable,
    // not only for the recorder.
    if (startable instanceof LenaRecorderFab) {
      // show the send button while recording
      if (mMicFab != null) {
        mMicFab.setVisibility(View.VISIBLE);
      }
      if (mMicFab != null) {
        mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.green)));
      }
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.GONE);
      }
      if (mPlayTimerText != null) {
        mPlayTimerText.setVisibility(View.GONE);
      }
      if (mTextLayout != null) {
        mTextLayout.setVisibility(View.GONE);
      }
      if (mRecordLayout != null) {
        mRecordLayout.setVisibility(View.VISIBLE);
      }
      if (mRecCancelView != null) {
        mRecCancelView.setVisibility(View.VISIBLE);
      }
    }

    if (mLenaInputFragmentListener != null) {
      mLenaInputFragmentListener.onStartDone(this, startData);
    }
  }

  @Override
  public void onStop(Startable startable, Object stopData) {
    super.onStop(startable, stopData);

    // When the recorder stops, the temporary file is loaded into the player and played at once.
    // The mic keeps its green send look, so the next press still keeps the take.
    if (startable instanceof LenaRecorderFab) {
      // keep send/mic button first (even when stopping!)
      if (mMicFab != null) {
        mMicFab.setVisibility(View.VISIBLE);
      }
      if (mMicFab != null) {
        mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.green)));
      }
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.VISIBLE);
      }

      // Plays from the temporary path, not the final name, because the rename only happens on the
      // next mic press.
      setupFilePlayer(mRecAudioFileNameTmp);

      // now should be setup
      if (mPlayerFab != null) {
        // Clicking the player fab starts playback of the file that was just set up.
        mPlayerFab.performClick();
      }

      if (mPlayTimerText != null) {
        mPlayTimerText.setVisibility(View.GONE);
      }
      if (mTextLayout != null) {
        mTextLayout.setVisibility(View.GONE);
      }
      if (mRecordLayout != null) {
        mRecordLayout.setVisibility(View.VISIBLE);
      }
      if (mRecCancelView != null) {
        mRecCancelView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onTeardown(Startable startable, Object teardownData) {
    super.onTeardown(startable, teardownData);
  }

  /**
   * Greys out the card, player and mic with colorG, or restores their colors, and hides or shows
   * both recording progress bars. It also sets the enabled state of every input view; focus is
   * cleared from the text layout in both cases.
   */
  public void enableViews(boolean enabled) {
    if (enabled) {
      if (mCardView != null && getActivity() != null) {
        mCardView.setCardBackgroundColor(ContextCompat.getColor(
                getActivity(), R.color.colorH));
      }
      if (mPlayerFab != null && getActivity() != null) {
        mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
      }
      if (mRecInfiniteProgressBar != null) {
        mRecInfiniteProgressBar.setVisibility(View.VISIBLE);
      }
      if (mRecProgressBar != null) {
        mRecProgressBar.setVisibility(View.VISIBLE);
      }
    } else {
      if (mCardView != null && getActivity() != null) {
        mCardView.setCardBackgroundColor(ContextCompat.getColor(
                getActivity(), R.color.colorG));
      }
      if (mPlayerFab != null && getActivity() != null) {
        mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorG)));
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorG)));
      }
      if (mRecInfiniteProgressBar != null) {
        mRecInfiniteProgressBar.setVisibility(View.GONE);
      }
      if (mRecProgressBar != null) {
        mRecProgressBar.setVisibility(View.GONE);
      }
    }

    if (mCardView != null) {
      mCardView.setEnabled(enabled);
    }
    if (mPlayerFab != null) {
      mPlayerFab.setEnabled(enabled);
    }
    if (mTextLayout != null) {
      mTextLayout.setEnabled(enabled);
    }
    if (mTextLayout != null) {
      mTextLayout.clearFocus();
    }
    if (mText != null) {
      mText.setEnabled(enabled);
    }
    if (mRecordLayout != null) {
      mRecordLayout.setEnabled(enabled);
    }
    if (mRecorderFab != null) {
      mRecorderFab.setEnabled(enabled);
    }
    if (mPlayTimerText != null) {
      mPlayTimerText.setEnabled(enabled);
    }
    if (mRecTimerText != null) {
      mRecTimerText.setEnabled(enabled);
    }
    if (mRecCancelView != null) {
      mRecCancelView.setEnabled(enabled);
    }
    if (mMicFab != null) {
      mMicFab.setEnabled(enabled);
    }
  }

  /**
   * Toggles recording. Outside record mode it starts a take; inside record mode it stops the
   * recorder, keeps the take under a generated name, reports it and resets the mic button. In both
   * cases the player is torn down first and any earlier kept Uri is dropped.
   */
  public void onMicClick() {
    mIsFirstPlayStart = false;
    mRecAudioUri = null;
    mIsAudioRecorded = false;

    if (mLenaPlayerFab != null) {
      mLenaPlayerFab.teardown();
    }

    if (mIsInRecordMode) {
      mIsInRecordMode = false;

      if (mLenaRecorderFab != null) {
        // NOTE: stop the recorder fab
        mLenaRecorderFab.teardown();
      }

      // A take is kept only when the username, folder and temporary name are known and the
      // temporary file exists. Otherwise this branch is skipped, only the reset below runs, and
      // the card's visibility stays as it is.
      if (mUsername != null && mAudioFilePath != null
              && mRecAudioFileNameTmp != null
              && LenaliUtils.fileExists(mRecAudioFileNameTmp)) {

        // The name comes from the R.string.audio template, with each literal "hash" replaced by
        // the username's hashCode and each "date" by the current time in milliseconds. For
        // example, the username "abc" gives 96354. Since hashCode can be negative, a minus sign
        // can appear in the name.
        String audioName = ResourceUtils.getString(
                R.string.audio).replace("hash", ""
                + mUsername.hashCode()).replace("date", "" + (new Date()).getTime());
        mRecAudioFileName = mAudioFilePath + audioName;

        File audioFile = new File(mRecAudioFileName);
        File audioTmpFile = new File(mRecAudioFileNameTmp);

        // The result of the rename is not read; the exists check below decides whether the take
        // was kept.
        audioTmpFile.renameTo(audioFile);

        if (audioFile.exists()) {
          mRecAudioUri = Uri.fromFile(audioFile);

          mIsAudioRecorded = true;

          // The views are hidden only when a listener is set, and onAttach ensures one is set once
          // the fragment is attached.
          if (mLenaInputFragmentListener != null) {
            // hide everything!
            if (mCardView != null) {
              mCardView.setVisibility(View.GONE);
            }
            if (mAudioCardView != null) {
              mAudioCardView.setVisibility(View.GONE);
            }
            if (mAudioFab != null) {
              mAudioFab.setVisibility(View.GONE);
            }

            if (mLenaInputFragmentListener != null) {
              // Sends the current text together with the Uri; the text view is not cleared here.
              mLenaInputFragmentListener.onRecordDone(this, mText.getText().toString(), mRecAudioUri);
            }
          }
        } else {
          // NOTE: go to initial state!
          if (mCardView != null) {
            mCardView.setVisibility(View.GONE);
          }
          if (mAudioCardView != null) {
            mAudioCardView.setVisibility(View.VISIBLE);
          }
          if (mAudioFab != null) {
            mAudioFab.setVisibility(View.VISIBLE);
          }

          mRecAudioUri = null;
          mIsAudioRecorded = false;
        }
      }

      // Runs after either outcome: the mic returns to its mic icon and primary color, the
      // recording views close, and every view is re-enabled.
      if (mMicFab != null) {
        mMicFab.setVisibility(View.VISIBLE);
      }
      if (mMicFab != null) {
        mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
      }
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.GONE);
      }
      if (mPlayTimerText != null) {
        mPlayTimerText.setVisibility(View.GONE);
      }
      if (mTextLayout != null) {
        mTextLayout.setVisibility(View.GONE);
      }
      if (mRecordLayout != null) {
        mRecordLayout.setVisibility(View.GONE);
      }
      if (mRecCancelView != null) {
        mRecCancelView.setVisibility(View.GONE);
      }
      enableViews(true);
    } else {
      // The flag is set before onRecClick so that the recording callbacks and the delayed runnable
      // see record mode.
      mIsInRecordMode = true;

      onRecClick();

      boolean recFileExists = false;
      if (mRecAudioFileName != null) {
        File recAudioFile = new File(mRecAudioFileName);
        if (recAudioFile.exists()) {
          recFileExists = true;
        }
      }

      if (mMicFab != null) {
        mMicFab.setVisibility(View.VISIBLE);
      }
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.GONE);
      }
      if (mPlayTimerText != null) {
        mPlayTimerText.setVisibility(View.GONE);
      }
      if (mTextLayout != null) {
        mTextLayout.setVisibility(View.GONE);
      }
      if (mRecordLayout != null) {
        // keep cancel button
        mRecordLayout.setVisibility(View.VISIBLE);
      }
      if (mRecCancelView != null) {
        mRecCancelView.setVisibility(View.VISIBLE);
      }

      if (mMicFab != null) {
        mMicFab.setEnabled(false); // wait for 1 sec for rec timer to start!
      }
      if (mMicFab != null && getActivity() != null) {
        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getActivity(), R.color.colorG)));
      }
      // The Handler binds to the calling thread's looper, which is the main thread when the call
      // comes from a click. After 1000 ms the mic becomes the green send button, but only if
      // record mode has not ended in the meantime.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // only while still in record mode
          if (mIsInRecordMode && mMicFab != null) {
            if (mMicFab != null) {
              mMicFab.setEnabled(true);
            }
            if (mMicFab != null) {
              mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
            }
            if (getActivity() != null && mMicFab != null) {
              mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                      ContextCompat.getColor(getActivity(), R.color.green)));
            }
          }
        }
      }, 1000L);
    }
  }

  /**
   * Returns false without touching the recorder when either recorder view is missing or the
   * temporary name is null. Otherwise it sets the time limit, binds the fab and both progress
   * bars, and registers this fragment as the callback target for recording to the temporary file,
   * with the timer text attached.
   */
  protected boolean setupFileRecorder() {
    if (mRecorderFab != null) {
      if (mLenaRecorderFab != null) {
        if (mRecAudioFileNameTmp == null) {
          return false;
        }

        mLenaRecorderFab.setMaxRecTime(MAX_PHOTO_INPUT_REC_TIME);

        mLenaRecorderFab.initUI(mRecorderFab, mRecInfiniteProgressBar, mRecProgressBar);
        mLenaRecorderFab.setupClick(mRecAudioFileNameTmp, true, mRecTimerText, null, this);

        return true;
      }
    }

    return false;
  }

  /**
   * Starts a fresh take. It returns at once when the temporary name is null; otherwise it clears
   * the kept Uri, tears down the player and recorder, tells the host, reruns setupFileRecorder and
   * clicks the recorder fab.
   */
  public void onRecClick() {
    if (mRecAudioFileNameTmp == null) {
      return;
    }

    mRecAudioUri = null;
    mIsAudioRecorded = false;

    if (mLenaPlayerFab != null) {
      mLenaPlayerFab.teardown();
    }
    if (mLenaRecorderFab != null) {
      // NOTE: stop the recorder fab
      mLenaRecorderFab.teardown();
    }

    if (mLenaInputFragmentListener != null) {
      // Passes the previously kept name, which is null before the first kept take, not the
      // temporary file being recorded.
      mLenaInputFragmentListener.onRecordMode(this, mRecAudioFileName);
    }

    // Setup is redone after the teardowns above; its result is not checked, and the click below
    // still fires.
    setupFileRecorder();
    if (mRecorderFab != null) {
      mRecorderFab.performClick();
    }
  }

  /**
   * Discards the current take and returns the UI to setupUI's initial layout. Record mode is
   * turned off, the player and recorder are torn down, the host is told, the temporary file is
   * deleted, views are re-enabled, the input card is hidden, and the activity's audio card and
   * button are shown.
   */
  public void onRecCancelClick() {
    mIsInRecordMode = false;
    mRecAudioUri = null;
    mIsAudioRecorded = false;

    if (mLenaPlayerFab != null) {
      mLenaPlayerFab.teardown();
    }
    if (mLenaRecorderFab != null) {
      // NOTE: stop the recorder fab
      mLenaRecorderFab.teardown();
    }

    if (mLenaInputFragmentListener != null) {
      // The host is notified before the temporary file is deleted.
      mLenaInputFragmentListener.onRecordCancelled(this, mRecAudioFileName);
    }

    if (mRecAudioFileNameTmp != null) {
      File audioFileTmp = new File(mRecAudioFileNameTmp);
      if (audioFileTmp.exists()) {
        audioFileTmp.delete();
      }
    }

    enableViews(true);

    if (mMicFab != null) {
      mMicFab.setVisibility(View.VISIBLE);
    }
    if (mMicFab != null) {
      mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
    }
    if (mMicFab != null && getActivity() != null) {
      mMicFab.setBackgroundTintList(ColorStateList.valueOf(
              ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
    }
    if (mLenaPlayerFab != null) {
      mLenaPlayerFab.setVisibility(View.GONE);
    }
    if (mPlayTimerText != null) {
      mPlayTimerText.setVisibility(View.GONE);
    }
    if (mTextLayout != null) {
      mTextLayout.setVisibility(View.GONE);
    }
    if (mRecordLayout != null) {
      mRecordLayout.setVisibility(View.GONE);
    }
    if (mRecCancelView != null) {
      mRecCancelView.setVisibility(View.GONE);
    }
    if (mCardView != null) {
      mCardView.setVisibility(View.GONE);
    }
    if (mAudioCardView != null) {
      mAudioCardView.setVisibility(View.VISIBLE);
    }
    if (mAudioFab != null) {
      mAudioFab.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Plays the last kept take if its file exists, showing the player only when setupFilePlayer
   * reports success; otherwise it falls back to setupAudioPlayer.
   */
  protected void setupAudio() {
    if (isAudioAvailable(mRecAudioFileName)) {
      if (setupFilePlayer(mRecAudioFileName)) {
        if (mLenaPlayerFab != null) {
          mLenaPlayerFab.setVisibility(View.VISIBLE);
        }
      }
    } else {
      setupAudioPlayer();
    }
  }

  /**
   * Same as tapping the player fab; nothing happens while mPlayerFab is null.
   */
  public void playClick() {
    if (mPlayerFab != null) {
      mPlayerFab.performClick();
    }
  }

  public void playTeardown() {
    if (mLenaPlayerFab != null) {
      mLenaPlayerFab.teardown();
    }
  }

  /**
   * Shows the player fab only when setupFilePlayer returns true for the given path.
   */
  public void setupPlayer(String audioFilePath) {
    if (setupFilePlayer(audioFilePath)) {
      if (mLenaPlayerFab != null) {
        mLenaPlayerFab.setVisibility(View.VISIBLE);
      }
    }
  }

  public AutoCompleteTextView getTextView() {
    return mText;
  }

  /**
   * Returns null before onCreateView has bound the text view.
   */
  public Editable getEditable() {
    if (mText != null) {
      return mText.getText();
    }
    return null;
  }

  /**
   * Returns null before onCreateView has bound the text view; otherwise returns the untrimmed
   * text.
   */
  public String getText() {
    if (mText != null) {
      return mText.getText().toString();
    }
    return null;
  }

  public void setText(String text) {
    if (mText != null) {
      mText.setText(text);
    }
  }

  /**
   * Stops the recorder whenever the fragment stops. If a take was in progress and the cancel view
   * exists, clicking that view runs onRecCancelClick, which deletes the temporary file.
   * super.onStop runs last.
   */
  @Override
  public void onStop() {
    if (mLenaRecorderFab != null) {
      // NOTE: stop the recorder fab
      mLenaRecorderFab.teardown();
    }

    if (mIsInRecordMode) {
      if (mRecCancelView != null) {
        mRecCancelView.performClick();
      }
    }

    super.onStop();
  }
}
