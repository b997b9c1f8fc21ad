package com.app.llavedigital.models;

/**
 * The lock's code, sent to the server with the chosen mode, the lock, the current zone and the
 * phone's position.
 */
public class CodeRequest {
    private final String userId;
    private final String codigo;
    private final int opcion;
    private final String mac;
    private final Integer geofenceId;
    private final Double geofenceLat;
    private final Double geofenceLng;
    private final double lat;
    private final double lon;

    public CodeRequest(String userId, String codigo, int opcion, String mac, Integer geofenceId,
            Double geofenceLat, Double geofenceLng, double lat, double lon) {
        this.userId = userId;
        this.codigo = codigo;
        this.opcion = opcion;
        this.mac = mac;
        this.geofenceId = geofenceId;
        this.geofenceLat = geofenceLat;
        this.geofenceLng = geofenceLng;
        this.lat = lat;
        this.lon = lon;
    }
}
