package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

/**
 * Sends the write input to the characteristic. It rejects the write when disconnected, when the
 * field is empty, or when conversion yields no bytes.
 */
final class CharacteristicControlActivity$28 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$28(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        if (!this.this$0.connected) {
            Toast.makeText(this.this$0, this.this$0.getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        final String data = this.this$0.views.writeInput.getText().toString();
        if (data.length() == 0) {
            final String message = this.this$0.getString(R.string.err_write_no_data);
            Toast.makeText(this.this$0, message, Toast.LENGTH_SHORT).show();
            AppLog.warn(CharacteristicControlActivity.TAG, message);
            return;
        }
        byte[] bytes = null;
        try {
            // STRING sends the text as UTF-8. Any other format is treated as hex with one leading
            // lowercase "0x" removed, so "0x0A1B" reaches hexToBytes as "0A1B".
            if (this.this$0.inputType == CharacteristicControlActivity.InputType.STRING) {
                bytes = data.getBytes("UTF-8");
            }
            else {
                bytes = BleUtils.hexToBytes(data.startsWith("0x") ? data.substring(2) : data);
            }
        }
        catch (UnsupportedEncodingException ex) {}
        // If encoding failed, bytes is still null here and is reported as an invalid format.
        if (bytes == null || bytes.length == 0) {
            final String message = this.this$0.getString(R.string.err_write_invalid_data_format);
            Toast.makeText(this.this$0, message, Toast.LENGTH_SHORT).show();
            AppLog.warn(CharacteristicControlActivity.TAG, message);
            return;
        }
        if (!this.this$0.connected) {
            return;
        }
        // Bit 0x4 is tested before 0x40, so it wins when both are set. Write type and value must
        // be set on the characteristic before writeCharacteristic, which receives that object.
        if ((this.this$0.properties & 0x4) != 0x0) {
            this.this$0.characteristic.setWriteType(1);
            this.this$0.characteristic.setValue(bytes);
            final int op = this.this$0.bleService.writeCharacteristic(this.this$0.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
        else if ((this.this$0.properties & 0x40) != 0x0) {
            // This branch writes only when getBondState() returns 12. Any other state shows the
            // not-bonded message and sends nothing.
            final int state = this.this$0.bleService.getBondState();
            if (state == 12) {
                this.this$0.characteristic.setWriteType(4);
                this.this$0.characteristic.setValue(bytes);
                final int op = this.this$0.bleService.writeCharacteristic(this.this$0.characteristic);
                if (op == BluetoothLeService.OperationResult.FAILURE) {
                    Toast.makeText(this.this$0, this.this$0.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
                }
                else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                    Toast.makeText(this.this$0, this.this$0.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                final String message2 = this.this$0.getString(R.string.err_signed_write_not_bonded);
                Toast.makeText(this.this$0, message2, Toast.LENGTH_SHORT).show();
                AppLog.warn(CharacteristicControlActivity.TAG, message2);
            }
        }
        else {
            // When neither bit is set, write type 2 is used.
            this.this$0.characteristic.setWriteType(2);
            this.this$0.characteristic.setValue(bytes);
            final int op = this.this$0.bleService.writeCharacteristic(this.this$0.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
