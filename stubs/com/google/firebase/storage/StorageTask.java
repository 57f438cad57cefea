// Stand-in for Firebase Storage's task (firebase-storage is not served to this build): a GMS Task whose
// listener methods return the task itself, so the app can chain progress after success and failure.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.tasks.Task;

public abstract class StorageTask<T> extends Task<T> {
    final TaskCompletionSource<T> source;

    StorageTask() {
        this(new TaskCompletionSource<>());
    }

    private StorageTask(TaskCompletionSource<T> source) {
        super(source.getTask());
        this.source = source;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        super.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        super.addOnCompleteListener(listener);
        return this;
    }

    /** The copy is made at once, so the one progress report is the finished transfer. */
    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        super.addOnSuccessListener(listener::onProgress);
        return this;
    }

    public static class SnapshotBase {
        private final long bytes;

        SnapshotBase(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
