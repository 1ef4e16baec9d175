package com.velrator.ble.gattbrowser;

import android.view.View;

final class CopyLatencyTextListener implements View.OnLongClickListener {

    final CharacteristicControlActivity activity;

    CopyLatencyTextListener(CharacteristicControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (activity.isCopyEnabled) {
            activity.views.copyTarget.setText(activity.views.latencyText.getText());
        }
        // Returning false leaves the long click unconsumed, so other long-click handling still
        // runs.
        return false;
    }
}
