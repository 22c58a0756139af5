/*
 * Binds one chat's messages from Firebase: onSetupView fills each row in a fixed order, with
 * ownership styling first, then the day separator, then media and text, then live listeners. Four
 * value listeners are stored on the view holder and registered for the author profile, viewed
 * marks, likes and comments, keyed by the message's author uid or key. Binding also writes the
 * current user's viewed mark for the message, which in turn feeds the viewed counter. The
 * separator decision reads the previous adapter item, so it depends on the order in which
 * FirebaseUI delivers the list.
 */
package ml.lenali.kunko.adapters;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.LenaliUtils;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Shows the messages of one chat. Own messages sit at the end in the primary colour, with the
 * share icon acting as delete. Comments, likes and author are hidden, and a date separator marks
 * the first row of each day.
 */
public class LenaChatQueryAdapter extends LenaMessagesQueryAdapter {

    private final String TAG = "LenaChatQueryAdapter";
    /**
     * Set in the constructor; while it is null no separator is shown. A row shows its day's label
     * when the message above it is from another day.
     */
    protected List<String> mTimestampList;
    /**
     * The chat the messages belong to; when it is null, the own-message share icon gets no delete
     * handler.
     */
    protected String mChatKey;

    /**
     * The parent receives null as its second argument. The timestamp list is created here, so
     * separators are enabled for this adapter.
     */
    public LenaChatQueryAdapter(FirebaseRecyclerOptions<LenaMessage> options, String chatKey) {
        super(options, null);
        mChatKey = chatKey;
        mTimestampList = new ArrayList<>();
    }


    /**
     * Whether the message above the given position was sent on the same day as calendar, so that
     * the day's separator already stands above this row.
     */
    private boolean isSameDayAsPrevious(int position, Calendar calendar) {
        // Position 0 has no previous row, and a previous timestamp that is not a Long cannot be
        // compared, so both return false and the current row shows its separator. Example: rows 3
        // and 4 stamped 08:00 and 10:00 on the same day give true for position 4, which hides its
        // separator.
        Object previousTimestamp = position == 0 ? null : ((LenaMessage) getItem(position - 1)).getTimestamp();
        if (!(previousTimestamp instanceof Long)) {
            return false;
        }
        Calendar previous = Calendar.getInstance();
        previous.setTimeInMillis((Long) previousTimestamp);
        return LenaliUtils.isSameDay(previous, calendar);
    }

    @Override
    protected int getModelLayout(int position){
        // Every chat row uses chat_item, which is also recorded in mModelLayout.
        mModelLayout = R.layout.chat_item;
        return mModelLayout;
    }

    @Override
    protected void onSetupView(final LenaMessageViewHolder viewHolder, int position, LenaMessage message){

        // The holder is prepared before the message is attached. Both players come from the
        // adapter, so every row shares the same two instances.
        viewHolder.setupUI();
        viewHolder.mMessage = message;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // A message without a stored key takes the key of its database reference at this position.
        if(viewHolder.mMessage.getKey() == null){
            viewHolder.mMessage.setKey(getRef(position).getKey());
        }

        // If the reference has no key either, the node is deleted with any exception ignored, and
        // binding stops before any content or listener is set.
        if(viewHolder.mMessage.getKey() == null){ //Avoid a null key
            try{
                getRef(position).removeValue();
            } catch (Exception e) {

            }
            return;
        }

        // Ownership styling runs only when the message has an author uid, a user is signed in and
        // the card view exists; otherwise the card's gravity and colour are left as they were.
        if(viewHolder.mMessage.getUid() != null){
            if(FirebaseUtil.getCurrentUserId() != null){
                if(viewHolder.mTopCardView != null){
                    // The new layout params copy the card's width and height, so only the gravity
                    // changes; they are applied after either branch. The uid comparison ignores
                    // case.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewHolder.mTopCardView.getLayoutParams().width, viewHolder.mTopCardView.getLayoutParams().height);
                    if(FirebaseUtil.getCurrentUserId().equalsIgnoreCase(viewHolder.mMessage.getUid())){ //Own message
                        lp.gravity = Gravity.END;
                        viewHolder.mTopCardView.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(viewHolder.mTopCardView.getContext(), R.color.colorPrimary)));
                        if(viewHolder.mShareIcon != null) {
                            viewHolder.mShareIcon.setVisibility(View.VISIBLE);
                            if(mChatKey != null){ //Deal with message deletion from chat
                                viewHolder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The conditions are checked again at click time because
                                        // the holder may have been rebound in the meantime. The
                                        // deletion targets whichever message the holder shows when
                                        // tapped, and it needs the main activity to exist.
                                        if (mChatKey != null
                                                && viewHolder.mMessage != null
                                                && viewHolder.mMessage.getKey() != null
                                                && LenaliActivity.isInstantiated()) {
                                            LenaliActivity.getInstance().onChatMessageDelete(mChatKey, viewHolder.mMessage.getKey());
                                        }
                                    }

                                });
                            }
                        }

                    } else { //Somebody else's message
                        // Other people's messages sit at the start on white with the share icon
                        // gone, so a delete handler left from an earlier bind cannot be reached.
                        lp.gravity = Gravity.START;
                        viewHolder.mTopCardView.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(viewHolder.mTopCardView.getContext(), R.color.white)));
                        if(viewHolder.mShareIcon != null) {
                            viewHolder.mShareIcon.setVisibility(View.GONE);
                        }
                    }

                    viewHolder.mTopCardView.setLayoutParams(lp);
                }
            }
        }

        //Timestamp separator line
        if(viewHolder.mMessage.getTimestamp() == null) {
            // A message without a timestamp shows no separator.
            if (viewHolder.mSeparatorLayout != null) {
                viewHolder.mSeparatorLayout.setVisibility(View.GONE);
            }
        } else {
            try {
                Calendar calendar = Calendar.getInstance();
                // A timestamp that is not a Long throws ClassCastException here, and the catch
                // below turns that into a hidden separator.
                calendar.setTimeInMillis((Long) viewHolder.mMessage.getTimestamp());

                // Messages from today are labelled with the today string, and other days use the
                // pattern from history_chat_date_format. In both branches the label shows only
                // when the previous row falls on another day.
                if(LenaliUtils.isToday(calendar)){
                    // Without a separator layout or its context, the separator's visibility is
                    // left unchanged.
                    if (viewHolder.mSeparatorLayout != null && viewHolder.mSeparatorLayout.getContext() != null) {
                        String sep = viewHolder.mSeparatorLayout.getContext().getResources().getString(R.string.today);
                        if(mTimestampList != null) {
                            // Example: for rows at 09:00 and 09:30 today, the 09:00 row shows the
                            // label and the 09:30 row hides it.
                            if (isSameDayAsPrevious(position, calendar)) {
                                viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                            } else {
                                if (viewHolder.mSeparatorText != null) {
                                    viewHolder.mSeparatorText.setText(sep);
                                }
                                viewHolder.mSeparatorLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        }
                    }
                } else if (viewHolder.mSeparatorLayout != null && viewHolder.mSeparatorLayout.getContext() != null) {
                    // A new formatter is built on every bind from the pattern held in resources.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(viewHolder.mSeparatorLayout.getContext().getResources().getString(R.string.history_chat_date_format, Locale.getDefault()));
                    String sep = dateFormat.format(calendar.getTime());
                    if(mTimestampList != null) {
                        if (isSameDayAsPrevious(position, calendar)) {
                            viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                        } else {
                            if (viewHolder.mSeparatorText != null) {
                                viewHolder.mSeparatorText.setText(sep);
                            }
                            viewHolder.mSeparatorLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // Any failure while building the label hides the separator, rather than keeping
                // the visibility from an earlier bind.
                if (viewHolder.mSeparatorLayout != null) {
                    viewHolder.mSeparatorLayout.setVisibility(View.GONE);
                }
            }
        }

        // These content setters run only after a usable key has been found above.
        viewHolder.setAudio();
        viewHolder.setPhoto();
        viewHolder.setLenaTubeVideo();
        viewHolder.setText();
        viewHolder.setTimestamp();

        // Stored on the holder. It fires for each change of the author's profile node and fills in
        // the name, city and profession, icon and audio. It clears the name, icon and audio when
        // the profile is missing or the read is cancelled.
        viewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                viewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                if (viewHolder.mLenaPerson != null) {
                    viewHolder.setAuthorName(viewHolder.mLenaPerson.getName());
                    viewHolder.setAuthorDetail(viewHolder.mLenaPerson.getCity(), viewHolder.mLenaPerson.getProfession());
                    viewHolder.setIcon(viewHolder.mLenaPerson.getThumbnailUrl());
                    viewHolder.setAuthorAudio(viewHolder.mLenaPerson.getNameAudioUrl(), viewHolder.mLenaPerson.getProfessionAudioUrl(), viewHolder.mLenaPerson.getCityAudioUrl());
                    //Do not allow pressing like icon
                    viewHolder.mLikeIcon.setVisibility(View.GONE);
                    // The like count is hidden together with the like icon each time the profile
                    // arrives.
                    viewHolder.mNumLikesText.setVisibility(View.GONE);
                    if (viewHolder.mLenaPerson.getUid() != null && FirebaseUtil.getCurrentUserId() != null){ //Own post
                        if (FirebaseUtil.getCurrentUserId().equalsIgnoreCase(viewHolder.mLenaPerson.getUid())) {
                        }
                    }
                } else {
                    viewHolder.setAuthorName(null);
                    viewHolder.setIcon(null);
                    viewHolder.setAuthorAudio(null, null, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                viewHolder.setAuthorName(null);
                viewHolder.setIcon(null);
                viewHolder.setAuthorAudio(null, null, null);
            }
        };

        if(viewHolder.mMessage.getUid() != null) {
            // Registered only when the message has an author uid.
            FirebaseUtil.getPeopleRef().child(viewHolder.mMessage.getUid()).addValueEventListener(viewHolder.mLenaPersonListener);
        }

        viewHolder.mViewedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The number of users who viewed the message picks the icon: 0 gives a forward
                // arrow, 1 a done mark, 2 or more an eye. Example: when the sender binds their own
                // message, one mark is written below, so the count becomes 1 and the done icon
                // shows.
                viewHolder.setNumViewed(dataSnapshot.getChildrenCount());
                if(dataSnapshot.getChildrenCount() == 0){
                    if(viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_arrow_forward_black_18dp);
                    }
                } else if(dataSnapshot.getChildrenCount() == 1){
                    if(viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_done_black_18dp);
                    }
                }
                // This test is kept separate from the chain above, but the three ranges do not
                // overlap, so exactly one icon is chosen per update.
                if(dataSnapshot.getChildrenCount() > 1){
                    if(viewHolder.mViewedIcon != null) {
                        viewHolder.mViewedIcon.setImageResource(R.drawable.ic_visibility_black_18dp);
                    }
                }
            }

            // A cancelled read leaves the count and icon as they were last set.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        if(viewHolder.mMessage.getKey() != null) {
            FirebaseUtil.getViewedRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mViewedListener);
        }

        final String currentUserUid = FirebaseUtil.getCurrentUserId();
        // Likes are tracked only for a signed-in user, because the liked state is tested by
        // looking for that user's uid as a child.
        if(currentUserUid != null){
            viewHolder.mLikeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    viewHolder.setNumLikes(dataSnapshot.getChildrenCount());
                    if(dataSnapshot.hasChild(currentUserUid)){
                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.LIKED, LenaliApplication.getInstance());
                    } else {
                        viewHolder.setLikeStatus(LenaMessageViewHolder.LikeStatus.NOT_LIKED, LenaliApplication.getInstance());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            if(viewHolder.mMessage.getKey() != null) {
                FirebaseUtil.getLikesRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mLikeListener);
            }
            if(viewHolder.mMessage.getKey() != null) {
                // Each bind marks the message as viewed by writing true under the current user's
                // uid. Repeated binds rewrite the same value, so each user adds at most one to the
                // viewed count.
                FirebaseUtil.getViewedRef().child(viewHolder.mMessage.getKey()).child(currentUserUid).setValue(true);
            }
        }

        // The comment count is still kept up to date, even though the comment controls are hidden
        // below.
        viewHolder.mCommentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                viewHolder.setNumComments(dataSnapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        if(viewHolder.mMessage.getKey() != null) {
            FirebaseUtil.getCommentsRef().child(viewHolder.mMessage.getKey()).addValueEventListener(viewHolder.mCommentListener);
        }

        if(viewHolder.mCommentIcon != null) {
            viewHolder.mCommentIcon.setVisibility(View.GONE); //Do not comment chat messages
        }
        if(viewHolder.mAudioCommentIcon != null) {
            viewHolder.mAudioCommentIcon.setVisibility(View.GONE); //Do not comment chat messages
        }

        if(viewHolder.mNumCommentsText != null) {
            viewHolder.mNumCommentsText.setVisibility(View.GONE); //Do not comment chat messages
        }

        if(viewHolder.mAuthorLayout != null) {
            viewHolder.mAuthorLayout.setVisibility(View.GONE); //Do not set author on chat messages
        }

        // The row click listener is the one given to the adapter through setListener.
        viewHolder.setMessageClickListener(mListener);
    }

}
