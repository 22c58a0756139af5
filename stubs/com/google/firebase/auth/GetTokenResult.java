// Stand-in for Firebase Auth's GetTokenResult (the real library is not served here): holds the
// signed-in user's id token.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
