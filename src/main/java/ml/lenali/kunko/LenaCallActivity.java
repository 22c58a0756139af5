/*
 * Shows the profile of the person in a call, with the person's name, city, profession, photo,
 * audio clips, like, follower, following and viewer counts, and follow and like buttons.
 * setupContentView builds a LenaCallViewHolder and subscribes to the person's node; each update
 * detaches the earlier per-person listeners through removePersonDataListeners, redraws the header
 * and registers new listeners. The holder keeps every listener and reference it registers so that
 * removePersonDataListeners and onDestroy can detach the same registrations. The scroll handlers
 * fade the toolbar title and the header in and out, using flags in the holder. Actions that would
 * leave the call are replaced with an error snackbar.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaCallViewHolder;
import ml.lenali.kunko.adapters.LenaPeopleViewHolder;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * detail view of a user during a call that allows the user to follow and like
 *
 */

public class LenaCallActivity extends LenaPeopleDetailsActivity {

    /**
     * Tag that identifies this activity, for example in log output.
     */
    public static final String TAG = "LenaCallActivity";

    // UI elements for author card
    protected LenaCallViewHolder mLenaCallViewHolder;

    /*********************************************************************
     * CONTROL METHODS ON ACTIVITY
     ********************************************************************/

    @Override
    protected void setupContentView() {
        // The superclass content setup runs first, so the layout from getFragmentLayout is in
        // place before the holder reaches its views.
        super.setupContentView();

        hideActionBar();

        // The holder gets a new, unattached View and this activity; setupUI is called before any
        // of its widget fields are used below.
        mLenaCallViewHolder = new LenaCallViewHolder(new View(this), this);
        mLenaCallViewHolder.setupUI();
        // This activity is registered as the app bar's offset listener.
        mLenaCallViewHolder.mAppBarLayout.addOnOffsetChangedListener(this);
        // A zero duration hides the collapsed-toolbar name and detail at once with no visible
        // fade; handleToolbarTitleVisibility fades them back in later.
        startAlphaAnimation(mLenaCallViewHolder.mAuthorText, 0, View.INVISIBLE);
        startAlphaAnimation(mLenaCallViewHolder.mAuthorDetailText, 0, View.INVISIBLE);


        // The reference and the returned listener are both kept in the holder, because onDestroy
        // needs both to detach this subscription.
        mLenaCallViewHolder.mPersonRef = FirebaseUtil.getPeopleRef().child(mUserKey);
        // Fires once with the current data and again on every change to the person's node, so
        // everything below can run many times during one call.
        mLenaCallViewHolder.mLenaPersonListener = mLenaCallViewHolder.mPersonRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Listeners registered by an earlier call are detached before new ones are added.
                removePersonDataListeners();

                // The old person is replaced only after removePersonDataListeners has run, because
                // that method builds its paths from the old person's uid; if the order were
                // swapped, the old listeners would stay attached.
                mLenaCallViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                // setup footer
                mLenaCallViewHolder.setupToolbar(mLenaCallViewHolder.mAuthorToolbar);

                // If the node is missing or holds nothing, mLenaPerson is null, so the header
                // keeps its old text and no per-person listeners or click handlers are set.
                if (mLenaCallViewHolder.mLenaPerson != null) {
                    mLenaCallViewHolder.setAuthorName(mLenaCallViewHolder.mLenaPerson.getName());
                    mLenaCallViewHolder.setAuthorDetail(mLenaCallViewHolder.mLenaPerson.getCity(),
                            mLenaCallViewHolder.mLenaPerson.getProfession());

                    // setup header
                    mLenaCallViewHolder.mMainFrameTitle.setText(mLenaCallViewHolder.mLenaPerson.getName());
                    // Copies the detail text that setAuthorDetail set just above, so this line
                    // must come after that call.
                    mLenaCallViewHolder.mMainFrameSubtitle1.setText(mLenaCallViewHolder.mAuthorDetailText.getText());
                    mLenaCallViewHolder.mMainFrameSubtitle2.setText(R.string.call_in_progress);

                    // load author's thumbnail url
                    mLenaCallViewHolder.setIcon(mLenaCallViewHolder.mLenaPerson.getThumbnailUrl());
                    // The photo is set after setIcon has loaded the thumbnail URL.
                    mLenaCallViewHolder.setProfilePhoto();

                    // load name, profession and city files
                    mLenaCallViewHolder.setAuthorAudio(
                            mLenaCallViewHolder.mLenaPerson.getNameAudioUrl(),
                            mLenaCallViewHolder.mLenaPerson.getProfessionAudioUrl(),
                            mLenaCallViewHolder.mLenaPerson.getCityAudioUrl());

                    // The main photo, the floating icon and the audio icon all open the same
                    // profile photo view.
                    mLenaCallViewHolder.mMainPhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLenaCallViewHolder.showProfilePhoto();
                        }
                    });

                    mLenaCallViewHolder.mFloatingIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLenaCallViewHolder.showProfilePhoto();
                        }
                    });

                    mLenaCallViewHolder.mAuthorAudioIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLenaCallViewHolder.showProfilePhoto();
                        }
                    });

                    // The back icon finishes the screen through the normal back handling.
                    mLenaCallViewHolder.mBackHackIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

                    // show followers, hide comments
                    mLenaCallViewHolder.mNumFollowersIcon.setImageResource(R.drawable.ic_group_black_48dp);
                    // The follower count is shown and the comment icon is hidden, because this
                    // screen shows a person rather than a message.
                    mLenaCallViewHolder.mNumFollowersIcon.setVisibility(View.VISIBLE);
                    mLenaCallViewHolder.mNumFollowersText.setVisibility(View.VISIBLE);
                    mLenaCallViewHolder.mCommentIcon.setVisibility(View.GONE);

                    // define handler for user like
                    mLenaCallViewHolder.mPersonLikeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The like is passed on only while the LenaliActivity instance exists;
                            // otherwise a tap does nothing.
                            if (LenaliActivity.isInstantiated()) {
                                LenaliActivity.getInstance().onPersonLike(mLenaCallViewHolder.mLenaPerson);
                            }
                        }
                    });

                    // define listener for states like/not like for user
                    String userId = FirebaseUtil.getCurrentUserId();
                    // With no signed-in user, no like, follower, following or viewer listeners are
                    // attached and the profile is not marked as viewed.
                    if (userId != null) {
                        // define listener for likes
                        mLenaCallViewHolder.mLikeListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // update likes number
                                mLenaCallViewHolder.setNumLikes(dataSnapshot.getChildrenCount());

                                // update like status
                                if (dataSnapshot.hasChild(userId)) {
                                    // For example, if the likes node has children "a" and "b" and
                                    // the current user id is "b", the count is set to 2 and the
                                    // status to LIKED; if the user id is "c", the count is 2 and
                                    // the status is NOT_LIKED.
                                    mLenaCallViewHolder.setLikeStatus(LenaPeopleViewHolder.LikeStatus.LIKED);
                                } else {
                                    mLenaCallViewHolder.setLikeStatus(LenaPeopleViewHolder.LikeStatus.NOT_LIKED);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                        };
                        // Registered on likes under the person's uid; removal rebuilds the same
                        // path from mLenaPerson, so the uid must not change between registration
                        // and removal.
                        FirebaseUtil.getLikesRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).addValueEventListener(mLenaCallViewHolder.mLikeListener);

                        // define listener for followers
                        mLenaCallViewHolder.mFollowersRef = FirebaseUtil.getFollowersRef().child(mUserKey);
                        // Followers are counted under mUserKey rather than under the person's uid,
                        // and the reference is stored so that removal needs no person.
                        mLenaCallViewHolder.mFollowersListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // update followers number
                                long len = dataSnapshot.getChildrenCount();
                                mLenaCallViewHolder.setNumFollowers(len);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        // The count is the number of child entries, so an empty or missing node
                        // shows zero followers.
                        mLenaCallViewHolder.mFollowersRef.addValueEventListener(mLenaCallViewHolder.mFollowersListener);

                        // define listener for followings
                        mLenaCallViewHolder.mFollowingsRef = FirebaseUtil.getUsersRef().child(mUserKey).child("following");
                        // Counts the entries under the "following" node of the user at mUserKey.
                        mLenaCallViewHolder.mFollowingsListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // update followings number
                                mLenaCallViewHolder.setNumFollowings(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        // Like the followers listener, this is detached through the stored
                        // mFollowingsRef.
                        mLenaCallViewHolder.mFollowingsRef.addValueEventListener(mLenaCallViewHolder.mFollowingsListener);

                        // define handler for viewers screen
                        mLenaCallViewHolder.mViewedIcon.setOnClickListener(new View.OnClickListener() {
                            // The viewers list opens for the person's uid with no message
                            // attached.
                            @Override
                            public void onClick(View v) {
                                // show list of viewers
                                onMessageViewed(mLenaCallViewHolder.mLenaPerson, mLenaCallViewHolder.mLenaPerson.getUid(), null );
                            }
                        });

                        // define listener for viewed
                        mLenaCallViewHolder.mViewedListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // update viewed number
                                mLenaCallViewHolder.setNumViewed(dataSnapshot.getChildrenCount());
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        // The viewed count comes from the number of children under the person's
                        // uid; the write that follows runs again on every person update, and
                        // because it always stores true it never changes the count more than once
                        // for the same viewer.
                        FirebaseUtil.getViewedRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).addValueEventListener(mLenaCallViewHolder.mViewedListener);

                        // mark user profile as viewed
                        FirebaseUtil.getViewedRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).child(userId).setValue(true);

                        // define listener for user following
                        mLenaCallViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
                        // The follow icon defaults to the add-person image and switches to the
                        // done image once the current user's following entry for this person
                        // exists.
                        mLenaCallViewHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    mLenaCallViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_done_24dp);
                                } else {
                                    mLenaCallViewHolder.mFollowingIcons.setImageResource(R.drawable.ic_person_add_black_48dp);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        // Watches users/currentUser/following/personUid, so the icon follows the
                        // stored state rather than the tap itself.
                        FirebaseUtil.getUsersRef().child(userId).child("following").child(mLenaCallViewHolder.mLenaPerson.getUid()).addValueEventListener(mLenaCallViewHolder.mFollowingListener);

                        // define handler for user following
                        mLenaCallViewHolder.mFollowingIcons.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LenaliActivity.isInstantiated()) {
                                    // The icon is not changed here; it changes when the listener
                                    // above sees the following entry appear or disappear.
                                    LenaliActivity.getInstance().followUnFollowUser(mLenaCallViewHolder.mLenaPerson.getUid(), null);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaches the like, viewed, following, followers and followings listeners from an earlier
     * update before new ones are added, so each update does not stack another set of listeners on
     * the same paths.
     */
    private void removePersonDataListeners() {
        LenaPerson person = mLenaCallViewHolder.mLenaPerson;
        // On the first update no person has been stored yet, so the uid-based removals are
        // skipped.
        if (person != null && person.getUid() != null) {
            if (mLenaCallViewHolder.mLikeListener != null) {
                FirebaseUtil.getLikesRef().child(person.getUid()).removeEventListener(mLenaCallViewHolder.mLikeListener);
            }
            if (mLenaCallViewHolder.mViewedListener != null) {
                FirebaseUtil.getViewedRef().child(person.getUid()).removeEventListener(mLenaCallViewHolder.mViewedListener);
            }
            // The path is built from the signed-in user at removal time, so it matches the
            // registered path only while the same user is signed in.
            if (FirebaseUtil.getCurrentUserId() != null && mLenaCallViewHolder.mFollowingListener != null) {
                FirebaseUtil.getUsersRef().child(FirebaseUtil.getCurrentUserId()).child("following").child(person.getUid()).removeEventListener(mLenaCallViewHolder.mFollowingListener);
            }
        }
        // Followers and followings use their stored references, so they are removed even when no
        // person has been loaded.
        if (mLenaCallViewHolder.mFollowersRef != null && mLenaCallViewHolder.mFollowersListener != null) {
            mLenaCallViewHolder.mFollowersRef.removeEventListener(mLenaCallViewHolder.mFollowersListener);
        }
        if (mLenaCallViewHolder.mFollowingsRef != null && mLenaCallViewHolder.mFollowingsListener != null) {
            mLenaCallViewHolder.mFollowingsRef.removeEventListener(mLenaCallViewHolder.mFollowingsListener);
        }
    }

    @Override
    protected int getFragmentLayout() {
        // Uses the call-specific layout instead of the superclass layout.
        return R.layout.activity_lenapeople_call;
    }

    @Override
    public void setupUI() {
        // Adds nothing to the superclass UI setup.
        super.setupUI();
    }

    @Override
    protected void setupFragment() {
        // create the fragment and show it
        mScrollDirection = "bottom-top";
        // The scroll direction is set before the fragment is created, because its value is passed
        // into newInstance together with the user keys and the send fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, LenaPeopleDetailsFragment.newInstance(mScrollDirection, mUserKey, mUserId, mContextKey, mLenaSendFragment) )
                .commit();
    }

    /*********************************************************************
     * CONTROL SCROLL BEHAVIOURS
     ********************************************************************/

    @Override
    protected void handleToolbarTitleVisibility(float percentage) {

        // At or above PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR, the toolbar shows the name, detail,
        // icon and back icon, and the floating icon and the author player are hidden.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            // mIsTheTitleVisible makes each change happen only once; if two offset events in a row
            // are both above the threshold, the second one does nothing and does not restart the
            // fade.
            if (!mLenaCallViewHolder.mIsTheTitleVisible) {
                startAlphaAnimation(mLenaCallViewHolder.mAuthorText, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                startAlphaAnimation(mLenaCallViewHolder.mAuthorDetailText, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mLenaCallViewHolder.mIconView.setVisibility(View.VISIBLE);
                mLenaCallViewHolder.mBackHackIcon.setVisibility(View.VISIBLE);
                mLenaCallViewHolder.mFloatingIcon.setVisibility(View.GONE);
                mLenaCallViewHolder.mLenaAuthorPlayerFab.setVisibility(View.GONE);
                // The floating player is shown only when a person has loaded and has a name audio
                // URL.
                mLenaCallViewHolder.mLenaFloatingPlayerFab.setVisibility(
                        mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getNameAudioUrl() != null ? View.VISIBLE : View.GONE);
                // The toolbar's own navigation icon and handler are cleared, so mBackHackIcon is
                // the only back control while the title is shown.
                mLenaCallViewHolder.mAuthorToolbar.setNavigationIcon(null);
                mLenaCallViewHolder.mAuthorToolbar.setNavigationOnClickListener(null);
                mLenaCallViewHolder.mIsTheTitleVisible = true;
            }

        } else {

            // Below the threshold, the same views switch back, but only when the title was visible
            // before.
            if (mLenaCallViewHolder.mIsTheTitleVisible) {
                startAlphaAnimation(mLenaCallViewHolder.mAuthorText, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                startAlphaAnimation(mLenaCallViewHolder.mAuthorDetailText, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mLenaCallViewHolder.mIconView.setVisibility(View.GONE);
                mLenaCallViewHolder.mBackHackIcon.setVisibility(View.GONE);
                mLenaCallViewHolder.mFloatingIcon.setVisibility(View.VISIBLE);
                // In this state the floating player is always visible, and the author player
                // depends on the name audio URL.
                mLenaCallViewHolder.mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                mLenaCallViewHolder.mLenaAuthorPlayerFab.setVisibility(
                        mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getNameAudioUrl() != null ? View.VISIBLE : View.GONE);
                mLenaCallViewHolder.mIsTheTitleVisible = false;
            }
        }
    }

    @Override
    protected void handleAlphaOnTitle(float percentage) {
        // At or above PERCENTAGE_TO_HIDE_TITLE_DETAILS the header title block fades out, and below
        // it the block fades back in.
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            // mIsTheTitleContainerVisible keeps each fade from starting again on every offset
            // event.
            if(mLenaCallViewHolder.mIsTheTitleContainerVisible) {
                startAlphaAnimation(mLenaCallViewHolder.mMainFrameTitleLayout, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mLenaCallViewHolder.mIsTheTitleContainerVisible = false;
            }

        } else {
            if (!mLenaCallViewHolder.mIsTheTitleContainerVisible) {
                startAlphaAnimation(mLenaCallViewHolder.mMainFrameTitleLayout, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mLenaCallViewHolder.mIsTheTitleContainerVisible = true;
            }
        }
    }


    /*********************************************************************
     * HANDLERS FOR EVENTS: NOT ALLOWED DURING A CALL
     ********************************************************************/

    @Override
    public void onShowUserDetail(Context context, final LenaPerson lenaNewPerson) {
        // Opening another user's details is blocked while a call is in progress.
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    @Override
    public void onMessageAudioComment(LenaPerson lenaCommentedPerson, String uid, LenaMessage lenaMessage) {
        // Commenting, chatting and calling from this screen are also refused with the same
        // message.
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson lenaCommentedPerson, String uid, LenaMessage lenaMessage) {
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    @Override
    public void onMessageAuthorCall(LenaPerson lenaCommentedPerson, String uid, LenaMessage lenaMessage) {
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson lenaCommentedPerson, String uid, LenaMessage lenaMessage) {
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    @Override
    public void onMessageAuthorChat(LenaPerson lenaCommentedPerson, String uid, LenaMessage lenaMessage) {
        showSnackErrorMessage(R.string.not_allowed_in_call);
    }

    /*********************************************************************
     * LifeCyle methods
     ********************************************************************/

    @Override
    protected void onStop() {
        // The superclass stops first, then the holder is stopped if setupContentView created it.
        super.onStop();

        if (mLenaCallViewHolder != null) {
            mLenaCallViewHolder.stop();
        }
    }

    /**
     * Detaches every listener the holder tracks, including the person listener and a share
     * listener if one was set, then clears the references before the superclass is destroyed.
     */
    @Override
    protected void onDestroy() {

        // remove listener for likes
        if (mLenaCallViewHolder.mLikeListener != null && mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getUid() != null) {
            // The uid-based removals are done before mLenaPerson is cleared below, because each
            // one needs the uid to rebuild its path.
            FirebaseUtil.getLikesRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).removeEventListener(mLenaCallViewHolder.mLikeListener);
        }

        // remove listener for viewed list
        if (mLenaCallViewHolder.mViewedListener != null && mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getViewedRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).removeEventListener(mLenaCallViewHolder.mViewedListener);
        }

        // remove listener for share
        if (mLenaCallViewHolder.mShareListener != null && mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getUid() != null) {
            // The share listener is removed only if it was set; it is cleared below along with the
            // others.
            FirebaseUtil.getSharesRef().child(mLenaCallViewHolder.mLenaPerson.getUid()).removeEventListener(mLenaCallViewHolder.mShareListener);
        }

        // remove listener for following
        if (FirebaseUtil.getCurrentUserId() != null && mLenaCallViewHolder.mFollowingListener != null && mLenaCallViewHolder.mLenaPerson != null && mLenaCallViewHolder.mLenaPerson.getUid() != null) {
            // As in removePersonDataListeners, the path depends on which user is signed in at this
            // moment.
            FirebaseUtil.getUsersRef().child(FirebaseUtil.getCurrentUserId()).child("following").child(mLenaCallViewHolder.mLenaPerson.getUid()).removeEventListener(mLenaCallViewHolder.mFollowingListener);
        }

        // The person listener is detached only here, so it keeps updating the screen until the
        // activity is destroyed.
        if (mLenaCallViewHolder.mPersonRef != null && mLenaCallViewHolder.mLenaPersonListener != null) {
            mLenaCallViewHolder.mPersonRef.removeEventListener(mLenaCallViewHolder.mLenaPersonListener);
        }

        if (mLenaCallViewHolder.mFollowersRef != null && mLenaCallViewHolder.mFollowersListener != null) {
            mLenaCallViewHolder.mFollowersRef.removeEventListener(mLenaCallViewHolder.mFollowersListener);
        }

        if (mLenaCallViewHolder.mFollowingsRef != null && mLenaCallViewHolder.mFollowingsListener != null) {
            mLenaCallViewHolder.mFollowingsRef.removeEventListener(mLenaCallViewHolder.mFollowingsListener);
        }

        // reset to free resources
        mLenaCallViewHolder.mLenaPerson = null;
        // Clearing the stored listeners afterwards means a later removal attempt skips them
        // through its null checks.
        mLenaCallViewHolder.mLikeListener = null;
        mLenaCallViewHolder.mViewedListener = null;
        mLenaCallViewHolder.mShareListener = null;
        mLenaCallViewHolder.mFollowingListener = null;
        mLenaCallViewHolder.mFollowersListener = null;
        mLenaCallViewHolder.mFollowingsListener = null;
        mLenaCallViewHolder.mLenaPersonListener = null;

        // The superclass teardown runs last, after all of this activity's listeners are gone.
        super.onDestroy();
    }
}
