// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location is not in
// this build: the Play services host app that fuses locations cannot run here). It answers from the
// framework's LocationManager: the newest last known location of the enabled providers, and for
// updates that location followed by LocationManager's own updates, on the looper given.
// removeLocationUpdates ends them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each enabled provider other than passive gets the same listener, so one callback can hear fixes
 * from several providers in turn. Play services instead fuses them into one stream.
 */
public class FusedLocationProviderClient {
    private final LocationManager mManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnown());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        try {
            final Location last = lastKnown();
            LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
            mListeners.put(callback, listener);
            for (String provider : enabledProviders()) {
                mManager.requestLocationUpdates(provider, request.mInterval, 0f, listener, looper);
            }
            if (last != null) {
                new Handler(looper).post(() -> {
                    if (mListeners.containsKey(callback)) {
                        callback.onLocationResult(new LocationResult(last));
                    }
                });
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        for (String p : mManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                providers.add(p);
            }
        }
        return providers;
    }

    private Location lastKnown() {
        Location best = null;
        for (String provider : enabledProviders()) {
            Location l = mManager.getLastKnownLocation(provider);
            if (l != null && (best == null || newer(l, best))) {
                best = l;
            }
        }
        return best;
    }

    private static boolean newer(Location a, Location b) {
        long diff = a.getElapsedRealtimeNanos() - b.getElapsedRealtimeNanos();
        return diff != 0 ? diff > 0 : a.getTime() > b.getTime();
    }
}
