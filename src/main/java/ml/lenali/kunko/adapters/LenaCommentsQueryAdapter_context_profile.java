/*
 * Binds comment rows in a RecyclerView driven by a Firebase query, and shows the message each
 * comment points to (its context) inline above it. onSetupView first resets a possibly recycled
 * row to a neutral white state with the context block hidden. It then attaches a chain of Realtime
 * Database value listeners: the author profile comes first, and only when that arrives are the
 * context message, its author, and the follow, viewed, like, comment and share listeners attached.
 * Each listener is stored on the view holder, and one already stored for the same path is detached
 * before a new one is attached. onViewRecycled removes the two context listeners this class adds
 * before handing off to the parent. The row is flagged with transient state while loads are
 * pending, and that flag is cleared by the share counter, the context author callback,
 * cancellations and the branches that stop early.
 */
package ml.lenali.kunko.adapters;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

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
 * Comment list adapter built on the message adapter: it adds an inline context block for each
 * comment, hides the comment controls and turns the share icon into a reply icon.
 */
public class LenaCommentsQueryAdapter_context_profile
        extends LenaMessagesQueryAdapter {

    private final String TAG = "LenaCommentQueryAdapter";

    /**
     * Supplies mContextKey, the child of the comments node under which context messages are looked
     * up. The key is read on every bind and every recycle rather than copied, so a later change to
     * it affects later lookups.
     */
    private LenaMessagesListViewHolder mLenaMessagesListViewHolder;


    /**
     * Keeps the list holder for context lookups; everything else about the query comes from the
     * options passed to the parent.
     */
    public LenaCommentsQueryAdapter_context_profile(FirebaseRecyclerOptions<LenaMessage> options,
                                                    LenaMessagesListViewHolder lenaMessagesListViewHolder) {
        super(options, null);
        mLenaMessagesListViewHolder = lenaMessagesListViewHolder;
    }

    // override bind view
    @Override
    protected void onSetupView(final LenaMessageViewHolder viewHolder, int position, final LenaMessage mMessage) {
        // Runs on every bind, including binds of recycled holders, so all per-row state is reset
        // before new data arrives. If the message still lacks a key or an author uid after the key
        // fallback below, the row is not drawn and removePosition is called for this position
        // instead.
        viewHolder.setupUI();

        // The context sections stay hidden until the context author callback reveals them; a
        // recycled row would otherwise keep the visibility left by its previous comment.
        if(viewHolder.mContextAudioLayout != null)
            viewHolder.mContextAudioLayout.setVisibility(View.GONE);
        if(viewHolder.mContextTextLayout != null)
            viewHolder.mContextTextLayout.setVisibility(View.GONE);
        if(viewHolder.mContextDivider != null)
            viewHolder.mContextDivider.setVisibility(View.GONE);
        if(viewHolder.mContextCardView != null)
            viewHolder.mContextCardView.setVisibility(View.GONE);

        // Bind Message Friendly Object to the ViewHolder
        viewHolder.mMessage = mMessage;


        // Copies the adapter's player references into the holder before any audio for this row is
        // set up.
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        // to be able to animate the menu
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // in case key is null
        if (viewHolder.mMessage.getKey() == null) {
            // An object read from a snapshot may carry no key, so the database key of the query
            // item at this position is used instead.
            viewHolder.mMessage.setKey(getRef(position).getKey());
        }



        // make sure message has a key and an author
        if (viewHolder.mMessage.getKey() != null &&
                viewHolder.mMessage.getUid() != null) {

            // Reached only when both the key and the author uid exist. Message audio and text are
            // drawn at once from the bound object, while the author data arrives later from the
            // people listener.
            viewHolder.setAudio();
            viewHolder.setText();

            // restart lists + authors
            // restart detail + audio + image
            viewHolder.mLenaPerson = null;
            // Clears the author icon, detail and audio so values from the previous binding don't
            // stay visible while the new profile loads.
            viewHolder.setIcon(null);
            viewHolder.setAuthorDetail(null, null);
            viewHolder.setAuthorAudio(null, null, null);
            // restart everything about audio play icon
            viewHolder.hideAuthorAudioIcon();

            // restart date
            viewHolder.setTimestamp();

            // restart context viewHolder
            viewHolder.mLenaContextPerson = null;
            // Resets the context header in the same way, because the context author callback fills
            // these same views.
            viewHolder.setContextIcon(null);
            viewHolder.setContextAuthorDetail(null, null);
            viewHolder.setContextAuthorAudio(null, null, null);

            // restart everything about audio play icon
            viewHolder.hideContextAuthorAudioIcon();

            // restart date

            viewHolder.setContextTimestamp();

            // restart background color in context
            if (viewHolder.mContextBackgroundLayout != null)
                viewHolder.mContextBackgroundLayout.setBackgroundColor(
                        ContextCompat.getColor(viewHolder.mContextBackgroundLayout.getContext(), R.color.white));

            // The context author callback tints these views colorPrimary and colorG, so every bind
            // resets them to white first; a comment without a context therefore keeps the white
            // look.
            if (viewHolder.mContextCardView != null)
                viewHolder.mContextCardView.setCardBackgroundColor(ContextCompat.getColor(
                        viewHolder.mContextCardView.getContext(), R.color.white));
            if (viewHolder.mContextAuthorToolbar != null)
                viewHolder.mContextAuthorToolbar.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mContextAuthorToolbar.getContext(), R.color.white));
            if (viewHolder.mAudioLayout != null)
                viewHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mAudioLayout.getContext(), R.color.white));
            if (viewHolder.mPhotoLayout != null)
                viewHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mPhotoLayout.getContext(), R.color.white));
            if (viewHolder.mLenaTubeLayout != null)
                viewHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mLenaTubeLayout.getContext(), R.color.white));
            if (viewHolder.mButtonLayout != null)
                viewHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mButtonLayout.getContext(), R.color.white));
            if (viewHolder.mTextLayout != null)
                viewHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor(
                        viewHolder.mTextLayout.getContext(), R.color.white));

            // to continue the declaration of the person
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(), null);

            // The placeholder person above carries only the uid, and the profile callback compares
            // the loaded uid with it. Storing the holder as the item view's tag lets callbacks
            // read the holder back from the view.
            if (viewHolder.mItemView != null)
                viewHolder.mItemView.setTag(viewHolder);

            // Marks the row as having transient state while database loads are pending;
            // RecyclerView by default does not recycle a view in that state. Later callbacks set
            // it back to false.
            if (viewHolder.mItemView != null)
                ViewCompat.setHasTransientState(viewHolder.mItemView, true);

            // Author profile listener for people/<author uid>. It stays attached, so it runs again
            // whenever the profile changes, and each run rebuilds the context, follow and counter
            // listeners after detaching the stored ones.
            viewHolder.mLenaPersonListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Without an item view there is no tag from which to recover the holder, so
                    // nothing is drawn and the transient flag stays as it is.
                    if (viewHolder.mItemView == null)
                        return;
                    // Reads back the holder stored as the tag at bind time.
                    LenaMessageViewHolder initialHolder = (LenaMessageViewHolder)
                            viewHolder.mItemView.getTag();

                    // get author's information if not exist or different
                    if (dataSnapshot.exists()) {
                        // Deserializes the profile. The match below needs the stored record to
                        // carry its own uid field, because a null uid sends the row to the else
                        // branch.
                        LenaPerson lenaPerson =
                                dataSnapshot.getValue(LenaPerson.class);
                        // Applies the profile only when its uid equals the placeholder's uid,
                        // ignoring case. Example: a row bound to uid abc accepts a record whose
                        // uid is ABC, but if the holder was rebound to another author the record
                        // is ignored and only the transient flag is cleared.
                        if (initialHolder != null && initialHolder.mLenaPerson != null &&
                                initialHolder.mLenaPerson.getUid() != null &&
                                lenaPerson != null && lenaPerson.getUid() != null &&
                                lenaPerson.getUid().equalsIgnoreCase(initialHolder.mLenaPerson.getUid())) {
                            // Replaces the placeholder with the full profile; the follow path and
                            // the share click read it later.
                            initialHolder.mLenaPerson = lenaPerson;
                            // init Context
                            if(initialHolder.mMessage.getContext() != null){
                                // Context messages live under comments/<mContextKey>/<context id>.
                                // The listener already stored for that path is removed first, so
                                // repeated profile updates don't stack listeners on it.
                                detach(FirebaseUtil.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey)
                                        .child(initialHolder.mMessage.getContext()), initialHolder.mContextMessageListener);
                                // Context Message
                                initialHolder.mContextMessageListener = new ValueEventListener() {
                                    // Context message listener; on each change it moves the
                                    // context author listener to the author of the current context
                                    // message.
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Detaches the author listener of the previous context
                                        // message, using that message's uid before the field is
                                        // overwritten below.
                                        if (initialHolder.mContextMessage != null &&
                                                initialHolder.mContextMessage.getUid() != null)
                                            detach(FirebaseUtil.getPeopleRef().child(initialHolder.mContextMessage.getUid()),
                                                    initialHolder.mLenaContextPersonListener);
                                        // A missing context message attaches no author listener,
                                        // so the context sections stay hidden.
                                        if(dataSnapshot.exists()) {
                                            initialHolder.mContextMessage =
                                                    dataSnapshot.getValue(LenaMessage.class);

                                            // Context author listener, attached to people/<uid of
                                            // the context message> only when that uid is non-null.
                                            // Its callback fills in the context header and then
                                            // reveals and tints the context block.
                                            viewHolder.mLenaContextPersonListener = new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    // get author's information
                                                    if (dataSnapshot.exists()) {
                                                        // Unlike the main author path, no uid match is
                                                        // checked here; the record read is used as it is.
                                                        initialHolder.mLenaContextPerson =
                                                                dataSnapshot.getValue(LenaPerson.class);

                                                        // Name rule: a non-null name is shown if it is
                                                        // non-empty or has no recorded audio; otherwise the
                                                        // placeholder string is used. Example: an empty name
                                                        // with an audio uri gives the placeholder, an empty
                                                        // name without one gives the empty string, and a
                                                        // null name always gives the placeholder.
                                                        String name = initialHolder.mLenaContextPerson.getName() != null &&
                                                                (!TextUtils.isEmpty(initialHolder.mLenaContextPerson.getName()) ||
                                                                initialHolder.mLenaContextPerson.getNameAudioStorageUri() == null)
                                                                ? initialHolder.mLenaContextPerson.getName()
                                                                : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                                        // Profession follows the same rule as the name.
                                                        String profession = initialHolder.mLenaContextPerson.getProfession() != null &&
                                                                (!TextUtils.isEmpty(initialHolder.mLenaContextPerson.getProfession()) ||
                                                                initialHolder.mLenaContextPerson.getProfessionAudioStorageUri() == null)
                                                                ? initialHolder.mLenaContextPerson.getProfession()
                                                                : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                                        String city;
                                                        // City uses the same test, but when the test fails
                                                        // the city stays null instead of taking the
                                                        // placeholder text, so no city text reaches the
                                                        // detail setter.
                                                        if (initialHolder.mLenaContextPerson.getCity() != null &&
                                                                (!TextUtils.isEmpty(initialHolder.mLenaContextPerson.getCity()) ||
                                                                initialHolder.mLenaContextPerson.getCityAudioStorageUri() == null)) {
                                                            city = initialHolder.mLenaContextPerson.getCity();
                                                        } else {
                                                            ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                                            city = null;
                                                        }

                                                        // Fills the context header from the loaded profile,
                                                        // in the same order that the main author header uses
                                                        // further down.
                                                        initialHolder.setContextAuthorName(name);
                                                        initialHolder.setContextAuthorDetail(city, profession);
                                                        // icons
                                                        initialHolder.setContextIcon(initialHolder.mLenaContextPerson.getThumbnailUrl());
                                                        // audio
                                                        initialHolder.setContextAuthorAudio(initialHolder.mLenaContextPerson.getNameAudioUrl(),
                                                                initialHolder.mLenaContextPerson.getProfessionAudioUrl(),
                                                                initialHolder.mLenaContextPerson.getCityAudioUrl());

                                                        // set date
                                                        initialHolder.setContextTimestamp();


                                                        // complete the display
                                                        if (initialHolder.mContextAudioLayout != null)
                                                            initialHolder.mContextAudioLayout.setVisibility(View.VISIBLE);
                                                        // Reveals the context block that onSetupView hid at
                                                        // the start of the bind.
                                                        if (initialHolder.mContextTextLayout != null)
                                                            initialHolder.mContextTextLayout.setVisibility(View.VISIBLE);
                                                        if (initialHolder.mContextDivider != null)
                                                            initialHolder.mContextDivider.setVisibility(View.VISIBLE);
                                                        if (initialHolder.mContextCardView != null)
                                                            initialHolder.mContextCardView.setVisibility(View.VISIBLE);
                                                        // restart background color in context
                                                        if (initialHolder.mContextBackgroundLayout != null)
                                                            initialHolder.mContextBackgroundLayout.setBackgroundColor(
                                                                    ContextCompat.getColor(
                                                                            initialHolder.mContextBackgroundLayout.getContext(),
                                                                            R.color.colorPrimary));
                                                        // The card, its toolbar and the message sections
                                                        // take colorG while the surrounding layout takes
                                                        // colorPrimary; onSetupView resets all of them to
                                                        // white on the next bind.
                                                        if (initialHolder.mContextCardView != null)
                                                            initialHolder.mContextCardView.setCardBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mContextCardView.getContext(), R.color.colorG));
                                                        if (initialHolder.mContextAuthorToolbar != null)
                                                            initialHolder.mContextAuthorToolbar.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mContextAuthorToolbar.getContext(), R.color.colorG));
                                                        if (initialHolder.mAudioLayout != null)
                                                            initialHolder.mAudioLayout.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mAudioLayout.getContext(), R.color.colorG));
                                                        if (initialHolder.mPhotoLayout != null)
                                                            initialHolder.mPhotoLayout.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mPhotoLayout.getContext(), R.color.colorG));
                                                        if (initialHolder.mLenaTubeLayout != null)
                                                            initialHolder.mLenaTubeLayout.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mLenaTubeLayout.getContext(), R.color.colorG));
                                                        if (initialHolder.mButtonLayout != null)
                                                            initialHolder.mButtonLayout.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mButtonLayout.getContext(), R.color.colorG));
                                                        if (initialHolder.mTextLayout != null)
                                                            initialHolder.mTextLayout.setBackgroundColor(ContextCompat.getColor(
                                                                    initialHolder.mTextLayout.getContext(), R.color.colorG));

                                                        // The content setters for the context block run only
                                                        // after its sections are visible and tinted.
                                                        initialHolder.setAudioInContext();
                                                        initialHolder.setContextAudio();
                                                        initialHolder.setPhotoInContext();
                                                        initialHolder.setLenaTubeVideoInContext();
                                                        initialHolder.setTextInContext();
                                                        initialHolder.setContextText();
                                                        // set share link
                                                        if (viewHolder.mShareIcon != null) {
                                                            // OnCLickListener
                                                            viewHolder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    // Sharing needs an adapter listener, a loaded author
                                                                    // and a bound message. It passes this row's author,
                                                                    // key and message, not those of the context message.
                                                                    // The click handler is set only once a context
                                                                    // author has loaded, so a comment without a context
                                                                    // gets no handler here.
                                                                    if(mListener != null &&
                                                                            viewHolder.mLenaPerson != null &&
                                                                            viewHolder.mMessage != null) {
                                                                        mListener.onMessageShare(viewHolder.mLenaPerson, viewHolder.mMessage.getKey(), viewHolder.mMessage);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                    // Cleared whether or not the context author exists,
                                                    // which ends the pending state for this path.
                                                    if (viewHolder.mItemView != null)
                                                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    // A failed context author read also ends the pending
                                                    // state.
                                                    if (viewHolder.mItemView != null)
                                                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                                }
                                            };
                                            // Message Uuid
                                            if (viewHolder.mContextMessage.getUid() != null)
                                                FirebaseUtil.getPeopleRef().child(initialHolder.mContextMessage.getUid())
                                                        .addValueEventListener(viewHolder.mLenaContextPersonListener);

                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // A failed context message read ends the pending state; a
                                        // context message that doesn't exist does not clear it
                                        // here.
                                        if (viewHolder.mItemView != null)
                                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                    }
                                };

                                // Attached after the listener is built, so the first callback,
                                // which carries the current data, finds the field already set.
                                FirebaseUtil.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey)
                                        .child(initialHolder.mMessage.getContext())
                                        .addValueEventListener(initialHolder.mContextMessageListener);
                            }



                            // The main author header uses the same name and profession rules as
                            // the context author.
                            String name = initialHolder.mLenaPerson.getName() != null &&
                                    (!TextUtils.isEmpty(initialHolder.mLenaPerson.getName()) ||
                                    initialHolder.mLenaPerson.getNameAudioStorageUri() == null)
                                    ? initialHolder.mLenaPerson.getName()
                                    : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                            String profession = initialHolder.mLenaPerson.getProfession() != null &&
                                    (!TextUtils.isEmpty(initialHolder.mLenaPerson.getProfession()) ||
                                    initialHolder.mLenaPerson.getProfessionAudioStorageUri() == null)
                                    ? initialHolder.mLenaPerson.getProfession()
                                    : ResourceUtils.getString(R.string.text_not_provided_then_voice);
                            String city;
                            // As for the context author, the city stays null when the test fails.
                            if (initialHolder.mLenaPerson.getCity() != null &&
                                    (!TextUtils.isEmpty(initialHolder.mLenaPerson.getCity()) ||
                                    initialHolder.mLenaPerson.getCityAudioStorageUri() == null)) {
                                city = initialHolder.mLenaPerson.getCity();
                            } else {
                                ResourceUtils.getString(R.string.text_not_provided_then_voice);
                                city = null;
                            }

                            // Fills the author header from the matched profile.
                            initialHolder.setAuthorName(name);
                            initialHolder.setAuthorDetail(city, profession);
                            // icons
                            initialHolder.setIcon(initialHolder.mLenaPerson.getThumbnailUrl());
                            // audio
                            initialHolder.setAuthorAudio(initialHolder.mLenaPerson.getNameAudioUrl(),
                                    initialHolder.mLenaPerson.getProfessionAudioUrl(),
                                    initialHolder.mLenaPerson.getCityAudioUrl());
                            // Photo, video and version are drawn only here, after the author
                            // loads; audio and text were also drawn at bind time and are drawn
                            // again.
                            initialHolder.setAudio();
                            initialHolder.setPhoto();
                            initialHolder.setLenaTubeVideo();
                            initialHolder.setVersion();
                            initialHolder.setText();

                            // get social infos

                            viewHolder.showSocialBar();

                            // follow icon
                            final String mCurrentUserId = FirebaseUtil.getCurrentUserId();
                            // Follow state, the viewed marker and the counters need a signed-in
                            // user; without one the row stops here and its transient flag is
                            // cleared.
                            if (mCurrentUserId != null) {
                                // The follow entry lives at users/<current uid>/following/<author
                                // uid>; the previous listener on that path is removed before the
                                // new one is attached.
                                detach(FirebaseUtil.getUsersRef().child(mCurrentUserId).child("following")
                                        .child(initialHolder.mLenaPerson.getUid()), initialHolder.mFollowingListener);
                                initialHolder.mFollowingListener = new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Acts only when the toolbar menu contains the follow
                                        // action, since the menu may not be inflated.
                                        if (initialHolder.mAuthorToolbar != null &&
                                                initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow) != null) {

                                            MenuItem item = initialHolder.mAuthorToolbar.getMenu().findItem(R.id.action_follow);
                                            // An entry under following means the author is already
                                            // followed: the item gets the done icon and is hidden.
                                            // Otherwise it gets the add-person icon and stays
                                            // visible.
                                            if (dataSnapshot.exists()) {
                                                item.setIcon(R.drawable.ic_done_24dp);
                                                item.setVisible(false);
                                            } else {
                                                item.setIcon(R.drawable.ic_person_add_black_24dp);
                                                item.setVisible(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                };
                                // Registered on the same path that was detached above.
                                FirebaseUtil.getUsersRef().child(mCurrentUserId).child("following")
                                        .child(initialHolder.mLenaPerson.getUid())
                                        .addValueEventListener(initialHolder.mFollowingListener);

                                // message
                                if (initialHolder.mMessage.getKey() != null) {
                                    // viewed
                                    FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey())
                                            .child(mCurrentUserId).setValue(true);
                                    // The write above marks the current user under
                                    // viewed/<key>/<uid>. Writing true again on each bind keeps
                                    // one entry per user, so the viewed count is the number of
                                    // distinct viewers.
                                    detach(FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey()),
                                            initialHolder.mViewedListener);
                                    initialHolder.mViewedListener = new ValueEventListener() {
                                        // The child count of viewed/<key> is the viewer count.
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // set number of viewed
                                            initialHolder.setNumViewed(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    };
                                    FirebaseUtil.getViewedRef().child(initialHolder.mMessage.getKey())
                                            .addValueEventListener(initialHolder.mViewedListener);

                                    // like
                                    detach(FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey()),
                                            initialHolder.mLikeListener);
                                    // The like count is the child count of likes/<key>. The like
                                    // status depends on whether the current user's uid is one of
                                    // those children.
                                    initialHolder.mLikeListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // set number of likes
                                            initialHolder.setNumLikes(dataSnapshot.getChildrenCount());
                                            // did I like this lenali (color)?
                                            if (dataSnapshot.hasChild(mCurrentUserId))
                                                initialHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED,
                                                        LenaliApplication.getInstance());
                                            else
                                                initialHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED,
                                                        LenaliApplication.getInstance());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };
                                    // Registered on the likes path that was detached above.
                                    FirebaseUtil.getLikesRef().child(initialHolder.mMessage.getKey())
                                            .addValueEventListener(initialHolder.mLikeListener);
                                    // comments
                                    detach(FirebaseUtil.getCommentsRef().child(initialHolder.mMessage.getKey()),
                                            initialHolder.mCommentListener);
                                    // Counts the children of comments/<message key>.
                                    viewHolder.mCommentListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // set number of comments
                                            viewHolder.setNumComments(dataSnapshot.getChildrenCount());
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    };
                                    // Registered on the comments path that was detached above.
                                    FirebaseUtil.getCommentsRef().child(initialHolder.mMessage.getKey())
                                            .addValueEventListener(initialHolder.mCommentListener);

                                    // shares
                                    detach(FirebaseUtil.getSharesRef().child(initialHolder.mMessage.getKey()),
                                            initialHolder.mShareListener);
                                    // Share counter. Among the counters, only its callbacks clear
                                    // the transient flag, so the row's pending state on this path
                                    // ends when share data arrives.
                                    initialHolder.mShareListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // set number of shares
                                            initialHolder.setNumShares(dataSnapshot.getChildrenCount());

                                            // Clears the flag on every share update, not only the
                                            // first.
                                            if (viewHolder.mItemView != null)
                                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            // A failed share read also ends the pending state.
                                            if (viewHolder.mItemView != null)
                                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                        }
                                    };
                                    // Registered on the shares path that was detached above.
                                    FirebaseUtil.getSharesRef().child(initialHolder.mMessage.getKey())
                                            .addValueEventListener(initialHolder.mShareListener);

                                } else
                                if (viewHolder.mItemView != null)
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);

                            } else
                            if (viewHolder.mItemView != null)
                                ViewCompat.setHasTransientState(viewHolder.mItemView, false);

                        } else
                        if (viewHolder.mItemView != null)
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    } else if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed profile read ends the pending state; the rest of the row stays in
                    // its reset state.
                    if (viewHolder.mItemView != null)
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                }
            };
            // Starts the listener chain. The enclosing check already requires a non-null uid, so
            // this attach runs on every valid bind.
            if (viewHolder.mMessage.getUid() != null)
                FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid())
                        .addValueEventListener(viewHolder.mLenaPersonListener);

            // dont need comment icon
            if (viewHolder.mCommentIcon != null)
                viewHolder.mCommentIcon.setVisibility(View.GONE);
            // Comment rows show no comment icon, audio comment icon or comment count.
            if (viewHolder.mAudioCommentIcon != null)
                viewHolder.mAudioCommentIcon.setVisibility(View.GONE);
            if (viewHolder.mNumCommentsText != null)
                viewHolder.mNumCommentsText.setVisibility(View.GONE);

            // reply a comment with audio
            if (viewHolder.mShareIcon != null) {
                // The share icon shows a reply image; a click on it still goes to onMessageShare
                // once the context author callback has set its handler.
                viewHolder.mShareIcon.setImageResource(R.drawable.ic_reply_black_48dp);
            }


            // Message click handling is set to the adapter's listener on every valid bind.
            viewHolder.setMessageClickListener(mListener);

        }
        else
            removePosition(position);
    }

    /**
     * Removes the context message listener and the context author listener that this subclass
     * adds, then lets the parent clean up. Both paths are rebuilt from the holder's current
     * message and context message, so they must still match the values that were used when
     * attaching.
     */
    @Override
    public void onViewRecycled(LenaMessageViewHolder holder) {
        // Needs the list holder for the parent key and a context id on the bound message;
        // otherwise the context message listener is left in place.
        if(holder.mContextMessageListener != null && mLenaMessagesListViewHolder != null &&
                holder.mMessage.getContext() != null) {
            FirebaseUtil.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey)
                    .child(holder.mMessage.getContext())
                    .removeEventListener(holder.mContextMessageListener);
            // Clearing the field means a later detach on the next bind finds nothing to remove.
            holder.mContextMessageListener = null;
        }
        // Uses the stored context message's uid, the same one the listener was attached under.
        if (holder.mLenaContextPersonListener != null && holder.mContextMessage != null &&
                holder.mContextMessage.getUid() != null) {
            FirebaseUtil.getPeopleRef().child(holder.mContextMessage.getUid())
                    .removeEventListener(holder.mLenaContextPersonListener);
            holder.mLenaContextPersonListener = null;
        }
        // The parent's cleanup runs last, after the context listeners are gone.
        super.onViewRecycled(holder);
    }

    /**
     * Removes a listener from the given path, doing nothing when the listener is null, as it is on
     * a holder's first bind. It is called before each attach in onSetupView.
     */
    private static void detach(DatabaseReference ref, ValueEventListener listener) {
        if (listener != null)
            ref.removeEventListener(listener);
    }
}
