package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyValue1 into the write input, only while connected.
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
            this.this$0.views.writeInput.setText(this.this$0.views.notifyValue1.getText());
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
