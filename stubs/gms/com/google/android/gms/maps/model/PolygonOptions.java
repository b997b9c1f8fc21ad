// Stand-in for the Play services class of this name: the real map classes need the Play services
// app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    // Stroke and fill only style the drawing, which this stand-in does not do.
    public PolygonOptions strokeWidth(float strokeWidth) {
        return this;
    }

    public PolygonOptions strokeColor(int strokeColor) {
        return this;
    }

    public PolygonOptions fillColor(int fillColor) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
