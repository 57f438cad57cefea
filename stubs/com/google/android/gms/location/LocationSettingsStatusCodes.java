// Stand-in for Google Play services' location status codes (play-services-location is not in this
// build: the Play services host app behind it cannot run here). SUCCESS and RESOLUTION_REQUIRED come
// from the real CommonStatusCodes; the values are the documented ones.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
