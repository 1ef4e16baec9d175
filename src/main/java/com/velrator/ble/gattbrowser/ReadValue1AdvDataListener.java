package com.velrator.ble.gattbrowser;

import android.view.View;

final class ReadValue1AdvDataListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    ReadValue1AdvDataListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvDataDialog(0).
        activity.new AdvDataDialog(0).show();
    }
}
