/*
 * Holds one status frame from the lock, filled by Gson from a JSON line, with each SerializedName
 * mapping a snake_case key of the frame onto a field. The ArduinoService test feeds a frame whose
 * tipo is estatus_datos and reads contador and tiempo_restante back through these getters.
 */
package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

/**
 * A status frame that the lock sends in mode 2 ("tipo":"estatus_datos").
 */
public class EstatusData {
    private String tipo;
    private int contador;
    /**
     * A key missing from a frame leaves its int field at 0 and its String field null.
     */
    @SerializedName("tiempo_restante")
    private int tiempoRestante;
    @SerializedName("estado_chapa")
    private String estadoChapa;
    @SerializedName("estado_out_gps")
    private int estadoOutGps;
    @SerializedName("gps_confirmacion")
    private String gpsConfirmacion;
    @SerializedName("sensor_chapa")
    private int sensorChapa;
    @SerializedName("paro_m_gps")
    private String paroMGps;
    private String ign;

    public String getTipo() {
        return tipo;
    }

    public int getContador() {
        return contador;
    }

    public int getTiempoRestante() {
        return tiempoRestante;
    }

    public String getEstadoChapa() {
        return estadoChapa;
    }

    public int getEstadoOutGps() {
        return estadoOutGps;
    }

    public String getGpsConfirmacion() {
        return gpsConfirmacion;
    }

    public int getSensorChapa() {
        return sensorChapa;
    }

    public String getParoMGps() {
        return paroMGps;
    }

    public String getIgn() {
        return ign;
    }
}
