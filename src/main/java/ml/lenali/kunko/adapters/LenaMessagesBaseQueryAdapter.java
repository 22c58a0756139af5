/*
 * Binds message items from a Firebase-backed paginated list into LenaMessageViewHolder rows, then
 * loads each message's author profile and live counters from the realtime database. Control runs
 * onBindViewHolder → onSetupView, which resets the row and attaches a people listener keyed by the
 * message uid. When that profile arrives and still matches the holder bound to the item view, the
 * author fields are filled in. For a signed-in user it then attaches following, viewed, likes,
 * comments and shares listeners, removing earlier ones first. Every listener is stored on the
 * holder, so onViewRecycled can detach it and clear the holder's state, and the item view is
 * flagged as having transient state from bind until that listener chain finishes or fails.
 */
package ml.lenali.kunko.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Rows are always LenaMessage models shown in LenaMessageViewHolder. getModelLayout, getRef,
 * removePosition, mLenaPlayer, mLenaPlayerFab and mListener are not declared here and come through
 * FirebasePaginationAdapter.
 */
public abstract class LenaMessagesBaseQueryAdapter<T, VH extends RecyclerView.ViewHolder> extends FirebasePaginationAdapter<LenaMessage, LenaMessageViewHolder> {
    private final String TAG = "LenaBaseQueryAdapter";

    /**
     * The options carry the database query and model parsing and are handed unchanged to the
     * pagination superclass.
     */
    public LenaMessagesBaseQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options) {
        super(options);
    }

    @NonNull
    @Override
    public LenaMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context is used so the inflated row picks up the parent's theme.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets its layout params apply.
        View view = inflater.inflate(getModelLayout(viewType), parent, false);
        return new LenaMessageViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull LenaMessageViewHolder holder, int position, @NonNull LenaMessage model) {
        // A negative adapter position has no model slot, so binding is skipped.
        if (position < 0) return;
        onSetupView(holder, position, model);
    }

    /**
     * Binds one row: it passes shared player objects to the holder, fills in a missing key, and
     * starts the asynchronous author-profile load that drives every later listener.
     */
    protected void onSetupView(final LenaMessageViewHolder viewHolder, int i, LenaMessage model) {
        viewHolder.setupUI();
        viewHolder.mMessage = model;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // Models parsed from a snapshot may lack a key, so it is taken from the database reference
        // at position i.
        if (viewHolder.mMessage.getKey() == null) {
            viewHolder.mMessage.setKey(getRef(i).getKey());
        }

        // Both the key and the author uid are needed to build every database path below; rows
        // missing either are dropped in the else branch.
        if (viewHolder.mMessage.getKey() != null && viewHolder.mMessage.getUid() != null) {

            // Resetting Uis
            viewHolder.mLenaPerson = null;
            // A reused holder may still show the previous author, so icon, details, audio and
            // timestamp are cleared before the new profile arrives.
            viewHolder.setIcon(null);
            viewHolder.setAuthorDetail(null, null);
            viewHolder.setAuthorAudio(null, null, null);
            viewHolder.hideAuthorAudioIcon();
            viewHolder.setTimestamp();

            // A placeholder person holding only the uid lets the profile callback check that this
            // row still expects that author.
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);

            // The tag lets callbacks find whichever holder is currently bound to this item view,
            // which may differ from the captured viewHolder after reuse.
            if(viewHolder.mItemView != null) viewHolder.mItemView.setTag(viewHolder);
            // Transient state keeps RecyclerView from recycling this view while the asynchronous
            // loads run; each terminal branch below sets it back to false.
            if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, true);

            // Save a reference for `lena person`, you will use this to remove the listener.
            viewHolder.mLenaPersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Without an item view there is no tag to look up, so the snapshot is ignored
                    // and transient state is left as it is.
                    if(viewHolder.mItemView == null) return;

                    // The holder currently bound to the item view
                    final LenaMessageViewHolder initialHolder = (LenaMessageViewHolder)viewHolder.mItemView.getTag();

                    if (dataSnapshot.exists()) {
                        final LenaPerson lena = dataSnapshot.getValue(LenaPerson.class);
                        // The profile is applied only if its uid matches, case-insensitively, the
                        // uid the bound holder expects; a snapshot for author A that arrives after
                        // the view was rebound to author B's message is discarded.
                        if (initialHolder != null && initialHolder.mLenaPerson != null && initialHolder.mLenaPerson.getUid() != null && lena != null && lena.getUid() != null && lena.getUid().equalsIgnoreCase(initialHolder.mLenaPerson.getUid())) {

                            // Initialize `lena person`
                            initialHolder.mLenaPerson = lena;

                            // Card person info
                            String name = null;
                            // The text name is shown when it is non-null and either non-empty or
                            // has no recorded audio. Example: name "" with an audio URI gives the
                            // fallback text; name "" without audio shows ""; a null name gives the
                            // fallback.
                            if (initialHolder.mLenaPerson.getName() != null && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getName()) || initialHolder.mLenaPerson.getNameAudioStorageUri() == null))
                                name = initialHolder.mLenaPerson.getName();
                            else
                                name = ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            String profession = null;
                            // Profession uses the same rule as the name, with its own audio URI.
                            if (initialHolder.mLenaPerson.getProfession() != null && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getProfession()) || initialHolder.mLenaPerson.getProfessionAudioStorageUri() == null))
                                profession = initialHolder.mLenaPerson.getProfession();
                            else
                                profession = ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            String city = null;
                            // City uses the same test, but when it fails city ends up null rather
                            // than the fallback text, so setAuthorDetail gets null for it.
                            if (initialHolder.mLenaPerson.getCity() != null && (!TextUtils.isEmpty(initialHolder.mLenaPerson.getCity()) || initialHolder.mLenaPerson.getCityAudioStorageUri() == null))
                                city = initialHolder.mLenaPerson.getCity();
                            else {
                                ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                city = null;
                            }

                            // Setup Uis
                            initialHolder.setAuthorName(name);
                            initialHolder.setAuthorDetail(city, profession);
                            initialHolder.setIcon(initialHolder.mLenaPerson.getThumbnailUrl());
                            initialHolder.setAuthorAudio(initialHolder.mLenaPerson.getNameAudioUrl(),
                                    initialHolder.mLenaPerson.getProfessionAudioUrl(),
                                    initialHolder.mLenaPerson.getCityAudioUrl());
                            // Audio, photo, video, version and text are set only after mLenaPerson
                            // holds the loaded profile.
                            initialHolder.setAudio();
                            initialHolder.setPhoto();
                            initialHolder.setLenaTubeVideo();
                            initialHolder.setVersion();
                            initialHolder.setText();

                            // Show SocialBar
                            viewHolder.showSocialBar();

                            // Implementing on click listener for text view to enable feature to handle more than two lines
                            viewHolder.mIsTextViewClicked = false;
                            // The toggle state was reset to false just above, so a freshly bound
                            // row starts collapsed.
                            viewHolder.mTextLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.e(TAG,"mIsTextViewClicked "+viewHolder.mIsTextViewClicked);
                                    // true means the text is expanded, so it collapses to two
                                    // lines; otherwise Integer.MAX_VALUE removes the line limit.
                                    if (viewHolder.mIsTextViewClicked) {
                                        viewHolder.mMessageText.setMaxLines(2);
                                        viewHolder.mIsTextViewClicked = false;
                                    } else {
                                        viewHolder.mMessageText.setMaxLines(Integer.MAX_VALUE);
                                        viewHolder.mIsTextViewClicked = true;
                                    }
                                }
                            });
                            // Following state and counters are tied to the signed-in user; with no
                            // user the chain stops here and transient state is cleared.
                            final String uid = FirebaseUtil.getCurrentUserId();
                            if (uid != null) {
                                // The profile listener fires again on each profile change, so the
                                // old following listener is removed first to avoid stacking
                                // duplicates on the same path.
                                if (initialHolder.mFollowingListener != null)
                                    FirebaseUtil.getUsersRef().child(uid).child("following").child(initialHolder.mLenaPerson.getUid()).removeEventListener(initialHolder.mFollowingListener);
                                initialHolder.mFollowingListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The follow item may be missing from the toolbar menu,
                                        // and then nothing changes.
                                        if (initialHolder.mAuthorToolbar != null && initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {
                                            MenuItem item = initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow);
                                            // If following, then change button to following
                                            if (dataSnapshot.exists()) {
                                                // A following entry for this author means the user
                                                // already follows them, so the item gets the done
                                                // icon and is hidden; with no entry it shows the
                                                // add-person icon.
                                                item.setIcon(R.drawable.ic_done_24dp);
                                                item.setVisible(false);
                                            }
                                            // Not following
                                            else {
                                                item.setIcon(R.drawable.ic_person_add_black_24dp);
                                                item.setVisible(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                };

                                // Constantly check to see if the `lena person` is being following or not.
                                FirebaseUtil.getUsersRef().child(uid).child("following").child(initialHolder.mLenaPerson.getUid()).addValueEventListener(initialHolder.mFollowingListener);

                                // Every counter path is keyed by the message key; without one,
                                // transient state is cleared and no counters are attached.
                                if (initialHolder.mMessage.getKey() != null) {

                                    // Mark this message as viewed by the current user
                                    FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey()).child(uid).setValue(true);

                                    // As with following, any earlier counter listeners are
                                    // detached before new ones are added, because this block
                                    // reruns on every profile update.
                                    if (initialHolder.mViewedListener != null)
                                        FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey()).removeEventListener(initialHolder.mViewedListener);
                                    if (initialHolder.mLikeListener != null)
                                        FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey()).removeEventListener(initialHolder.mLikeListener);
                                    if (initialHolder.mCommentListener != null)
                                        FirebaseUtil.getCommentsRef().child(initialHolder.mMessage.getKey()).removeEventListener(initialHolder.mCommentListener);
                                    if (initialHolder.mShareListener != null)
                                        FirebaseUtil.getSharesRef().child(initialHolder.mMessage.getKey()).removeEventListener(initialHolder.mShareListener);

                                    initialHolder.mViewedListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Set Views count
                                            initialHolder.setNumViewed(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey()).addValueEventListener(initialHolder.mViewedListener);

                                    initialHolder.mLikeListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Set Likes count
                                            initialHolder.setNumLikes(dataSnapshot.getChildrenCount());
                                            // The like icon reflects whether the current uid
                                            // appears among this message's likes, independent of
                                            // the total count.
                                            if (dataSnapshot.hasChild(uid)) {
                                                initialHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED, LenaliApplication.getInstance());
                                            } else {
                                                initialHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED, LenaliApplication.getInstance());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey()).addValueEventListener(initialHolder.mLikeListener);

                                    // The comment count is the number of child entries under this
                                    // message's comments node.
                                    viewHolder.mCommentListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Set comments count
                                            viewHolder.setNumComments(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getCommentsRef().child(initialHolder.mMessage.getKey()).addValueEventListener(initialHolder.mCommentListener);

                                    initialHolder.mShareListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Set Shares count
                                            initialHolder.setNumShares(dataSnapshot.getChildrenCount());
                                            // Shares is the last listener attached, so its first
                                            // callback, or its cancellation, releases the row for
                                            // recycling.
                                            if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }
                                    };
                                    FirebaseUtil.getSharesRef().child(initialHolder.mMessage.getKey()).addValueEventListener(initialHolder.mShareListener);
                                } else {
                                    // This branch and the ones below end the chain early, so each
                                    // clears transient state itself; otherwise the view would stay
                                    // held indefinitely.
                                    if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            } else {
                                if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                            }
                        } else {
                            if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                    } else {
                        if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    // A cancelled profile read also ends the chain and must release the view.
                    if(viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            };
            if (viewHolder.mMessage.getUid() != null) {
                // A value listener fires once with the current profile and again on every change,
                // which is why each callback above must cope with running repeatedly.
                FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid()).addValueEventListener(viewHolder.mLenaPersonListener);
            }
            // mListener, held by the adapter, handles message clicks for every row.
            viewHolder.setMessageClickListener(mListener);

        } else {
            // removePosition drops rows that lack a key or uid from the list instead of leaving
            // them blank.
            removePosition(i); // Drop items without a key or uid
        }
    }

    @Override
    public void onViewRecycled(@NonNull LenaMessageViewHolder holder) {
        // The superclass runs its own recycling first, then this class detaches its database
        // listeners.
        super.onViewRecycled(holder);

        if(holder.mMessageListener  != null && holder.mModelKey != null) {
            // mMessageListener and mModelKey are not set in this class; a listener is removed only
            // when both are present.
            FirebaseUtil.getPostsRef().child(holder.mModelKey).removeEventListener(holder.mMessageListener);
        }

        // Each listener is removed from the same path it was added to, keyed by author uid or
        // message key; a different path would leave it attached.
        if(holder.mLenaPersonListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)
            FirebaseUtil.getPeopleRef().child(holder.mMessage.getUid()).removeEventListener(holder.mLenaPersonListener);

        if(holder.mLikeListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)
            FirebaseUtil.getLikesRef().child(holder.mMessage.getKey()).removeEventListener(holder.mLikeListener);

        if(holder.mCommentListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)
            FirebaseUtil.getCommentsRef().child(holder.mMessage.getKey()).removeEventListener(holder.mCommentListener);

        if(holder.mViewedListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)
            FirebaseUtil.getViewedRef().child(holder.mMessage.getKey()).removeEventListener(holder.mViewedListener);

        if(holder.mShareListener != null && holder.mMessage != null && holder.mMessage.getUid() != null)
            FirebaseUtil.getSharesRef().child(holder.mMessage.getKey()).removeEventListener(holder.mShareListener);

        // The following path needs both the current user id and the author uid, the same pair used
        // when the listener was added.
        if(FirebaseUtil.getCurrentUserId() != null && holder.mFollowingListener != null && holder.mLenaPerson != null && holder.mLenaPerson.getUid() != null)
            FirebaseUtil.getUsersRef().child(FirebaseUtil.getCurrentUserId()).child("following").child(holder.mLenaPerson.getUid()).removeEventListener(holder.mFollowingListener);

        // Followers and followings listeners keep their own references, so they are removed
        // through those stored references.
        if(holder.mFollowersRef != null && holder.mFollowersListener != null)
            holder.mFollowersRef.removeEventListener(holder.mFollowersListener);

        if(holder.mFollowingsRef != null && holder.mFollowingsListener != null)
            holder.mFollowingsRef.removeEventListener(holder.mFollowingsListener);

        // The floating player control is torn down so it does not carry over into the next bind.
        if(holder.mLenaPlayerFab != null) holder.mLenaPlayerFab.teardown();

        // Clearing the model, person and listener references makes the next onSetupView start
        // empty, and the remove steps above will not see stale listeners again.
        holder.mMessage = null;
        holder.mLenaPerson = null;
        holder.mModelKey = null;
        holder.mMessageListener = null;
        holder.mLenaPersonListener = null;
        holder.mLikeListener = null;
        holder.mCommentListener = null;
        holder.mViewedListener = null;
        holder.mShareListener = null;
        holder.mFollowingListener = null;
        holder.mFollowersListener = null;
        holder.mFollowingsListener = null;
        // mIsRecycled records that this holder has been through recycling.
        holder.mIsRecycled = true;

    }
}
