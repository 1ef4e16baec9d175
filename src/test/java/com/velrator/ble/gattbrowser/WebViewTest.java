/*
 * Starts WebViewActivity with a "URL" extra, checks that the activity loads that address into
 * my_web_view, and checks that pressing back finishes the activity.
 */
package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Test
    public void loadsTheGivenUrlAndBackClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL", "https://example.com");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.my_web_view);
        // Robolectric's WebView shadow records the last URL passed to loadUrl without fetching a
        // page, so this checks only the address.
        assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());

        // Only ACTION_DOWN is dispatched, so the activity must finish on the key-down event alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
