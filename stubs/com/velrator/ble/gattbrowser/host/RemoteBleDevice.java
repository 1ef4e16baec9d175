/*
 * Stand-in for a remote BLE peripheral, for the tests and the start command. It is not the app:
 * it plays the device that a phone would see over the air. It advertises an address, a name, an
 * RSSI and advertising bytes, and holds a GATT table whose characteristics and descriptors keep
 * the values they were given or that the app wrote. BleHost hands the table to Robolectric's
 * BluetoothGatt shadow on each connection.
 */
package com.velrator.ble.gattbrowser.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RemoteBleDevice {
    /** Client Characteristic Configuration: written by the app to switch notifications on. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    public int rssi;
    public byte[] advertisingData;
    final List<BluetoothGattService> services = new ArrayList<>();
    final List<BluetoothGatt> connections = new ArrayList<>();

    public RemoteBleDevice(String address, String name, int rssi, byte[] advertisingData) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.advertisingData = advertisingData;
    }

    public BluetoothGattService addService(String uuid) {
        BluetoothGattService service =
                new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        // A table that changes while connected is seen by the next discovery.
        for (BluetoothGatt gatt : connections) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        return service;
    }

    /** A characteristic that notifies or indicates gets its CCCD, switched off. */
    public BluetoothGattCharacteristic addCharacteristic(
            BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            addDescriptor(characteristic, CCCD.toString(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return characteristic;
    }

    public BluetoothGattDescriptor addDescriptor(BluetoothGattCharacteristic characteristic, String uuid, byte[] value) {
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(uuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        descriptor.setValue(value);
        characteristic.addDescriptor(descriptor);
        return descriptor;
    }

    /**
     * The peripheral changes a value and sends it to every connection whose CCCD the app switched
     * on, as a notification or an indication; the phone hands it on where the app asked for it.
     * Returns how many connections handed it to the app.
     */
    public int changeValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        byte[] config = (cccd == null) ? null : cccd.getValue();
        if (config == null || config.length == 0 || config[0] == 0) {
            return 0;
        }
        int sent = 0;
        for (BluetoothGatt gatt : new ArrayList<>(connections)) {
            if (shadowOf(gatt).isConnected() && ((HostBluetoothGatt) shadowOf(gatt)).notifying.contains(characteristic)) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
                sent++;
            }
        }
        return sent;
    }

    /** Called by BleHost when the app opens a GATT connection to this device. */
    void accept(BluetoothGatt gatt) {
        connections.add(gatt);
        shadowOf(gatt).setRssi(rssi);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CCCD) != null) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        }
    }
}
