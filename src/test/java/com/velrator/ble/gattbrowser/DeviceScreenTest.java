/*
 * Robolectric tests of the device screen, opened from a scan of a host that serves only the demo
 * thermometer. open scans, then opens the device at row 0, and the first test expects the screen
 * to show it connected right away. Tests check the status fields, the service list in
 * service_container, and the toasts and intents produced by menu items and taps. Changes that
 * depend on the device answering are waited for with runUntil.
 */
package com.velrator.ble.gattbrowser;

import static com.velrator.ble.gattbrowser.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrator.ble.gattbrowser.host.BleHost;
import com.velrator.ble.gattbrowser.host.DemoDevices;
import com.velrator.ble.gattbrowser.host.RemoteBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    private final RemoteBleDevice thermometer = DemoDevices.thermometer();
    private final BleHost host = new BleHost(thermometer);

    /**
     * Row 0 is the thermometer, the only device this host serves.
     */
    private CharacteristicInfoActivity open() {
        return Screens.deviceScreen(Screens.scanned(host), 0);
    }

    /**
     * For each service it holds a title view followed by a list of that service's characteristics,
     * two children per service.
     */
    private static ViewGroup services(CharacteristicInfoActivity activity) {
        return activity.findViewById(R.id.service_container);
    }

    @Test
    public void connectsAndShowsConnectionBondingAndRssi() {
        CharacteristicInfoActivity activity = open();
        assertEquals("Thermometer", text(activity, R.id.device_name));
        assertEquals("74:90:50:00:00:01", text(activity, R.id.device_bdaddr));
        assertEquals(activity.getString(R.string.status_connected), text(activity, R.id.connection_status));
        // A fresh demo device starts unbonded.
        assertEquals(activity.getString(R.string.status_not_bonded), text(activity, R.id.bonding_status));
        // RSSI is reported after the connection, so it is waited for.
        BleHost.runUntil(() -> text(activity, R.id.device_rssi).equals("-55"));
    }

    @Test
    public void listsServicesAndCharacteristicsUnderTheirRegisteredNames() {
        // Names stored before the screen opens let the service and the interval characteristic
        // show by name.
        new PrefsStore(host.service, PrefsStore.PrefsFile.UUID_NAME).prefs.edit()
                .putString(DemoDevices.THERMOMETER_SERVICE, "Health Thermometer")
                .putString(DemoDevices.INTERVAL, "Measurement Interval").apply();
        CharacteristicInfoActivity activity = open();
        // Child 0 is the service's title.
        assertEquals("Health Thermometer", String.valueOf(((TextView) services(activity).getChildAt(0)).getText()));
        ListView characteristics = (ListView) services(activity).getChildAt(1);
        assertEquals(3, characteristics.getChildCount());
        // With no name registered, the temperature characteristic shows its UUID.
        assertEquals(DemoDevices.TEMPERATURE, text(characteristics.getChildAt(0), R.id.char_uuid));
        // Read (0x02) and Indicate (0x20), named in bit order, each with a trailing space.
        assertEquals("Properties: Read Indicate ", text(characteristics.getChildAt(0), R.id.char_properties));
        // Rows follow the device's characteristic order, which puts the interval third.
        assertEquals("Measurement Interval", text(characteristics.getChildAt(2), R.id.char_uuid));
        assertEquals("Properties: Read Write ", text(characteristics.getChildAt(2), R.id.char_properties));
    }

    @Test
    public void disconnectsAndConnectsAgain() {
        CharacteristicInfoActivity activity = open();
        // Kept so the test can check that this first handle is closed once a new connection is
        // made.
        BluetoothGatt first = host.service.gatt;
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        BleHost.runUntil(() -> text(activity, R.id.connection_status).equals(activity.getString(R.string.status_disconnected)));
        // RSSI reads "--" while disconnected.
        assertEquals("--", text(activity, R.id.device_rssi));

        shadowOf(activity).clickMenuItem(R.id.action_connect);
        BleHost.runUntil(() -> text(activity, R.id.connection_status).equals(activity.getString(R.string.status_connected)));
        // Services are discovered again after reconnecting.
        BleHost.runUntil(() -> services(activity).getChildCount() == 2);
        // Reconnecting closes the old BluetoothGatt instead of reusing it.
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void createsABondOnceAndOnlyWhileConnected() {
        CharacteristicInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_create_bond);
        // Bonding completes later, so the change to bonded is waited for.
        BleHost.runUntil(() -> text(activity, R.id.bonding_status).equals(activity.getString(R.string.status_bonded)));

        shadowOf(activity).clickMenuItem(R.id.action_create_bond);
        // A second request is refused with a toast once the device is bonded.
        assertEquals(activity.getString(R.string.err_already_bonded), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        BleHost.runUntil(() -> !activity.connected);
        shadowOf(activity).clickMenuItem(R.id.action_create_bond);
        // While disconnected, the request is refused with a different toast.
        assertEquals(activity.getString(R.string.err_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshClearsTheServicesAndDiscoversThemAgain() {
        CharacteristicInfoActivity activity = open();
        // Added while connected; it appears only after refresh discovers the services again.
        thermometer.addService("0000180f-0000-1000-8000-00805f9b34fb");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Two services, two children each.
        BleHost.runUntil(() -> services(activity).getChildCount() == 4);
    }

    @Test
    public void anErrorBroadcastShowsItsMessage() {
        CharacteristicInfoActivity activity = open();
        // An error broadcast carries the failed action under the ACTION_ERROR_NOTIFIED key, plus
        // the GATT status.
        Intent error = new Intent(BluetoothLeService.ACTION_ERROR_NOTIFIED)
                .putExtra(BluetoothLeService.ACTION_ERROR_NOTIFIED, BluetoothLeService.ACTION_READ_VALUE)
                .putExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
        BleHost.runUntil(() -> true);
        // GATT_INSUFFICIENT_AUTHENTICATION is 5, and the toast appends that number to the generic
        // message.
        assertEquals(activity.getString(R.string.err_occurred) + " status = 5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingACharacteristicOpensItsScreen() {
        CharacteristicInfoActivity activity = open();
        Screens.clickCharacteristic(activity, DemoDevices.INTERVAL);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CharacteristicControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DemoDevices.INTERVAL, intent.getStringExtra("CHAR_UUID"));
        // With no registered name, CHAR_NAME falls back to the UUID.
        assertEquals(DemoDevices.INTERVAL, intent.getStringExtra("CHAR_NAME"));
        // 0x0a is Read plus Write, matching the properties shown for the interval row.
        assertEquals(0x0a, intent.getIntExtra("CHAR_PROP", 0));
        // CONNECTED is passed as the string "true", not as a boolean extra.
        assertEquals("true", intent.getStringExtra("CONNECTED"));
        assertEquals(thermometer.address, intent.getStringExtra("BD_ADDR"));
    }
}
