package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyValue2 into the write input, only while connected.
 */
final class CharacteristicControlActivity$6 implements View.OnLongClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$6(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (this.this$0.connected) {
            this.this$0.views.writeInput.setText(this.this$0.views.notifyValue2.getText());
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
