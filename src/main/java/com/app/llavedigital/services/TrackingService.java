/*
 * Each start command reads the lock address from the intent, posts the ongoing notification and
 * restarts a self-rescheduling tick on a main-looper Handler. A tick either stops the service when
 * SessionManager reports no session, or reads pending events, posts them as one batch and
 * schedules itself a minute later. The tick, the handler and the Retrofit callbacks all run on the
 * main thread, so the fields need no locking.
 */
package com.app.llavedigital.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.models.Evento;
import com.app.llavedigital.network.ApiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground service that runs while a session exists: it sends the lock's stored events that are
 * still pending to the server, at start and then at intervals, and marks them sent once accepted.
 */
public class TrackingService extends Service {
    private static final String TAG = "TrackingService";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;
    private static final long SEND_INTERVAL_MS = 60_000;

    /**
     * The main looper's handler keeps ticks and network callbacks on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String deviceAddress;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so after logout the service stops within one interval.
            if (!new SessionManager(TrackingService.this).isLoggedIn()) {
                Log.i(TAG, "Sin sesión, deteniendo servicio");
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return;
            }
            enviarPendientes();
            // The next tick is scheduled without waiting for the reply to this one.
            handler.postDelayed(this, SEND_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // DEVICE_ADDRESS wins over DEVICE_MAC; a null intent, as a sticky restart delivers, leaves
        // deviceAddress as it was.
        if (intent != null && intent.getStringExtra("DEVICE_ADDRESS") != null) {
            deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        } else if (intent != null && intent.getStringExtra("DEVICE_MAC") != null) {
            deviceAddress = intent.getStringExtra("DEVICE_MAC");
        }
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Seguimiento", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("LlaveDigital activo")
                .setContentText(deviceAddress != null
                        ? "Chapa " + deviceAddress : "Sin chapa conectada")
                .setOngoing(true)
                .build());
        // Without this, each further start command would add another 60-second chain of ticks.
        handler.removeCallbacks(sendTask);
        sendTask.run();
        return START_STICKY;
    }

    private void enviarPendientes() {
        DatabaseManager db = new DatabaseManager(this);
        db.open();
        List<Evento> pendientes = db.getEventosPendientes();
        // The database is closed before the network call and reopened in the callback.
        db.close();
        if (pendientes.isEmpty()) {
            return;
        }
        ApiClient.getApiService(this).sendEventos(pendientes).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A rejected batch stays pending, so the next tick sends it again; a failure in
                // onFailure does the same.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Eventos rechazados: " + response.code());
                    return;
                }
                db.open();
                // Only this batch's events are marked, by id, so events stored during the call
                // stay pending.
                for (Evento evento : pendientes) {
                    db.marcarEnviado(evento.getId());
                }
                db.close();
                Log.i(TAG, pendientes.size() + " eventos enviados");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.w(TAG, "Error al enviar eventos: " + t.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }
}
