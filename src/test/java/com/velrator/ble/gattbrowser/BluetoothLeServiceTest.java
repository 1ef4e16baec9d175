/*
 * Robolectric tests of BluetoothLeService, driven through a BleHost that serves a demo thermometer
 * as the remote GATT device. The connect helper registers a receiver for the service's local
 * broadcasts, adds the characteristic under test to a vendor service, then initializes, connects
 * and waits for discovery. Each test then calls the service directly and checks either the
 * OperationResult it returns or the broadcasts collected in received. The write-error path is
 * reached by calling the captured GATT callback by hand.
 */
package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velrator.ble.gattbrowser.host.BleHost;
import com.velrator.ble.gattbrowser.host.DemoDevices;
import com.velrator.ble.gattbrowser.host.RemoteBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private final RemoteBleDevice thermometer = DemoDevices.thermometer();
    private final BleHost host = new BleHost(thermometer);
    /**
     * The service under test is the one the host owns, so its GATT traffic goes to the demo
     * device.
     */
    private final BluetoothLeService service = host.service;
    /**
     * Filled by the receiver registered in connect, in delivery order; tests index into it by
     * position.
     */
    private final List<Intent> received = new ArrayList<>();

    private BluetoothGattCharacteristic connect(String uuid, int properties) {
        // Only error and read-value broadcasts are collected; any other action the service sends
        // is not recorded.
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_ERROR_NOTIFIED);
        filter.addAction(BluetoothLeService.ACTION_READ_VALUE);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Added before connecting so discovery includes it; the wait below expects two services,
        // the thermometer's own plus this one.
        BluetoothGattService vendor = thermometer.addService("a7660001-4b1e-4d6e-91c4-997ba9b6fc07");
        // The value starts empty, which the empty-read test depends on.
        BluetoothGattCharacteristic characteristic = thermometer.addCharacteristic(vendor, uuid, properties, new byte[0]);
        // initialize has to succeed before connect is called.
        assertTrue(service.initialize());
        assertTrue(service.connect(thermometer.address));
        BleHost.runUntil(() -> service.getServices().size() == 2);
        return characteristic;
    }

    @Test
    public void failsEveryRequestBeforeAConnection() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(DemoDevices.INTERVAL), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Called even before initialize, and it still answers FAILURE instead of throwing.
        assertEquals(BluetoothLeService.OperationResult.FAILURE, service.readCharacteristic(characteristic));
        assertTrue(service.initialize());
        assertEquals(BluetoothLeService.OperationResult.FAILURE, service.writeCharacteristic(characteristic));
        // readRemoteRssi reports its failure as false rather than as an OperationResult.
        assertFalse(service.readRemoteRssi());
        assertTrue(service.getServices().isEmpty());
        // Unlike the requests above, these two throw IllegalStateException when there is no
        // connection.
        assertThrows(IllegalStateException.class, service::refreshDeviceCache);
        assertThrows(IllegalStateException.class, service::createBond);
    }

    @Test
    public void refusesTheRestrictedCharacteristicsWithoutAsking() {
        // A read-and-write characteristic under a UUID that the service refuses on its own.
        BluetoothGattCharacteristic hid = connect("00002A4B-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        hid.setValue(new byte[] {1});
        // NOT_PERMITTED comes back at once, for read, write and notification setup alike.
        assertEquals(BluetoothLeService.OperationResult.NOT_PERMITTED, service.readCharacteristic(hid));
        assertEquals(BluetoothLeService.OperationResult.NOT_PERMITTED, service.writeCharacteristic(hid));
        assertEquals(BluetoothLeService.OperationResult.NOT_PERMITTED, service.setCharacteristicNotification(hid));
        // Lets queued work run once, so a broadcast from the refused calls, had there been one,
        // would already be in received.
        BleHost.runUntil(() -> true);
        // Nothing was broadcast, so the refusals never produced a read result or an error.
        assertTrue(received.isEmpty());
    }

    @Test
    public void anEmptyValueAndAFailedWriteReachTheApp() {
        BluetoothGattCharacteristic characteristic = connect("a7660009-4b1e-4d6e-91c4-997ba9b6fc07",
                BluetoothGattCharacteristic.PROPERTY_READ);
        // The value comes back later, as the ACTION_READ_VALUE broadcast that becomes the first
        // entry of received.
        assertEquals(BluetoothLeService.OperationResult.SUCCESS, service.readCharacteristic(characteristic));
        // The handle the service opened during connect.
        BluetoothGatt gatt = service.gatt;
        // Simulates the device rejecting a write by calling the captured GATT callback directly
        // with GATT_WRITE_NOT_PERMITTED.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        // Waits for both broadcasts: the read result, then the error.
        BleHost.runUntil(() -> received.size() == 2);

        assertEquals(BluetoothLeService.ACTION_READ_VALUE, received.get(0).getAction());
        // An empty characteristic value still arrives as an empty byte array extra, not as a
        // missing one.
        assertArrayEquals(new byte[0], received.get(0).getByteArrayExtra(BluetoothLeService.EXTRA_VALUE));
        // The error broadcast names the failed operation by putting ACTION_WRITE_RSP under the
        // ACTION_ERROR_NOTIFIED key.
        assertEquals(BluetoothLeService.ACTION_WRITE_RSP, received.get(1).getStringExtra(BluetoothLeService.ACTION_ERROR_NOTIFIED));
        // The GATT status is passed on unchanged in EXTRA_STATUS.
        assertEquals(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, received.get(1).getIntExtra(BluetoothLeService.EXTRA_STATUS, 0));
    }
}
