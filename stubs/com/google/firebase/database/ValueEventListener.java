// Stand-in for Firebase Realtime Database's ValueEventListener (the real library is not served here):
// told the whole value at a location (or query) once at first and again whenever it changes.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
