/*
 * Validates the form input, then runs the interactor and turns its result into loading, error and
 * success calls on the view. Detach clears the view, and the entry point and both callbacks return
 * early once it is null. That way a destroyed screen is never touched.
 */
package com.app.llavedigital.CahngePassword;

import android.content.Context;

public class ChangePasswordPresenter {
    private final ChangePasswordInteractor interactor;
    private ChangePasswordContract.View view;

    public ChangePasswordPresenter(Context context, ChangePasswordContract.View view) {
        this.view = view;
        this.interactor = new ChangePasswordInteractor(context);
    }

    public void changePassword(String userId, String newPassword, String confirmPassword) {
        if (view == null) {
            return;
        }
        // Only the first failing check is shown, in this order: missing user id, empty field,
        // length, mismatch. For example, "ab" with an empty confirmation reports the empty field.
        // Passwords are not trimmed, so spaces count toward the 4-character minimum.
        if (userId == null || userId.trim().isEmpty()) {
            view.showError("No se recibió el identificador del usuario");
            return;
        }
        if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
            view.showError("Completa todos los campos");
            return;
        }
        if (newPassword.length() < 4) {
            view.showError("La contraseña debe tener al menos 4 caracteres");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            view.showError("Las contraseñas no coinciden");
            return;
        }
        view.setLoading(true);
        interactor.changePassword(userId, newPassword, new ChangePasswordInteractor.Result() {
            @Override
            public void success() {
                if (view == null) {
                    return;
                }
                view.setLoading(false);
                view.onPasswordChanged();
            }

            @Override
            public void failure(String error) {
                if (view == null) {
                    return;
                }
                view.setLoading(false);
                view.showError(error);
            }
        });
    }

    public void detach() {
        view = null;
        interactor.cancel();
    }
}
