package com.velrator.ble.gattbrowser;

import android.view.View;

final class CharacteristicControlActivity$14 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$14(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvDataDialog(2).
        this.this$0.new AdvDataDialog(2).show2();
    }
}
