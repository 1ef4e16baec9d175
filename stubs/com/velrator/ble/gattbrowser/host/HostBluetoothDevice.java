/*
 * Stand-in for the phone's Bluetooth stack during pairing, for the tests and the start command.
 * Robolectric's BluetoothDevice shadow changes the bond state without telling anyone; a phone
 * broadcasts each change, BONDING and then BONDED, which this does. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.velrator.ble.gattbrowser.host;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class HostBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        if (getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        changeBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        new Handler(Looper.getMainLooper()).post(
                () -> changeBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        return true;
    }

    private void changeBondState(int state, int previous) {
        setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
