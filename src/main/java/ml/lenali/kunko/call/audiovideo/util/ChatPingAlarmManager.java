package ml.lenali.kunko.call.audiovideo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;

import org.jivesoftware.smackx.ping.PingFailedListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Checks the QuickBlox chat connection every PING_INTERVAL while it is created, and tells the ping
 * listeners when the chat is no longer logged in. CallService creates it after each chat login and
 * destroys it on logout.
 */
public class ChatPingAlarmManager {

    private static final long PING_INTERVAL = 30 * 60 * 1000L;

    private static ChatPingAlarmManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<PingFailedListener> mPingFailedListeners = new CopyOnWriteArraySet<>();

    private final Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!QBChatService.getInstance().isLoggedIn()) {
                for (PingFailedListener listener : mPingFailedListeners) {
                    listener.pingFailed();
                }
            }
            mHandler.postDelayed(this, PING_INTERVAL);
        }
    };

    /**
     * A second call while created keeps the running instance and its listeners.
     */
    public static synchronized void onCreate(Context context) {
        if (sInstance == null) {
            sInstance = new ChatPingAlarmManager();
            sInstance.mHandler.postDelayed(sInstance.mPingRunnable, PING_INTERVAL);
        }
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static synchronized ChatPingAlarmManager getInstanceFor() {
        return sInstance;
    }

    public void addPingListener(PingFailedListener listener) {
        mPingFailedListeners.add(listener);
    }

    public static synchronized void onDestroy() {
        if (sInstance != null) {
            sInstance.mHandler.removeCallbacks(sInstance.mPingRunnable);
            sInstance.mPingFailedListeners.clear();
            sInstance = null;
        }
    }
}
