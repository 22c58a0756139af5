/*
 * Runs the profile step of the setup wizard: a profile photo and three recorded audio answers for
 * name, profession and city, each answer held in its own LenaInputFragment. onCreate builds
 * per-user file paths under the subscriber profile path and installs the three fragments, and
 * onResume then decides for each item whether to show the local file or the remote URL stored in
 * mLenaliUserPreference. Fragment callbacks carry a title that is compared case-insensitively with
 * the three hint strings to tell which fragment sent them, so playback in one fragment tears down
 * the others and, on a first run, one fragment's playback chains to the next. A picked image goes
 * through ResizeAndRotateBitmapTask, whose listener callbacks either store the resized photo and
 * thumbnail or clear that state.
 */
package ml.lenali.kunko.user.account;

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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import ml.lenali.kunko.BaseWizardActivity;
import ml.lenali.kunko.GlideUtil;
import ml.lenali.kunko.LenaInputFragment;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.ResizeAndRotateBitmapTask;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.Startable;

/**
 * Listens both to the bitmap resize task and to the three input fragments; subclasses read and
 * write the protected fields directly.
 */
public class BaseProfileActivity extends BaseWizardActivity
        implements ResizeAndRotateBitmapTask.ResizeBitmapListener,
        LenaInputFragment.LenaInputFragmentListener {

    protected static final String TAG = "BaseProfileActivity";

    protected String mCountryZip;
    protected String mUserAgent;

    protected CircleImageView mPhotoImageView;
    protected FloatingActionButton mOldNextFab, mPhotoFab;
    /**
     * Request code passed to LenaliUtils.pickImage and matched in onActivityResult; results with
     * any other code go to the superclass.
     */
    protected int REQUEST_IMAGE_CAPTURE = 1;

    protected String mName, mProfession, mCity, mPassword, mEmail, mUsername;

    /**
     * Absolute paths built in onCreate from the profile path plus a per-user name; the resize task
     * writes to them and isPhotoAvailable/isThumbnailAvailable test them.
     */
    protected String mThumbnailFileName, mPhotoFileName;
    protected Uri mThumbnailUri, mPhotoUri;
    protected Bitmap mThumbnailBitmap, mPhotoBitmap;

    protected String mNameRecAudioFileName, mProfessionRecAudioFileName, mCityRecAudioFileName;
    protected Uri mNameRecAudioUri, mProfessionRecAudioUri, mCityRecAudioUri;
    protected LenaInputFragment mNamePlayerFragment, mProfessionPlayerFragment, mCityPlayerFragment;

    /**
     * Set when the item was picked or recorded in this session, or when a setup*View method adopts
     * an existing local file; once set, the local file wins over any remote URL.
     */
    protected boolean mIsImagePicked;
    protected boolean mIsNameAudioRecorded, mIsProfessionAudioRecorded, mIsCityAudioRecorded;


    /**
     * Once the base player finishes setup, all three fragments stop their playback, so the base
     * player does not overlap with any answer clip.
     */
    @Override
    public void onSetupCompleted(Startable startable, Object resource, int duration) {
        super.onSetupCompleted(startable, resource, duration);

        if (mNamePlayerFragment != null)
            mNamePlayerFragment.playTeardown();
        if (mProfessionPlayerFragment != null)
            mProfessionPlayerFragment.playTeardown();
        if (mCityPlayerFragment != null)
            mCityPlayerFragment.playTeardown();
    }

    @Override
    public void onStartCompleted(Startable startable, Object result) {

        // On the first play pass, the base player fab starting triggers the name fragment, which
        // begins the name, profession, city chain driven by onStartDone.
        if (mIsFirstPlayStart && (startable instanceof LenaPlayerFab)) {
            mNamePlayerFragment.playClick();
        }
    }

    @Override
    public void onSetupDone(LenaInputFragment fragment, String title, Object object) {

        // A fragment that is setting up playback silences the base player fab and the two other
        // fragments, so only one clip plays at a time.
        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();

        if (title != null) {
            if (title.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {

                if (mProfessionPlayerFragment != null)
                    mProfessionPlayerFragment.playTeardown();
                if (mCityPlayerFragment != null)
                    mCityPlayerFragment.playTeardown();

            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {

                if (mNamePlayerFragment != null)
                    mNamePlayerFragment.playTeardown();
                if (mCityPlayerFragment != null)
                    mCityPlayerFragment.playTeardown();

            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {

                if (mNamePlayerFragment != null)
                    mNamePlayerFragment.playTeardown();
                if (mProfessionPlayerFragment != null)
                    mProfessionPlayerFragment.playTeardown();
            }
        }
    }

    @Override
    public void onStartDone(LenaInputFragment fragment, String title, Object object) {


        // First-run chain: the name clip starting triggers profession, profession triggers city,
        // and city clears mIsFirstPlayStart so the chain runs once; nothing happens unless all
        // three fragments exist.
        if (mIsFirstPlayStart && (title != null) && (mNamePlayerFragment != null) && (mProfessionPlayerFragment != null) && (mCityPlayerFragment != null)) {

            if (title.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {

                mProfessionPlayerFragment.playClick();

            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {

                mCityPlayerFragment.playClick();

            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {

                mIsFirstPlayStart = false;
            }
        }
    }

    @Override
    public void onRecordMode(LenaInputFragment fragment, String title, String key) {

        // Starting a recording ends the first-run playback chain for good and stops the base
        // player.
        mIsFirstPlayStart = false;

        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();
    }

    @Override
    public void onRecordCancelled(LenaInputFragment fragment, String title, String key) {

        if (mLenaPlayerFab != null)
            mLenaPlayerFab.teardown();
    }

    /**
     * Stores the recorded URI and raises the matching flag, so the next setup*AudioView call
     * prefers the local recording over the remote URL; an unknown or null title is ignored.
     */
    @Override
    public void onRecordDone(LenaInputFragment fragment, String title, Uri uri) {

        if (title != null) {
            if (title.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {

                mIsNameAudioRecorded = true;
                mNameRecAudioUri = uri;
            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {

                mIsProfessionAudioRecorded = true;
                mProfessionRecAudioUri = uri;
            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {

                mIsCityAudioRecorded = true;
                mCityRecAudioUri = uri;
            }
        }
    }

    /**
     * Each availability check only tests that the derived file exists on disk; it says nothing
     * about whether that file is newer than the remote copy.
     */
    public boolean isPhotoAvailable() {
        return LenaliUtils.fileExists(mPhotoFileName);
    }

    public boolean isThumbnailAvailable() {
        return LenaliUtils.fileExists(mThumbnailFileName);
    }

    public boolean isNameAudioAvailable() {
        return LenaliUtils.fileExists(mNameRecAudioFileName);
    }

    public boolean isProfessionAudioAvailable() {
        return LenaliUtils.fileExists(mProfessionRecAudioFileName);
    }

    public boolean isCityAudioAvailable() {
        return LenaliUtils.fileExists(mCityRecAudioFileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The profile layout is inflated into the base form before setupUI, because setupUI looks
        // up views such as photo_fab that live in this layout.
        mMainForm = this.findViewById(R.id.main_form);
        final LinearLayout contentContainer = (LinearLayout) View.inflate(this, R.layout.content_login_profile, null);
        mMainForm.addView(contentContainer);

        setupUI();

        new RandomString(32);
        mPassword = "PASSWORD_PLACEHOLDER";
        mUsername = mLenaliUserPreference.getUsername();
        // The email is derived from the stored username and saved back to preferences.
        mEmail = mUsername + "@users.example";
        mLenaliUserPreference.setEmailIdValue(mEmail);
        mCountryZip = (String) mLenaliUserPreference.get("lena_country_zip");
        mUserAgent = LenaliUtils.getUserAgent();

        String profilePath = LenaliUtils.getSubscriberProfilePath(this);
        // Each name template is a resource string whose %s is replaced by the username and then
        // appended to the profile path, so every user gets separate files.
        mThumbnailFileName = profilePath + getString(R.string.profile_thumbnail_name).replace("%s", mUsername);
        mPhotoFileName = profilePath + getString(R.string.profile_photo_name).replace("%s", mUsername);
        // All flags start false, so onResume's first pass decides from disk and preferences alone.
        mIsImagePicked = false;
        mIsNameAudioRecorded = false;
        mIsProfessionAudioRecorded = false;
        mIsCityAudioRecorded = false;

        if (mTopHint != null)
            mTopHint.setText(R.string.setup_retrieve_profile_hint);

        mNameRecAudioUri = null;
        mProfessionRecAudioUri = null;
        mCityRecAudioUri = null;

        String action = "setup_profile_name_";
        String recAudioFileName = getString(R.string.profile_name_audio_name).replace("%s", mUsername);
        mNameRecAudioFileName = profilePath + recAudioFileName;
        // A stored local language switches the fragments to resource audio; without one the prefix
        // is null.
        String resourcePrefix = (String) mLenaliUserPreference.get("lena_local_language") != null ? "resource" : null;
        // The hint string passed as the last argument becomes the fragment's title, which the
        // callbacks later compare to route events; replace() puts each fragment into its own
        // container.
        mNamePlayerFragment = LenaInputFragment.newInstance(resourcePrefix, action, mNameRecAudioFileName, "wizard", profilePath, recAudioFileName, getResources().getString(R.string.setup_name_hint));
        getSupportFragmentManager().beginTransaction().replace(R.id.name_input_fragment, mNamePlayerFragment).commit();

        action = "setup_profile_profession_";
        recAudioFileName = getString(R.string.profile_profession_audio_name).replace("%s", mUsername);
        mProfessionRecAudioFileName = profilePath + recAudioFileName;
        resourcePrefix = (String) mLenaliUserPreference.get("lena_local_language") != null ? "resource" : null;
        mProfessionPlayerFragment = LenaInputFragment.newInstance(resourcePrefix, action, mProfessionRecAudioFileName, "wizard", profilePath, recAudioFileName, getResources().getString(R.string.setup_profession_hint));
        getSupportFragmentManager().beginTransaction().replace(R.id.profession_input_fragment, mProfessionPlayerFragment).commit();

        action = "setup_profile_city_";
        recAudioFileName = getString(R.string.profile_city_audio_name).replace("%s", mUsername);
        mCityRecAudioFileName = profilePath + recAudioFileName;
        resourcePrefix = (String) mLenaliUserPreference.get("lena_local_language") != null ? "resource" : null;
        mCityPlayerFragment = LenaInputFragment.newInstance(resourcePrefix, action, mCityRecAudioFileName, "wizard", profilePath, recAudioFileName, getResources().getString(R.string.setup_city_hint));
        getSupportFragmentManager().beginTransaction().replace(R.id.city_input_fragment, mCityPlayerFragment).commit();
    }


    /**
     * Enables or disables the two fragments other than the one named by title, along with the
     * fabs; if the title or any of the listed views is null, nothing changes.
     */
    public void enableViews(String title, boolean enabled) {

        if (title != null && mNamePlayerFragment != null && mProfessionPlayerFragment != null && mCityPlayerFragment != null
                && mNextFab != null && mPhotoFab != null && mLenaPlayerFab != null && mPlayerFab != null) {

            if (title.equalsIgnoreCase(getResources().getString(R.string.setup_name_hint))) {

                mProfessionPlayerFragment.enableViews(enabled);
                mCityPlayerFragment.enableViews(enabled);
            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_profession_hint))) {

                mNamePlayerFragment.enableViews(enabled);
                mCityPlayerFragment.enableViews(enabled);
            } else if (title.equalsIgnoreCase(getResources().getString(R.string.setup_city_hint))) {

                mNamePlayerFragment.enableViews(enabled);
                mProfessionPlayerFragment.enableViews(enabled);
            }

            // The fab enabled state always follows the flag, even when the title matches none of
            // the hints.
            mNextFab.setEnabled(enabled);
            mPhotoFab.setEnabled(enabled);
            mLenaPlayerFab.setEnabled(enabled);
            mPlayerFab.setEnabled(enabled);

            // Enabled fabs take the primary colour and disabled ones the grey colour;
            // mLenaPlayerFab is only enabled or disabled, never tinted here.
            if (enabled) {
                mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                mPhotoFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            } else {
                mNextFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
                mPhotoFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
                mPlayerFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
            }

            // Any base player playback is stopped whenever the views are toggled.
            if (mLenaPlayer != null)
                mLenaPlayer.teardown();
        }
    }


    /**
     * Hides the soft keyboard, wires the photo fab to pickImage, swaps the plain photo view for
     * the circular one and replaces the old main fab with done_fab as mNextFab.
     */
    @Override
    public void setupUI() {
        super.setupUI();

        // Hide keyboard
        View focus = getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);

        // Init photo fab
        mPhotoFab = this.findViewById(R.id.photo_fab);
        mPhotoFab.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final View view) {

                pickImage();
            }
        });
        mPhotoFab.setVisibility(View.VISIBLE);

        // Init photo view
        mPhotoImageView = this.findViewById(R.id.message_author_icon);
        mPhotoImageView.setVisibility(View.VISIBLE);
        this.findViewById(R.id.photo).setVisibility(View.GONE);

        // Hide old next fab
        mOldNextFab = this.findViewById(R.id.main_fab);
        // The old fab is optional in the layout, hence the null check.
        if (mOldNextFab != null)
            mOldNextFab.setVisibility(View.GONE);

        // Init next fab
        mNextFab = this.findViewById(R.id.done_fab);
    }


    @Override
    protected void onResume() {
        super.onResume();

        setupPhotoView();
        setupNameAudioView();
        setupProfessionAudioView();
        setupCityAudioView();
    }

    /**
     * Priority: a photo picked this session with its thumbnail on disk; else the remote URL when a
     * local thumbnail exists but lena_thumbnail_updated_at is newer than
     * lena_thumbnail_file_updated_at; else the remote URL when no local thumbnail exists; else an
     * existing local thumbnail; else the placeholder, returning false. Example: timestamps 200 and
     * 100 choose the URL, while missing keys both default to -1, and since -1 > -1 is false an
     * existing local file is shown instead.
     */
    public boolean setupPhotoView() {
        if (mPhotoImageView != null) {
            if (mIsImagePicked && isThumbnailAvailable()) {
                mPhotoImageView.setImageURI(Uri.fromFile(new File(mThumbnailFileName)));
                return true;
            } else {
                if ((mLenaliUserPreference.get("lena_thumbnail_url") != null) && isThumbnailAvailable() && (mLenaliUserPreference.get("lena_thumbnail_updated_at", (long) -1) >
                        mLenaliUserPreference.get("lena_thumbnail_file_updated_at", (long) -1))) {

                    // Glide loads only while the view's context is a non-finishing Activity, but
                    // the method still returns true when the load is skipped.
                    if ((mPhotoImageView.getContext() instanceof Activity) || (mPhotoImageView.getContext() instanceof AppCompatActivity)) {
                        Activity activity = (Activity) mPhotoImageView.getContext();
                        if (activity != null && !activity.isFinishing())
                            GlideUtil.loadProfileIcon((String) mLenaliUserPreference.get("lena_thumbnail_url"), mPhotoImageView);
                    }
                    return true;
                } else if ((mLenaliUserPreference.get("lena_thumbnail_url") != null) && !isThumbnailAvailable()) {

                    if ((mPhotoImageView.getContext() instanceof Activity) || (mPhotoImageView.getContext() instanceof AppCompatActivity)) {
                        Activity activity = (Activity) mPhotoImageView.getContext();
                        if (activity != null && !activity.isFinishing())
                            GlideUtil.loadProfileIcon((String) mLenaliUserPreference.get("lena_thumbnail_url"), mPhotoImageView);
                    }
                    return true;
                } else if (isThumbnailAvailable()) {
                    // Adopting the file on disk sets the picked flag, so later calls take the
                    // first branch directly.
                    mIsImagePicked = true;
                    mPhotoImageView.setImageURI(Uri.fromFile(new File(mThumbnailFileName)));
                    return true;
                } else {
                    // Placeholder only; this path reaches the final return false.
                    mPhotoImageView.setImageResource(R.drawable.unknown_small);
                }
            }
        }
        return false;
    }

    /**
     * Same priority as setupPhotoView, applied to the name recording and lena_name_audio_* keys,
     * passing either the local path or the remote URL to the fragment player; unlike the photo,
     * nothing is shown when neither exists.
     */
    public boolean setupNameAudioView() {
        if (mNamePlayerFragment != null) {
            if (mIsNameAudioRecorded && isNameAudioAvailable()) {

                mNamePlayerFragment.setupPlayer(mNameRecAudioFileName);
                return true;
            } else {
                if ((mLenaliUserPreference.get("lena_name_audio_url") != null) && isNameAudioAvailable() && (mLenaliUserPreference.get("lena_name_audio_updated_at", (long) -1) >
                        mLenaliUserPreference.get("lena_name_audio_file_updated_at", (long) -1))) {

                    mNamePlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_name_audio_url"));
                    return true;
                } else if ((mLenaliUserPreference.get("lena_name_audio_url") != null) && !isNameAudioAvailable()) {

                    mNamePlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_name_audio_url"));
                    return true;
                } else if (isNameAudioAvailable()) {
                    mIsNameAudioRecorded = true;
                    mNamePlayerFragment.setupPlayer(mNameRecAudioFileName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Profession variant of the same local-versus-remote choice, using the lena_profession_* keys.
     */
    public boolean setupProfessionAudioView() {
        if (mProfessionPlayerFragment != null) {
            if (mIsProfessionAudioRecorded && isProfessionAudioAvailable()) {
                mProfessionPlayerFragment.setupPlayer(mProfessionRecAudioFileName);
                return true;
            } else {
                if ((mLenaliUserPreference.get("lena_profession_audio_url") != null) && isProfessionAudioAvailable() && (mLenaliUserPreference.get("lena_profession_audio_updated_at", (long) -1) >
                        mLenaliUserPreference.get("lena_profession_file_audio_updated_at", (long) -1))) {
                    mProfessionPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_profession_audio_url"));
                    return true;
                } else if ((mLenaliUserPreference.get("lena_profession_audio_url") != null) && !isProfessionAudioAvailable()) {
                    mProfessionPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_profession_audio_url"));
                    return true;
                } else if (isProfessionAudioAvailable()) {
                    mIsProfessionAudioRecorded = true;
                    mProfessionPlayerFragment.setupPlayer(mProfessionRecAudioFileName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * City variant of the same local-versus-remote choice, using the lena_city_* keys.
     */
    public boolean setupCityAudioView() {
        if (mCityPlayerFragment != null) {
            if (mIsCityAudioRecorded && isCityAudioAvailable()) {
                mCityPlayerFragment.setupPlayer(mCityRecAudioFileName);
                return true;
            } else {
                if ((mLenaliUserPreference.get("lena_city_audio_url") != null) && isCityAudioAvailable() && (mLenaliUserPreference.get("lena_city_audio_updated_at", (long) -1) >
                        mLenaliUserPreference.get("lena_city_audio_file_updated_at", (long) -1))) {
                    mCityPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_city_audio_url"));
                    return true;
                } else if ((mLenaliUserPreference.get("lena_city_audio_url") != null) && !isCityAudioAvailable()) {
                    mCityPlayerFragment.setupPlayer((String) mLenaliUserPreference.get("lena_city_audio_url"));
                    return true;
                } else if (isCityAudioAvailable()) {
                    mIsCityAudioRecorded = true;
                    mCityPlayerFragment.setupPlayer(mCityRecAudioFileName);
                    return true;
                }
            }
        }
        return false;
    }

    protected void pickImage() {
        // The returned URI is kept as a fallback for onActivityResult when the result Intent
        // carries no data URI.
        mPhotoUri = LenaliUtils.pickImage(this, REQUEST_IMAGE_CAPTURE, false);
    }

    /**
     * A successful pick starts the resize task on the URI from the Intent if present, otherwise on
     * the URI saved by pickImage; if neither exists, nothing happens.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            if (data != null && data.getData() != null) {
                mPhotoUri = data.getData();
                ResizeAndRotateBitmapTask asyncTask = new ResizeAndRotateBitmapTask(this, mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, mPhotoFileName, LenaliUtils.THUMBNAIL_MAX_DIMENSION, mThumbnailFileName, this, true);
                // On HONEYCOMB and later the task runs on the shared thread pool, so it does not
                // wait behind other AsyncTasks on the serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    asyncTask.execute();
                }
                // onBitmapResized hides the progress indicator again once the bitmaps arrive.
                showProgress(true);
            } else if (mPhotoUri != null) {

                // Fallback branch: same resize task, fed by the URI saved when the picker was
                // launched.
                ResizeAndRotateBitmapTask asyncTask = new ResizeAndRotateBitmapTask(this, mPhotoUri, LenaliUtils.PHOTO_MAX_DIMENSION, mPhotoFileName, LenaliUtils.THUMBNAIL_MAX_DIMENSION, mThumbnailFileName, this, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    asyncTask.execute();
                }
                showProgress(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBitmapResized(Bitmap bitmap, Bitmap thumbnail, Uri uri, Uri thumbnailUri) {
        // Success needs all four values; if any is null the pick is treated as failed and an error
        // is shown.
        if (bitmap != null && thumbnail != null && uri != null && thumbnailUri != null) {
            showProgress(false);
            // The file behind the previous mPhotoUri is deleted before mPhotoUri is replaced with
            // the resized photo's URI.
            if (mPhotoUri != null && LenaliUtils.fileExists(mPhotoUri.getPath())) {
                File file = new File(mPhotoUri.getPath());
                if (file.exists())
                    file.delete();
            }

            mThumbnailUri = thumbnailUri;
            mThumbnailBitmap = thumbnail;
            mPhotoUri = uri;
            mPhotoBitmap = bitmap;
            // The full-size bitmap is shown right away and mIsImagePicked is set, so
            // setupPhotoView prefers the local thumbnail on the next resume.
            mPhotoImageView.setImageBitmap(bitmap);
            mIsImagePicked = true;
        } else {

            mIsImagePicked = false;
            handleError(R.string.photo_file_failed);
        }
    }

    /**
     * Shows the error, deletes whatever files the failed URI and the current mPhotoUri point to,
     * then clears all photo state so the next resume falls back to preferences or the placeholder.
     */
    @Override
    public void onBitmapResizeFailed(Uri photoUri, int resId) {

        handleError(resId);

        if (photoUri != null && LenaliUtils.fileExists(photoUri.getPath())) {
            File file = new File(photoUri.getPath());
            file.delete();
        }

        if (mPhotoUri != null && LenaliUtils.fileExists(mPhotoUri.getPath())) {
            File file = new File(mPhotoUri.getPath());
            if (file.exists())
                file.delete();
        }

        mThumbnailUri = null;
        mThumbnailBitmap = null;
        mPhotoUri = null;
        mPhotoBitmap = null;
        mIsImagePicked = false;
    }

    /**
     * Resource audio extras are added only when a local language is stored; finish() removes this
     * activity so going back does not return to it.
     */
    protected void startNumberVerificationActivity() {
        Intent intent = new Intent(this, NumberVerificationActivity.class);
        if (mLenaliUserPreference.has("lena_local_language") && (String) mLenaliUserPreference.get("lena_local_language") != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // When mBackRequested is set, the default back handling runs.
        if (mBackRequested) {
            super.onBackPressed();
        } else {
            // A second back press within two seconds of the first leaves for number verification;
            // a single press only shows a hint.
            if (exit) {
                stopProgress();
                startNumberVerificationActivity();
            } else {
                String message = getResources().getString(R.string.press_back_again_back);
                showSnackErrorMessage(message);
                exit = true;
                // Clears the exit flag after 2000 ms, closing the window for the second press.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 2 * 1000);
            }
        }
    }
}
