/*
 * Wraps one private SharedPreferences file selected by PrefsFile and exposes integer reads and
 * writes. getInt returns the default for missing keys. putInt commits with apply, so later reads
 * see the value at once while the disk write happens in the background.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.content.SharedPreferences;

final class PrefsStore
{
    enum PrefsFile
    {
        SETTINGS("settings"),
        UUID_NAME("uuid-name");
        PrefsFile(String fileName)
        {
            this.fileName = fileName;
        }
        final String fileName;
    }
    PrefsStore(Context context, PrefsFile prefsFile)
    {
        if (context == null)
        {
            throw new IllegalArgumentException();
        }
        prefs = context.getSharedPreferences(prefsFile.fileName, Context.MODE_PRIVATE);
    }
    SharedPreferences prefs;

    final int getInt(String key, int defaultValue)
    {
        return prefs.getInt(key, defaultValue);
    }

    final void putInt(String key, int n)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, n);
        editor.apply();
    }
}
