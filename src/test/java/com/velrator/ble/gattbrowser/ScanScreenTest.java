/*
 * Robolectric tests of the scan screen, against a host advertising the demo beacon and
 * thermometer. Screens.scanned starts the screen scanning, and the first test reads its rows
 * straight after. The helpers read row names in list order and pick an entry in a menu's choice
 * dialog. Tests cover row contents, expanding a row into its parsed advertising data and following
 * a URL in it, sorting and filtering, registering a UUID name, the version dialog, stopping and
 * restarting the scan, teardown after Home, and opening a device screen.
 */
package com.velrator.ble.gattbrowser;

import static com.velrator.ble.gattbrowser.Screens.clickOk;
import static com.velrator.ble.gattbrowser.Screens.latestDialog;
import static com.velrator.ble.gattbrowser.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrator.ble.gattbrowser.host.BleHost;
import com.velrator.ble.gattbrowser.host.DemoDevices;
import com.velrator.ble.gattbrowser.host.RemoteBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private final BleHost host = new BleHost(DemoDevices.beacon(), DemoDevices.thermometer());

    private static ListView list(DeviceInfoActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * Reads only the rows currently laid out in the ListView, joined by single spaces.
     */
    private static String names(DeviceInfoActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            names.append(text(list(activity).getChildAt(i), R.id.device_name)).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Opens the menu item's dialog, checks the entry at position, then confirms with OK.
     */
    private static void choose(DeviceInfoActivity activity, int menuItem, int position) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = latestDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        clickOk(dialog);
    }

    @Test
    public void scanningListsTheDevicesSeen() {
        DeviceInfoActivity activity = Screens.scanned(host);
        View row = list(activity).getChildAt(0);
        assertEquals("Beacon", text(row, R.id.device_name));
        assertEquals("11:22:33:44:55:66", text(row, R.id.device_bdaddr));
        // Rows come in the order the devices were seen, Beacon first, with RSSI printed as a
        // number.
        assertEquals("-80", text(row, R.id.device_rssi));
        assertEquals("Beacon Thermometer", names(activity));
    }

    @Test
    public void tappingARowShowsItsParsedAdvertisingData() {
        // A third device added before the scan starts; it becomes row 2.
        host.devices.add(new RemoteBleDevice("AA:BB:CC:DD:EE:FF", null, -70, null));
        DeviceInfoActivity activity = Screens.scanned(host);
        shadowOf(list(activity)).performItemClick(1);
        // The parsed data appears once the row has expanded, so it is waited for.
        BleHost.runUntil(() -> list(activity).getChildAt(1).findViewById(R.id.device_advdata).getVisibility() == View.VISIBLE);
        String shown = text(list(activity).getChildAt(1), R.id.device_advdata);
        // shown is also the failure message, so a mismatch prints the whole text.
        assertTrue(shown, shown.contains("Complete Local Name: Therm"));
        // The 16-bit service UUID list is printed on the line after its heading.
        assertTrue(shown, shown.contains("Service UUIDs(16-bit):\n1809"));
        // A scan result that carried no scan record
        shadowOf(list(activity)).performItemClick(2);
        // Even without data, the tapped row moves to the VISIBLE state.
        assertEquals(DeviceInfo.DataState.VISIBLE, activity.deviceAdapter.getDevice(2).state);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUrlInTheAdvertisingDataOpensTheWebView() {
        DeviceInfoActivity activity = Screens.scanned(host);
        shadowOf(list(activity)).performItemClick(0);
        BleHost.runUntil(() -> list(activity).getChildAt(0).findViewById(R.id.device_advdata).getVisibility() == View.VISIBLE);
        TextView advData = list(activity).getChildAt(0).findViewById(R.id.device_advdata);
        assertTrue(advData.getText().toString().contains("URL: https://example.com"));

        // Finds the first URL span and turns its start offset into view coordinates, 2 px past the
        // padding so the touch lands inside the link.
        Spanned text = (Spanned) advData.getText();
        int start = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]);
        Layout layout = advData.getLayout();
        int line = layout.getLineForOffset(start);
        float x = layout.getPrimaryHorizontal(start) + advData.getTotalPaddingLeft() + 2;
        float y = layout.getLineTop(line) + advData.getTotalPaddingTop() + 2;
        // A down followed by an up at the same point makes the tap that fires the link.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            advData.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            }
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The link opens WebViewActivity with the address in the URL extra.
        assertEquals("https://example.com", web.getStringExtra("URL"));
    }

    @Test
    public void sortingByRssiPutsTheStrongestFirst() {
        DeviceInfoActivity activity = Screens.scanned(host);
        // Sort option 1 orders by RSSI, strongest first, which puts the thermometer ahead of the
        // beacon at -80.
        choose(activity, R.id.action_sort, 1);
        BleHost.runUntil(() -> names(activity).equals("Thermometer Beacon"));
    }

    @Test
    public void filtersDropTheDevicesOutsideThem() {
        DeviceInfoActivity activity = Screens.scanned(host);
        // Filter option 4 keeps only the thermometer.
        choose(activity, R.id.action_filter, 4);
        BleHost.runUntil(() -> names(activity).equals("Thermometer"));

        // Filter option 1 is checked on a new host and screen.
        DeviceInfoActivity other = Screens.scanned(new BleHost(DemoDevices.beacon(), DemoDevices.thermometer()));
        choose(other, R.id.action_filter, 1);
        BleHost.runUntil(() -> names(other).equals("Thermometer"));
    }

    @Test
    public void registeringAUuidNameStoresItAndAnInvalidUuidIsRefused() {
        DeviceInfoActivity activity = Screens.scanned(host);
        shadowOf(activity).clickMenuItem(R.id.action_register_uuid_name);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.uuid_name_input_uuid)).setText("1809");
        ((EditText) dialog.findViewById(R.id.uuid_name_input_name)).setText("Health Thermometer");
        // The short UUID is expanded before it is stored, so the name resolves for the full
        // thermometer service UUID.
        clickOk(dialog);
        assertEquals("Health Thermometer", GattUuidResolver.resolve(activity, DemoDevices.THERMOMETER_SERVICE));

        shadowOf(activity).clickMenuItem(R.id.action_register_uuid_name);
        ((EditText) dialog.findViewById(R.id.uuid_name_input_uuid)).setText("18O9");
        clickOk(dialog);
        // The letter O makes the UUID invalid, so it is refused with a toast.
        assertEquals(activity.getString(R.string.err_uuid_is_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVersionDialogShowsTheAppVersion() {
        // The version dialog needs no devices, so the screen is opened without a scan.
        DeviceInfoActivity activity = Screens.scanScreen();
        shadowOf(activity).clickMenuItem(R.id.action_version_info);
        assertEquals("Version: 1.0", String.valueOf(((TextView) latestDialog().findViewById(R.id.version_info_ver)).getText()));
    }

    @Test
    public void theScanStopsAndStartsAgainFromAnEmptyList() {
        DeviceInfoActivity activity = Screens.scanned(host);
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Stopping unregisters every scan callback, so the host's next advertise reaches no one
        // and returns 0.
        shadowOf(activity).clickMenuItem(R.id.action_stop_scanning);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(0, host.advertise());

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        // Starting again empties the list first.
        BleHost.runUntil(() -> list(activity).getCount() == 0);
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
        // Rows come back only after the host advertises to the new scan.
        BleHost.runUntil(() -> host.advertise() > 0 && list(activity).getChildCount() == 2);
    }

    @Test
    public void closingTheScreenAfterLeavingWithHomeStopsTheScan() {
        // setup takes the screen through create, start and resume, which starts scanning.
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
        BleHost.runUntil(() -> host.advertise() > 0);
        // userLeaving stands for pressing Home before pause; after the full teardown the host has
        // no scanner left to advertise to.
        controller.userLeaving().pause().stop().destroy();
        assertEquals(0, host.advertise());
        // Advances the main looper by 30 seconds, so tasks the screen posted with a delay run
        // after destroy while the test is still active.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    }

    @Test
    public void theConnectButtonOpensTheDeviceScreen() {
        DeviceInfoActivity activity = Screens.scanned(host);
        // Each row has its own connect button; row 1 is the thermometer.
        list(activity).getChildAt(1).findViewById(R.id.connect_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CharacteristicInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The device screen gets the row's address and name.
        assertEquals("74:90:50:00:00:01", intent.getStringExtra("BD_ADDR"));
        assertEquals("Thermometer", intent.getStringExtra("NAME"));
    }
}
