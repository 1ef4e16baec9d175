package com.velrator.ble.gattbrowser;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Tapping gives the write input focus and shows the keyboard, only while connected.
 */
final class CharacteristicControlActivity$30 implements View.OnClickListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$30(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final View v) {
        if (this.this$0.connected) {
            // Touch-mode focusability must be set first, or requestFocus() fails in touch mode.
            this.this$0.views.writeInput.setFocusableInTouchMode(true);
            this.this$0.views.writeInput.requestFocus();
            final InputMethodManager cleanFocus = (InputMethodManager)this.this$0.getSystemService("input_method");
            cleanFocus.showSoftInput(this.this$0.views.writeInput, 1);
        }
    }
}
