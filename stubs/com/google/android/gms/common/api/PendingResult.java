// Stand-in for Google Play services' PendingResult (play-services-base is not in this build: the
// Play services host app it talks to cannot run here). Implementations deliver their result later.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
