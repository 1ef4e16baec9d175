package com.velrator.ble.gattbrowser;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Handles the notification format spinner the same way as the read one. It stores
 * "notification_read_type" through PrefsStore SETTINGS and redraws the three notify lines.
 */
final class CharacteristicControlActivity$27 implements AdapterView.OnItemSelectedListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$27(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final String label = (String)((Spinner)parent).getSelectedItem();
        // A null item is only caught when assertions are enabled; otherwise trim() throws.
        assert label != null;
        final String trimmed = label.trim();
        // Labels must match "Hex" or "String" exactly after trimming. Anything else becomes HEX
        // and is logged.
        if (trimmed.equals("Hex")) {
            this.this$0.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
        }
        else if (trimmed.equals("String")) {
            this.this$0.notifyReadType = CharacteristicControlActivity.ReadType.STRING;
        }
        else {
            this.this$0.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
            AppLog.warn(CharacteristicControlActivity.TAG, String.format("Unknown input type was selected. type:%s", trimmed));
        }
        new PrefsStore(this.this$0.getApplicationContext(), PrefsStore.PrefsFile.SETTINGS).putInt("notification_read_type", this.this$0.notifyReadType.code);
        this.this$0.views.notifyValue3.setText(this.this$0.formatNotifyValue(this.this$0.notifyValues[2]));
        this.this$0.views.notifyValue2.setText(this.this$0.formatNotifyValue(this.this$0.notifyValues[1]));
        this.this$0.views.notifyValue1.setText(this.this$0.formatNotifyValue(this.this$0.notifyValues[0]));
    }
    
    /**
     * Resets to HEX and persists it without redrawing the notify lines.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        this.this$0.notifyReadType = CharacteristicControlActivity.ReadType.HEX;
        new PrefsStore(this.this$0.getApplicationContext(), PrefsStore.PrefsFile.SETTINGS).putInt("notification_read_type", this.this$0.notifyReadType.code);
    }
}
