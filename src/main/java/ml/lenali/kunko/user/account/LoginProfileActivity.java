/*
 * Lets a user who is already signed in with Firebase Auth, and has a stored username, review or
 * fill in a profile and then finish logging in. The profile has a name, profession and city, each
 * typed or recorded as audio, plus a photo. On create, the activity looks up the uid stored under
 * the username node and keeps it in mMigratedUid. It then attaches a lasting listener on that
 * uid's people node, so any saved profile fills the form and stops the progress indicator.
 * Pressing the next button tears down the players, validates the input and calls uploadProfile.
 * That method writes either only the changed fields or a whole new person, username and user
 * record in one multi-path updateChildren call. On success it mirrors the values into user
 * preferences, starts media uploads, messaging subscriptions and the call service, and moves to
 * LenaliActivity; onDestroy detaches the listeners.
 */
package ml.lenali.kunko.user.account;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.BaseStorageTask;
import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.models.LenaUser;
import ml.lenali.kunko.models.QBCreds;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.services.LenaFBMessagingService;
import ml.lenali.kunko.services.LenaFileUploadService;
import ml.lenali.kunko.user.LenaliUserPreference;

/**
 * Builds on BaseProfileActivity, which supplies the player fragments, the recorded file names, the
 * progress helpers and mLenaliUserPreference used throughout.
 */
public class LoginProfileActivity extends BaseProfileActivity {
    public static final String AUTH_SERVICE_PROVIDER_EXTRA = "auth_service_provider";
    public static final String VERIFY_CREDENTIALS_AUTHORIZATION_EXTRA = "verify_credentials_authorization";
    private static final String TAG = LoginProfileActivity.class.getSimpleName();
    /**
     * Timeout in milliseconds for the progress shown while the stored profile loads; 60000 ms is
     * 60 seconds.
     */
    protected static final int MAX_LOGIN_PROGRESS_SHOW_TIME = 60000; // 1 mins
    /**
     * Profile read from the people node; null means none was found, and that switches
     * uploadProfile from the update path to the create path.
     */
    protected LenaPerson mLenaPerson = null;
    protected StorageReference mRemoteNameRecAudioRef;
    protected Uri mRemoteNameRecAudioUri;
    protected StorageReference mRemoteProfessionRecAudioRef;
    protected Uri mRemoteProfessionRecAudioUri;
    protected StorageReference mRemoteCityRecAudioRef;
    protected Uri mRemoteCityRecAudioUri;
    protected StorageReference mRemotePhotoRef;
    protected Uri mRemotePhotoUri;
    protected StorageReference mRemoteThumbnailRef;
    protected Uri mRemoteThumbnailUri;
    private DatabaseReference mLoginRef;
    private ChildEventListener mChildEventListener;
    /**
     * The reference and listener are kept as fields so onDestroy can detach the lasting value
     * listener attached by loadOldProfileIfAny.
     */
    private DatabaseReference mProfileRef;
    private ValueEventListener mValueEventListener;
    private String mVerifyCredsAuthorization;
    private String mAuthServiceProvider;
    /**
     * Reset on every profile load, then set by the profile listener or by DownloadProfileTask when
     * a download is requested.
     */
    private boolean mIsPhotoAvailable;
    private boolean mIsThumbnailAvailable;
    private boolean mIsUserAvailable;
    /**
     * Uid under which the profile is read and written: the current Firebase uid by default,
     * replaced by the value stored under the username node when one exists.
     */
    private String mMigratedUid;

    private FirebaseAuth mAuth;
    private FirebaseUser mFaceUser;
    /**
     * Captured once in onCreate; attemptLogin checks this flag and does not query FirebaseAuth
     * again.
     */
    private boolean mFaceSignedIn = false;
    private boolean mSignInAnonymouslySucceed = false;
    /**
     * Read from preferences in onCreate and written back after a successful upload, so an earlier
     * call sign-in survives the re-login.
     */
    private boolean mCallSignedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The next button tears down every player and recorder before validating, so no audio is
        // still playing or recording while the profile is uploaded.
        if (mNextFab != null) {
            mNextFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLenaPlayerFab != null) {
                        mLenaPlayerFab.teardown();
                    }
                    //This make sure audio player and recorder reset properly.
                    if (mNamePlayerFragment != null) {
                        mNamePlayerFragment.playTeardown();
                    }
                    if (mProfessionPlayerFragment != null) {
                        mProfessionPlayerFragment.playTeardown();
                    }
                    if (mCityPlayerFragment != null) {
                        mCityPlayerFragment.playTeardown();
                    }
                    // Validation and the upload start from here; all guards live in attemptLogin.
                    attemptLogin();
                }
            });
        }

        // Starts with no profile, so that until the listener delivers data, uploadProfile would
        // take the create path.
        mLenaPerson = null;

        mAuth = FirebaseAuth.getInstance();
        // The current user may be null when nobody is signed in; the branch below only runs with a
        // user and a stored username.
        mFaceUser = mAuth.getCurrentUser();
        mFaceSignedIn = (mFaceUser != null);

        mCallSignedIn = mLenaliUserPreference.has("lena_call_signed_in");

        mUsername = mLenaliUserPreference.getUsername();
        // A profile is loaded only when there is both a Firebase user and a stored username;
        // otherwise the first-play autostart is turned off and nothing is fetched.
        if (mFaceSignedIn && mUsername != null) {
            // Mark all the inputs enabled
            enableAllViews(true);

            // Without the lena_face_signed_in flag the login was never completed, so back leads to
            // NumberVerificationActivity and progress runs for up to 60 s until the profile
            // listener calls stopProgress.
            if (!mLenaliUserPreference.has("lena_face_signed_in")) {
                mBackRequested = false;
                startProgress(MAX_LOGIN_PROGRESS_SHOW_TIME,
                        R.string.com_parse_ui_signup_failed_unknown_toast);
                if (mIsFirstPlayStart) {
                    autoStartImpl();
                }
            } else {
                // The login was completed before, so back only closes this screen and the hint
                // text is shown at once.
                mBackRequested = true;
                mIsFirstPlayStart = false;
                if (mTopHint != null) {
                    mTopHint.setText(R.string.setup_login_profile_hint);
                }
            }

            // Default for when the username lookup finds no mapping or is cancelled.
            mMigratedUid = mFaceUser.getUid();
            // The username node maps a username to a uid; a single read is enough because the
            // mapping is only needed once to choose which people node to load.
            FirebaseUtil.getUsernameRef().child(mUsername).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // loadOldProfileIfAny runs on every outcome, including a cancelled
                            // read, so the form never waits on this lookup; only the uid it loads
                            // differs.
                            if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                                mMigratedUid = dataSnapshot.getValue().toString();
                                loadOldProfileIfAny();
                            } else {
                                loadOldProfileIfAny();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            loadOldProfileIfAny();
                        }
                    });
        } else {
            mIsFirstPlayStart = false;
        }
    }

    /**
     * Repeats the signed-in or not-signed-in decision from onCreate without starting progress,
     * then reloads the profile using whatever mMigratedUid already holds.
     */
    protected void doSuitableActions() {
        if (!mLenaliUserPreference.has("lena_face_signed_in")) {
            mBackRequested = false;
            if (mIsFirstPlayStart) {
                autoStartImpl();
            }
        } else {
            mBackRequested = true;
            mIsFirstPlayStart = false;
        }

        loadOldProfileIfAny();
    }

    /**
     * Enables or disables the three input groups, each picked out by its hint string passed to the
     * base enableViews.
     */
    private void enableAllViews(boolean enable) {
        enableViews(getResources().getString(R.string.setup_name_hint), enable);
        enableViews(getResources().getString(R.string.setup_profession_hint), enable);
        enableViews(getResources().getString(R.string.setup_city_hint), enable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every return to the foreground; with no signed-in user, handleError shows the
        // message in red and disables all inputs.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            handleError(R.string.service_connection_impossible);
        }
    }

    /**
     * Reads the credentials under keys/qb once and initializes QBSettings only when the app id is
     * positive and the auth key, secret and account key are all present. It then fetches a
     * Firebase ID token and passes it on. When a check fails the chain simply stops; only a
     * cancelled read or a failed token request calls handleError.
     */
    private void doQBSign() {
        FirebaseUtil.getBaseRef().child("keys").child("qb")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // The snapshot key is compared case-insensitively to the requested
                            // child name before the value is mapped onto QBCreds.
                            if (dataSnapshot.getKey() != null && dataSnapshot.getKey().equalsIgnoreCase("qb")) {
                                if (dataSnapshot.getValue() != null) {
                                    QBCreds qbCreds = dataSnapshot.getValue(QBCreds.class);
                                    if (qbCreds != null) {
                                        if (qbCreds.getAppId() > 0 && qbCreds.getAuthKey() != null && qbCreds.getAuthSecret() != null && qbCreds.getAccountKey() != null) {
                                            // The numeric app id is turned into a string by
                                            // appending an empty string, because init takes the id
                                            // as text.
                                            QBSettings.getInstance().init(getApplicationContext(), qbCreds.getAppId() + "", qbCreds.getAuthKey(), qbCreds.getAuthSecret());
                                            QBSettings.getInstance().setAccountKey(qbCreds.getAccountKey());

                                            // false asks for the cached token, which the library
                                            // only refreshes when it has expired.
                                            mFaceUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                                @Override
                                                public void onComplete(Task<GetTokenResult> task) {
                                                    if (task.isSuccessful()) {
                                                        String idToken = task.getResult().getToken();
                                                        qbSignInUsingFirebase("YOUR_FIREBASE_PROJECT_ID", idToken);
                                                    } else {
                                                        handleError(R.string.call_sigin_failed);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        handleError(R.string.call_sigin_failed);
                    }
                });
    }

    private void qbSignInUsingFirebase(String projectId, String idToken) {
    }

    /**
     * Stores the current Firebase uid as the QuickBlox user's custom data, linking the two
     * accounts. On success the returned user is cached and the profile is reloaded so
     * uploadProfile can write its id. On error both call flags are deleted, so the call sign-in
     * does not count as done.
     */
    protected void updateQBUser(QBUser qbUser) {
        if (qbUser == null) {
            return;
        }

        // Without a Firebase uid there is nothing to link, so the method returns and neither
        // callback runs.
        String firebaseId = FirebaseUtil.getCurrentUserId();
        if (firebaseId == null) {
            return;
        }

        qbUser.setCustomData(firebaseId);
        QBUsers.updateUser(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser updatedUser, Bundle params) {
                mLenaliUserPreference.saveQbUser(updatedUser);
                loadOldProfileIfAny();
            }

            @Override
            public void onError(QBResponseException e) {
                mLenaliUserPreference.delete("lena_call_signed_in");
                mLenaliUserPreference.delete("lena_call_logged_in");
                handleError(R.string.call_sigin_failed);
            }
        });
    }

    @Override
    public void resumePlayer() {

    }

    /**
     * Clears the loaded profile and the availability flags, then attaches a lasting value listener
     * on people/mMigratedUid. The listener fires once with the current data and again on each
     * later change, for example after uploadProfile writes to the node. The listener and reference
     * are stored so onDestroy can detach them.
     */
    private void loadOldProfileIfAny() {
        mThumbnailBitmap = null;
        mPhotoBitmap = null;
        mIsUserAvailable = false;
        mIsThumbnailAvailable = false;
        mIsPhotoAvailable = false;
        mLenaPerson = null;

        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each delivery, found or not, ends the progress started in onCreate and restores
                // the hint.
                mTopHint.setText(R.string.setup_login_profile_hint);
                stopProgress();
                // A missing node leaves mLenaPerson at null, which was set by the reset above.
                if (dataSnapshot.exists()) {
                    mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                }
                if (mLenaPerson == null) {
                    Log.e(TAG, "loadOldProfileIfAny, getUser OK: Not Available!");
                    mIsUserAvailable = false;
                    mIsThumbnailAvailable = false;
                    mIsPhotoAvailable = false;
                } else {
                    mIsUserAvailable = true;
                    // Caches the profile locally before the views are filled.
                    mLenaliUserPreference.saveLenaPerson(mLenaPerson);

                    // Only fields present in the stored profile overwrite the form; a null field
                    // leaves whatever the form already shows.
                    if (mLenaPerson.getName() != null && mNamePlayerFragment != null) {
                        mNamePlayerFragment.setText(mLenaPerson.getName());
                    }
                    if (mLenaPerson.getProfession() != null && mProfessionPlayerFragment != null) {
                        mProfessionPlayerFragment.setText(mLenaPerson.getProfession());
                    }
                    if (mLenaPerson.getCity() != null && mCityPlayerFragment != null) {
                        mCityPlayerFragment.setText(mLenaPerson.getCity());
                    }
                    // The base class sets up the audio and photo views from the state loaded here.
                    setupNameAudioView();
                    setupProfessionAudioView();
                    setupCityAudioView();
                    setupPhotoView();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read leaves mLenaPerson null, so a later upload takes the create
                // path.
                mTopHint.setText(R.string.setup_login_profile_hint);
                stopProgress();
                mIsUserAvailable = false;
                mIsThumbnailAvailable = false;
                mIsPhotoAvailable = false;
            }
        };

        // mMigratedUid must already be set; in the onCreate path it is set before the username
        // lookup starts.
        mProfileRef = FirebaseUtil.getPeopleRef().child(mMigratedUid);
        mProfileRef.addValueEventListener(mValueEventListener);
    }

    @Override
    public void handleError(int msg) {
        super.handleError(msg);

        if (mTopHint != null) {
            mTopHint.setText(msg);
        }
        if (mTopHint != null) {
            mTopHint.setTextColor(Color.RED);
        }
        enableAllViews(false);
        if (mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are detached and cleared so no callback reaches this activity after it is
        // destroyed.
        super.onDestroy();
        if (mLoginRef != null && mChildEventListener != null) {
            mLoginRef.removeEventListener(mChildEventListener);
        }
        mLoginRef = null;
        mChildEventListener = null;
        if (mProfileRef != null && mValueEventListener != null) {
            mProfileRef.removeEventListener(mValueEventListener);
        }
        mProfileRef = null;
        mValueEventListener = null;
    }

    /**
     * The checks run in order: connectivity, then Firebase sign-in, then field validation. Each
     * failed check returns before any progress or network write starts.
     */
    private void attemptLogin() {
        /*
         * Check connectivity first
         */
        if (!LenaliUtils.isConnected(this)) {
            showSnackErrorMessage(R.string.internet_connection_not_available);
            return;
        }

        if (!mFaceSignedIn) {
            showSnackErrorMessage(R.string.signin_custom_failed);
            return;
        }

        // Store values at the time of the login attempt.
        String name = mNamePlayerFragment.getTextView().getText().toString();
        String profession = mProfessionPlayerFragment.getTextView().getText().toString();
        String city = mCityPlayerFragment.getTextView().getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid name audio.
        if ((TextUtils.isEmpty(name) && !LenaliUtils.fileExists(mNameRecAudioFileName)) &&
                (String) mLenaliUserPreference.get("lena_name_audio_url") == null) {
            mNamePlayerFragment.getTextView().setError(getString(R.string.error_field_required));
            focusView = mNamePlayerFragment.getTextView();
            cancel = true;
        }
        // Check for a valid city audio.
        if ((TextUtils.isEmpty(city) && !LenaliUtils.fileExists(mCityRecAudioFileName)) &&
                (String) mLenaliUserPreference.get("lena_city_audio_url") == null) {
            mCityPlayerFragment.getTextView().setError(getString(R.string.error_field_required));
            focusView = mCityPlayerFragment.getTextView();
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus a
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Store values
            mName = LenaliUtils.filterInput(name);
            mProfession = LenaliUtils.filterInput(profession);
            mCity = LenaliUtils.filterInput(city);

            // 150000 ms is 150 s, longer than the load timeout, because it covers the database
            // write and the callbacks that follow it.
            startProgress(150000,
                    R.string.com_parse_ui_signup_failed_unknown_toast);
            // Enable services and Sign up
            createPublicProfile();
        }
    }

    /**
     * Checks the user captured in onCreate rather than asking FirebaseAuth again; with none, the
     * shared failure message is shown.
     */
    public void createPublicProfile() {
        if (mFaceUser != null) {
            uploadProfile();
        } else {
            handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
        }
    }

    /**
     * Collects every write into one map keyed by full paths from the base ref. updateChildren then
     * applies all of them together, so the people, username and users nodes change in a single
     * call. The branch depends on whether a stored profile was loaded.
     */
    protected void uploadProfile() {
        final Map<String, Object> updateMap = new HashMap<>();

        // Update path: each field is compared case-insensitively with the stored value, and only
        // differences are written. Example: stored name "Ana" and typed "ana" give no name write.
        if (mLenaPerson != null) {
            boolean dirty = false;

            // The QuickBlox id is written whenever a cached QuickBlox user exists, even if
            // unchanged, so this alone marks the profile dirty.
            if (mLenaliUserPreference.hasQbUser() && mLenaliUserPreference.getQbUser() != null) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                        + "/id", mLenaliUserPreference.getQbUser().getId().toString());
                dirty = true;
            }

            // A field that is null in the stored profile is never written on this path, because
            // the null check comes before the comparison.
            if (mLenaPerson.getName() != null && !mLenaPerson.getName().equalsIgnoreCase(mName)) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid + "/name", mName);
                dirty = true;
            }
            if (mLenaPerson.getProfession() != null && !mLenaPerson.getProfession().equalsIgnoreCase(mProfession)) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                        + "/profession", mProfession);
                dirty = true;
            }

            if (mLenaPerson.getCity() != null && !mLenaPerson.getCity().equalsIgnoreCase(mCity)) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                        + "/city", mCity);
                dirty = true;
            }

            // The language is compared with the locally stored language preference, not with
            // anything typed in the form.
            if (mLenaPerson.getLanguage() != null && !mLenaPerson.getLanguage().equalsIgnoreCase(
                    (String) mLenaliUserPreference.get("lena_local_language"))) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                                + "/language",
                        (String) mLenaliUserPreference.get("lena_local_language"));
                dirty = true;
            }
            if (mLenaPerson.getUseragent() != null && !mLenaPerson.getUseragent().equalsIgnoreCase(mUserAgent)) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                        + "/useragent", mUserAgent);
                dirty = true;
            }
            // The updated-at timestamp is set only when some field was written;
            // ServerValue.TIMESTAMP is replaced by the server's time when the write is applied.
            if (dirty) {
                updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid
                                + "/profileUpdatedAt", ServerValue.TIMESTAMP);
            }
        } else {
            // Create path: a new profile is filled with form values and default settings, with
            // chat, calls, public page, visible number and audio enabled, and the low-bitrate mode
            // disabled.
            LenaPerson lenaPerson = new LenaPerson(mMigratedUid, mUsername);
            if (mLenaliUserPreference.hasQbUser() && mLenaliUserPreference.getQbUser() != null) {
                lenaPerson.setId(mLenaliUserPreference.getQbUser().getId().toString());
            }
            lenaPerson.setName(mName);
            lenaPerson.setProfession(mProfession);
            lenaPerson.setCity(mCity);
            lenaPerson.setLanguage(
                    (String) mLenaliUserPreference.get("lena_local_language"));
            lenaPerson.setUseragent(mUserAgent);
            lenaPerson.setProfileCreatedAt(ServerValue.TIMESTAMP);
            lenaPerson.setProfileUpdatedAt(ServerValue.TIMESTAMP);
            lenaPerson.setChatEnabled(true);
            lenaPerson.setCallEnabled(true);
            lenaPerson.setPagePublic(true);
            lenaPerson.setPhoneNumberVisible(true);
            lenaPerson.setAudioEnabled(true);
            lenaPerson.setLowBitrateModeEnabled(false);
            lenaPerson.setLenaUser(true);

            // Jackson turns the bean into a map through its getters, so the whole people node is
            // written from this map as one value.
            Map<String, Object> personValues = new ObjectMapper().convertValue(lenaPerson, Map.class);
            updateMap.put(FirebaseUtil.getPeoplePath() + mMigratedUid, personValues);

            updateMap.put(FirebaseUtil.getUsernamePath() + mUsername,
                    mMigratedUid);

            // A users record for the same uid and username is written in the same update.
            LenaUser lenaUser = new LenaUser(mMigratedUid, mUsername);
            Map<String, Object> userValues = new ObjectMapper().convertValue(lenaUser, Map.class);
            updateMap.put(FirebaseUtil.getUsersPath() + mMigratedUid, userValues);
        }

        // The username-to-uid mapping is written on both paths; on the create path it replaces the
        // identical entry put above.
        updateMap.put(FirebaseUtil.getUsernamePath() + mUsername,
                mMigratedUid);
        // The callback runs once the multi-path write finishes; databaseError is null only on
        // success.
        FirebaseUtil.getBaseRef().updateChildren(updateMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                if (databaseError == null) {
                    // Mirrors the submitted values into preferences only after the server accepted
                    // them.
                    mLenaliUserPreference.save("lena_face_profile_uploaded", true);
                    mLenaliUserPreference.save("lena_name", mName);
                    mLenaliUserPreference.save("lena_profession", mProfession);
                    mLenaliUserPreference.save("lena_city", mCity);

                    // Reads back the resolved server timestamps once and stores them as numbers.
                    // The cast to long works because a resolved server timestamp is stored as
                    // milliseconds.
                    if (mLenaPerson != null) {
                        FirebaseUtil.getPeopleRef().child(mMigratedUid)
                                .child("profileUpdatedAt")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            mLenaliUserPreference.save("lena_profile_updated_at", (long) dataSnapshot.getValue());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                    } else {
                        // A new profile has both created and updated timestamps, so both are read
                        // back.
                        FirebaseUtil.getPeopleRef().child(mMigratedUid)
                                .child("profileCreatedAt")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            mLenaliUserPreference.save("lena_profile_created_at", (long) dataSnapshot.getValue());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                        FirebaseUtil.getPeopleRef().child(mMigratedUid)
                                .child("profileUpdatedAt")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            mLenaliUserPreference.save("lena_profile_updated_at", (long) dataSnapshot.getValue());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                        // These local settings match the defaults written into the new profile
                        // above.
                        mLenaliUserPreference.save("lena_chat_enabled", true);
                        mLenaliUserPreference.save("lena_call_enabled", true);
                        mLenaliUserPreference.save("lena_page_public", true);
                        mLenaliUserPreference.save("lena_phone_number_visible", true);
                        mLenaliUserPreference.save("lena_audio_enabled", true);
                        mLenaliUserPreference.save("lena_low_bitrate_mode_enabled", false);
                    }

                    // Audio is uploaded only if it was recorded in this session and the local file
                    // still exists; untouched stored audio is not uploaded again.
                    if (mIsNameAudioRecorded && isNameAudioAvailable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LenaFileUploadService.startNameAudioUpload(LoginProfileActivity.this, TAG, mNameRecAudioFileName, null);
                            }
                        });
                    }
                    if (mIsProfessionAudioRecorded && isProfessionAudioAvailable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LenaFileUploadService.startProfessionAudioUpload(LoginProfileActivity.this, TAG, mProfessionRecAudioFileName, null);
                            }
                        });
                    }
                    if (mIsCityAudioRecorded && isCityAudioAvailable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LenaFileUploadService.startCityAudioUpload(LoginProfileActivity.this, TAG, mCityRecAudioFileName, null);
                            }
                        });
                    }
                    // A picked image uploads its thumbnail and full photo separately, each only if
                    // its local file exists.
                    if (mIsImagePicked) {
                        if (isThumbnailAvailable()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LenaFileUploadService.startThumbnailUpload(LoginProfileActivity.this, TAG, mThumbnailFileName, null);
                                }
                            });
                        }
                        if (isPhotoAvailable()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LenaFileUploadService.startPhotoUpload(LoginProfileActivity.this, TAG, mPhotoFileName, null);
                                }
                            });
                        }
                    }

                    // Setting these flags makes the next onCreate take the completed-login path,
                    // where back simply finishes.
                    mLenaliUserPreference.save("lena_face_signed_in", true);
                    mLenaliUserPreference.save("lena_face_logged_in", true);

                    // Call flags are written back only if they were set when the activity was
                    // created.
                    if (mCallSignedIn) {
                        mLenaliUserPreference.save("lena_call_signed_in", true);
                        mLenaliUserPreference.save("lena_call_logged_in", true);
                    }

                    // Any exception from topic subscription or token registration is caught and
                    // dropped, so navigation below still happens.
                    try {
                        LenaFBMessagingService.subscribeToLenaTopics();
                        LenaFBMessagingService.subscribeToLenaLocaleTopics();
                        // The stored registration token is sent only when the preference exists
                        // and holds a non-null string.
                        if (LenaliUserPreference.getInstance().has("lena_registration_token")) {
                            String firebaseToken = (String) LenaliUserPreference.getInstance().get("lena_registration_token");
                            if (firebaseToken != null) {
                                LenaFBMessagingService.sendRegistrationToServer(firebaseToken);
                            }
                        }
                    } catch (Exception e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LenaFileUploadService.startNotificationListener(LenaliApplication.getInstance(), null);
                        }
                    });

                    // Starts the call service with the application context, so the service is not
                    // tied to this activity.
                    CallService.start(getApplicationContext());

                    // mBackRequested is false only on a first completed login; only then is the
                    // language preference overwritten with this fixed value.
                    if (!mBackRequested) {
                        mLenaliUserPreference.save("lena_local_language", "tout");
                    }

                    // Start the LenaliActivity.
                    final Intent intent = new Intent(LoginProfileActivity.this, LenaliActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // A failed write keeps the user here with a red error and disabled inputs.
                    handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                }
            }
        });
    }

    /**
     * Opens LenaliActivity without finishing this one, unlike the success path of uploadProfile.
     */
    public void startLenaliActivity() {
        Intent intent = new Intent(this, LenaliActivity.class);
        Bundle extras = new Bundle();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (mBackRequested) {
            finish();
        } else {
            Intent intent = new Intent(this, NumberVerificationActivity.class);
            // The audio extras are added only when a local language has been stored.
            if (((String) mLenaliUserPreference.get("lena_local_language")) != null) {
                intent.putExtra("audio_type", "resource");
                intent.putExtra("audio_resource_prefix", "setup_country_flag_");
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Background task, built on BaseStorageTask, that downloads the stored thumbnail, photo and
     * three audio files of mLenaPerson into the activity's local file names. It needs mLenaPerson
     * to be non-null before it runs.
     */
    class DownloadProfileTask extends BaseStorageTask {
        public DownloadProfileTask() {
            super(LoginProfileActivity.this);
        }

        @Override
        protected boolean doTask() {
            if (mLenaPerson.getThumbnailUrl() != null) {
                downloadThumbnail();
                mIsThumbnailAvailable = true;
            }
            if (mLenaPerson.getPhotoUrl() != null) {
                downloadPhoto();
                mIsPhotoAvailable = true;
            }
            if (mLenaPerson.getNameAudioUrl() != null) {
                downloadNameAudioFile();
            }
            if (mLenaPerson.getProfessionAudioUrl() != null) {
                downloadProfessionAudioFile();
            }
            if (mLenaPerson.getCityAudioUrl() != null) {
                downloadCityAudioFile();
            }
            return true;
        }

        @Override
        protected void downloadFileSuccess(String remoteUrl, String localFileName) {
            if (localFileName.equalsIgnoreCase(mNameRecAudioFileName)) {
                downloadNameAudioSuccess();
            } else if (localFileName.equalsIgnoreCase(mProfessionRecAudioFileName)) {
                downloadProfessionAudioSuccess();
            } else if (localFileName.equalsIgnoreCase(mCityRecAudioFileName)) {
                downloadCityAudioSuccess();
            } else if (localFileName.equalsIgnoreCase(mPhotoFileName)) {
                downloadPhotoSuccess();
            } else if (localFileName.equalsIgnoreCase(mThumbnailFileName)) {
                downloadThumbnailSuccess();
            }
        }

        @Override
        protected void downloadFileFailure(String remoteUrl, String localFileName, Exception e) {
            if (localFileName.equalsIgnoreCase(mNameRecAudioFileName)) {
                downloadNameAudioFailure(e);
            } else if (localFileName.equalsIgnoreCase(mProfessionRecAudioFileName)) {
                downloadProfessionAudioFailure(e);
            } else if (localFileName.equalsIgnoreCase(mCityRecAudioFileName)) {
                downloadCityAudioFailure(e);
            } else if (localFileName.equalsIgnoreCase(mPhotoFileName)) {
                downloadPhotoFailure(e);
            } else if (localFileName.equalsIgnoreCase(mThumbnailFileName)) {
                downloadThumbnailFailure(e);
            }
        }

        /**
         * Needs a local file name, a storage reference and a user id; if any is missing,
         * handleError disables the form and nothing is downloaded.
         */
        protected void downloadNameAudioFile() {
            if (mNameRecAudioFileName == null || mStorageRef == null || mUserId == null) {
                // Handle any errors
                handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                return;
            }
            downloadFile(mLenaPerson.getNameAudioUrl(), mNameRecAudioFileName);
        }

        protected void downloadNameAudioSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * A failed audio download is logged and reported to crash reporting, and the form is left
         * as it is.
         */
        protected void downloadNameAudioFailure(Exception exception) {
            FirebaseCrash.logcat(Log.ERROR, TAG, getString(R.string.error_download_audio));
            FirebaseCrash.report(exception);
        }

        /**
         * Same preconditions as the name audio; a missing value disables the form through
         * handleError.
         */
        protected void downloadProfessionAudioFile() {
            if (mProfessionRecAudioFileName == null || mStorageRef == null || mUserId == null) {
                // Handle any errors
                handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                return;
            }
            downloadFile(mLenaPerson.getProfessionAudioUrl(), mProfessionRecAudioFileName);
        }

        protected void downloadProfessionAudioSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected void downloadProfessionAudioFailure(Exception exception) {
            FirebaseCrash.logcat(Log.ERROR, TAG, getString(R.string.error_download_audio));
            FirebaseCrash.report(exception);
        }

        /**
         * Same preconditions as the other audio downloads; the city audio URL comes from the
         * stored profile.
         */
        protected void downloadCityAudioFile() {
            if (mCityRecAudioFileName == null || mStorageRef == null || mUserId == null) {
                // Handle any errors
                handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                return;
            }
            downloadFile(mLenaPerson.getCityAudioUrl(), mCityRecAudioFileName);
        }

        protected void downloadCityAudioSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected void downloadCityAudioFailure(Exception exception) {
            FirebaseCrash.logcat(Log.ERROR, TAG, getString(R.string.error_download_audio));
            FirebaseCrash.report(exception);
        }

        /**
         * Same preconditions, checked against the full photo's local file name.
         */
        protected void downloadPhoto() {
            if (mPhotoFileName == null || mStorageRef == null || mUserId == null) {
                // Handle any errors
                handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                return;
            }
            downloadFile(mLenaPerson.getPhotoUrl(), mPhotoFileName);
        }

        /**
         * setupPhotoView is posted to the UI thread because views must be changed on the main
         * thread.
         */
        protected void downloadPhotoSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupPhotoView();
                }
            });
        }

        protected void downloadPhotoFailure(Exception exception) {
            FirebaseCrash.logcat(Log.ERROR, TAG, getString(R.string.error_download_photo));
            FirebaseCrash.report(exception);
        }

        /**
         * Same preconditions, checked against the thumbnail's local file name.
         */
        protected void downloadThumbnail() {
            if (mThumbnailFileName == null || mStorageRef == null || mUserId == null) {
                // Handle any errors
                handleError(R.string.com_parse_ui_signup_failed_unknown_toast);
                return;
            }
            downloadFile(mLenaPerson.getThumbnailUrl(), mThumbnailFileName);
        }

        /**
         * The thumbnail also refreshes the photo view on the UI thread, so whichever image arrives
         * first is shown.
         */
        protected void downloadThumbnailSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupPhotoView();
                }
            });
        }

        protected void downloadThumbnailFailure(Exception exception) {
            FirebaseCrash.logcat(Log.ERROR, TAG, getString(R.string.error_download_thumbnail));
            FirebaseCrash.report(exception);
        }
    }
}
