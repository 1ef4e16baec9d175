package com.velrator.ble.gattbrowser;

import android.view.View;

final class ReadValue2AdvInfoListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    ReadValue2AdvInfoListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvInfoDialog(1).
        activity.new AdvInfoDialog(1).show();
    }
}
