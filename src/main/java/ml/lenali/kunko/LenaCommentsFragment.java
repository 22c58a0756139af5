/*
 * Shows the comments under one post: the newest 150 comments from the comments child named by the
 * context key, under a header showing that post and the person under the user key. It reuses
 * LenaMessagesListFragment's setup through super.setupHolder. It then sets comment limits and bar
 * flags, points the holder's root node at the post's comments, and calls setupUI again. The
 * comment list is only built when the host is LenaliCommentsActivity, which also receives adapter
 * events. onDestroy stops the adapter and removes both header listeners from the children they
 * were added to.
 */
package ml.lenali.kunko;

import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaCommentsQueryAdapter;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

public class LenaCommentsFragment extends LenaMessagesListFragment {
    public static final String TAG = "LenaCommentsFragment";

    /**
     * Longest comment text accepted, copied to the holder's mMaxMessageLength in setupHolder.
     */
    public static final int COMMENT_MSG_LENGTH_LIMIT = 2048;
    /**
     * 2*60*1000 = 120000 milliseconds, copied to the holder's mMaxMessageInputRecTime as the
     * longest recording for a comment.
     */
    public static final int COMMENT_MAX_MESSAGE_INPUT_REC_TIME = 2*60*1000; // 2 minutes

    // Required empty public constructor
    public LenaCommentsFragment() {
    }

    /**
     * Unlike the chat list, this factory takes the send fragment and stores it on the fragment
     * before it is attached, and setupHolder later hands it to the holder.
     */
    public static LenaCommentsFragment newInstance(String scrollDirection, String userKey, String userId, String contextKey,
                                               LenaSendFragment lenaSendFragment) {
        LenaCommentsFragment fragment = new LenaCommentsFragment();

        Bundle args = new Bundle();
        args.putString("user_key", userKey);
        args.putString("user_id", userId);
        args.putString("context_key", contextKey); // contextKey will be the postKey in case of commenting a post
        args.putString("scroll_direction", scrollDirection);
        fragment.setArguments(args);
        fragment.setLenaSendFragment(lenaSendFragment);

        return fragment;
    }

    @Override
    public void setupHolder() {
        // The parent's setup runs first, and every value set below comes after it, so these values
        // replace whatever it set for the same fields.
        super.setupHolder();
        // To change some settings
        mLenaMessagesListViewHolder.mMaxMessageInputRecTime = COMMENT_MAX_MESSAGE_INPUT_REC_TIME;
        mLenaMessagesListViewHolder.mMaxMessageLength = COMMENT_MSG_LENGTH_LIMIT;
        // To Hide/Show entire sendBar
        mLenaMessagesListViewHolder.showSendBar = true;
        mLenaMessagesListViewHolder.floatSendBar = false;
        // To Hide/Show the FloatingActionButton
        mLenaMessagesListViewHolder.showFab = false; // hide for comments
        mLenaMessagesListViewHolder.floatFab = false;

        // With context key abc, the root node is the comments path followed by abc/, so input from
        // the send bar is tied to this post's comments.
        mLenaMessagesListViewHolder.mRootNode = FirebaseUtil.getCommentsPath() + mLenaMessagesListViewHolder.mContextKey + "/";
        mLenaMessagesListViewHolder.mInputMode = "comment";
        mLenaMessagesListViewHolder.mLenaSendFragment = mLenaSendFragment;

        // Populate the UI
        mLenaMessagesListViewHolder.setupUI();

        // The header shows the commented post and its author, whose menu acts on that person.
        if (mLenaMessagesListViewHolder.mContextKey != null) {
            // Fills the header's name, hint, icon and audio from the post; a missing post or a
            // cleared holder leaves them untouched.
            mLenaMessagesListViewHolder.mMessageListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists() && mLenaMessagesListViewHolder != null) {
                        mLenaMessagesListViewHolder.mMessage = snapshot.getValue(LenaMessage.class);
                        mLenaMessagesListViewHolder.setContextName(mLenaMessagesListViewHolder.mMessage.getText());
                        mLenaMessagesListViewHolder.setContextCommentHint("text");
                        mLenaMessagesListViewHolder.setContextIcon(mLenaMessagesListViewHolder.mMessage.getThumbnailUrl());
                        mLenaMessagesListViewHolder.setContextAudio(mLenaMessagesListViewHolder.mMessage.getAudioUrl());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            FirebaseUtil.getPostsRef().child(mLenaMessagesListViewHolder.mContextKey).addValueEventListener(mLenaMessagesListViewHolder.mMessageListener);
        }
        if (mLenaMessagesListViewHolder.mUserKey != null) {
            // Unlike the chat list, the author's name, city and profession are shown as stored,
            // with no placeholder for values that exist only as recordings.
            mLenaMessagesListViewHolder.mLenaPersonListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists() && mLenaMessagesListViewHolder != null) {
                        LenaPerson person = mLenaMessagesListViewHolder.mLenaPerson = snapshot.getValue(LenaPerson.class);
                        mLenaMessagesListViewHolder.setAuthorName(person.getName());
                        mLenaMessagesListViewHolder.setAuthorDetail(person.getCity(), person.getProfession());
                        mLenaMessagesListViewHolder.setIcon(person.getThumbnailUrl());
                        mLenaMessagesListViewHolder.setAuthorAudio(person.getNameAudioUrl(),
                                person.getProfessionAudioUrl(), person.getCityAudioUrl());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            FirebaseUtil.getPeopleRef().child(mLenaMessagesListViewHolder.mUserKey).addValueEventListener(mLenaMessagesListViewHolder.mLenaPersonListener);
        }

        // Initialize the RecyclerView
        if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
            // just a safety precaution
            Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            // Starts LenaliActivity with a request_parent extra and FLAG_ACTIVITY_NEW_TASK, as an
            // application context requires; the host is not finished here and setup continues
            // below.
            intent.putExtra("request_parent", "move_to_back_requested");
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent
                    // set the new task flag
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (LenaliActivity.isInstantiated()) {
            // Only a LenaliCommentsActivity host gets a list, because it is cast to that type to
            // receive adapter events; under any other host no adapter is created.
            if (getActivity() instanceof LenaliCommentsActivity) {

                // Set the query: only messages of this discussion and ordered/limited
                Query query;
                // show newest comments
                    query = FirebaseUtil.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey)
                        .limitToLast(150);

                // With no orderBy, limitToLast(150) above takes the last 150 children in key
                // order, so with 200 comments the 51st through the 200th are shown.
                FirebaseRecyclerOptions<LenaMessage> options =
                        new FirebaseRecyclerOptions.Builder<LenaMessage>()
                                .setQuery(query, LenaMessage.class)
                                .build();
                // The adapter is also given the holder, so its rows can work with the same holder
                // as the rest of this screen.
                LenaCommentsQueryAdapter firebaseQueryAdapter = new LenaCommentsQueryAdapter(options, mLenaMessagesListViewHolder);
                firebaseQueryAdapter.setListener((LenaliCommentsActivity)getActivity());
                mLenaMessagesListViewHolder.setupAdapter(firebaseQueryAdapter);
                mLenaMessagesListViewHolder.mAdapter.startListening();
            }
        }
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first, and each step after it checks that the holder is still set.
        super.onDestroy();
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mAdapter != null) {
            mLenaMessagesListViewHolder.mAdapter.stopListening();
        }
        // The header's listeners are removed from the same children they were added to.
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mMessageListener != null) {
            FirebaseUtil.getPostsRef().child(mLenaMessagesListViewHolder.mContextKey).removeEventListener(mLenaMessagesListViewHolder.mMessageListener);
        }
        if (mLenaMessagesListViewHolder != null && mLenaMessagesListViewHolder.mLenaPersonListener != null) {
            FirebaseUtil.getPeopleRef().child(mLenaMessagesListViewHolder.mUserKey).removeEventListener(mLenaMessagesListViewHolder.mLenaPersonListener);
        }
    }
}
