package com.app.llavedigital.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

/**
 * Map set-up for the home screen: a normal map with zoom, compass and my-location controls.
 */
public class MapsHelper {
    private final GoogleMap googleMap;

    public MapsHelper(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public void setupMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
    }
}
