// Stand-in for Firebase Realtime Database's ChildEventListener (the real library is not served here):
// told about each child of a location (or query) that is added, changed, removed or moved, with the
// key of the child before it in the query's order (null for the first).
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
