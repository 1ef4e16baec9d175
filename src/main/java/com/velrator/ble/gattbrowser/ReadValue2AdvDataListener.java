package com.velrator.ble.gattbrowser;

import android.view.View;

final class ReadValue2AdvDataListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    ReadValue2AdvDataListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvDataDialog(1).
        activity.new AdvDataDialog(1).show();
    }
}
