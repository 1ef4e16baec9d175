/*
 * Robolectric tests of the characteristic control screen, reached the way a user would: scan, open
 * the first device's screen, then open one characteristic from it. The demo thermometer gets a
 * vendor service before the host is built, and some tests add further characteristics to it. The
 * helpers click, select a spinner entry or write, then let the host run, so each assertion sees
 * the screen after the device has answered. Tests cover reading and writing as hex or text,
 * notifications and indications, descriptors, RSSI, copying, the two advertising editors and the
 * refusal of restricted characteristics.
 */
package com.velrator.ble.gattbrowser;

import static com.velrator.ble.gattbrowser.Screens.clickOk;
import static com.velrator.ble.gattbrowser.Screens.latestDialog;
import static com.velrator.ble.gattbrowser.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrator.ble.gattbrowser.host.BleHost;
import com.velrator.ble.gattbrowser.host.DemoDevices;
import com.velrator.ble.gattbrowser.host.RemoteBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CharacteristicScreenTest {
    /**
     * Vendor characteristics whose read value opens an editor dialog when tapped: advertising data
     * and advertising info.
     */
    private static final String ADV_DATA = "a7660003-4b1e-4d6e-91c4-997ba9b6fc07";
    private static final String ADV_INFO = "a7660002-4b1e-4d6e-91c4-997ba9b6fc07";
    /**
     * UUIDs the screen refuses to use; the refusal test adds them to the vendor service.
     */
    private static final String HID_INFORMATION = "00002a4a-0000-1000-8000-00805f9b34fb";
    private static final String HID_REPORT = "00002a4d-0000-1000-8000-00805f9b34fb";

    private final RemoteBleDevice thermometer = DemoDevices.thermometer();
    /**
     * Field initializers run in order, so this service already exists on the device when the host
     * below is built from it.
     */
    private final BluetoothGattService vendor = thermometer.addService("a7660001-4b1e-4d6e-91c4-997ba9b6fc07");
    private final BleHost host = new BleHost(thermometer);
    /**
     * Created on first use and shared by every characteristic screen opened within one test.
     */
    private CharacteristicInfoActivity deviceScreen;

    private CharacteristicControlActivity open(String uuid) {
        // Scanning and connecting happen only once per test; later calls reuse the connected
        // device screen.
        if (deviceScreen == null) {
            deviceScreen = Screens.deviceScreen(Screens.scanned(host), 0);
        }
        return Screens.characteristicScreen(deviceScreen, uuid);
    }

    private static void click(CharacteristicControlActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets the host process what the click started before the caller asserts.
        BleHost.runUntil(() -> true);
    }

    /**
     * As the tests use it, position 1 of the read and input type spinners is text, and the default
     * is hex.
     */
    private static void select(CharacteristicControlActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        BleHost.runUntil(() -> true);
    }

    /**
     * The text goes through the screen's own checks, so an empty or malformed string reaches them
     * as typed.
     */
    private static void write(CharacteristicControlActivity activity, String value) {
        ((EditText) activity.findViewById(R.id.write_value)).setText(value);
        click(activity, R.id.button_write);
    }

    @Test
    public void readsInHexOrStringAndKeepsTheTypeAfterARestart() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERVAL);
        // The interval characteristic is readable, so the read controls are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_ctrl_read).getVisibility());
        click(activity, R.id.button_read);
        // The demo interval value 3C 00 is shown as hex by default.
        assertEquals("3C 00 ", text(activity, R.id.read_value_1));

        // The value changes on the device side only; the screen sees it after the next read.
        thermometer.changeValue(activity.characteristic, "Hi".getBytes(StandardCharsets.UTF_8));
        select(activity, R.id.read_type, 1);
        click(activity, R.id.button_read);
        assertEquals("Hi", text(activity, R.id.read_value_1));
        // Only the first character of the second read field is checked.
        assertEquals("<", text(activity, R.id.read_value_2).substring(0, 1));

        // Opening the screen again creates a new activity, yet the read type is restored, so the
        // choice outlives the activity.
        CharacteristicControlActivity again = open(DemoDevices.INTERVAL);
        assertEquals(1, ((Spinner) again.findViewById(R.id.read_type)).getSelectedItemPosition());
    }

    @Test
    public void writesHexAndString() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERVAL);
        // Hex input may be lower case and separated by spaces.
        write(activity, "01 0a");
        assertArrayEquals(new byte[] {0x01, 0x0a}, activity.characteristic.getValue());
        // The bytes land on the characteristic, and the echo is reformatted as uppercase pairs.
        assertEquals("01 0A ", text(activity, R.id.write_value_1));

        select(activity, R.id.input_type, 1);
        // é takes two bytes in UTF-8, so two characters are written as three bytes.
        write(activity, "Hé");
        assertArrayEquals("Hé".getBytes(StandardCharsets.UTF_8), activity.characteristic.getValue());
        // While the input type is text, the echo shows the text as entered rather than as hex.
        assertEquals("Hé", text(activity, R.id.write_value_1));

        // Disconnecting and connecting again from the menu must leave the write field editable.
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        BleHost.runUntil(() -> !activity.connected);
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        BleHost.runUntil(() -> activity.connected);
        assertTrue(activity.findViewById(R.id.write_value).isFocusableInTouchMode());
    }

    @Test
    public void refusesAnEmptyOrBadWrite() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERVAL);
        // An empty field is refused with a toast.
        write(activity, "");
        assertEquals(activity.getString(R.string.err_write_no_data), ShadowToast.getTextOfLatestToast());
        // A non-hex pair is refused with a different message.
        write(activity, "0g");
        assertEquals(activity.getString(R.string.err_write_invalid_data_format), ShadowToast.getTextOfLatestToast());
        // Neither refused write reached the device: the value is still the demo's initial 3C 00.
        assertArrayEquals(new byte[] {0x3c, 0x00}, activity.characteristic.getValue());
    }

    @Test
    public void showsNotificationsAndIndications() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERMEDIATE_TEMPERATURE);
        // Enabling notification writes the standard enable value into the characteristic's CCCD.
        click(activity, R.id.button_enable_notification);
        BluetoothGattDescriptor cccd = activity.characteristic.getDescriptor(RemoteBleDevice.CCCD);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        // With notification on, changeValue is expected to return 1, and the new value then
        // appears as hex.
        assertEquals(1, thermometer.changeValue(activity.characteristic, new byte[] {0x01, 0x02}));
        BleHost.runUntil(() -> text(activity, R.id.notify_value_1).equals("01 02 "));

        // A second characteristic screen, opened from the same device screen.
        CharacteristicControlActivity indicating = open(DemoDevices.TEMPERATURE);
        // The temperature characteristic indicates rather than notifies; its values show in the
        // same field.
        click(indicating, R.id.button_enable_indication);
        assertEquals(1, thermometer.changeValue(indicating.characteristic, new byte[] {0x03}));
        BleHost.runUntil(() -> text(indicating, R.id.notify_value_1).equals("03 "));
    }

    @Test
    public void listsTheDescriptorsAndReadsOneAgainOnATap() {
        // Registers a name for the user description UUID before the screen opens, so the
        // descriptor row can show it.
        new PrefsStore(host.service, PrefsStore.PrefsFile.UUID_NAME).prefs.edit()
                .putString(DemoDevices.USER_DESCRIPTION, "User Description").apply();
        CharacteristicControlActivity activity = open(DemoDevices.TEMPERATURE);
        ViewGroup descriptors = activity.findViewById(R.id.descriptors);
        // The temperature characteristic carries two descriptors, one row each.
        assertEquals(2, descriptors.getChildCount());
        TextView description = (TextView) descriptors.getChildAt(1);
        // A descriptor row starts with its registered name, followed by a newline.
        assertTrue(description.getText().toString().startsWith("name: User Description\n"));

        // The new value is set on the descriptor object directly; the app does not write it.
        activity.characteristic.getDescriptor(UUID.fromString(DemoDevices.USER_DESCRIPTION)).setValue(new byte[] {0x41});
        // Tapping the row reads the descriptor again, after which the row's text ends with the new
        // value as hex.
        description.performClick();
        BleHost.runUntil(() -> description.getText().toString().endsWith("value: 41 "));
    }

    @Test
    public void showsTheRssi() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERVAL);
        // The demo device's RSSI is shown as a plain number once it has been reported.
        BleHost.runUntil(() -> text(activity, R.id.device_rssi).equals("-55"));
    }

    @Test
    public void aLongPressCopiesTheValue() {
        CharacteristicControlActivity activity = open(DemoDevices.INTERVAL);
        click(activity, R.id.button_read);
        // A long press copies exactly the displayed text, trailing space included.
        activity.findViewById(R.id.read_value_1).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3C 00 ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theAdvertisingDataDialogFillsTheWriteField() {
        // 0x0a is PROPERTY_READ (0x02) plus PROPERTY_WRITE (0x08); the value's first byte, 03,
        // equals the count of the three bytes after it.
        thermometer.addCharacteristic(vendor, ADV_DATA, 0x0a, new byte[] {0x03, 0x02, 0x01, 0x06});
        CharacteristicControlActivity activity = open(ADV_DATA);
        click(activity, R.id.button_read);
        // Tapping this characteristic's read value opens the advertising-data dialog.
        click(activity, R.id.read_value_1);
        AlertDialog dialog = latestDialog();
        // The dialog shows the value without its leading count byte: 03 02 01 06 becomes 02 01 06.
        assertEquals("02 01 06 ", String.valueOf(((EditText) dialog.findViewById(R.id.adv_data_input)).getText()));
        assertTrue(String.valueOf(((TextView) dialog.findViewById(R.id.adv_data_analysis)).getText())
                .contains("Advertising Flags: 0x06"));
        // On OK the count is put back in front of the edited bytes, and the result fills the write
        // field without being sent.
        clickOk(dialog);
        assertEquals("03 02 01 06 ", text(activity, R.id.write_value));

        click(activity, R.id.read_value_1);
        AlertDialog edited = latestDialog();
        ((EditText) edited.findViewById(R.id.adv_data_input)).setText("not hex");
        // Text that is not hex cannot be encoded; a toast says so and the write field is left
        // empty.
        clickOk(edited);
        assertEquals(activity.getString(R.string.err_encode_adv_data_dialog), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.write_value));
    }

    @Test
    public void theAdvertisingInfoDialogFillsTheWriteFieldAndStaysOpenOnANonNumber() {
        // The first two bytes, A0 00, hold the interval, and the bytes 66 through 11 hold the
        // address, as the assertions below show.
        thermometer.addCharacteristic(vendor, ADV_INFO, 0x0a, new byte[] {
                (byte) 0xa0, 0x00, 0x00, 0x07, 0x03, 0x09, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0x01,
                0x00, 0x00, 0x05, 0x00});
        CharacteristicControlActivity activity = open(ADV_INFO);
        click(activity, R.id.button_read);
        click(activity, R.id.read_value_1);
        AlertDialog dialog = latestDialog();
        // The interval is little-endian: A0 00 is 160, and 160 × 0.625 gives 100.000 ms.
        assertEquals("100.000(ms)", String.valueOf(((TextView) dialog.findViewById(R.id.adv_interval_msec)).getText()));
        // The six address bytes are shown in reverse order, separated by colons.
        assertEquals("11:22:33:44:55:66", String.valueOf(((TextView) dialog.findViewById(R.id.adv_local_bd_addr)).getText()));
        assertEquals("TX_IND / RX_IND", String.valueOf(((TextView) dialog.findViewById(R.id.adv_event)).getText()));

        EditText interval = dialog.findViewById(R.id.adv_interval);
        // A non-number in the interval field is not accepted, and pressing Done leaves the dialog
        // open.
        interval.setText("ten");
        interval.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialog.isShowing());
        // Hex with a 0x prefix is accepted: 0x0140 is 320, and 320 × 0.625 gives 200.000 ms.
        interval.setText("0x0140");
        interval.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("200.000(ms)", String.valueOf(((TextView) dialog.findViewById(R.id.adv_interval_msec)).getText()));
        clickOk(dialog);
        // Only the first two bytes change, written little-endian as 40 01; the other sixteen are
        // written back as they were read.
        assertEquals("40 01 00 07 03 09 66 55 44 33 22 11 00 01 00 00 05 00 ", text(activity, R.id.write_value));
    }

    @Test
    public void refusesARestrictedCharacteristic() {
        // Both restricted UUIDs go under the vendor service, each with a non-empty value.
        thermometer.addCharacteristic(vendor, HID_INFORMATION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1});
        thermometer.addCharacteristic(vendor, HID_REPORT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] {1});
        CharacteristicControlActivity activity = open(HID_INFORMATION);
        // The read is refused on the screen with a toast.
        click(activity, R.id.button_read);
        assertEquals(activity.getString(R.string.err_access_is_forbidden), ShadowToast.getTextOfLatestToast());

        CharacteristicControlActivity reports = open(HID_REPORT);
        // Clears earlier toasts, so the assertion below can only see a toast raised by the
        // notification click.
        ShadowToast.reset();
        click(reports, R.id.button_enable_notification);
        assertEquals(reports.getString(R.string.err_access_is_forbidden), ShadowToast.getTextOfLatestToast());
        // The toggle is switched back off after the refusal, and no notification request is left
        // pending.
        assertFalse(((ToggleButton) reports.findViewById(R.id.button_enable_notification)).isChecked());
        assertFalse(reports.notifyPending);
    }
}
