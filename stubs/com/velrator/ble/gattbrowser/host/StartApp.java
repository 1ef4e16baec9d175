/*
 * The start command (README): starts the app as a phone does, under Robolectric, beside the
 * stand-in devices of DemoDevices. It launches the manifest's MAIN/LAUNCHER activity, lets the
 * devices advertise, prints what the scan screen lists, taps the first device's connect button
 * and prints the services that the device screen lists. Each screen is also written as a PNG
 * under target/start/. Not part of the test run: mvn test -Dtest=StartApp.
 */
package com.velrator.ble.gattbrowser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrator.ble.gattbrowser.CharacteristicInfoActivity;
import com.velrator.ble.gattbrowser.DeviceInfoActivity;
import com.velrator.ble.gattbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        BleHost host = new BleHost(DemoDevices.thermometer(), DemoDevices.beacon());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screen built here is always DeviceInfoActivity, whichever activity the launch intent
        // names, whereas a phone would start the activity that the intent names.
        Activity scanScreen = Robolectric.buildActivity(DeviceInfoActivity.class, launch).setup().get();
        ListView list = scanScreen.findViewById(R.id.list_view);
        BleHost.runUntil(() -> host.advertise() > 0);
        BleHost.runUntil(() -> list.getChildCount() == host.devices.size());

        System.out.println("Scan screen lists:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.device_name) + "  " + text(row, R.id.device_bdaddr)
                    + "  " + text(row, R.id.device_rssi) + " dBm");
        }
        save(scanScreen, "scan-screen.png");

        list.getChildAt(0).findViewById(R.id.connect_button).performClick();
        Intent connect = shadowOf(scanScreen).getNextStartedActivity();
        // Robolectric only records the activity that the click asked for, so the device screen is
        // built here from that intent, whereas a phone would open it on the click.
        Activity deviceScreen = Robolectric.buildActivity(CharacteristicInfoActivity.class, connect).setup().get();
        ViewGroup services = deviceScreen.findViewById(R.id.service_container);
        BleHost.runUntil(() -> services.getChildCount() > 0);
        BleHost.runUntil(() -> true);

        System.out.println("Device screen: " + text(deviceScreen.getWindow().getDecorView(), R.id.device_name)
                + ", " + text(deviceScreen.getWindow().getDecorView(), R.id.connection_status));
        for (int i = 0; i < services.getChildCount(); i++) {
            View child = services.getChildAt(i);
            if (child instanceof TextView) {
                System.out.println("  service " + ((TextView) child).getText());
            } else if (child instanceof ListView) {
                ListView characteristics = (ListView) child;
                for (int j = 0; j < characteristics.getChildCount(); j++) {
                    View row = characteristics.getChildAt(j);
                    System.out.println("    " + text(row, R.id.char_uuid) + "  " + text(row, R.id.char_properties));
                }
            }
        }
        save(deviceScreen, "device-screen.png");
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + file.getPath() + ")");
    }
}
