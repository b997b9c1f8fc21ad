/*
 * Validates the login form and runs the login through LoginInteractor, turning each result into a
 * view call that first hides the progress. detachView drops the view reference, and every callback
 * checks it, so results that arrive after the screen is gone are discarded. checkSavedSession
 * sends the user straight on only for sessions that were stored as kept.
 */
package com.app.llavedigital.login;

import android.content.Context;
import android.util.Patterns;

import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.models.User;

/**
 * Holds the view until detachView; the interactor lives as long as the presenter does.
 */
public class LoginPresenter {
    private final Context context;
    private final LoginInteractor interactor;
    private LoginContract.View view;

    public LoginPresenter(Context context, LoginContract.View view) {
        this.context = context;
        this.view = view;
        this.interactor = new LoginInteractor(context);
    }

    /**
     * Checks run in this order: both fields empty, e-mail missing or malformed, password missing.
     * Only the first failure is reported, on its field.
     */
    public boolean validateCredentials(String email, String password) {
        String[] error = findValidationError(email, password);
        if (error != null && view != null) {
            view.onValidationError(error[0], error[1]);
        }
        return error == null;
    }

    /**
     * Returns {field, message} for the first failed check, or null when all pass. Example: email
     * "" with password "x" gives {"email", "Ingresa tu correo"}; email "abc" gives {"email",
     * "Correo no válido"} whatever the password is.
     */
    private String[] findValidationError(String email, String password) {
        if (email.isEmpty() && password.isEmpty()) {
            return new String[] {"fields", "Completa todos los campos"};
        }
        if (email.isEmpty()) {
            return new String[] {"email", "Ingresa tu correo"};
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new String[] {"email", "Correo no válido"};
        }
        if (password.isEmpty()) {
            return new String[] {"password", "Ingresa tu contraseña"};
        }
        return null;
    }

    /**
     * Sends nothing while the fields fail validateCredentials, which has reported it already.
     */
    public void loginUser(String email, String password, boolean keep) {
        // The check is repeated silently, so a call made without validateCredentials still sends
        // nothing for bad fields.
        if (view == null || findValidationError(email, password) != null) {
            return;
        }
        view.showProgress();
        // email is captured here so that onLoginSuccess receives the address the user typed.
        interactor.login(email, password, keep, new LoginInteractor.Result() {
            @Override
            public void success(String message, User user) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                // Falls back to a greeting when the server sent no message.
                view.onLoginSuccess(message != null ? message : "Bienvenido", user, email);
            }

            @Override
            public void temporaryPassword(User user) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.navigateToChangePassword(user);
            }

            @Override
            public void failure(String error) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.onLoginError(error);
            }

            @Override
            public void networkError() {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.onNetworkError();
            }
        });
    }

    public void checkSavedSession() {
        // True only for sessions saved with keep set and without a temporary password.
        if (view != null && new SessionManager(context).isLoggedIn()) {
            view.navigateToMainActivity();
        }
    }

    public void detachView() {
        view = null;
        // Cancelling the pending call keeps its callback from firing.
        interactor.cancel();
    }
}
