// Stand-in for Firebase Realtime Database's query (firebase-database is not served to this build):
// an ordering (by key, or by a child's value), optional start/end bounds and a limit, applied to the
// children of one location of the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private String orderBy;     // a child path, or null to order by key
    private Object[] start, end; // {value, key or null}
    private int limit;          // n > 0: first n, n < 0: last -n

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    /**
     * Each orderBy call here replaces the previous ordering, unlike Firebase, which throws
     * IllegalArgumentException when a query is given a second ordering.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderBy = DatabaseReference.join("", child);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = null;
        return q;
    }

    private Query bound(boolean isStart, boolean isEnd, Object value, String key) {
        Query q = copy();
        Object[] b = {value, key};
        // A repeated startAt, endAt or equalTo here overwrites the earlier bound, unlike Firebase,
        // which throws IllegalArgumentException when the same bound is set twice.
        if (isStart) {
            q.start = b;
        }
        if (isEnd) {
            q.end = b;
        }
        return q;
    }

    public Query startAt(String value) {
        return bound(true, false, value, null);
    }

    public Query startAt(String value, String key) {
        return bound(true, false, value, key);
    }

    public Query startAt(boolean value) {
        return bound(true, false, value, null);
    }

    public Query endAt(boolean value, String key) {
        return bound(false, true, value, key);
    }

    public Query endAt(String value) {
        return bound(false, true, value, null);
    }

    public Query endAt(double value) {
        return bound(false, true, value, null);
    }

    public Query endAt(double value, String key) {
        return bound(false, true, value, key);
    }

    public Query equalTo(String value) {
        return bound(true, true, value, null);
    }

    public Query equalTo(boolean value) {
        return bound(true, true, value, null);
    }

    public Query limitToFirst(int n) {
        Query q = copy();
        // There is no check on n here: 0 means no limit and a negative n acts as limitToLast(-n),
        // unlike Firebase, which throws IllegalArgumentException for a limit that is not positive.
        q.limit = n;
        return q;
    }

    public Query limitToLast(int n) {
        Query q = copy();
        q.limit = -n;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * Empty in this stub, whereas Firebase keeps the location synced to its local cache.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        db.main.post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, listener);
    }

    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        // The task is completed from the in-process tree before get returns, unlike Firebase,
        // which may read from the server and complete later.
        source.setResult(snapshot());
        return source.getTask();
    }

    private DataSnapshot snapshot() {
        return new DataSnapshot(getRef(), value(db.read(path)), this);
    }

    /** What identifies a listener's query when it is removed. */
    String spec() {
        return path + "|" + orderBy + "|" + (start == null ? null : start[0] + "," + start[1])
                + "|" + (end == null ? null : end[0] + "," + end[1]) + "|" + limit;
    }

    /** The value a query sees: the node itself, or (with bounds or a limit) the children it keeps. */
    Object value(Object node) {
        if (start == null && end == null && limit == 0) {
            return node;
        }
        Map<String, Object> view = view(node);
        return view.isEmpty() ? null : view;
    }

    /** The children the query keeps, in query order. */
    LinkedHashMap<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> list = sorted(node);
        list.removeIf(e -> (start != null && compareToBound(e, start) < 0) || (end != null && compareToBound(e, end) > 0));
        int from = 0, to = list.size();
        if (limit > 0) {
            to = Math.min(limit, to);
        } else if (limit < 0) {
            from = Math.max(0, to + limit);
        }
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list.subList(from, to)) {
            view.put(e.getKey(), e.getValue());
        }
        return view;
    }

    /** The children of a node in query order. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> sorted(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            list.addAll(((Map<String, Object>) node).entrySet());
        }
        list.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(sortValue(a), sortValue(b));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        return list;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return FirebaseDatabase.walk(e.getValue(), orderBy);
    }

    private int compareToBound(Map.Entry<String, Object> e, Object[] bound) {
        if (orderBy == null) {
            return compareKeys(e.getKey(), String.valueOf(bound[0]));
        }
        int c = compareValues(sortValue(e), bound[0]);
        return c != 0 || bound[1] == null ? c : compareKeys(e.getKey(), (String) bound[1]);
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects (all equal). */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Keys that are 32-bit integers come first, in numeric order; the others follow as strings. */
    static int compareKeys(String a, String b) {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) {
            return Integer.compare(x, y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return Integer.toString(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
