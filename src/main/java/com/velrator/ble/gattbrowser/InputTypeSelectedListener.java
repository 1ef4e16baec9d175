/*
 * Maps the write-format spinner label to the activity's inputType, then updates the write field
 * hint, stores the type code under "input_type" and redraws the three write lines. Only the
 * trimmed labels "Hex" and "String" are recognized; any other label falls back to HEX with a
 * warning.
 */
package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;

final class InputTypeSelectedListener implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity activity;

    InputTypeSelectedListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The label comes from getSelectedItem, not from position, so the adapter items must be
        // Strings or this cast throws.
        final String label = (String) parent.getSelectedItem();
        assert label != null;
        // Trimming lets a label such as " Hex " still match.
        final String trimmed = label.trim();
        if (trimmed.equals("Hex")) {
            activity.inputType = CharacteristicControlActivity.InputType.HEX;
        }
        else if (trimmed.equals("String")) {
            activity.inputType = CharacteristicControlActivity.InputType.STRING;
        }
        else {
            activity.inputType = CharacteristicControlActivity.InputType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        // The hint is chosen after inputType is settled, so the fallback case also gets the hex
        // hint.
        activity.views.writeInput.setHint(activity.inputType == CharacteristicControlActivity.InputType.HEX ? R.string.hint_write_field_hex : R.string.hint_write_field_string);
        activity.savePreference("input_type", activity.inputType.code);
        // writeValues indices 2, 1 and 0 fill writeValue3, writeValue2 and writeValue1.
        activity.views.writeValue3.setText(activity.formatWriteValue(activity.writeValues[2]));
        activity.views.writeValue2.setText(activity.formatWriteValue(activity.writeValues[1]));
        activity.views.writeValue1.setText(activity.formatWriteValue(activity.writeValues[0]));
    }
    
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        // With nothing selected, HEX is set and stored, but the hint and the write lines are left
        // as they were.
        activity.inputType = CharacteristicControlActivity.InputType.HEX;
        activity.savePreference("input_type", activity.inputType.code);
    }
}
