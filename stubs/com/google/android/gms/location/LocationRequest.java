// Stand-in for Google Play services' LocationRequest (play-services-location is not in this build:
// the Play services host app behind it cannot run here). The stand-in client passes the interval on
// to LocationManager; the priority and fastest interval have no place in the call it makes.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
