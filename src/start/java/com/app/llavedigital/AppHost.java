/*
 * Builds the Robolectric world the app runs in, all read from one data file: the server object
 * listening on the app's base_url, runtime permissions and battery exemption, Bluetooth on with
 * one bonded lock device, the lock object bound to that device's RFCOMM socket, and a GPS fix at a
 * zone centre. launch then opens the launcher activity, and giveFix can move the fix later.
 */
package com.app.llavedigital;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import standin.LockStandIn;
import standin.ServerStandIn;

/**
 * The host set-up that the start and the tests share, in Robolectric: the server stand-in on
 * base_url, the app's permissions granted and its battery optimisation off, the lock stand-in
 * paired and serving the RFCOMM socket, and a GPS fix at the centre of the data file's first zone.
 */
public final class AppHost {
    /**
     * The service UUID for the lock's socket; ArduinoServiceTest creates its socket with the same
     * value.
     */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Kept across instances so a new host stops the previous lock before attaching its own to the
     * same device.
     */
    private static LockStandIn lastLock;

    public final ServerStandIn server;
    public final LockStandIn lock;
    public final BluetoothDevice lockDevice;
    public final double zoneLatitude;
    public final double zoneLongitude;

    private AppHost() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Started on base_url so ApiClient reaches it with no change to the app's configuration.
        server = ServerStandIn.start(app.getString(R.string.base_url));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);

        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // The data file supplies the first lock's address, name, secret and eventos, and the first
        // zone's centre.
        JsonObject data = ServerStandIn.readData();
        JsonObject lockData = data.getAsJsonArray("locks").get(0).getAsJsonObject();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        lockDevice = adapter.getRemoteDevice(lockData.get("address").getAsString());
        shadowOf(lockDevice).setName(lockData.get("name").getAsString());
        shadowOf(adapter).setBondedDevices(Collections.singleton(lockDevice));
        if (lastLock != null) {
            lastLock.stop();
        }
        lock = new LockStandIn(lockData.get("secret").getAsString(),
                lockData.getAsJsonArray("eventos"));
        // Attached to the socket for this device and UUID, the same pair ArduinoServiceTest opens
        // to feed and read the app side's streams.
        lock.attach(lockDevice.createRfcommSocketToServiceRecord(SERIAL_PORT));
        lastLock = lock;

        JsonObject zone = data.getAsJsonArray("zones").get(0).getAsJsonObject();
        zoneLatitude = zone.get("latitude").getAsDouble();
        zoneLongitude = zone.get("longitude").getAsDouble();
        // The fix starts at the first zone's centre, inside any circle zone with a non-negative
        // radius.
        giveFix(zoneLatitude, zoneLongitude);
    }

    public static AppHost start() throws IOException {
        return new AppHost();
    }

    /**
     * The manifest's launcher activity, opened as the phone's launcher would.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The class is loaded from the launch intent's component, so the activity follows the
        // manifest; the controller is returned uncreated, and callers run setup() on it.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch);
    }

    /**
     * A GPS fix through Android's LocationManager, where the location stand-in reads it.
     */
    public static void giveFix(double latitude, double longitude) {
        ShadowLocationManager locationManager = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy, wall time and elapsed realtime are all set so the Location is complete and
        // current when reported.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
    }
}
