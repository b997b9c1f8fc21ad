package com.app.llavedigital.models;

/**
 * An event that the lock stored while offline, as kept in the database and sent to the server.
 */
public class Evento {
    private final transient long id;
    private final String mac;
    private final double lat;
    private final double lon;
    private final String datetime;
    private final String evento;
    private final String estado;

    public Evento(long id, String mac, double lat, double lon, String datetime, String evento,
            String estado) {
        this.id = id;
        this.mac = mac;
        this.lat = lat;
        this.lon = lon;
        this.datetime = datetime;
        this.evento = evento;
        this.estado = estado;
    }

    public long getId() {
        return id;
    }
}
