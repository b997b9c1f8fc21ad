// Stand-in for the Play services class of this name: the real map classes need the Play services
// app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
