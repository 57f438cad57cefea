// Stand-in for Google Play services' LocationSettingsRequest (play-services-location is not in this
// build: the Play services host app behind it cannot run here). The stand-in settings check only
// asks whether a location provider is on, so the request carries nothing.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
