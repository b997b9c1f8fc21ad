/*
 * End-to-end Robolectric tests of the Home screen. setUp starts a fresh AppHost before every test,
 * and the tests log in through TestSupport. They then drive the map zones, location fixes, the
 * Bluetooth device list, the lock hand-shake and its modes, the log sheet and logout. Results are
 * checked on the screen's views, on the host's lock and server, and in the session. The app works
 * on other threads and the main looper, so TestSupport.waitFor polls each condition before
 * assertions are made on it.
 */
package com.app.llavedigital;

import static com.app.llavedigital.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.RadioButton;

import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.login.LoginActivity;
import com.app.llavedigital.services.TrackingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Gives the zone point used to place fixes (zoneLatitude, zoneLongitude), the lock and server
     * whose state the tests read, and the lock's Bluetooth device. It is rebuilt before every
     * test.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    /** Job 4: Home shows the session user's name and e-mail. */
    @Test
    public void showsSessionUser() {
        HomeActivity home = openHome(host);
        assertEquals("Ana Rojas", text(home, R.id.tvUserName));
        assertEquals(USER, text(home, R.id.tvUserEmail));
    }

    /** Job 5: the zones near the fix are drawn; connecting is offered only inside one. */
    @Test
    public void zonesDrawnAndConnectOnlyInside() {
        HomeActivity home = openHome(host);
        GoogleMap map = map(home);
        // The zones loaded for the fix are one circle of radius exactly 150 (delta 0) and one
        // polygon of four points.
        assertEquals(1, map.getCircles().size());
        assertEquals(150, map.getCircles().get(0).getRadius(), 0);
        assertEquals(1, map.getPolygons().size());
        assertEquals(4, map.getPolygons().get(0).getPoints().size());

        // 0.01 degree of latitude is about 1.1 km south of the zone point, far past the 150 m
        // radius. The test expects that to lie outside every zone, so the connect button must hide
        // and the warning must read out of zone.
        moveTo(host.zoneLatitude - 0.01, host.zoneLongitude);
        waitFor(() -> !shown(home.findViewById(R.id.btnConnectBluetooth)));
        assertEquals("⚠️ Fuera de zona autorizada", text(home, R.id.tvGeofenceWarning));
    }

    /** Another app that can mock the location hides the connect button behind the warning, from
     * the next fix on and, with an alert, when Home opens. */
    @Test
    public void fakeGpsHidesConnect() {
        HomeActivity open = openHome(host);
        // The only change is an installed package that requests ACCESS_MOCK_LOCATION; Home is
        // expected to treat any such app as a possible fake GPS.
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.ejemplo.gpsfalso";
        fake.applicationInfo = new ApplicationInfo();
        fake.applicationInfo.packageName = fake.packageName;
        fake.requestedPermissions = new String[] {"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fake);
        // 0.0001 degree (about 11 m) keeps the fix inside the zone, so a hidden button here comes
        // from the mock-location app and not from the position.
        moveTo(host.zoneLatitude + 0.0001, host.zoneLongitude);
        waitFor(() -> !shown(open.findViewById(R.id.btnConnectBluetooth)));
        assertTrue(shown(open.findViewById(R.id.tvGpsSpoofingWarning)));

        // A second Home built from the same intent checks detection at start-up. Waiting for the
        // circle first ensures the zones are loaded before the test asserts that the warning wins
        // over the connect button and that the alert appeared.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open.getIntent())
                .setup().get();
        waitFor(() -> map(home).getCircles().size() == 1);
        assertTrue(shown(home.findViewById(R.id.tvGpsSpoofingWarning)));
        assertFalse(shown(home.findViewById(R.id.btnConnectBluetooth)));
        assertEquals("GPS Falso Detectado", alertText(R.id.tvAlertTitle));
    }

    /** Location granted only after the map is ready: the zones load all the same. */
    @Test
    public void zonesLoadAfterLateLocationGrant() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying fine location before Home opens makes Home ask for it through Dexter after its
        // map is already set up.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = started(typeLogin(USER, PASSWORD), HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Catches the Dexter activity that Home started. Granting the permission before building
        // that activity lets Dexter's request end as granted, and the connect button appearing
        // shows the zones were loaded after the late grant.
        Intent ask = started(home, DexterActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        waitFor(() -> shown(home.findViewById(R.id.btnConnectBluetooth)));
    }

    /** A zone load that fails for the connection is tried again until the server answers. */
    @Test
    public void zonesLoadAfterNetworkFailure() throws Exception {
        Intent intent = started(typeLogin(USER, PASSWORD), HomeActivity.class);
        // Stopping the server after login lets login succeed while Home's first zone load fails
        // for the connection.
        ServerStandIn.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Two or more "Error de conexión" logs under GEOFENCE show that at least one retry
        // happened before the server comes back.
        waitFor(() -> ShadowLog.getLogsForTag("GEOFENCE").stream()
                .filter(log -> log.msg.startsWith("Error de conexión")).count() >= 2);
        // Restarts the server on the app's own base_url, so the next retry reaches it.
        ServerStandIn.start(home.getString(R.string.base_url));
        waitFor(() -> shown(home.findViewById(R.id.btnConnectBluetooth)));
    }

    /** Job 6 and 11: the device list's choice connects; the lock's stored events are saved. */
    @Test
    public void deviceListConnectsAndStoresEvents() {
        HomeActivity home = openHome(host);
        connect(home, host);
        // The first entry in the device list is the lock "Chapa Bodega" at 00:11:22:33:44:55.
        assertEquals("Chapa Bodega", text(home, R.id.tvDeviceName));
        assertEquals("00:11:22:33:44:55", text(home, R.id.tvDeviceAddress));
        assertEquals("Conectado a Chapa Bodega", text(home, R.id.tvBluetoothStatus));
        // 3 events were read from the lock, all 3 are in the database, and all 3 are still to be
        // sent.
        waitFor(() -> text(home, R.id.tvLockStatus)
                .equals("📦 Recibidos: 3 | Total: 3 | En BD: 3 | Por enviar: 3"));

        // Home may start other services first, so the loop skips started services until it finds
        // one carrying DEVICE_ADDRESS.
        Intent service;
        do {
            service = shadowOf(home).getNextStartedService();
        } while (service.getStringExtra("DEVICE_ADDRESS") == null);
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        // The same service also gets the lock's MAC under DEVICE_MAC.
        assertEquals("00:11:22:33:44:55", service.getStringExtra("DEVICE_MAC"));
    }

    /** Jobs 7 and 8: the hand-shake loads mode 4, whose orders carry the lock's token; a token
     * the lock no longer knows ("token":"null") ends the link. */
    @Test
    public void modeFourOrdersAndTokenNull() {
        HomeActivity home = openHome(host);
        connect(home, host);
        handshake(home, R.id.modeOpen);
        assertNotNull(home.findViewById(R.id.btnOpenLock));

        // Open, close and restart each go through the lock, checked on the lock's own state rather
        // than on the screen.
        home.findViewById(R.id.btnOpenLock).performClick();
        waitFor(() -> host.lock.isOpen());
        home.findViewById(R.id.btnCloseLock).performClick();
        waitFor(() -> !host.lock.isOpen());
        home.findViewById(R.id.btnRestartLock).performClick();
        waitFor(() -> host.lock.getReboots() == 1);

        // After the restart the lock is expected to answer with token "null". This open must then
        // end the link and clear the mode screen, and the lock must stay closed.
        home.findViewById(R.id.btnOpenLock).performClick();
        waitFor(() -> "Desconectado".equals(text(home, R.id.tvBluetoothStatus)));
        assertEquals("Token Inválido", alertText(R.id.tvAlertTitle));
        assertFalse(shown(home.findViewById(R.id.container_interfaces)));
        assertFalse(host.lock.isOpen());
    }

    /** Job 9: mode 3 saves name, version and GPS flag; a missing name warns and sends nothing. */
    @Test
    public void modeThreeSavesConfiguration() {
        HomeActivity home = openHome(host);
        connect(home, host);
        handshake(home, R.id.modeConfig);
        ((RadioButton) home.findViewById(R.id.radioV4Mini)).setChecked(true);
        // A version is chosen but the name is empty, so saving must only show the "Datos
        // incompletos" alert.
        home.findViewById(R.id.btnSaveConfig).performClick();
        assertEquals("Datos incompletos", alertText(R.id.tvAlertTitle));

        ((EditText) home.findViewById(R.id.etDeviceName)).setText("Camión 7");
        // Clicking toggles the GPS checkbox on, which the lock must then report through isGps.
        home.findViewById(R.id.chkGPS).performClick();
        home.findViewById(R.id.btnSaveConfig).performClick();
        waitFor(() -> "Camión 7".equals(host.lock.getName()));
        assertEquals("V4 Mini", host.lock.getVersion());
        assertTrue(host.lock.isGps());
    }

    /** Job 10: mode 2's status frames fill the status screen until the time runs out. */
    @Test
    public void modeTwoShowsStatus() {
        HomeActivity home = openHome(host);
        connect(home, host);
        handshake(home, R.id.modeStatus);
        // Waits for status mode to end; the last frame's values (closed, ignition on, GPS
        // unconfirmed) stay on screen.
        waitFor(() -> text(home, R.id.tvLockStatus).equals("Modo Estatus: Finalizado"));
        assertEquals("CERRADA", text(home, R.id.tvEstadoChapa));
        assertEquals("ENCENDIDO", text(home, R.id.tvIgn));
        assertEquals("SIN CONFIRMAR", text(home, R.id.tvGpsConfirmacion));

        // The open order still works after status mode has finished.
        home.findViewById(R.id.btnOpenLock).performClick();
        waitFor(() -> host.lock.isOpen());
    }

    /** A code the server refuses (position outside the zone) is never sent to the lock. */
    @Test
    public void refusedCodeSendsNothingToLock() {
        HomeActivity home = openHome(host);
        connect(home, host);
        // The move out of the zone comes after connecting, so the server refuses the code request
        // for that position.
        moveTo(host.zoneLatitude - 0.01, host.zoneLongitude);
        home.findViewById(R.id.modeOpen).performClick();
        home.findViewById(R.id.btnComenzar).performClick();
        waitFor(() -> text(home, R.id.tvLockStatus).equals("Zona no autorizada para el usuario"));
        // Checks every JSON message the lock received, not just the last one, for a "codigo" key.
        for (JsonObject sent : host.lock.getReceived()) {
            assertFalse(sent.has("codigo"));
        }
        assertFalse(shown(home.findViewById(R.id.container_interfaces)));
    }

    /** Job 12: the log sheet lists the steps with no token or code in them, clears and closes;
     * the system log has no token either. */
    @Test
    public void logSheetHidesTokens() {
        HomeActivity home = openHome(host);
        connect(home, host);
        handshake(home, R.id.modeOpen);
        home.findViewById(R.id.btnOpenLock).performClick();
        waitFor(() -> host.lock.isOpen());
        // The last message to the lock is the open order carrying the token, and the one before it
        // carries the server's code. These two are the secrets that must not reach any log.
        List<JsonObject> sent = host.lock.getReceived();
        String token = sent.get(sent.size() - 1).get("token").getAsString();
        String serverCode = sent.get(sent.size() - 2).get("codigo").getAsString();

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_logs);
        // Choosing the logs tab opens the sheet as the newest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        String logs = text(sheet, R.id.logsText);
        assertTrue(logs.contains("Autorización recibida"));
        assertTrue(logs.contains("Código de autenticación recibido"));
        assertFalse(logs.contains(token));
        assertFalse(logs.contains(serverCode));
        // ShadowLog holds every android.util.Log line written during the test, so this covers the
        // system log as well as the sheet.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }

        sheet.findViewById(R.id.logsClear).performClick();
        assertEquals("Sin eventos registrados", text(sheet, R.id.logsText));
        assertEquals("0 eventos", text(sheet, R.id.logsCount));
        sheet.findViewById(R.id.logsClose).performClick();
        assertFalse(sheet.isShowing());
    }

    /** Job 13: logout asks, stops the service, closes the link, clears the session, shows Login. */
    @Test
    public void logoutClearsSession() throws Exception {
        HomeActivity home = openHome(host);
        connect(home, host);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_logout);
        assertEquals("Cerrar Sesión", alertText(R.id.tvAlertTitle));
        // Confirms the logout alert; the Login start, the service stop, the closed link and the
        // cleared session all follow from this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TrackingService.class.getName(),
                shadowOf(home).getNextStoppedService().getComponent().getClassName());
        // Asks the lock's device for its socket on the serial port and expects it not to be
        // connected after logout.
        assertFalse(host.lockDevice.createRfcommSocketToServiceRecord(AppHost.SERIAL_PORT).isConnected());
        assertFalse(new SessionManager(home).isLoggedIn());
        assertNull(new SessionManager(home).getToken());
        waitFor(() -> home.isFinishing());
    }

    /**
     * getMapAsync answers through a callback. The one-element array lets the lambda hand the map
     * out, and waitFor idles the main looper until the callback has run.
     */
    private static GoogleMap map(HomeActivity home) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
