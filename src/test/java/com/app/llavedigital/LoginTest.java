/*
 * Robolectric tests of the login flow. Each test starts a fresh AppHost and types credentials
 * through TestSupport.typeLogin. It then checks what SessionManager holds afterwards, which
 * activities and service login starts, and which alerts and field errors it shows.
 */
package com.app.llavedigital;

import static com.app.llavedigital.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;

import com.app.llavedigital.CahngePassword.ChangePasswordActivity;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.login.LoginActivity;
import com.app.llavedigital.services.TrackingService;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Read after each flow to see what login left stored: logged-in flag, user id and token.
     */
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** Job 1: a plain user gets a saved session, TrackingService and Home, which waits for the
     * answer of the battery settings screen that login opens. */
    @Test
    public void loginOpensHomeAndStartsTracking() {
        Application app = RuntimeEnvironment.getApplication();
        // Reports the app as not exempt from battery optimisation, which makes login open the
        // request screen for a result.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        LoginActivity login = typeLogin(USER, PASSWORD);
        // Login starts that screen only after the server answers, so the test waits for it.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent battery = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Login must stay open while the battery screen is pending, or its result would be lost.
        assertFalse(login.isFinishing());
        // Cancelling that screen brings up the "Advertencia" alert, and Home is still started
        // afterwards.
        shadowOf(login).receiveResult(battery, Activity.RESULT_CANCELED, null);
        assertEquals("Advertencia", alertText(R.id.tvAlertTitle));
        started(login, HomeActivity.class);
        assertTrue(session.isLoggedIn());
        // The plain user has id "1"; the user with the temporary password below has "2".
        assertEquals("1", session.getUserId());
        assertEquals(TrackingService.class.getName(),
                shadowOf(login).getNextStartedService().getComponent().getClassName());
    }

    /** Job 2: with a saved session the login screen goes straight to Home. */
    @Test
    public void savedSessionSkipsLogin() {
        started(typeLogin(USER, PASSWORD), HomeActivity.class);
        // A new login screen built while the first login's session is saved must start Home at
        // once and finish itself.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** Job 3: a temporary password leads to the change, whose answer becomes the session. */
    @Test
    public void temporaryPasswordIsChangedThenHome() {
        Intent change = started(typeLogin("beto@llave.cl", "temporal1"),
                ChangePasswordActivity.class);
        assertEquals("2", change.getStringExtra("user_id"));
        assertEquals("beto@llave.cl", change.getStringExtra("user_email"));
        // Not logged in yet. The token saved at this point, whatever it is, must be replaced once
        // the change succeeds.
        assertFalse(session.isLoggedIn());
        String temporaryToken = session.getToken();

        ChangePasswordActivity screen =
                Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText("nueva1");
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText("nueva1");
        // "nueva1" has 6 characters and matches its confirmation, so it passes the checks and the
        // request is sent.
        screen.findViewById(R.id.btnChangePassword).performClick();
        started(screen, HomeActivity.class);
        assertTrue(session.isLoggedIn());
        assertEquals("2", session.getUserId());
        assertNotEquals(temporaryToken, session.getToken());
    }

    /** A refused password shows "Error de Login"; no server shows "Sin Conexión". */
    @Test
    public void failuresAreShown() {
        // A wrong password reaches the server and is refused, so this is the server's error and
        // not a field check.
        typeLogin(USER, "mala");
        waitFor(() -> "Error de Login".equals(alertText(R.id.tvAlertTitle)));
        assertEquals("Correo o contraseña incorrectos", alertText(R.id.tvAlertMessage));
        assertFalse(session.isLoggedIn());

        // With the server stopped, the same valid credentials fail for the connection instead.
        ServerStandIn.stop();
        typeLogin(USER, PASSWORD);
        waitFor(() -> "Sin Conexión".equals(alertText(R.id.tvAlertTitle)));
        assertFalse(session.isLoggedIn());
    }

    /** The field checks run in order, are shown on their fields and send nothing. */
    @Test
    public void fieldChecksInOrder() {
        // Trace: both empty marks both fields; an empty e-mail with a password marks only the
        // e-mail; "ana@" fails the format check; a valid e-mail with no password marks only the
        // password.
        assertFieldErrors(typeLogin("", ""), "Completa todos los campos",
                "Completa todos los campos");
        assertFieldErrors(typeLogin("", "x"), "Ingresa tu correo", null);
        assertFieldErrors(typeLogin("ana@", "x"), "Correo no válido", null);
        assertFieldErrors(typeLogin(USER, ""), null, "Ingresa tu contraseña");
    }

    /**
     * A failed check must leave the progress bar hidden, the button enabled and no activity
     * started; email or password is null where that field must show no error.
     */
    private static void assertFieldErrors(LoginActivity login, String email, String password) {
        assertEquals(email, error(login, R.id.tilEmail));
        assertEquals(password, error(login, R.id.tilPassword));
        assertFalse(shown(login.findViewById(R.id.progressBar)));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static String error(LoginActivity login, int id) {
        // getError gives null for a field without an error; null is kept so it can be compared
        // with an expected null.
        CharSequence error = ((TextInputLayout) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
