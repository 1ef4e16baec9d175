package com.velrator.ble.gattbrowser;

import android.view.View;

final class ReadValue3AdvInfoListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    ReadValue3AdvInfoListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvInfoDialog(2).
        activity.new AdvInfoDialog(2).show();
    }
}
