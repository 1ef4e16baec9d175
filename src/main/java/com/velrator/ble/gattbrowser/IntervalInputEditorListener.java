/*
 * Handles the Next and Done keyboard actions on the dialog's interval field. It parses the entry,
 * then either shows it in milliseconds or resets the field to the default in hex.
 */
package com.velrator.ble.gattbrowser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Locale;

final class IntervalInputEditorListener implements TextView.OnEditorActionListener {

    final CharacteristicControlActivity.AdvInfoDialog dialog;
    final int defaultValue;

    IntervalInputEditorListener(CharacteristicControlActivity.AdvInfoDialog dialog, int defaultValue) {
        this.dialog = dialog;
        this.defaultValue = defaultValue;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                try {
                    // Integer.decode accepts decimal, "0x" hex or leading-zero octal. Empty or
                    // malformed text throws, is only logged below, and leaves both fields
                    // unchanged.
                    final int n = Integer.decode(dialog.intervalInput.getText().toString());
                    // For example, an entry of 160 is shown as 100.000(ms).
                    if (dialog.isValidInterval(n)) {
                        // each unit is 0.625 ms
                        dialog.intervalMsec.setText(String.format(Locale.US, "%.3f(ms)", n * 0.625));
                    } else {
                        // For example, a default of 160 is written back as "0x00A0".
                        dialog.intervalInput.setText(String.format("0x%04X", defaultValue));
                    }

                } catch (RuntimeException e) {
                    AppLog.debug(CharacteristicControlActivity.TAG, e.toString());
                }
                break;
        }
        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs.
        return false;
    }
}
