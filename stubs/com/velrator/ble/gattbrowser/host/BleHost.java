/*
 * Stand-in for the phone around the app, for the tests and the start command: Robolectric is the
 * Android host, and this does what its Bluetooth shadows leave to the OS and the air. It switches
 * Bluetooth on and grants what the app asks for, creates the app's bound BluetoothLeService as the
 * OS would from the manifest, delivers the RemoteBleDevices' advertisements to a running scan,
 * and lets a device answer when the app connects to it.
 */
package com.velrator.ble.gattbrowser.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velrator.ble.gattbrowser.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class BleHost {
    public final List<RemoteBleDevice> devices = new ArrayList<>();
    public final BluetoothLeService service;
    private final BluetoothAdapter adapter;

    public BleHost(RemoteBleDevice... remoteDevices) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        Intent intent = new Intent(app, BluetoothLeService.class);
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));

        for (RemoteBleDevice remote : remoteDevices) {
            devices.add(remote);
            BluetoothDevice device = bluetoothDevice(remote);
            shadowOf(device).setName(remote.name);
            // Connections reach the device from the app's own thread; it answers on the main one.
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                remote.accept(gatt);
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(remote.address));
            });
        }
    }

    /** The one BluetoothDevice that the adapter hands out for this remote device. */
    public BluetoothDevice bluetoothDevice(RemoteBleDevice remote) {
        return adapter.getRemoteDevice(remote.address);
    }

    /** Each device advertises once to every scan that is running. Returns the scans reached. */
    public int advertise() {
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (RemoteBleDevice remote : devices) {
            ScanResult result = new ScanResult(bluetoothDevice(remote),
                    ScanRecord.parseFromBytes(remote.advertisingData), remote.rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : scans) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        return scans.size();
    }

    /**
     * Runs the main looper, and lets the app's background tasks run, until the condition holds.
     * Throws after ten seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in ten seconds.");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
