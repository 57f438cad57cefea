// Stand-in for Google Play services' LocationResult (play-services-location is not in this build:
// the Play services host app behind it cannot run here).
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
