package com.velrator.ble.gattbrowser;

import android.view.View;

final class WriteValue1AdvInfoListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    WriteValue1AdvInfoListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvInfoDialog(10).
        activity.new AdvInfoDialog(10).show();
    }
}
