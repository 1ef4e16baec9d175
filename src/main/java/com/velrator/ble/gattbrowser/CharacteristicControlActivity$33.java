package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.Toast;

/**
 * Toggles indications from the checkbox. The checkbox has already flipped when onClick runs, so
 * isChecked() is the requested state.
 */
final class CharacteristicControlActivity$33 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$33(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        if (this.this$0.connected) {
            // operationOk stays false unless both service calls succeed. If either fails, the
            // checkbox is flipped back and re-enabled below.
            this.this$0.operationOk = false;
            final int op = this.this$0.bleService.setCharacteristicNotification(this.this$0.characteristic);
            if (op == BluetoothLeService.OperationResult.SUCCESS) {
                // The checkbox is disabled before the request is sent. On success it stays
                // disabled in this handler.
                this.this$0.binding.indicateCheckBox.setEnabled(false);
                final boolean enable = this.this$0.binding.indicateCheckBox.isChecked();
                if (CharacteristicControlActivity.setNotifyEnabled(this.this$0, CharacteristicControlActivity.NotifyType.INDICATION, enable)) {
                    this.this$0.operationOk = true;
                }
            }
            else if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(this.this$0, this.this$0.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
            if (!this.this$0.operationOk) {
                this.this$0.binding.indicateCheckBox.setChecked(!this.this$0.binding.indicateCheckBox.isChecked());
                this.this$0.binding.indicateCheckBox.setEnabled(true);
            }
        }
        else {
            Toast.makeText(this.this$0, this.this$0.getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
        }
    }
}
