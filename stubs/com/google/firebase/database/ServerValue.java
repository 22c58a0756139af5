// Stand-in for Firebase Realtime Database's ServerValue (the real library is not served here):
// TIMESTAMP is a placeholder that the database replaces with the current time (a Long) when it
// stores it, wherever it appears in the written value.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
