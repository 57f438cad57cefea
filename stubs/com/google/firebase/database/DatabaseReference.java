// Stand-in for Firebase Realtime Database's reference (firebase-database is not served to this build):
// a location ("a/b") in the in-process tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long pushCount;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    /** A path joined to another, without empty segments. */
    static String join(String path, String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(key);
            }
        }
        return sb.toString();
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, join(this.path, path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /**
     * A child with a new key: 8 characters of time and 4 of a counter, in an alphabet whose order is
     * ASCII order, so keys sort by creation as strings, then 8 random characters.
     */
    public DatabaseReference push() {
        long count;
        synchronized (DatabaseReference.class) {
            count = pushCount++;
        }
        StringBuilder key = new StringBuilder();
        append(key, System.currentTimeMillis(), 8);
        append(key, count, 4);
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return child(key.toString());
    }

    private static void append(StringBuilder sb, long n, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            sb.append(PUSH_CHARS.charAt((int) ((n >>> (6 * i)) & 63)));
        }
    }

    public com.google.firebase.tasks.Task<Void> setValue(Object value) {
        return write(value, null);
    }

    /** The priority (GeoFire passes one) is accepted and not kept. */
    public com.google.firebase.tasks.Task<Void> setValue(Object value, Object priority) {
        return write(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(value, listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        write(value, listener);
    }

    public Task<Void> removeValue() {
        return write(null, null);
    }

    private com.google.firebase.tasks.Task<Void> write(Object value, CompletionListener listener) {
        db.write(path, Mapper.toTree(value));
        if (listener != null) {
            db.main.post(() -> listener.onComplete(null, this));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return new com.google.firebase.tasks.Task<>(source.getTask());
    }

    @Override
    public String toString() {
        return path.isEmpty() ? FirebaseDatabase.URL : FirebaseDatabase.URL + "/" + path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
