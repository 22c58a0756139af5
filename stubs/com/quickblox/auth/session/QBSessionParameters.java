// Stand-in for QuickBlox's QBSessionParameters (the real library is not served here): the user a
// session was opened for.
package com.quickblox.auth.session;

public class QBSessionParameters {
    private final Integer mUserId;
    private final String mUserLogin;

    public QBSessionParameters(Integer userId, String userLogin) {
        mUserId = userId;
        mUserLogin = userLogin;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public String getUserLogin() {
        return mUserLogin;
    }
}
