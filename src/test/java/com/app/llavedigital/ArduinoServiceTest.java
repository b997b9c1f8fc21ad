/*
 * Exercises ArduinoService over a Robolectric Bluetooth socket. Before each test it connects to a
 * fixed device and records every callback in lists. Tests then write text into the socket's input
 * feeder and poll until the right list grows. Together they cover newline framing, routing of each
 * line kind to its callback, the exact bytes that a send writes, and a dropped link reported after
 * a reconnect.
 */
package com.app.llavedigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.app.llavedigital.bluetooth.ArduinoService;
import com.app.llavedigital.models.ArduinoRequest;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ArduinoServiceTest {
    /**
     * The lists are copy-on-write because the service's callbacks may fire on another thread while
     * the test thread polls them.
     */
    private final List<ArduinoResponse> json = new CopyOnWriteArrayList<>();
    private final List<EstatusData> status = new CopyOnWriteArrayList<>();
    private final List<String> raw = new CopyOnWriteArrayList<>();
    private final List<String> connected = new CopyOnWriteArrayList<>();
    private final ArduinoService service = new ArduinoService();
    private BluetoothSocket socket;

    @Before
    public void connect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device =
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Created for the same device and UUID the service connects with, so this socket's shadow
        // streams are the ones the service uses.
        socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        service.connectToDevice(device, new ArduinoService.ArduinoCallback() {
            public void onConnectionSuccess() { connected.add("ok"); }
            public void onConnectionError(String error) { connected.add(error); }
            public void onDataReceived(String data) { raw.add(data); }
            public void onJsonReceived(ArduinoResponse response) { json.add(response); }
            public void onEstatusDataReceived(EstatusData data) { status.add(data); }
            public void onError(String error) { raw.add("error: " + error); }
        });
        // The first connection event must be the success marker; an error message there fails the
        // equality.
        waitFor(() -> !connected.isEmpty());
        assertEquals("ok", connected.get(0));
    }

    private void feed(String text) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes("UTF-8"));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, then asserts once more, so a condition
        // met on the last sleep still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Messages are cut at newlines: a split object arrives once, two in one read arrive as two. */
    @Test
    public void framesByNewline() throws Exception {
        // The first chunk ends mid-key with no newline, so nothing is delivered until the second
        // chunk completes the line.
        feed("{\"codigo\":\"200\",\"mens");
        feed("aje\":\"abierto\"}\n");
        waitFor(() -> json.size() == 1);
        assertEquals("abierto", json.get(0).getMensaje());

        feed("{\"token\":\"t1\"}\n{\"token\":\"t2\"}\n");
        waitFor(() -> json.size() == 3);
        assertEquals("t1", json.get(1).getToken());
        assertEquals("t2", json.get(2).getToken());
        // raw stays empty, so parsed lines do not also reach onDataReceived.
        assertEquals(0, raw.size());
    }

    /** Arrays, status frames and unparsable lines each reach their own callback; sends add no line end. */
    @Test
    public void routesByKindAndSendsBareJson() throws Exception {
        feed("[{\"evento\":\"abrir\"}]\n");
        waitFor(() -> json.size() == 1);
        // The array line arrives through onJsonReceived, its whole text carried as the message.
        assertEquals("[{\"evento\":\"abrir\"}]", json.get(0).getMensaje());

        feed("{\"tipo\":\"estatus_datos\",\"contador\":3,\"tiempo_restante\":7}\n");
        waitFor(() -> status.size() == 1);
        assertEquals(3, status.get(0).getContador());
        assertEquals(7, status.get(0).getTiempoRestante());

        // This line reaches onDataReceived unchanged while json stays at one entry.
        String odd = "{\"token\":\"null\",\"error\":{\"codigo\":401}}";
        feed(odd + "\n");
        waitFor(() -> raw.size() == 1);
        assertEquals(odd, raw.get(0));
        assertEquals(1, json.size());

        service.sendJsonToArduino(new ArduinoRequest("listar_eventos"));
        String expected = "{\"orden\":\"listar_eventos\"}";
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The 50 ms pause lets any extra byte, such as a line end, arrive too, so the equality
        // catches it.
        waitFor(() -> available(sink) >= expected.length());
        Thread.sleep(50);
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals(expected, new String(sent, "UTF-8"));
    }

    /** After a disconnect and a new connect, a link that the lock drops is reported again. */
    @Test
    public void reconnectReportsDrop() throws Exception {
        service.disconnect();
        // Clears Robolectric's shadow Bluetooth device state so the second connect starts afresh.
        ShadowBluetoothDevice.reset();
        connected.clear();
        // Calling the @Before method again reassigns socket and waits for a new success.
        connect();
        // Closing the feeder ends the service's input stream, which it reports through onError
        // with this message.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> raw.contains("error: Conexión cerrada por el dispositivo"));
    }

    /**
     * Turns the checked exception of available into an AssertionError so it can be called inside a
     * lambda.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
