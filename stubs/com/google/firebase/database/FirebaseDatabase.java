// In-memory replacement for the Firebase Realtime Database: one tree of nested maps keyed by
// '/'-separated paths. A write stores its value (null removes it), turns ServerValue.TIMESTAMP
// into the write's time in ms, and tells the value listeners on that path, above it and below it.
// Writes queued with onDisconnect() are done when the client goes offline. Callbacks come on the
// main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Map<String, Object> disconnectWrites = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    public synchronized void goOffline() {
        for (Map.Entry<String, Object> write : disconnectWrites.entrySet()) {
            write(write.getKey(), write.getValue());
        }
        disconnectWrites.clear();
    }

    private static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.append(result.length() == 0 ? "" : "/").append(segment);
            }
        }
        return result.toString();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        // Only a value that is TIMESTAMP itself becomes the time; inside a map it stays a map,
        // while the real database resolves it at any depth.
        if (ServerValue.TIMESTAMP.equals(value)) {
            value = System.currentTimeMillis();
        } else if (value instanceof Map) {
            value = copy(value);
        }
        String[] keys = segments(path);
        // A value other than a map written at the root just empties the tree, while the real
        // database stores it as the root's value.
        if (keys.length == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                parents.add(node);
                Object child = node.get(keys[i]);
                if (!(child instanceof Map)) {
                    if (value == null) {
                        node = null;
                        break;
                    }
                    child = new HashMap<String, Object>();
                    node.put(keys[i], child);
                }
                node = (Map<String, Object>) child;
            }
            if (node != null) {
                if (value == null) {
                    node.remove(keys[keys.length - 1]);
                    // Parents left empty are removed too, as a node without children holds no value.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(keys[i]);
                        node = parents.get(i);
                    }
                } else {
                    node.put(keys[keys.length - 1], value);
                }
            }
        }
        // Each listener on a related path gets a new snapshot even when nothing changed; the real
        // database raises value events only on a change.
        for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
            String listenerPath = entry.getKey();
            if (related(listenerPath, path)) {
                for (ValueEventListener listener : entry.getValue()) {
                    postSnapshot(listenerPath, listener);
                }
            }
        }
    }

    private static boolean related(String a, String b) {
        return a.equals(b) || a.isEmpty() || b.isEmpty() || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        return result.isEmpty() ? null : result;
    }

    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return copy(node);
    }

    void postSnapshot(final String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path, read(path));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        if (!listeners.containsKey(path)) {
            listeners.put(path, new ArrayList<ValueEventListener>());
        }
        listeners.get(path).add(listener);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
        }
    }

    synchronized void queueDisconnectWrite(String path, Object value) {
        disconnectWrites.put(path, value);
    }

    synchronized void cancelDisconnectWrite(String path) {
        disconnectWrites.remove(path);
    }
}
