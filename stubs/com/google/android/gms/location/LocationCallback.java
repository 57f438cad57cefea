// Stand-in for Google Play services' LocationCallback (play-services-location is not in this build:
// the Play services host app behind it cannot run here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
