/*
 * Hides the soft keyboard when Enter goes down in the write field and consumes that key event.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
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
        // Only the ACTION_DOWN of Enter is consumed; its ACTION_UP and every other key return
        // false and reach the view's normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the write field's window token with no flags.
            inputMethodManager.hideSoftInputFromWindow(activity.views.writeInput.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
