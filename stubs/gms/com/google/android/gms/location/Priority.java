// Stand-in for the Play services class of this name: the real location API needs the Play
// services app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
