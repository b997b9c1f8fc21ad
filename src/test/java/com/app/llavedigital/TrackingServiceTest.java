/*
 * Robolectric tests of TrackingService, built and started directly with an intent. They check the
 * foreground notification when a session exists and the self-stop without one. They also check
 * that events read from the lock reach the server and leave no pending rows in the local database.
 */
package com.app.llavedigital;

import static com.app.llavedigital.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.services.TrackingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    /** Job 14: with a session the service runs in the foreground, naming the lock. */
    @Test
    public void foregroundWhileSession() {
        // Logging in first saves the session the service requires.
        started(typeLogin(USER, PASSWORD), HomeActivity.class);
        // The DEVICE_ADDRESS extra is expected in the notification text as "Chapa " plus the
        // address.
        TrackingService service = start(new Intent().putExtra("DEVICE_ADDRESS", "00:11:22:33:44:55"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chapa 00:11:22:33:44:55",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /** Without a session the service stops itself. */
    @Test
    public void stopsWithoutSession() {
        // No login happens in this test, so there is no saved session and the service must stop
        // itself and leave the foreground.
        TrackingService service = start(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Job 11: the events the lock stored reach the server, and none stays pending. */
    @Test
    public void sendsPendingEvents() {
        HomeActivity home = openHome(host);
        connect(home, host);
        // Waits until Home has stored the lock's 3 events, all still unsent.
        waitFor(() -> text(home, R.id.tvLockStatus).endsWith("Por enviar: 3"));

        // An empty intent is enough here: the session saved by openHome lets the service upload
        // the pending events.
        start(new Intent());
        // All 3 events reach the server; the first is the "apertura" event with the lock's MAC.
        waitFor(() -> host.server.getEventos().size() == 3);
        assertEquals("apertura", host.server.getEventos().get(0).get("evento").getAsString());
        assertEquals("00:11:22:33:44:55", host.server.getEventos().get(0).get("mac").getAsString());
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // Pending falls to 0 once the uploads are marked, while the total stays 3 because sent
        // rows are kept.
        waitFor(() -> db.getPendientesCount() == 0);
        assertEquals(3, db.getTotalCount());
        db.close();
    }

    /**
     * create() and then startCommand with flags 0 and start id 1, as for a single start.
     */
    private static TrackingService start(Intent intent) {
        return Robolectric.buildService(TrackingService.class, intent).create()
                .startCommand(0, 1).get();
    }
}
