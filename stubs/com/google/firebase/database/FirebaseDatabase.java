// Stand-in for Firebase Realtime Database (firebase-database is not served to this build): one
// in-process JSON tree per Application, whose listeners are called on the main looper. The tree is
// made of immutable HashMaps and leaves (String, Boolean, Long, Double); a write copies the maps on
// its path, so unchanged subtrees stay the same objects and snapshots never change. ".info/connected"
// is always true, because the tree is in the process.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes take effect at once under the instance lock and make each registration on, above or below
 * the written path recheck its data. The listener events themselves are posted to the main looper.
 */
public class FirebaseDatabase {
    /**
     * A fixed placeholder host, not the project's own database URL as the real library would use.
     */
    static final String URL = "https://db.example";
    private static FirebaseDatabase instance;

    final Handler main = new Handler(Looper.getMainLooper());
    private final Application app;
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    /** One database per Application, so a new Application starts empty. */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(String path) {
        return ".info/connected".equals(path) ? Boolean.TRUE : walk(root, path);
    }

    synchronized void write(String path, Object value) {
        root = replace(root, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
        for (Registration r : new ArrayList<>(registrations)) {
            String p = r.query.path;
            if (p.isEmpty() || path.isEmpty() || p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                r.update(false);
            }
        }
    }

    synchronized void addListener(Query query, Object listener, boolean child) {
        Registration r = new Registration(query, listener, child);
        registrations.add(r);
        r.update(true);
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.spec().equals(query.spec())) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** The node at a relative path ("a/b") below a node, or null. */
    static Object walk(Object node, String path) {
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object replace(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = replace(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A listener at a query; it remembers what it last saw, so it only hears of real changes. */
    private class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        boolean active = true;
        Object last;

        Registration(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }

        void update(boolean initial) {
            Object node = read(query.path);
            DatabaseReference ref = query.getRef();
            if (!child) {
                Object value = query.value(node);
                if (initial || !Objects.equals(value, last)) {
                    last = value;
                    DataSnapshot snapshot = new DataSnapshot(ref, value, query);
                    post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                }
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<?, ?> before = last == null ? new LinkedHashMap<>() : (Map<?, ?>) last;
            LinkedHashMap<String, Object> now = query.view(node);
            last = now;
            for (Map.Entry<?, ?> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot s = snapshot(ref, (String) e.getKey(), e.getValue());
                    post(() -> l.onChildRemoved(s));
                }
            }
            String previous = null;
            // onChildMoved is never fired here, even when a child's place in the query's order
            // changes; the real database reports such moves.
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot s = snapshot(ref, e.getKey(), e.getValue());
                String p = previous;
                if (!before.containsKey(e.getKey())) {
                    post(() -> l.onChildAdded(s, p));
                } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                    post(() -> l.onChildChanged(s, p));
                }
                previous = e.getKey();
            }
        }

        private DataSnapshot snapshot(DatabaseReference ref, String key, Object value) {
            DatabaseReference c = ref.child(key);
            return new DataSnapshot(c, value, c);
        }

        private void post(Runnable event) {
            main.post(() -> {
                if (active) {
                    event.run();
                }
            });
        }
    }
}
