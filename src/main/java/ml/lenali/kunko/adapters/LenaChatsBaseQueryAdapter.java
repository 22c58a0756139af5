package ml.lenali.kunko.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.models.LenaChat;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/**
 * Binds chat rows. Each row loads the peer's profile, the follow state and the chat's last message
 * from Firebase with live listeners, and onViewRecycled detaches all three.
 */
public abstract  class LenaChatsBaseQueryAdapter<T, VH extends RecyclerView.ViewHolder> extends FirebasePaginationAdapter<LenaChat, LenaChatPersonViewHolder> {

    private final String TAG = "LChatsBaseQueryAdapter";

    public LenaChatsBaseQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaChat> options) {
        super(options);
    }

    @Override
    public LenaChatPersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getModelLayout(viewType), parent, false);
        return new LenaChatPersonViewHolder(view);
    }

    @Override
    protected int getModelLayout(int item) {
        // Every view type inflates the same chat_item layout, and the choice is also stored in
        // mModelLayout.
        mModelLayout = R.layout.chat_item;
        return mModelLayout;
    }

    @Override
    protected void onBindViewHolder(@NonNull final LenaChatPersonViewHolder viewHolder, int position, @NonNull LenaChat model) {
        // A negative position is ignored, so the row keeps whatever it showed before.
        if (position < 0) {
            return;
        }
        onSetupView(viewHolder, position, model);
    }

    protected void onSetupView(@NonNull final LenaChatPersonViewHolder viewHolder, final int position, @NonNull LenaChat model) {

        // set default values
        viewHolder.setupUI();

        viewHolder.mLenaChat = model;
        viewHolder.mLenaPlayer = mLenaPlayer;
        viewHolder.mLenaPlayerFab = mLenaPlayerFab;

        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // set viewholder key from snapshot key
        if(viewHolder.mLenaChat.getKey() == null) {
            viewHolder.mLenaChat.setKey(getRef(position).getKey());
        }

        // drop chats without key or peer
        if (viewHolder.mLenaChat.getKey() == null || viewHolder.mLenaChat.getPeerUid() == null) {
            removePosition(position);
            return;
        }

        // reset views before loading from firebase
        viewHolder.mLenaPerson = null;
        viewHolder.setIcon(null);
        viewHolder.setAuthorDetail(null, null);
        viewHolder.setAuthorAudio(null, null, null);
        viewHolder.hideSocialBar();
        viewHolder.hideAuthorAudioIcon();
        viewHolder.setAuthorPhone(null);
        viewHolder.mMessage = null;
        viewHolder.setContextName(null);
        viewHolder.setContextIcon(null);
        viewHolder.setContextAudio(null);

        viewHolder.setTimestamp();

            if (viewHolder.mContextLayout != null) {
                viewHolder.mContextLayout.setVisibility(View.VISIBLE);
            }

        if (viewHolder.mUnreadText != null ) {

            // The badge shows how many entries the unread map holds, not a sum of its values, and
            // it is hidden when the map is null or empty.
            Map unreadCountHashMap = viewHolder.mLenaChat.getUnread();

            if (unreadCountHashMap != null && unreadCountHashMap.size() > 0) {

                    if (viewHolder.mUnreadText != null) {
                        viewHolder.mUnreadText.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.mUnreadText != null) {
                        viewHolder.mUnreadText.setText(unreadCountHashMap.size() > 99 ? "99+" : "" + unreadCountHashMap.size());
                    }
            } else {
                if (viewHolder.mUnreadText != null) {
                    viewHolder.mUnreadText.setVisibility(View.GONE);
                }
            }

        }

            // This placeholder carries only the peer uid, which gives the uid check in the profile
            // listener something to compare against before the real profile arrives.
            viewHolder.mLenaPerson = new LenaPerson(viewHolder.mLenaChat.getPeerUid(), null);
            if (viewHolder.mItemView != null) {
                // The holder is stored as the view's tag so the listeners read whichever holder is
                // bound to the view when data arrives, not the one captured at bind time.
                viewHolder.mItemView.setTag(viewHolder);
            }

            if (viewHolder.mItemView != null) {
                // Transient state keeps RecyclerView from reusing this view while the loads are in
                // flight. Each finishing path of the listeners below clears it again.
                ViewCompat.setHasTransientState(viewHolder.mItemView, true);
            }

            viewHolder.mLenaPersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (viewHolder.mItemView == null) {
                        return;
                    }

                    final LenaChatPersonViewHolder initialHolder = (LenaChatPersonViewHolder) viewHolder.mItemView.getTag();

                    if (!dataSnapshot.exists()) {
                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                        return;
                    }

                    LenaPerson value = dataSnapshot.getValue(LenaPerson.class);

                    if (value == null) {
                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                        return;
                    }


                    // If the tag no longer holds the same peer uid (compared case-insensitively),
                    // the view now shows another chat, and this result is dropped.
                    if (initialHolder == null || initialHolder.mLenaPerson == null || initialHolder.mLenaPerson.getUid() == null || value == null || value.getUid() == null || !value.getUid().equalsIgnoreCase(initialHolder.mLenaPerson.getUid())) {
                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }
                        return;
                        // view is recycled
                    }
                    initialHolder.mLenaPerson = value;

                    // Text is used if it is non-null and either non-empty or has no audio
                    // recording. For example, an empty name with an audio uri shows the
                    // placeholder string, while an empty name without audio shows as empty.
                    if (value.getName() != null && (!TextUtils.isEmpty(value.getName()) || value.getNameAudioStorageUri() == null)) {
                        initialHolder.setAuthorName(value.getName());
                    } else {
                        initialHolder.setAuthorName(ResourceUtils.getString(R.string.text_not_provided_then_voice));
                    }

                    String profession = null;

                    if (value.getProfession() != null && (!TextUtils.isEmpty(value.getProfession()) || value.getProfessionAudioStorageUri() == null)) {
                        profession = value.getProfession();
                    } else {
                        profession = ResourceUtils.getString(R.string.text_not_provided_then_voice);
                    }

                    String city = null;

                    if (value.getCity() != null && (!TextUtils.isEmpty(value.getCity()) || value.getCityAudioStorageUri() == null)) {
                        city = value.getCity();
                    } else {
                        city = ResourceUtils.getString(R.string.text_not_provided_then_voice);
                    }

                    initialHolder.setAuthorDetail(city, profession);
                    initialHolder.setIcon(value.getThumbnailUrl());

                    initialHolder.setAuthorAudio(value.getNameAudioUrl(), value.getProfessionAudioUrl(), value.getCityAudioUrl());

                    initialHolder.hideSocialBar();

                    if (initialHolder.mAuthorAudioCallIcon != null) {
                        initialHolder.mAuthorAudioCallIcon.setVisibility(View.GONE);
                    }

                    if (initialHolder.mAuthorVideoCallIcon != null) {
                        initialHolder.mAuthorVideoCallIcon.setVisibility(View.GONE);
                    }

                    if (initialHolder.mAuthorGPSCallIcon != null) {
                        initialHolder.mAuthorGPSCallIcon.setVisibility(View.GONE);
                    }

                    // The follow button starts hidden and only becomes visible once the following
                    // listener finds no entry.
                    if (initialHolder.mFollowView != null) {
                        initialHolder.mFollowView.setVisibility(View.GONE);
                        initialHolder.mFollowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (initialHolder.mLenaPerson != null && LenaliActivity.isInstantiated()) {
                                    LenaliActivity.getInstance().followUnFollowUser(initialHolder.mLenaPerson.getUid(), null);
                                }
                            }
                        });
                    }

                    // The follow state is only watched for a signed-in user. The path
                    // users/<me>/following/<peer uid> existing means the peer is already followed.
                    String currentUserId = FirebaseUtil.getCurrentUserId();
                    if (currentUserId != null) {
                        if (initialHolder.mFollowingListener != null) {
                            FirebaseUtil.getUsersRef().child(currentUserId).child("following").child(initialHolder.mLenaPerson.getUid()).removeEventListener(initialHolder.mFollowingListener);
                        }
                        initialHolder.mFollowingListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (initialHolder.mFollowView != null) {
                                    if (dataSnapshot.exists()) {
                                        initialHolder.mFollowView.setImageResource(R.drawable.ic_done_24dp);
                                        initialHolder.mFollowView.setVisibility(View.GONE);
                                    } else {
                                        initialHolder.mFollowView.setImageResource(R.drawable.ic_person_add_black_48dp);
                                        initialHolder.mFollowView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        FirebaseUtil.getUsersRef().child(currentUserId).child("following").child(initialHolder.mLenaPerson.getUid()).addValueEventListener(initialHolder.mFollowingListener);
                    }



                    // With no last message there is nothing more to load, so transient state is
                    // released here. Otherwise the message listener releases it.
                    if (initialHolder.mLenaChat == null || initialHolder.mLenaChat.getLastMessage() == null) {
                        initialHolder.mMessage = null;

                        if (viewHolder.mItemView != null) {
                            ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        }

                    } else {
                        if (initialHolder.mMessageListener != null) {
                            FirebaseUtil.getChatsRef().child(initialHolder.mLenaChat.getKey()).child("messages").child(initialHolder.mLenaChat.getLastMessage()).removeEventListener(initialHolder.mMessageListener);
                        }
                        initialHolder.mMessageListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {

                                    initialHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);

                                    if (initialHolder.mMessage != null) {

                                        initialHolder.setContextName(initialHolder.mMessage.getText());
                                        initialHolder.setContextCommentHint("text");
                                        initialHolder.setContextIcon(initialHolder.mMessage.getThumbnailUrl());
                                        initialHolder.setContextAudio(initialHolder.mMessage.getAudioUrl());
                                    }
                                }

                                if (viewHolder.mItemView != null) {
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                if (viewHolder.mItemView != null) {
                                    ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                                }
                            }
                        };

                        // The last message is read from chats/<chat key>/messages/<lastMessage
                        // id>. onViewRecycled must build the same path to detach this listener.
                        FirebaseUtil.getChatsRef().child(initialHolder.mLenaChat.getKey()).child("messages").child(initialHolder.mLenaChat.getLastMessage()).addValueEventListener(initialHolder.mMessageListener);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (viewHolder.mItemView != null) {
                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                    }
                }
            };

            if (viewHolder.mLenaChat.getPeerUid() != null) {
                // The profile listener is attached last, after the holder fields it reads have
                // been set.
                FirebaseUtil.getPeopleRef().child(viewHolder.mLenaChat.getPeerUid()).addValueEventListener(viewHolder.mLenaPersonListener);
            }


            if (viewHolder.mSeparator != null) {
                viewHolder.mSeparator.setVisibility(View.GONE);
            }
            if (viewHolder.mCheckBox != null) {
                viewHolder.mCheckBox.setVisibility(View.GONE);
            }

            viewHolder.setMessageClickListener(mListener);

        }




    /**
     * The listeners are detached before the holder fields are nulled, because each removal path is
     * rebuilt from mLenaChat and mLenaPerson.
     */
    @Override
    public void onViewRecycled(LenaChatPersonViewHolder viewHolder) {

        super.onViewRecycled(viewHolder);

        if (viewHolder.mLenaPersonListener != null && viewHolder.mLenaChat != null && viewHolder.mLenaChat.getPeerUid() != null) {
            FirebaseUtil.getPeopleRef().child(viewHolder.mLenaChat.getPeerUid()).removeEventListener(viewHolder.mLenaPersonListener);
        }

        if (viewHolder.mMessageListener != null && viewHolder.mLenaChat != null && viewHolder.mLenaChat.getKey() != null  && viewHolder.mLenaChat.getLastMessage() != null) {
            FirebaseUtil.getChatsRef().child(viewHolder.mLenaChat.getKey()).child("messages").child(viewHolder.mLenaChat.getLastMessage()).removeEventListener(viewHolder.mMessageListener);
        }

        // The current user id is read again here, so the following listener is only removed if a
        // user is still signed in.
        if (FirebaseUtil.getCurrentUserId() != null && viewHolder.mFollowingListener != null && viewHolder.mLenaPerson != null && viewHolder.mLenaPerson.getUid() != null) {
            FirebaseUtil.getUsersRef().child(FirebaseUtil.getCurrentUserId()).child("following").child(viewHolder.mLenaPerson.getUid()).removeEventListener(viewHolder.mFollowingListener);
        }

        if (viewHolder.mLenaPlayerFab != null) {
            viewHolder.mLenaPlayerFab.teardown();
        }


        // These fields are cleared so a stale callback or click finds null instead of the previous
        // chat's data.
        viewHolder.mLenaChat = null;
        viewHolder.mLenaPerson = null;
        viewHolder.mLenaPersonListener = null;
        viewHolder.mLikeListener = null;
        viewHolder.mCommentListener = null;
        viewHolder.mViewedListener = null;
        viewHolder.mShareListener = null;
        viewHolder.mFollowingListener = null;
        viewHolder.mFollowersListener = null;
        viewHolder.mFollowingsListener = null;

        // This marks the holder as recycled for code that checks mIsRecycled.
        viewHolder.mIsRecycled = true;
    }


}
