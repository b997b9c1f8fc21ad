/*
 * Runs the login call asynchronously and turns its outcome into one of four Result callbacks. On
 * an accepted login it writes the user to the local database and then the session to preferences,
 * and only afterwards reports success or a temporary password. If storing fails, a failure is
 * reported instead, so the caller never goes on with an unsaved session. cancel stops the latest
 * call, and that call's callback then stays silent.
 */
package com.app.llavedigital.login;

import android.content.Context;

import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.models.LoginRequest;
import com.app.llavedigital.models.LoginResponse;
import com.app.llavedigital.models.User;
import com.app.llavedigital.network.ApiClient;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the login and stores the returned user and token. A user with a temporary password gets
 * a session that is not kept, so its token serves the password change that follows.
 */
class LoginInteractor {

    interface Result {
        void success(String message, User user);

        void temporaryPassword(User user);

        void failure(String error);

        void networkError();
    }

    private final Context context;
    /**
     * The most recent login call; a new login replaces it, so cancel reaches only that one.
     */
    private Call<LoginResponse> pending;

    LoginInteractor(Context context) {
        this.context = context.getApplicationContext();
    }

    void login(String email, String password, boolean keep, Result result) {
        pending = ApiClient.getApiService(context).login(new LoginRequest(email, password));
        pending.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // A non-2xx answer or an empty body ends here with the generic message, before the
                // body is read.
                if (!response.isSuccessful() || response.body() == null) {
                    result.failure("Error al iniciar sesión");
                    return;
                }
                LoginResponse body = response.body();
                // The body must report success and carry both a user and a token; the server's
                // message is shown when it gives one.
                if (!body.isSuccess() || body.getUser() == null || body.getToken() == null) {
                    result.failure(body.getMessage() != null
                            ? body.getMessage() : "Credenciales incorrectas");
                    return;
                }
                User user = body.getUser();
                String token = body.getToken();
                SessionManager session = new SessionManager(context);
                try {
                    session.saveUserToLocalDB(
                            user.getId(), user.getIdAdministrador(),
                            user.getNombres(), user.getApellidos(),
                            user.getMail(), user.getPass(), user.getTemp(),
                            token, user.getCreatedAt(), user.getUpdatedAt());
                    session.createLoginSession(
                            user.getMail(), user.getId(), token,
                            user.getNombres(), user.getFullName(),
                            keep && user.getTemp() != 1);
                } catch (Exception e) {
                    result.failure("No se pudo guardar la sesión");
                    return;
                }
                // temp equal to 1 marks a temporary password; any other value is a normal login.
                if (user.getTemp() == 1) {
                    result.temporaryPassword(user);
                } else {
                    result.success(body.getMessage(), user);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // A cancelled call was stopped through cancel, so no callback is sent.
                if (call.isCanceled()) {
                    return;
                }
                // IOException covers network and timeout errors; any other throwable becomes a
                // failure that carries its message.
                if (t instanceof IOException) {
                    result.networkError();
                } else {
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
