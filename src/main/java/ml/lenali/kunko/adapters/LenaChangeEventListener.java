package ml.lenali.kunko.adapters;

import com.google.firebase.database.DatabaseError;

/**
 * Relayed by FirebasePaginationAdapter when FirebaseUI finishes a change batch or fails a load.
 */
public interface LenaChangeEventListener {
    /**
     * The list of items has changed, i.e. due to initial load or updates from the server.
     */
    public void onDataChanged();

    /**
     * An error has occurred when loading data from Firebase.
     * @param databaseError A {@link DatabaseError} object containing error information
     */
    public void onError(DatabaseError databaseError);
}
