package com.velrator.ble.gattbrowser;

import android.view.View;

final class CharacteristicControlActivity$3 implements View.OnLongClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$3(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onLongClick(final View v) {
        if (this.this$0.connected) {
            this.this$0.views.writeInput.setText(this.this$0.views.readValue2.getText());
        }
        return false;
    }
}
