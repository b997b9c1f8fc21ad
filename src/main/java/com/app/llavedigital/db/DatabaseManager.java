/*
 * Keeps a local SQLite copy of lock events and of the signed-in user's row. Callers must call open
 * before any query or insert, because every method uses the handle that open sets, and must call
 * close when done. Events enter unsent, come back in insertion order through getEventosPendientes
 * and are flagged one by one with marcarEnviado. The unique key on lock, time and event type drops
 * repeated inserts. The user table is emptied before each save, so saveUsuario leaves at most one
 * user row.
 */
package com.app.llavedigital.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.llavedigital.models.Evento;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store: the lock's offline events (with a sent flag) and the logged-in user.
 */
public class DatabaseManager {
    private static final String DB_NAME = "llavedigital.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_EVENTOS = "eventos";
    private static final String TABLE_USUARIO = "usuario";

    private final Helper helper;
    /**
     * Null until open runs; each query method uses it without a check.
     */
    private SQLiteDatabase db;

    public DatabaseManager(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    public void open() {
        // On the first open of a new database file this creates both tables through
        // Helper.onCreate.
        db = helper.getWritableDatabase();
    }

    public void close() {
        // Also closes the handle from open; the manager must be opened again before reuse.
        helper.close();
    }

    /**
     * Returns the new row id, or -1 when the same lock already stored this event at this time.
     */
    public long insertEvento(String mac, double lat, double lon, String datetime, String evento,
            String estado, String json) {
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("datetime", datetime);
        values.put("evento", evento);
        values.put("estado", estado);
        values.put("json", json);
        // CONFLICT_IGNORE applies to UNIQUE (mac, datetime, evento): a second insert of the same
        // lock, time and event returns -1 and leaves the first row and its enviado flag untouched.
        return db.insertWithOnConflict(TABLE_EVENTOS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int getTotalCount() {
        // Counts every row, sent or not; the long count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_EVENTOS);
    }

    public int getPendientesCount() {
        // Counts the rows whose enviado column still holds its default 0.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_EVENTOS, "enviado = 0");
    }

    public List<Evento> getEventosPendientes() {
        List<Evento> eventos = new ArrayList<>();
        try (Cursor c = db.query(TABLE_EVENTOS,
                new String[] {"id", "mac", "lat", "lon", "datetime", "evento", "estado"},
                "enviado = 0", null, null, null, "id")) {
            while (c.moveToNext()) {
                // Cursor indices 0 to 6 follow the projection order above, so reordering either
                // one breaks the mapping.
                eventos.add(new Evento(c.getLong(0), c.getString(1), c.getDouble(2),
                        c.getDouble(3), c.getString(4), c.getString(5), c.getString(6)));
            }
        }
        return eventos;
    }

    public void marcarEnviado(long id) {
        ContentValues values = new ContentValues();
        values.put("enviado", 1);
        // An unknown id matches no row and changes nothing.
        db.update(TABLE_EVENTOS, values, "id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * Keeps one user row: the one of the current session.
     */
    public void saveUsuario(ContentValues usuario) {
        db.delete(TABLE_USUARIO, null, null);
        // insertOrThrow raises an SQLException on failure, after the delete above has already
        // emptied the table.
        db.insertOrThrow(TABLE_USUARIO, null, usuario);
    }

    public void deleteUsuario() {
        db.delete(TABLE_USUARIO, null, null);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_EVENTOS + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " mac TEXT, lat REAL, lon REAL, datetime TEXT, evento TEXT, estado TEXT,"
                    + " json TEXT, enviado INTEGER NOT NULL DEFAULT 0,"
                    + " UNIQUE (mac, datetime, evento))");
            db.execSQL("CREATE TABLE " + TABLE_USUARIO + " (id TEXT PRIMARY KEY,"
                    + " id_administrador TEXT, nombres TEXT, apellidos TEXT, mail TEXT, pass TEXT,"
                    + " temp INTEGER, token TEXT, created_at TEXT, updated_at TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
