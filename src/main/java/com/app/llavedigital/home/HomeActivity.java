/*
 * Runs the home screen of the app. It accepts the phone's location only when the fix is genuine
 * and falls inside a geofence loaded once from the server, and only then offers the Bluetooth
 * connect button. After a device and a mode are chosen, a handshake runs in this order: request a
 * code from the module, hand that code to HomePresenter with the mode, send the server's code back
 * to the module, then accept the module's token. The token unlocks a per-mode panel whose buttons
 * send JSON orders carrying that token. Shared flags such as isGpsValid, isInGeofence,
 * hasValidToken and the connection flags drive the view rules, and each text set on tvLockStatus
 * also feeds a timestamped log shown in a bottom sheet.
 */
package com.app.llavedigital.home;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.location.LocationCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.bluetooth.ArduinoService;
import com.app.llavedigital.bluetooth.DeviceListActivity;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.login.LoginActivity;
import com.app.llavedigital.maps.MapsHelper;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.app.llavedigital.models.GeofenceRequest;
import com.app.llavedigital.models.GeofenceResponse;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.services.TrackingService;
import com.app.llavedigital.utils.AlertManager;
import com.app.llavedigital.utils.MockLocationDetector;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as HomeContract.View for HomePresenter and as the map-ready callback. Most view methods
 * wrap their work in runOnUiThread, so they still touch views on the main thread when called from
 * a background callback.
 */
public class HomeActivity extends AppCompatActivity
    implements HomeContract.View, OnMapReadyCallback {

  // === CONSTANTES ===
  private static final int REQUEST_ENABLE_BT = 1;
  /**
   * REQUEST_PERMISSIONS tags the batch asked for in checkPermissions, and it is the only code
   * onRequestPermissionsResult handles. REQUEST_ENABLE_BT and REQUEST_SELECT_DEVICE are matched in
   * onActivityResult.
   */
  private static final int REQUEST_PERMISSIONS = 2;
  private static final int REQUEST_SELECT_DEVICE = 101;

  // === CONTRATOS Y HELPERS ===
  private HomePresenter presenter;
  private AlertManager alertManager;
  private MapsHelper mapsHelper;

  // === VISTAS ===
  private TextView tvUserName, tvUserEmail;
  private TextView tvBluetoothStatus, tvDeviceName, tvDeviceAddress,
      tvLockStatus;
  private View viewBluetoothStatus, operationModeSelector;
  private MaterialButton btnComenzar;
  private FrameLayout containerInterfaces;
  private TextView tvGeofenceWarning, tvGpsSpoofingWarning;
  private Button btnConnectBluetooth;
  private BottomNavigationView bottomNavigationView;
  private TextView logsText, logsCount;
  private ScrollView logsScroll;
  /**
   * Non-null only while the logs sheet exists. Its dismiss listener clears this field and the
   * three log views, so renderActivityLogs then has nothing to draw into.
   */
  private BottomSheetDialog logsDialog;

  // === MAPA ===
  private GoogleMap googleMap;
  /**
   * These hold the shapes added by drawGeofencesOnMap, so a later redraw can remove them one by
   * one instead of clearing the whole map; isFirstDraw makes only the first draw clear the map.
   */
  private List<Circle> geofenceCircles = new ArrayList<>();
  private List<Polygon> geofencePolygons = new ArrayList<>();
  private boolean isFirstDraw = true;

  // === UBICACIÓN ===
  private FusedLocationProviderClient fusedLocationClient;
  /**
   * Built once in getRealTimeLocation and reused afterwards, so calls from onMapReady, setupMap
   * and onResume all register this same callback object, and stopLocationUpdates can remove it.
   */
  private LocationCallback fusedLocationCallback;

  // === BLUETOOTH ===
  private BluetoothAdapter bluetoothAdapter;
  /**
   * A fresh ArduinoService is created for each connection attempt and set to null in
   * finishBluetoothConnection. The success and error callbacks compare it with their own reference
   * to drop events from a connection that has been superseded.
   */
  private ArduinoService arduinoService;
  /**
   * Built in onCreate with the no-argument constructor, so it posts to the main thread's looper.
   * It carries the delayed geofence loads and their retries, and onDestroy empties its queue.
   */
  private Handler locationUpdateHandler;

  // === ESTADOS ===
  private int selectedOpcion = 0;
  private boolean isEstatusMode = false;
  /**
   * Raised when the module replies with a non-empty token. It hides the mode selector and start
   * button and is required before any order is sent; resetAllStates clears it together with
   * tokenFromArduino.
   */
  private boolean hasValidToken = false;
  private String tokenFromArduino = "";
  /**
   * Raised only when a token arrives while mode 2 is selected; status packets are drawn into the
   * panel only while it is set.
   */
  private boolean isReceivingEstatusData = false;
  /**
   * Together these two flags decide whether the connect button shows and whether a click on it
   * starts anything. isGpsValid starts true and is lowered by the mock checks; isInGeofence stays
   * false until a fix falls inside a loaded geofence.
   */
  private boolean isInGeofence = false;
  private boolean isGpsValid = true;
  private boolean isLoadingGeofences = false;
  /**
   * isConnectingBluetooth covers the time from starting a connection until it succeeds or is torn
   * down. isRevalidatingBluetoothLocation covers the fresh fix taken after a disconnect. While
   * either is set, the connect button is hidden and clicks and new connections are ignored.
   */
  private boolean isConnectingBluetooth = false;
  private boolean isRevalidatingBluetoothLocation = false;

  // === GEOCERCAS ===
  private List<GeofenceResponse.Geofence> nearbyGeofences = new ArrayList<>();
  private boolean hasLoadedGeofences = false;
  /**
   * Milliseconds to wait before the first geofence load, counted from map readiness or from the
   * permission grant, and between retries after a failed server call.
   */
  private static final long GEOFENCE_LOAD_DELAY = 2000;

  /**
   * Address of the device picked for the latest connection attempt. Each offline event row is
   * stored under this address.
   */
  private String connectedDeviceMac = "";
  /**
   * insideGeofenceName and currentGeofence hold the first geofence in the list that contains the
   * last checked point. currentGeofence is reset to null at the start of each check.
   */
  private String insideGeofenceName = "";
  private GeofenceResponse.Geofence currentGeofence = null;

  /**
   * Running total of offline events saved while this activity lives. The reception summary shows
   * it next to the per-batch count.
   */
  private int contadorEventosRecibidos = 0;

  /**
   * Log lines in arrival order, capped at 200 by appendActivityLog. They are kept while the sheet
   * is closed, so opening the sheet shows the earlier history.
   */
  private final ArrayDeque<String> activityLogs = new ArrayDeque<>();

  // =========================================================================
  // LIFECYCLE
  // =========================================================================

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    alertManager = new AlertManager(this);
    // The presenter is created and attached early because updateUIState and the Bluetooth setup
    // below query its connection state.
    presenter = new HomePresenter(this);
    presenter.attachView(this);

    setSupportActionBar(findViewById(R.id.toolbar));
    initViews();
    setupOperationModeSelector();
    // Must follow initViews, because it reads and hides tvLockStatus and attaches the watcher that
    // turns its text changes into log lines.
    setupActivityLogs();
    setupBottomNavigation();

    presenter.loadUserData();
    initBluetooth();
    setupMapFragment();

    // Created before any delayed geofence load can be posted. onMapReady and the permission
    // callback only run after onCreate has returned.
    locationUpdateHandler = new Handler();

    setupListeners();
    updateUIState();
    updateConnectButtonUI();

    // Runs last. If BLUETOOTH_CONNECT is still missing it returns early, and
    // onRequestPermissionsResult calls it again once the whole requested batch is granted.
    checkAndStartService();
  }

  /**
   * Arranca TrackingService si hay sesión activa y aún no está corriendo.
   */
  private void checkAndStartService() {
    SessionManager sessionManager = new SessionManager(this);
    if (!sessionManager.isLoggedIn()) {
      return;
    }

    // From Android 12 the tracking service is not started without BLUETOOTH_CONNECT; on older
    // versions there is no runtime Bluetooth check here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && ActivityCompat.checkSelfPermission(
               this, Manifest.permission.BLUETOOTH_CONNECT)
               != PackageManager.PERMISSION_GRANTED) {
      Log.w("HomeActivity", "⏸️ Sin BLUETOOTH_CONNECT, no se arranca TrackingService");
      return;
    }

    // The running-service check avoids calling startForegroundService again while an instance is
    // alive.
    if (!isServiceRunning(TrackingService.class)) {
      Log.i("HomeActivity", "🔄 Iniciando servicio de tracking");
      Intent serviceIntent = new Intent(this, TrackingService.class);
      startForegroundService(serviceIntent);
    }
  }

  /**
   * Compares each running service's class name with the given class's name. On recent Android
   * versions getRunningServices reports only the caller's own services, which covers
   * TrackingService because it belongs to this app.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager =
        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service :
        manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  // =========================================================================
  // INICIALIZACIÓN DE VISTAS
  // =========================================================================

  private void initViews() {
    tvUserName = findViewById(R.id.tvUserName);
    tvUserEmail = findViewById(R.id.tvUserEmail);
    tvBluetoothStatus = findViewById(R.id.tvBluetoothStatus);
    viewBluetoothStatus = findViewById(R.id.viewBluetoothStatus);
    btnConnectBluetooth = findViewById(R.id.btnConnectBluetooth);
    btnComenzar = findViewById(R.id.btnComenzar);
    tvDeviceName = findViewById(R.id.tvDeviceName);
    tvDeviceAddress = findViewById(R.id.tvDeviceAddress);
    tvLockStatus = findViewById(R.id.tvLockStatus);
    bottomNavigationView = findViewById(R.id.bottom_navigation);
    operationModeSelector = findViewById(R.id.operationModeSelector);
    containerInterfaces = findViewById(R.id.container_interfaces);
    tvGeofenceWarning = findViewById(R.id.tvGeofenceWarning);
    tvGpsSpoofingWarning = findViewById(R.id.tvGpsSpoofingWarning);

    // Starting state: the connect button stays hidden until a location check passes, and the
    // banner shows the pending-verification text that resetGeofenceStatus also restores.
    btnConnectBluetooth.setVisibility(View.GONE);
    tvGeofenceWarning.setVisibility(View.VISIBLE);
    tvGpsSpoofingWarning.setVisibility(View.GONE);

    tvGeofenceWarning.setText("Verificando ubicación...");
    tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
  }

  /**
   * Each card sets a fixed mode number. The numbers match the pairing in renderOperationMode and
   * the layouts chosen in cargarInterfaz: open is 4, configuration is 3 and status is 2.
   */
  private void setupOperationModeSelector() {
    findViewById(R.id.modeOpen)
        .setOnClickListener(view -> selectOperationMode(4));
    findViewById(R.id.modeConfig)
        .setOnClickListener(view -> selectOperationMode(3));
    findViewById(R.id.modeStatus)
        .setOnClickListener(view -> selectOperationMode(2));

    renderOperationMode();
  }

  /**
   * Only records the choice and redraws the view; isEstatusMode becomes true for mode 2. Nothing
   * is sent to the module until the start button is pressed.
   */
  private void selectOperationMode(int op) {
    selectedOpcion = op;
    isEstatusMode = op == 2;
    updateUIState();
  }

  /**
   * cards, indicators and operations are parallel arrays: index i pairs a card with its check icon
   * and its mode number, so the three arrays must keep the same order and length.
   */
  private void renderOperationMode() {
    int[] cards = {R.id.modeOpen, R.id.modeConfig, R.id.modeStatus};
    int[] indicators = {
        R.id.modeOpenIndicator, R.id.modeConfigIndicator, R.id.modeStatusIndicator};
    int[] operations = {4, 3, 2};

    int selectedColor =
        ContextCompat.getColor(this, R.color.home_accent);
    int idleColor =
        ContextCompat.getColor(this, R.color.home_border);
    int cardColor =
        ContextCompat.getColor(this, R.color.home_bg);

    for (int i = 0; i < cards.length; i++) {
      MaterialCardView card = findViewById(cards[i]);
      boolean isSelected = selectedOpcion == operations[i];

      card.setStrokeColor(isSelected ? selectedColor : idleColor);
      // The stroke width converts 2 or 1 density-independent pixels to pixels. At a density of
      // 2.75, the selected card gets round(5.5) = 6 px and the others get round(2.75) = 3 px.
      card.setStrokeWidth(Math.round(
          getResources().getDisplayMetrics().density * (isSelected ? 2 : 1)));
      // The selected card's background is the card colour blended 12% toward the accent colour;
      // the other cards keep the plain card colour.
      card.setCardBackgroundColor(
          isSelected ? ColorUtils.blendARGB(cardColor, selectedColor, 0.12f)
                     : cardColor);
      card.setSelected(isSelected);

      ImageView indicator = findViewById(indicators[i]);
      indicator.setImageResource(isSelected ? R.drawable.home_mode_checked
                                            : R.drawable.home_mode_unchecked);
      indicator.setColorFilter(
          isSelected ? selectedColor
                     : ContextCompat.getColor(this, R.color.home_muted));

      // The pop runs only when the selected card is on screen, so redraws while the selector is
      // hidden do not animate. cancel stops a running pop before the scale is reset to 0.85 and
      // grown back to 1 over 150 ms.
      if (isSelected && card.isShown()) {
        indicator.animate().cancel();
        indicator.setScaleX(0.85f);
        indicator.setScaleY(0.85f);
        indicator.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
      }
    }
  }

  /** Reglas de visibilidad para modos, CTA y módulos. */
  private void updateUIState() {
    // Visibility rules, with C meaning connected and T meaning hasValidToken. The mode card and
    // selector show for C and not T, and the start button also needs a chosen mode. The panel
    // shows for T with a chosen mode, whatever C is. For example, once a token arrives in mode 4,
    // the selector hides and the open-lock panel shows.
    runOnUiThread(() -> {
      boolean isConnected = presenter.isBluetoothConnected();
      renderOperationMode();

      findViewById(R.id.cardOperationMode)
          .setVisibility(isConnected && !hasValidToken ? View.VISIBLE
                                                       : View.GONE);
      operationModeSelector.setVisibility(isConnected && !hasValidToken
                                              ? View.VISIBLE
                                              : View.GONE);
      btnComenzar.setVisibility(
          isConnected && selectedOpcion != 0 && !hasValidToken
              ? View.VISIBLE
              : View.GONE);
      containerInterfaces.setVisibility(
          hasValidToken && selectedOpcion != 0 ? View.VISIBLE : View.GONE);

      // While connected, the button is relabelled but hidden. updateConnectButtonUI then makes the
      // final choice from the GPS and geofence state, and it also keeps the button hidden while
      // connected.
      if (isConnected) {
        btnConnectBluetooth.setText("DESCONECTAR BLUETOOTH");
        btnConnectBluetooth.setVisibility(View.GONE);
      } else {
        btnConnectBluetooth.setText("CONECTAR BLUETOOTH");
      }
      updateConnectButtonUI();
    });
  }

  public void resetGeofenceStatus() {
    // Puts back the orange pending-verification text that initViews sets at start-up.
    runOnUiThread(() -> {
      tvGeofenceWarning.setVisibility(View.VISIBLE);
      tvGeofenceWarning.setText("Verificando ubicación...");
      tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
    });
  }

  /**
   * The text already in tvLockStatus is logged once, then the view is hidden for good. From then
   * on, each setText on tvLockStatus in this activity reaches onTextChanged and becomes one log
   * entry, so the hidden view acts as the log's input.
   */
  private void setupActivityLogs() {
    appendActivityLog(tvLockStatus.getText().toString());
    tvLockStatus.setVisibility(View.GONE);
    tvLockStatus.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        appendActivityLog(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });
  }

  /**
   * Null or blank text is dropped. Matching uses a Locale.ROOT lower-case copy, so capitals do not
   * matter. 'Token recibido: x' becomes 'Autorización recibida', and 'Código Arduino: 123' or
   * 'Codigo servidor: 9' becomes 'Código de autenticación recibido'. Any other text containing
   * 'token' becomes a generic status line, except the exact 'esperando token...', which is kept as
   * it is.
   */
  private void appendActivityLog(String rawMessage) {
    if (rawMessage == null || rawMessage.trim().isEmpty()) return;

    String message = rawMessage;
    String lower = message.toLowerCase(Locale.ROOT);

    if (lower.contains("token recibido")) {
      message = "Autorización recibida";
    } else if (lower.contains("código arduino") || lower.contains("código servidor")
        || lower.contains("codigo arduino") || lower.contains("codigo servidor")) {
      message = "Código de autenticación recibido";
    } else if (lower.contains("token") && !lower.equals("esperando token...")) {
      message = "Estado de autorización actualizado";
    }

    String timeStamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                           .format(new Date());

    // At 200 entries the oldest is dropped before adding, and this is the only place that adds, so
    // the deque never holds more than 200. Each entry starts with an 8-character HH:mm:ss stamp
    // followed by two spaces, which renderActivityLogs depends on.
    if (activityLogs.size() >= 200) activityLogs.removeFirst();
    activityLogs.addLast(timeStamp + "  " + message);

    renderActivityLogs();
  }

  /**
   * Does nothing while the sheet is closed, because logsText is set only between showActivityLogs
   * and the sheet's dismissal.
   */
  private void renderActivityLogs() {
    if (logsText == null) return;

    SpannableStringBuilder sb = new SpannableStringBuilder();
    for (String log : activityLogs) {
      int start = sb.length();
      sb.append(log).append("\n\n");

      // The colour comes from the first keyword group that matches, in order: error or fallo, then
      // desconectado or esperando, then conectado, recibido or guardada, otherwise the accent
      // colour. The order matters because 'desconectado' contains 'conectado'; for example,
      // '10:00:00  Desconectado' gets the second colour, not the third.
      String value = log.toLowerCase(Locale.ROOT);
      int color = ContextCompat.getColor(this, R.color.home_accent);
      if (value.contains("error") || value.contains("fallo"))
        color = Color.parseColor("#FF8A80");
      else if (value.contains("desconectado") || value.contains("esperando"))
        color = Color.parseColor("#FDBA74");
      else if (value.contains("conectado") || value.contains("recibido")
          || value.contains("guardada"))
        color = Color.parseColor("#86EFAC");

      sb.setSpan(
          new ForegroundColorSpan(color), start, start + log.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // A second span repaints the first 8 characters, the timestamp, in the muted colour on top
      // of the keyword colour.
      sb.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(this, R.color.home_muted)),
          start, start + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // An empty deque, for example right after Clear, shows a placeholder instead of blank text;
    // the count still reads '0 eventos'.
    logsText.setText(sb.length() == 0 ? "Sin eventos registrados" : sb);
    logsCount.setText(activityLogs.size() + " eventos");
    // Scrolling is posted so it runs after the new text is laid out. The null check covers a sheet
    // dismissed before the posted scroll runs.
    logsScroll.post(() -> {
      if (logsScroll != null) logsScroll.fullScroll(View.FOCUS_DOWN);
    });
  }

  /**
   * An open sheet is left as it is. Otherwise a new sheet is inflated and its text, scroll and
   * count views are stored in fields that renderActivityLogs writes to. Clear empties the shared
   * deque and not only the view.
   */
  private void showActivityLogs() {
    if (logsDialog != null && logsDialog.isShowing()) return;

    logsDialog = new BottomSheetDialog(this);
    View content = getLayoutInflater().inflate(R.layout.home_activity_logs, null);
    logsDialog.setContentView(content);

    logsText = content.findViewById(R.id.logsText);
    logsScroll = content.findViewById(R.id.logsScroll);
    logsCount = content.findViewById(R.id.logsCount);

    content.findViewById(R.id.logsClose).setOnClickListener(v -> logsDialog.dismiss());
    content.findViewById(R.id.logsCloseBottom).setOnClickListener(v -> logsDialog.dismiss());
    content.findViewById(R.id.logsClear).setOnClickListener(v -> {
      activityLogs.clear();
      renderActivityLogs();
    });

    logsDialog.setDismissWithAnimation(true);
    logsDialog.setOnDismissListener(dialog -> {
      logsText = null;
      logsScroll = null;
      logsCount = null;
      logsDialog = null;
    });
    // When shown, the sheet container's own background is made transparent and the sheet opens
    // fully expanded instead of at its peek height.
    logsDialog.setOnShowListener(dialog -> {
      FrameLayout sheet = logsDialog.findViewById(
          com.google.android.material.R.id.design_bottom_sheet);
      if (sheet != null) {
        sheet.setBackgroundColor(Color.TRANSPARENT);
        BottomSheetBehavior.from(sheet).setState(
            BottomSheetBehavior.STATE_EXPANDED);
      }
    });

    renderActivityLogs();
    logsDialog.show();
  }

  /**
   * Returning false for the logs item opens the sheet without marking that item, so home stays
   * highlighted. The last call selects home, which runs this listener once with the home id.
   */
  private void setupBottomNavigation() {
    bottomNavigationView.setOnNavigationItemSelectedListener(
        new BottomNavigationView.OnNavigationItemSelectedListener() {
          @Override
          public boolean onNavigationItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_logs) {
              showActivityLogs();
              return false;
            } else if (itemId == R.id.navigation_home) {
              return true;
            } else if (itemId == R.id.navigation_dashboard) {
              Log.i("NAVIGATION", "Dashboard seleccionado");
              return true;
            } else if (itemId == R.id.navigation_notifications) {
              Log.i("NAVIGATION", "Notificaciones seleccionado");
              return true;
            } else if (itemId == R.id.navigation_logout) {
              logout();
              return true;
            }
            return false;
          }
        });
    bottomNavigationView.setSelectedItemId(R.id.navigation_home);
  }

  /**
   * All of this runs only after the user confirms: TrackingService is stopped, the Bluetooth link
   * is dropped, and logout is handed to the presenter.
   */
  private void logout() {
    alertManager.showConfirmWithLayout("Cerrar Sesión", "¿Estás seguro de que deseas cerrar sesión?", () -> {
      Intent serviceIntent = new Intent(HomeActivity.this, TrackingService.class);
      stopService(serviceIntent);
      if (arduinoService != null) arduinoService.disconnect();
      presenter.logout();
    }, null);
  }

  // =========================================================================
  // BLUETOOTH
  // =========================================================================

  private void initBluetooth() {
    // With no Bluetooth feature or no adapter, an error alert is shown, the connect button is
    // disabled, and neither permissions nor the presenter's Bluetooth setup are touched.
    if (!getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_BLUETOOTH)) {
      alertManager.showAlert("Bluetooth no soportado",
          "Tu dispositivo no soporta Bluetooth", AlertManager.AlertType.ERROR);
      btnConnectBluetooth.setEnabled(false);
      return;
    }

    BluetoothManager bluetoothManager =
        (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();

    if (bluetoothAdapter == null) {
      alertManager.showAlert("Bluetooth no disponible",
          "El adaptador Bluetooth no está disponible", AlertManager.AlertType.ERROR);
      btnConnectBluetooth.setEnabled(false);
      return;
    }

    // The permission request is asynchronous, so presenter.initBluetooth runs now with whatever is
    // granted and runs again from onRequestPermissionsResult once the batch is granted.
    checkPermissions();
    presenter.initBluetooth(this);
  }

  /**
   * From Android 12 the batch adds BLUETOOTH_SCAN and BLUETOOTH_CONNECT to fine location; earlier
   * versions ask only for fine location. When any one is missing, the whole batch is requested
   * once and the loop stops, and permissions already granted come back granted.
   */
  private void checkPermissions() {
    final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new String[] {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
        : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        break;
      }
    }
  }

  /** Listeners principales (Bluetooth y comenzar proceso). */
  private void setupListeners() {
    // Clicks are ignored during a connection attempt or a revalidation. When connected, a click
    // disconnects; otherwise a connection starts only with a genuine fix inside a geofence, the
    // same condition under which updateConnectButtonUI shows the button.
    btnConnectBluetooth.setOnClickListener(view -> {
      if (isConnectingBluetooth || isRevalidatingBluetoothLocation) return;
      if (presenter.isBluetoothConnected()) finishBluetoothConnection();
      else if (isGpsValid && isInGeofence) enableBluetooth();
    });
    btnComenzar.setOnClickListener(view -> iniciarProceso());
  }

  /**
   * Ends the Bluetooth session and re-checks location. It serves user disconnects and the failure
   * paths of connectToBluetoothDevice. The geofence state is cleared first, so the button stays
   * hidden until a fresh high-accuracy fix places the device inside a loaded geofence again.
   */
  private void finishBluetoothConnection() {
    if (isFinishing() || isDestroyed()) return;
    isRevalidatingBluetoothLocation = true;
    isConnectingBluetooth = false;
    isInGeofence = false;
    currentGeofence = null;
    presenter.setCurrentGeofence(null, null, null);

    // arduinoService is set to null before disconnecting, so late callbacks from the old service
    // fail the serviceRef check. When the presenter reports no connection, for example during an
    // attempt still in progress, the old service is closed directly, since the presenter receives
    // the service only after a successful connection.
    boolean wasConnected = presenter.isBluetoothConnected();
    ArduinoService oldService = arduinoService;
    arduinoService = null;
    presenter.disconnectBluetooth();
    if (!wasConnected && oldService != null) oldService.disconnect();
    resetAllStates();
    updateConnectButtonUI();

    // Without fine location no fix can be taken, so GPS is marked invalid. That keeps the button
    // hidden and shows the fake-GPS warning instead of the geofence banner.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      isRevalidatingBluetoothLocation = false;
      isGpsValid = false;
      updateConnectButtonUI();
      return;
    }

    fusedLocationClient
        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        .addOnSuccessListener(this, location -> {
          if (location == null) {
            isInGeofence = false;
            isRevalidatingBluetoothLocation = false;
            updateConnectButtonUI();
            return;
          }
          isGpsValid = !LocationCompat.isMock(location) && !MockLocationDetector.isUsingFakeGPS(this);
          presenter.updateLocation(location.getLatitude(), location.getLongitude());
          // With a genuine fix and a loaded list, the fix is tested, and the presenter gets the
          // containing geofence's id and centre. Otherwise the device counts as outside and the
          // presenter's geofence is cleared.
          if (isGpsValid && hasLoadedGeofences) {
            checkIfInAnyGeofence(location.getLatitude(), location.getLongitude());
            if (currentGeofence != null) {
              presenter.setCurrentGeofence(currentGeofence.getId(), currentGeofence.getLatitude(), currentGeofence.getLongitude());
            }
          } else {
            isInGeofence = false;
            presenter.setCurrentGeofence(null, null, null);
          }
          isRevalidatingBluetoothLocation = false;
          updateConnectButtonUI();
        })
        .addOnFailureListener(this, e -> {
          isInGeofence = false;
          isRevalidatingBluetoothLocation = false;
          updateConnectButtonUI();
        });
  }

  /**
   * Drops the token and hides the panel; updateUIState then shows the mode selector again if the
   * device is still connected. selectedOpcion is kept, so the previous mode stays chosen.
   */
  private void resetAllStates() {
    hasValidToken = false;
    tokenFromArduino = "";
    containerInterfaces.setVisibility(View.GONE);
    updateUIState();
  }

  /** Solicita código al módulo para iniciar el proceso. */
  private void iniciarProceso() {
    // First step of the handshake: it needs a connection, a service and a chosen mode, then sends
    // {"solicitud":1}. The module's code is handled later in onCodeReceivedFromArduino.
    if (!presenter.isBluetoothConnected() || arduinoService == null
        || selectedOpcion == 0) {
      alertManager.showAlert("Acción requerida",
          "Primero conecta el dispositivo Bluetooth y selecciona un modo",
          AlertManager.AlertType.WARNING);
      return;
    }

    Log.i("PROCESO", "Solicitando código al Arduino...");
    tvLockStatus.setText("Solicitando código...");
    tvLockStatus.setTextColor(
        ContextCompat.getColor(this, android.R.color.holo_blue_dark));

    String solicitudJson = "{\"solicitud\":1}";
    arduinoService.sendStringToArduino(solicitudJson);
    Log.d("ARDUINO_ENVIADO", solicitudJson);
  }

  // =========================================================================
  // MAPA
  // =========================================================================

  private void setupMapFragment() {
    // Only a map fragment present in the layout leads to onMapReady, which starts the location
    // checks and the first geofence load.
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                         .findFragmentById(R.id.map);
    if (mapFragment != null) mapFragment.getMapAsync(this);
  }

  /** Configura mapa, permisos y arranque de carga de geocercas. */
  @Override
  public void onMapReady(@NonNull GoogleMap googleMap) {
    // checkLocationRequirements runs whether or not the permission is granted, and it may already
    // query the server. With the permission, the map shows the own-location layer, centres on the
    // last fix, starts continuous updates and, after 2000 ms, starts the one-time geofence load
    // unless one has finished or is running.
    this.googleMap = googleMap;
    mapsHelper = new MapsHelper(googleMap);
    presenter.onMapReady();
    checkLocationRequirements();

    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      googleMap.setMyLocationEnabled(true);
      googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      googleMap.getUiSettings().setZoomControlsEnabled(true);
      googleMap.getUiSettings().setCompassEnabled(true);

      centerMapOnLastKnownLocation();
      getRealTimeLocation();
      locationUpdateHandler.postDelayed(() -> {
        if (!hasLoadedGeofences && !isLoadingGeofences) {
          loadNearbyGeofences();
        }
      }, GEOFENCE_LOAD_DELAY);
    }
  }

  /**
   * Centres at zoom 18 on the last cached fix, or on a fixed default point when there is none.
   * googleMap is checked again inside the callback because the callback runs later.
   */
  private void centerMapOnLastKnownLocation() {
    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    fusedLocationClient.getLastLocation()
        .addOnSuccessListener(this, lastLocation -> {
          if (googleMap == null) return;

          if (lastLocation != null) {
            LatLng userLatLng = new LatLng(
                lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(userLatLng, 18));
            Log.d("MAP_CENTER",
                "📍 Última ubicación: " + lastLocation.getLatitude() + ", "
                    + lastLocation.getLongitude());
          } else {
            LatLng defaultLatLng = new LatLng(-33.4489, -70.6693);
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(defaultLatLng, 18));
            Log.d("MAP_CENTER", "📍 Ubicación por defecto");
          }
        });
  }

  /**
   * Carga las geocercas desde el backend una sola vez al inicio, usando la
   * ubicación actual (no la pasiva) — el movimiento posterior solo revalida
   * contra la lista ya cargada.
   */
  private void loadNearbyGeofences() {
    // Also skipped while the presenter has no user id, because the server request needs one; a
    // skipped call is not scheduled again from here.
    if (hasLoadedGeofences || isLoadingGeofences
        || presenter.getUserId() == null) {
      Log.d("GEOFENCE", "Geocercas ya cargadas o cargando, ignorando solicitud");
      return;
    }
    isLoadingGeofences = true;
    Log.d("GEOFENCE", "Cargando geocercas del servidor (única vez)...");
    getRealTimeLocationForGeofences();
  }

  /**
   * Takes a fresh high-accuracy fix rather than the cached one and sends it as an initial load. If
   * no fix arrives, the loading flag is cleared, so a later load call can start again.
   */
  private void getRealTimeLocationForGeofences() {
    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      isLoadingGeofences = false;
      return;
    }

    fusedLocationClient
        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        .addOnSuccessListener(this, location -> {
          if (location != null) {
            checkGeofenceWithServer(
                location.getLatitude(), location.getLongitude(), true);
          } else {
            isLoadingGeofences = false;
            showLocationError("No se pudo obtener ubicación");
          }
        })
        .addOnFailureListener(this, e -> {
          isLoadingGeofences = false;
          Log.e("GEOFENCE", "Error: " + e.getMessage());
        });
  }

  /**
   * Uses the cached fix when there is one, and falls back to a fresh fix when there is none or the
   * lookup fails. Either result goes to the server as an initial load, without touching
   * isLoadingGeofences.
   */
  private void getLastKnownLocationForGeofence() {
    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    fusedLocationClient.getLastLocation()
        .addOnSuccessListener(this, location -> {
          if (location != null) {
            checkGeofenceWithServer(
                location.getLatitude(), location.getLongitude(), true);
          } else {
            getRealTimeLocationForGeofences();
          }
        })
        .addOnFailureListener(this, e -> {
          Log.e("GEOFENCE", "Error getLastLocation: " + e.getMessage());
          getRealTimeLocationForGeofences();
        });
  }

  // =========================================================================
  // IMPLEMENTACIÓN DE HomeContract.View
  // =========================================================================

  @Override
  public void showUserData(String name, String email) {
    runOnUiThread(() -> {
      tvUserName.setText(name);
      tvUserEmail.setText(email);
    });
  }

  /**
   * Each status change re-runs updateUIState, so the mode selector and the buttons follow the
   * presenter's connection state.
   */
  @Override
  public void updateBluetoothStatus(String status, int colorResource) {
    runOnUiThread(() -> {
      tvBluetoothStatus.setText(status);
      viewBluetoothStatus.setBackgroundResource(colorResource);
      updateUIState();
    });
  }

  @Override
  public void showBluetoothError(String message) {
    runOnUiThread(() -> {
      alertManager.showAlert("Error Bluetooth", message, AlertManager.AlertType.ERROR);
      tvBluetoothStatus.setText("Error");
      viewBluetoothStatus.setBackgroundResource(android.R.color.holo_red_light);
    });
  }

  @Override
  public void updateDeviceInfo(String name, String address) {
    runOnUiThread(() -> {
      tvDeviceName.setText(name);
      tvDeviceAddress.setText(address);
    });
  }

  /**
   * showProgress writes blue text and showMessage writes green text into tvLockStatus; both
   * therefore also add a log entry through the watcher.
   */
  @Override
  public void showProgress(String message) {
    runOnUiThread(() -> {
      Log.i("PROGRESO", message);
      tvLockStatus.setText(message);
      tvLockStatus.setTextColor(
          ContextCompat.getColor(this, android.R.color.holo_blue_dark));
    });
  }

  @Override
  public void hideProgress() {
    runOnUiThread(() -> Log.i("PROGRESO", "Operación completada"));
  }

  @Override
  public void showMessage(String message) {
    runOnUiThread(() -> {
      Log.i("MENSAJE", message);
      tvLockStatus.setText(message);
      tvLockStatus.setTextColor(
          ContextCompat.getColor(this, android.R.color.holo_green_dark));
    });
  }

  /**
   * Second handshake step: the module's code is shown and handed to the presenter together with
   * the chosen mode. The watcher logs this text only as a generic code message, without the value.
   */
  @Override
  public void onCodeReceivedFromArduino(String code) {
    runOnUiThread(() -> {
      tvLockStatus.setText("Código Arduino: " + code);
      tvLockStatus.setTextColor(
          ContextCompat.getColor(this, android.R.color.holo_blue_dark));
      Log.i("ARDUINO_RECIBIDO", "Código: " + code);
      Log.d("SERVIDOR_ENVIADO", "Enviando código al servidor: " + code);
      presenter.requestCodeFromServerWithOption(code, selectedOpcion);
    });
  }

  /**
   * Third step: the server's code goes straight back to the module as {"codigo":"…"}. A later
   * module reply that carries the token is handled in onJsonReceived.
   */
  @Override
  public void onCodeReceivedFromServer(String code) {
    runOnUiThread(() -> {
      tvLockStatus.setText("Código Servidor: " + code);
      tvLockStatus.setTextColor(
          ContextCompat.getColor(this, android.R.color.holo_green_dark));
      Log.i("SERVIDOR_RECIBIDO", "Código: " + code);
      sendJsonCodeToArduino(code);
    });
  }

  /**
   * NEW_TASK together with CLEAR_TASK empties the back stack, so Back on the login screen cannot
   * return to this screen.
   */
  @Override
  public void navigateToLogin() {
    runOnUiThread(() -> {
      Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    });
  }

  @Override
  public void updateLockStatus(String status, int colorResId) {
    runOnUiThread(() -> {
      tvLockStatus.setText(status);
      tvLockStatus.setTextColor(ContextCompat.getColor(this, colorResId));
    });
  }

  @Override
  public void setupMap() {
    // Runs only once both the helper and the map exist. It zooms to 12 and starts updates with the
    // reused callback, so calling it after onMapReady does not add a second listener.
    runOnUiThread(() -> {
      if (mapsHelper != null && googleMap != null) {
        mapsHelper.setupMap();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          googleMap.setMyLocationEnabled(true);
          googleMap.getUiSettings().setMyLocationButtonEnabled(true);
          googleMap.getUiSettings().setZoomControlsEnabled(true);
          googleMap.getUiSettings().setCompassEnabled(true);
          googleMap.moveCamera(CameraUpdateFactory.zoomTo(12f));
          getRealTimeLocation();
        }
      }
    });
  }

  @Override
  public void requestLocationPermission() {
    // Dexter handles the runtime prompt. When a rationale is due, the request simply continues, so
    // the system dialog appears with no extra explanation; a denial is passed to the presenter.
    runOnUiThread(() -> Dexter.withContext(this)
                            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            .withListener(new PermissionListener() {
                              @Override
                              public void onPermissionGranted(PermissionGrantedResponse response) {
                                presenter.onLocationPermissionGranted();
                                // onMapReady skipped the geofence load without the permission, so
                                // it is scheduled here with the same delay.
                                locationUpdateHandler.postDelayed(
                                    () -> loadNearbyGeofences(), GEOFENCE_LOAD_DELAY);
                              }
                              @Override
                              public void onPermissionDenied(PermissionDeniedResponse response) {
                                presenter.onLocationPermissionDenied();
                              }
                              @Override
                              public void onPermissionRationaleShouldBeShown(PermissionRequest p, PermissionToken t) {
                                t.continuePermissionRequest();
                              }
                            })
                            .check());
  }

  @Override
  public void showLocationError(String message) {
    runOnUiThread(() -> alertManager.showAlert(
        "Error de Ubicación", message, AlertManager.AlertType.ERROR));
  }

  @Override
  public void updateMapLocation(double latitude, double longitude) {
    // Each update re-centres at zoom 18. Once a non-empty list is loaded, the point is tested
    // again, so entering or leaving a zone updates the button without another server call.
    runOnUiThread(() -> {
      if (mapsHelper != null && googleMap != null) {
        LatLng location = new LatLng(latitude, longitude);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
      }
      if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
        checkIfInAnyGeofence(latitude, longitude);
        updateConnectButtonUI();
      }
    });
  }

  @Override
  public void centerMapOnLocation(double latitude, double longitude) {
    runOnUiThread(() -> {
      if (googleMap != null) {
        LatLng location = new LatLng(latitude, longitude);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
      }
    });
  }

  /**
   * Asks for high-accuracy updates about every 3000 ms, delivered only after at least 5 m of
   * movement, on the main looper so the callback can touch fields and views directly.
   */
  private void getRealTimeLocation() {
    if (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    if (fusedLocationCallback == null) {
      fusedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
          // Only the newest location of a delivered batch is used. Before the list has loaded, a
          // fix only updates the presenter.
          Location location = locationResult.getLastLocation();
          if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            // Each fix counts as genuine only when it is not flagged as mock and
            // MockLocationDetector reports no fake GPS, as in finishBluetoothConnection.
            isGpsValid = !LocationCompat.isMock(location)
                && !MockLocationDetector.isUsingFakeGPS(HomeActivity.this);
            presenter.updateLocation(lat, lng);
            if (hasLoadedGeofences) {
              checkIfInAnyGeofence(lat, lng);
              updateConnectButtonUI();
            }
          }
        }
      };
    }

    LocationRequest locationRequest =
        new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000)
            .setMinUpdateDistanceMeters(5)
            .build();
    fusedLocationClient.requestLocationUpdates(
        locationRequest, fusedLocationCallback, Looper.getMainLooper());
  }

  /**
   * Does nothing when updates never started, because only getRealTimeLocation creates the
   * callback.
   */
  private void stopLocationUpdates() {
    if (fusedLocationClient != null && fusedLocationCallback != null) {
      fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
      Log.d("LOCATION", "Actualizaciones detenidas");
    }
  }

  // =========================================================================
  // BLUETOOTH — CONEXIÓN
  // =========================================================================

  /** Pide activar Bluetooth o abre el selector de dispositivos. */
  private void enableBluetooth() {
    // With Bluetooth off, it asks the system to turn it on and continues in onActivityResult; on
    // Android 12+ without BLUETOOTH_CONNECT it returns without any message. With Bluetooth on, it
    // opens the device list directly.
    if (bluetoothAdapter == null) {
      alertManager.showAlert("Bluetooth no disponible", "El adaptador Bluetooth no está disponible",
          AlertManager.AlertType.ERROR);
      return;
    }
    if (!bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    } else {
      startDeviceDiscovery();
    }
  }

  /** Abre el selector de dispositivos compatibles. */
  private void startDeviceDiscovery() {
    Intent intent = new Intent(this, DeviceListActivity.class);
    startActivityForResult(intent, REQUEST_SELECT_DEVICE);
  }

  /**
   * Starts one connection attempt with a new ArduinoService. The success and error callbacks first
   * check that arduinoService is still this attempt's serviceRef and that the activity is alive,
   * so events from a replaced or torn-down attempt are dropped.
   */
  private void connectToBluetoothDevice(BluetoothDevice selectedDevice) {
    if (isConnectingBluetooth || isRevalidatingBluetoothLocation || presenter.isBluetoothConnected()) {
      return;
    }
    // The flag is raised and the button hidden before connecting, so repeated taps or results
    // cannot start a parallel attempt.
    isConnectingBluetooth = true;
    updateConnectButtonUI();

    connectedDeviceMac = selectedDevice.getAddress();
    ArduinoService serviceRef = new ArduinoService();
    arduinoService = serviceRef;

    serviceRef.connectToDevice(selectedDevice, new ArduinoService.ArduinoCallback() {
      @Override
      public void onConnectionSuccess() {
        runOnUiThread(() -> {
          if (arduinoService != serviceRef || isDestroyed() || isFinishing()) return;
          try {
            // On Android 12+ the permission is checked again at success time. If it is missing, it
            // is requested and the new link is torn down, so the user must connect again after
            // granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
              ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 102);
              finishBluetoothConnection();
              return;
            }

            String deviceName = selectedDevice.getName() != null ? selectedDevice.getName() : "Dispositivo";
            String deviceAddress = selectedDevice.getAddress();

            presenter.setArduinoService(serviceRef);
            presenter.connectToSelectedDevice(deviceName, deviceAddress);
            isConnectingBluetooth = false;

            // The tracking service is started again with the address under both extra keys. A
            // SecurityException from the start is only logged, and the connection is kept.
            Intent serviceIntent = new Intent(HomeActivity.this, TrackingService.class);
            serviceIntent.putExtra("DEVICE_ADDRESS", deviceAddress);
            serviceIntent.putExtra("DEVICE_MAC", deviceAddress);
            try {
              startForegroundService(serviceIntent);
              Log.i("BLUETOOTH", "📡 Servicio de tracking iniciado");
            } catch (SecurityException e) {
              Log.e("BLUETOOTH", "❌ No se pudo arrancar servicio: " + e.getMessage());
            }

            updateUIState();
            Log.i("BLUETOOTH", "✅ Conectado a: " + deviceName + " (" + deviceAddress + ")");
            // Connection feedback goes to the hidden status view, and so into the activity log,
            // plus a short toast.
            tvLockStatus.setText("Conectado: " + deviceName);
            tvLockStatus.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.holo_green_dark));
            Toast.makeText(HomeActivity.this, "Conectado a " + deviceName, Toast.LENGTH_SHORT).show();

          } catch (Exception e) {
            Log.e("BLUETOOTH", "Error en conexión: " + e.getMessage());
            alertManager.showAlert("Error de Conexión", "No se pudo completar la conexión: " + e.getMessage(), AlertManager.AlertType.ERROR);
            finishBluetoothConnection();
          }
        });
      }

      @Override
      public void onConnectionError(String error) {
        runOnUiThread(() -> {
          if (arduinoService != serviceRef || isDestroyed() || isFinishing()) return;
          alertManager.showAlert("Error de conexión", "Error de conexión: " + error, AlertManager.AlertType.ERROR);
          finishBluetoothConnection();
        });
      }

      @Override
      public void onDataReceived(String data) {
        // The raw line is logged through ocultarToken and then scanned for a null token or an
        // error field; checkForErrorOrTokenNull does its own switch to the UI thread.
        Log.d("ARDUINO_DATOS", "Datos recibidos: " + ArduinoService.ocultarToken(data));
        checkForErrorOrTokenNull(data);
      }

      @Override
      public void onJsonReceived(ArduinoResponse arduinoResponse) {
        // OFFLINE: un mensaje que empieza con '[' es un array JSON de eventos
        String mensaje = arduinoResponse.getMensaje();
        if (mensaje != null && mensaje.trim().startsWith("[")) {
          // An array batch is stored and the callback returns, so a batch is never taken as a
          // token or error reply. The parsing and database work run on whichever thread delivered
          // this callback; only the summary text is posted to the UI.
          guardarEventosEnBD(mensaje);
          return;
        }

        Log.d("ARDUINO_RESPONSE", "=== RESPUESTA ARDUINO ===");
        Log.d("ARDUINO_RESPONSE", "Status: " + arduinoResponse.getStatus());
        Log.d("ARDUINO_RESPONSE", "Mensaje: " + arduinoResponse.getMensaje());
        // Only whether a token is present is logged, never its value.
        Log.d("ARDUINO_RESPONSE", "Token: " + (arduinoResponse.getToken() != null ? "[oculto]" : "null"));
        Log.d("ARDUINO_RESPONSE", "Error: " + arduinoResponse.getError());
        Log.d("ARDUINO_RESPONSE", "Codigo: " + arduinoResponse.getCodigo());

        runOnUiThread(() -> {
          // An error reply shows an alert and stops; the presenter is not told about it.
          if (arduinoResponse.hasError()) {
            alertManager.showAlert("Error Arduino", arduinoResponse.getError(), AlertManager.AlertType.ARDUINO);
            return;
          }
          presenter.onArduinoResponseReceived(arduinoResponse);

          // A non-empty token completes the handshake: it is stored, hasValidToken is raised and
          // cargarInterfaz builds the panel for the chosen mode. The status text holding the token
          // is logged only as 'Autorización recibida'. In mode 2, status packets start being
          // drawn.
          if (arduinoResponse.getToken() != null && !arduinoResponse.getToken().isEmpty()) {
            tokenFromArduino = arduinoResponse.getToken();
            hasValidToken = true;
            Log.i("TOKEN", "Token recibido");
            tvLockStatus.setText("Token recibido: " + arduinoResponse.getToken());
            tvLockStatus.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.holo_green_dark));
            cargarInterfaz();

            if (selectedOpcion == 2) {
              Log.i("ESTATUS", "✅ Modo Estatus activado");
              isReceivingEstatusData = true;
              showMessage("Modo Estatus activado - Recibiendo datos...");
            }
          } else if (arduinoResponse.getToken() == null && arduinoResponse.getError() != null) {
            alertManager.showAlert("Error Arduino", arduinoResponse.getError(), AlertManager.AlertType.ERROR);
          }
        });
      }

      @Override
      public void onEstatusDataReceived(EstatusData estatusData) {
        Log.d("ESTATUS_DATA", "Datos #" + estatusData.getContador() + " - Tiempo restante: " + estatusData.getTiempoRestante() + "s");
        runOnUiThread(() -> {
          // Each packet reaches the presenter. The panel is updated only after a token in mode 2,
          // and packets whose contador is a multiple of ten (10, 20, …) also write a count to the
          // status text, which adds a log entry.
          presenter.onEstatusDataReceived(estatusData);
          if (isReceivingEstatusData) {
            updateEstatusUI(estatusData);
            if (estatusData.getContador() % 10 == 0) {
              tvLockStatus.setText(String.format("Recibidos %d datos", estatusData.getContador()));
            }
          }
        });
      }

      // Like onConnectionError, a runtime error from the current attempt shows an alert and tears
      // the connection down through finishBluetoothConnection.
      @Override
      public void onError(String error) {
        runOnUiThread(() -> {
          if (arduinoService != serviceRef || isDestroyed() || isFinishing()) return;
          alertManager.showAlert("Error", "Error: " + error, AlertManager.AlertType.ERROR);
          finishBluetoothConnection();
        });
      }
    });
  }

  // =========================================================================
  // OFFLINE: GUARDAR EVENTOS EN BD
  // =========================================================================

  private void guardarEventosEnBD(String eventosJson) {
    // Each array element becomes one row holding the device address and its lat, lon and datetime,
    // which are required. evento and estado default to empty text, and the element's full JSON is
    // stored alongside. For example, [{"lat":1.5,"lon":2.5,"datetime":"x"},{"lat":1}] saves the
    // first element and skips the second, which lacks lon, for 1/2. Text that is not a JSON array
    // ends in the outer catch, and no summary is shown.
    try {
      JSONArray eventos = new JSONArray(eventosJson);
      int totalEventos = eventos.length();
      DatabaseManager dbManager = new DatabaseManager(this);
      dbManager.open();

      int guardados = 0;

      for (int i = 0; i < totalEventos; i++) {
        // An event with a missing or malformed field is not saved, like a failed insert, and the
        // rest of the batch still is.
        try {
          JSONObject evento = eventos.getJSONObject(i);
          long id = dbManager.insertEvento(
                  connectedDeviceMac,
                  evento.getDouble("lat"),
                  evento.getDouble("lon"),
                  evento.getString("datetime"),
                  evento.optString("evento", ""),
                  evento.optString("estado", ""),
                  evento.toString()
          );
          // A returned id of -1 is not counted as saved.
          if (id != -1) guardados++;
        } catch (JSONException e) {
          Log.e("GUARDADO_ACTIVITY", "❌ Evento " + i + " no guardado: " + e.getMessage());
        }
      }

      int totalEnBD = dbManager.getTotalCount();
      int pendientes = dbManager.getPendientesCount();
      dbManager.close();

      // The session counter grows by the saved count only; batches of 3/3 and then 1/2 leave it at
      // 4.
      contadorEventosRecibidos += guardados;

      Log.i("GUARDADO_ACTIVITY", "═══════════════════════════════");
      Log.i("GUARDADO_ACTIVITY", "📦 Guardados: " + guardados + "/" + totalEventos);
      Log.i("GUARDADO_ACTIVITY", "📊 Total BD: " + totalEnBD + " | Pendientes: " + pendientes);
      Log.i("GUARDADO_ACTIVITY", "📈 Acumulado en esta sesión: " + contadorEventosRecibidos);
      Log.i("GUARDADO_ACTIVITY", "═══════════════════════════════");

      mostrarResumenRecepcion(guardados, totalEnBD, pendientes);

    } catch (Exception e) {
      Log.e("GUARDADO_ACTIVITY", "❌ Error: " + e.getMessage());
    }
  }

  /**
   * Shows four numbers on one line: saved in this batch, saved this session, total rows in the
   * database, and rows still pending, for example 'Recibidos: 1 | Total: 4 | En BD: 10 | Por
   * enviar: 2'.
   */
  private void mostrarResumenRecepcion(int recibidos, int totalBD, int pendientes) {
    runOnUiThread(() -> {
      String mensaje = "📦 Recibidos: " + recibidos
              + " | Total: " + contadorEventosRecibidos
              + " | En BD: " + totalBD
              + " | Por enviar: " + pendientes;
      tvLockStatus.setText(mensaje);
      tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
    });
  }

  /**
   * Works on the raw text by substring matching. A "token":"null" pair, with null written as a
   * quoted string, ends the connection with an alert. An "error": key on its own is only logged
   * here. When both appear, the token check wins.
   */
  private void checkForErrorOrTokenNull(String rawData) {
    try {
      if (rawData.contains("\"token\":\"null\"") || rawData.contains("\"error\":")) {
        runOnUiThread(() -> {
          if (rawData.contains("\"token\":\"null\"")) {
            Log.e("TOKEN_NULL", "Token null recibido, cerrando conexión");
            alertManager.showAlert("Token Inválido", "El token ha expirado o es inválido", AlertManager.AlertType.ERROR);
            finishBluetoothConnection();
          } else if (rawData.contains("\"error\":")) {
            Log.e("ARDUINO_ERROR", "Error recibido: " + ArduinoService.ocultarToken(rawData));
          }
        });
      }
    } catch (Exception e) {
      Log.e("ERROR_CHECK", "Error al verificar JSON: " + e.getMessage());
    }
  }

  /** Inflado dinámico de la interfaz según opción y token. */
  private void cargarInterfaz() {
    // Returns without any change until a token exists and a mode is chosen. Otherwise it replaces
    // any earlier panel with the layout for the mode (4 abrir_chapa, 3 configuracion, 2 estatus),
    // and updateUIState then hides the selector because a token is now held.
    runOnUiThread(() -> {
      if (!hasValidToken || selectedOpcion == 0) return;

      containerInterfaces.removeAllViews();
      int layoutId = 0;
      switch (selectedOpcion) {
        case 4: layoutId = R.layout.abrir_chapa; break;
        case 3: layoutId = R.layout.configuracion; break;
        case 2: layoutId = R.layout.estatus; break;
      }
      if (layoutId != 0) {
        View interfaceView = getLayoutInflater()
                                 .inflate(layoutId, containerInterfaces, false);
        containerInterfaces.addView(interfaceView);
        setupInterfaceListeners(interfaceView);
        containerInterfaces.setVisibility(View.VISIBLE);
        Log.i("INTERFAZ", "Interfaz cargada: " + layoutId);
        tvLockStatus.setText("Interfaz cargada");
      }
      updateUIState();
    });
  }

  /**
   * Buttons are looked up by id and skipped when the layout lacks them. The open and status panels
   * both wire the open, close and reboot orders; the configuration panel wires save and reboot.
   */
  private void setupInterfaceListeners(View interfaceView) {
    if (selectedOpcion == 4) {
      Button btnOpenLock = interfaceView.findViewById(R.id.btnOpenLock);
      Button btnCloseLock = interfaceView.findViewById(R.id.btnCloseLock);
      Button btnRestartLock = interfaceView.findViewById(R.id.btnRestartLock);
      if (btnOpenLock != null) btnOpenLock.setOnClickListener(v -> sendOrderToArduino("open"));
      if (btnCloseLock != null) btnCloseLock.setOnClickListener(v -> sendOrderToArduino("close"));
      if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));
    } else if (selectedOpcion == 3) {
      Button btnSaveConfig = interfaceView.findViewById(R.id.btnSaveConfig);
      Button btnRestartLock = interfaceView.findViewById(R.id.btnRestartLock);
      EditText etDeviceName = interfaceView.findViewById(R.id.etDeviceName);
      RadioGroup radioGroupVersion = interfaceView.findViewById(R.id.radioGroupVersion);
      CheckBox chkGPS = interfaceView.findViewById(R.id.chkGPS);

      if (btnSaveConfig != null) {
        btnSaveConfig.setOnClickListener(v -> {
          // Save needs a non-empty trimmed name and a checked version button, and the version sent
          // is that button's label text. If either is missing, a warning is shown and nothing is
          // sent.
          String deviceName = etDeviceName != null ? etDeviceName.getText().toString().trim() : "";
          boolean tieneGPS = chkGPS != null && chkGPS.isChecked();
          String version = "";
          if (radioGroupVersion != null) {
            int selectedId = radioGroupVersion.getCheckedRadioButtonId();
            if (selectedId != -1) {
              RadioButton selected = interfaceView.findViewById(selectedId);
              version = selected.getText().toString();
            }
          }
          if (!deviceName.isEmpty() && !version.isEmpty()) {
            sendSaveOrderToArduino(deviceName, version, tieneGPS);
          } else {
            alertManager.showAlert("Datos incompletos", "Ingresa el nombre del dispositivo y selecciona la versión", AlertManager.AlertType.WARNING);
          }
        });
      }
      if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));

    } else if (selectedOpcion == 2) {
      Button btnOpenLock = interfaceView.findViewById(R.id.btnOpenLock);
      Button btnCloseLock = interfaceView.findViewById(R.id.btnCloseLock);
      Button btnRestartLock = interfaceView.findViewById(R.id.btnRestartLock);
      if (btnOpenLock != null) btnOpenLock.setOnClickListener(v -> sendOrderToArduino("open"));
      if (btnCloseLock != null) btnCloseLock.setOnClickListener(v -> sendOrderToArduino("close"));
      if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));
    }
  }

  /**
   * Each order carries the handshake token: order "open" with token t sends
   * {"token":"t","orden":"open"}. Only the order name is logged, not the token.
   */
  private void sendOrderToArduino(String orden) {
    if (!presenter.isBluetoothConnected() || arduinoService == null || !hasValidToken) {
      alertManager.showAlert("No conectado",
          "Primero conecta el dispositivo Bluetooth y obtén un token",
          AlertManager.AlertType.WARNING);
      return;
    }

    String comandoArduino = String.format(
        "{\"token\":\"%s\",\"orden\":\"%s\"}", tokenFromArduino, orden);
    Log.d("ARDUINO_ENVIADO", "orden: " + orden);
    arduinoService.sendStringToArduino(comandoArduino);
    Log.i("ORDEN", "Orden '" + orden + "' enviada al Arduino");
    tvLockStatus.setText("Orden enviada: " + orden);
  }

  private void sendSaveOrderToArduino(String deviceName, String version, boolean tieneGPS) {
    if (!presenter.isBluetoothConnected() || arduinoService == null || !hasValidToken) {
      alertManager.showAlert("No conectado",
          "Primero conecta el dispositivo Bluetooth y obtén un token",
          AlertManager.AlertType.WARNING);
      return;
    }

    // %b writes an unquoted boolean, for example "gps":true. The typed name goes in through
    // JSONObject.quote, so a quote or backslash in it stays inside the string.
    String comandoArduino = String.format(
        "{\"token\":\"%s\",\"mensaje\":\"Token generado exitosamente\","
            + "\"orden\":\"save\",\"name\":%s,\"version\":\"%s\",\"gps\":%b}",
        tokenFromArduino, JSONObject.quote(deviceName), version, tieneGPS);
    Log.d("ARDUINO_ENVIADO", "orden: save");
    arduinoService.sendStringToArduino(comandoArduino);
    // The log line and the status text mention the configuration, but not the token sent with it.
    Log.i("SAVE", "Configuración guardada: " + deviceName + " - " + version
            + " - GPS: " + tieneGPS);
    tvLockStatus.setText("Configuración guardada");
  }

  /**
   * Checks the service's own isConnected rather than the presenter. It then sets 'Esperando
   * token...', the one token text appendActivityLog keeps word for word.
   */
  private void sendJsonCodeToArduino(String code) {
    if (arduinoService != null && arduinoService.isConnected()) {
      String jsonCode = "{\"codigo\":\"" + code + "\"}";
      Log.d("ARDUINO_ENVIADO", jsonCode);
      arduinoService.sendStringToArduino(jsonCode);
      Log.i("CODIGO", "Código enviado a Arduino: " + code);
      tvLockStatus.setText("Esperando token...");
    } else {
      alertManager.showAlert("No conectado", "⚠️ Arduino no conectado", AlertManager.AlertType.WARNING);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // After the enable prompt succeeds, the device list opens; a refusal only warns. A chosen
    // device's address is turned into a BluetoothDevice and connected, unless BLUETOOTH_CONNECT is
    // missing on Android 12+, in which case the choice is dropped without a message.
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ENABLE_BT) {
      if (resultCode == RESULT_OK) {
        Log.i("BLUETOOTH", "Bluetooth activado correctamente");
        startDeviceDiscovery();
      } else {
        alertManager.showAlert("Bluetooth No Activado", "El Bluetooth no fue activado", AlertManager.AlertType.WARNING);
      }
    } else if (requestCode == REQUEST_SELECT_DEVICE && resultCode == RESULT_OK && data != null) {
      String deviceName = data.getStringExtra("SELECTED_DEVICE_NAME");
      String deviceAddress = data.getStringExtra("SELECTED_DEVICE_ADDRESS");
      Log.i("BLUETOOTH", "Dispositivo seleccionado: " + deviceName + " (" + deviceAddress + ")");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      BluetoothDevice selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
      if (selectedDevice != null) connectToBluetoothDevice(selectedDevice);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // A single denied permission in the batch shows one alert and stops. With no denial, Bluetooth
    // is set up again and the tracking service started, since checkAndStartService needed
    // BLUETOOTH_CONNECT. An empty result array, which the platform returns when the request is
    // interrupted, contains no denial and so follows the granted path.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_PERMISSIONS) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          alertManager.showAlert("Permisos Requeridos",
              "Se necesitan permisos para usar Bluetooth",
              AlertManager.AlertType.ERROR);
          return;
        }
      }
      presenter.initBluetooth(this);
      checkAndStartService();
      Log.i("PERMISOS", "Todos los permisos concedidos");
    }
  }

  @Override
  protected void onResume() {
    // Refreshes the user data and the view rules each time the screen returns. Once the map exists
    // it restarts location updates with the reused callback, so listeners do not pile up.
    super.onResume();
    presenter.loadUserData();
    updateUIState();
    if (googleMap != null && ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      getRealTimeLocation();
    }
  }

  @Override
  protected void onDestroy() {
    // The logs sheet is dismissed before the activity goes away. After that, location updates, the
    // alert, the presenter link, the Bluetooth link and any pending delayed geofence loads are all
    // released.
    if (logsDialog != null) logsDialog.dismiss();
    super.onDestroy();
    stopLocationUpdates();
    alertManager.hideAlert();
    presenter.detachView();
    if (arduinoService != null) arduinoService.disconnect();
    if (locationUpdateHandler != null) locationUpdateHandler.removeCallbacksAndMessages(null);
  }

  // =========================================================================
  // ESTATUS
  // =========================================================================

  private void updateEstatusUI(EstatusData data) {
    // Fills the panel that cargarInterfaz placed as the container's first child, only while mode 2
    // is selected, and skips any field the layout lacks. ABIERTA, CONFIRMADO and ENCENDIDO get the
    // green colour and any other value the red one. For paro it is the other way round: ACTIVO is
    // red and anything else is muted.
    runOnUiThread(() -> {
      if (containerInterfaces.getChildCount() > 0 && selectedOpcion == 2) {
        View estatusView = containerInterfaces.getChildAt(0);
        try {
          TextView tvEstado = estatusView.findViewById(R.id.tvEstadoChapa);
          TextView tvOutGps = estatusView.findViewById(R.id.tvEstadoOutGps);
          TextView tvGpsConfirmacion = estatusView.findViewById(R.id.tvGpsConfirmacion);
          TextView tvSensorChapa = estatusView.findViewById(R.id.tvSensorChapa);
          TextView tvParo = estatusView.findViewById(R.id.tvParoMGps);
          TextView tvIgn = estatusView.findViewById(R.id.tvIgn);

          if (tvEstado != null) {
            tvEstado.setText(data.getEstadoChapa());
            tvEstado.setTextColor("ABIERTA".equals(data.getEstadoChapa())
                                      ? Color.parseColor("#86EFAC") : Color.parseColor("#FF8A80"));
          }
          if (tvOutGps != null) tvOutGps.setText(String.valueOf(data.getEstadoOutGps()));
          if (tvGpsConfirmacion != null) {
            tvGpsConfirmacion.setText(data.getGpsConfirmacion());
            tvGpsConfirmacion.setTextColor("CONFIRMADO".equals(data.getGpsConfirmacion())
                                               ? Color.parseColor("#86EFAC") : Color.parseColor("#FF8A80"));
          }
          if (tvSensorChapa != null) tvSensorChapa.setText(String.valueOf(data.getSensorChapa()));
          if (tvParo != null) {
            tvParo.setText(data.getParoMGps());
            tvParo.setTextColor("ACTIVO".equals(data.getParoMGps()) ? Color.parseColor("#FF8A80")
                                    : ContextCompat.getColor(this, R.color.home_muted));
          }
          if (tvIgn != null) {
            tvIgn.setText(data.getIgn());
            tvIgn.setTextColor("ENCENDIDO".equals(data.getIgn()) ? Color.parseColor("#86EFAC")
                                   : Color.parseColor("#FF8A80"));
          }
          Log.d("ESTATUS_UI", "Datos actualizados: #" + data.getContador());
        } catch (Exception e) {
          Log.e("ESTATUS_UI", "Error actualizando UI: " + e.getMessage());
        }
      }
    });
  }

  /**
   * This view method only logs the counter; the panel itself is drawn through updateEstatusUI from
   * the connection callback.
   */
  @Override
  public void onEstatusDataReceived(EstatusData data) {
    Log.d("HomeActivity", "Datos estatus recibidos: " + data.getContador());
  }

  @Override
  public void showEstatusStarted() {
    runOnUiThread(() -> {
      Log.i("ESTATUS", "Modo estatus iniciado");
      tvLockStatus.setText("Modo Estatus: Recibiendo datos...");
      tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
    });
  }

  @Override
  public void showEstatusStopped() {
    runOnUiThread(() -> {
      Log.i("ESTATUS", "Modo estatus finalizado");
      tvLockStatus.setText("Modo Estatus: Finalizado");
      tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
    });
  }

  // =========================================================================
  // GEOCERCAS
  // =========================================================================

  private void checkLocationRequirements() {
    // A detected fake-GPS app sets the GPS as invalid, shows an alert and hides the button.
    // Otherwise, a known position is tested against a loaded list or sent to the server as an
    // initial load; with no position yet, the last known fix is used. Exactly 0 in either
    // coordinate counts as no position.
    boolean isSpoofing = MockLocationDetector.isUsingFakeGPS(this);
    isGpsValid = !isSpoofing;

    if (isSpoofing) {
      showGpsSpoofingError();
      updateConnectButtonUI();
      return;
    }

    if (presenter.getCurrentLatitude() != 0 && presenter.getCurrentLongitude() != 0) {
      if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
        checkIfInAnyGeofence(presenter.getCurrentLatitude(), presenter.getCurrentLongitude());
        updateConnectButtonUI();
      } else {
        checkGeofenceWithServer(
            presenter.getCurrentLatitude(), presenter.getCurrentLongitude(), true);
      }
    } else {
      getLastKnownLocationForGeofence();
    }
  }

  /**
   * Consulta al servidor las geocercas cercanas a la ubicación dada y
   * verifica si el punto está dentro de alguna.
   */
  private void checkGeofenceWithServer(double lat, double lon, boolean isInitialLoad) {
    // Serves both the initial load and plain checks. Only a successful initial load, made before
    // any list exists, stores the returned list, draws it and sets hasLoadedGeofences. The request
    // carries the user id, the point and the fixed value 5000.0.
    if (presenter.getUserId() == null) {
      Log.w("GEOFENCE", "User ID es null, no se puede verificar geocerca");
      isInGeofence = false;
      updateConnectButtonUI();
      return;
    }

    Log.d("GEOFENCE", "Verificando geocerca para: " + lat + ", " + lon);

    GeofenceRequest request = new GeofenceRequest(presenter.getUserId(), lat, lon, 5000.0);

    ApiClient.getApiService(this).getNearbyGeofences(request).enqueue(new Callback<GeofenceResponse>() {
      @Override
      public void onResponse(Call<GeofenceResponse> call, Response<GeofenceResponse> response) {
        // Retrofit delivers these callbacks on the main thread on Android, so fields and views are
        // used directly. An HTTP error, or a body with a false success flag or no list, marks the
        // device as outside.
        if (response.isSuccessful() && response.body() != null) {
          GeofenceResponse geofenceResponse = response.body();
          if (geofenceResponse.isSuccess() && geofenceResponse.getGeofences() != null) {
            if (isInitialLoad && !hasLoadedGeofences) {
              nearbyGeofences = geofenceResponse.getGeofences();
              hasLoadedGeofences = true;
              drawGeofencesOnMap();
              Log.i("GEOFENCE", "✅ " + nearbyGeofences.size() + " geocercas cargadas");
            }
            // The point is tested even when a list was already loaded, against the stored list
            // rather than this response.
            checkIfInAnyGeofence(lat, lon);
          } else {
            Log.w("GEOFENCE", "No hay geocercas disponibles");
            isInGeofence = false;
          }
        } else {
          Log.e("GEOFENCE", "Error en respuesta del servidor");
          isInGeofence = false;
        }
        updateConnectButtonUI();
      }

      @Override
      public void onFailure(Call<GeofenceResponse> call, Throwable t) {
        Log.e("GEOFENCE", "Error de conexión: " + t.getMessage());
        isInGeofence = false;
        updateConnectButtonUI();
        // A start-up load that failed for the connection is tried again after the same delay,
        // until one loads; onDestroy drops the pending try, and none is posted after it.
        if (isInitialLoad && !hasLoadedGeofences && !isDestroyed()) {
          isLoadingGeofences = false;
          locationUpdateHandler.postDelayed(() -> loadNearbyGeofences(), GEOFENCE_LOAD_DELAY);
        }
      }
    });
  }

  private void checkIfInAnyGeofence(double currentLat, double currentLon) {
    // Walks the list in order and stops at the first geofence whose isPointInGeofence accepts the
    // point, so among overlapping zones the earlier one wins; an empty list means outside.
    boolean previousState = isInGeofence;
    boolean isInsideAnyGeofence = false;
    currentGeofence = null;

    for (GeofenceResponse.Geofence geo : nearbyGeofences) {
      if (geo.isPointInGeofence(currentLat, currentLon)) {
        isInsideAnyGeofence = true;
        insideGeofenceName = geo.getName();
        currentGeofence = geo;
        Log.i("GEOFENCE", "✅ Dentro de geocerca: " + insideGeofenceName + " (ID: " + geo.getId() + ")");
        break;
      }
    }

    isInGeofence = isInsideAnyGeofence;
    boolean stateChanged = (previousState != isInsideAnyGeofence);

    // The presenter, message and banner change only when the inside or outside state flips. Moving
    // from one zone straight into another is not a flip, so it updates insideGeofenceName and
    // currentGeofence but nothing shown. Leaving is announced only while a list exists.
    if (stateChanged) {
      updateConnectButtonUI();
      if (isInsideAnyGeofence && currentGeofence != null) {
        presenter.setCurrentGeofence(
            currentGeofence.getId(), currentGeofence.getLatitude(), currentGeofence.getLongitude());
        showMessage("✅ Dentro de zona autorizada: " + insideGeofenceName);
        runOnUiThread(() -> {
          tvGeofenceWarning.setText("✅ Zona autorizada: " + insideGeofenceName);
          tvGeofenceWarning.setTextColor(Color.parseColor("#86EFAC"));
        });
      } else if (!nearbyGeofences.isEmpty()) {
        presenter.setCurrentGeofence(null, null, null);
        showMessage("⚠️ Fuera de zona autorizada");
        runOnUiThread(() -> {
          tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
          tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
        });
      }
    }
  }

  private void drawGeofencesOnMap() {
    // Nothing is drawn without a map or with an empty list. The first draw clears the whole map;
    // later draws remove only the shapes this class added. Types circular and circle become
    // circles, polygon and poligono become polygons, other types are skipped, and a shape that
    // fails does not stop the rest.
    if (googleMap == null || nearbyGeofences.isEmpty()) return;

    runOnUiThread(() -> {
      if (isFirstDraw) {
        googleMap.clear();
        isFirstDraw = false;
      } else {
        for (Circle circle : geofenceCircles) {
          if (circle != null) circle.remove();
        }
        for (Polygon polygon : geofencePolygons) {
          if (polygon != null) polygon.remove();
        }
        geofenceCircles.clear();
        geofencePolygons.clear();
      }

      Log.i("GEOFENCE", "Dibujando " + nearbyGeofences.size() + " geocercas...");

      for (GeofenceResponse.Geofence geo : nearbyGeofences) {
        try {
          if ("circular".equals(geo.getType()) || "circle".equals(geo.getType())) {
            Circle circle = drawCircleGeofence(geo);
            if (circle != null) geofenceCircles.add(circle);
          } else if ("polygon".equals(geo.getType()) || "poligono".equals(geo.getType())) {
            Polygon polygon = drawPolygonGeofence(geo);
            if (polygon != null) geofencePolygons.add(polygon);
          }
        } catch (Exception e) {
          Log.e("GEOFENCE_DRAW", "Error: " + e.getMessage());
        }
      }

      // After drawing, a known position is tested again, and the banner is then set from that
      // result.
      if (presenter.getCurrentLatitude() != 0 && presenter.getCurrentLongitude() != 0) {
        checkIfInAnyGeofence(presenter.getCurrentLatitude(), presenter.getCurrentLongitude());
      }
      updateGeofenceStatusText();
    });
  }

  private Circle drawCircleGeofence(GeofenceResponse.Geofence geo) {
    // A latitude or longitude of exactly 0, or a radius of 0 or less, gives no circle;
    // CircleOptions takes the radius in metres.
    if (geo.getLatitude() == 0 || geo.getLongitude() == 0 || geo.getRadius() <= 0) return null;

    LatLng center = new LatLng(geo.getLatitude(), geo.getLongitude());
    CircleOptions circleOptions = new CircleOptions()
                                      .center(center)
                                      .radius(geo.getRadius())
                                      .strokeWidth(3f)
                                      .strokeColor(Color.BLUE)
                                      .fillColor(Color.argb(30, 0, 0, 255));
    return googleMap.addCircle(circleOptions);
  }

  private Polygon drawPolygonGeofence(GeofenceResponse.Geofence geo) {
    // The vertices come from getPolygonLatLngs, and a null or empty list gives no polygon.
    List<LatLng> polygonPoints = geo.getPolygonLatLngs();
    if (polygonPoints == null || polygonPoints.isEmpty()) return null;

    PolygonOptions polygonOptions = new PolygonOptions()
                                        .addAll(polygonPoints)
                                        .strokeWidth(3f)
                                        .strokeColor(Color.RED)
                                        .fillColor(Color.argb(40, 255, 0, 0));
    return googleMap.addPolygon(polygonOptions);
  }

  private void updateGeofenceStatusText() {
    // With an empty list the banner says there are no zones. Otherwise it shows outside when a
    // latitude is known, or inside. Outside with latitude 0 leaves the banner as it was.
    runOnUiThread(() -> {
      if (nearbyGeofences.isEmpty()) {
        tvGeofenceWarning.setText("No hay zonas autorizadas en esta área");
        tvGeofenceWarning.setTextColor(Color.parseColor("#FF8A80"));
      } else if (!isInGeofence && presenter.getCurrentLatitude() != 0) {
        tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
        tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
      } else if (isInGeofence) {
        tvGeofenceWarning.setText("✅ Zona autorizada verificada");
        tvGeofenceWarning.setTextColor(Color.parseColor("#86EFAC"));
      }
    });
  }

  /** Bluetooth solo si GPS válido y geocerca válida. */
  private void updateConnectButtonUI() {
    // With a genuine fix inside a zone, the button shows and is enabled only when no connection,
    // attempt or revalidation is under way. Otherwise it is hidden and disabled, and the banner
    // gives the reason: the fake-GPS warning comes first, then 'outside' once a non-empty list is
    // loaded, else the pending-verification text.
    runOnUiThread(() -> {
      Log.d("UI_UPDATE", "GPS válido: " + isGpsValid + ", En geocerca: " + isInGeofence);

      if (isGpsValid && isInGeofence) {
        boolean showButton = !isConnectingBluetooth
                && !isRevalidatingBluetoothLocation
                && !presenter.isBluetoothConnected();
        btnConnectBluetooth.setVisibility(showButton ? View.VISIBLE : View.GONE);
        tvGeofenceWarning.setVisibility(View.VISIBLE);
        tvGeofenceWarning.setText("✓ Zona autorizada verificada");
        tvGeofenceWarning.setTextColor(Color.parseColor("#86EFAC"));
        tvGpsSpoofingWarning.setVisibility(View.GONE);
        btnConnectBluetooth.setEnabled(showButton);
        Log.i("UI_UPDATE", "✅ Botón CONECTAR activado");
      } else {
        btnConnectBluetooth.setVisibility(View.GONE);
        btnConnectBluetooth.setEnabled(false);

        if (!isGpsValid) {
          tvGpsSpoofingWarning.setVisibility(View.VISIBLE);
          tvGeofenceWarning.setVisibility(View.GONE);
          Log.w("UI_UPDATE", "❌ GPS falso detectado");
        } else if (!isInGeofence) {
          tvGeofenceWarning.setVisibility(View.VISIBLE);
          tvGpsSpoofingWarning.setVisibility(View.GONE);
          if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
            tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
            tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
            Log.w("UI_UPDATE", "❌ Fuera de geocerca");
          } else {
            tvGeofenceWarning.setText("Verificando ubicación...");
            tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
          }
        }
      }
    });
  }

  private void showGpsSpoofingError() {
    // Shows a fixed alert listing the steps for the user; the public overload below ignores the
    // message it receives and shows this same text.
    runOnUiThread(() -> {
      alertManager.showAlert(
          "GPS Falso Detectado",
          "Se detectó ubicación falsa.\n\n"
              + "Por favor:\n"
              + "1. Desactiva el modo desarrollador\n"
              + "2. Desinstala apps de GPS falso\n"
              + "3. Activa ubicación real",
          AlertManager.AlertType.ERROR);
      Log.w("GPS", "GPS falso detectado");
    });
  }

  @Override
  public void showGpsSpoofingError(String message) {
    showGpsSpoofingError();
  }

  private void centerMapOnGeofencesIfNoLocation() {
    if (googleMap != null && !nearbyGeofences.isEmpty()
        && presenter.getCurrentLatitude() == 0) {
      try {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean hasPoints = false;

        for (GeofenceResponse.Geofence geo : nearbyGeofences) {
          if (geo.getLatitude() != 0 && geo.getLongitude() != 0) {
            boundsBuilder.include(new LatLng(geo.getLatitude(), geo.getLongitude()));
            hasPoints = true;
          }
        }

        if (hasPoints) {
          LatLngBounds bounds = boundsBuilder.build();
          googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }
      } catch (Exception e) {
        Log.e("MAP_CENTER", "Error centrando mapa: " + e.getMessage());
      }
    }
  }

  @Override
  public void showGeofenceError(String message) {}

  @Override
  public void showLockButton(boolean show) {}

  @Override
  public void updateConnectButtonState(boolean enabled, boolean visible,
      boolean hasGeofences) {}
}
