// Stand-in for Google Play services' LocationServices (play-services-location is not in this build:
// the Play services host app behind it cannot run here). The settings check, posted on the main
// looper, answers SUCCESS when LocationManager has gps or network on, else RESOLUTION_REQUIRED
// whose resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = (client, request) -> new PendingResult<LocationSettingsResult>() {
        @Override
        public void setResultCallback(ResultCallback<? super LocationSettingsResult> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(check(client.getContext())));
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    static LocationSettingsResult check(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return new LocationSettingsResult(new Status(CommonStatusCodes.SUCCESS));
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
        return new LocationSettingsResult(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                "Location is turned off", resolution));
    }
}
