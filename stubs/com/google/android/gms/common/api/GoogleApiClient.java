// Stand-in for Google Play services' GoogleApiClient (play-services-base is not in this build: the
// Play services host app it connects to cannot run here). The location stand-ins use the framework's
// LocationManager, so the client only carries the context and connect() has nothing to bind to.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context mContext;

    GoogleApiClient(Context context) {
        mContext = context;
    }

    /** The application context that the stand-in APIs use. */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            mContext = app != null ? app : context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext);
        }
    }
}
