/*
 * Maps the notification format spinner label to notifyReadType and persists its code. Only the
 * trimmed labels "Hex" and "String" are recognized; anything else logs a warning and uses HEX.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles the notification format spinner the same way as the read one. It stores
 * "notification_read_type" through PrefsStore SETTINGS and redraws the three notify lines.
 */
final class NotifyReadTypeSelectedListener implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity activity;

    NotifyReadTypeSelectedListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The label comes from getSelectedItem, not from position, so the adapter items must be
        // Strings or this cast throws.
        final String label = (String) parent.getSelectedItem();
        assert label != null;
        final String trimmed = label.trim();
        if (trimmed.equals("Hex")) {
            activity.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
        }
        else if (trimmed.equals("String")) {
            activity.notifyReadType = CharacteristicControlActivity.ReadType.STRING;
        }
        else {
            activity.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        // A new PrefsStore is built on each selection from the application context; none is kept
        // as a field.
        new PrefsStore(activity.getApplicationContext(), PrefsStore.PrefsFile.SETTINGS).putInt("notification_read_type", activity.notifyReadType.code);
        // notifyValues indices 2, 1 and 0 fill notifyValue3, notifyValue2 and notifyValue1.
        activity.views.notifyValue3.setText(activity.formatNotifyValue(activity.notifyValues[2]));
        activity.views.notifyValue2.setText(activity.formatNotifyValue(activity.notifyValues[1]));
        activity.views.notifyValue1.setText(activity.formatNotifyValue(activity.notifyValues[0]));
    }
    
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        // With nothing selected, HEX is set and stored, but the three notify lines are not
        // redrawn.
        activity.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
        new PrefsStore(activity.getApplicationContext(), PrefsStore.PrefsFile.SETTINGS).putInt("notification_read_type", activity.notifyReadType.code);
    }
}
