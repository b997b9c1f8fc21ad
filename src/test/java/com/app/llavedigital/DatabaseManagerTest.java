/*
 * Exercises DatabaseManager's local event store under Robolectric: insertEvento refusing repeats,
 * and getTotalCount and getPendientesCount diverging once an event is marked sent.
 */
package com.app.llavedigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.app.llavedigital.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String AT = "2024-05-01 10:00:00";

    /** One lock's event at one time is stored once; marking it sent only lowers the pending count. */
    @Test
    public void deduplicatesAndTracksSentEvents() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        assertNotEquals(-1, db.insertEvento(MAC, 19.0, -99.0, AT, "abrir", "ok", "{}"));
        // This insert differs from the first only in its coordinates and JSON and is refused (-1).
        // The next insert differs only in the action and is stored, so the action is part of what
        // makes an event distinct.
        assertEquals(-1, db.insertEvento(MAC, 19.1, -99.1, AT, "abrir", "ok", "{\"x\":1}"));
        assertNotEquals(-1, db.insertEvento(MAC, 19.0, -99.0, AT, "cerrar", "ok", "{}"));
        assertEquals(2, db.getTotalCount());
        assertEquals(2, db.getPendientesCount());

        // Marking the first pending event as sent keeps the total at 2, because sent rows stay
        // stored and only leave the pending list.
        db.marcarEnviado(db.getEventosPendientes().get(0).getId());
        assertEquals(2, db.getTotalCount());
        assertEquals(1, db.getPendientesCount());
        assertEquals(1, db.getEventosPendientes().size());
        db.close();
    }
}
