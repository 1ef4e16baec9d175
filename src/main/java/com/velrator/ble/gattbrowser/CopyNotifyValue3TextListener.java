package com.velrator.ble.gattbrowser;

import android.view.View;

/**
 * Long-press copies notifyValue3 into the write input, only while connected.
 */
final class CharacteristicControlActivity$10 implements View.OnLongClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$10(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (this.this$0.connected) {
            this.this$0.views.writeInput.setText(this.this$0.views.notifyValue3.getText());
        }
        // False leaves the long press unconsumed.
        return false;
    }
}
