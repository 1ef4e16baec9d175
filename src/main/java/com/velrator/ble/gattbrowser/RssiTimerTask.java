package com.velrator.ble.gattbrowser;

import java.util.TimerTask;

/**
 * Timer task that hands each tick to handler, so the RSSI read runs off the Timer thread.
 */
final class CharacteristicControlActivity$36 extends TimerTask
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$36(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.handler.post(new CharacteristicControlActivity$36$1(this));
    }
}
