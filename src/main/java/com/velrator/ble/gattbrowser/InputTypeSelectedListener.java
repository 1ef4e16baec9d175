package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Applies the write-format spinner choice. It updates the input hint, persists the choice as
 * "input_type" and redraws the three sent-value lines.
 */
final class CharacteristicControlActivity$29 implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$29(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final String label = (String)((Spinner)parent).getSelectedItem();
        // A null item is only caught when assertions are enabled; otherwise trim() throws.
        assert label != null;
        final String trimmed = label.trim();
        // Only an exact "Hex" or "String" after trimming is recognised. Others fall back to HEX
        // with a log entry.
        if (trimmed.equals("Hex")) {
            this.this$0.inputType = CharacteristicControlActivity.InputType.HEX;
        }
        else if (trimmed.equals("String")) {
            this.this$0.inputType = CharacteristicControlActivity.InputType.STRING;
        }
        else {
            this.this$0.inputType = CharacteristicControlActivity.InputType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        this.this$0.views.writeInput.setHint(this.this$0.inputType == CharacteristicControlActivity.InputType.HEX ? R.string.hint_write_field_hex : R.string.hint_write_field_string);
        this.this$0.savePreference("input_type", this.this$0.inputType.code);
        this.this$0.views.writeValue3.setText(this.this$0.formatWriteValue(this.this$0.writeValues[2]));
        this.this$0.views.writeValue2.setText(this.this$0.formatWriteValue(this.this$0.writeValues[1]));
        this.this$0.views.writeValue1.setText(this.this$0.formatWriteValue(this.this$0.writeValues[0]));
    }
    
    /**
     * Resets to HEX and persists it, but updates neither the hint nor the sent-value lines.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        this.this$0.inputType = CharacteristicControlActivity.InputType.HEX;
        this.this$0.savePreference("input_type", this.this$0.inputType.code);
    }
}
