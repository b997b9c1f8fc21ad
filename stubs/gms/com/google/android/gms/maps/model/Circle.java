// Stand-in for the Play services class of this name: the real map classes need the Play services
// app, which the Robolectric host lacks, so this plain version is compiled with the app.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final List<Circle> shapesOnMap;

    // shapesOnMap is the map's list of circles; remove() takes this circle out of it.
    public Circle(CircleOptions options, List<Circle> shapesOnMap) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.shapesOnMap = shapesOnMap;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        shapesOnMap.remove(this);
    }
}
