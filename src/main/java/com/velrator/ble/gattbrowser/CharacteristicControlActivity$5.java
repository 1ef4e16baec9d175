package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyText0 into the write input, only while connected.
 */
final class CharacteristicControlActivity$5 implements View.OnLongClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$5(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (this.this$0.connected) {
            this.this$0.binding.writeInput.setText(this.this$0.binding.notifyText0.getText());
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
