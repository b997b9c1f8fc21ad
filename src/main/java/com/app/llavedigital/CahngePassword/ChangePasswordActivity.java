/*
 * Collects a new password twice and passes both, with the user id from the launching intent's
 * "user_id" extra, to the presenter. The presenter does the checks and the server call. This
 * screen only renders what it reports back through the View contract: loading, error and success.
 * On success it opens the home screen as a fresh task. On destroy it detaches the presenter so
 * that late network results reach no dead screen.
 */
package com.app.llavedigital.CahngePassword;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.utils.AlertManager;
import com.app.llavedigital.utils.AppTheme;

public class ChangePasswordActivity extends AppCompatActivity implements ChangePasswordContract.View {

    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private Button btnChangePassword;
    private ProgressBar progressBar;

    private ChangePasswordPresenter presenter;
    private AlertManager alertManager;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The layout depends on the theme, and both layouts must define every id looked up below,
        // because those views are used without null checks.
        setContentView(AppTheme.isKeySecure()
                ? R.layout.change_password_keysecure
                : R.layout.change_password_oiion);
        // With edge-to-edge drawing enabled, the root view is padded by the system bar insets so
        // the content stays clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        userId = getIntent().getStringExtra("user_id");
        alertManager = new AlertManager(this);

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnChangePassword = findViewById(R.id.btnChangePassword);
        progressBar = findViewById(R.id.progressBar);

        presenter = new ChangePasswordPresenter(this, this);
        // The fields are read at click time, so each tap sends the current input; a missing user
        // id arrives as null and is checked by the presenter.
        btnChangePassword.setOnClickListener(v -> presenter.changePassword(
                userId,
                etNewPassword.getText().toString(),
                etConfirmPassword.getText().toString()));
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Disabling the button while a request runs keeps a second tap from starting another
        // request.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnChangePassword.setEnabled(!isLoading);
    }

    @Override
    public void showError(String error) {
        alertManager.showAlert("Error", error, AlertManager.AlertType.ERROR);
    }

    @Override
    public void onPasswordChanged() {
        alertManager.showAlert("Éxito", "Contraseña actualizada correctamente", AlertManager.AlertType.SUCCESS);
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the home screen
        // does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }
}
