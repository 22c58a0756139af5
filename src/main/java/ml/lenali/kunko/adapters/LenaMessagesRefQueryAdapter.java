/*
 * Adapter whose list items are only index entries: the key of each entry names a message that is
 * read live from pathRef and drawn through onSetupView. When a message no longer exists, its index
 * entry is deleted through the query's underlying reference, which is kept in mQueryRef. Binding
 * goes through the overload that takes no model, and the model passed on is always null.
 */
package ml.lenali.kunko.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.models.LenaMessage;

public class LenaMessagesRefQueryAdapter<T,VH extends RecyclerView.ViewHolder> extends
        LenaMessagesBaseQueryAdapter {

    private final String TAG = "LenaMsgRefQueryAdapter";
    /**
     * Parent location of the full messages, read by index key; when it is null, no message is ever
     * loaded.
     */
    DatabaseReference mPathRef;
    /**
     * Root reference of the query, used to delete an index entry whose message is missing; it
     * stays null when no query is given.
     */
    DatabaseReference mQueryRef;

    public LenaMessagesRefQueryAdapter(@NonNull FirebaseRecyclerOptions<LenaMessage> options,
                                       @Nullable Query queryRef,
                                       @Nullable DatabaseReference pathRef) {
        super(options);
        if (queryRef != null) mQueryRef = queryRef.getRef();
        mPathRef = pathRef;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // An index entry holds no message, so none is parsed from it: the row reads it by key.
        onBindViewHolder((LenaMessageViewHolder) viewHolder, position, (LenaMessage) null);
    }

    @Override
    protected void onBindViewHolder(@NonNull final LenaMessageViewHolder viewHolder, int position, @NonNull final LenaMessage model) {
        if (position < 0) return;

        // The model argument is ignored; the message is always read by the index key at this
        // position.
        final String key = getRef(position).getKey();

        if (key != null) {

            // Records which mPathRef child the new mMessageListener belongs to, so the listener
            // can later be detached from that path.
            viewHolder.mModelKey = key;
            viewHolder.mMessageListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        final LenaMessage message = snapshot.getValue(LenaMessage.class);
                        if (message != null) {
                            // The position is read from the holder when the callback runs, since
                            // the row may have moved after it was bound.
                            onSetupView(viewHolder, viewHolder.getAdapterPosition(), message);
                        }
                    } else {
                        // The message is missing, so its index entry is removed; without a query
                        // location nothing is deleted.
                        if (mQueryRef != null) {
                            mQueryRef.child(key).setValue(null);
                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };

            if (mPathRef != null) mPathRef.child(key).addValueEventListener(viewHolder.mMessageListener);
        }
    }
}
