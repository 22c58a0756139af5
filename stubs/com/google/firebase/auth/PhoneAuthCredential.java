// Stand-in for Firebase Auth's PhoneAuthCredential (the real library is not served here): a
// verification id paired with the SMS code given for it.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String mVerificationId;
    private final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }

    public String getSmsCode() {
        return mSmsCode;
    }
}
