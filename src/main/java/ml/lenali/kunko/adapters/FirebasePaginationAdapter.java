/*
 * Base for Firebase-backed list adapters: FirebaseUI supplies the rows, while this class holds one
 * audio player and one optional player button for all rows, the row click listener, and an
 * optional LenaChangeEventListener that receives the data-changed and error callbacks. Subclasses
 * choose each row's layout through getModelLayout and hand the players to their view holders, and
 * stopPlayer releases both players.
 */
package ml.lenali.kunko.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseError;

import ml.lenali.kunko.LenaliApplication;
import ml.lenali.kunko.R;
import ml.lenali.lenaplayer.LenaPlayer;
import ml.lenali.lenaplayer.LenaPlayerFab;

public abstract class FirebasePaginationAdapter<T, VH extends RecyclerView.ViewHolder> extends FirebaseRecyclerAdapter<T, VH> {

    private static final String TAG = "FirebasePageAdapter";
    /**
     * Created once per adapter when its fields are initialised, so LenaliApplication.getInstance()
     * must already be available when an adapter is constructed.
     */
    protected LenaPlayer mLenaPlayer = new LenaPlayer(LenaliApplication.getInstance(), R.color.colorPrimary, R.color.colorPrimary);

    protected LenaChangeEventListener mLenaChangeEventListener;

    protected LenaPlayerFab mLenaPlayerFab;

    protected LenaPersonViewHolder.MessageClickListener mListener;

    protected int mModelLayout;

    public FirebasePaginationAdapter(FirebaseRecyclerOptions<T> options) {
        super(options);
    }

    /**
     * Deletes the database node behind the row; any exception, such as one from an invalid
     * position, is ignored.
     */
    protected void removePosition(int position) {
        try{
            getRef(position).removeValue();
        } catch (Exception e){}
    }

    protected int getModelLayout(int position){
        // Every position gets message_item, which is also stored in mModelLayout.
        mModelLayout = R.layout.message_item;
        return R.layout.message_item;
    }

    public void setListener(LenaPersonViewHolder.MessageClickListener listener) {
        mListener = listener;
    }

    public void stopPlayer(){
        if(mLenaPlayerFab != null) {
            mLenaPlayerFab.teardown();
        }

        if(mLenaPlayer != null) {
            mLenaPlayer.teardown();
        }
    }

    public void setLenaChangeEventListener(LenaChangeEventListener lenaChangeEventListener) {
        mLenaChangeEventListener = lenaChangeEventListener;
    }

    @Override
    public void onDataChanged(){
        // Only forwards the event, and only when a change listener has been set.
        if(mLenaChangeEventListener != null){
            mLenaChangeEventListener.onDataChanged();
        }
    }

    @Override
    public void onError(DatabaseError databaseError){
        // The superclass handles the error first, then the listener is told.
        super.onError(databaseError);
        if(mLenaChangeEventListener != null){
            mLenaChangeEventListener.onError(databaseError);
        }
    }

}
