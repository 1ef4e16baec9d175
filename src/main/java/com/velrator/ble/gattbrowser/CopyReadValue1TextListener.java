/*
 * Puts the text of one shown read value into the write field on long press, leaving the field
 * unchanged when not connected.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies readValue1 into the write input, only while connected.
 */
final class CopyReadValue1TextListener implements View.OnLongClickListener
{
    final CharacteristicControlActivity activity;

    CopyReadValue1TextListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (activity.connected) {
            activity.views.writeInput.setText(activity.views.readValue1.getText());
        }
        // Returning false leaves the long click unconsumed, so any other long-click handling on
        // the view can still run after the copy.
        return false;
    }
}
