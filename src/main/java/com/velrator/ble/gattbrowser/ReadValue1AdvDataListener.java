package com.velrator.ble.gattbrowser;

import android.view.View;

final class CharacteristicControlActivity$11 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$11(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvDataDialog(0).
        this.this$0.new AdvDataDialog(0).show2();
    }
}
