// Stand-in for QuickBlox's QBSettings (the real library is not served here): holds the
// application credentials; user requests fail until init has been called.
package com.quickblox.auth.session;

import android.content.Context;

public class QBSettings {
    private static final QBSettings sInstance = new QBSettings();

    private String mApplicationId;
    private String mAuthKey;
    private String mAuthSecret;
    private String mAccountKey;

    public static QBSettings getInstance() {
        return sInstance;
    }

    public QBSettings init(Context context, String applicationId, String authKey, String authSecret) {
        mApplicationId = applicationId;
        mAuthKey = authKey;
        mAuthSecret = authSecret;
        return this;
    }

    public QBSettings setAccountKey(String accountKey) {
        mAccountKey = accountKey;
        return this;
    }

    /** Stand-in: true once init was given an application id, key and secret. */
    public boolean isInitialized() {
        return mApplicationId != null && mAuthKey != null && mAuthSecret != null;
    }
}
