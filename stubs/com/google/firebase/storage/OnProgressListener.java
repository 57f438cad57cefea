// Stand-in for Firebase Storage's progress listener (firebase-storage is not served to this build).
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
