/*
 * Shows the login screen, reads email and password, and passes them to a LoginPresenter, which
 * reports back through the LoginContract.View methods implemented here. On a successful login it
 * asks for the notification permission and an exemption from battery optimization, starts
 * TrackingService, and opens HomeActivity once every request it made has answered. pendingRequests
 * links these steps: each request made adds one, each matching result callback removes one, and
 * whichever path brings it to zero navigates. Messages to the user go through one AlertManager,
 * and onDestroy hides any alert and detaches this view from the presenter.
 */
package com.app.llavedigital.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.llavedigital.CahngePassword.ChangePasswordActivity;
import com.app.llavedigital.R;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.models.User;
import com.app.llavedigital.services.TrackingService;
import com.app.llavedigital.utils.AlertManager;
import com.app.llavedigital.utils.AppTheme;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Activity de Login
 * - Alertas personalizadas
 * - Soporte para KeySecure (dual theme)
 * - Permisos de tracking y notificaciones
 */
public class LoginActivity extends AppCompatActivity implements LoginContract.View {

    /**
     * Request codes that let the two result callbacks pick out their own answers; the two values
     * must stay distinct.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1002;
    private static final int REQUEST_BATTERY_OPTIMIZATION = 1003;

    /** Requests made at login that have not answered yet; Home opens once none is left. */
    private int pendingRequests = 0;

    // Views
    private EditText etEmail;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;
    private TextInputLayout tilEmail;
    private TextInputLayout tilPassword;

    // Presenter
    private LoginPresenter presenter;

    // Alert Manager
    private AlertManager alertManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the layout behind the system bars; the insets listener below pads the root back
        // in.
        EdgeToEdge.enable(this);

        // Cargar layout según entorno (KeySecure vs Oiion)
        if (AppTheme.isKeySecure()) {
            // initViews and the listener setup read the same IDs from whichever layout is set
            // here, and only progressBar has a fallback when absent.
            setContentView(R.layout.login_keysecure);
        } else {
            setContentView(R.layout.login_oiion);
        }

        // Pads the root by the system bar insets each time they are applied, e.g. a 24-pixel
        // status bar gives 24 pixels of top padding; the insets are returned unconsumed so
        // children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Inicializar AlertManager
        alertManager = new AlertManager(this);

        // Inicializar Views
        initViews();

        // Inicializar Presenter
        presenter = new LoginPresenter(this, this);

        // Configurar listeners
        setupListeners();

        // Verificar sesión guardada
        presenter.checkSavedSession();
    }

    /**
     * Looks up views in whichever layout onCreate set, so it must run after setContentView.
     */
    private void initViews() {
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        tilEmail = findViewById(R.id.tilEmail);
        tilPassword = findViewById(R.id.tilPassword);

        // Si progressBar es null, crear uno
        if (progressBar == null) {
            // A layout without progressBar gets a new indeterminate ProgressBar that is never
            // added to the screen, so showProgress and hideProgress still have a non-null view to
            // change.
            progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * Wires the login button and clears each field's error on focus or tap; the tap listeners
     * cover a tap on a field that already has focus, where no focus change fires.
     */
    private void setupListeners() {
        // Botón Login
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so leading and trailing spaces are dropped from the
                // password as well as the email, e.g. " abc " is sent as "abc".
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString().trim();

                // Validar campos
                presenter.validateCredentials(email, password);

                // Intentar login
                presenter.loginUser(email, password, true);
            }
        });

        // Ocultar error al enfocar el campo
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clearing on focus removes the error from the previous attempt once the user
                    // returns to the field.
                    tilEmail.setError(null);
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tilPassword.setError(null);
                }
            }
        });

        // Limpiar errores cuando el usuario toca el campo
        etEmail.setOnClickListener(v -> tilEmail.setError(null));
        etPassword.setOnClickListener(v -> tilPassword.setError(null));
    }

    /**
     * Solicitar permiso de notificaciones (Android 13+)
     */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); below that
        // nothing is requested and pendingRequests stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                Log.i("LoginActivity", "📱 Solicitando permiso de notificaciones");

                // True when the user has denied the request before without blocking it, so the
                // reason is shown alongside the system dialog.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    alertManager.showAlert(
                            "Permiso de Notificaciones",
                            "Necesitamos mostrar notificaciones para mantener el servicio de tracking activo en segundo plano.",
                            AlertManager.AlertType.INFO);
                }

                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        REQUEST_NOTIFICATION_PERMISSION);
                // Counted only when the system dialog was actually requested, so
                // onRequestPermissionsResult will answer it.
                pendingRequests++;
            } else {
                Log.i("LoginActivity", "✅ Permiso de notificaciones ya concedido");
            }
        }
    }

    /**
     * Solicitar ignorar optimización de batería
     */
    private void requestIgnoreBatteryOptimizations() {
        // Any exception is logged and swallowed, so a failure here never blocks login; because the
        // count is raised after startActivityForResult, a launch that throws adds nothing to
        // pendingRequests.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();

            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Log.i("LoginActivity", "📱 Solicitando ignorar optimización de batería");

                alertManager.showAlert(
                        "Optimización de Batería",
                        "Para que el servicio de tracking funcione correctamente en segundo plano, necesitamos desactivar la optimización de batería para esta app.",
                        AlertManager.AlertType.INFO);

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package: URI names this app as the one to exempt.
                intent.setData(Uri.parse("package:" + packageName));
                // The answer comes back through onActivityResult with
                // REQUEST_BATTERY_OPTIMIZATION.
                startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION);
                pendingRequests++;
            } else {
                Log.i("LoginActivity", "✅ Ya está ignorando optimización de batería");
            }
        } catch (Exception e) {
            Log.e("LoginActivity", "❌ Error al solicitar optimización: " + e.getMessage());
        }
    }

    /**
     * Iniciar servicio de tracking
     */
    private void startTrackingService() {
        Intent serviceIntent = new Intent(this, TrackingService.class);
        // Runs as a foreground service so it can keep working in the background; it starts at
        // login without waiting for the permission answers.
        startForegroundService(serviceIntent);
        Log.i("LoginActivity", "✅ Servicio de tracking iniciado");
    }

    /**
     * Verificar y solicitar todos los permisos necesarios
     */
    private void checkAndRequestPermissions() {
        // Notification first, then battery; each adds to pendingRequests only if it actually asks,
        // so after this call the count is 0, 1 or 2.
        requestNotificationPermission();
        requestIgnoreBatteryOptimizations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // An empty grantResults, which the system gives when the request is interrupted,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("LoginActivity", "✅ Permiso de notificaciones concedido");
            } else {
                Log.w("LoginActivity", "⚠️ Permiso de notificaciones denegado");
            }
            // Counts this answer whether granted or denied; with both requests open, the first
            // answer leaves 1 and the second reaches 0 and opens Home.
            if (--pendingRequests == 0) navigateToMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not used; the exemption is read again from PowerManager, which reflects
        // what the user actually chose.
        if (requestCode == REQUEST_BATTERY_OPTIMIZATION) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Log.i("LoginActivity", "✅ Optimización de batería desactivada");
            } else {
                Log.w("LoginActivity", "⚠️ El usuario NO desactivó la optimización de batería");
                alertManager.showAlert(
                        "Advertencia",
                        "El servicio podría detenerse en segundo plano si no se desactiva la optimización de batería.",
                        AlertManager.AlertType.WARNING);
            }
            // As on the permission path, this decrements even when the user declined, so a refusal
            // still leads to HomeActivity.
            if (--pendingRequests == 0) navigateToMainActivity();
        }
    }

    // LoginContract.View Implementation

    @Override
    public void showProgress() {
        // Disables the button and both inputs while the presenter works, so the credentials can't
        // be changed or sent again until hideProgress.
        progressBar.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);
        etEmail.setEnabled(false);
        etPassword.setEnabled(false);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnLogin.setEnabled(true);
        etEmail.setEnabled(true);
        etPassword.setEnabled(true);
    }

    @Override
    public void onLoginSuccess(String message, User user, String userEmail) {
        alertManager.showAlert(
                "Éxito",
                message,
                AlertManager.AlertType.SUCCESS);
        // navigateToMainActivity finishes this activity, so while a permission or battery request
        // is open it waits for the answers, which the result callbacks handle first.
        checkAndRequestPermissions();
        // The service starts before any permission answer arrives, so it runs even if
        // notifications are later denied.
        startTrackingService();
        // E.g. on Android 12 with battery optimization already off, both requests are skipped, the
        // count stays 0 and Home opens here.
        if (pendingRequests == 0) navigateToMainActivity();
    }

    @Override
    public void onLoginError(String errorMessage) {
        alertManager.showAlert(
                "Error de Login",
                errorMessage,
                AlertManager.AlertType.ERROR);
    }

    @Override
    public void onNetworkError() {
        alertManager.showAlert(
                "Sin Conexión",
                "Sin conexión a internet. Verifica tu conexión.",
                AlertManager.AlertType.ERROR);
    }

    @Override
    public void onValidationError(String field, String message) {
        // field is compared as a String, so a null field throws NullPointerException. Values other
        // than the three cases fall through to an alert. Focus moves before the error is set,
        // since gaining focus clears the field's error.
        switch (field) {
            case "email":
                etEmail.requestFocus();
                tilEmail.setError(message);
                break;

            case "password":
                etPassword.requestFocus();
                tilPassword.setError(message);
                break;

            // Marks both fields with the same message without moving focus.
            case "fields":
                tilEmail.setError(message);
                tilPassword.setError(message);
                break;

            default:
                // Otros errores se muestran como alerta
                alertManager.showAlert(
                        "Validación",
                        message,
                        AlertManager.AlertType.WARNING);
                break;
        }
    }

    @Override
    public void navigateToMainActivity() {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK starts Home in a fresh task and removes every activity of the
        // old one, so Back from Home cannot return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void navigateToChangePassword(User user) {
        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
        // ChangePasswordActivity gets the user only as these two extras, not as the User object.
        intent.putExtra("user_id", user.getId());
        intent.putExtra("user_email", user.getMail());
        startActivity(intent);
        // Finishing removes login from the back stack, so Back from the password screen does not
        // return here.
        finish();
    }

    // Lifecycle
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ocultar alerta si está visible
        alertManager.hideAlert();

        // Detach view del presenter
        if (presenter != null) {
            // presenter is set only once onCreate has got past setContentView and initViews, hence
            // the null check.
            presenter.detachView();
        }
    }
}
