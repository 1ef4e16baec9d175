/*
 * Sets AppLog to the NO_LOG level once when the application starts.
 */
package com.velrator.ble.gattbrowser;

import android.app.Application;

public class GATTBrowser extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.setLevel(AppLog.LogLevel.NO_LOG);
    }
}
