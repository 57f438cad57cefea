// Stand-in for Google Play services' Api token (play-services-base is not in this build: the Play
// services host app it talks to cannot run here). It only names the API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
