/*
 * Puts the text of one shown notification value into the write field on long press, leaving the
 * field unchanged when not connected.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyValue3 into the write input, only while connected.
 */
final class CopyNotifyValue3TextListener implements View.OnLongClickListener
{
    final CharacteristicControlActivity activity;

    CopyNotifyValue3TextListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (activity.connected) {
            activity.views.writeInput.setText(activity.views.notifyValue3.getText());
        }
        // Returning false leaves the long click unconsumed, so any other long-click handling on
        // the view can still run after the copy.
        return false;
    }
}
