/*
 * The stand-in devices that the start command and the tests put beside the app: a health
 * thermometer and an Eddystone-URL beacon.
 */
package com.velrator.ble.gattbrowser.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class DemoDevices {
    public static final String THERMOMETER_SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
    public static final String TEMPERATURE = "00002a1c-0000-1000-8000-00805f9b34fb";
    public static final String INTERMEDIATE_TEMPERATURE = "00002a1e-0000-1000-8000-00805f9b34fb";
    public static final String INTERVAL = "00002a21-0000-1000-8000-00805f9b34fb";
    public static final String USER_DESCRIPTION = "00002901-0000-1000-8000-00805f9b34fb";

    private DemoDevices() {
    }

    /** Advertises flags, the Health Thermometer service and its name; reads, writes, indicates and notifies. */
    public static RemoteBleDevice thermometer() {
        RemoteBleDevice device = new RemoteBleDevice("74:90:50:00:00:01", "Thermometer", -55, new byte[] {
                0x02, 0x01, 0x06,
                0x03, 0x03, 0x09, 0x18,
                0x06, 0x09, 'T', 'h', 'e', 'r', 'm'});
        BluetoothGattService service = device.addService(THERMOMETER_SERVICE);
        BluetoothGattCharacteristic temperature = device.addCharacteristic(service, TEMPERATURE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                new byte[] {0x00, 0x6c, 0x0e, 0x00, (byte) 0xff});
        device.addDescriptor(temperature, USER_DESCRIPTION, "Temperature".getBytes());
        device.addCharacteristic(service, INTERMEDIATE_TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                new byte[] {0x00, 0x6c, 0x0e, 0x00, (byte) 0xff});
        device.addCharacteristic(service, INTERVAL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                new byte[] {0x3c, 0x00});
        return device;
    }

    /** Advertises https://example.com as an Eddystone-URL frame. */
    public static RemoteBleDevice beacon() {
        return new RemoteBleDevice("11:22:33:44:55:66", "Beacon", -80, new byte[] {
                0x02, 0x01, 0x06,
                0x03, 0x03, (byte) 0xaa, (byte) 0xfe,
                0x0e, 0x16, (byte) 0xaa, (byte) 0xfe, 0x10, (byte) 0xeb, 0x03,
                'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07});
    }
}
