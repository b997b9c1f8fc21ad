/*
 * Manages one Bluetooth RFCOMM link to a device. A background thread connects; a second thread
 * then reads newline-terminated text and routes each message to the callback as an event array, a
 * response object, a status record or raw text. Each send writes to the shared output stream on
 * its own short-lived thread. The socket, streams and callback are shared fields set by
 * connectToDevice and closed by disconnect, so sending works only after a connection has set the
 * streams.
 */
package com.app.llavedigital.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.app.llavedigital.models.ArduinoRequest;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ArduinoService {
    private static final String TAG = "ArduinoService";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Replaced on every connect and read by all worker threads when they report results.
     */
    private ArduinoCallback callback;
    /**
     * Set before the streams are closed, so the read loop can tell a requested disconnect from a
     * dropped link. Each connect clears it again.
     */
    private volatile boolean closing = false;
    private Gson gson;

    /**
     * Each method is called on a worker thread, so an implementation must switch to the main
     * thread before touching views.
     */
    public interface ArduinoCallback {
        void onConnectionSuccess();

        void onConnectionError(String error);

        void onDataReceived(String data);

        void onJsonReceived(ArduinoResponse response);

        void onEstatusDataReceived(EstatusData data);

        void onError(String error);
    }

    public ArduinoService() {
        gson = new Gson();
    }

    public void connectToDevice(BluetoothDevice device, ArduinoCallback callback) {
        this.callback = callback;
        closing = false;
        new Thread(() -> {
            try {
                // The blocking connect runs off the caller's thread. On success the streams are
                // stored and reading continues on another thread, so this thread ends.
                bluetoothSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                bluetoothSocket.connect();
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
                startReading();
            } catch (IOException e) {
                Log.e(TAG, "Error al conectar: " + e.getMessage());
                // Releases the socket that failed to connect.
                disconnect();
                if (callback != null) {
                    callback.onConnectionError(e.getMessage());
                }
            }
        }).start();
    }

    private void startReading() {
        new Thread(() -> {
            // The reader decodes UTF-8 across reads, so a character split between two reads arrives
            // whole.
            InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            char[] buffer = new char[1024];
            int chars;
            // Holds text received after the last newline until the rest arrives. A single read
            // can carry part of a message or several messages.
            StringBuilder messageBuffer = new StringBuilder();

            try {
                while (true) {
                    chars = reader.read(buffer);
                    if (chars == -1) {
                        // End of stream after a requested disconnect stays silent; otherwise the
                        // device closed the link and onError reports it.
                        if (!closing && callback != null) {
                            callback.onError("Conexión cerrada por el dispositivo");
                        }
                        break;
                    }
                    messageBuffer.append(buffer, 0, chars);
                    int newlineIndex;
                    // Each newline ends one message. For example, a read of {"a":1}\n{"b" passes
                    // on {"a":1} and keeps {"b" until its newline arrives. Blank lines are
                    // dropped, and trim also removes a trailing carriage return.
                    while ((newlineIndex = messageBuffer.indexOf("\n")) != -1) {
                        String completeMessage = messageBuffer.substring(0, newlineIndex).trim();
                        messageBuffer.delete(0, newlineIndex + 1);
                        if (!completeMessage.isEmpty()) {
                            Log.d(TAG, "Mensaje completo recibido: " + ocultarToken(completeMessage));
                            procesarMensaje(completeMessage);
                        }
                    }
                    // Si el buffer crece demasiado sin \n, limpiarlo para evitar memory leak
                    if (messageBuffer.length() > 8192) {
                        Log.w(TAG, "⚠️ Buffer demasiado grande sin \\n, limpiando");
                        messageBuffer.setLength(0);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error al leer datos: " + e.getMessage());
                // As with end of stream, a read error caused by disconnect closing the streams is
                // not reported.
                if (!closing && callback != null) {
                    callback.onError("Error de conexión");
                }
            }
        }).start();
    }

    private void procesarMensaje(String jsonMessage) {
        // Only the first 80 characters are logged, with token values masked.
        Log.d(TAG, "🔍 procesarMensaje: " + ocultarToken(jsonMessage.substring(0, Math.min(80, jsonMessage.length()))));

        // Respuesta a listar_eventos: array JSON [...]
        if (jsonMessage.trim().startsWith("[")) {
            Log.d(TAG, "📋 Array de eventos detectado → onJsonReceived");
            ArduinoResponse array = new ArduinoResponse();
            array.setMensaje(jsonMessage); // guardamos el array raw como mensaje
            if (callback != null)
                callback.onJsonReceived(array);
            return;
        }

        // Intentar parsear como ArduinoResponse (objeto JSON)
        try {
            ArduinoResponse response = gson.fromJson(jsonMessage, ArduinoResponse.class);
            // Gson leaves absent fields null. So an object with none of these four keys, such as a
            // status record, falls through to the next parse instead of counting as a response.
            if (response != null && (response.getCodigo() != null ||
                    response.getMensaje() != null ||
                    response.getToken() != null ||
                    response.getError() != null)) {
                if (callback != null)
                    callback.onJsonReceived(response);
                return;
            }
        } catch (JsonSyntaxException ignored) {
        }

        // Intentar parsear como EstatusData
        try {
            EstatusData estatusData = gson.fromJson(jsonMessage, EstatusData.class);
            // A status record is recognised only by tipo equal to estatus_datos; any other object
            // ends up delivered as raw text.
            if (estatusData != null && "estatus_datos".equals(estatusData.getTipo())) {
                if (callback != null)
                    callback.onEstatusDataReceived(estatusData);
                return;
            }
        } catch (JsonSyntaxException ignored) {
        }

        // Si no parsea, enviar como string raw
        if (callback != null)
            callback.onDataReceived(jsonMessage);
    }

    public void sendJsonToArduino(ArduinoRequest request) {
        // Until a connection has set the output stream, a send is dropped with only a log entry
        // and no callback.
        if (outputStream == null) {
            Log.e(TAG, "OutputStream no disponible");
            return;
        }

        new Thread(() -> {
            try {
                // The serialized request is written as is, with no delimiter added, using the
                // platform default charset.
                String json = gson.toJson(request);
                outputStream.write(json.getBytes());
                outputStream.flush();
                Log.d(TAG, "JSON enviado a Arduino: " + json);
            } catch (IOException e) {
                Log.e(TAG, "Error al enviar JSON: " + e.getMessage());
                if (callback != null) {
                    callback.onError("Error al enviar datos");
                }
            }
        }).start();
    }

    public void sendStringToArduino(String data) {
        if (outputStream == null) {
            Log.e(TAG, "OutputStream no disponible");
            return;
        }

        // Each send gets its own thread, so this class does not fix the order of two sends made
        // close together.
        new Thread(() -> {
            try {
                outputStream.write(data.getBytes());
                outputStream.flush();
                Log.d(TAG, "Datos enviados a Arduino: " + ocultarToken(data));
            } catch (IOException e) {
                Log.e(TAG, "Error al enviar datos: " + e.getMessage());
                if (callback != null) {
                    callback.onError("Error al enviar datos");
                }
            }
        }).start();
    }

    public void disconnect() {
        // The flag is set before anything is closed, so the reader thread, woken by the close with
        // end of stream or an IOException, reports nothing. An IOException from one close skips
        // the closes after it.
        closing = true;
        try {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (bluetoothSocket != null)
                bluetoothSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error al desconectar: " + e.getMessage());
        }
    }

    /**
     * The text for the log, with each token value replaced (also one cut short), so no token
     * reaches the system log.
     */
    public static String ocultarToken(String json) {
        // Group 1 keeps the key, the colon and the opening quote, and everything up to the next
        // quote is replaced. For example, "token": "abc" becomes "token": "[oculto]".
        return json.replaceAll("(\"token\"\\s*:\\s*\")[^\"]*", "$1[oculto]");
    }

    public boolean isConnected() {
        // True only while a socket exists and reports an open connection; once disconnect has
        // closed the socket, it returns false.
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }
}
