/*
 * Shows a pickable list of Bluetooth devices and hands the chosen one back to the calling screen.
 * onCreate fills the list with bonded devices. When there is no adapter or a permission is
 * missing, it shows a warning and disables scanning instead. The scan button starts discovery; the
 * broadcast receiver passes each found device to addDevice, which skips known addresses and
 * refreshes the adapter, and it hides the spinner when discovery ends. onDestroy undoes the
 * receiver registration only if onCreate got that far.
 */
package com.app.llavedigital.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.llavedigital.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired devices and, after a scan, the ones discovery finds. Tapping one returns its
 * name and address to the caller as SELECTED_DEVICE_NAME and SELECTED_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Backing rows for the SimpleAdapter, each a map with "name" and "address" keys; the list view
     * shows changes to it only after notifyDataSetChanged.
     */
    private final List<Map<String, String>> devices = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private SimpleAdapter listAdapter;
    private ProgressBar progressBar;
    private TextView tvWarning;
    /**
     * Set only once the receiver is registered, so onDestroy never unregisters a receiver that the
     * early returns in onCreate skipped.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // addDevice ignores a null device, which getParcelableExtra returns when the extra
                // is missing.
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        progressBar = findViewById(R.id.progressBar);
        tvWarning = findViewById(R.id.tvWarning);
        Button btnScan = findViewById(R.id.btnScan);
        ListView listView = findViewById(R.id.listViewDevices);

        // The from-keys and to-ids pair up by position: "name" goes to tvDeviceName and "address"
        // to tvDeviceAddress.
        listAdapter = new SimpleAdapter(this, devices, R.layout.list_item_device,
                new String[] {"name", "address"},
                new int[] {R.id.tvDeviceName, R.id.tvDeviceAddress});
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // List positions match indices in devices because the adapter is built on this same
            // list, in insertion order.
            Map<String, String> device = devices.get(position);
            Intent result = new Intent();
            result.putExtra("SELECTED_DEVICE_NAME", device.get("name"));
            result.putExtra("SELECTED_DEVICE_ADDRESS", device.get("address"));
            setResult(RESULT_OK, result);
            finish();
        });

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        if (bluetoothAdapter == null) {
            showWarning("Bluetooth no disponible en este dispositivo");
            btnScan.setEnabled(false);
            return;
        }
        // getBondedDevices below needs this permission on Android 12 and later; without it the
        // screen stays empty, with a warning and no scan.
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            showWarning("Se necesita el permiso de Bluetooth");
            btnScan.setEnabled(false);
            return;
        }
        // Bonded devices are listed first, so a scan that finds them again adds nothing, since
        // addDevice skips known addresses.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered only after both checks pass, since no scan can start otherwise.
        registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;
        btnScan.setOnClickListener(v -> {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                showWarning("Se necesita el permiso para buscar dispositivos");
                return;
            }
            // The spinner stays visible until the ACTION_DISCOVERY_FINISHED broadcast arrives, or
            // is hidden at once if startDiscovery returns false.
            progressBar.setVisibility(View.VISIBLE);
            if (!bluetoothAdapter.startDiscovery()) {
                progressBar.setVisibility(View.GONE);
                showWarning("No se pudo iniciar la búsqueda");
            }
        });
    }

    /**
     * Below Android 12 the Bluetooth permissions are granted at install.
     */
    private boolean hasPermission(String permission) {
        // Example: on API 30 this returns true without asking the system; on API 31 or later it
        // returns the runtime grant state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showWarning(String message) {
        tvWarning.setText(message);
        tvWarning.setVisibility(View.VISIBLE);
    }

    private void addDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A linear search by address keeps one row per device, so a rediscovered device or a
        // repeated ACTION_FOUND is dropped.
        for (Map<String, String> listed : devices) {
            if (device.getAddress().equals(listed.get("address"))) {
                return;
            }
        }
        Map<String, String> item = new HashMap<>();
        // A device with no readable name is shown under the placeholder "Dispositivo"; its address
        // still tells it apart.
        item.put("name", device.getName() != null ? device.getName() : "Dispositivo");
        item.put("address", device.getAddress());
        devices.add(item);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            // cancelDiscovery needs the scan permission on Android 12 and later, so it is skipped
            // without it; the receiver is unregistered either way.
            if (hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                bluetoothAdapter.cancelDiscovery();
            }
            unregisterReceiver(discoveryReceiver);
        }
        super.onDestroy();
    }
}
