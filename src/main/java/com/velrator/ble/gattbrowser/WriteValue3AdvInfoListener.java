package com.velrator.ble.gattbrowser;

import android.view.View;

final class WriteValue3AdvInfoListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    WriteValue3AdvInfoListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        // No connection check here; each click builds a new AdvInfoDialog(12).
        activity.new AdvInfoDialog(12).show();
    }
}
