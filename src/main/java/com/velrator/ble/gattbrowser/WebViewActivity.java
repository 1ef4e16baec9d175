/*
 * Shows the page named by the URL string extra of the launching intent in an in-app WebView.
 * onCreate finishes at once if the layout lacks the floating action button or the extra is absent.
 * Otherwise it loads the URL with a plain WebViewClient, so followed links stay inside the view.
 * The Back key and the toolbar's up button both finish the activity rather than stepping back
 * through the page history.
 */
package com.velrator.ble.gattbrowser;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity to show a web page given by the "URL" extra.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Log tag.
     */
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /* (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        // Only the key-down is consumed here; the matching key-up still goes to super.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            this.finish();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // FloatingActionButton is not used.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab == null) {
            AppLog.error(TAG, "Couldn't find R.id.fab.");
            this.finish();
            return;
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            }
        });

        // Display BACK button.
        assert(getSupportActionBar() != null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("URL");
        if (url == null) {
            finish();
        } else {
            AppLog.info(TAG, String.format("url:%s", url));
            WebView myWebView = (WebView) findViewById(R.id.my_web_view);
            // Without a WebViewClient, WebView hands navigation to another app; with one set,
            // pages load in this view.
            myWebView.setWebViewClient(new WebViewClient());
            myWebView.loadUrl(url);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        // android.R.id.home is the up arrow enabled in onCreate.
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default :
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
}
