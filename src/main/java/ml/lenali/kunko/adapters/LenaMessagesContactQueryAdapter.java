/*
 * Binds rows of a Firebase-backed paginated list in which each row shows one message's author card
 * with social counters. onBindViewHolder either takes the row model as a LenaMessage or treats the
 * row's key as a pointer, subscribes to that key under mPathRef and passes each loaded message on.
 * onSetupView resets the holder and subscribes to the author's people record. When a matching
 * author arrives, it fills the author views and subscribes to the following, viewed, likes,
 * comments and shares nodes. Every listener is kept on the holder so that a later rebind or
 * onViewRecycled can detach it from the same path.
 */
package ml.lenali.kunko.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Rows are bound into LenaMessageViewHolder whatever VH is. T may be LenaMessage itself or any
 * other model, whose row key then names a message under mPathRef.
 */
public class LenaMessagesContactQueryAdapter<T, VH extends RecyclerView.ViewHolder>
        extends FirebasePaginationAdapter<T, LenaMessageViewHolder> {

    private final String TAG = "LenaMessagesCQueryAdapter";

    /**
     * Parent of the message nodes that non-message rows point to. When it is null, such rows get
     * no message listener and stay unbound.
     */
    DatabaseReference mPathRef;

    /**
     * The options drive the paginated query in the superclass. pathRef is only used to resolve row
     * keys to messages.
     */
    public LenaMessagesContactQueryAdapter(FirebaseRecyclerOptions<T> options,
                                           DatabaseReference pathRef) {
        super(options);
        this.mPathRef = pathRef;
    }

    /**
     * Position is ignored and every row uses the same layout. The value is also stored in
     * mModelLayout before it is returned.
     */
    @Override
    protected int getModelLayout(int position) {
        mModelLayout = R.layout.contact_message_item;
        return mModelLayout;
    }

    @Override
    public LenaMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflate
        int layoutId = getModelLayout(viewType);
        View view = inflater.inflate(layoutId, parent, false);

        // Create
        return new LenaMessageViewHolder(view);
    }

    /**
     * Binds synchronously for LenaMessage models. For any other model the row's key is used to
     * load the message asynchronously, and the view is filled on each change.
     */
    @Override
    protected void onBindViewHolder(final LenaMessageViewHolder viewHolder, final int position,
                                    T model) {
        // Negative positions are skipped before getRef is called.
        if (position < 0) return;
        if (model instanceof LenaMessage) {
            onSetupView(viewHolder, position, (LenaMessage) model);
        } else {
            // initialRef is the row's own node. Its key selects the message, and the node itself
            // is deleted if that message is gone.
            final DatabaseReference initialRef = getRef(position);
            final String key = initialRef.getKey();

            if (key != null) {
                // A reused holder may still listen on the key it was bound to before. Detaching it
                // first stops old data from overwriting this row.
                if (viewHolder.mMessageListener != null && viewHolder.mModelKey != null && mPathRef != null)
                    mPathRef.child(viewHolder.mModelKey).removeEventListener(viewHolder.mMessageListener);
                // The key is recorded before subscribing so that the next bind or recycle can find
                // the path to detach from.
                viewHolder.mModelKey = key;
                viewHolder.mMessageListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            final LenaMessage message = dataSnapshot.getValue(LenaMessage.class);
                            // The callback can arrive after the holder has left the list.
                            // NO_POSITION skips the bind then, and the current adapter position is
                            // used instead of the captured one.
                            if (message != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                onSetupView(viewHolder, viewHolder.getAdapterPosition(), message);
                            }
                        } else {
                            // A pointer whose message no longer exists is removed by writing null
                            // to the row's node, which can make the row drop out of the query.
                            initialRef.setValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                if (mPathRef != null) {
                    mPathRef.child(key).addValueEventListener(viewHolder.mMessageListener);
                }
            }
        }
    }

    /**
     * The order matters: detach the old author listener, store the message, validate its key and
     * uid, clear stale views, then subscribe. The transient-state flag set here is cleared in
     * every branch of the author callback.
     */
    protected void onSetupView(final LenaMessageViewHolder viewHolder, final int position,
                               final LenaMessage message) {
        viewHolder.setupUI();
        // This must run before mMessage is replaced at the next step, because the listener is
        // registered under the previous message's uid. After replacement the lookup would hit the
        // new author's node.
        if (viewHolder.mLenaPersonListener != null && viewHolder.mMessage != null
                && viewHolder.mMessage.getUid() != null) {
            FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid())
                    .removeEventListener(viewHolder.mLenaPersonListener);
        }
        viewHolder.mMessage = message;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        // Bind firm content
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);
        // A message loaded without its key takes the key of the row's reference.
        if (viewHolder.mMessage.getKey() == null) {
            viewHolder.mMessage.setKey(getRef(position).getKey());
        }
        // A row still lacking a key or an author uid cannot be subscribed to anything, so it is
        // removed and not shown.
        if (viewHolder.mMessage.getKey() == null || viewHolder.mMessage.getUid() == null) {
            removePosition(position);
            return;
        }
        // Clear previous author data
        viewHolder.mLenaPerson = null;
        viewHolder.setIcon(null);
        viewHolder.setAuthorDetail(null, null);
        viewHolder.setAuthorAudio(null, null, null);
        // Hide social stuffs by default
        viewHolder.hideSocialBar();

        viewHolder.hideAuthorAudioIcon();
        viewHolder.setTimestamp();

        // Get author data
        viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);
        // The tag lets the callback reach whatever holder the view is bound to when the data
        // arrives.
        if (viewHolder.mItemView != null)
            viewHolder.mItemView.setTag(viewHolder);

        // Transient state asks RecyclerView to keep this view, rather than recycle it, while the
        // asynchronous author and social loads are pending.
        if (viewHolder.mItemView != null)
            ViewCompat.setHasTransientState(viewHolder.mItemView, true);
        // Fires on every change to the author's people record, not only once. Each firing rebuilds
        // the social listeners below.
        viewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (viewHolder.mItemView == null) return;
                final LenaMessageViewHolder initialHolder
                        = (LenaMessageViewHolder) viewHolder.mItemView.getTag();

                if (dataSnapshot.exists()) {
                    final LenaPerson user = dataSnapshot.getValue(LenaPerson.class);

                    // Data is applied only when the downloaded uid matches the holder's current
                    // author, compared ignoring case. Otherwise the snapshot belongs to a stale
                    // bind and only the transient flag is cleared.
                    if (initialHolder != null && initialHolder.mLenaPerson != null
                            && initialHolder.mLenaPerson.getUid() != null && user != null
                            && user.getUid() != null &&
                            user.getUid().equalsIgnoreCase(
                                    initialHolder.mLenaPerson.getUid())) {
                        // Use downloaded user data
                        initialHolder.mLenaPerson = user;

                        // The stored name is shown when it is non-null and either non-empty or has
                        // no recorded audio. For example, "" with no audio shows "", "" with audio
                        // shows the placeholder text, and null shows the placeholder.
                        String name = (initialHolder.mLenaPerson.getName() != null &&
                                (!TextUtils.isEmpty(initialHolder.mLenaPerson.getName())
                                        || initialHolder.mLenaPerson.getNameAudioStorageUri() == null))
                                ? initialHolder.mLenaPerson.getName()
                                : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                        // Profession follows the same rule as the name.
                        String profession = (initialHolder.mLenaPerson.getProfession() != null &&
                                (!TextUtils.isEmpty(initialHolder.mLenaPerson.getProfession())
                                        || initialHolder.mLenaPerson.getProfessionAudioStorageUri() == null))
                                ? initialHolder.mLenaPerson.getProfession()
                                : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                        String city;
                        // City uses the same test, but when the test fails the city is passed on
                        // as null.
                        if (initialHolder.mLenaPerson.getCity() != null &&
                                (!TextUtils.isEmpty(initialHolder.mLenaPerson.getCity())
                                        || initialHolder.mLenaPerson.getCityAudioStorageUri() == null)) {
                            city = initialHolder.mLenaPerson.getCity();
                        } else {
                            ResourceUtils.getString(R.string.text_not_provided_then_voice);
                            city = null;
                        }

                        initialHolder.setAuthorName(name);
                        initialHolder.setAuthorDetail(city, profession);
                        initialHolder.setIcon(initialHolder.mLenaPerson.getThumbnailUrl());
                        initialHolder.setAuthorAudio(initialHolder.mLenaPerson.getNameAudioUrl(),
                                initialHolder.mLenaPerson.getProfessionAudioUrl(), initialHolder.mLenaPerson.getCityAudioUrl());

                        // The dial icon appears only for an all-digit username. Clicking it dials
                        // "+" followed by the username, so "12345" dials "+12345".
                        if (initialHolder.mLenaPerson.getUsername() != null
                                && TextUtils.isDigitsOnly(initialHolder.mLenaPerson.getUsername())) {
                            initialHolder.mAuthorAudioCallIcon.setVisibility(View.VISIBLE);
                            initialHolder.mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String uri = "+" + initialHolder.mLenaPerson.getUsername();
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", uri, null));
                                    // An activity started from the application context needs
                                    // FLAG_ACTIVITY_NEW_TASK, because there is no calling activity
                                    // task.
                                    LenaliApplication.getInstance().startActivity(
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            });
                        }
                        // The phone is prefixed with "+", and the GPS icon is shown, only when the
                        // username is all digits and both coordinates pass LenaliUtils.isDouble.
                        // Otherwise the raw username is shown and the GPS icon is hidden.
                        if (initialHolder.mLenaPerson.getUsername() != null
                                && TextUtils.isDigitsOnly(initialHolder.mLenaPerson.getUsername())
                                && LenaliUtils.isDouble(initialHolder.mLenaPerson.getLatitude())
                                && LenaliUtils.isDouble(initialHolder.mLenaPerson.getLongitude())) {
                            initialHolder.setAuthorPhone("+" + initialHolder.mLenaPerson.getUsername());
                            initialHolder.mAuthorGPSCallIcon.setVisibility(View.VISIBLE);
                        } else {
                            initialHolder.setAuthorPhone(initialHolder.mLenaPerson.getUsername());
                            initialHolder.mAuthorGPSCallIcon.setVisibility(View.GONE);
                        }

                        // The message's audio, photo and text sections are hidden, so this row
                        // shows only the author card and the social bar.
                        initialHolder.mAudioLayout.setVisibility(View.GONE);
                        initialHolder.mPhotoLayout.setVisibility(View.GONE);
                        initialHolder.setLenaTubeVideo();
                        initialHolder.setVersion();
                        initialHolder.mTextLayout.setVisibility(View.GONE);

                        initialHolder.showSocialBar();
                        if (initialHolder.mMessagePhotoView != null) {
                            initialHolder.mMessagePhotoView.setOnClickListener(null);
                        }

                        // Social data for the signed-in user
                        final String currentUserId = FirebaseUtil.getCurrentUserId();
                        if (currentUserId != null) {
                            // Set following
                            if (initialHolder.mFollowingListener != null) {
                                FirebaseUtil.getUsersRef().child(currentUserId).child("following")
                                        .child(initialHolder.mLenaPerson.getUid())
                                        .removeEventListener(initialHolder.mFollowingListener);
                            }
                            initialHolder.mFollowingListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The callback runs only when the toolbar has a follow item.
                                    // An existing following entry shows a done icon with the item
                                    // hidden; a missing entry shows an add-person icon with the
                                    // item visible.
                                    if (initialHolder.mAuthorToolbar != null
                                            && initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {
                                        MenuItem followItem = initialHolder.mAuthorToolbar.getMenu()
                                                .findItem(R.id.action_follow);
                                        if (dataSnapshot.exists()) {
                                            followItem.setIcon(R.drawable.ic_done_24dp);
                                            followItem.setVisible(false);
                                        } else {
                                            followItem.setIcon(R.drawable.ic_person_add_black_24dp);
                                            followItem.setVisible(true);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            };
                            // The following node sits at users/currentUser/following/authorUid, so
                            // its existence alone means the current user follows the author.
                            FirebaseUtil.getUsersRef()
                                    .child(currentUserId)
                                    .child("following")
                                    .child(initialHolder.mLenaPerson.getUid())
                                    .addValueEventListener(initialHolder.mFollowingListener);

                            // Set social action
                            if (initialHolder.mMessage.getKey() != null) {
                                // Add user views
                                FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey())
                                        .child(currentUserId).setValue(true);

                                // Views reaction
                                if (initialHolder.mViewedListener != null) {
                                    FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey())
                                            .removeEventListener(initialHolder.mViewedListener);
                                }
                                initialHolder.mViewedListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Each child of the viewed node is one user id, so the
                                        // child count is the number of distinct viewers.
                                        initialHolder.setNumViewed(dataSnapshot.getChildrenCount());
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                };
                                FirebaseUtil.getViewedRef()
                                        .child(initialHolder.mMessage.getKey())
                                        .addValueEventListener(initialHolder.mViewedListener);

                                // Like reaction
                                if (initialHolder.mLikeListener != null) {
                                    FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey())
                                            .removeEventListener(initialHolder.mLikeListener);
                                }
                                initialHolder.mLikeListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The like count is the number of user-id children. The
                                        // current user's like status depends only on whether their
                                        // own id is among them.
                                        initialHolder.setNumLikes(dataSnapshot.getChildrenCount());
                                        if (dataSnapshot.hasChild(currentUserId)) {
                                            initialHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED,
                                                    LenaliApplication.getInstance());
                                        } else {
                                            initialHolder.setLikeStatus(
                                                    LenaMessageViewHolder.LikeStatus.NOT_LIKED,
                                                    LenaliApplication.getInstance());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                };
                                FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey())
                                        .addValueEventListener(initialHolder.mLikeListener);

                                // Comment reaction
                                if (initialHolder.mCommentListener != null) {
                                    FirebaseUtil.getCommentsRef().child(initialHolder.mMessage.getKey())
                                            .removeEventListener(initialHolder.mCommentListener);
                                }
                                viewHolder.mCommentListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The comment count is the number of children under the
                                        // message's comments node.
                                        viewHolder.setNumComments(dataSnapshot.getChildrenCount());
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                };
                                FirebaseUtil.getCommentsRef()
                                        .child(initialHolder.mMessage.getKey())
                                        .addValueEventListener(initialHolder.mCommentListener);

                                // Share reaction
                                if (initialHolder.mShareListener != null) {
                                    FirebaseUtil.getSharesRef().child(initialHolder.mMessage.getKey())
                                            .removeEventListener(initialHolder.mShareListener);
                                }
                                initialHolder.mShareListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        initialHolder.setNumShares(dataSnapshot.getChildrenCount());

                                        if (viewHolder.mItemView != null)
                                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        if (viewHolder.mItemView != null)
                                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }
                                };
                                FirebaseUtil.getSharesRef()
                                        .child(initialHolder.mMessage.getKey())
                                        .addValueEventListener(initialHolder.mShareListener);
                            } else {
                                // Without a message key no counters can be loaded, so the view is
                                // released straight away.
                                if (viewHolder.mItemView != null)
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                            }

                        } else {
                            if (viewHolder.mItemView != null)
                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                    } else {
                        if (viewHolder.mItemView != null)
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                } else {
                    if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (viewHolder.mItemView != null)
                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
            }
        };
        // The uid was already checked before returning at the validation step, so this
        // subscription is always made.
        if (viewHolder.mMessage.getUid() != null) {
            FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid())
                    .addValueEventListener(viewHolder.mLenaPersonListener);
        }
        // The click listener is attached synchronously and does not wait for author data.
        viewHolder.setMessageClickListener(mListener);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void removePosition(int position) {
        super.removePosition(position);
    }

    /**
     * Releases each listener the holder registered, using the paths its current fields still
     * describe. It then nulls those fields so that the detach checks in the next onSetupView are
     * skipped.
     */
    @Override
    public void onViewRecycled(LenaMessageViewHolder holder) {
        super.onViewRecycled(holder);

        // Teardown any outstanding listeners
        if (holder.mMessageListener != null && holder.mModelKey != null) {
            FirebaseUtil.getPostsRef()
                    .child(holder.mModelKey)
                    .removeEventListener(holder.mMessageListener);
        }
        if (holder.mLenaPersonListener != null && holder.mMessage != null
                && holder.mMessage.getUid() != null) {
            FirebaseUtil.getPeopleRef()
                    .child(holder.mMessage.getUid())
                    .removeEventListener(holder.mLenaPersonListener);
        }
        if (holder.mLikeListener != null && holder.mMessage != null
                && holder.mMessage.getUid() != null) {
            FirebaseUtil.getLikesRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mLikeListener);
        }
        if (holder.mCommentListener != null && holder.mMessage != null
                && holder.mMessage.getUid() != null) {
            FirebaseUtil.getCommentsRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mCommentListener);
        }
        if (holder.mViewedListener != null && holder.mMessage != null
                && holder.mMessage.getUid() != null) {
            FirebaseUtil.getViewedRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mViewedListener);
        }
        if (holder.mShareListener != null && holder.mMessage != null
                && holder.mMessage.getUid() != null) {
            FirebaseUtil.getSharesRef()
                    .child(holder.mMessage.getKey())
                    .removeEventListener(holder.mShareListener);
        }
        if (FirebaseUtil.getCurrentUserId() != null && holder.mFollowingListener != null
                && holder.mLenaPerson != null
                && holder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getUsersRef()
                    .child(FirebaseUtil.getCurrentUserId())
                    .child("following")
                    .child(holder.mLenaPerson.getUid())
                    .removeEventListener(holder.mFollowingListener);
        }
        // Follower and following listeners are detached through the references the holder keeps
        // for them.
        if (holder.mFollowersRef != null && holder.mFollowersListener != null) {
            holder.mFollowersRef.removeEventListener(holder.mFollowersListener);
        }
        if (holder.mFollowingsRef != null && holder.mFollowingsListener != null) {
            holder.mFollowingsRef.removeEventListener(holder.mFollowingsListener);
        }
        // The player button the holder shares with the adapter is torn down together with the row.
        if (holder.mLenaPlayerFab != null) {
            holder.mLenaPlayerFab.teardown();
        }
        // Erase data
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
}
