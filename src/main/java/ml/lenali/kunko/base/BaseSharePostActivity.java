/*
 * Shares an existing message, read from LenaliActivity.sShareMessage, either as a new post or as a
 * comment reply. The share can carry a recorded audio clip and a typed description, and a post
 * also carries a chosen language. The embedded LenaMessageFragment records the audio and reports
 * back through the fragment-listener callbacks. Both onRecordDone and the done button lead into
 * sendResult, which builds a LenaMessage, writes it with one multi-path updateChildren call and
 * finishes the screen. The language spinner, filled by the inner LanguageSelectionAdapter, plays a
 * voice prompt per language and keeps mSelectedLanguage current. setupContextMessage shows the
 * shared message above the form; its database listener fills in the author and is removed in
 * onDestroy.
 */
package ml.lenali.kunko.base;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaMessageFragment;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.ResizeAndRotateBitmapTask;
import ml.lenali.kunko.adapters.LenaMessageViewHolder;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.account.NumberVerificationActivity;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;

/**
 * Implements both listener interfaces so the background bitmap resize and the embedded recorder
 * fragment call back into this activity. Fields such as mNextFab, mLenaPlayerFab,
 * mIsFirstPlayStart, mMainForm and mLenaliUserPreference are used here but not declared, so they
 * come from the BaseWizardActivity hierarchy.
 */
public class BaseSharePostActivity extends BaseWizardActivity implements
        ResizeAndRotateBitmapTask.ResizeBitmapListener,
        LenaMessageFragment.LenaMessageFragmentListener {

    protected static final String TAG = BaseSharePostActivity.class.getSimpleName();
    /**
     * The array index is the spinner position. selectLanguage's hard-coded indices 0 to 6 and the
     * adapter's special handling of index 0 both depend on this order. Lower-cased entries become
     * mSelectedLanguage and appear in feed paths, so "Wolof" becomes "wolof".
     */
    static final String[] LANGUAGES = new String[] {
            "Bambara", "Soninke", "Sonrai", "Peulh",
            "Wolof", "Moore", "Francais"
    };

    /**
     * Set true only after onBitmapResized receives all four results, and reset to false on any
     * resize failure.
     */
    protected boolean mIsImagePicked;
    /**
     * Starts as the URI returned by pickImage. Result data replaces it when present, and it
     * finally holds the resized photo's URI.
     */
    protected Uri mPhotoUri;
    protected String mPhotoFileName;
    protected Bitmap mPhotoBitmap;
    protected AppCompatImageView mPhotoImageView;
    protected FloatingActionButton mPhotoFab;

    protected Uri mThumbnailUri;
    protected String mThumbnailFileName;
    protected Bitmap mThumbnailBitmap;

    /**
     * The base layout's main_fab. It is hidden in setupUI so only done_fab acts as the submit
     * button.
     */
    protected FloatingActionButton mOldNextFab;

    protected String mRole;
    protected String mRoleTitle;
    protected String mRoleSubTitle;

    protected LenaMessageFragment mAudioPlayerFragment;
    protected LenaMessageViewHolder mLenaMessageViewHolder;

    /**
     * Set by onRecordDone, or by setupNameAudioView when it falls back to an existing local
     * recording file.
     */
    protected boolean mIsAudioRecorded;
    protected String mAudioRecAudioFileName;
    protected Uri mAudioRecAudioUri;

    protected String mTextMessage;
    /**
     * Request code that onActivityResult matches before starting the resize task; other codes go
     * to the superclass.
     */
    protected int REQUEST_IMAGE_CAPTURE = 1;
    protected java.lang.String mUsername;
    /**
     * Its text feeds both the "Description" result extra and the new message's text.
     */
    protected AutoCompleteTextView mTextView;

    protected AppCompatSpinner mSpinner;
    /**
     * Holds "tout" when no language is chosen, otherwise the lower-cased spinner entry. sendResult
     * may rewrite "francais" into "français" before building paths.
     */
    protected String mSelectedLanguage;
    /**
     * True when selectLanguage found no usable saved language. In that case the spinner's
     * automatic selection of row 0 counts as "no choice" ("tout") instead of a choice of Bambara.
     */
    private boolean mIsDefaultLanguage;


    /**
     * Mirrors onSetupDone. When the activity's player finishes setup, the fragment's playback is
     * torn down, and when the fragment finishes setup, mLenaPlayerFab is torn down.
     */
    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        super.onSetupCompleted(startable, resource, duration);

        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.playTeardown();
        }
    }

    /**
     * Acts only on the first start, and only when a LenaPlayerFab started. onStartDone and
     * onRecordMode clear mIsFirstPlayStart, so later starts do nothing here.
     */
    @Override
    public void onStartCompleted(Startable startable, Object sender) {
        if (mIsFirstPlayStart) {
            if (startable instanceof LenaPlayerFab) {
                mAudioPlayerFragment.playClick();
            }
        }
    }

    @Override
    public void onSetupDone(LenaMessageFragment fragment, Object sender) {
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onStartDone(LenaMessageFragment fragment, Object sender) {
        mIsFirstPlayStart = false;
    }

    /**
     * While recording, the done button is disabled and tinted colorG. onRecordCancelled re-enables
     * it with the green tint, and onRecordDone submits directly without re-enabling it.
     */
    @Override
    public void onRecordMode(LenaMessageFragment fragment, String recordMode) {
        // finished configuring recorder
        mIsFirstPlayStart = false;
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        if (mNextFab != null) {
            mNextFab.setEnabled(false);
            mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
        }

    }

    @Override
    public void onRecordCancelled(LenaMessageFragment fragment, String message) {
        // cancel recording
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        if (mNextFab != null) {
            mNextFab.setEnabled(true);
            mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
        }
    }

    /**
     * Stores the recording and submits at once. This is the only path that passes a non-null audio
     * URI to sendResult; the done button passes null.
     */
    @Override
    public void onRecordDone(LenaMessageFragment fragment, String textMessage, Uri audioUri) {
        mIsAudioRecorded = true;
        mAudioRecAudioUri = audioUri;
        mTextMessage = textMessage;

        sendResult(audioUri);
    }

    /**
     * Runs in this order: save the language and retitle the main screen, build the result intent,
     * check for a signed-in user and a share context (cancelling if either is missing), build the
     * message and its update map, start the asynchronous write, and then return RESULT_OK. Because
     * of that order, the write's completion listener runs after the activity has already called
     * finish.
     */
    protected void sendResult(Uri audioUri) {

        // onCreate always gives mSelectedLanguage a value, so "tout" is also saved as the local
        // language when nothing was picked.
        if (mSelectedLanguage != null) {
            mLenaliUserPreference.save("lena_local_language", mSelectedLanguage);
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().refreshAdapters();

                // This rewrite happens only while LenaliActivity is instantiated. The saved
                // preference keeps "francais", and the in-memory "français" is then used for the
                // title, the Language extra, the action text and the feed branch.
                if (mSelectedLanguage.equalsIgnoreCase("francais")) {
                    mSelectedLanguage = "français";
                }

                ActionBar actionBar = LenaliActivity.getInstance().getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(
                            ResourceUtils.getString(R.string.app_name) +
                                    " - " +
                                    mSelectedLanguage);
                }
            }
        }

        // Extras are added only for values that exist: AudioUri as a string, Description when not
        // empty, and Language.
        final Intent intentExtras = new Intent();

        if (audioUri != null) {
            intentExtras.putExtra("AudioUri", audioUri.toString());
        }

        if (mTextView != null) {
            if (!mTextView.getText().toString().isEmpty()) {
                intentExtras.putExtra("Description", mTextView.getText().toString());
            }
        }
        if (mSelectedLanguage != null) {
            intentExtras.putExtra("Language", mSelectedLanguage);
        }

        DatabaseReference mFirebaseDatabaseRef = FirebaseUtil.getBaseRef();
        DatabaseReference mPostRef = FirebaseUtil.getPostsRef();
        DatabaseReference mCommentRef = FirebaseUtil.getCommentsRef();
        // push().getKey() creates a new unique child key on the client without a network round
        // trip. That same key names the post or comment, the user's post index entry, both feed
        // entries, the follow topic and the audio upload path.
        final String key = mPostRef.push().getKey();
        final String userId = FirebaseUtil.getCurrentUserId();
        // Without a signed-in user, or without the static share context, the screen returns
        // RESULT_CANCELED with whatever extras were already added.
        if (userId == null) {
            showToast(ResourceUtils.getString(R.string.com_parse_ui_signup_failed_unknown_toast));

            setResult(Activity.RESULT_CANCELED, intentExtras);
            finish();
            return;
        }
        if (LenaliActivity.sShareLenaPerson == null ||
                LenaliActivity.sShareMessage == null) {
            showToast(ResourceUtils.getString(R.string.error_unknown));

            setResult(Activity.RESULT_CANCELED, intentExtras);
            finish();
            return;
        }

        // ServerValue.TIMESTAMP is a placeholder that the database replaces with server time on
        // write. setType then overwrites the POST type with the shared message's type, so sharing
        // a comment takes the comment branch below.
        final LenaMessage lenaMessage = new LenaMessage(key, userId, LenaMessage.MessageType.POST.ordinal(), ServerValue.TIMESTAMP);
        lenaMessage.setUsername(LenaliActivity.sShareLenaPerson.getUsername());
        lenaMessage.setType(LenaliActivity.sShareMessage.getType());

        final Long tsLong = System.currentTimeMillis();
        if (audioUri != null) {
            // Only the file name, the last path segment, is stored here. The upload started after
            // a successful write is given the matching ".../audioUrl" path.
            lenaMessage.setAudioStorageUri(audioUri.getLastPathSegment());
        }
        if (!mTextView.getText().toString().isEmpty()) {
            lenaMessage.setText(mTextView.getText().toString());
        }

        // Used only in the comment branch's action text. A person named X gives " de X", and a
        // missing or empty name gives " ci-dessous".
        final String shareText;
        if (LenaliActivity.sShareLenaPerson.getName() != null &&
                !LenaliActivity.sShareLenaPerson.getName().isEmpty()) {
            shareText = " de " + LenaliActivity.sShareLenaPerson.getName();
        } else {
            shareText = " ci-dessous";
        }


        // Collecting every write in one map lets updateChildren apply them as a single atomic
        // multi-location update.
        Map<String, Object> postUpdates = new HashMap<>();
        if (lenaMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
            // Points the share at the root thread. If the shared message is itself a share with a
            // context, that context is reused; otherwise the shared message's own key becomes the
            // context.
            if (LenaliActivity.sShareMessage.getContext() != null) {
                lenaMessage.setContext(LenaliActivity.sShareMessage.getContext());
            } else {
                lenaMessage.setContext(LenaliActivity.sShareMessage.getKey());
            }
            // The action line ends with the language in angle brackets, for example "<wolof>" or
            // "<tout>".
            lenaMessage.setAction("\uD83D\uDC49 " + ResourceUtils.getString(R.string.post_share) + " <" + mSelectedLanguage + ">");
            // ObjectMapper turns the message bean into a Map so it can sit as one value inside the
            // update map.
            postUpdates.put(FirebaseUtil.getPostsPath() + key, new ObjectMapper().convertValue(lenaMessage, Map.class));
            postUpdates.put(FirebaseUtil.getUsersPath() + userId + "/posts/" + key, true);

            // always add to the common feed, then to the feed of the selected language
            postUpdates.put("feed/-KiS5yJej-poFBQDFbNy" + "/" + key, true);
            // Both spellings end in the unaccented path. "français" matches here, and a "francais"
            // that was not rewritten falls to the else branch, which also builds
            // "feed/francais/...". "tout" produces "feed/tout/...".
            if (mSelectedLanguage.equalsIgnoreCase("français")) {
                postUpdates.put("feed/francais/-KiS5yJej-poFBQDFbNy" + "/" + key, true);
            } else {
                postUpdates.put("feed/" + mSelectedLanguage + "/-KiS5yJej-poFBQDFbNy" + "/" + key, true);

            }

        } else {
            // A reply takes the shared message's key as its context and is stored under the
            // comments path, keyed by the shared message's reference.
            lenaMessage.setContext(LenaliActivity.sShareMessage.getKey());
            lenaMessage.setAction("\uD83D\uDC49 " + ResourceUtils.getString(R.string.comment_reply) + shareText);
            postUpdates.put(FirebaseUtil.getCommentsPath() +
                    LenaliActivity.sShareMessage.getReference() + "/" + key, new ObjectMapper().convertValue(lenaMessage, Map.class));
        }

        // On success the listener marks shares/<context>/<userId>. For posts it also subscribes to
        // the post's topic. In both cases it starts the audio upload when there is audio.
        mFirebaseDatabaseRef.updateChildren(postUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                        if (firebaseError == null) {

                            if (lenaMessage.getContext() != null) {
                                if (userId != null) {
                                    FirebaseUtil.getSharesRef()
                                            .child(lenaMessage.getContext())
                                            .child(userId)
                                            .setValue(true);
                                }
                            }

                            if (lenaMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
                                // The topic name is built from the new post key, so this device
                                // receives messages sent to that post's follow topic.
                                FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenafollow_uid_" + key);

                                if (audioUri != null) {
                                    // For a post, the upload target is the new post's audioUrl
                                    // child. For a reply, it is the new comment's audioUrl child
                                    // under the shared message's reference.
                                    LenaFileUploadService.startPostAudioUpload(LenaliActivity.getInstance(),
                                            BaseSharePostActivity.class.getSimpleName(),
                                            FirebaseUtil.getPostsPath() + key + "/audioUrl",
                                            audioUri.getPath(),
                                            null);
                                }

                            } else {
                                if (audioUri != null) {
                                    LenaFileUploadService.startPostAudioUpload(LenaliActivity.getInstance(),
                                            BaseSharePostActivity.class.getSimpleName(),
                                            FirebaseUtil.getCommentsPath() +
                                                    LenaliActivity.sShareMessage.getReference() + "/" + key + "/audioUrl",
                                            audioUri.getPath(),
                                            null);
                                }
                            }
                        } else {

                            // A failed write shows a toast and reports the share as cancelled.
                            showToast(ResourceUtils.getString(R.string.com_parse_ui_signup_failed_unknown_toast));

                            setResult(Activity.RESULT_CANCELED, intentExtras);
                            finish();
                        }
                    }
                }
        );

        // Reached as soon as updateChildren has been queued, so the caller receives RESULT_OK
        // before the database confirms the write.
        setResult(Activity.RESULT_OK, intentExtras);
        finish();
    }


    /**
     * These three checks look up the stored file names on disk through LenaliUtils.fileExists.
     * isNameAudioAvailable decides each branch of setupNameAudioView.
     */
    public boolean isPhotoAvailable() {
        return LenaliUtils.fileExists(mPhotoFileName);
    }

    public boolean isThumbnailAvailable() {
        return LenaliUtils.fileExists(mThumbnailFileName);
    }

    public boolean isNameAudioAvailable() {
        return LenaliUtils.fileExists(mAudioRecAudioFileName);
    }

    /**
     * Supplies the layout for this screen's content view. onCreate then looks up main_form inside
     * it.
     */
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_base_share_post);
    }

    /**
     * Order matters here. The form content must be inflated and added before setupUI looks up
     * done_fab, and the spinner and text view exist only after that inflation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainForm = findViewById(R.id.main_form);

        // Inflated without a parent and then added to main_form. The same child view later backs
        // the LenaMessageViewHolder that shows the shared message.
        LinearLayout child = (LinearLayout) View.inflate(this, R.layout.content_base_share_post, null);
        mMainForm.addView(child);

        setupUI();

        mUsername = (String) mLenaliUserPreference.get("lena_username");

        // Audio File setup
        boolean isRtcAudioFile =
                ((String) mLenaliUserPreference.get("lena_local_language") != null);

        mAudioPlayerFragment = LenaMessageFragment.newInstance(
                isRtcAudioFile ? "resource" : null,
                "setup_profile_name_",
                mAudioRecAudioFileName,
                "wizard");

        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.audio_input_fragment, mAudioPlayerFragment).
                commit();

        mTextView = findViewById(R.id.input_description_text);

        mSpinner = findViewById(R.id.language_spinner);

        // Starts from the saved language or from "tout". onItemSelected and sendResult may change
        // it later.
        if (mLenaliUserPreference.has("lena_local_language")
                && (String) mLenaliUserPreference.get("lena_local_language") != null) {
            mSelectedLanguage =
                    (String) mLenaliUserPreference.get("lena_local_language");
        } else {
            mSelectedLanguage = "tout";
        }

        LanguageSelectionAdapter spinnerAdapter =
                new LanguageSelectionAdapter(this, R.layout.language_item, LANGUAGES);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerAdapter);
        // A row sets the language only when its play button carries a positive sound id, meaning a
        // raw resource was found. The button is then shown and clicked to play its prompt. Row 0
        // while mIsDefaultLanguage is true counts as "tout" and keeps the flag. Any other
        // selection clears the flag. For example, a saved "dioula" makes selectLanguage select row
        // 0, which gives "tout"; picking Wolof (4) afterwards clears the flag and gives "wolof" if
        // its sound exists. A null view leaves the value unchanged.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int languageIndex, long id) {
                if (mIsDefaultLanguage && languageIndex == 0) {
                    mSelectedLanguage = "tout";
                    return;
                }
                mIsDefaultLanguage = false;
                if (view != null) {
                    FloatingActionButton fab = view.findViewById(R.id.play_fab);
                    if (languageIndex >= 0) {
                        if (fab != null) {
                            if ((Integer) fab.getTag() > 0) {
                                fab.show();
                                mSelectedLanguage = LANGUAGES[languageIndex].toLowerCase();
                                fab.performClick();
                            } else {
                                mSelectedLanguage = "tout";
                            }
                        } else {
                            mSelectedLanguage = "tout";
                        }
                    } else {
                        mSelectedLanguage = "tout";
                        if (fab != null) {
                            fab.hide();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // The holder is kept in mLenaMessageViewHolder so onDestroy can detach its database
        // listener and tear down its player.
        setupContextMessage(mLenaMessageViewHolder = new LenaMessageViewHolder(child), LenaliActivity.sShareMessage);
    }

    /**
     * Each call from onResume re-applies the saved language to the spinner. setSelection(...,
     * true) triggers onItemSelected. The flag is cleared first and set again only in the two
     * fallback branches, so an unknown or missing saved language selects row 0 but leaves
     * mSelectedLanguage as "tout".
     */
    protected void selectLanguage() {
        mIsDefaultLanguage = false;
        if (mLenaliUserPreference.has("lena_local_language")
                && (String) mLenaliUserPreference.get("lena_local_language") != null) {
            String localLang =
                    (String) mLenaliUserPreference.get("lena_local_language");
            if (localLang.equalsIgnoreCase("bambara")) {
                mSpinner.setSelection(0, true);
            } else if (localLang.equalsIgnoreCase("soninke")) {
                mSpinner.setSelection(1, true);
            } else if (localLang.equalsIgnoreCase("sonrai")) {
                mSpinner.setSelection(2, true);
            } else if (localLang.equalsIgnoreCase("peulh")) {
                mSpinner.setSelection(3, true);
            } else if (localLang.equalsIgnoreCase("wolof")) {
                mSpinner.setSelection(4, true);
            } else if (localLang.equalsIgnoreCase("moore")) {
                mSpinner.setSelection(5, true);
            } else if (localLang.equalsIgnoreCase("francais")) {
                mSpinner.setSelection(6, true);
            } else {
                mIsDefaultLanguage = true;
                mSpinner.setSelection(0, true);
            }
        } else {
            mIsDefaultLanguage = true;
            mSpinner.setSelection(0, true);
        }
    }


    /**
     * Both the closed spinner view and each dropdown row come from getCustomView, which inflates a
     * new row every time and ignores convertView.
     */
    public class LanguageSelectionAdapter extends ArrayAdapter {
        private Context mContext;

        public LanguageSelectionAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Derives the prompt resource name from the entry. "Soninke" gives
         * "setup_language_choice_soninke", and "Francais" gives "setup_language_choice_fr".
         * getIdentifier returns 0 when no such raw resource exists, and that id is stored as the
         * fab's tag, which onItemSelected reads.
         */
        public View getCustomView(final int languageIndex, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.language_item, parent, false);
            FloatingActionButton fab = row.findViewById(R.id.play_fab);
            ProgressBar infiniteBar = row.findViewById(R.id.play_infinite_progress);
            ProgressBar playBar = row.findViewById(R.id.play_progress);
            LenaPlayerFab layout = row.findViewById(R.id.player_fab_layout);
            TextView title = row.findViewById(R.id.title);
            if (title != null) {
                title.setText(LANGUAGES[languageIndex]);
            }
            TextView subTitle = row.findViewById(R.id.subtitle);
            if (subTitle != null) {
                subTitle.setVisibility(View.GONE);
            }
            if (languageIndex >= 0) {
                String languageAudio = LANGUAGES[languageIndex].equalsIgnoreCase("francais")?
                        "setup_language_choice_fr" :
                        "setup_language_choice_" + LANGUAGES[languageIndex].toLowerCase();
                int soundId = mContext.getResources().getIdentifier(languageAudio,
                        "raw",
                        mContext.getPackageName());
                if (fab != null && layout != null) {
                    fab.setTag(soundId);
                    layout.initUI(fab, infiniteBar, playBar);
                    layout.setupClick(soundId,
                            false,
                            null,
                            null,
                            BaseSharePostActivity.this);
                }
            }
            // Row 0 gets a grey, disabled play button and no progress bars.
            if (languageIndex == 0) {
                if (fab != null) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    fab.setEnabled(false);
                }
                if (infiniteBar != null) {
                    infiniteBar.setVisibility(View.GONE);
                }
                if (playBar != null) {
                    playBar.setVisibility(View.GONE);
                }
            }
            Toolbar toolbar = row.findViewById(R.id.toolbar);
            // Clicking a row's toolbar opens the spinner and selects that row. In touch mode it
            // then sends BACK to close the popup that just opened.
            // Instrumentation.sendKeyDownUpSync waits for the event to be handled and cannot be
            // called on the main thread, which is why it runs on a new thread.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // emulate a spinner select
                    mSpinner.performClick();
                    mSpinner.setSelection(languageIndex);
                    if (mSpinner.isInTouchMode()) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Instrumentation instrumentation = new Instrumentation();
                                instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        };
                        new Thread(runnable).start();
                    }
                }
            });
            return row;
        }
    }

    /**
     * Switches the four controls together, using colorPrimary when enabled and colorG when
     * disabled, and tears down any active mLenaPlayer.
     */
    public void enableViews(final String recordFile, boolean enable) {
        mNextFab.setEnabled(enable);
        mPhotoFab.setEnabled(enable);
        mLenaPlayerFab.setEnabled(enable);
        mPlayerFab.setEnabled(enable);
        if (enable) {
            mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            mPhotoFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        } else {
            mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
            mPhotoFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
            mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
        }
        if (mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }


    /**
     * Hides the soft keyboard for whichever view holds focus. It also replaces the base main_fab
     * with done_fab, whose click submits through sendResult(null) with no audio.
     */
    @Override
    public void setupUI() {
        super.setupUI();

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0);
        }

        mOldNextFab = findViewById(R.id.main_fab);
        if (mOldNextFab != null) {
            mOldNextFab.hide();
        }

        mNextFab = findViewById(R.id.done_fab);
        mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
        mNextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(null);
            }
        });

    }

    /**
     * The language spinner appears only when the shared message is a post. For replies it stays
     * hidden, and mSelectedLanguage keeps the value set in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setupPhotoView();

        if (LenaliActivity.sShareMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
            if (mSpinner != null) {
                mSpinner.setVisibility(View.VISIBLE);
            }
            selectLanguage();
        } else {
            if (mSpinner != null) {
                mSpinner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void resumePlayer() {
    }

    /**
     * Returns false here. onResume calls it on every resume, and subclasses can override it to
     * show a photo.
     */
    public boolean setupPhotoView() {
        return false;
    }


    /**
     * Checks sources in priority order. First, a file recorded in this session. Second, the remote
     * URL when a local file exists but the stored audio timestamp is newer than the file's
     * timestamp (for example 200 > 100). Third, the remote URL when there is no local file. Last,
     * an existing local file, which also sets mIsAudioRecorded. It returns false when there is no
     * fragment or none of these apply.
     */
    public boolean setupNameAudioView() {

        // Audio File setup
        if (mAudioPlayerFragment != null) {

            if (mIsAudioRecorded && isNameAudioAvailable()) {
                mAudioPlayerFragment.setupPlayer(mAudioRecAudioFileName);
                return true;
            } else if (mLenaliUserPreference.get("lena_name_audio_url") != null
                    && isNameAudioAvailable()
                    && (Long) mLenaliUserPreference.get("lena_name_audio_updated_at") >
                    (Long) mLenaliUserPreference.get("lena_name_audio_file_updated_at")) {
                mAudioPlayerFragment.setupPlayer(
                        (String) mLenaliUserPreference.get("lena_name_audio_url"));
                return true;
            } else if (mLenaliUserPreference.get("lena_name_audio_url") != null
                    && !isNameAudioAvailable()) {
                mAudioPlayerFragment.setupPlayer(
                        (String) mLenaliUserPreference.get("lena_name_audio_url"));
                return true;
            }
            else if (isNameAudioAvailable()) {
                mIsAudioRecorded = true;
                mAudioPlayerFragment.setupPlayer(mAudioRecAudioFileName);
                return true;
            }
        }

        return false;
    }


    /**
     * Keeps the returned URI so onActivityResult can still use it when the result intent carries
     * no data.
     */
    protected void pickImage() {
        mPhotoUri = LenaliUtils.pickImage(this, REQUEST_IMAGE_CAPTURE, false);
    }

    /**
     * Result data replaces mPhotoUri only when it has a URI. On Honeycomb and later, execute would
     * run tasks one at a time, so executeOnExecutor with THREAD_POOL_EXECUTOR lets the resize run
     * in parallel. The progress indicator started here is hidden in onBitmapResized.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results when capturing post messageImage
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                mPhotoUri = data.getData();
            }
            if (mPhotoUri != null) {
                ResizeAndRotateBitmapTask resizeAndRotateBimapTask =
                        new ResizeAndRotateBitmapTask(this,
                                mPhotoUri,
                                LenaliUtils.PHOTO_MAX_DIMENSION,
                                mPhotoFileName,
                                LenaliUtils.THUMBNAIL_MAX_DIMENSION,
                                mThumbnailFileName,
                                this,
                                true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    resizeAndRotateBimapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
                } else {
                    resizeAndRotateBimapTask.execute(new Uri[0]);
                }
                showProgress(true);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBitmapResized(Bitmap photoBitmap,
                                Bitmap thumbnailBitmap,
                                Uri photoUri,
                                Uri thumbnailUri) {

        // All four results are required. A partial result is treated as a failure and leaves the
        // previous photo fields unchanged.
        if (photoBitmap == null || thumbnailBitmap == null ||
                photoUri == null || thumbnailUri == null) {
            mIsImagePicked = false;
            handleError(R.string.photo_file_failed);

            return;
        }

        showProgress(false);

        // The original picked or captured file is deleted before mPhotoUri is reassigned.
        // Reassigning first would make this step delete the resized photo instead.
        if (mPhotoUri != null) {
            if (LenaliUtils.fileExists(mPhotoUri.getPath())) {
                File rawPhotoFile = new File(mPhotoUri.getPath());
                if (rawPhotoFile.exists()) {
                    rawPhotoFile.delete();
                }
            }
        }
        mThumbnailUri = thumbnailUri;
        mThumbnailBitmap = thumbnailBitmap;

        mPhotoUri = photoUri;
        mPhotoBitmap = photoBitmap;

        if (mPhotoImageView != null) {
            mPhotoImageView.setImageBitmap(photoBitmap);
        }

        mIsImagePicked = true;
    }

    /**
     * Deletes both the URI the task reports and the stored original, then clears all photo and
     * thumbnail state so isImagePicked reads false.
     */
    @Override
    public void onBitmapResizeFailed(Uri photoUri, int resId) {

        handleError(resId);

        if (photoUri != null) {
            if (LenaliUtils.fileExists(photoUri.getPath())) {
                File rawPhotoFile = new File(photoUri.getPath());
                rawPhotoFile.delete();
            }
        }

        if (mPhotoUri != null) {
            if (LenaliUtils.fileExists(mPhotoUri.getPath())) {
                File rawPhotoFile = new File(mPhotoUri.getPath());
                if (rawPhotoFile.exists()) {
                    rawPhotoFile.delete();
                }
            }
        }
        mThumbnailUri = null;
        mThumbnailBitmap = null;

        mPhotoUri = null;
        mPhotoBitmap = null;

        mIsImagePicked = false;
    }

    /**
     * Passes resource-audio extras only when a local language is saved, and finishes this screen
     * after starting the next one.
     */
    protected void startNumberVerificationActivity() {
        Intent mapIntent = new Intent(this, NumberVerificationActivity.class);
        if ((String) mLenaliUserPreference.get("lena_local_language") != null) {
            mapIntent.putExtra("audio_type", "resource");
            mapIntent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(mapIntent);
        finish();
    }

    /**
     * Binds the shared message to the holder. A message without a key stops here with no listener
     * attached. Otherwise the author fields are cleared and a placeholder LenaPerson holding only
     * the uid is created, so the listener's uid check can match. addValueEventListener keeps
     * firing on each change to people/<uid> until onDestroy removes it.
     */
    protected void setupContextMessage(final LenaMessageViewHolder viewHolder,
                                       LenaMessage mMessage) {
        viewHolder.setupUI();
        viewHolder.mMessage = mMessage;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        if (viewHolder.mMessage.getKey() == null) {
            return;
        }

        viewHolder.mLenaPerson = null;

        viewHolder.setIcon(null);
        viewHolder.setAuthorDetail(null, null);
        viewHolder.setAuthorAudio(null, null, null);
        viewHolder.hideAuthorAudioIcon();

        viewHolder.setTimestamp();

        viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);
        if (viewHolder.mItemView != null) {
            // The listener reads the holder back through this tag instead of capturing it
            // directly.
            viewHolder.mItemView.setTag(viewHolder);
        }

        if (viewHolder.mItemView != null) {
            // Transient state stays set until the listener gets data, gets no data, or is
            // cancelled; each of those three paths clears it.
            ViewCompat.setHasTransientState(viewHolder.mItemView, true);
        }

        viewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (viewHolder.mItemView == null) {
                    return;
                }
                // Get the author and use the values to update the UI
                final LenaMessageViewHolder holder =
                        (LenaMessageViewHolder) viewHolder.mItemView.getTag();
                if (dataSnapshot.exists()) {

                    LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);

                    // Applies the snapshot only when its uid equals the holder's current person
                    // uid, ignoring case.
                    if (holder != null && holder.mLenaPerson != null &&
                            holder.mLenaPerson.getUid() != null &&
                            lenaPerson != null &&
                            lenaPerson.getUid() != null &&
                            lenaPerson.getUid().equalsIgnoreCase(holder.mLenaPerson.getUid())) {
                        holder.mLenaPerson = lenaPerson;

                        // A name is shown when it is non-null and either non-empty or has no name
                        // audio. Otherwise the "not provided, then voice" text is shown. An empty
                        // name with audio gives the fallback text; an empty name without audio
                        // shows an empty string. Profession follows the same rule.
                        String name = holder.mLenaPerson.getName() != null &&
                                (!TextUtils.isEmpty(holder.mLenaPerson.getName()) ||
                                        holder.mLenaPerson.getNameAudioStorageUri() == null) ?
                                holder.mLenaPerson.getName() :
                                getString(R.string.text_not_provided_then_voice);
                        String position = holder.mLenaPerson.getProfession() != null &&
                                (!TextUtils.isEmpty(holder.mLenaPerson.getProfession()) ||
                                        holder.mLenaPerson.getProfessionAudioStorageUri() == null) ?
                                holder.mLenaPerson.getProfession() :
                                getString(R.string.text_not_provided_then_voice);
                        String city = null;
                        // In the else branch city ends as null, so setAuthorDetail receives no
                        // city.
                        if (holder.mLenaPerson.getCity() != null &&
                                (!TextUtils.isEmpty(holder.mLenaPerson.getCity()) ||
                                        holder.mLenaPerson.getCityAudioStorageUri() == null)) {
                            city = holder.mLenaPerson.getCity();
                        } else {
                            city = getString(R.string.text_not_provided_then_voice);
                            city = null;
                        }
                        holder.setAuthorName(name);
                        holder.setAuthorDetail(city, position);
                        holder.setIcon(holder.mLenaPerson.getThumbnailUrl());
                        holder.setAuthorAudio(holder.mLenaPerson.getNameAudioUrl(),
                                holder.mLenaPerson.getProfessionAudioUrl(),
                                holder.mLenaPerson.getCityAudioUrl());

                        holder.setAudio();
                        holder.setPhoto();
                        holder.setLenaTubeVideo();
                        holder.setVersion();
                        holder.setText();

                        // Clears the click listener so tapping the photo in this preview does
                        // nothing.
                        if (holder.mMessagePhotoView != null) {
                            holder.mMessagePhotoView.setOnClickListener(null);
                        }
                    }

                    if (viewHolder.mItemView != null) {
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                } else {
                    if (viewHolder.mItemView != null) {
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                if (viewHolder.mItemView != null) {
                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            }
        };

        // Attached only when the uid is non-null. onDestroy checks the same uid before removing
        // the listener from the same path.
        if (viewHolder.mMessage.getUid() != null) {
            FirebaseUtil.getPeopleRef().
                    child(viewHolder.mMessage.getUid()).
                    addValueEventListener(viewHolder.mLenaPersonListener);
        }
    }


    /**
     * Detaches the author listener from people/<uid> and tears down the holder's player fab. It
     * then drops the holder's references so no later listener callback updates this destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLenaMessageViewHolder != null) {
            if (mLenaMessageViewHolder.mLenaPersonListener != null &&
                    mLenaMessageViewHolder.mMessage != null &&
                    mLenaMessageViewHolder.mMessage.getUid() != null) {
                FirebaseUtil.getPeopleRef().
                        child(mLenaMessageViewHolder.mMessage.getUid()).
                        removeEventListener(mLenaMessageViewHolder.mLenaPersonListener);
            }
            if (mLenaMessageViewHolder.mLenaPlayerFab != null) {
                mLenaMessageViewHolder.mLenaPlayerFab.teardown();
            }

            mLenaMessageViewHolder.mMessage = null;
            mLenaMessageViewHolder.mLenaPerson = null;
            mLenaMessageViewHolder.mLenaPersonListener = null;

            mLenaMessageViewHolder = null;
        }
    }

    /**
     * Finishes without calling setResult, so the caller sees RESULT_CANCELED unless a result was
     * set earlier.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
