// Stand-in for Firebase Realtime Database's OnDisconnect (the real library is not served here):
// writes kept aside and applied when the database goes offline (FirebaseDatabase.goOffline()).
package com.google.firebase.database;

public class OnDisconnect {

    private final DatabaseReference mRef;

    OnDisconnect(DatabaseReference ref) {
        mRef = ref;
    }

    public void setValue(Object value) {
        FirebaseDatabase.addOnDisconnect(mRef, value);
    }

    public void removeValue() {
        FirebaseDatabase.addOnDisconnect(mRef, null);
    }
}
