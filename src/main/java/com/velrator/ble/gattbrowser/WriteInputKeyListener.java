package com.velrator.ble.gattbrowser;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class WriteInputKeyListener implements View.OnKeyListener
{
    final CharacteristicControlActivity activity;

    WriteInputKeyListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only the Enter key-down is consumed, which hides the keyboard. The key-up and all other
        // keys fall through to default handling.
        if (event.getAction() == 0 && keyCode == 66) {
            final InputMethodManager cleanFocus = (InputMethodManager)activity.getSystemService("input_method");
            cleanFocus.hideSoftInputFromWindow(activity.views.writeInput.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
