// Stand-in for Firebase Realtime Database's Query (the real library is not served here): a location
// of the in-memory tree seen with an order (by priority-less key, by key or by a child's value, in
// Firebase's order: null, false, true, numbers, strings, objects; ties by key), an equalTo filter and
// a limitToLast; listeners added here are served by FirebaseDatabase on the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Query {

    final List<String> mPath;
    // Path under each child to order by, or null
    private List<String> mOrderChild;
    private boolean mOrderByKey;
    private boolean mHasEqualTo;
    private Object mEqualTo;
    private int mLimitToLast;

    Query(List<String> path) {
        mPath = path;
    }

    private Query copy() {
        Query query = new Query(mPath);
        query.mOrderChild = mOrderChild;
        query.mOrderByKey = mOrderByKey;
        query.mHasEqualTo = mHasEqualTo;
        query.mEqualTo = mEqualTo;
        query.mLimitToLast = mLimitToLast;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.mOrderChild = parse(Collections.<String>emptyList(), path);
        query.mOrderByKey = false;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.mOrderChild = null;
        query.mOrderByKey = true;
        return query;
    }

    public Query equalTo(String value) {
        Query query = copy();
        query.mHasEqualTo = true;
        query.mEqualTo = value;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.mLimitToLast = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mPath);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is in memory already
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addSingleListener(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(mPath, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.removeListener(mPath, listener, true);
    }

    /** The path's segments appended to base; leading, trailing and double slashes are dropped. */
    static List<String> parse(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) result.add(segment);
        }
        return result;
    }

    /** The node at path under node, or null. */
    static Object childAt(Object node, List<String> path) {
        for (int i = 0; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    /** The children of node that this query shows, in its order. */
    List<Map.Entry<String, Object>> children(Object node) {
        if (!(node instanceof Map)) return new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (mHasEqualTo) {
            for (Iterator<Map.Entry<String, Object>> it = children.iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> child = it.next();
                int compared = mOrderByKey ? compareKeys(child.getKey(), (String) mEqualTo)
                        : compareValues(orderValue(child.getValue()), mEqualTo);
                if (compared != 0) it.remove();
            }
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int compared = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return compared != 0 ? compared : compareKeys(a.getKey(), b.getKey());
            }
        });
        if (mLimitToLast > 0 && children.size() > mLimitToLast) {
            children = new ArrayList<>(children.subList(children.size() - mLimitToLast, children.size()));
        }
        return children;
    }

    /** The value of node as this query shows it: without the children it filters out. */
    Object view(Object node) {
        if (!(node instanceof Map) || (!mHasEqualTo && mLimitToLast == 0)) return node;
        Map<String, Object> shown = new HashMap<>();
        for (Map.Entry<String, Object> child : children(node)) shown.put(child.getKey(), child.getValue());
        return shown.isEmpty() ? null : shown;
    }

    /** What a child is ordered by (null for all when ordered by key or by the absent priority). */
    Object orderValue(Object child) {
        return mOrderChild == null ? null : childAt(child, mOrderChild);
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) return rankA < rankB ? -1 : 1;
        if (rankA == 3) {
            if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (rankA == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer intA = intKey(a);
        Integer intB = intKey(b);
        if (intA != null && intB != null) return intA.compareTo(intB);
        if (intA != null) return -1;
        if (intB != null) return 1;
        return a.compareTo(b);
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
