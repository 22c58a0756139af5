// Stand-in for Firebase Auth's AuthResult (the real library is not served here): the user a
// sign-in produced.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
