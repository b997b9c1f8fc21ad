/*
 * Defines the callbacks HomePresenter drives on the home screen: user data, Bluetooth and device
 * status, progress and messages, codes from the lock and the server, map and location, and the
 * status display.
 */
package com.app.llavedigital.home;

import com.app.llavedigital.models.EstatusData;

/**
 * Screen-side calls the home presenter makes.
 */
public interface HomeContract {
    interface View {
        void showUserData(String name, String email);

        void updateBluetoothStatus(String status, int colorResource);

        void showBluetoothError(String message);

        void updateDeviceInfo(String name, String address);

        void showProgress(String message);

        void hideProgress();

        void showMessage(String message);

        /**
         * HomePresenter calls this when a lock response carries a code, ahead of any message in
         * it.
         */
        void onCodeReceivedFromArduino(String code);

        /**
         * Called only with a code the server accepted, after the validation progress is hidden.
         */
        void onCodeReceivedFromServer(String code);

        void navigateToLogin();

        /**
         * colorResId is a color resource; on a rejection or a failed request the presenter passes
         * android.R.color.holo_red_dark.
         */
        void updateLockStatus(String status, int colorResId);

        void setupMap();

        void requestLocationPermission();

        void showLocationError(String message);

        void updateMapLocation(double latitude, double longitude);

        void centerMapOnLocation(double latitude, double longitude);

        void onEstatusDataReceived(EstatusData data);

        void showEstatusStarted();

        void showEstatusStopped();

        void showGpsSpoofingError(String message);

        void showGeofenceError(String message);

        void showLockButton(boolean show);

        void updateConnectButtonState(boolean enabled, boolean visible, boolean hasGeofences);
    }
}
