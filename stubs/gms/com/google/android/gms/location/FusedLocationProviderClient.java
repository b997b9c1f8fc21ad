// Stand-in for the Play services class of this name: the real client gets fixes through the Play
// services app, which the Robolectric host lacks. This one reads Android's LocationManager (GPS
// provider), so Robolectric's ShadowLocationManager can feed it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context appContext = context.getApplicationContext();
        locationManager = (LocationManager) (appContext != null ? appContext : context)
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The priority argument is ignored here, and any cached GPS fix is returned; Play services
     * uses the priority to choose accuracy and power use.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source =
                token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                return Tasks.forResult(last);
            }
            LocationListener listener = new FixListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    locationManager.removeUpdates(this);
                    source.trySetResult(location);
                }
            };
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            if (token != null) {
                token.onCanceledRequested(() -> locationManager.removeUpdates(listener));
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(
            LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new FixListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onLocationResult(
                        LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            // Only the request's interval and minimum distance are used, and its priority and
            // other settings are ignored, unlike Play services, which applies them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getIntervalMillis(), request.getMinUpdateDistanceMeters(), listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    // Implements every LocationListener method so it also works on SDKs without the defaults.
    @SuppressWarnings("deprecation")
    private abstract static class FixListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    }
}
