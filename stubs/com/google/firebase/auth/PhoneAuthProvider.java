// Stand-in for Firebase Auth's PhoneAuthProvider (the real library is not served here): makes a
// random 6-digit code per verification, reports it sent, then hands it back after a short delay
// as automatic SMS retrieval would. Callbacks run on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final long AUTO_RETRIEVAL_DELAY_MS = 2000;

    private static final PhoneAuthProvider sInstance = new PhoneAuthProvider();
    private static final SecureRandom sRandom = new SecureRandom();

    // verification id -> {phone number, code}
    private static final Map<String, String[]> sPending = new HashMap<>();

    public static class ForceResendingToken implements Parcelable {
        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };

        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static PhoneAuthProvider getInstance() {
        return sInstance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Each call, a resend included, makes a new verification id with its own code.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, final Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{6,15}")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format("%06d", sRandom.nextInt(1000000));
        synchronized (sPending) {
            sPending.put(verificationId, new String[]{phoneNumber, code});
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is retrieved for a screen that has gone or a code already used.
                boolean pending;
                synchronized (sPending) {
                    pending = sPending.containsKey(verificationId);
                }
                if (pending && !activity.isFinishing() && !activity.isDestroyed()) {
                    callbacks.onVerificationCompleted(new PhoneAuthCredential(verificationId, code));
                }
            }
        }, Math.min(AUTO_RETRIEVAL_DELAY_MS, unit.toMillis(timeout)));
    }

    /**
     * Returns the phone number when the credential's code is the one made for its verification
     * id, and uses that verification up; null otherwise.
     */
    static String consume(PhoneAuthCredential credential) {
        if (credential == null || credential.mVerificationId == null) {
            return null;
        }
        synchronized (sPending) {
            String[] entry = sPending.get(credential.mVerificationId);
            if (entry == null || !entry[1].equals(credential.getSmsCode())) {
                return null;
            }
            sPending.remove(credential.mVerificationId);
            return entry[0];
        }
    }
}
