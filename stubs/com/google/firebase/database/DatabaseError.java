// Stand-in for Firebase Realtime Database's DatabaseError (the real library is not served here):
// a failed read or write. The in-memory database of this stand-in does not fail, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
