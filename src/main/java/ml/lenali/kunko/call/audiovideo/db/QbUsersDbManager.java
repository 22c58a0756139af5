package ml.lenali.kunko.call.audiovideo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local SQLite store of QuickBlox users met in calls, one per application. It holds the
 * application context only, so it never keeps an activity alive.
 */
public class QbUsersDbManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "qb_users.db";
    private static final int DB_VERSION = 1;

    private static QbUsersDbManager sInstance;

    public static synchronized QbUsersDbManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QbUsersDbManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private QbUsersDbManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE qb_users (id INTEGER PRIMARY KEY, login TEXT, full_name TEXT, tags TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS qb_users");
        onCreate(db);
    }
}
