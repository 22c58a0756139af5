// Stand-in for Firebase Realtime Database's DatabaseReference (the real library is not served here):
// a location of the in-memory tree kept by FirebaseDatabase; writes change the tree at once, then
// the listeners and the CompletionListener are told on the main thread.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(parse(mPath, path));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(mPath, value);
        FirebaseDatabase.write(writes, listener, this);
    }

    public void removeValue() {
        setValue(null, null);
    }

    /** Writes each value at its path under this location ("a/b/c" keys reach deeper); null deletes. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(parse(mPath, entry.getKey()), entry.getValue());
        }
        FirebaseDatabase.write(writes, listener, this);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }
}
