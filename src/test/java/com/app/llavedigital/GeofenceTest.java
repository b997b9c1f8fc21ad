package com.app.llavedigital;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.llavedigital.models.GeofenceResponse.Geofence;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private static Geofence parse(String json) {
        return new Gson().fromJson(json, Geofence.class);
    }

    /** A circle contains points within its radius in metres and not those beyond it. */
    @Test
    public void circleUsesRadiusInMetres() {
        Geofence circle = parse("{\"id\":1,\"name\":\"Base\",\"type\":\"circle\","
                + "\"latitude\":19.0,\"longitude\":-99.0,\"radius\":150}");
        assertTrue(circle.isPointInGeofence(19.0009, -99.0));   // ~100 m north
        assertFalse(circle.isPointInGeofence(19.0027, -99.0));  // ~300 m north
    }

    /** A polygon decides by edge crossings, not by its latitude band. */
    @Test
    public void polygonUsesEdgeCrossings() {
        Geofence square = parse("{\"id\":2,\"name\":\"Patio\",\"type\":\"poligono\","
                + "\"polygon\":[[19.0,-99.01],[19.0,-99.0],[19.01,-99.0],[19.01,-99.01]]}");
        assertTrue(square.isPointInGeofence(19.005, -99.005));
        assertFalse(square.isPointInGeofence(19.005, -98.99));  // east: no edge crossed
        assertFalse(square.isPointInGeofence(19.005, -99.02));  // west: two edges crossed
    }
}
