package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velrator.ble.gattbrowser");
        Activity a = Robolectric.buildActivity(DeviceInfoActivity.class, i).setup().get();
        assertNotNull(a.findViewById(R.id.list_view));
    }
}
