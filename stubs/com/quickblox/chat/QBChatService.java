// Stand-in for QuickBlox's QBChatService (the real library is not served here): the chat
// connection that carries call signalling. Logging in needs the user's signed-in session
// (QBUsers.signIn); answers come on the main thread.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static QBChatService sInstance;
    private static boolean sDebugEnabled;
    private static int sAutoSendPresenceInterval;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final QBVideoChatWebRTCSignalingManager mSignalingManager = new QBVideoChatWebRTCSignalingManager();
    private QBUser mUser;

    public static synchronized QBChatService getInstance() {
        if (sInstance == null)
            sInstance = new QBChatService();
        return sInstance;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void setDefaultAutoSendPresenceInterval(int seconds) {
        sAutoSendPresenceInterval = seconds;
    }

    public void login(final QBUser user, final QBEntityCallback<QBUser> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                QBSessionParameters session = QBSessionManager.getInstance().getSessionParameters();
                if (mUser != null) {
                    callback.onError(new QBResponseException("You have already logged in chat"));
                } else if (user == null || session == null || user.getPassword() == null
                        || !(session.getUserId().equals(user.getId()) || session.getUserLogin().equals(user.getLogin()))) {
                    callback.onError(new QBResponseException("Unauthorized"));
                } else {
                    mUser = user.copyWithoutPassword();
                    mUser.setId(session.getUserId());
                    callback.onSuccess(mUser, new Bundle());
                }
            }
        });
    }

    public boolean isLoggedIn() {
        return mUser != null;
    }

    /** The logged-in user, or null. */
    public QBUser getUser() {
        return mUser;
    }

    public void logout(final QBEntityCallback<Void> callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUser = null;
                callback.onSuccess(null, new Bundle());
            }
        });
    }

    /** Closes the connection's signalling; the next getInstance gives a new service. */
    public void destroy() {
        mUser = null;
        mSignalingManager.closeAll();
        synchronized (QBChatService.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return mSignalingManager;
    }
}
