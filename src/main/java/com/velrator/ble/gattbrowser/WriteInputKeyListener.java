package com.velrator.ble.gattbrowser;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class CharacteristicControlActivity$31 implements View.OnKeyListener
{
    final CharacteristicControlActivity this$0;

    CharacteristicControlActivity$31(final CharacteristicControlActivity this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only the Enter key-down is consumed, which hides the keyboard. The key-up and all other
        // keys fall through to default handling.
        if (event.getAction() == 0 && keyCode == 66) {
            final InputMethodManager cleanFocus = (InputMethodManager)this.this$0.getSystemService("input_method");
            cleanFocus.hideSoftInputFromWindow(this.this$0.views.writeInput.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
