package com.velrator.ble.gattbrowser;

final class CharacteristicControlActivity$36$1 implements Runnable
{
    final CharacteristicControlActivity$36 this$1;
    
    CharacteristicControlActivity$36$1(final CharacteristicControlActivity$36 this$1) {
        super();
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // Runs on the handler's thread. It skips the RSSI read when disconnected or when
        // bleService is null.
        if (!this.this$1.this$0.connected) {
            return;
        }
        if (this.this$1.this$0.bleService != null) {
            this.this$1.this$0.bleService.readRemoteRssi();
        }
    }
}
