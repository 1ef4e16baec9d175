/*
 * Fires on the Timer's background thread and hands the RSSI request to the activity's handler.
 */
package com.velrator.ble.gattbrowser;

import java.util.TimerTask;

final class RssiTimerTask extends TimerTask
{
    final CharacteristicControlActivity activity;

    RssiTimerTask(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Posting moves the service call onto the handler's looper thread instead of running it on
        // the Timer thread.
        activity.handler.post(new RssiReadRunnable(this));
    }
}
