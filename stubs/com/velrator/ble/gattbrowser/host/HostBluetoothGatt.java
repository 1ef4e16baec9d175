/*
 * Stand-in for the phone's GATT cache, for the tests and the start command. The stack's hidden
 * BluetoothGatt#refresh() drops the cached table of a connected device so that the next discovery
 * reads it again; Robolectric's shadow has no such method. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.velrator.ble.gattbrowser.host;

import android.bluetooth.BluetoothGatt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class HostBluetoothGatt extends ShadowBluetoothGatt {
    @Implementation
    protected boolean refresh() {
        return isConnected();
    }
}
