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
            this.this$0.readType = CharacteristicControlActivity.ReadType.HEX;
        }
        else if (trimmed.equals("String")) {
            this.this$0.readType = CharacteristicControlActivity.ReadType.STRING;
        }
        else {
            this.this$0.readType = CharacteristicControlActivity.ReadType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        this.this$0.savePreference("read_type", this.this$0.readType.code);
        this.this$0.views.readValue3.setText(this.this$0.formatReadValue(this.this$0.readValues[2]));
        this.this$0.views.readValue2.setText(this.this$0.formatReadValue(this.this$0.readValues[1]));
        this.this$0.views.readValue1.setText(this.this$0.formatReadValue(this.this$0.readValues[0]));
    }
    
    /**
     * Resets to HEX and persists it, but leaves the read lines unchanged.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        this.this$0.readType = CharacteristicControlActivity.ReadType.HEX;
        this.this$0.savePreference("read_type", this.this$0.readType.code);
    }
}
