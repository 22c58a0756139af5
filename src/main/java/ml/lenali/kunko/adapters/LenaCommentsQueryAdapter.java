package ml.lenali.kunko.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.firebase.ui.database.FirebaseRecyclerOptions;

import ml.lenali.kunko.FirebaseUtil;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaMessage;

/**
 * Lists comments under one context. It reuses the message row binding, then hides comment controls
 * and turns share into reply.
 */
public class LenaCommentsQueryAdapter extends LenaMessagesQueryAdapter {

    private final String TAG = "LenaCommentQueryAdapter";

    private LenaMessagesListViewHolder mLenaMessagesListViewHolder;

    /**
     * lenaMessagesListViewHolder must be non-null because its mContextKey is read at once to build
     * the comments path.
     */
    public LenaCommentsQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options, LenaMessagesListViewHolder lenaMessagesListViewHolder) {
        super(options, null);
        mLenaMessagesListViewHolder = lenaMessagesListViewHolder;
        mPathRef = FirebaseUtil.getCommentsRef().child(mLenaMessagesListViewHolder.mContextKey);
    }

    @Override
    protected void onSetupView(final LenaMessageViewHolder viewHolder, int position, @NonNull final LenaMessage model) {

        // The superclass binds first, so the changes below override its icons and click handling
        // for comment rows.
        super.onSetupView(viewHolder, position, model);

        if (viewHolder.mShareIcon != null) {
            // This replaces any share click listener the superclass set. The click is only
            // forwarded once both the person and the message have loaded.
            viewHolder.mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null && viewHolder.mLenaPerson != null && viewHolder.mMessage != null) {
                        mListener.onMessageShare(viewHolder.mLenaPerson, viewHolder.mMessage.getKey(), viewHolder.mMessage);
                    }

                }
            });
        }

        // Comment rows hide the comment icons and count, so a comment offers no comments of its
        // own.
        if (viewHolder.mCommentIcon != null) {
            viewHolder.mCommentIcon.setVisibility(View.GONE);
        }

        if (viewHolder.mAudioCommentIcon != null) {
            viewHolder.mAudioCommentIcon.setVisibility(View.GONE);
        }

        if (viewHolder.mNumCommentsText != null) {
            viewHolder.mNumCommentsText.setVisibility(View.GONE);
        }

        if (viewHolder.mShareIcon != null) {
            viewHolder.mShareIcon.setImageResource(R.drawable.ic_reply_black_48dp);
        }

    }
}
