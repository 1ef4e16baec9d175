/*
 * Maps the read-format spinner label to the activity's readType, stores its code under "read_type"
 * and redraws the three read lines. Only the trimmed labels "Hex" and "String" are recognized; any
 * other label logs a warning and uses HEX.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;

final class ReadTypeSelectedListener implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity activity;

    ReadTypeSelectedListener(CharacteristicControlActivity activity) {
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
            activity.readType = CharacteristicControlActivity.ReadType.HEX;
        }
        else if (trimmed.equals("String")) {
            activity.readType = CharacteristicControlActivity.ReadType.STRING;
        }
        else {
            activity.readType = CharacteristicControlActivity.ReadType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        activity.savePreference("read_type", activity.readType.code);
        // readValues indices 2, 1 and 0 fill readValue3, readValue2 and readValue1.
        activity.views.readValue3.setText(activity.formatReadValue(activity.readValues[2]));
        activity.views.readValue2.setText(activity.formatReadValue(activity.readValues[1]));
        activity.views.readValue1.setText(activity.formatReadValue(activity.readValues[0]));
    }
    
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        // With nothing selected, HEX is set and stored, but the three read lines are not redrawn.
        activity.readType = CharacteristicControlActivity.ReadType.HEX;
        activity.savePreference("read_type", activity.readType.code);
    }
}
