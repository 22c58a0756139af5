// Stand-in for Firebase Realtime Database's FirebaseDatabase (the real library is not served here):
// one in-memory JSON tree per process (Maps of String to Map/Long/Double/Boolean/String, replaced
// rather than changed so snapshots stay as they were). Each write updates the tree at once and works
// out the events of every listener whose location it touches; the events are posted in order to the
// main thread. ".info/connected" is true until goOffline(), which applies the onDisconnect writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    private static Object sRoot;
    private static Map<String, Object> sInfo;
    private static final List<Registration> sRegistrations = new ArrayList<>();
    private static final List<Object[]> sOnDisconnect = new ArrayList<>();

    private static final Random sRandom = new Random();
    private static long sLastPushTime;
    private static final int[] sLastPushRandom = new int[12];

    static {
        reset();
    }

    /** A listener added to a query, with what it was last told. */
    private static class Registration {
        final Query mQuery;
        final Object mListener;
        final boolean mChild;
        boolean mActive = true;
        Object mValue;
        List<Map.Entry<String, Object>> mChildren = new ArrayList<>();

        Registration(Query query, Object listener, boolean child) {
            mQuery = query;
            mListener = listener;
            mChild = child;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.parse(Collections.<String>emptyList(), path));
    }

    public void setPersistenceEnabled(boolean enabled) {
        // The tree lives in memory for the life of the process
    }

    /** Applies the onDisconnect writes and makes ".info/connected" false. */
    public void goOffline() {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        synchronized (FirebaseDatabase.class) {
            for (Object[] pending : sOnDisconnect) {
                @SuppressWarnings("unchecked")
                List<String> path = (List<String>) pending[0];
                writes.remove(path);
                writes.put(path, pending[1]);
            }
            sOnDisconnect.clear();
            sInfo = new HashMap<>();
            sInfo.put("connected", false);
            writes.put(Query.parse(Collections.<String>emptyList(), ".info/connected"), false);
        }
        write(writes, null, null);
    }

    /** For tests: an empty tree, online, with no listeners and no onDisconnect writes. */
    public static synchronized void reset() {
        for (Registration registration : sRegistrations) registration.mActive = false;
        sRegistrations.clear();
        sOnDisconnect.clear();
        sRoot = null;
        sInfo = new HashMap<>();
        sInfo.put("connected", true);
    }

    static synchronized void addOnDisconnect(DatabaseReference ref, Object value) {
        sOnDisconnect.add(new Object[]{ref.mPath, value});
    }

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= sLastPushTime) {
            // Same millisecond (or a clock set back): keep the time, count the random part up by one
            now = sLastPushTime;
            for (int i = 11; i >= 0; i--) {
                if (sLastPushRandom[i] < 63) {
                    sLastPushRandom[i]++;
                    break;
                }
                sLastPushRandom[i] = 0;
            }
        } else {
            for (int i = 0; i < 12; i++) sLastPushRandom[i] = sRandom.nextInt(64);
        }
        sLastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(sLastPushRandom[i]);
        return new String(id);
    }

    /** A written value as the tree keeps it: ServerValue.TIMESTAMP as now, beans through Jackson. */
    @SuppressWarnings("unchecked")
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            value = map;
        }
        if (!(value instanceof Map)) value = MAPPER.convertValue(value, Map.class);
        Map<Object, Object> map = (Map<Object, Object>) value;
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    /** node with value put at path (from index i on), copying the maps on the way. */
    @SuppressWarnings("unchecked")
    private static Object putAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<String, Object>();
        Object child = putAt(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    private static Object valueAt(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return Query.childAt(sInfo, path.subList(1, path.size()));
        }
        return Query.childAt(sRoot, path);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    static void write(Map<List<String>, Object> writes, final DatabaseReference.CompletionListener listener,
                      final DatabaseReference ref) {
        Map<List<String>, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            converted.put(entry.getKey(), toTree(entry.getValue()));
        }
        synchronized (FirebaseDatabase.class) {
            for (Map.Entry<List<String>, Object> entry : converted.entrySet()) {
                if (entry.getKey().isEmpty() || !entry.getKey().get(0).equals(".info")) {
                    sRoot = putAt(sRoot, entry.getKey(), 0, entry.getValue());
                }
            }
            // Child events of all listeners first, then the value events
            for (int pass = 0; pass < 2; pass++) {
                for (Registration registration : new ArrayList<>(sRegistrations)) {
                    if (registration.mChild != (pass == 0)) continue;
                    for (List<String> path : converted.keySet()) {
                        if (related(path, registration.mQuery.mPath)) {
                            update(registration, false);
                            break;
                        }
                    }
                }
            }
        }
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    static synchronized void addListener(Query query, Object listener, boolean child) {
        Registration registration = new Registration(query, listener, child);
        sRegistrations.add(registration);
        update(registration, true);
    }

    static synchronized void addSingleListener(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query, query.view(valueAt(query.mPath)));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static synchronized void removeListener(List<String> path, Object listener, boolean child) {
        for (int i = sRegistrations.size() - 1; i >= 0; i--) {
            Registration registration = sRegistrations.get(i);
            if (registration.mListener == listener && registration.mChild == child
                    && registration.mQuery.mPath.equals(path)) {
                registration.mActive = false;
                sRegistrations.remove(i);
            }
        }
    }

    /** Posts what the registration has to be told about the current tree since it was last told. */
    private static void update(final Registration registration, boolean first) {
        Query query = registration.mQuery;
        Object node = valueAt(query.mPath);
        if (!registration.mChild) {
            Object value = query.view(node);
            if (!first && (value == null ? registration.mValue == null : value.equals(registration.mValue))) return;
            registration.mValue = value;
            final DataSnapshot snapshot = new DataSnapshot(query, value);
            post(new Runnable() {
                @Override
                public void run() {
                    if (registration.mActive) ((ValueEventListener) registration.mListener).onDataChange(snapshot);
                }
            });
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.mListener;
        DatabaseReference ref = query.getRef();
        List<Map.Entry<String, Object>> children = query.children(node);
        Map<String, Object> before = new HashMap<>();
        Map<String, Object> now = new HashMap<>();
        for (Map.Entry<String, Object> child : registration.mChildren) before.put(child.getKey(), child.getValue());
        for (Map.Entry<String, Object> child : children) now.put(child.getKey(), child.getValue());
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> child : registration.mChildren) {
            if (now.containsKey(child.getKey())) continue;
            final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
            events.add(new Runnable() {
                @Override
                public void run() {
                    listener.onChildRemoved(snapshot);
                }
            });
        }
        String previous = null;
        for (Map.Entry<String, Object> child : children) {
            final DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
            final String previousKey = previous;
            previous = child.getKey();
            final Object old = before.get(child.getKey());
            if (old == null) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!old.equals(child.getValue())) {
                if (Query.compareValues(query.orderValue(old), query.orderValue(child.getValue())) != 0) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildMoved(snapshot, previousKey);
                        }
                    });
                }
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
        }
        registration.mChildren = children;
        for (final Runnable event : events) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (registration.mActive) event.run();
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
