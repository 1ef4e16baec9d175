/*
 * Long-press listener that copies the readValue2 line into the write input, but only while the
 * activity reports a connection.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;

final class CopyReadValue2TextListener implements View.OnLongClickListener
{
    final CharacteristicControlActivity activity;

    CopyReadValue2TextListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (activity.connected) {
            activity.views.writeInput.setText(activity.views.readValue2.getText());
        }
        // False leaves the long press unconsumed.
        return false;
    }
}
