/*
 * Activity that finishes a post. It shows the photo passed in the launching intent, lets the user
 * pick a language from a spinner whose rows can play a spoken sample, and hosts a
 * LenaMessageFragment for recording audio. Finishing goes through sendResult, reached from the
 * done button with no audio or from onRecordDone with the recorded Uri; it saves the chosen
 * language, refreshes the main activity's adapters and title when that activity exists, and
 * returns RESULT_OK with the audio Uri and typed description. onCreate builds the form and
 * fragment, setupUI binds the buttons and photo, and onResume restores the spinner to the stored
 * language. Photo picks go through onActivityResult into a background resize task, whose callbacks
 * update or clear the photo and thumbnail fields.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.LenaMessageFragment;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.ResizeAndRotateBitmapTask;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.user.account.NumberVerificationActivity;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;

public class BasePostActivity extends BaseWizardActivity
        implements
        ResizeAndRotateBitmapTask.ResizeBitmapListener,
        LenaMessageFragment.LenaMessageFragmentListener {
    protected static final String TAG = BasePostActivity.class.getSimpleName();

    protected String mUsername;
    protected String mRole;
    protected String mRoleTitle;
    protected String mRoleSubTitle;
    protected boolean mIsImagePicked;
    protected boolean mIsAudioRecorded;
    protected String mTextMessage;
    protected String mPhotoFileName;
    protected AppCompatImageView mPhotoImageView;
    protected FloatingActionButton mPhotoFab;
    protected Bitmap mPhotoBitmap;
    protected Uri mPhotoUri;

    protected Bitmap mThumbnailBitmap;
    protected Uri mThumbnailUri;
    protected String mThumbnailFileName;
    /**
     * Request code shared by pickImage and onActivityResult to recognise the image pick result.
     */
    protected int REQUEST_IMAGE_CAPTURE = 1;

    protected String mAudioRecAudioFileName;
    protected Uri mAudioRecAudioUri;

    protected LenaMessageFragment mAudioPlayerFragment;

    protected AutoCompleteTextView mTextView;
    protected FloatingActionButton mOldNextFab;


    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        super.onSetupCompleted(startable, resource, duration);
        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.playTeardown();
        }
    }

    @Override
    public void onStartCompleted(Startable startable, Object passedObject) {
        // While mIsFirstPlayStart is still set, the first start of a LenaPlayerFab also clicks the
        // fragment's play button, chaining the two players. Recording or the fragment's own start
        // clears the flag. This relies on mAudioPlayerFragment, which onCreate creates.
        if (mIsFirstPlayStart && startable instanceof LenaPlayerFab) {
            mAudioPlayerFragment.playClick();
        }
    }

    /**
     * Spinner adapter that draws every row, closed or dropped down, with the language_item layout,
     * so each language gets a play button for its spoken sample.
     */
    public class LanguageSelectionAdapter extends ArrayAdapter{
        private Context mContext;
        public LanguageSelectionAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            mContext = context;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        public View getCustomView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each row gets
            // its own player fab bound to its position.
            View mySpinner = getLayoutInflater().inflate(R.layout.language_item, parent, false);

            FloatingActionButton playFab = (FloatingActionButton) mySpinner.findViewById(R.id.play_fab);
            ProgressBar infiniteProgressBar = (ProgressBar) mySpinner.findViewById(R.id.play_infinite_progress);
            ProgressBar playProgressBar = (ProgressBar) mySpinner.findViewById(R.id.play_progress);
            LenaPlayerFab lenaPlayerFab = (LenaPlayerFab) mySpinner.findViewById(R.id.player_fab_layout);

            TextView title = (TextView) mySpinner.findViewById(R.id.title);
            if (title != null) {
                title.setText(LANGUAGES[position]);
            }
            TextView subTitle = (TextView) mySpinner.findViewById(R.id.subtitle);
            if (subTitle != null) {
                subTitle.setVisibility(View.GONE);
            }
            // Builds the raw resource name from the lower-cased label: Wolof gives
            // setup_language_choice_wolof, while Francais maps to setup_language_choice_fr.
            // getIdentifier returns 0 when no such raw resource exists, and that id is kept as the
            // fab's tag for onItemSelected to check.
            if (position >= 0) {
                String languageFileName = "setup_language_choice_" + LANGUAGES[position].toLowerCase();
                if (LANGUAGES[position].equalsIgnoreCase("francais")) {
                    languageFileName = "setup_language_choice_fr";
                }
                int lang_resourceid = mContext.getResources().
                        getIdentifier(languageFileName, "raw", mContext.getPackageName());

                if (playFab != null && lenaPlayerFab != null) {
                    playFab.setTag(lang_resourceid);
                    lenaPlayerFab.initUI(playFab, infiniteProgressBar, playProgressBar);
                    lenaPlayerFab.setupClick(lang_resourceid, false, null, null, BasePostActivity.this);
                }
            }
            // The first row, which is also the default selection, gets a gray, disabled play
            // button and no progress bars.
            if (position == 0) {
                if (playFab != null) {
                    playFab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    playFab.setEnabled(false);
                }
                if (infiniteProgressBar != null) {
                    infiniteProgressBar.setVisibility(View.GONE);
                }
                if (playProgressBar != null) {
                    playProgressBar.setVisibility(View.GONE);
                }
            }
            Toolbar toolbar = (Toolbar) mySpinner.findViewById(R.id.toolbar);
            // Clicking a row's toolbar opens the spinner and selects that row; position is final,
            // so each listener keeps the row it was built for.
            toolbar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mSpinner.performClick();
                    mSpinner.setSelection(position);
                    if (mSpinner.isInTouchMode()) {
                        // Simulates a back key press to close the open dropdown
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Instrumentation instrumentation = new Instrumentation();
                                instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        }).start();
                    }
                }
            });

            return mySpinner;
        }
    }
    protected AppCompatSpinner mSpinner;
    /**
     * Order matters: selectLanguage maps stored names to these indices (bambara 0 through francais
     * 6), and the adapter derives resource names from these labels.
     */
    static final String[] LANGUAGES = new String[]{
            "Bambara",
            "Soninke",
            "Sonrai",
            "Peulh",
            "Wolof",
            "Moore",
            "Francais"
    };
    /**
     * Language used by sendResult: a lower-cased label, a stored value, or tout when nothing is
     * chosen.
     */
    protected String mSelectedLanguage;
    /**
     * Set by selectLanguage when no known language is stored, so the automatic selection of
     * position 0 is read as no choice rather than Bambara.
     */
    private boolean mIsDefaultLanguage;
    @Override
    public void onRecordMode(LenaMessageFragment lenaMessageFragment, String key) {
        // Recording ends the first-play chaining. It also greys out and disables the done button
        // until the recording is cancelled or finished.
        mIsFirstPlayStart = false;
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        if (mNextFab != null) {
            mNextFab.setEnabled(false);
            mNextFab.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(BasePostActivity.this,
                            R.color.colorG)));
        }
    }

    @Override
    public void onRecordCancelled(LenaMessageFragment lenaMessageFragment, String key) {
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
        // Cancelling restores the done button to its enabled green state.
        if (mNextFab != null) {
            mNextFab.setEnabled(true);
            mNextFab.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(BasePostActivity.this,
                            R.color.green)));
        }
    }

    @Override
    public void onRecordDone(LenaMessageFragment lenaMessageFragment, String key, Uri uri) {
        // A finished recording closes the activity right away. The key is kept as mTextMessage,
        // and the Uri is returned through sendResult.
        mIsAudioRecorded = true;
        mAudioRecAudioUri = uri;
        mTextMessage = key;
        sendResult(uri);
    }

    @Override
    public void onSetupDone(LenaMessageFragment lenaMessageFragment, Object passedObject) {
        // When the fragment reports its player setup, the activity's own player fab is torn down.
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onStartDone(LenaMessageFragment lenaMessageFragment, Object passedObject) {
        mIsFirstPlayStart = false;
    }
    protected void sendResult(Uri uri) {
        // With no language chosen, nothing is saved and the main activity is left unchanged.
        if (mSelectedLanguage != null) {
            // The label is saved before the francais spelling is changed below, so the stored
            // value still matches the checks in selectLanguage.
            mLenaliUserPreference.save("lena_local_language", mSelectedLanguage);
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().refreshAdapters();
                // The accented spelling is used only in the title, which becomes the app name, a
                // dash, then français.
                if (mSelectedLanguage.equalsIgnoreCase("francais")) {
                    mSelectedLanguage = "français";
                }
                ActionBar supportActionBar = LenaliActivity.getInstance().getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setTitle(ResourceUtils.getString(R.string.app_name)
                            + " - "
                            + mSelectedLanguage);
                }
            }
        }
        Intent intent = new Intent();
        // The done button passes null, so the result then carries no AudioUri; an empty
        // description is also left out.
        if (uri != null) {
            intent.putExtra("AudioUri", uri.toString());
        }
        if (mTextView != null && !mTextView.getText().toString().isEmpty()) {
            intent.putExtra("Description", mTextView.getText().toString());
        }
        // The caller receives RESULT_OK with whichever extras were set, and the activity closes.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Each availability check tests, through LenaliUtils.fileExists, whether the file named by the
     * matching field exists.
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

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_base_post);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inserts the post content into the base layout's main form before setupUI looks up its
        // views.
        mMainForm = (LinearLayout) findViewById(R.id.main_form);
        View childView = View.inflate(this, R.layout.content_base_post, null);
        mMainForm.addView(childView);

        // mLenaliUserPreference is read right after this call, so it must be set by the time
        // setupUI returns.
        setupUI();

        mUsername = (String) mLenaliUserPreference.get("lena_username");

        // The fragment gets the source resource when a local language is stored, and a null source
        // otherwise.
        String source = (String) mLenaliUserPreference.get("lena_local_language") == null ?
                null : "resource";
        mAudioPlayerFragment = LenaMessageFragment.newInstance(source,
                "setup_profile_name_",
                mAudioRecAudioFileName,
                "wizard");

        // replace keeps a single message fragment in the audio_input_fragment container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.audio_input_fragment, mAudioPlayerFragment).commit();

        mTextView = (AutoCompleteTextView) findViewById(R.id.input_description_text);

        mSpinner = (AppCompatSpinner) findViewById(R.id.language_spinner);


        // Starts from the stored language, or tout when none is stored; selectLanguage in onResume
        // then moves the spinner to match.
        if (mLenaliUserPreference.has("lena_local_language")
                && mLenaliUserPreference.get("lena_local_language") != null) {
            mSelectedLanguage = (String) mLenaliUserPreference.get("lena_local_language");
        } else {
            mSelectedLanguage = "tout";
        }
        LanguageSelectionAdapter languageSelectionAdapter = new LanguageSelectionAdapter(
                this, R.layout.language_item, LANGUAGES);
        languageSelectionAdapter.
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(languageSelectionAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The automatic default selection of position 0 counts as no choice and plays
                // nothing.
                if (mIsDefaultLanguage && position == 0) {
                    mSelectedLanguage = "tout";
                    return;
                }
                // Any other selection, including a later pick of position 0, counts as a real
                // choice from now on.
                mIsDefaultLanguage = false;
                if (view != null) {
                    FloatingActionButton playFab = (FloatingActionButton) view.findViewById(R.id.play_fab);
                    if (position >= 0) {
                        // A tag above zero means a sample resource was found for the row, so the
                        // language is chosen and its sample played; position 3, for example, gives
                        // peulh. A zero tag falls back to tout.
                        if (playFab != null && ((int) playFab.getTag()) > 0) {
                            playFab.show();
                            mSelectedLanguage = LANGUAGES[position].toLowerCase();
                            playFab.performClick();
                        } else {
                            mSelectedLanguage = "tout";
                        }
                    } else {
                        mSelectedLanguage = "tout";
                        if (playFab != null) {
                            playFab.hide();
                        }

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Moves the spinner, with animation, to the stored language's index. An unknown or missing
     * value selects position 0 but marks it as the default, so onItemSelected records tout instead
     * of Bambara.
     */
    protected void selectLanguage() {
        mIsDefaultLanguage = false;
        if (mLenaliUserPreference.has("lena_local_language")
                && mLenaliUserPreference.get("lena_local_language") != null) {
            String language = (String) mLenaliUserPreference.get("lena_local_language");
            if (language.equalsIgnoreCase("bambara")) {
                mSpinner.setSelection(0, true);
            } else if (language.equalsIgnoreCase("soninke")){
                mSpinner.setSelection(1, true);
            } else if (language.equalsIgnoreCase("sonrai")){
                mSpinner.setSelection(2, true);
            } else if (language.equalsIgnoreCase("peulh")){
                mSpinner.setSelection(3, true);
            } else if (language.equalsIgnoreCase("wolof")){
                mSpinner.setSelection(4, true);
            } else if (language.equalsIgnoreCase("moore")){
                mSpinner.setSelection(5, true);
            } else if (language.equalsIgnoreCase("francais")){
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
     * Enables or disables the done, photo and player buttons together, tinting them primary or
     * gray, and tears down mLenaPlayer when it exists. All four buttons must be set, since none is
     * null-checked.
     */
    public void enableViews(String eventKey, boolean enabled) {
        mNextFab.setEnabled(enabled);
        mPhotoFab.setEnabled(enabled);
        mLenaPlayerFab.setEnabled(enabled);
        mPlayerFab.setEnabled(enabled);

        if (enabled) {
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
    @Override
    public void setupUI() {
        super.setupUI();
        // Hides the soft keyboard when a view has focus, using that view's window token.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        mPhotoFab = (FloatingActionButton) findViewById(R.id.photo_fab);
        mPhotoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        // The photo button is bound but hidden; the photo comes from the launching intent instead.
        mPhotoFab.hide();

        mPhotoImageView = (AppCompatImageView) findViewById(R.id.photo);
        mPhotoImageView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // Expects a photoURI string extra, since Uri.parse throws on null.
        mPhotoImageView.setImageURI(Uri.parse(intent.getStringExtra("photoURI")));

        // The base layout's main fab is hidden, and done_fab takes its place, coloured green and
        // finishing with no audio.
        mOldNextFab = (FloatingActionButton) findViewById(R.id.main_fab);
        if (mOldNextFab != null) {
            mOldNextFab.hide();
        }
        mNextFab = (FloatingActionButton) findViewById(R.id.done_fab);
        mNextFab.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(BasePostActivity.this,
                        R.color.green)));

        mNextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the spinner returns to the stored language each time the
        // activity comes back.
        setupPhotoView();
        selectLanguage();
    }

    public boolean setupPhotoView() {
        return false;
    }

    /**
     * Chooses the source for the fragment's player in priority order and returns whether one was
     * set. The order is: a recording made in this session; the remote URL when the remote update
     * is newer than the local file (updated_at 200 beats file_updated_at 150); the remote URL when
     * no local file exists; and any local file, which is then marked as recorded. Both timestamps
     * are unboxed as Long, so they must be stored whenever a URL and a local file exist.
     */
    public boolean setupNameAudioView() {
        if (mAudioPlayerFragment != null) {
            if (mIsAudioRecorded && isNameAudioAvailable()) {
                mAudioPlayerFragment.setupPlayer(mAudioRecAudioFileName);
                return true;
            }
            if (mLenaliUserPreference.get("lena_name_audio_url") != null && isNameAudioAvailable() &&
                    (Long) mLenaliUserPreference.get("lena_name_audio_updated_at") >
                            (Long) mLenaliUserPreference.get("lena_name_audio_file_updated_at")) {
                mAudioPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_name_audio_url"));
                return true;
            }
            if (mLenaliUserPreference.get("lena_name_audio_url") != null &&
                    !isNameAudioAvailable()) {
                mAudioPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_name_audio_url"));
                return true;
            }
            if (isNameAudioAvailable()) {
                mIsAudioRecorded = true;
                mAudioPlayerFragment.setupPlayer(mAudioRecAudioFileName);
                return true;
            }
        }
        return false;
    }

    protected void pickImage() {
        // Keeps the Uri returned by pickImage, which onActivityResult uses when the result intent
        // carries no data.
        mPhotoUri = LenaliUtils.pickImage(this, REQUEST_IMAGE_CAPTURE, false);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent resultIntent) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // A result with data replaces the Uri stored by pickImage; otherwise that stored Uri
            // is used.
            if (resultIntent != null && resultIntent.getData() != null) {
                mPhotoUri = resultIntent.getData();
            }
            if (mPhotoUri != null) {
                // Resizes to the photo and thumbnail sizes, writing into mPhotoFileName and
                // mThumbnailFileName, and reports back through onBitmapResized or
                // onBitmapResizeFailed.
                ResizeAndRotateBitmapTask bitmapTask = new ResizeAndRotateBitmapTask(this,
                        mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, mPhotoFileName, LenaliUtils.THUMBNAIL_MAX_DIMENSION, mThumbnailFileName, this, true);
                // executeOnExecutor exists only from Honeycomb on, so older versions fall back to
                // execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    bitmapTask.execute();
                }

                // Progress stays visible until onBitmapResized hides it.
                showProgress(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    @Override
    public void onBitmapResized(Bitmap bigBitmap, Bitmap smallBitmap, Uri bigUri, Uri smallUri) {
        // All four results are needed; if any one is missing, the pick is treated as failed.
        if (bigBitmap == null || smallBitmap == null || bigUri == null || smallUri == null) {
            mIsImagePicked = false;
            handleError(R.string.photo_file_failed);
        } else {
            showProgress(false);
            // The picked source file is deleted before mPhotoUri is replaced by the resized one,
            // but only when its path names an existing file.
            if (mPhotoUri != null && LenaliUtils.fileExists(mPhotoUri.getPath())) {
                File file = new File(mPhotoUri.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            mThumbnailUri = smallUri;
            mThumbnailBitmap = smallBitmap;
            mPhotoUri = bigUri;
            mPhotoBitmap = bigBitmap;

            if (mPhotoImageView != null) {
                mPhotoImageView.setImageBitmap(bigBitmap);
            }
            mIsImagePicked = true;
        }
    }

    @Override
    public void onBitmapResizeFailed(Uri source, int errorRes) {
        // Reports the error and removes the source and picked files when present. It then clears
        // every photo and thumbnail field, so no half-set image remains.
        handleError(errorRes);

        if (source != null && LenaliUtils.fileExists(source.getPath())) {
            File file = new File(source.getPath());
            file.delete();
        }

        if (mPhotoUri != null && LenaliUtils.fileExists(mPhotoUri.getPath())) {
            File file = new File(mPhotoUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }

        mThumbnailUri = null;
        mThumbnailBitmap = null;
        mPhotoUri = null;
        mPhotoBitmap = null;
        mIsImagePicked = false;
    }

    protected void startNumberVerificationActivity() {
        Intent intent = new Intent(this, NumberVerificationActivity.class);
        // Audio extras are passed only when a local language is stored; this activity then closes.
        if (mLenaliUserPreference.get("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Closing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    @Override
    public void resumePlayer() {
    }
}
