package ml.lenali.kunko.call.audiovideo.db;

import android.content.Context;

/**
 * The store of QuickBlox users met in calls, one per application. Its callers only take the
 * instance, so it holds nothing.
 */
public class QbUsersDbManager {

    private static QbUsersDbManager sInstance;

    public static synchronized QbUsersDbManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QbUsersDbManager();
        }
        return sInstance;
    }
}
