// Stand-in for the Play services class of this name: the real map classes need the Play services
// app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<Polygon> shapesOnMap;

    // shapesOnMap is the map's list of polygons; remove() takes this polygon out of it.
    public Polygon(PolygonOptions options, List<Polygon> shapesOnMap) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.shapesOnMap = shapesOnMap;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        shapesOnMap.remove(this);
    }
}
