package com.velrator.ble.gattbrowser;

import android.view.View;

final class CopyIntervalTextListener implements View.OnLongClickListener {

    final CharacteristicControlActivity activity;

    CopyIntervalTextListener(CharacteristicControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The copy only happens while copying is enabled; otherwise the long click does nothing
        // here.
        if (activity.isCopyEnabled) {
            activity.views.copyTarget.setText(activity.views.intervalText.getText());
        }
        // Returning false leaves the long click unconsumed, so the view's other long-click
        // handling still runs.
        return false;
    }
}
