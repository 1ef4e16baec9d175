/*
 * On a tap while connected, makes the write field focusable in touch mode, focuses it and asks the
 * input method manager to show the soft keyboard; when not connected the tap does nothing.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class WriteInputClickListener implements View.OnClickListener
{
    final CharacteristicControlActivity activity;

    WriteInputClickListener(CharacteristicControlActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        if (activity.connected) {
            // Touch-mode focusability is turned on first because requestFocus in touch mode only
            // succeeds on a view that accepts it.
            activity.views.writeInput.setFocusableInTouchMode(true);
            activity.views.writeInput.requestFocus();
            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(activity.views.writeInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
