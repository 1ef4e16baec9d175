/*
 * Puts the text of one shown notification value into the write field on long press, leaving the
 * field unchanged when not connected.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyValue2 into the write input, only while connected.
 */
final class CopyNotifyValue2TextListener implements View.OnLongClickListener
{
    final CharacteristicControlActivity activity;

    CopyNotifyValue2TextListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (activity.connected) {
            activity.views.writeInput.setText(activity.views.notifyValue2.getText());
        }
        // Returning false leaves the long click unconsumed, so any other long-click handling on
        // the view can still run after the copy.
        return false;
    }
}
