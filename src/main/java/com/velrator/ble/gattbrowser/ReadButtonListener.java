/*
 * Asks the BLE service to read the activity's characteristic when the read button is tapped, and
 * maps the returned result code to a toast.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.Toast;

final class ReadButtonListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    ReadButtonListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        if (activity.connected) {
            // Only FAILURE and NOT_PERMITTED show a toast; any other result code shows nothing
            // here.
            final int op = activity.bleService.readCharacteristic(activity.characteristic);
            if (op == BluetoothLeService.OperationResult.FAILURE) {
                Toast.makeText(activity, activity.getString(R.string.err_occurred), Toast.LENGTH_SHORT).show();
            }
            else if (op == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                Toast.makeText(activity, activity.getString(R.string.err_access_is_forbidden), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // When not connected the service is never called; only the not-connected toast
            // appears.
            Toast.makeText(activity, activity.getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
        }
    }
}
