/*
 * Stand-in for the phone's GATT client stack, for the tests and the start command, where
 * Robolectric's BluetoothGatt shadow leaves a part out. The stack's hidden refresh() drops the
 * cached table of a connected device so that the next discovery reads it again, and the stack
 * hands a characteristic's notifications to the app only after setCharacteristicNotification
 * switched them on. Registered in src/test/resources/robolectric.properties.
 */
package com.velrator.ble.gattbrowser.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothGatt.class)
public class HostBluetoothGatt extends ShadowBluetoothGatt {
    final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

    @Implementation
    protected boolean refresh() {
        return isConnected();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean allowed = super.setCharacteristicNotification(characteristic, enable);
        if (allowed && enable) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
        return allowed;
    }
}
