/*
 * Asks the BLE service for the remote RSSI, but only while the activity is connected and its
 * service reference is set.
 */
package com.velrator.ble.gattbrowser;

final class RssiReadRunnable implements Runnable
{
    final RssiTimerTask task;
    
    RssiReadRunnable(RssiTimerTask task) {
        super();
        this.task = task;
    }
    
    @Override
    public final void run() {
        if (!task.activity.connected) {
            return;
        }
        // A null service skips the request silently rather than throwing.
        if (task.activity.bleService != null) {
            task.activity.bleService.readRemoteRssi();
        }
    }
}
