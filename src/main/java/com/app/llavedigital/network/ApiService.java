/*
 * Declares the server's endpoints; each is a POST whose body Gson writes as JSON at a path
 * relative to base_url, returning a Call that the caller must enqueue or execute.
 */
package com.app.llavedigital.network;

import com.app.llavedigital.models.ChangePasswordRequest;
import com.app.llavedigital.models.ChangePasswordResponse;
import com.app.llavedigital.models.CodeRequest;
import com.app.llavedigital.models.CodeResponse;
import com.app.llavedigital.models.Evento;
import com.app.llavedigital.models.GeofenceRequest;
import com.app.llavedigital.models.GeofenceResponse;
import com.app.llavedigital.models.LoginRequest;
import com.app.llavedigital.models.LoginResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest request);

    @POST("change-password")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest request);

    @POST("geofences/nearby")
    Call<GeofenceResponse> getNearbyGeofences(@Body GeofenceRequest request);

    @POST("codigo")
    Call<CodeResponse> exchangeCode(@Body CodeRequest request);

    /**
     * Only the status counts here; Gson skips Evento's transient id, so ids stay on the phone.
     */
    @POST("eventos")
    Call<Void> sendEventos(@Body List<Evento> eventos);
}
