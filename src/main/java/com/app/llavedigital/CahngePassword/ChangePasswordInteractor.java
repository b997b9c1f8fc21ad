/*
 * Sends the new password to the server through Retrofit. On a valid reply it stores the returned
 * user and token as the local session before reporting success. Each request reports through
 * Result at most once. A cancelled request reports nothing. The latest call is kept in a field so
 * cancel can stop it.
 */
package com.app.llavedigital.CahngePassword;

import android.content.Context;

import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.models.ChangePasswordRequest;
import com.app.llavedigital.models.ChangePasswordResponse;
import com.app.llavedigital.models.User;
import com.app.llavedigital.network.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChangePasswordInteractor {

    interface Result {
        void success();

        void failure(String error);
    }

    private final Context context;
    private Call<ChangePasswordResponse> pending;

    ChangePasswordInteractor(Context context) {
        // Only the application context is kept, so this object holds no reference to the activity.
        this.context = context.getApplicationContext();
    }

    void changePassword(String userId, String newPassword, Result result) {
        // Each call overwrites pending, so cancel stops only the most recent request.
        pending = ApiClient
                .getApiService(context)
                .changePassword(new ChangePasswordRequest(userId, newPassword));
        pending.enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                // A non-2xx status or an empty body gets a generic message. A 2xx reply with
                // success false uses the server's own message when it sends one.
                if (!response.isSuccessful() || response.body() == null) {
                    result.failure("Error al cambiar contraseña");
                    return;
                }
                ChangePasswordResponse body = response.body();
                if (!body.isSuccess()) {
                    result.failure(body.getMessage() != null ? body.getMessage() : "No se pudo actualizar la contraseña");
                    return;
                }
                User user = body.getUser();
                String token = body.getToken();
                // Both user and token are required, because the saved user record and the login
                // session are built from them.
                if (user == null || token == null) {
                    result.failure("El servidor no devolvió los datos de sesión");
                    return;
                }
                // Any exception while saving is reported as a failure, with a message saying the
                // server already changed the password.
                try {
                    SessionManager session = new SessionManager(context);
                    session.saveUserToLocalDB(
                            user.getId(), user.getIdAdministrador(),
                            user.getNombres(), user.getApellidos(),
                            user.getMail(), user.getPass(), user.getTemp(),
                            token, user.getCreatedAt(), user.getUpdatedAt());
                    session.createLoginSession(
                            user.getMail(), user.getId(), token,
                            user.getNombres(), user.getFullName(),
                            true);
                    result.success();
                } catch (Exception e) {
                    result.failure("Contraseña actualizada, pero no se pudo guardar la sesión");
                }
            }

            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                // A cancelled call also ends in onFailure; it is skipped so that nothing is
                // reported after detach.
                if (!call.isCanceled()) {
                    result.failure("Error de conexión: " + t.getMessage());
                }
            }
        });
    }

    void cancel() {
        if (pending != null) {
            pending.cancel();
        }
    }
}
