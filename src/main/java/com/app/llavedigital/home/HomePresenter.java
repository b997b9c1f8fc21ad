/*
 * Connects the home screen to session data, the lock connection through ArduinoService, location
 * updates, the current zone and the server's code exchange. The lock address, zone and last
 * position are kept as fields and sent with each code request. For those values to be set,
 * connectToSelectedDevice, setCurrentGeofence and updateLocation must run first. Every callback
 * checks for a view before using it. detachView drops the view and cancels the pending code
 * request, so late answers are ignored.
 */
package com.app.llavedigital.home;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.bluetooth.ArduinoService;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.models.ArduinoRequest;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.CodeRequest;
import com.app.llavedigital.models.CodeResponse;
import com.app.llavedigital.models.EstatusData;
import com.app.llavedigital.network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home logic: the session user, the Bluetooth link to the lock, the position and current zone, and
 * the code exchange with the server.
 */
public class HomePresenter {
    private final Context context;
    private final SessionManager sessionManager;
    /**
     * Null after detachView; every method that calls the view checks this first.
     */
    private HomeContract.View view;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set from outside through setArduinoService; null until then and after disconnectBluetooth.
     */
    private ArduinoService arduinoService;
    /**
     * Set by connectToSelectedDevice and sent as the mac of each code request; null before a
     * device is chosen and after a disconnect.
     */
    private String deviceAddress;

    /**
     * The zone values stay null until setCurrentGeofence runs and are then sent as given, nulls
     * included.
     */
    private Integer geofenceId;
    private Double geofenceLat;
    private Double geofenceLng;
    /**
     * Stays 0.0 until the first updateLocation call, and a code request sent before any fix
     * carries 0.0.
     */
    private double currentLatitude;
    private double currentLongitude;

    /**
     * Marks that the current status run has been announced, so showEstatusStarted fires once per
     * run.
     */
    private boolean estatusStarted = false;
    /**
     * Holds only the latest code call, so detachView can cancel it.
     */
    private Call<CodeResponse> pendingCode;

    public HomePresenter(Context context) {
        this.context = context;
        this.sessionManager = new SessionManager(context);
    }

    public void attachView(HomeContract.View view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        // After the cancel, the callback's onFailure sees isCanceled and returns without touching
        // the view.
        if (pendingCode != null) {
            pendingCode.cancel();
        }
    }

    public void loadUserData() {
        if (view != null) {
            view.showUserData(sessionManager.getFullName(), sessionManager.getMail());
        }
    }

    public String getUserId() {
        return sessionManager.getUserId();
    }

    public void initBluetooth(Context context) {
        // Uses the context passed in, not the stored one, to get the adapter.
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        // The adapter is stored even when there is no view, so later calls can still use it.
        if (view == null) {
            return;
        }
        // Checked in order: no adapter gives an error; a live lock connection shows green before
        // the adapter state is read; a disabled adapter shows gray; anything else shows red.
        if (bluetoothAdapter == null) {
            view.showBluetoothError("Bluetooth no disponible");
        } else if (isBluetoothConnected()) {
            view.updateBluetoothStatus("Conectado", R.color.status_green);
        } else if (!bluetoothAdapter.isEnabled()) {
            view.updateBluetoothStatus("Bluetooth desactivado", R.color.status_gray);
        } else {
            view.updateBluetoothStatus("Desconectado", R.color.status_red);
        }
    }

    public void setArduinoService(ArduinoService arduinoService) {
        this.arduinoService = arduinoService;
    }

    public boolean isBluetoothConnected() {
        return arduinoService != null && arduinoService.isConnected();
    }

    /**
     * Shows the lock and asks it for the events it stored while offline; it answers with a JSON
     * array.
     */
    public void connectToSelectedDevice(String name, String address) {
        deviceAddress = address;
        if (view != null) {
            view.updateDeviceInfo(name, address);
            view.updateBluetoothStatus("Conectado a " + name, R.color.status_green);
        }
        if (arduinoService != null) {
            // With no service set nothing is requested, though the device is still shown as
            // connected.
            arduinoService.sendJsonToArduino(new ArduinoRequest("listar_eventos"));
        }
    }

    public void disconnectBluetooth() {
        if (arduinoService != null) {
            arduinoService.disconnect();
            // Cleared so isBluetoothConnected reports false and no later call reaches the closed
            // service.
            arduinoService = null;
        }
        deviceAddress = null;
        if (view != null) {
            view.updateBluetoothStatus("Desconectado", R.color.status_red);
        }
    }

    public void onArduinoResponseReceived(ArduinoResponse response) {
        if (view == null) {
            return;
        }
        // A code takes priority over a message; a response with neither, such as one carrying only
        // an error or a token, shows nothing.
        if (response.getCodigo() != null) {
            view.onCodeReceivedFromArduino(response.getCodigo());
        } else if (response.getMensaje() != null) {
            view.showMessage(response.getMensaje());
        }
    }

    public void setCurrentGeofence(Integer id, Double lat, Double lng) {
        geofenceId = id;
        geofenceLat = lat;
        geofenceLng = lng;
    }

    /**
     * Sends the lock's code with the mode, the lock, the zone and the position. Only a code that
     * the server accepts reaches the view, which then sends it to the lock.
     */
    public void requestCodeFromServerWithOption(String code, int option) {
        if (view == null) {
            return;
        }
        view.showProgress("Validando con el servidor...");
        // Each call replaces pendingCode; the request reads the values held at this moment: the
        // session's user id, the lock address, the zone and the last position.
        pendingCode = ApiClient.getApiService(context).exchangeCode(new CodeRequest(
                getUserId(), code, option, deviceAddress, geofenceId, geofenceLat, geofenceLng,
                currentLatitude, currentLongitude));
        pendingCode.enqueue(new Callback<CodeResponse>() {
            @Override
            public void onResponse(Call<CodeResponse> call, Response<CodeResponse> response) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                CodeResponse body = response.body();
                // All three conditions must hold; an HTTP error gives a null body and so leads to
                // the default rejection text.
                if (body != null && body.isSuccess() && body.getCodigo() != null) {
                    view.onCodeReceivedFromServer(body.getCodigo());
                } else {
                    // The server's message is used when present, otherwise a fixed rejection text.
                    view.updateLockStatus(body != null && body.getMessage() != null
                                    ? body.getMessage() : "Solicitud rechazada por el servidor",
                            android.R.color.holo_red_dark);
                }
            }

            @Override
            public void onFailure(Call<CodeResponse> call, Throwable t) {
                // A cancelled call comes from detachView, after the view is already gone.
                if (view == null || call.isCanceled()) {
                    return;
                }
                view.hideProgress();
                view.updateLockStatus("Error de conexión con el servidor",
                        android.R.color.holo_red_dark);
            }
        });
    }

    public void updateLocation(double latitude, double longitude) {
        // Stored even without a view, so the next code request sends this position.
        currentLatitude = latitude;
        currentLongitude = longitude;
        if (view != null) {
            view.updateMapLocation(latitude, longitude);
        }
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public void onMapReady() {
        if (view == null) {
            return;
        }
        // The map is set up only when fine location is granted; otherwise the view asks, and the
        // answer comes back through the two methods below.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            view.setupMap();
        } else {
            view.requestLocationPermission();
        }
    }

    public void onLocationPermissionGranted() {
        if (view != null) {
            view.setupMap();
        }
    }

    public void onLocationPermissionDenied() {
        if (view != null) {
            view.showLocationError("Se necesita el permiso de ubicación para verificar la zona");
        }
    }

    /**
     * The first frame of a run starts the status display; a frame with no time left ends it.
     */
    public void onEstatusDataReceived(EstatusData data) {
        if (view == null) {
            return;
        }
        view.onEstatusDataReceived(data);
        // Example: frames with 30, 20 and 10 show started once; a frame with 0 shows stopped and
        // resets the flag, so the next frame starts a new run. A first frame already at 0 shows
        // started and stopped in the same call.
        if (!estatusStarted) {
            estatusStarted = true;
            view.showEstatusStarted();
        }
        if (data.getTiempoRestante() == 0) {
            estatusStarted = false;
            view.showEstatusStopped();
        }
    }

    public void logout() {
        // Clears the preferences and the stored user row before the view goes to login.
        sessionManager.logout();
        if (view != null) {
            view.navigateToLogin();
        }
    }
}
