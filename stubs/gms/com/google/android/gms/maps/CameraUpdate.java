// Stand-in for the Play services class of this name: the real map classes need the Play services
// app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    // Either value may be null, meaning the update leaves it unchanged.
    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    public Float getZoom() {
        return zoom;
    }
}
