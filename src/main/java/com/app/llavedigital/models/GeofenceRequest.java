package com.app.llavedigital.models;

/**
 * Asks for the user's zones within radius metres of the point.
 */
public class GeofenceRequest {
    private final String userId;
    private final double lat;
    private final double lon;
    private final double radius;

    public GeofenceRequest(String userId, double lat, double lon, double radius) {
        this.userId = userId;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }
}
