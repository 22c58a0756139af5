/*
 * Shows one RecyclerView row per post path, and keeps each row in sync with the matching node
 * under FirebaseUtil.getPostsRef(). Binding a row attaches a live value listener and removes the
 * one an earlier bind left on the holder; recycling the row removes it too. Each snapshot is
 * turned into a LenaMessage and passed, with the holder's current position and the node key, to
 * the OnSetupViewListener, which fills in the view.
 */
package ml.lenali.kunko;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import ml.lenali.kunko.models.LenaMessage;

public class FirebasePostQueryAdapter extends RecyclerView.Adapter<PostViewHolder> {
    private final String TAG = "LMessageRefQueryAdapter";
    private List<String> mPostPaths;
    private OnSetupViewListener mOnSetupViewListener;

    public FirebasePostQueryAdapter(List<String> postPaths, OnSetupViewListener onSetupViewListener) {
        // A null or empty list is replaced by a new internal list, so later addItem calls do not
        // reach the caller's empty list.
        if (postPaths != null && !postPaths.isEmpty()) {
            mPostPaths = postPaths;
        } else {
            mPostPaths = new ArrayList<String>();
        }

        mOnSetupViewListener = onSetupViewListener;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.message_item, parent, false);
        return new PostViewHolder(view);
    }

    public void setPaths(List<String> messageRefPaths) {
        // Keeps the caller's list itself with no substitution, so a later addItem appends to that
        // same list.
        mPostPaths = messageRefPaths;
        notifyDataSetChanged();
    }

    public void addItem(String itemPath) {
        mPostPaths.add(itemPath);
        // Only the new last row is announced, so paths are appended at the end, never inserted.
        notifyItemInserted(mPostPaths.size() - 1);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {

        DatabaseReference postRef = FirebaseUtil.getPostsRef().child(mPostPaths.get(position));
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                LenaMessage postHeader = snapshot.getValue(LenaMessage.class);
                // getAdapterPosition is read when the data arrives, because the row may have moved
                // since binding; postHeader is null if the node holds no data.
                mOnSetupViewListener.onSetupView(holder, postHeader, holder.getAdapterPosition(), snapshot.getKey());
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        };

        // A reused holder still listens to its previous post; removing that listener first keeps
        // old updates from overwriting this row.
        if (holder.mPostRef != null) {
            holder.mPostRef.removeEventListener(holder.mPostListener);
        }
        postRef.addValueEventListener(postListener);
        holder.mPostRef = postRef;
        holder.mPostListener = postListener;
    }

    @Override
    public void onViewRecycled(PostViewHolder holder) {
        super.onViewRecycled(holder);
        // Assumes the holder was bound, since mPostRef is set only in onBindViewHolder.
        holder.mPostRef.removeEventListener(holder.mPostListener);

    }

    @Override
    public int getItemCount() {
        return mPostPaths.size();
    }


    /**
     * Called on every change of the node, so a single bind can trigger it many times.
     */
    public interface OnSetupViewListener {
        public void onSetupView(PostViewHolder postViewHolder, LenaMessage msgheader, int position,
                                String postKey);
    }
}
