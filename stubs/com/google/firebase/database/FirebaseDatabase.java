// Stand-in for Firebase Realtime Database, which no registry here serves and whose server can't be
// had: one tree of values kept in memory for as long as the process runs. Listener callbacks are
// delivered later on the main thread, never inside the call that registered them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<String[]> childListenerPaths = new ArrayList<>();
    private final List<ChildEventListener> childListeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.split("/"));
    }

    synchronized Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /**
     * Replaces the value at path (null removes it); a leaf in the way becomes a map. Each child
     * listener whose child this adds or changes is told.
     */
    @SuppressWarnings("unchecked")
    synchronized void write(String[] path, Object value) {
        List<String[]> touched = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (String[] listened : childListenerPaths) {
            boolean below = listened.length < path.length
                    && Arrays.equals(listened, Arrays.copyOf(path, listened.length));
            String[] childPath = below ? Arrays.copyOf(path, listened.length + 1) : null;
            touched.add(childPath);
            before.add(below ? read(childPath) : null);
        }

        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            if (!(node.get(path[i]) instanceof Map)) {
                node.put(path[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(path[i]);
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], copy(value));
        }

        for (int i = 0; i < touched.size(); i++) {
            String[] childPath = touched.get(i);
            Object after = childPath == null ? null : read(childPath);
            // A removed child is never reported here; Firebase calls onChildRemoved for it.
            if (after != null && !after.equals(before.get(i))) {
                DataSnapshot child = new DataSnapshot(childPath[childPath.length - 1], after);
                ChildEventListener listener = childListeners.get(i);
                boolean added = before.get(i) == null;
                post(() -> {
                    if (added) {
                        listener.onChildAdded(child, null);
                    } else {
                        listener.onChildChanged(child, null);
                    }
                });
            }
        }
    }

    synchronized void addChildListener(String[] path, ChildEventListener listener) {
        childListenerPaths.add(path);
        childListeners.add(listener);
        Object value = read(path);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                DataSnapshot child = new DataSnapshot((String) entry.getKey(), entry.getValue());
                // previousChildName is always null here; Firebase passes the key of the preceding
                // sibling.
                post(() -> listener.onChildAdded(child, null));
            }
        }
    }

    void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Maps are copied all the way down, so a stored or read value never changes under its owner. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return result;
    }
}
