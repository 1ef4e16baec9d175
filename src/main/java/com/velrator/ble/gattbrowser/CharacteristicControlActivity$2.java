package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies readText0 into the write input, only while connected.
 */
final class CharacteristicControlActivity$2 implements View.OnLongClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$2(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (this.this$0.connected) {
            this.this$0.binding.writeInput.setText(this.this$0.binding.readText0.getText());
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
