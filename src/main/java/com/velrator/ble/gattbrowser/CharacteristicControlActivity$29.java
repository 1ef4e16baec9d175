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
            this.this$0.writeFormat = CharacteristicControlActivity.WriteFormat.HEX;
        }
        else if (trimmed.equals("String")) {
            this.this$0.writeFormat = CharacteristicControlActivity.WriteFormat.STRING;
        }
        else {
            this.this$0.writeFormat = CharacteristicControlActivity.WriteFormat.HEX;
            AppLog.log(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        this.this$0.binding.writeInput.setHint(this.this$0.writeFormat == CharacteristicControlActivity.WriteFormat.HEX ? R.string.hint_write_field_hex : R.string.hint_write_field_string);
        CharacteristicControlActivity.saveSetting(this.this$0, "input_type", this.this$0.writeFormat.code);
        this.this$0.binding.writeText2.setText(CharacteristicControlActivity.formatWriteValue(this.this$0, this.this$0.writeValues[2]));
        this.this$0.binding.writeText1.setText(CharacteristicControlActivity.formatWriteValue(this.this$0, this.this$0.writeValues[1]));
        this.this$0.binding.writeText0.setText(CharacteristicControlActivity.formatWriteValue(this.this$0, this.this$0.writeValues[0]));
    }
    
    /**
     * Resets to HEX and persists it, but updates neither the hint nor the sent-value lines.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        this.this$0.writeFormat = CharacteristicControlActivity.WriteFormat.HEX;
        CharacteristicControlActivity.saveSetting(this.this$0, "input_type", this.this$0.writeFormat.code);
    }
}
