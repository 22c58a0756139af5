/*
 * Shows one person's profile screen, with its data taken from the launching intent's extras and
 * from a person record in the Firebase Realtime Database. onCreate reads the extras, picks a
 * layout, binds a LenaPeopleViewHolder to the person record, builds the send fragment and then the
 * details fragment, in that order. The first person snapshot that arrives with a signed-in user
 * attaches the like, follower, following, viewed and follow listeners, and onDestroy detaches
 * them. App bar collapse drives fades of the title block and toolbar title. Person and message
 * actions go to the LenaliActivity singleton when it exists.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaMessagesListViewHolder;
import ml.lenali.kunko.adapters.LenaPeopleViewHolder;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.account.LoginProfileActivity;

/**
 * People Details Activity
 */
public class LenaPeopleDetailsActivity extends BaseCompatActivity
        implements
        LenaPersonViewHolder.MessageClickListener,
        AppBarLayout.OnOffsetChangedListener {

    public static final String TAG = "LPeopleDetailsActivity";

    /**
     * Intent extra keys read in onCreate; a caller must put values under exactly these names, and
     * a missing extra leaves the matching field null.
     */
    public static final String USER_KEY_EXTRA = "user_key";
    public static final String USER_ID_EXTRA = "user_id";
    public static final String SEND_MODE_EXTRA = "send_mode";
    public static final String SCROLL_DIRECTION_EXTRA = "scroll_direction";
    public static final String CONTEXT_KEY_EXTRA = "context_key";

    /**
     * Fade length in milliseconds passed to AlphaAnimation.setDuration for the title and toolbar
     * transitions.
     */
    protected static final int ALPHA_ANIMATIONS_DURATION = 500;
    /**
     * Fraction of the app bar's total scroll range at or above which the large title block fades
     * out, e.g. 0.4 of a 500 px range is 200 px of collapse.
     */
    protected static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.4f;
    /**
     * Fraction of collapse at or above which the compact toolbar title, icon and back button are
     * shown; being higher than 0.4, the large title is already hidden by then.
     */
    protected static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.7f;

    /**
     * Key of the profile being shown; it is the child key under the people, followers and users
     * nodes, the base of the notification tag and the value compared against incoming broadcasts.
     */
    protected String mUserKey;
    protected String mUserId;
    protected String mScrollDirection;
    protected String mContextKey;
    protected String mSendMode;

    /**
     * Holds the intent values copied in onCreate before any layout is set.
     */
    protected LenaMessagesListViewHolder mLenaMessagesListViewHolder;
    protected LenaSendFragment mLenaSendFragment;
    /**
     * Owns the profile views, the person record and every database listener, so onDestroy can
     * detach them all through this one object.
     */
    protected LenaPeopleViewHolder mLenaPeopleViewHolder;
    /**
     * File names the download task compares against to route success and failure callbacks; a null
     * name makes that download return early without starting.
     */
    protected String mNameRecAudioFileName;
    protected String mProfessionRecAudioFileName;
    protected String mCityRecAudioFileName;

    /**
     * Last non-empty push text shown by showPushMessage, kept after the snackbar is displayed.
     */
    protected String mLastPushMessage;

    /**
     * Depends on mContextKey, so it must run after onCreate has read the context key extra; any
     * non-null key, even an empty one, selects the post-detail layout.
     */
    protected int getFragmentLayout() {
        if (mContextKey != null) return R.layout.activity_lenapeople_post_detail;
        else return R.layout.activity_lenapeople_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: extras first, because the layout and the Firebase paths use
        // them, then the content view, then setupUI, which creates the send fragment, and then
        // setupFragment, which hands that fragment on.
        super.onCreate(savedInstanceState);

        // getStringExtra returns null for a missing key, so each of these fields may be null from
        // here on.
        mUserKey = getIntent().getStringExtra(USER_KEY_EXTRA);
        mUserId = getIntent().getStringExtra(USER_ID_EXTRA);
        mSendMode = getIntent().getStringExtra(SEND_MODE_EXTRA);
        mScrollDirection = getIntent().getStringExtra(SCROLL_DIRECTION_EXTRA);
        mContextKey = getIntent().getStringExtra(CONTEXT_KEY_EXTRA);
        // The message list holder gets the intent's scroll direction here, before setupFragment
        // replaces mScrollDirection with its fixed value.
        mLenaMessagesListViewHolder = new LenaMessagesListViewHolder(this);
        mLenaMessagesListViewHolder.mContextKey = mContextKey;
        mLenaMessagesListViewHolder.mScrollDirection = mScrollDirection;
        mLenaMessagesListViewHolder.mUserId = mUserId;
        mLenaMessagesListViewHolder.mUserKey = mUserKey;

        // Must come before setupUI and setupFragment, because those replace fragments into
        // containers that this layout inflates.
        setupContentView();

        setupUI();
        //Only in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs after setupUI so that mLenaSendFragment already exists when it is passed to the
        // details fragment.
        setupFragment();
    }

    /**
     * Sets the layout, wires the holder to the collapsing app bar, and starts listening to the
     * person record at the people node under mUserKey.
     */
    protected void setupContentView() {
        // If inflating the layout throws, the main LenaliActivity is launched in a new task and
        // this one is finished; the statements after the catch still run.
        try {
            setContentView(getFragmentLayout());
        } catch (Exception e) {
            Intent intent = new Intent(this, LenaliActivity.class);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }

        //Handle toolbar
        hideActionBar();
        // The holder is built around a fresh, unattached View together with this activity.
        mLenaPeopleViewHolder = new LenaPeopleViewHolder(new View(this), this);
        mLenaPeopleViewHolder.setupUI();
        mLenaPeopleViewHolder.hideAuthorAudioIcon();
        Log.e(TAG, "" + mLenaPeopleViewHolder.mAppBarLayout);
        // From here on every collapse or expand of the app bar calls onOffsetChanged below.
        mLenaPeopleViewHolder.mAppBarLayout.addOnOffsetChangedListener(this);

        // Duration 0 makes the compact title and detail text invisible immediately, and fill-after
        // keeps them at alpha 0 until the toolbar threshold is crossed.
        startAlphaAnimation(mLenaPeopleViewHolder.mAuthorText, 0, View.INVISIBLE);
        startAlphaAnimation(mLenaPeopleViewHolder.mAuthorDetailText, 0, View.INVISIBLE);

        // The person record is read from the people node under mUserKey, so a null mUserKey
        // reaches child() here.
        mLenaPeopleViewHolder.mPersonRef = FirebaseUtil.getPeopleRef().child(mUserKey);
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue yields null when the node has no data, in which case all binding below
                // is skipped and only the audio icon is hidden.
                mLenaPeopleViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);
                if (mLenaPeopleViewHolder.mLenaPerson != null) {
                    // The toolbar is set up again on each change of the person record, because
                    // this listener fires on every update.
                    mLenaPeopleViewHolder.setupToolbar(mLenaPeopleViewHolder.mAuthorToolbar);

                    String authorName = null;
                    // A non-null name is used when it is non-empty or when no recorded name audio
                    // exists; otherwise the placeholder is used. Example: name "" with no audio
                    // URI gives "", and name "" with an audio URI gives the placeholder. A null
                    // name always gives the placeholder.
                    if (mLenaPeopleViewHolder.mLenaPerson.getName() != null
                            && (!TextUtils.isEmpty(mLenaPeopleViewHolder.mLenaPerson.getName())
                            || mLenaPeopleViewHolder.mLenaPerson.getNameAudioStorageUri() == null))
                        authorName = mLenaPeopleViewHolder.mLenaPerson.getName();
                    else authorName = getString(R.string.text_not_provided_then_voice);
                    mLenaPeopleViewHolder.setAuthorName(authorName);

                    String authorProfession = null;
                    // Profession follows the same rule as the name: a null value, or an empty
                    // value that has recorded audio, becomes the placeholder string.
                    if (mLenaPeopleViewHolder.mLenaPerson.getProfession() != null
                            && (!TextUtils.isEmpty(mLenaPeopleViewHolder.mLenaPerson.getProfession())
                            || mLenaPeopleViewHolder.mLenaPerson.getProfessionAudioStorageUri() == null))
                        authorProfession = mLenaPeopleViewHolder.mLenaPerson.getProfession();
                    else authorProfession = getString(R.string.text_not_provided_then_voice);
                    String authorCity = null;
                    // Same test as for name and profession, but the fallback is a null city rather
                    // than the placeholder; the getString call inside the else block leaves
                    // authorCity unchanged.
                    if (mLenaPeopleViewHolder.mLenaPerson.getCity() != null
                            && (!TextUtils.isEmpty(mLenaPeopleViewHolder.mLenaPerson.getCity())
                            || mLenaPeopleViewHolder.mLenaPerson.getCityAudioStorageUri() == null))
                        authorCity = mLenaPeopleViewHolder.mLenaPerson.getCity();
                    else {
                        getString(R.string.text_not_provided_then_voice);
                        authorCity = null;
                    }
                    // The toolbar detail line gets the city, which may be null, and the
                    // profession, which may be the placeholder.
                    mLenaPeopleViewHolder.setAuthorDetail(authorCity, authorProfession);

                    // authorName is never null here, since both branches above assign a non-null
                    // string; the large title shows a different placeholder text than the toolbar
                    // does.
                    if (authorName.equalsIgnoreCase(getString(R.string.text_not_provided_then_voice)))
                        authorName = getString(R.string.text_not_provided_then_voice_above);

                    mLenaPeopleViewHolder.mMainFrameTitle.setText(authorName);
                    // When the profession is the placeholder, subtitle 1 is left unchanged and
                    // keeps whatever text it already had.
                    if (!authorProfession.equalsIgnoreCase(getString(R.string.text_not_provided_then_voice)))
                        mLenaPeopleViewHolder.mMainFrameSubtitle1.setText(authorProfession);
                    mLenaPeopleViewHolder.mMainFrameSubtitle2.setText(authorCity);

                    // Icon, photo and audio are bound on every snapshot, so updates to the person
                    // record refresh them while the screen is open.
                    mLenaPeopleViewHolder.setIcon(mLenaPeopleViewHolder.mLenaPerson.getThumbnailUrl());

                    mLenaPeopleViewHolder.setProfilePhoto();
                    mLenaPeopleViewHolder.setAuthorAudio(mLenaPeopleViewHolder.mLenaPerson.getNameAudioUrl(),
                            mLenaPeopleViewHolder.mLenaPerson.getProfessionAudioUrl(),
                            mLenaPeopleViewHolder.mLenaPerson.getCityAudioUrl());

                    // The main photo and the floating icon both open the same full profile photo
                    // view.
                    mLenaPeopleViewHolder.mMainPhotoView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLenaPeopleViewHolder.showProfilePhoto();
                                }
                            });
                    mLenaPeopleViewHolder.mFloatingIcon.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLenaPeopleViewHolder.showProfilePhoto();
                                }
                            });
                    // The author audio icon gets no click handler here and is hidden at the end of
                    // this callback.
                    mLenaPeopleViewHolder.mAuthorAudioIcon.setOnClickListener(null);
                    // The edit icon is optional in the layout, so it is null-checked before its
                    // handler is attached.
                    if (mLenaPeopleViewHolder.mAuthorEditIcon != null)
                        mLenaPeopleViewHolder.mAuthorEditIcon.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(LenaPeopleDetailsActivity.this,
                                                LoginProfileActivity.class);

                                        //Check if the language is changed to local
                                        String localLanguageCode = (String) mLenaliUserPreference.get("lena_local_language");
                                        // Any non-null local language setting makes the profile
                                        // editor use resource audio with the title prefix; with no
                                        // setting, both extras are left off.
                                        if (localLanguageCode != null) {
                                            intent.putExtra("audio_type", "resource");
                                            intent.putExtra("audio_resource_prefix", "setup_profile_title_");
                                        }
                                        startActivity(intent);
                                    }
                                });
                    // The toolbar back icon acts as the system back button.
                    mLenaPeopleViewHolder.mBackHackIcon.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });

                    // The followers icon and count are shown; the count is filled in by the
                    // followers listener below.
                    mLenaPeopleViewHolder.mNumFollowersIcon.setImageResource(R.drawable.ic_group_black_48dp);
                    mLenaPeopleViewHolder.mNumFollowersIcon.setVisibility(View.VISIBLE);
                    mLenaPeopleViewHolder.mNumFollowersText.setVisibility(View.VISIBLE);

                    // Comments are not offered on the person header, so that icon is removed from
                    // the layout.
                    mLenaPeopleViewHolder.mCommentIcon.setVisibility(View.GONE);

                    //Like
                    mLenaPeopleViewHolder.mPersonLikeIcon.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Liking the person goes to the LenaliActivity singleton
                                    // directly, without the isInstantiated check the interface
                                    // methods below use.
                                    LenaliActivity.getInstance().onPersonLike(
                                            mLenaPeopleViewHolder.mLenaPerson);
                                }
                            });

                    // Everything in the following block needs a signed-in user, because the viewed
                    // flag and the follow state are stored under that user's id.
                    String userId = FirebaseUtil.getCurrentUserId();
                    // The mLikeListener check makes this whole block run once per holder: later
                    // person updates skip it, so no listener is registered twice and the viewed
                    // flag is written only once per screen.
                    if (userId != null && mLenaPeopleViewHolder.mLikeListener == null) {
                        mLenaPeopleViewHolder.mLikeListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The like count is the number of children under the person's
                                // likes node, and the heart is filled when the current user's id
                                // is one of those children.
                                mLenaPeopleViewHolder.setNumLikes(dataSnapshot.getChildrenCount());
                                if (dataSnapshot.hasChild(userId)) {
                                    mLenaPeopleViewHolder.mPersonLikeIcon.setImageDrawable(
                                            ContextCompat.getDrawable(LenaPeopleDetailsActivity.this,
                                                    R.drawable.ic_favorite_black_48dp));
                                } else {
                                    mLenaPeopleViewHolder.mPersonLikeIcon.setImageDrawable(
                                            ContextCompat.getDrawable(LenaPeopleDetailsActivity.this,
                                                    R.drawable.ic_favorite_outline_black_48dp));
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        // Likes and viewed entries are keyed by the person's uid, while followers
                        // and followings use mUserKey; onDestroy rebuilds these uid paths to
                        // detach.
                        FirebaseUtil.getLikesRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                                .addValueEventListener(mLenaPeopleViewHolder.mLikeListener);

                        //Followers
                        mLenaPeopleViewHolder.mFollowersRef = FirebaseUtil.getFollowersRef()
                                .child(mUserKey);
                        // Follower count is the child count under the followers node for mUserKey;
                        // the reference is kept so onDestroy can detach from it directly.
                        mLenaPeopleViewHolder.mFollowersListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mLenaPeopleViewHolder.setNumFollowers(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        mLenaPeopleViewHolder.mFollowersRef.addValueEventListener(
                                mLenaPeopleViewHolder.mFollowersListener);

                        //Followings
                        mLenaPeopleViewHolder.mFollowingsRef = FirebaseUtil.getUsersRef().child(mUserKey)
                                .child("following");
                        // Following count is the child count of the shown user's following node.
                        mLenaPeopleViewHolder.mFollowingsListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mLenaPeopleViewHolder.setNumFollowings(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        mLenaPeopleViewHolder.mFollowingsRef.addValueEventListener(
                                mLenaPeopleViewHolder.mFollowingsListener);

                        //Viewed
                        mLenaPeopleViewHolder.mViewedIcon.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opening viewed details sends the person's uid in the
                                        // message-key slot and a null message.
                                        onMessageViewed(mLenaPeopleViewHolder.mLenaPerson,
                                                mLenaPeopleViewHolder.mLenaPerson.getUid(), null);
                                    }
                                });
                        mLenaPeopleViewHolder.mViewedListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mLenaPeopleViewHolder.setNumViewed(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        // The viewed listener is attached before this viewer's flag is written, so
                        // the count reflects this visit. The flag is a child keyed by user id set
                        // to true. Writing it again on a later visit leaves the child count
                        // unchanged, so three distinct viewers always count as 3.
                        FirebaseUtil.getViewedRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                                .addValueEventListener(mLenaPeopleViewHolder.mViewedListener);
                        FirebaseUtil.getViewedRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                                .child(userId)
                                .setValue(true);

                        //Follow
                        mLenaPeopleViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
                        // Reflects whether the current user follows this person: an existing child
                        // under the current user's following node at the person's uid shows the
                        // done icon, and its absence shows the add icon.
                        mLenaPeopleViewHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    mLenaPeopleViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_done_24dp);
                                } else {
                                    mLenaPeopleViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        // Listens at the current user's own following entry for this person, the
                        // same path onDestroy removes from.
                        FirebaseUtil.getUsersRef().child(userId).child("following")
                                .child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                                .addValueEventListener(mLenaPeopleViewHolder.mFollowingListener);
                        mLenaPeopleViewHolder.mFollowingIcons.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Follow and unfollow both go through the singleton's
                                        // toggle, keyed by the person's uid with a null second
                                        // argument.
                                        LenaliActivity.getInstance().followUnFollowUser(
                                                mLenaPeopleViewHolder.mLenaPerson.getUid(), null);
                                    }
                                });
                    }
                }
                // Runs on every snapshot, including a null person, so the toolbar audio icon
                // starts hidden until the toolbar threshold decides otherwise.
                if (mLenaPeopleViewHolder != null)
                    mLenaPeopleViewHolder.hideAuthorAudioIcon();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The returned listener is stored so onDestroy can remove it from mPersonRef.
        mLenaPeopleViewHolder.mLenaPersonListener = mLenaPeopleViewHolder.mPersonRef.addValueEventListener(valueEventListener);
    }

    @Override
    public void setupUI() {
        // Called from onCreate after the content view is set, so the send-fragment container
        // already exists.
        super.setupUI();

        // The posts path is passed to the send fragment, along with the intent's user key, id,
        // context key and send mode.
        String postsPath = FirebaseUtil.getPostsPath();

        // Skipped when the activity is already finishing, for example after a layout failure in
        // setupContentView; mLenaSendFragment then stays null.
        if (!isFinishing()) {
            String audioType = null;
            //Check if the language is changed to local
            String localLanguageCode = (String) mLenaliUserPreference.get("lena_local_language");
            // Any non-null local language setting switches the send fragment to resource audio. A
            // null setting leaves audioType null.
            if (localLanguageCode != null) {
                audioType = "resource";
            }

            // The fragment is created in every non-finishing case, but it is only shown under the
            // condition below; setupFragment passes it on either way.
            mLenaSendFragment = LenaSendFragment.newInstance(audioType,
                    "setup_profile_name_", null, "profile", postsPath,
                    mUserKey, mUserId, mContextKey, mSendMode, null);

            // The send fragment is shown only on the profile whose key matches this hard-coded
            // key, case-insensitively, and only when the signed-in user's id is in
            // CallService.sBacAdmins; every other profile shows no send fragment.
            if (mUserKey != null
                    && mUserKey.equalsIgnoreCase("-KmZY7mhidtHGYFVm5ev")
                    && FirebaseUtil.getCurrentUserId() != null
                    && CallService.sBacAdmins != null
                    && CallService.sBacAdmins.contains(FirebaseUtil.getCurrentUserId())) {

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.message_send_fragment, mLenaSendFragment)
                        .commit();
            }
        }
    }

    protected void setupFragment() {
        //Substitute the fragment with whatever you need to show
        mScrollDirection = "bottom-top";
        // The "bottom-top" value set above is what the details fragment receives, together with
        // the send fragment, which may be null.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment,
                        LenaPeopleDetailsFragment.newInstance(mScrollDirection, mUserKey, mUserId,
                                mContextKey, mLenaSendFragment))
                .commit();
    }

    @Override
    protected void handleBroadcastType(Intent intent, String backBroadcastType) {
        // Post broadcasts are handled here and never reach the base handler; every other broadcast
        // type goes to the superclass.
        if (backBroadcastType.equalsIgnoreCase("ml.lenali.lenafrica.POST_BROADCAST")) {
            //Message received
            intent.putExtra("broadcast_present_handled", true);

            // The post flag is set only when the broadcast's user key equals this profile's key,
            // ignoring case; a null key on either side leaves only the present flag set.
            String userKey = intent.getStringExtra("user_key");
            if (userKey != null && mUserKey != null
                    && userKey.equalsIgnoreCase(mUserKey)) {
                intent.putExtra("broadcast_post_handled", true);
            }
        } else {
            super.handleBroadcastType(intent, backBroadcastType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the notification whose tag is the profile key followed by "7", both when the
        // screen comes forward and when it leaves.
        if (mUserKey != null)
            LenaliUtils.cancelNotification(mUserKey + "7");

        // Hides the audio icon again on resume; it is shown again only when the toolbar threshold
        // is crossed.
        if (mLenaPeopleViewHolder != null)
            mLenaPeopleViewHolder.hideAuthorAudioIcon();

        //Show the push message, if any
        showPushMessage(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same notification tag as in onResume, so a notification posted while the screen was
        // visible is removed when it pauses.
        if (mUserKey != null)
            LenaliUtils.cancelNotification(mUserKey + "7");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to this running activity is checked for a push message right
        // away.
        super.onNewIntent(intent);
        //Show the push message, if any
        showPushMessage(intent);
    }

    protected void showPushMessage(Intent intent) {
        // The push message is shown only when the topic extra is present and not "consumed"; the
        // marker is then rewritten on the intent, so a later onResume on that same intent does not
        // show it twice.
        String topicLenaId = intent.getStringExtra("/topics/lenasync_uid_");
        if (topicLenaId != null
                && !topicLenaId.equalsIgnoreCase("consumed")) {
            //Make sure the push notification is treated only once
            intent.putExtra("/topics/lenasync_uid_", "consumed");

            String pushMessage = intent.getStringExtra("receive_message");
            if (pushMessage != null
                    && !pushMessage.isEmpty()) {
                // An empty or missing message text leaves mLastPushMessage unchanged and shows
                // nothing, although the intent is still marked consumed.
                mLastPushMessage = pushMessage;

                showSnackErrorMessage(pushMessage, true);
            }
        }
    }

    /**
     * For the animation
     *
     * @param appBarLayout
     * @param offset
     */

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Offset is 0 when the bar is fully expanded and negative as it collapses, so the absolute
        // value divided by the range gives the collapsed fraction.
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Example: range 500 and offset -250 give 0.5, which hides the large title (0.5 ≥ 0.4) but
        // keeps the toolbar title hidden (0.5 < 0.7); offset -400 gives 0.8 and shows it. A zero
        // range gives NaN for offset 0, which fails both comparisons and takes the expanded
        // branches.
        float percentage = (float) Math.abs(offset) / (float) maxScroll;

        // The title block and the toolbar each keep their own visible flag, so both handlers can
        // run on every offset and only act when a threshold is crossed.
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    protected void handleToolbarTitleVisibility(float percentage) {
        // At or above the 0.7 threshold the compact header appears: toolbar texts fade in, the
        // icon and back button show, and the floating icon and both player buttons are removed.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            // The flag makes this run once per crossing instead of restarting the fade on every
            // scroll pixel.
            if (!mLenaPeopleViewHolder.mIsTheTitleVisible) {

                startAlphaAnimation(mLenaPeopleViewHolder.mAuthorText, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                startAlphaAnimation(mLenaPeopleViewHolder.mAuthorDetailText, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);

                mLenaPeopleViewHolder.mIconView.setVisibility(View.VISIBLE);
                mLenaPeopleViewHolder.mBackHackIcon.setVisibility(View.VISIBLE);
                mLenaPeopleViewHolder.mFloatingIcon.setVisibility(View.GONE);
                mLenaPeopleViewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);
                mLenaPeopleViewHolder.mLenaFloatingPlayerFab.setVisibility(View.GONE);

                // The toolbar audio icon is allowed only when the person is loaded and has a name
                // audio URL; otherwise it is marked as not showable and hidden.
                if (mLenaPeopleViewHolder.mLenaPerson != null
                        && mLenaPeopleViewHolder.mLenaPerson.getNameAudioUrl() != null) {
                    mLenaPeopleViewHolder.mCanAudioIconBeShown = true;
                    mLenaPeopleViewHolder.showAuthorAudioIcon();
                } else {
                    mLenaPeopleViewHolder.mCanAudioIconBeShown = false;
                    mLenaPeopleViewHolder.hideAuthorAudioIcon();
                }

                mLenaPeopleViewHolder.mAuthorToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                mLenaPeopleViewHolder.mIsTheTitleVisible = true;
            }

        } else {

            // Below the threshold, and only once per crossing, the expanded header returns:
            // toolbar texts fade out, the floating icon reappears, and the audio icon is hidden.
            if (mLenaPeopleViewHolder.mIsTheTitleVisible) {

                startAlphaAnimation(mLenaPeopleViewHolder.mAuthorText, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                startAlphaAnimation(mLenaPeopleViewHolder.mAuthorDetailText, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);

                mLenaPeopleViewHolder.mIconView.setVisibility(View.GONE);
                mLenaPeopleViewHolder.mBackHackIcon.setVisibility(View.GONE);
                mLenaPeopleViewHolder.mFloatingIcon.setVisibility(View.VISIBLE);
                mLenaPeopleViewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);

                mLenaPeopleViewHolder.mCanAudioIconBeShown = false;
                mLenaPeopleViewHolder.hideAuthorAudioIcon();

                // In the expanded state the floating player button shows only when the person has
                // a name audio URL.
                mLenaPeopleViewHolder.mLenaFloatingPlayerFab
                        .setVisibility(mLenaPeopleViewHolder.mLenaPerson != null
                                && mLenaPeopleViewHolder.mLenaPerson.getNameAudioUrl() != null ? View.VISIBLE : View.GONE);

                mLenaPeopleViewHolder.mAuthorToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                mLenaPeopleViewHolder.mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * Function that handles the transparency of the title container.
     *
     * @param percentage
     */
    protected void handleAlphaOnTitle(float percentage) {
        // At or above 0.4 collapse the large title block fades out once, and below it fades back
        // in once, as tracked by mIsTheTitleContainerVisible.
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {

            if (mLenaPeopleViewHolder.mIsTheTitleContainerVisible) {
                startAlphaAnimation(mLenaPeopleViewHolder.mMainFrameTitleLayout, ALPHA_ANIMATIONS_DURATION,
                        View.INVISIBLE);
                mLenaPeopleViewHolder.mIsTheTitleContainerVisible = false;
            }

        } else {

            if (!mLenaPeopleViewHolder.mIsTheTitleContainerVisible) {
                startAlphaAnimation(mLenaPeopleViewHolder.mMainFrameTitleLayout, ALPHA_ANIMATIONS_DURATION,
                        View.VISIBLE);
                mLenaPeopleViewHolder.mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * The visibility argument only picks the fade direction, 0 to 1 for VISIBLE and 1 to 0
     * otherwise; the view's own visibility property is never changed.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        // Fill-after keeps the view at the end alpha, so a faded-out view stays transparent after
        // the animation ends.
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    @Override
    protected void onStop() {
        // Stopping the holder when the screen is no longer visible.
        super.onStop();
        if (mLenaPeopleViewHolder != null)
            mLenaPeopleViewHolder.stop();
    }

    @Override
    public void onShowUserDetail(Context context, LenaPerson lenaPerson) {
        // Forwards the request only for a different person: a null person or uid, a null mUserKey,
        // or a uid equal to this profile's key, ignoring case, does nothing.
        if (lenaPerson != null && lenaPerson.getUid() != null
                && mUserKey != null
                && !lenaPerson.getUid().equalsIgnoreCase(mUserKey))
            LenaliActivity.getInstance().onShowUserDetail(context, lenaPerson);
    }

    @Override
    protected void onDestroy() {
        // Each listener is removed from the same path it was added to, rebuilt from the person's
        // uid; a listener is skipped if it was never created or if the person record was never
        // loaded.
        if (mLenaPeopleViewHolder.mLikeListener != null
                && mLenaPeopleViewHolder.mLenaPerson != null
                && mLenaPeopleViewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getLikesRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                    .removeEventListener(mLenaPeopleViewHolder.mLikeListener);
        }
        if (mLenaPeopleViewHolder.mViewedListener != null
                && mLenaPeopleViewHolder.mLenaPerson != null
                && mLenaPeopleViewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getViewedRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                    .removeEventListener(mLenaPeopleViewHolder.mViewedListener);
        }
        if (mLenaPeopleViewHolder.mShareListener != null
                && mLenaPeopleViewHolder.mLenaPerson != null
                && mLenaPeopleViewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getSharesRef().child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                    .removeEventListener(mLenaPeopleViewHolder.mShareListener);
        }
        // The follow-state listener was registered under the current user's id, so it can only be
        // detached while that same user is still signed in.
        String userId = FirebaseUtil.getCurrentUserId();
        if (userId != null
                && mLenaPeopleViewHolder.mFollowingListener != null
                && mLenaPeopleViewHolder.mLenaPerson != null
                && mLenaPeopleViewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getUsersRef().child(userId).child("following")
                    .child(mLenaPeopleViewHolder.mLenaPerson.getUid())
                    .removeEventListener(mLenaPeopleViewHolder.mFollowingListener);
        }
        // The person, followers and followings listeners are removed through their stored
        // references, so they need no uid.
        if (mLenaPeopleViewHolder.mPersonRef != null
                && mLenaPeopleViewHolder.mLenaPersonListener != null) {
            mLenaPeopleViewHolder.mPersonRef.removeEventListener(mLenaPeopleViewHolder.mLenaPersonListener);
        }
        if (mLenaPeopleViewHolder.mFollowersRef != null
                && mLenaPeopleViewHolder.mFollowersListener != null) {
            mLenaPeopleViewHolder.mFollowersRef.removeEventListener(mLenaPeopleViewHolder.mFollowersListener);
        }
        if (mLenaPeopleViewHolder.mFollowingsRef != null
                && mLenaPeopleViewHolder.mFollowingsListener != null) {
            mLenaPeopleViewHolder.mFollowingsRef.removeEventListener(mLenaPeopleViewHolder.mFollowingsListener);
        }
        // All references are cleared after detaching, so the holder no longer refers to the person
        // or to any listener.
        mLenaPeopleViewHolder.mLenaPerson = null;
        mLenaPeopleViewHolder.mLikeListener = null;
        mLenaPeopleViewHolder.mViewedListener = null;
        mLenaPeopleViewHolder.mShareListener = null;
        mLenaPeopleViewHolder.mFollowingListener = null;
        mLenaPeopleViewHolder.mFollowersListener = null;
        mLenaPeopleViewHolder.mFollowingsListener = null;
        mLenaPeopleViewHolder.mLenaPersonListener = null;

        // The superclass teardown runs only after every database listener has been detached.
        super.onDestroy();
    }

    @Override
    public void onPersonLike(LenaPerson lenaPerson) {
        // Each interface callback here forwards unchanged to the LenaliActivity singleton, and
        // does nothing when that singleton has not been created.
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonLike(lenaPerson);
    }

    @Override
    public void onPersonFollow(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonFollow(lenaPerson);
    }

    @Override
    public void onPersonUnFollow(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonUnFollow(lenaPerson);
    }

    @Override
    public void onPersonShare(LenaPerson lenaPerson) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onPersonShare(lenaPerson);
    }

    @Override
    public void onMessageLike(LenaPerson lenaPerson, String messageKey) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageLike(lenaPerson, messageKey);
    }

    @Override
    public void onMessageViewed(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageViewed(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAudioComment(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAudioComment(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageComment(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageComment(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageDelete(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageDelete(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageShare(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageShare(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageWarning(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageWarning(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageHide(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageHide(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorCall(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorCall(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorVideoCall(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorGPSCall(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorChat(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorChat(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorAudioChat(lenaPerson, messageKey, message);
    }

    @Override
    public void onMessageAuthorBlock(LenaPerson lenaPerson, String messageKey, LenaMessage message) {
        if (LenaliActivity.isInstantiated())
            LenaliActivity.getInstance().onMessageAuthorBlock(lenaPerson, messageKey, message);
    }

    /**
     * Storage task that downloads the name, profession and city audio files of the loaded person
     * and routes each result by its file name; it reads mLenaPeopleViewHolder.mLenaPerson without
     * a null check.
     */
    class DownloadProfileTask extends BaseStorageTask {

        public DownloadProfileTask() {
            // Passes this activity as the task's context.
            super(LenaPeopleDetailsActivity.this);
        }

        @Override
        protected boolean doTask() {

            // Each download starts only when the person has that audio URL, and the helper below
            // may still skip it; the result is true either way.
            if (mLenaPeopleViewHolder.mLenaPerson.getNameAudioUrl() != null)
                downloadNameAudioFile();
            if (mLenaPeopleViewHolder.mLenaPerson.getProfessionAudioUrl() != null)
                downloadProfessionAudioFile();
            if (mLenaPeopleViewHolder.mLenaPerson.getCityAudioUrl() != null)
                downloadCityAudioFile();

            return true;
        }

        @Override
        protected void downloadFileSuccess(String downloadUrl, String fileName) {
            // Callbacks are matched against the name, profession and city file names in that
            // order, ignoring case, so a name that matches none of them is ignored.
            if (fileName.equalsIgnoreCase(mNameRecAudioFileName)) {
                downloadNameAudioSuccess();
            } else if (fileName.equalsIgnoreCase(mProfessionRecAudioFileName)) {
                downloadProfessionAudioSuccess();
            } else if (fileName.equalsIgnoreCase(mCityRecAudioFileName)) {
                downloadCityAudioSuccess();
            }
        }

        @Override
        protected void downloadFileFailure(String downloadUrl, String fileName, Exception exception) {
            // Failures are routed by the same name matching as successes, and an unmatched file
            // name is not logged.
            if (fileName.equalsIgnoreCase(mNameRecAudioFileName)) {
                downloadNameAudioFailure(exception);
            } else if (fileName.equalsIgnoreCase(mProfessionRecAudioFileName)) {
                downloadProfessionAudioFailure(exception);
            } else if (fileName.equalsIgnoreCase(mCityRecAudioFileName)) {
                downloadCityAudioFailure(exception);
            }
        }

        protected void downloadNameAudioFile() {

            // Skipped when no target file name is set, when mStorageRef is null, or when mUserId
            // is null.
            if (mNameRecAudioFileName == null || mStorageRef == null || mUserId == null)
                return;

            downloadFile(mLenaPeopleViewHolder.mLenaPerson.getNameAudioUrl(),
                    mNameRecAudioFileName);
        }

        protected void downloadNameAudioSuccess() {
            // The success handler posts its work to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected void downloadNameAudioFailure(Exception e) {
            // A failed download is written to the crash log with the download-error message, and
            // the exception itself is reported.
            FirebaseCrash.logcat(Log.ERROR, TAG,
                    getString(R.string.error_download_audio));
            FirebaseCrash.report(e);
        }

        protected void downloadProfessionAudioFile() {

            if (mProfessionRecAudioFileName == null || mStorageRef == null || mUserId == null)
                return;

            downloadFile(mLenaPeopleViewHolder.mLenaPerson.getProfessionAudioUrl(),
                    mProfessionRecAudioFileName);

        }

        protected void downloadProfessionAudioSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected void downloadProfessionAudioFailure(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG,
                    getString(R.string.error_download_audio));
            FirebaseCrash.report(e);
        }

        protected void downloadCityAudioFile() {

            if (mCityRecAudioFileName == null || mStorageRef == null || mUserId == null)
                return;

            downloadFile(mLenaPeopleViewHolder.mLenaPerson.getCityAudioUrl(),
                    mCityRecAudioFileName);
        }

        protected void downloadCityAudioSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        protected void downloadCityAudioFailure(Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG,
                    getString(R.string.error_download_audio));
            FirebaseCrash.report(e);
        }
    }
}
