/*
 * Composes and sends a message from a text box, a hold-free microphone recorder, the camera or the
 * gallery. The host activity must implement both listener interfaces, checked in onAttach.
 * onCreate reads the mode, paths and peer ids from the arguments, onCreateView binds views through
 * setupUI, and onActivityCreated may auto-click one button according to the send type. Photos go
 * through ResizeAndRotateBitmapTask and the post editor activity before upload. Videos, recordings
 * and typed text go straight to uploadLenaPost. That method writes the message and its index
 * entries in one multi-path database update and then starts LenaFileUploadService for each
 * attached file. Each media URI field is paired with a flag, and initFiles clears the pairs after
 * every attempt.
 */
package ml.lenali.kunko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.base.BasePostActivity;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.LenaliUserPreference;
import ml.lenali.lenaplayer.LenaRecorderFab;
import ml.lenali.lenaplayer.Startable;

/**
 * Implements ResizeBitmapListener so the resize task started in onActivityResult reports back
 * through onBitmapResized or onBitmapResizeFailed. The recorder and player events from the base
 * class arrive through the Startable callbacks further down.
 */
public class LenaSendFragment extends BaseFragment implements ResizeAndRotateBitmapTask.ResizeBitmapListener {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back
     * into the m-prefixed fields.
     */
    public static final String CONTEXT_KEY_EXTRA = "context_key";
    public static final String PEER_USER_ID_EXTRA = "peer_user_id";
    public static final String PEER_ID_EXTRA = "peer_id";
    public static final String ROOT_NODE = "root_node";
    public static final String ROOT_NODE_EXTRA = "root_node";
    public static final String TEXT_HINT = "text_hint";
    public static final String FILENAME_EXTRA = "file_name";
    public static final String FILEPATH_EXTRA = "file_path";
    public static final String INPUT_MODE_EXTRA = "input_mode";
    public static final String SEND_TYPE_EXTRA = "send_type";

    /**
     * Recording caps in milliseconds. setupFileRecorder picks one by mInputMode and passes it to
     * LenaRecorderFab.setMaxRecTime. For example, mode "profile" shares the post cap of 300000 ms,
     * and an unknown or null mode gets 120000 ms.
     */
    public static final int DEFAULT_MAX_MESSAGE_INPUT_REC_TIME = 120000; // 2 minutes = 120 seconds
    public static final int POST_MAX_MESSAGE_INPUT_REC_TIME = 300000; // 5 minutes = 300 seconds
    public static final int CHAT_MAX_MESSAGE_INPUT_REC_TIME = 240000; // 4 minutes = 240 seconds
    public static final int COMMENT_MAX_MESSAGE_INPUT_REC_TIME = 180000; // 3 minutes = 180 seconds

    /**
     * Character caps that setupUI installs as an InputFilter.LengthFilter on the text box. Chat,
     * feed, profile and comment all get 8000. Any other mode, or a null mode, gets 4096, so typing
     * stops at that length instead of failing later.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 4096;
    public static final int POST_MSG_LENGTH_LIMIT = 8000;
    public static final int CHAT_MSG_LENGTH_LIMIT = 8000;
    public static final int COMMENT_MSG_LENGTH_LIMIT = 8000;
    /**
     * Request codes switched on in onActivityResult. REQUEST_AUDIO is also the code used when
     * onBitmapResized launches the post editor, so its result carries the edited description and
     * optional audio for a photo post. REQUEST_SELECT_MEDIA has no case of its own and falls to
     * the default reset on success.
     */
    protected static final int REQUEST_CAMERA_IMAGE = 10;
    protected static final int REQUEST_GALLERY_IMAGE = 20;
    protected static final int REQUEST_CAMERA_VIDEO = 30;
    protected static final int REQUEST_GALLERY_VIDEO = 40;
    protected static final int REQUEST_SELECT_MEDIA = 70;
    protected static final int REQUEST_GALLERY_MEDIA = 60;
    protected static final int REQUEST_AUDIO = 80;
    protected static final String TAG = "LenaSendFragment";


    protected View mInputSendView;
    protected CardView mCardView;
    protected RelativeLayout mMessageInputSizeLayout;
    protected AppCompatImageView mInputPhotoView;
    protected AppCompatImageView mInputPhotoAlbumView;
    protected AppCompatImageView mInputAttachmentView;
    protected AppCompatImageView mDoneImageView;
    protected RelativeLayout mRecordLayout;
    protected TextInputLayout mTextLayout;
    protected AutoCompleteTextView mText;
    protected String mTextHint;


    protected AppCompatImageView mRecCancelView;
    protected boolean mIsFirstPlayStart = true;
    /**
     * Set by the first mic tap and cleared by the second tap, by cancel and by onStop. While true,
     * the delayed re-enable in onMicClick turns the mic into a send button, and onStop cancels the
     * recording.
     */
    protected boolean mIsInRecordMode = false;
    /**
     * True while the trimmed text is non-empty, as maintained by the text watcher. It makes the
     * next mic tap send the text instead of starting a recording.
     */
    protected boolean mIsInTextMode = false;

    protected BaseActivityListener mBaseActivityListener;
    /**
     * Starts false in onCreate and becomes true on any click listener or text change in setupUI.
     * isActionOccurred exposes it so the host can tell whether the user did anything.
     */
    protected boolean mIsActionOccurred;
    /**
     * Directory prefixes from LenaliUtils. File names are appended to them by plain string
     * concatenation, so each prefix must already end where a file name can follow.
     */
    protected String mAudioFilePath;
    protected String mImageFilePath;
    protected String mVideoFilePath;

    /**
     * The media URIs below count for sending only together with their flags: mIsImagePicked covers
     * the photo and thumbnail, mIsVideoPicked the video, and mIsAudioRecorded the recording.
     * uploadLenaPost checks both the URI and the flag.
     */
    protected Uri mPhotoUri;
    protected boolean mIsImagePicked;
    /**
     * True only for a camera result, where the camera wrote into a file this fragment asked for.
     * Resize success and failure then delete that original, while a gallery source is left
     * untouched.
     */
    private boolean mIsCameraPhoto;
    protected boolean mNeedToRotate = true;
    protected Uri mThumbnailUri;
    protected Uri mVideoUri;
    protected boolean mIsVideoPicked;
    protected Uri mFileUri;
    protected LenaInputFragmentListener mLenaInputFragmentListener;
    /**
     * Filled by initstorage. uploadFile calls initstorage again when any of mUserId, mStorageRef
     * or mMediaRef is still null.
     */
    protected FirebaseStorage mStorageRef;
    protected StorageReference mMediaRef;
    protected String mUserId;
    protected String mSendType;
    /**
     * Fixed temporary path the recorder always writes to. A stopped recording is renamed away to a
     * unique name in mRecAudioFileName, so the next recording can reuse this path.
     */
    protected String mRecAudioFileNameTmp;
    protected FloatingActionButton mMicFab;
    protected String mInputMode;
    /**
     * Database path prefix that keys and child names are concatenated to directly, as in mRootNode
     * + "messages/" + key. Its trailing separator therefore decides whether the paths are well
     * formed.
     */
    protected String mRootNode;
    protected String mUsername;
    protected String mPeerUserId;
    protected String mPeerId;
    protected String mContextKey;
    /**
     * Optional uid written into the message as its context owner. It is read from the
     * "context_user_key" argument, which has no constant.
     */
    protected String mContextUserKey;
    protected Uri mRecAudioUri;
    protected boolean mIsAudioRecorded;
    /**
     * Recorder control from the layout. setupFileRecorder wires it to the fab, progress bars and
     * timer, and passes this fragment as the listener for its callbacks.
     */
    LenaRecorderFab mLenaRecorderFab;


    protected String mRecAudioFileName;
    protected FloatingActionButton mRecorderFab;
    protected ProgressBar mRecInfiniteProgressBar;
    protected ProgressBar mRecProgressBar;
    protected AppCompatTextView mRecTimerText;
    /**
     * Packs every creation parameter into the argument bundle, which the framework keeps across
     * fragment re-creation. onCreate reads the fields back from there rather than from constructor
     * state.
     */
    public static LenaSendFragment newInstance(String audioType, String audioResourcePrefix,
                                               String audioFullFilepath, String inputMode,
                                               String rootNode, String peerUserId,
                                               String peerId, String contextKey, String sendType, String contextUserKey) {
        LenaSendFragment fragment = new LenaSendFragment();
        Bundle args = new Bundle();
        args.putString("audio_type", audioType);
        args.putString("audio_resource_prefix", audioResourcePrefix);
        args.putString("audio_full_filepath", audioFullFilepath);
        args.putString(INPUT_MODE_EXTRA, inputMode);
        args.putString(ROOT_NODE_EXTRA, rootNode);
        args.putString(PEER_USER_ID_EXTRA, peerUserId);
        args.putString(PEER_ID_EXTRA, peerId);
        args.putString(CONTEXT_KEY_EXTRA, contextKey);
        args.putString(SEND_TYPE_EXTRA, sendType);
        args.putString("context_user_key", contextUserKey);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reports whether any user interaction happened since onCreate; see mIsActionOccurred.
     */
    public boolean isActionOccurred() {
        return mIsActionOccurred;
    }

    /**
     * Called when the resize task has produced the photo and its thumbnail.
     * On success the original file is replaced and the post screen is opened.
     */
    public void onBitmapResized(final Bitmap photo, final Bitmap thumbnail, final Uri photoUri, final Uri thumbnailUri) {
        // A null result for any of the four values counts as failure. Only the picked flag is
        // reset and an error is shown. The camera original is not deleted on this path.
        if (photo == null
                || thumbnail == null
                || photoUri == null
                || thumbnailUri == null) {
            mIsImagePicked = false;
            if (mBaseActivityListener != null)
                mBaseActivityListener.showSnackErrorMessage(R.string.photo_file_failed);
            return;
        }

        // delete the camera's ORI file only if we have
        // successfully resized the bitmap.
        // This prevents missing both files
        if (mIsCameraPhoto) {
            LenaliUtils.deleteFile(mPhotoUri);
            LenaliUtils.scanMedia(mPhotoUri);
        }

        // From here on mPhotoUri names the resized file, so the upload sends that and not the
        // original. mIsImagePicked is set only when the editor returns under REQUEST_AUDIO, which
        // then calls uploadLenaPost.
        mThumbnailUri = thumbnailUri;
        mPhotoUri = photoUri;
        Intent postLenaIntent = new Intent(getContext(), BasePostActivity.class);
        postLenaIntent.putExtra("photoURI", mPhotoUri.toString());
        startActivityForResult(postLenaIntent, REQUEST_AUDIO);
    }

    /**
     * After a failed resize, the partly written output and, for a camera photo, the original are
     * removed from disk and from the media index, and state is reset.
     */
    public void onBitmapResizeFailed(Uri path, int message) {
        // The message is a string resource id chosen by the resize task.
        if (mBaseActivityListener != null)
            mBaseActivityListener.showSnackErrorMessage(message);
        // delete newly resized file
        LenaliUtils.deleteFile(path);
        LenaliUtils.scanMedia(path);

        // delete current ORI file taken by the camera
        if (mIsCameraPhoto) {
            LenaliUtils.deleteFile(mPhotoUri);
            LenaliUtils.scanMedia(mPhotoUri);
        }

        // Clears the URIs, flags and the text box so a later send does not pick up the failed
        // photo.
        initFiles();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both interfaces are required. An activity lacking either one makes attachment fail at
        // once, so later code can call the listeners without checking their type.
        if (!(context instanceof LenaInputFragmentListener)
                || !(context instanceof BaseActivityListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement LenaInputFragmentListener and mBaseActivityListener");
        }

        mLenaInputFragmentListener = (LenaInputFragmentListener) context;
        mBaseActivityListener = (BaseActivityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation so isActionOccurred reflects only this instance.
        mIsActionOccurred = false;

        // Without arguments every mode, path and peer field stays null. The directory paths and
        // the username stay unset too, so the recorder's temp path is null and onRecClick returns
        // early.
        if (getArguments() != null) {
            mInputMode = getArguments().getString(INPUT_MODE_EXTRA);
            mRootNode = getArguments().getString(ROOT_NODE_EXTRA);
            mPeerUserId = getArguments().getString(PEER_USER_ID_EXTRA);
            mPeerId = getArguments().getString(PEER_ID_EXTRA);
            mContextKey = getArguments().getString(CONTEXT_KEY_EXTRA);
            mContextUserKey = getArguments().getString("context_user_key");
            mSendType = getArguments().getString(SEND_TYPE_EXTRA);
            // Feed and profile share the post hint. An unknown mode gets the generic message hint,
            // and a null mode leaves mTextHint null, so setupUI keeps the layout's own hint.
            if (mInputMode != null) {
                if (mInputMode.equalsIgnoreCase("chat")) {
                    mTextHint = ResourceUtils.getString(R.string.chat_hint);
                } else if (mInputMode.equalsIgnoreCase("feed")) {
                    mTextHint = ResourceUtils.getString(R.string.post_hint);
                } else if (mInputMode.equalsIgnoreCase("profile")) {
                    mTextHint = ResourceUtils.getString(R.string.post_hint);
                } else if (mInputMode.equalsIgnoreCase("comment")) {
                    mTextHint = ResourceUtils.getString(R.string.comment_hint);
                } else {
                    mTextHint = ResourceUtils.getString(R.string.message_hint);
                }
            }

            mAudioFilePath = LenaliUtils.getAudioPath(getActivity());
            mImageFilePath = LenaliUtils.getImagePath(getActivity());
            mVideoFilePath = LenaliUtils.getVideoPath(getActivity());
            // The recorder's temp path is the audio directory plus a name from resources, and it
            // is the same for every recording.
            mRecAudioFileNameTmp = mAudioFilePath + ResourceUtils.getString(R.string.audio_tmp);
            // Read from the preference store inherited from the base class. Its hashCode becomes
            // part of every photo and audio file name, and without it photo handling and audio
            // renaming are skipped.
            mUsername = (String) mLenaliUserPreference.get("lena_username");
        }

        // Runs whether or not arguments exist. Its boolean result is not needed here, because
        // uploadFile repeats it when a reference is missing.
        initstorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // mRootView belongs to the base class and must be set before setupUI, which reads every
        // view from it.
        mRootView = inflater.inflate(R.layout.fragment_lenasend, container, false);
        setupUI();
        return mRootView;
    }

    /**
     * Resets the input bar to plain text mode: hides the keyboard, binds views, applies the mode's
     * length cap and hint, clears attachment state and installs all listeners. Any view that is
     * not found is skipped by the null checks, except where noted by the layout contract.
     */
    protected void setupUI() {
        super.setupUI();

        // Hides the keyboard of whatever view in the host currently has focus, so the bar opens
        // without it.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        if (mRootView == null)
            return;

        mInputSendView = mRootView.findViewById(R.id.input_send_view);
        mCardView = (CardView) mRootView.findViewById(R.id.input_card_view);
        // Without the card the method stops here, leaving no listeners installed and no state
        // reset.
        if (mCardView == null)
            return;
        mInputPhotoView = (AppCompatImageView) mRootView.findViewById(R.id.input_photo_icon);
        mInputPhotoAlbumView = (AppCompatImageView) mRootView.findViewById(R.id.input_photo_album_icon);
        mInputAttachmentView = (AppCompatImageView) mRootView.findViewById(R.id.input_attachment_icon);
        mTextLayout = (TextInputLayout) mRootView.findViewById(R.id.input_text_layout);
        mText = (AutoCompleteTextView) mRootView.findViewById(R.id.input_text);
        mRecordLayout = (RelativeLayout) mRootView.findViewById(R.id.input_record_layout);
        mLenaRecorderFab = (LenaRecorderFab) mRootView.findViewById(R.id.rec_progress_fab);
        mRecorderFab = (FloatingActionButton) mRootView.findViewById(R.id.rec_fab);
        mRecInfiniteProgressBar = (ProgressBar) mRootView.findViewById(R.id.rec_infinite_progress);
        mRecProgressBar = (ProgressBar) mRootView.findViewById(R.id.rec_progress);
        mRecTimerText = (AppCompatTextView) mRootView.findViewById(R.id.input_rec_timer_text);
        mRecCancelView = (AppCompatImageView) mRootView.findViewById(R.id.input_cancel_icon);
        // The mic button and the done image are looked up inside the card rather than from the
        // root view.
        mMicFab = (FloatingActionButton) mCardView.findViewById(R.id.input_mic_fab);
        mDoneImageView = (AppCompatImageView) mCardView.findViewById(R.id.input_done_image);
        mMessageInputSizeLayout = (RelativeLayout) mRootView.findViewById(R.id.input_size_layout);

        if (mText != null) {
            InputFilter[] FilterArray;
            // Maps the mode to a cap; for example "comment" gives a filter of 8000 characters and
            // "other" gives 4096.
            if (mInputMode != null) {
                if (mInputMode.equalsIgnoreCase("chat")) {
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(CHAT_MSG_LENGTH_LIMIT);
                } else if (mInputMode.equalsIgnoreCase("feed")) {
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(POST_MSG_LENGTH_LIMIT);
                } else if (mInputMode.equalsIgnoreCase("profile")) {
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(POST_MSG_LENGTH_LIMIT);
                } else if (mInputMode.equalsIgnoreCase("comment")) {
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(COMMENT_MSG_LENGTH_LIMIT);
                } else {
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT);
                }
            } else {
                FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT);
            }
            mText.setFilters(FilterArray);
        }
        if (mTextLayout != null)
            mTextLayout.setVisibility(View.VISIBLE);
        if (mPlayTimerText != null)
            mPlayTimerText.setVisibility(View.GONE);
        if (mTextHint != null && mTextLayout != null)
            mTextLayout.setHint(mTextHint);
        if (mRecordLayout != null)
            mRecordLayout.setVisibility(View.GONE);
        mDoneImageView.setVisibility(View.GONE);

        mRecProgressBar.setProgress(0);

        if (mRecCancelView != null)
            mRecCancelView.setVisibility(View.GONE);
        if (mInputPhotoView != null)
            mInputPhotoView.setVisibility(View.VISIBLE);
        if (mInputPhotoAlbumView != null)
            mInputPhotoAlbumView.setVisibility(View.VISIBLE);
        if (mInputAttachmentView != null)
            mInputAttachmentView.setVisibility(View.VISIBLE);

        // Every freshly built view starts with no attachment and neither recording nor text mode.
        // mIsImagePicked and mIsVideoPicked are left to initFiles.
        mIsAudioRecorded = false;
        mIsInRecordMode = false;
        mIsInTextMode = false;
        mRecAudioUri = null;
        mPhotoUri = null;
        mThumbnailUri = null;
        mVideoUri = null;
        mFileUri = null;
        mNeedToRotate = true;

        // An empty listener still makes the card clickable, so taps on it are consumed and do not
        // reach views behind it.
        if (mCardView != null)
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        // Each listener sets mIsActionOccurred before delegating, so the host sees the interaction
        // even if the action itself fails.
        if (mMicFab != null)
            mMicFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsActionOccurred = true;
                    onMicClick();
                }
            });

        mRecorderFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsActionOccurred = true;
                onRecClick();
            }
        });

        if (mRecCancelView != null)
            mRecCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsActionOccurred = true;
                    onRecCancelClick();
                }
            });

        // The attachment icon starts camera video capture, not a file picker.
        if (mInputAttachmentView != null)
            mInputAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsActionOccurred = true;
                    captureVideo();
                }
            });

        if (mInputPhotoView != null)
            mInputPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsActionOccurred = true;
                    captureImage();
                }
            });

        if (mInputPhotoAlbumView != null)
            mInputPhotoAlbumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsActionOccurred = true;
                    pickImage();
                }
            });

        // The watcher does two jobs. onTextChanged resizes the input area, and afterTextChanged
        // switches the mic button between record and send.
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mIsActionOccurred = true;
                // Non-empty text lets the area grow with its content. Empty text collapses it to
                // the theme's action bar height, with 10 px if that attribute cannot be resolved.
                // For example, 56dp at density 2.0 gives 112 px.
                if (mText != null && mText.length() > 0) {

                    if (mMessageInputSizeLayout != null
                            && mMessageInputSizeLayout.getLayoutParams() != null) {
                        mMessageInputSizeLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    int actionBarHeight = 10;

                    TypedValue tv = new TypedValue();
                    if (getActivity() != null && getActivity().getTheme() != null
                            && getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
                    }

                    if (mMessageInputSizeLayout != null
                            && mMessageInputSizeLayout.getLayoutParams() != null) {
                        mMessageInputSizeLayout.getLayoutParams().height = actionBarHeight;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Whitespace-only text counts as empty here, so "   " keeps the mic icon.
                // onTextChanged uses the untrimmed length, so the same text still expands the
                // area.
                if (mText != null && !mText.getText().toString().trim().isEmpty()) {
                    mIsInTextMode = true;
                    if (mMicFab != null)
                        mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
                    if (mMicFab != null && getActivity() != null)
                        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(getActivity(), R.color.green)));
                    if (mInputPhotoView != null)
                        mInputPhotoView.setVisibility(View.GONE);
                    if (mInputPhotoAlbumView != null)
                        mInputPhotoAlbumView.setVisibility(View.GONE);
                    if (mInputAttachmentView != null)
                        mInputAttachmentView.setVisibility(View.GONE);
                }else {
                    mIsInTextMode = false;
                    if (mMicFab != null)
                        mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
                    if (mMicFab != null && getActivity() != null)
                        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
                    if (mInputPhotoView != null)
                        mInputPhotoView.setVisibility(View.VISIBLE);
                    if (mInputPhotoAlbumView != null)
                        mInputPhotoAlbumView.setVisibility(View.VISIBLE);
                    if (mInputAttachmentView != null)
                        mInputAttachmentView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Flag 0 leaves the media kind unrestricted. The result returns as REQUEST_SELECT_MEDIA, which
     * the success branch treats as a reset.
     */
    protected void selectMedia() {
        LenaliUtils.pickImage(this, REQUEST_SELECT_MEDIA, 0);
    }

    /**
     * The returned URI is where the camera will write. The camera result case reads mPhotoUri
     * instead of the result intent, so this assignment must happen before the capture returns.
     */
    protected void captureImage() {
        mPhotoUri = LenaliUtils.pickImage(this, REQUEST_CAMERA_IMAGE, LenaliUtils.CAMERA_IMAGE_ONLY);
    }

    protected void pickImage() {
        LenaliUtils.pickImage(this, REQUEST_GALLERY_IMAGE, LenaliUtils.GALLERY_IMAGE_ONLY);
    }

    protected void captureVideo() {
        // Same pattern as captureImage: REQUEST_CAMERA_VIDEO relies on mVideoUri set here.
        mVideoUri = LenaliUtils.pickImage(this, REQUEST_CAMERA_VIDEO, LenaliUtils.CAMERA_VIDEO_ONLY);
    }

    protected void pickVideo() {
        LenaliUtils.pickImage(this, REQUEST_GALLERY_VIDEO, LenaliUtils.GALLERY_VIDEO_ONLY);
    }

    protected void pickMedia() {
        // The returned value lands in mVideoUri, but REQUEST_GALLERY_MEDIA only counts it after
        // resolving a video path and setting mIsVideoPicked.
        mVideoUri = LenaliUtils.pickImage(this, REQUEST_GALLERY_MEDIA, LenaliUtils.GALLERY_IMAGE_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // The post editor is finishing. mIsImagePicked turns on in both branches so the
                // resized photo and thumbnail from onBitmapResized are sent. The description is
                // copied into the text box because uploadLenaPost reads the text from there. The
                // audio is optional, and its flag follows from parsing it.
                case REQUEST_AUDIO: {

                    if (data != null && data.getStringExtra("AudioUri") != null) {
                        mRecAudioUri = Uri.parse(data.getStringExtra("AudioUri"));
                        mIsAudioRecorded = mRecAudioUri != null;
                        mIsImagePicked = true;

                        if (data.getStringExtra("Description") != null)
                            mText.setText(data.getStringExtra("Description"));

                        uploadLenaPost();
                    } else {
                        mRecAudioUri = null;
                        mIsAudioRecorded = false;
                        mIsImagePicked = true;
                        if (data != null && data.getStringExtra("Description") != null)
                            mText.setText(data.getStringExtra("Description"));

                        uploadLenaPost();
                    }
                }
                break;

                // Photo name: the "photo" resource with "hash" replaced by the username's hashCode
                // and "date" by the current milliseconds. For example, user "ab" gives 97*31+98 =
                // 3105. The thumbnail path swaps "LenaPhoto" for "LenaThumbnail" across the whole
                // path, so a name without that text makes both outputs share one path.
                case REQUEST_CAMERA_IMAGE:
                    mIsCameraPhoto = true;
                    if (mPhotoUri != null && mUsername != null && LenaliUtils.getImagePath(getContext()) != null) {
                        String imageFileName = ResourceUtils.getString(R.string.photo).replace("hash", "" + mUsername.hashCode()).replace("date", "" + new Date().getTime());
                        String imageFile = LenaliUtils.getImagePath(getContext()) + imageFileName;
                        ResizeAndRotateBitmapTask resizeBitmaskTask = new ResizeAndRotateBitmapTask(getContext(), mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, imageFile, LenaliUtils.THUMBNAIL_MAX_DIMENSION, imageFile.replace("LenaPhoto", "LenaThumbnail"), this, true);
                        // On API 11 and later the task runs on the parallel thread pool instead of
                        // the serial default executor. The empty array is passed because all
                        // inputs go through the constructor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            resizeBitmaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{});
                        else
                            resizeBitmaskTask.execute(new Uri[]{});
                    } else {
                        // Missing camera URI, username or image directory ends the attempt with a
                        // plain reset and no message.
                        initFiles();
                    }
                    break;

                case REQUEST_GALLERY_IMAGE:
                    // A gallery pick replaces mPhotoUri with the returned content URI before the
                    // same resize path as the camera. Since it is not a camera photo, the source
                    // is never deleted afterwards.
                    mIsCameraPhoto = false;
                    if (data != null && data.getData() != null) {
                        mPhotoUri = data.getData();
                    }
                    if (mPhotoUri != null && mUsername != null && LenaliUtils.getImagePath(getContext()) != null) {
                        String imageFileName = ResourceUtils.getString(R.string.photo).replace("hash", "" + mUsername.hashCode()).replace("date", "" + new Date().getTime());
                        String imageFile = LenaliUtils.getImagePath(getContext()) + imageFileName;
                        ResizeAndRotateBitmapTask resizeBitmaskTask = new ResizeAndRotateBitmapTask(getContext(), mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, imageFile, LenaliUtils.THUMBNAIL_MAX_DIMENSION, imageFile.replace("LenaPhoto", "LenaThumbnail"), this, true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            resizeBitmaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{});
                        else
                            resizeBitmaskTask.execute(new Uri[]{});
                    } else {
                        initFiles();
                    }
                    break;

                case REQUEST_CAMERA_VIDEO:
                    // Camera video skips both the resize and the editor and is sent at once from
                    // the file captureVideo reserved.
                    if (mVideoUri != null) {
                        mIsVideoPicked = true;
                        uploadLenaPost();
                    } else {
                        initFiles();
                    }
                    break;

                case REQUEST_GALLERY_VIDEO:
                    // The gallery returns a content URI. It is turned into a file URI through its
                    // real path because the upload later passes getPath() of mVideoUri. An
                    // unresolvable path resets instead of sending.
                    if (data != null && data.getData() != null) {
                        Uri videoUri = data.getData();
                        String realPath = LenaliUtils.getRealPathFromURI(getContext(), videoUri);
                        if (realPath != null) {
                            mVideoUri = Uri.fromFile(new File(realPath));
                            mIsVideoPicked = true;
                            uploadLenaPost();
                        } else {
                            initFiles();
                        }
                    } else {
                        initFiles();
                    }
                    break;
                case REQUEST_GALLERY_MEDIA:
                    // The kind of a mixed pick is guessed from the URI text: "images" leads to the
                    // photo resize path, "video" to direct video upload, and anything else to a
                    // reset.
                    if (data != null && data.getData() != null) {
                        Uri fileUri = data.getData();
                        if (fileUri.toString().contains("images")) {
                            mPhotoUri = fileUri;
                            mIsCameraPhoto = false;
                            if (mUsername != null && LenaliUtils.getImagePath(getContext()) != null) {
                                String imageFileName = ResourceUtils.getString(R.string.photo).replace("hash", "" + mUsername.hashCode()).replace("date", "" + new Date().getTime());
                                String imageFile = LenaliUtils.getImagePath(getContext()) + imageFileName;
                                ResizeAndRotateBitmapTask resizeBitmaskTask = new ResizeAndRotateBitmapTask(getContext(), mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, imageFile, LenaliUtils.THUMBNAIL_MAX_DIMENSION, imageFile.replace("LenaPhoto", "LenaThumbnail"), this, true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    resizeBitmaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{});
                                else
                                    resizeBitmaskTask.execute(new Uri[]{});
                            } else {
                                initFiles();
                            }
                        } else if (fileUri.toString().contains("video")) {
                            String realPath = LenaliUtils.getRealPathFromURI(getContext(), fileUri);
                            if (realPath != null) {
                                mVideoUri = Uri.fromFile(new File(realPath));
                                mIsVideoPicked = true;
                                uploadLenaPost();
                            } else {
                                initFiles();
                            }
                        } else {
                            initFiles();
                        }
                    } else {
                        initFiles();
                    }
                    break;
                // Any other success code, including REQUEST_SELECT_MEDIA, only resets state.
                default:
                    initFiles();
                    break;
            }
        } else {
            // On cancel or failure the reserved photo file is removed and state is reset. When the
            // screen was opened just to take a photo or video, the host activity is closed, so a
            // cancelled auto-started capture also ends the screen.
            LenaliUtils.deleteFile(mPhotoUri);
            LenaliUtils.scanMedia(mPhotoUri);
            initFiles();
            super.onActivityResult(requestCode, resultCode, data);
            if ((requestCode == REQUEST_CAMERA_IMAGE
                    || requestCode == REQUEST_GALLERY_IMAGE
                    || requestCode == REQUEST_SELECT_MEDIA
                    || requestCode == REQUEST_CAMERA_VIDEO
                    || requestCode == REQUEST_GALLERY_MEDIA
                    || requestCode == REQUEST_GALLERY_VIDEO
                    || requestCode == REQUEST_AUDIO
                    ) && mSendType != null && getActivity() != null
                    && (mSendType.equalsIgnoreCase("photo")
                    || mSendType.equalsIgnoreCase("video"))
                    ) {
                getActivity().finish();
            }
        }
    }

    protected void uploadLenaPost() {
        // push().getKey() only generates a unique key on the client. The same key names the
        // message in every path below, so all entries refer to one post.
        final DatabaseReference rootRef = FirebaseUtil.getBaseRef();
        final String postRefKey = FirebaseUtil.getPostsRef().push().getKey();
        final String postSender = FirebaseUtil.getCurrentUserId();
        // Without a signed-in user nothing is written and an error is shown.
        if (postSender == null) {
            if (mBaseActivityListener != null)
                mBaseActivityListener.showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
            return;
        }

        // ServerValue.TIMESTAMP is a placeholder the database server replaces with its own clock
        // at write time.
        LenaMessage lenaMessage = new LenaMessage(postRefKey,
                postSender,
                LenaMessage.MessageType.POST.ordinal(),
                ServerValue.TIMESTAMP);
        lenaMessage.setUsername(mUsername);

        // Only the file name is stored now. The upload service later writes the download URL into
        // the sibling *Url field once the file is stored.
        if (mVideoUri != null && mIsVideoPicked) {
            lenaMessage.setVideoStorageUri(mVideoUri.getLastPathSegment());
        }
        if (mPhotoUri != null && mIsImagePicked) {
            lenaMessage.setPhotoStorageUri(mPhotoUri.getLastPathSegment());
        }
        if (mThumbnailUri != null && mIsImagePicked) {
            lenaMessage.setThumbnailStorageUri(mThumbnailUri.getLastPathSegment());
        }
        if (mRecAudioUri != null && mIsAudioRecorded) {
            lenaMessage.setAudioStorageUri(mRecAudioUri.getLastPathSegment());
        }

        if (mContextUserKey != null) {
            lenaMessage.setContextUid(mContextUserKey);
        }
        if (mContextKey != null) {
            lenaMessage.setContext(mContextKey);
        }
        // The whole text is stored, then the links in it are scanned. The first youtube.com or
        // youtu.be link yielding a non-empty video id is stored, and the loop stops there.
        if (mText != null && !mText.getText().toString().isEmpty()) {
            try {
                lenaMessage.setText(mText.getText().toString());
                for (String link : LenaliUtils.extractLinks(mText.getText().toString())) {
                    if (link != null && !link.isEmpty() && (link.contains("youtube.com") || link.contains("youtu.be"))) {
                        String videoId = LenaliUtils.extractVideoIdFromUrl(link);
                        if (videoId != null && !videoId.isEmpty()) {
                            lenaMessage.setLenaTubeUrl(videoId);
                            break;
                        }
                    }
                }
            } catch (Exception exp) {
                // a failure while reading links leaves the message without a video link
            }
        }
        // Keys are full paths from the database root. updateChildren applies all of them in one
        // atomic write, so the message never exists without its index entries.
        final Map childUpdates = new HashMap();

        // Feed, profile and comment messages sit directly under mRootNode + key. A comment changes
        // only the type before serialisation.
        if (mInputMode.equalsIgnoreCase("feed")
                || mInputMode.equalsIgnoreCase("profile")
                || mInputMode.equalsIgnoreCase("comment")) {

            if (mInputMode.equalsIgnoreCase("comment")) {
                lenaMessage.setType(LenaMessage.MessageType.COMMENT.ordinal());
            }
            // Jackson turns the message bean into a map so it can be one value among the other
            // path entries of the update.
            Map<String, Object> objectValue = new ObjectMapper().convertValue(lenaMessage, Map.class);
            childUpdates.put(mRootNode + postRefKey, objectValue);

            // A feed post is also indexed under the sender's posts list and under a fixed key in
            // the feed node. It gets a language-specific copy of that feed index when a local
            // language is set and is not "tout".
            if (mInputMode.equalsIgnoreCase("feed")
            ) {
                childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/posts/" + postRefKey, true);
                childUpdates.put("feed/" + "-KiS5yJej-poFBQDFbNy" + "/" + postRefKey, true);
                if (mLenaliUserPreference.has("lena_local_language")
                        && (String) mLenaliUserPreference.get("lena_local_language") != null) {
                    String mLocalLanguage = (String) mLenaliUserPreference.get("lena_local_language");
                    if (!mLocalLanguage.equalsIgnoreCase("tout")) {
                        childUpdates.put("feed/" + mLocalLanguage + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + postRefKey, true);
                    }
                }
            }

            // Profile posts are indexed under a fixed user key. A local language other than "tout"
            // adds a language-specific index. With "tout" the same path as the first entry is
            // written again with the same value.
            if (mInputMode.equalsIgnoreCase("profile")) {
                childUpdates.put(FirebaseUtil.getUsersPath() + "-KmZY7mhidtHGYFVm5ev" + "/posts/" + postRefKey, true);
                if (mLenaliUserPreference.has("lena_local_language")
                        && (String) mLenaliUserPreference.get("lena_local_language") != null) {
                    String mLocalLanguage = (String) mLenaliUserPreference.get("lena_local_language");
                    if (!mLocalLanguage.equalsIgnoreCase("tout")) {
                        childUpdates.put(FirebaseUtil.getUsersPath() + "-KmZY7mhidtHGYFVm5ev" + "/" + mLocalLanguage + "/posts/" + postRefKey, true);
                    } else {
                        childUpdates.put(FirebaseUtil.getUsersPath() + "-KmZY7mhidtHGYFVm5ev" + "/posts/" + postRefKey, true);
                    }
                }
            }

        }
        // A chat message goes under mRootNode + "messages/", and both users are written as owners
        // of the chat members list.
        if (mInputMode.equalsIgnoreCase("chat")) {
            lenaMessage.setType(LenaMessage.MessageType.CHAT.ordinal());
            Map<String, Object> objectValue = new ObjectMapper().convertValue(lenaMessage, Map.class);
            childUpdates.put(mRootNode + "messages/" + postRefKey, objectValue);
            childUpdates.put(mRootNode + "members/" + postSender, "owner");
            childUpdates.put(mRootNode + "members/" + mPeerUserId, "owner");

            // The chat id is mRootNode with the chats prefix cut off and all slashes removed. For
            // example, if getChatsPath() were "chats/" (length 6) and mRootNode "chats/abc/",
            // substring(5) is "/abc/" and the id is "abc".
            String mChatId = mRootNode.substring(FirebaseUtil.getChatsPath().length() - 1).replaceAll("/", "");
            //--------------------
            // CHAT CONVERSATIONS UPDATE
            //--------------------
            childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/chats/" + mChatId + "/key", mChatId);
            childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/chats/" + mChatId + "/peerUid", mPeerUserId);
            childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/chats/" + mChatId + "/detail", "Lenachat");
            childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/chats/" + mChatId + "/lastMessage", postRefKey);
            childUpdates.put(FirebaseUtil.getUsersPath() + postSender + "/chats/" + mChatId + "/timestamp", ServerValue.TIMESTAMP);

            //--------------------
            // UPDATE PEER NODE
            //--------------------
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/key", mChatId);
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/peerUid", postSender);
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/detail", "Lenachat");
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/lastMessage", postRefKey);
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/timestamp", ServerValue.TIMESTAMP);

            //--------------------
            // MARK UNREAD FOR THE PEER
            //--------------------
            childUpdates.put(FirebaseUtil.getUsersPath() + mPeerUserId + "/chats/" + mChatId + "/unread/" + postRefKey, ServerValue.TIMESTAMP);

        }


        // File uploads start only after the database write succeeded, so every *Url target path
        // already exists. On error nothing is uploaded and state is reset.
        rootRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    if (mBaseActivityListener != null)
                        mBaseActivityListener.showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                    initFiles();
                } else {
                    if (mInputMode.equalsIgnoreCase("chat")
                            && mPeerUserId != null && mPeerId != null
                            ) {
                        mPeerUserId.equalsIgnoreCase(FirebaseUtil.getCurrentUserId());
                    }
                    if ((!mInputMode.equalsIgnoreCase("feed")
                            || FirebaseUtil.getCurrentUserId() == null
                            || !FirebaseUtil.getCurrentUserId().equalsIgnoreCase("733650678393016322"))
                            && !mInputMode.equalsIgnoreCase("feed")
                            && !mInputMode.equalsIgnoreCase("profile")) {
                        mInputMode.equalsIgnoreCase("comment");
                    }

                    // Each runnable reads the URI fields when it runs. runOnUiThread runs it at
                    // once when called on the main thread, where this callback arrives, so it sees
                    // the values before initFiles below clears them. Moving initFiles above these
                    // blocks would leave nothing to upload.
                    if (mVideoUri != null && mIsVideoPicked && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mInputMode.equalsIgnoreCase("chat")) {


                                    // The target URL field sits next to the message: under
                                    // messages/ for chat, and directly under the key otherwise,
                                    // matching the paths written above.
                                    LenaFileUploadService.startPostVideoUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + "messages/" + postRefKey + "/videoUrl",
                                            mVideoUri.getPath(),
                                            null);
                                } else {


                                    LenaFileUploadService.startPostVideoUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + postRefKey + "/videoUrl",
                                            mVideoUri.getPath(),
                                            null);
                                }


                            }
                        });
                    }

                    if (mPhotoUri != null && mIsImagePicked && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mInputMode.equalsIgnoreCase("chat")) {
                                    LenaFileUploadService.startPostPhotoUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + "messages/" + postRefKey + "/photoUrl",
                                            mPhotoUri.getPath(),
                                            null);
                                } else {
                                    LenaFileUploadService.startPostPhotoUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + postRefKey + "/photoUrl",
                                            mPhotoUri.getPath(),
                                            null);
                                }


                            }
                        });
                    }
                    if (mThumbnailUri != null && mIsImagePicked && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mInputMode.equalsIgnoreCase("chat")) {
                                    LenaFileUploadService.startPostThumbnailUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + "messages/" + postRefKey + "/thumbnailUrl",
                                            mThumbnailUri.getPath(),
                                            null);
                                } else {
                                    LenaFileUploadService.startPostThumbnailUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + postRefKey + "/thumbnailUrl",
                                            mThumbnailUri.getPath(),
                                            null);
                                }
                            }
                        });
                    }
                    if (mRecAudioUri != null && mIsAudioRecorded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mInputMode.equalsIgnoreCase("chat")) {


                                    LenaFileUploadService.startPostAudioUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + "messages/" + postRefKey + "/audioUrl",
                                            mRecAudioUri.getPath(),
                                            null);
                                } else {


                                    LenaFileUploadService.startPostAudioUpload(getContext(),
                                            "LenaSendFragment",
                                            mRootNode + postRefKey + "/audioUrl",
                                            mRecAudioUri.getPath(),
                                            null);
                                }


                            }
                        });
                    }

                    // Clears URIs, flags and text after the uploads are started. The text change
                    // also fires the watcher, which returns the mic to record mode.
                    initFiles();
                }
            }
        });
    }

    /**
     * Builds a short summary of a message. Real text wins, then a photo with voice, then a photo
     * alone, then voice alone, each optionally prefixed by operation. Text longer than 256
     * characters is cut to its first 255; text of exactly 256 is kept whole. With nothing
     * matching, the given message, or "" for null, is returned.
     */
    protected String getMessageToSend(String operation, String message, LenaMessage lenaMessage) {
        if (message == null)
            message = "";
        if (lenaMessage != null && lenaMessage.getText() != null && !lenaMessage.getText().isEmpty()) {
            if (lenaMessage.getText().length() > 256) {
                if (operation != null)
                    message = operation
                            + lenaMessage.getText().substring(0, 255);
                else
                    message = lenaMessage.getText().substring(0, 255);
            } else {
                if (operation != null)
                    message = operation
                            + lenaMessage.getText();
                else
                    message = lenaMessage.getText();
            }

        } else if (mThumbnailUri != null && mIsImagePicked) {
            if (mRecAudioUri != null && mIsAudioRecorded) {
                if (operation != null)
                    message = operation
                            + ResourceUtils.getString(R.string.context_photo_voice_hint);
                else
                    message = ResourceUtils.getString(R.string.context_photo_voice_hint);
            } else {
                if (operation != null)
                    message = operation
                            + ResourceUtils.getString(R.string.context_photo_hint);
                else
                    message = ResourceUtils.getString(R.string.context_photo_hint);
            }
        } else if (mRecAudioUri != null && mIsAudioRecorded) {
            if (operation != null)
                message = operation
                        + ResourceUtils.getString(R.string.context_voice_hint);
            else
                message = ResourceUtils.getString(R.string.context_voice_hint);
        }
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Simulates a tap so that opening with send type "audio", "photo", "gallery" or "video"
        // starts that action at once. It runs after onCreateView, so the views and their listeners
        // exist; an unknown type does nothing.
        if (mSendType != null) {
            if (mSendType.equalsIgnoreCase("audio")
                    && mMicFab != null)
                mMicFab.performClick();
            else if (mSendType.equalsIgnoreCase("photo") && mInputPhotoView != null)
                mInputPhotoView.performClick();
            else if (mSendType.equalsIgnoreCase("gallery") && mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.performClick();
            else if (mSendType.equalsIgnoreCase("video") && mInputAttachmentView != null)
                mInputAttachmentView.performClick();
        }

    }

    /**
     * Clears every URI and flag and empties the text box. The mode flags are not touched directly,
     * but emptying the text fires the watcher, which clears mIsInTextMode and also sets
     * mIsActionOccurred.
     */
    protected void initFiles() {
        mRecAudioUri = null;
        mIsAudioRecorded = false;
        mPhotoUri = null;
        mThumbnailUri = null;
        mIsImagePicked = false;
        mVideoUri = null;
        mIsVideoPicked = false;
        if (mText != null)
            mText.setText("");
        mNeedToRotate = true;
    }

    protected void uploadTextComment() {
        // Comments from this method always go under the literal child "key", and the message
        // context is the same literal.
        final DatabaseReference contextRef = FirebaseUtil.getCommentsRef()
                .child("key");
        final String postRefKey = contextRef.push().getKey();
        final String postSender = FirebaseUtil.getCurrentUserId();
        if (postSender == null) {
            // This path reports through the LenaliActivity singleton, and only when it exists,
            // instead of the attached listener.
            if (LenaliActivity.isInstantiated())
                LenaliActivity.getInstance().showSnackErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);

            return;
        }
        LenaMessage lenaMessage = new LenaMessage(postRefKey,
                postSender,
                LenaMessage.MessageType.COMMENT.ordinal(),
                getText(),
                ServerValue.TIMESTAMP);
        lenaMessage.setUsername(mUsername);
        lenaMessage.setContext("key");

        final Map childUpdates = new HashMap();
        Map<String, Object> objectValue = new ObjectMapper().convertValue(lenaMessage, Map.class);

        childUpdates.put(FirebaseUtil.getCommentsPath() + postRefKey, objectValue);

        // setValue writes the comment alone at its own key. On error a snackbar is shown, and
        // success needs no further step here.
        contextRef.child(postRefKey).setValue(lenaMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    if (mBaseActivityListener != null)
                        mBaseActivityListener.showSnackBar(R.string.com_parse_ui_signup_failed_unknown_toast);
                    return;
                }
            }
        });
    }

    /**
     * Shows or hides the whole input bar; any View visibility constant is accepted.
     */
    public void setVisibility(int visible) {
        if (mInputSendView != null)
            mInputSendView.setVisibility(visible);
    }

    /**
     * True only when a file exists at the given path; used by setupAudio to choose between the
     * local file and setupAudioPlayer.
     */
    public boolean isAudioAvailable(String audioFileName) {
        return LenaliUtils.fileExists(audioFileName);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSetupStarted(Startable startable, Object data) {
        super.onSetupStarted(startable, data);
    }

    @Override
    public void onSetupCompleted(Startable startable, Object data, int duration) {
        super.onSetupCompleted(startable, data, duration);
        // Forwards the completed setup to the host together with the current hint.
        if (mLenaInputFragmentListener != null)
            mLenaInputFragmentListener.onSetupDone(this, mTextHint, data);
    }

    @Override
    public void onSetupFailed(Startable startable, Object data, String message) {
        super.onSetupFailed(startable, data, message);
    }

    @Override
    public void onStart(Startable startable, Object data) {
        super.onStart(startable, data);

        // Only recorder events switch the bar into record layout: text and media icons hidden,
        // record area and cancel shown, mic showing a green send icon. Player events go only to
        // the base class.
        if (startable instanceof LenaRecorderFab) {
            if (mMicFab != null)
                mMicFab.show();
            if (mMicFab != null)
                mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.green)));
            if (mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.GONE);
            if (mPlayTimerText != null)
                mPlayTimerText.setVisibility(View.GONE);
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.GONE);
            if (mRecordLayout != null)
                mRecordLayout.setVisibility(View.VISIBLE);
            if (mRecCancelView != null)
                mRecCancelView.setVisibility(View.VISIBLE);
            if (mInputPhotoView != null)
                mInputPhotoView.setVisibility(View.GONE);
            if (mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.setVisibility(View.GONE);
            if (mInputAttachmentView != null)
                mInputAttachmentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartFailed(Startable startable, Object data, String message) {
        super.onStartFailed(startable, data, message);
    }

    @Override
    public void onStartCompleted(Startable startable, Object data) {
        super.onStartCompleted(startable, data);
        // Repeats the record layout of onStart, because the recorder may report completion without
        // an earlier start event. Unlike onStart, the host is notified for every startable.
        if (startable instanceof LenaRecorderFab) {
            if (mMicFab != null)
                mMicFab.show();
            if (mMicFab != null)
                mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.green)));
            if (mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.GONE);
            if (mPlayTimerText != null)
                mPlayTimerText.setVisibility(View.GONE);
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.GONE);
            if (mRecordLayout != null)
                mRecordLayout.setVisibility(View.VISIBLE);
            if (mRecCancelView != null)
                mRecCancelView.setVisibility(View.VISIBLE);
            if (mInputPhotoView != null)
                mInputPhotoView.setVisibility(View.GONE);
            if (mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.setVisibility(View.GONE);
            if (mInputAttachmentView != null)
                mInputAttachmentView.setVisibility(View.GONE);
        }
        if (mLenaInputFragmentListener != null)
            mLenaInputFragmentListener.onStartDone(this, mTextHint, data);
    }

    @Override
    public void onStop(Startable startable, Object data) {
        super.onStop(startable, data);
        // When the recorder stops, the temp file is loaded into the player and played back at once
        // through a simulated tap. The bar stays in record layout with the send icon, so the next
        // mic tap renames and sends it.
        if (startable instanceof LenaRecorderFab) {
            if (mMicFab != null)
                mMicFab.show();
            if (mMicFab != null)
                mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.green)));
            if (mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.VISIBLE);
            setupFilePlayer(mRecAudioFileNameTmp);
            if (mPlayerFab != null)
                mPlayerFab.performClick();
            if (mPlayTimerText != null)
                mPlayTimerText.setVisibility(View.GONE);
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.GONE);
            if (mRecordLayout != null)
                mRecordLayout.setVisibility(View.VISIBLE);
            if (mRecCancelView != null)
                mRecCancelView.setVisibility(View.VISIBLE);
            if (mInputPhotoView != null)
                mInputPhotoView.setVisibility(View.GONE);
            if (mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.setVisibility(View.GONE);
            if (mInputAttachmentView != null)
                mInputAttachmentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTeardown(Startable startable, Object data) {
        super.onTeardown(startable, data);
    }

    /**
     * true restores normal colours, shows the recorder progress bars and enables every control.
     * false greys the card, player and mic, hides the progress bars and disables all controls.
     * Focus is cleared from the text layout in both cases.
     */
    public void enableViews(boolean flag) {
        if (flag) {
            if (mCardView != null && getActivity() != null)
                mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorH));
            if (mPlayerFab != null && getActivity() != null)
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
            if (mRecInfiniteProgressBar != null)
                mRecInfiniteProgressBar.setVisibility(View.VISIBLE);
            if (mRecProgressBar != null)
                mRecProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (mCardView != null && getActivity() != null)
                mCardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorG));
            if (mPlayerFab != null && getActivity() != null)
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorG)));
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorG)));
            if (mRecInfiniteProgressBar != null)
                mRecInfiniteProgressBar.setVisibility(View.GONE);
            if (mRecProgressBar != null)
                mRecProgressBar.setVisibility(View.GONE);
        }
        if (mCardView != null)
            mCardView.setEnabled(flag);
        if (mPlayerFab != null)
            mPlayerFab.setEnabled(flag);
        if (mTextLayout != null)
            mTextLayout.setEnabled(flag);
        if (mTextLayout != null)
            mTextLayout.clearFocus();
        if (mText != null)
            mText.setEnabled(flag);
        if (mRecordLayout != null)
            mRecordLayout.setEnabled(flag);
        if (mRecorderFab != null)
            mRecorderFab.setEnabled(flag);
        if (mPlayTimerText != null)
            mPlayTimerText.setEnabled(flag);
        if (mRecTimerText != null)
            mRecTimerText.setEnabled(flag);
        if (mRecCancelView != null)
            mRecCancelView.setEnabled(flag);
        if (mMicFab != null)
            mMicFab.setEnabled(flag);
        if (mInputPhotoView != null)
            mInputPhotoView.setEnabled(flag);
        if (mInputPhotoAlbumView != null)
            mInputPhotoAlbumView.setEnabled(flag);
        if (mInputAttachmentView != null)
            mInputAttachmentView.setEnabled(flag);
    }

    //---------------------------------
    //  Microphone buttons listener
    //---------------------------------

    public void onMicClick() {
        if (mBaseActivityListener != null)
            mBaseActivityListener.stopPlayer();
        if (getActivity() != null){
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        mIsFirstPlayStart = false;
        mRecAudioUri = null;
        mIsAudioRecorded = false;
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();

        // In text mode the tap sends the text and empties the box. mIsInTextMode is cleared before
        // the upload so the next tap records again.
        if (mIsInTextMode) {

            mIsInTextMode = false;
            uploadLenaPost();
            if (mText != null)
                mText.setText("");
            return;
        }

        if (!mIsInRecordMode) {
            // The screen is kept on while recording. onRecClick starts the recorder, and the bar
            // switches to record layout.
            mIsInRecordMode = true;
            if (getActivity() != null)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            onRecClick();
            if (mRecAudioFileName != null) {
                new File(mRecAudioFileName).exists();
            }
            if (mMicFab != null)
                mMicFab.show();

            if (mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.GONE);
            if (mPlayTimerText != null)
                mPlayTimerText.setVisibility(View.GONE);
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.GONE);
            if (mRecordLayout != null)
                mRecordLayout.setVisibility(View.VISIBLE);
            if (mRecCancelView != null)
                mRecCancelView.setVisibility(View.VISIBLE);
            if (mInputPhotoView != null)
                mInputPhotoView.setVisibility(View.GONE);
            if (mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.setVisibility(View.GONE);
            if (mInputAttachmentView != null)
                mInputAttachmentView.setVisibility(View.GONE);
            // The mic is disabled and greyed for 1000 ms so a quick second tap cannot stop a
            // recording that barely started. The delayed step enables it as a green send button
            // only if recording was not cancelled meanwhile.
            if (mMicFab != null)
                mMicFab.setEnabled(false);
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorG)));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsInRecordMode && mMicFab != null) {
                        mMicFab.setEnabled(true);
                        mMicFab.setImageResource(R.drawable.ic_send_white_24dp);
                        mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(getActivity(), R.color.green)));
                    }
                }
            }, 1000);

        } else {
            // Second tap: stop recording, drop the keep-screen-on flag and tear down the recorder
            // before the temp file is moved.
            mIsInRecordMode = false;

            if (getActivity() != null)
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mLenaRecorderFab != null)
                mLenaRecorderFab.teardown();

            // The recording gets a unique name from the "audio" resource, with "hash" replaced by
            // the username hashCode and "date" by the current milliseconds. The rename result is
            // not relied on: only the existence of the target decides whether it is sent and the
            // host notified through onRecordDone.
            if (mUsername != null
                    && mAudioFilePath != null
                    && mRecAudioFileNameTmp != null
                    && LenaliUtils.fileExists(mRecAudioFileNameTmp)) {
                mRecAudioFileName = ResourceUtils.getString(R.string.audio).replace("hash", "" + mUsername.hashCode()).replace("date", "" + new Date().getTime());
                mRecAudioFileName = mAudioFilePath + mRecAudioFileName;
                File file = new File(mRecAudioFileName);
                File file2 = new File(mRecAudioFileNameTmp);
                file2.renameTo(file);

                if (file.exists()) {
                    mRecAudioUri = Uri.fromFile(file);
                    mIsAudioRecorded = true;
                    uploadLenaPost();
                    if (mLenaInputFragmentListener != null)
                        mLenaInputFragmentListener.onRecordDone(this, mTextHint, mRecAudioUri);

                } else {
                    mRecAudioUri = null;
                    mIsAudioRecorded = false;
                }
            }

            // Back to text mode whether or not a file was sent: mic icon and primary tint, text
            // and media icons shown, record area hidden, all controls enabled.
            if (mMicFab != null)
                mMicFab.show();
            if (mMicFab != null)
                mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
            if (mMicFab != null && getActivity() != null)
                mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimary)));

            if (mLenaPlayerFab != null)
                mLenaPlayerFab.setVisibility(View.GONE);
            if (mPlayTimerText != null)
                mPlayTimerText.setVisibility(View.GONE);
            if (mTextLayout != null)
                mTextLayout.setVisibility(View.VISIBLE);
            if (mRecordLayout != null)
                mRecordLayout.setVisibility(View.GONE);
            if (mRecCancelView != null)
                mRecCancelView.setVisibility(View.GONE);
            if (mInputPhotoView != null)
                mInputPhotoView.setVisibility(View.VISIBLE);
            if (mInputPhotoAlbumView != null)
                mInputPhotoAlbumView.setVisibility(View.VISIBLE);
            if (mInputAttachmentView != null)
                mInputAttachmentView.setVisibility(View.VISIBLE);

            enableViews(true);
        }
    }

    /**
     * Returns false when the recorder views are missing or no temp path is known, otherwise true
     * after configuring. The cap depends on mode, for example "comment" gives 180000 ms. The temp
     * path is passed on so every recording writes there, and this fragment becomes the listener
     * for the Startable callbacks.
     */
    protected boolean setupFileRecorder() {
        if (mRecorderFab != null && mLenaRecorderFab != null) {

            if (mRecAudioFileNameTmp == null)
                return false;

            if (mInputMode != null) {
                if (mInputMode.equalsIgnoreCase("chat")) {
                    mLenaRecorderFab.setMaxRecTime(CHAT_MAX_MESSAGE_INPUT_REC_TIME);
                } else if (mInputMode.equalsIgnoreCase("feed")) {
                    mLenaRecorderFab.setMaxRecTime(POST_MAX_MESSAGE_INPUT_REC_TIME);
                } else if (mInputMode.equalsIgnoreCase("profile")) {
                    mLenaRecorderFab.setMaxRecTime(POST_MAX_MESSAGE_INPUT_REC_TIME);
                } else if (mInputMode.equalsIgnoreCase("comment")) {
                    mLenaRecorderFab.setMaxRecTime(COMMENT_MAX_MESSAGE_INPUT_REC_TIME);
                } else {
                    mLenaRecorderFab.setMaxRecTime(DEFAULT_MAX_MESSAGE_INPUT_REC_TIME);
                }
            } else {
                mLenaRecorderFab.setMaxRecTime(DEFAULT_MAX_MESSAGE_INPUT_REC_TIME);
            }

            mLenaRecorderFab.initUI(mRecorderFab, mRecInfiniteProgressBar, mRecProgressBar);
            mLenaRecorderFab.setupClick(

                    mRecAudioFileNameTmp,
                    true,
                    mRecTimerText,
                    null,
                    this);
            return true;
        }
        return false;
    }

    //---------------------------------
    //  Recorder buttons listener
    //---------------------------------

    public void onRecClick() {
        if (mRecAudioFileNameTmp == null)
            return;

        mRecAudioUri = null;
        mIsAudioRecorded = false;
        // Player and recorder are torn down before setupFileRecorder, so the fab is rebuilt from a
        // clean state. The host receives the previous final file name, which is null before the
        // first recording.
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();
        if (mLenaRecorderFab != null)
            mLenaRecorderFab.teardown();

        if (mLenaInputFragmentListener != null)
            mLenaInputFragmentListener.onRecordMode(this, mTextHint, mRecAudioFileName);
        setupFileRecorder();
        // The simulated tap on the recorder fab is what actually starts recording.
        if (mRecorderFab != null)
            mRecorderFab.performClick();
    }

    /**
     * Discards a recording: leaves record mode, tears down player and recorder, and deletes the
     * temp file. A screen opened for audio is then closed, and otherwise the bar returns to text
     * mode.
     */
    public void onRecCancelClick() {
        mIsInRecordMode = false;
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRecAudioUri = null;
        mIsAudioRecorded = false;
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();
        if (mLenaRecorderFab != null)
            mLenaRecorderFab.teardown();
        if (mLenaInputFragmentListener != null)
            mLenaInputFragmentListener.onRecordCancelled(this, mTextHint, mRecAudioFileName);

        if (mRecAudioFileNameTmp != null) {
            File file = new File(mRecAudioFileNameTmp);
            if (file.exists()) {
                file.delete();
            }
        }

        if (getActivity() != null && mSendType != null && mSendType.equalsIgnoreCase("audio")) {
            getActivity().finish();
            return;
        }

        enableViews(true);

        if (mMicFab != null)
            mMicFab.show();
        if (mMicFab != null)
            mMicFab.setImageResource(R.drawable.ic_mic_white_24dp);
        if (mMicFab != null && getActivity() != null)
            mMicFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getActivity(), R.color.colorPrimary)));

        if (mLenaPlayerFab != null)
            mLenaPlayerFab.setVisibility(View.GONE);
        if (mPlayTimerText != null)
            mPlayTimerText.setVisibility(View.GONE);
        if (mTextLayout != null)
            mTextLayout.setVisibility(View.VISIBLE);
        if (mRecordLayout != null)
            mRecordLayout.setVisibility(View.GONE);
        if (mRecCancelView != null)
            mRecCancelView.setVisibility(View.GONE);
        if (mInputPhotoView != null)
            mInputPhotoView.setVisibility(View.VISIBLE);
        if (mInputPhotoAlbumView != null)
            mInputPhotoAlbumView.setVisibility(View.VISIBLE);
        if (mInputAttachmentView != null)
            mInputAttachmentView.setVisibility(View.VISIBLE);
    }

    protected void setupAudio() {
        // Plays the last final recording when its file exists, and otherwise falls back to
        // setupAudioPlayer from the base class.
        if (isAudioAvailable(mRecAudioFileName)) {
            if (setupFilePlayer(mRecAudioFileName) && mLenaPlayerFab != null) {
                mLenaPlayerFab.setVisibility(View.VISIBLE);
            }
        } else {
            setupAudioPlayer();
        }
    }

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
     * The player is shown only when setupFilePlayer reports success.
     */
    public void setupPlayer(String recAudioFileName) {
        if (setupFilePlayer(recAudioFileName) && mLenaPlayerFab != null) {
            mLenaPlayerFab.setVisibility(View.VISIBLE);
        }
    }

    public AutoCompleteTextView getTextView() {
        return mText;
    }

    public Editable getEditable() {
        return mText != null ? mText.getText() : null;
    }

    /**
     * Returns null before the view is bound. uploadTextComment passes this value straight into the
     * message.
     */
    public String getText() {
        return mText != null ? mText.getText().toString() : null;
    }

    public void setText(String text) {
        if (mText != null)
            mText.setText(text);
    }


    @Override
    public void onStop() {

        // The recorder is torn down first. Then, if still in record mode, the cancel listener
        // installed by setupUI deletes the temp file and resets the layout, so leaving the screen
        // never sends a half-made recording.
        if (mLenaRecorderFab != null)
            mLenaRecorderFab.teardown();

        if (mIsInRecordMode) {
            if (mRecCancelView != null)
                mRecCancelView.performClick();
        }
        super.onStop();
    }

    private boolean initstorage() {

        //check whetther ther us a user
        mUserId = FirebaseUtil.getCurrentUserId();
        //Firebase storage references
        mStorageRef = FirebaseStorage.getInstance();

        if (mStorageRef != null) {
            // Create a storage reference from our app
            mMediaRef = mStorageRef.getReferenceFromUrl("gs://" + ResourceUtils.getString(R.string.google_storage_bucket));
        }

        return mUserId != null
                && mStorageRef != null
                && mMediaRef != null;
    }

    /**
     * Marks the file as MP4 video, tags it with the user's language and fixed descriptive
     * metadata, and stores it under post/video/video without a timestamp folder.
     */
    public void startPostVideoUpload(String uid, String filepath, String file) {
        StorageMetadata.Builder metadata = new StorageMetadata.Builder();

        metadata.setContentType("video/mp4");
        String langStr = (String) LenaliUserPreference.getInstance().get("lena_language");
        metadata.setContentLanguage(langStr);
        metadata.setCustomMetadata("content_description",
                "Post video file");
        metadata.setCustomMetadata("content_title",
                "Video");
        metadata.setCustomMetadata("copyright",
                "Lenali");
        uploadFile(uid, filepath, file, metadata.build(), "post", "video", "video", false);
    }

    /**
     * Builds the storage path from mUserId, storageRef, lenaType and subDirectory, then the file
     * name. For example, "u1", "post", "video", "video" and "/x/clip.mp4" give
     * u1/post/video/video/clip.mp4. With useTimestamp a millisecond folder is inserted before the
     * name; without it, files with the same name go to the same object.
     */
    private void uploadFile(String uid, String filepath,
                            String file,
                            StorageMetadata metadata,
                            String storageRef,
                            String lenaType,
                            String subDirectory, boolean useTimestamp) {

        // Storage may not have been ready when the fragment was created, so it is looked up again
        // before building the path.
        if (mUserId == null
                || mStorageRef == null
                || mMediaRef == null) {
            initstorage();
        }
        Uri localFile = Uri.fromFile(new File(file));
        StorageReference reference;
        if (useTimestamp) {
            Long timestamp = System.currentTimeMillis();
            reference = mMediaRef.child(mUserId).child(storageRef).child(lenaType).child(subDirectory).child(timestamp.toString()).child(localFile.getLastPathSegment());
        } else {
            reference = mMediaRef.child(mUserId).child(storageRef).child(lenaType).child(subDirectory).child(localFile.getLastPathSegment());
        }

        UploadTask uploadTask = reference.putFile(localFile, metadata);
        if (uploadTask != null) {
            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    long bytesTransferred = taskSnapshot.getBytesTransferred();
                    long totalByteCount = taskSnapshot.getTotalByteCount();
                }
            })
                    .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            StorageMetadata storageMetadata = taskSnapshot.getMetadata();
                        }
                    });

        }
    }

    /**
     * Callbacks the host activity must implement, enforced in onAttach. The setup and start
     * callbacks follow the Startable events. The record callbacks report entering record mode,
     * cancelling, and a finished recording with the URI of its renamed file.
     */
    public interface LenaInputFragmentListener {

        void onSetupDone(LenaSendFragment lenaInputFragment, String textHint, Object data);

        void onStartDone(LenaSendFragment lenaInputFragment, String textHint, Object data);

        void onRecordMode(LenaSendFragment lenaInputFragment, String textHint, String audiopath);

        void onRecordCancelled(LenaSendFragment lenaInputFragment, String textHint, String audiopath);

        void onRecordDone(LenaSendFragment lenaInputFragment, String textHint, Uri data);
    }
}
