package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Applies the read-format spinner choice. It persists the choice as "read_type" and redraws the
 * three read lines in the new format.
 */
final class CharacteristicControlActivity$26 implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$26(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final String label = (String)((Spinner)parent).getSelectedItem();
        // With assertions disabled this check is skipped, and a null item throws at trim().
        assert label != null;
        final String trimmed = label.trim();
        // Matching is exact and case-sensitive after trimming. Any other label falls back to HEX
        // and is logged.
        if (trimmed.equals("Hex")) {
            this.this$0.readFormat = CharacteristicControlActivity.ReadFormat.HEX;
        }
        else if (trimmed.equals("String")) {
            this.this$0.readFormat = CharacteristicControlActivity.ReadFormat.STRING;
        }
        else {
            this.this$0.readFormat = CharacteristicControlActivity.ReadFormat.HEX;
            AppLog.log(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        CharacteristicControlActivity.saveSetting(this.this$0, "read_type", this.this$0.readFormat.code);
        this.this$0.binding.readText2.setText(CharacteristicControlActivity.formatReadValue(this.this$0, this.this$0.readValues[2]));
        this.this$0.binding.readText1.setText(CharacteristicControlActivity.formatReadValue(this.this$0, this.this$0.readValues[1]));
        this.this$0.binding.readText0.setText(CharacteristicControlActivity.formatReadValue(this.this$0, this.this$0.readValues[0]));
    }
    
    /**
     * Resets to HEX and persists it, but leaves the read lines unchanged.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        this.this$0.readFormat = CharacteristicControlActivity.ReadFormat.HEX;
        CharacteristicControlActivity.saveSetting(this.this$0, "read_type", this.this$0.readFormat.code);
    }
}
