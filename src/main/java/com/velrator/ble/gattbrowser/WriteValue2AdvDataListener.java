package com.velrator.ble.gattbrowser;

import android.view.View;

final class WriteValue2AdvDataListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    WriteValue2AdvDataListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvDataDialog(11).
        activity.new AdvDataDialog(11).show();
    }
}
