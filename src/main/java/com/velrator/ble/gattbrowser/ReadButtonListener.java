package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.Toast;

/**
 * Reads the characteristic directly on click. Only FAILURE and NOT_PERMITTED get a toast, and any
 * other result shows nothing here. Taps while disconnected show the not-connected message.
 */
final class CharacteristicControlActivity$25 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$25(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        if (this.this$0.connected) {
            final int op = this.this$0.bleService.readCharacteristic(this.this$0.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this.this$0, this.this$0.getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
        }
    }
}
