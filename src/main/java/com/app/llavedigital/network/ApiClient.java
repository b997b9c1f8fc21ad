/*
 * Each call of getApiService assembles a new stack: an OkHttpClient whose interceptor asks
 * SessionManager for the token, a Retrofit instance on that client with Gson conversion and a
 * main-looper executor, and the ApiService proxy that Retrofit builds from the interface.
 */
package com.app.llavedigital.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.llavedigital.R;
import com.app.llavedigital.db.SessionManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the server named by the base_url string. Callbacks arrive on the main
 * thread, and the session token, once there is one, goes with every call.
 */
public class ApiClient {
    public static ApiService getApiService(Context context) {
        SessionManager session = new SessionManager(context.getApplicationContext());
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The token is read per request, so a token saved after this client was built
                    // is still sent; with none, the request goes out unchanged.
                    String token = session.getToken();
                    Request request = chain.request();
                    if (token != null) {
                        request = request.newBuilder()
                                .header("Authorization", "Bearer " + token)
                                .build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
