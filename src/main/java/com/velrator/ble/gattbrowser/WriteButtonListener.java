/*
 * Turns the write field text into bytes according to inputType and writes them to the activity's
 * characteristic, with a write type chosen from its property bits. The checks run in order:
 * connected, then non-empty text, then a successful, non-empty conversion; each failure shows a
 * toast and returns without writing. All three write branches set the write type and value, call
 * writeCharacteristic and map FAILURE and NOT_PERMITTED to toasts.
 */
package com.velrator.ble.gattbrowser;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

final class WriteButtonListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    WriteButtonListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        if (!activity.connected) {
            Toast.makeText(activity, activity.getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        final String data = activity.views.writeInput.getText().toString();
        // Only truly empty text is rejected here; whitespace-only text goes on to conversion.
        if (data.length() == 0) {
            final String message = activity.getString(R.string.err_write_no_data);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            AppLog.warn(CharacteristicControlActivity.TAG, message);
            return;
        }
        // Starting at null means a swallowed UnsupportedEncodingException leaves bytes null, which
        // the check below then reports as invalid format.
        byte[] bytes = null;
        try {
            if (activity.inputType == CharacteristicControlActivity.InputType.STRING) {
                // String input is sent as UTF-8, so "AB" becomes the two bytes 0x41 0x42 and a
                // non-ASCII character takes more than one byte.
                bytes = data.getBytes("UTF-8");
            }
            else {
                // A leading lowercase "0x" is cut off first, so "0x0A1B" is converted as "0A1B";
                // an uppercase "0X" prefix is passed on unchanged.
                bytes = BleUtils.hexToBytes(data.startsWith("0x") ? data.substring(2) : data);
            }
        }
        catch (UnsupportedEncodingException ex) {}
        // One check covers both a null result and an empty array from either conversion path.
        if (bytes == null || bytes.length == 0) {
            final String message = activity.getString(R.string.err_write_invalid_data_format);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            AppLog.warn(CharacteristicControlActivity.TAG, message);
            return;
        }
        // Connection is checked again just before the characteristic is touched; if it is false
        // here, the method returns without any toast.
        if (!activity.connected) {
            return;
        }
        // Write without response is tested before signed write, so it wins when both are set.
        // Write type and value must be set on the characteristic before writeCharacteristic,
        // which receives that object.
        if ((activity.properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            activity.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            activity.characteristic.setValue(bytes);
            // Only FAILURE and NOT_PERMITTED produce toasts; any other result code is silent.
            final int op = activity.bleService.writeCharacteristic(activity.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(activity, activity.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(activity, activity.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
        else if ((activity.properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            // This branch writes only when getBondState() returns BOND_BONDED. Any other state shows the
            // not-bonded message and sends nothing.
            final int state = activity.bleService.getBondState();
            if (state == BluetoothDevice.BOND_BONDED) {
                activity.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                activity.characteristic.setValue(bytes);
                final int op = activity.bleService.writeCharacteristic(activity.characteristic);
                if (op == BluetoothLeService.OperationResult.FAILURE) {
                    Toast.makeText(activity, activity.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
                }
                else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                    Toast.makeText(activity, activity.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // The not-bonded case also logs its message as a warning, like the other input
                // errors.
                final String message = activity.getString(R.string.err_signed_write_not_bonded);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                AppLog.warn(CharacteristicControlActivity.TAG, message);
            }
        }
        else {
            // When neither bit is set, the default write type is used.
            activity.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            activity.characteristic.setValue(bytes);
            // Only FAILURE and NOT_PERMITTED produce toasts; any other result code is silent.
            final int op = activity.bleService.writeCharacteristic(activity.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(activity, activity.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(activity, activity.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
