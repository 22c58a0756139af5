// Stand-in for Firebase Realtime Database's DataSnapshot (the real library is not served here): an
// unchanging value of the in-memory tree at a location, read as plain Maps/Lists/Longs/Doubles/
// Booleans/Strings or mapped onto a class with Jackson; children come in the query's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Query mQuery;
    // A node of the tree: never changed in place
    private final Object mValue;

    DataSnapshot(Query query, Object value) {
        mQuery = query;
        mValue = value;
    }

    public String getKey() {
        return mQuery.getRef().getKey();
    }

    public DatabaseReference getRef() {
        return mQuery.getRef();
    }

    public boolean exists() {
        return mValue != null;
    }

    public boolean hasChild(String path) {
        return Query.childAt(mValue, Query.parse(Collections.<String>emptyList(), path)) != null;
    }

    public boolean hasChildren() {
        return mValue instanceof Map;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        DatabaseReference ref = mQuery.getRef();
        for (Map.Entry<String, Object> child : mQuery.children(mValue)) {
            children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
        }
        return children;
    }

    /** The value as a fresh copy: a Map, or a List where the keys are array indexes, or a leaf. */
    public Object getValue() {
        return plain(mValue);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.MAPPER.convertValue(plain(mValue), valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = Query.intKey(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.set(Integer.parseInt(entry.getKey()), plain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) copy.put(entry.getKey(), plain(entry.getValue()));
        return copy;
    }
}
