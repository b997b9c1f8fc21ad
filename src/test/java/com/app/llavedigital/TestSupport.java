package com.app.llavedigital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.llavedigital.bluetooth.DeviceListActivity;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person would, waiting for its threads and main-looper turns.
 */
final class TestSupport {
    static final String USER = "ana@llave.cl";
    static final String PASSWORD = "clave123";

    private TestSupport() {
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The phone's next fix, after the 3 s that the app's location requests ask between updates.
     */
    static void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.giveFix(latitude, longitude);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * A text of the alert on screen (R.layout.layout_alert), or null without one.
     */
    static String alertText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return text(dialog, id);
    }

    /**
     * Opens the launcher activity, which must be the login screen, and logs in.
     */
    static LoginActivity typeLogin(String mail, String password) {
        LoginActivity login;
        try {
            login = (LoginActivity) AppHost.launch().setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ((EditText) login.findViewById(R.id.etEmail)).setText(mail);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * The next activity that the given one started of the given class, skipping others (such as
     * the battery settings screen).
     */
    static Intent started(Activity from, Class<?> target) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(() -> from.isFinishing() || shadow.peekNextStartedActivity() != null);
        for (Intent intent = shadow.getNextStartedActivity(); intent != null;
                intent = shadow.getNextStartedActivity()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        throw new AssertionError("did not start " + target.getSimpleName());
    }

    /**
     * Logs in as the plain user and opens Home, waiting until the zones let it connect; then the
     * phone's next fix, inside the zone, reaches the location updates.
     */
    static HomeActivity openHome(AppHost host) {
        Intent home = started(typeLogin(USER, PASSWORD), HomeActivity.class);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        waitFor(() -> shown(activity.findViewById(R.id.btnConnectBluetooth)));
        AppHost.giveFix(host.zoneLatitude, host.zoneLongitude);
        return activity;
    }

    /**
     * Connect button, the device list's first device, and back to Home with the choice.
     */
    static void connect(HomeActivity home, AppHost host) {
        home.findViewById(R.id.btnConnectBluetooth).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick)
                .setup().get();
        ListView devices = list.findViewById(R.id.listViewDevices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(home).receiveResult(pick, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        waitFor(() -> shown(home.findViewById(R.id.btnComenzar))
                || shown(home.findViewById(R.id.cardOperationMode)));
    }

    /**
     * Picks a mode and runs the hand-shake until the mode's screen is loaded.
     */
    static void handshake(HomeActivity home, int modeCard) {
        home.findViewById(modeCard).performClick();
        home.findViewById(R.id.btnComenzar).performClick();
        waitFor(() -> shown(home.findViewById(R.id.container_interfaces)));
    }
}
