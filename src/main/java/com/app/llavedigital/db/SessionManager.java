/*
 * Stores the session fields in a private SharedPreferences file and mirrors the user record into
 * the local database through DatabaseManager. Each database method opens its own DatabaseManager
 * and closes it in a finally block, so no handle outlives the call. logout clears both stores. The
 * getters return null after logout, or before any session was created.
 */
package com.app.llavedigital.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session in SharedPreferences, and the session's user row in the database. A session created
 * with keep = false holds the token for the calls that follow but does not count as logged in.
 */
public class SessionManager {
    private static final String PREFS_NAME = "session";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_MAIL = "mail";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NOMBRES = "nombres";
    private static final String KEY_FULL_NAME = "full_name";

    private final Context context;
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // Keeping the application context rather than the caller's avoids holding a reference to
        // an activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveUserToLocalDB(String id, String idAdministrador, String nombres,
            String apellidos, String mail, String pass, int temp, String token,
            String createdAt, String updatedAt) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("id_administrador", idAdministrador);
        values.put("nombres", nombres);
        values.put("apellidos", apellidos);
        values.put("mail", mail);
        values.put("pass", pass);
        values.put("temp", temp);
        values.put("token", token);
        values.put("created_at", createdAt);
        values.put("updated_at", updatedAt);
        DatabaseManager db = new DatabaseManager(context);
        db.open();
        try {
            // saveUsuario replaces any earlier user row; an exception still reaches the caller
            // after the close.
            db.saveUsuario(values);
        } finally {
            db.close();
        }
    }

    public void createLoginSession(String mail, String userId, String token, String nombres,
            String fullName, boolean keep) {
        // KEY_LOGGED_IN takes keep as given, and the other fields are written either way; apply
        // writes to disk asynchronously, but reads on these prefs see the values at once.
        prefs.edit()
                .putBoolean(KEY_LOGGED_IN, keep)
                .putString(KEY_MAIL, mail)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_NOMBRES, nombres)
                .putString(KEY_FULL_NAME, fullName)
                .apply();
    }

    public boolean isLoggedIn() {
        // False when no session exists and after logout, since clear removes the key.
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getFullName() {
        return prefs.getString(KEY_FULL_NAME, null);
    }

    public String getMail() {
        return prefs.getString(KEY_MAIL, null);
    }

    public void logout() {
        // Clears every key in this preferences file, not only the ones createLoginSession writes.
        prefs.edit().clear().apply();
        DatabaseManager db = new DatabaseManager(context);
        db.open();
        try {
            db.deleteUsuario();
        } finally {
            db.close();
        }
    }
}
