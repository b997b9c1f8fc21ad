// Stand-in for the Play services class of this name: the real location API needs the Play
// services app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
