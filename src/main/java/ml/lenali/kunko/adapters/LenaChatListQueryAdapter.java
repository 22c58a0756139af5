/*
 * A chat list adapter that changes only the row layout of its base, inflating chat_list_item for
 * every position.
 */
package ml.lenali.kunko.adapters;

import com.firebase.ui.database.FirebaseRecyclerOptions;

import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaChat;

public class LenaChatListQueryAdapter<T extends LenaChat, VH extends LenaChatPersonViewHolder> extends LenaChatsBaseQueryAdapter<LenaChat, LenaChatPersonViewHolder> {

    private final String TAG = "LenaChatQueryAdapter";

    public LenaChatListQueryAdapter(FirebaseRecyclerOptions<LenaChat> options) {
        super(options);
    }


    @Override
    protected int getModelLayout(int position){
        // The layout is stored in mModelLayout as well as returned.
        mModelLayout = R.layout.chat_list_item;
        return mModelLayout;
    }

}
