package com.app.llavedigital.models;

/**
 * An order for the lock, sent as JSON, e.g. {"orden":"listar_eventos"}.
 */
public class ArduinoRequest {
    private final String orden;

    public ArduinoRequest(String orden) {
        this.orden = orden;
    }
}
