/*
 * Binds message rows of a paginated, Firebase-backed RecyclerView in which each item is either a
 * LenaMessage or an index entry whose key names a message under mPathRef. onBindViewHolder gets
 * the message, either directly or through a live listener on mPathRef, and passes it to
 * onSetupView. onSetupView clears the row and attaches a chain of ValueEventListeners: first the
 * author's person record, and only after that arrives the context message, following status,
 * views, likes, comments and shares. Each listener is stored on the view holder, so a later
 * firing, removeAuthorListeners or onViewRecycled can detach it from the same path it was added
 * to. While these loads run the row is marked with transient state, which by default keeps
 * RecyclerView from recycling it.
 */
package ml.lenali.kunko.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Rows are always LenaMessageViewHolder, as fixed by the superclass type argument; T is whatever
 * the options parse each list snapshot into.
 */
public class LenaMessagesQueryAdapter<T,VH extends RecyclerView.ViewHolder> extends FirebasePaginationAdapter<T, LenaMessageViewHolder> {
    private final String TAG = "LenaMessagesQueryAdapter";
    /**
     * Parent location of the full messages; an index key is looked up as a child of it. When it is
     * null, rows whose model is not a LenaMessage never receive a message.
     */
    protected DatabaseReference mPathRef;


    public LenaMessagesQueryAdapter(@NonNull FirebaseRecyclerOptions<T> options,
                                    DatabaseReference pathRef) {
        super(options);
        mPathRef = pathRef;
    }

    @Override
    protected int getModelLayout(int position) {
        // Every row uses the same layout whatever the position, and the value is also kept in the
        // inherited mModelLayout field.
        mModelLayout = R.layout.message_item;
        return mModelLayout;
    }

    @NonNull
    @Override
    public LenaMessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // getModelLayout ignores its argument, so the view type passed in here has no effect on
        // the inflated layout.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate
                (getModelLayout(i), viewGroup, false);
        return new LenaMessageViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(final LenaMessageViewHolder viewHolder,
                                    int position, final T model) {
        if (position < 0) return;

        // A model that already is a LenaMessage needs no lookup; any other model type is treated
        // as an index entry whose key is the message id under mPathRef.
        if (model instanceof LenaMessage) {
            onSetupView(viewHolder, position, (LenaMessage)model);
        } else {
            // The row's own index reference is captured so the listener can delete this exact
            // entry later, even if the row has moved by then.
            final DatabaseReference initialRef = getRef(position);
            final String key = initialRef.getKey();

            if (key != null) {
                // A reused holder may still be listening to the message of its previous row; it is
                // detached first, or that old message would keep redrawing into this row on every
                // change.
                if (viewHolder.mMessageListener != null && viewHolder.mModelKey != null && mPathRef != null)
                    mPathRef.child(viewHolder.mModelKey).removeEventListener(viewHolder.mMessageListener);
                viewHolder.mModelKey = key;
                // Fires once with the current data and again on every later change to the message,
                // so onSetupView can run many times for one bind.
                viewHolder.mMessageListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            LenaMessage message = snapshot.getValue(LenaMessage.class);
                            // The update is skipped if the holder has no adapter position any
                            // more, for example after its item was removed, because onSetupView
                            // uses that position to fill in a missing key.
                            if (message != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                onSetupView(viewHolder, viewHolder.getAdapterPosition(), message);
                            }
                        } else {
                            // The referenced message is gone, so the dangling index entry at this
                            // row's reference is deleted.
                            initialRef.setValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                };

                // Without mPathRef no listener is attached, and the row stays in whatever state it
                // had.
                if (mPathRef != null) mPathRef.child(key).addValueEventListener(viewHolder.mMessageListener);
            }
        }
    }

    /**
     * Fills one row from a resolved message. The state lives on the holder: mMessage, mLenaPerson
     * and the listener fields, which the callbacks below and onViewRecycled read to rebuild the
     * paths they must detach from.
     */
    protected void onSetupView(final LenaMessageViewHolder viewHolder,
                               int position, final LenaMessage mMessage) {
        viewHolder.setupUI();
        // This must run before mMessage is replaced a few lines below, because the old message's
        // uid names the people path the old listener was added to.
        if (viewHolder.mLenaPersonListener != null && viewHolder.mMessage != null
                && viewHolder.mMessage.getUid() != null)
            FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid())
                    .removeEventListener(viewHolder.mLenaPersonListener);

        // Context views start hidden and are shown only when a context message actually loads.
        if (viewHolder.mContextAudioLayout != null) viewHolder.mContextAudioLayout.setVisibility(View.GONE);
        if (viewHolder.mContextTextLayout != null) viewHolder.mContextTextLayout.setVisibility(View.GONE);
        if (viewHolder.mContextDivider != null) viewHolder.mContextDivider.setVisibility(View.GONE);
        if (viewHolder.mContextCardView != null) viewHolder.mContextCardView.setVisibility(View.GONE);

        viewHolder.mMessage = mMessage;
        // The player references are inherited adapter fields, so the same objects are handed to
        // every bound row.
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // A message parsed from a snapshot may carry no key; it is taken from the row's reference
        // so the per-message paths below (viewed, likes, comments, shares) can be built from it.
        if (viewHolder.mMessage.getKey() == null)
            viewHolder.mMessage.setKey(getRef(position).getKey());

        // Nothing can load without both a message key and an author uid, so such a row goes to
        // removePosition instead.
        if (viewHolder.mMessage.getKey() != null && viewHolder.mMessage.getUid() != null) {

            // Blanks every author and context field first, so a reused holder never shows the
            // previous row's author while the new author loads.
            viewHolder.mLenaPerson = null;
            viewHolder.setIcon(null);
            viewHolder.setAuthorDetail(null,null);
            viewHolder.setAuthorAudio(null, null, null);
            viewHolder.hideAuthorAudioIcon();
            viewHolder.setTimestamp();
            viewHolder.mLenaContextPerson = null;
            viewHolder.setContextIcon(null);
            viewHolder.setContextAuthorDetail(null,null);
            viewHolder.setContextAuthorAudio(null, null, null);
            viewHolder.hideContextAuthorAudioIcon();
            viewHolder.setContextTimestamp();
            // Backgrounds are reset to white here; they change to colorPrimary and colorG only if
            // a context message arrives.
            if (viewHolder.mContextBackgroundLayout != null)
                viewHolder.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor
                    (viewHolder.mContextBackgroundLayout.getContext(), R.color.white));
            if (viewHolder.mAudioLayout != null)
                viewHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor
                        (viewHolder.mAudioLayout.getContext(), R.color.white));
            if (viewHolder.mPhotoLayout != null)
                viewHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor
                        (viewHolder.mPhotoLayout.getContext(), R.color.white));
            if (viewHolder.mLenaTubeLayout != null)
                viewHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor
                        (viewHolder.mLenaTubeLayout.getContext(), R.color.white));
            if (viewHolder.mButtonLayout != null)
                viewHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor
                        (viewHolder.mButtonLayout.getContext(), R.color.white));
            if (viewHolder.mTextLayout != null)
                viewHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor
                        (viewHolder.mTextLayout.getContext(), R.color.white));

            // Placeholder person that holds only the uid; the person listener compares each
            // incoming record against it to reject callbacks meant for a different author.
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);

            // Callbacks read the holder back from this tag instead of trusting only the captured
            // reference.
            if (viewHolder.mItemView != null) viewHolder.mItemView.setTag(viewHolder);
            // Marks the row busy while its data loads. It is cleared again by the share listener,
            // by a cancelled person read, or by any early exit in the person callback.
            if (viewHolder.mItemView != null) ViewCompat.setHasTransientState(viewHolder.mItemView, true);

            // Root of the listener chain: every other listener for this row is created only inside
            // this callback, after the author record matches.
            viewHolder.mLenaPersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Without an item view there is no tag to resolve, so nothing is bound.
                    if (viewHolder.mItemView == null) return;
                    LenaMessageViewHolder vh = ((LenaMessageViewHolder) viewHolder.mItemView.getTag());
                    if (dataSnapshot.exists()) {
                        LenaPerson lenaPerson = dataSnapshot.getValue(LenaPerson.class);

                        // The record is accepted only when its uid matches the placeholder's,
                        // compared case-insensitively. A callback for a former author of this
                        // holder fails here and only clears the transient state.
                        if (vh != null && vh.mLenaPerson != null &&
                                vh.mLenaPerson.getUid() != null &&
                                lenaPerson != null && lenaPerson.getUid() != null &&
                                lenaPerson.getUid().equalsIgnoreCase(vh.mLenaPerson.getUid())) {
                            // This callback fires again on every profile change, so listeners
                            // added by an earlier firing are removed before new ones are made;
                            // otherwise each profile edit would add a second copy of each
                            // listener.
                            removeAuthorListeners(vh);
                            vh.mLenaPerson = lenaPerson;

                            // A non-null context key names another message under the same
                            // mPathRef, which is loaded live into the context views.
                            if (mPathRef != null && vh.mMessage.getContext() != null) {
                                vh.mContextMessageListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            vh.mContextMessage = dataSnapshot.getValue(LenaMessage.class);
                                            if (vh.mContextAudioLayout != null) vh.mContextAudioLayout.setVisibility(View.VISIBLE);
                                            if (vh.mContextTextLayout != null) vh.mContextTextLayout.setVisibility(View.VISIBLE);
                                            // A loaded context replaces the white backgrounds set
                                            // earlier, with colorPrimary on the context area and
                                            // colorG on this message's own sections.
                                            if (vh.mContextBackgroundLayout != null)
                                                vh.mContextBackgroundLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mContextBackgroundLayout.getContext(), R.color.colorPrimary));
                                            if (vh.mAudioLayout != null)
                                                vh.mAudioLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mAudioLayout.getContext(), R.color.colorG));
                                            if (vh.mPhotoLayout != null)
                                                vh.mPhotoLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mPhotoLayout.getContext(), R.color.colorG));
                                            if (vh.mLenaTubeLayout != null)
                                                vh.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mLenaTubeLayout.getContext(), R.color.colorG));
                                            if (vh.mButtonLayout != null)
                                                vh.mButtonLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mButtonLayout.getContext(), R.color.colorG));
                                            if (vh.mTextLayout != null)
                                                vh.mTextLayout.setBackgroundColor(ContextCompat.getColor
                                                        (vh.mTextLayout.getContext(), R.color.colorG));
                                            vh.setAudioInContext();
                                            vh.setContextAudio();
                                            vh.setPhotoInContext();
                                            vh.setLenaTubeVideoInContext();
                                            vh.setTextInContext();
                                            vh.setContextText();
                                        }
                                    }
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                };
                                mPathRef.child(vh.mMessage.getContext())
                                        .addValueEventListener(vh.mContextMessageListener);
                            }

                            // The name is used when it is non-null and either non-empty or has no
                            // name audio; otherwise a placeholder string is used. For example,
                            // name "" with an audio uri gives the placeholder, name "" with no
                            // audio shows the empty name, and a null name always gives the
                            // placeholder. Profession follows the same rule.
                            String authorName = (vh.mLenaPerson.getName() != null &&
                                (!TextUtils.isEmpty(vh.mLenaPerson.getName()) ||
                                vh.mLenaPerson.getNameAudioStorageUri() == null)) ?
                                    vh.mLenaPerson.getName() :
                                        ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            //Fetch author profession or replace with default text
                            String authorProfession = (vh.mLenaPerson.getProfession() != null &&
                                    (!TextUtils.isEmpty(vh.mLenaPerson.getProfession()) ||
                                    vh.mLenaPerson.getProfessionAudioStorageUri() == null)) ?
                                        vh.mLenaPerson.getProfession() :
                                            ResourceUtils.getString(R.string.text_not_provided_then_voice);

                            //Fetch author city or leave it unset
                            String authorCity;
                            // City uses the same test as the name, but when the test fails the
                            // city is left null rather than filled with a placeholder.
                            if (vh.mLenaPerson.getCity() != null &&
                                    (!TextUtils.isEmpty(vh.mLenaPerson.getCity()) ||
                                    vh.mLenaPerson.getCityAudioStorageUri() == null)) {
                                authorCity = vh.mLenaPerson.getCity();
                            } else {
                                ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                authorCity = null;
                            }

                            vh.setAuthorName(authorName);
                            vh.setAuthorDetail(authorCity,authorProfession);
                            vh.setIcon(vh.mLenaPerson.getThumbnailUrl());
                            vh.setAuthorAudio(vh.mLenaPerson.getNameAudioUrl(),
                                    vh.mLenaPerson.getProfessionAudioUrl(),
                                    vh.mLenaPerson.getCityAudioUrl());
                            // Message content is drawn only after the author record has matched,
                            // so a row whose author never loads shows no content.
                            vh.setAudio();
                            vh.setPhoto();
                            vh.setLenaTubeVideo();
                            vh.setVersion();
                            vh.setText();

                            viewHolder.showSocialBar();

                            // Following, viewed, likes, comments and shares all need a signed-in
                            // user; with none, the row is released from transient state and shows
                            // only the author and the content.
                            final String currentUserId = FirebaseUtil.getCurrentUserId();
                            if (currentUserId != null) {
                                vh.mFollowingListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (vh.mAuthorToolbar != null &&
                                                vh.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {
                                            MenuItem menuItem = vh.mAuthorToolbar.getMenu().
                                                    findItem(R.id.action_follow);
                                            // An entry at following/<author uid> hides the follow
                                            // action and sets the done icon; with no entry the
                                            // action is shown with the add-person icon.
                                            if (dataSnapshot.exists()) {
                                                menuItem.setIcon(R.drawable.ic_done_24dp);
                                                menuItem.setVisible(false);
                                            }
                                            else {
                                                menuItem.setIcon(R.drawable.ic_person_add_black_24dp);
                                                menuItem.setVisible(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                };
                                // The path is users/<current uid>/following/<author uid>;
                                // removeAuthorListeners and onViewRecycled build it the same way
                                // when they detach.
                                FirebaseUtil.getUsersRef().child(currentUserId).
                                        child("following").
                                        child(vh.mLenaPerson.getUid()).
                                        addValueEventListener(vh.mFollowingListener);

                                if (vh.mMessage.getKey() != null) {
                                    // Writes true at viewed/<message key>/<current uid> on each
                                    // matching author load; repeated writes overwrite the same
                                    // child, so one user adds at most one to the view count.
                                    FirebaseUtil.getViewedRef().
                                            child(vh.mMessage.getKey()).
                                            child(currentUserId).setValue(true);

                                    vh.mViewedListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Each child is one viewer's uid, so the child count
                                            // is the number of distinct viewers.
                                            long numViewed = dataSnapshot.getChildrenCount();
                                            vh.setNumViewed(numViewed);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getViewedRef().child(vh.mMessage.getKey())
                                            .addValueEventListener(vh.mViewedListener);

                                    vh.mLikeListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            long numLiked = dataSnapshot.getChildrenCount();
                                            vh.setNumLikes(numLiked);
                                            // Like state comes from whether the current uid
                                            // appears as a child of likes/<message key>, and the
                                            // count from the number of children there.
                                            if (dataSnapshot.hasChild(currentUserId)) // current user already liked
                                                vh.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED,
                                                        LenaliApplication.getInstance());
                                            else
                                                vh.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED,
                                                        LenaliApplication.getInstance());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getLikesRef().child(vh.mMessage.getKey())
                                            .addValueEventListener(vh.mLikeListener);

                                    // The comment count is the number of children under
                                    // comments/<message key>.
                                    viewHolder.mCommentListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            long numComments = dataSnapshot.getChildrenCount();
                                            viewHolder.setNumComments(numComments);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    FirebaseUtil.getCommentsRef().child(vh.mMessage.getKey())
                                            .addValueEventListener(vh.mCommentListener);

                                    // Attached last in the chain; its first callback, or a
                                    // cancellation, ends the transient state that was set before
                                    // the person lookup.
                                    vh.mShareListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            long numShares = dataSnapshot.getChildrenCount();
                                            vh.setNumShares(numShares);
                                            if (viewHolder.mItemView != null)
                                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            if (viewHolder.mItemView != null)
                                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }
                                    };
                                    FirebaseUtil.getSharesRef().child(vh.mMessage.getKey())
                                            .addValueEventListener(vh.mShareListener);
                                } else if (viewHolder.mItemView != null) {
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            } else if (viewHolder.mItemView != null) {
                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                            }
                        } else if (viewHolder.mItemView != null)
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    } else ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }

                // A failed or denied person read also releases the row, so it is not held back
                // from recycling.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            };

            // Attaching the person listener is what starts the whole chain defined above.
            if (viewHolder.mMessage.getUid() != null) {
                FirebaseUtil.getPeopleRef().
                    child(viewHolder.mMessage.getUid()).
                        addValueEventListener(viewHolder.mLenaPersonListener);
            }

            // mListener is an inherited field, so every bound row gets the same click listener.
            viewHolder.setMessageClickListener(mListener);

        } else {
            // Rows that lack a message key or an author uid are handed to removePosition.
            removePosition(position);
        }
    }

    /**
     * Detaches each listener from the same path it was added to, using mMessage, mLenaPerson and
     * mModelKey; the fields are cleared only after all removals, because clearing them first would
     * lose those paths. Without this, a reused holder would keep getting callbacks for its former
     * row.
     */
    @Override
    public void onViewRecycled(@NonNull LenaMessageViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.mMessageListener != null && holder.mModelKey != null && mPathRef != null)
            mPathRef.child(holder.mModelKey).removeEventListener(holder.mMessageListener);
        if (holder.mContextMessageListener != null && holder.mMessage != null &&
                holder.mMessage.getContext() != null)
            mPathRef.child(holder.mMessage.getContext()).
                    removeEventListener(holder.mContextMessageListener);
        if (holder.mLenaPersonListener != null && holder.mMessage != null &&
                holder.mMessage.getUid() != null)
            FirebaseUtil.getPeopleRef().child(holder.mMessage.getUid()).
                    removeEventListener(holder.mLenaPersonListener);
        if (holder.mLikeListener != null && holder.mMessage != null &&
                holder.mMessage.getUid() != null)
            FirebaseUtil.getLikesRef().child(holder.mMessage.getKey()).
                    removeEventListener(holder.mLikeListener);
        if (holder.mCommentListener != null && holder.mMessage != null &&
                holder.mMessage.getUid() != null)
            FirebaseUtil.getCommentsRef().child(holder.mMessage.getKey()).
                    removeEventListener(holder.mCommentListener);
        if (holder.mViewedListener != null && holder.mMessage != null &&
                holder.mMessage.getUid() != null)
            FirebaseUtil.getViewedRef().child(holder.mMessage.getKey()).
                    removeEventListener(holder.mViewedListener);
        if (holder.mShareListener != null && holder.mMessage != null &&
                holder.mMessage.getUid() != null)
            FirebaseUtil.getSharesRef().child(holder.mMessage.getKey()).
                    removeEventListener(holder.mShareListener);

        // The following path is rebuilt from the user signed in at recycle time, so it matches the
        // path that was added only while that user is the same.
        if (FirebaseUtil.getCurrentUserId() != null && holder.mFollowingListener != null &&
                holder.mLenaPerson != null && holder.mLenaPerson.getUid() != null)
            FirebaseUtil.getUsersRef().child(FirebaseUtil.getCurrentUserId()).
                child("following").child(holder.mLenaPerson.getUid()).
                    removeEventListener(holder.mFollowingListener);
        if (holder.mFollowersRef != null && holder.mFollowersListener != null)
            holder.mFollowersRef.removeEventListener(holder.mFollowersListener);
        if (holder.mFollowingsRef != null && holder.mFollowingsListener != null)
            holder.mFollowingsRef.removeEventListener(holder.mFollowingsListener);
        // The FAB is the adapter-wide reference assigned to this holder in onSetupView.
        if (holder.mLenaPlayerFab != null)
            holder.mLenaPlayerFab.teardown();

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
        holder.mIsRecycled = true;
    }

    /**
     * Removes the listeners that an earlier author-record callback attached, so a repeated
     * callback can attach new ones without doubling them. The context and following listeners go
     * first because their paths do not use the message key.
     */
    private void removeAuthorListeners(LenaMessageViewHolder vh) {
        if (vh.mContextMessageListener != null && mPathRef != null && vh.mMessage.getContext() != null)
            mPathRef.child(vh.mMessage.getContext()).removeEventListener(vh.mContextMessageListener);
        String currentUserId = FirebaseUtil.getCurrentUserId();
        if (currentUserId != null && vh.mFollowingListener != null && vh.mLenaPerson.getUid() != null)
            FirebaseUtil.getUsersRef().child(currentUserId).child("following").
                    child(vh.mLenaPerson.getUid()).removeEventListener(vh.mFollowingListener);
        // The four per-message listeners are attached only when a key exists, so with no key there
        // is nothing further to detach.
        String key = vh.mMessage.getKey();
        if (key == null) return;
        if (vh.mViewedListener != null)
            FirebaseUtil.getViewedRef().child(key).removeEventListener(vh.mViewedListener);
        if (vh.mLikeListener != null)
            FirebaseUtil.getLikesRef().child(key).removeEventListener(vh.mLikeListener);
        if (vh.mCommentListener != null)
            FirebaseUtil.getCommentsRef().child(key).removeEventListener(vh.mCommentListener);
        if (vh.mShareListener != null)
            FirebaseUtil.getSharesRef().child(key).removeEventListener(vh.mShareListener);
    }
}
