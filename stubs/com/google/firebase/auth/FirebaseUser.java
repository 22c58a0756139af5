// Stand-in for Firebase Auth's FirebaseUser (the real library is not served here): a user signed
// in by phone number, whose uid is derived from the number so it stays the same for that number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {

    private final String mPhoneNumber;
    private final String mUid;
    private final String mIdToken;

    FirebaseUser(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        mUid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        mIdToken = UUID.randomUUID().toString();
    }

    public String getUid() {
        return mUid;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(forceRefresh ? UUID.randomUUID().toString() : mIdToken));
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + mUid + ", phone=" + mPhoneNumber + "}";
    }
}
