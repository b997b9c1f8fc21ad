/*
 * Robolectric tests for AlertManager's dialogs and for the generated view bindings. Each test gets
 * a resumed plain AppCompatActivity. The alert tests show a dialog, drain the main looper, take
 * the latest dialog from ShadowDialog, and check its text views and buttons. The binding test
 * inflates layouts and compares binding fields with findViewById results.
 */
package com.app.llavedigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.llavedigital.databinding.HomeActivityLogsBinding;
import com.app.llavedigital.databinding.HomeBrandHeaderBinding;
import com.app.llavedigital.databinding.LayoutAlertBinding;
import com.app.llavedigital.utils.AlertManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsAndBindingsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity's window can host dialogs.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private Dialog shownDialog() {
        // The main looper is drained first so that a show posted as a task has run before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Casts the view to TextView, so the id must name a text view in the dialog's layout.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** An alert shows its title, message and type label; hideAlert and its close button close it. */
    @Test
    public void alertShowsContentAndHides() {
        AlertManager alerts = new AlertManager(activity);
        alerts.showAlert("Título", "Mensaje", AlertManager.AlertType.ERROR);
        Dialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Título", text(dialog, R.id.tvAlertTitle));
        assertEquals("Mensaje", text(dialog, R.id.tvAlertMessage));
        // The type label reads ERROR for AlertType.ERROR.
        assertEquals("ERROR", text(dialog, R.id.tvAlertType));

        alerts.hideAlert();
        assertFalse(dialog.isShowing());

        // A second alert is shown and closed with its close button; the check then reads the first
        // dialog object, which stays closed.
        alerts.showAlert("Otro", "Mensaje", AlertManager.AlertType.INFO);
        shownDialog().findViewById(R.id.btnCloseAlert).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Confirming runs only the yes action and closes the dialog; the close button runs none. */
    @Test
    public void confirmRunsOnlyYes() {
        // Records which action ran, in order, so the checks see both whether and how often each
        // ran.
        List<String> ran = new ArrayList<>();
        AlertManager alerts = new AlertManager(activity);
        alerts.showConfirmWithLayout("Cerrar Sesión", "¿Seguro?",
                () -> ran.add("yes"), () -> ran.add("no"));
        Dialog dialog = shownDialog();
        assertEquals("Cerrar Sesión", text(dialog, R.id.tvAlertTitle));

        dialog.findViewById(R.id.btnPositive).performClick();
        assertEquals(List.of("yes"), ran);
        assertFalse(dialog.isShowing());

        alerts.showConfirmWithLayout("Cerrar Sesión", "¿Seguro?",
                () -> ran.add("yes"), () -> ran.add("no"));
        Dialog again = shownDialog();
        // The close button dismisses the second confirm without running either action, so the list
        // still holds one yes.
        again.findViewById(R.id.btnCloseAlert).performClick();
        assertFalse(again.isShowing());
        assertEquals(List.of("yes"), ran);
    }

    /** Bindings expose their layout's views, and bind names the first missing id. */
    @Test
    public void bindingsMapLayoutViews() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LayoutAlertBinding alert = LayoutAlertBinding.inflate(inflater);
        // The alert layout's root view is the alertCard field itself.
        assertSame(alert.getRoot(), alert.alertCard);
        assertSame(alert.getRoot().findViewById(R.id.btnPositive), alert.btnPositive);
        HomeActivityLogsBinding logs = HomeActivityLogsBinding.inflate(inflater);
        assertSame(logs.getRoot().findViewById(R.id.logsText), logs.logsText);
        // The header layout inflates with no child views.
        assertEquals(0, HomeBrandHeaderBinding.inflate(inflater).getRoot().getChildCount());

        try {
            // An empty FrameLayout lacks both logsText and logsClear; the message ending in
            // id/logsClear shows that bind looks for logsClear first and reports its resource
            // name.
            HomeActivityLogsBinding.bind(new FrameLayout(activity));
            fail("bind accepted a view without the log ids");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/logsClear"));
        }
    }
}
