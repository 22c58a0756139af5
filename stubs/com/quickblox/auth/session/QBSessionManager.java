// Stand-in for QuickBlox's QBSessionManager (the real library is not served here): the user
// session of this process, opened by QBUsers.signIn.
package com.quickblox.auth.session;

public class QBSessionManager {
    private static final QBSessionManager sInstance = new QBSessionManager();

    private QBSessionParameters mSessionParameters;

    public static QBSessionManager getInstance() {
        return sInstance;
    }

    /** Null until a user has signed in. */
    public QBSessionParameters getSessionParameters() {
        return mSessionParameters;
    }

    /** Stand-in: called by QBUsers.signIn. */
    public void setSessionParameters(QBSessionParameters sessionParameters) {
        mSessionParameters = sessionParameters;
    }
}
