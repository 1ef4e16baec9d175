/*
 * Shows and drives one GATT characteristic on one remote device. onCreate reads the device and
 * characteristic from intent extras, shows the read, write and notify/indicate panels that match
 * the property bits, and binds BluetoothLeService; a latch holds any connect attempt until the
 * binding has initialized. Each GATT result comes back only as a local broadcast to gattReceiver,
 * which shifts new values into three-entry history arrays and views, builds one TextView per
 * descriptor, and tracks connection, bond and RSSI state. An RssiTimerTask runs every second
 * between onResume and onPause. For a few fixed characteristic UUIDs, input is locked to HEX, and
 * tapping a history row opens AdvDataDialog or AdvInfoDialog, which decode that row and, on OK,
 * put an encoded value into the write field.
 */
package com.velrator.ble.gattbrowser;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Control for BluetoothGattCharacteristic operations.
 * <p>
 * The control panel is switched by the properties of Characteristic.
 * | Property      | Panel                    |
 * |:--------------|--------------------------|
 * | Read          | A: Read Ctrl             |
 * | Write         | B: Write Ctrl            |
 * | Indicate      | C: Notification/Indicate |
 * | Notify        | C: Notification/Indicate |
 * | Descriptor    | D: Descriptor            |
 */
@SuppressWarnings("deprecation")
public class CharacteristicControlActivity extends AppCompatActivity {
    /**
     * Tag for this class. */
    static final String TAG = CharacteristicControlActivity.class.getSimpleName();
/*------------------------------------------------------------------*/
/* Virtual resource (Data)                                          */
/*------------------------------------------------------------------*/
    /**
     * The instance of BluetoothLeService for BLE access. */
    BluetoothLeService bleService;
    /**
     * Set only when bindService succeeded and gattReceiver was registered. onDestroy unbinds only
     * when it is set, because unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean serviceBound;
    /**
     * Latch for wait the binding for BluetoothLeService. */
    private CountDownLatch serviceLatch;
    /**
     * Target device address. */
    private String deviceAddress;
    /**
     * Whether the target device is connected or not. */
    boolean connected;
    /**
     * Whether to skip the next automatic connection. */
    private boolean reconnectPending;
    /**
     * UUID for the target characteristic. */
    private String characteristicUuid;
    /**
     * Properties for the target characteristic. */
    int properties;
    /**
     * Whether a notification/indication setting request is pending. */
    boolean notifyPending;
    /**
     * Whether the user input is locked for the target characteristic. */
    boolean inputLocked;
    /**
     * The instance of BluetoothGattCharacteristic for the target. */
    BluetoothGattCharacteristic characteristic;
    /**
     * The instance of Handler. */
    Handler handler = new Handler();
    /**
     * Counter for the read/write/notify operation. */
    private int readCount, writeCount, notifyCount;
    /**
     * Management of the identifier for the view.
     * This value use for creating the new view. */
    private int viewIdCounter;
    /**
     * ID of each descriptor's view.
     * The IDs are require when update the descriptor's value. */
    private HashMap<String, Integer> viewIds = new HashMap<>();
    /**
     * The latest value of read/write/notify. */
    String[] readValues = new String[] {null, null, null};
    /**
     * Hex strings of the last three write responses, index 0 newest and index 2 oldest. A slot
     * stays null until that many values have arrived. The dialogs look up entries by slot number
     * (10..12 maps to index 0..2).
     */
    String[] writeValues = new String[] {null, null, null};
    /**
     * Hex strings of the last three accepted notifications, in the same newest-first order. Each
     * is converted for display with notifyReadType at the moment it is shown.
     */
    String[] notifyValues = new String[] {null, null, null};
    /**
     * Type of value which be used for write.
     * Two types are supported, HEX and String. */
    InputType inputType = InputType.HEX;
    /**
     * Type of value which be used for read.
     * Two types are supported, HEX and String. */
    ReadType readType = ReadType.HEX;
    /**
     * Type of value which be used for notify.
     * Two types are supported, HEX and String. */
    ReadType notifyReadType = ReadType.HEX;
    /**
     * Views for the MenuItem. */
    private MenuItem progressItem, disconnectItem, connectItem;
    /**
     * Drawable for each antenna. */
    private Drawable signalLv0, signalLv1, signalLv2, signalLv3;
    /**
     * Timer for UI refresh. */
    private Timer refreshTimer;
    /**
     * Views. */
    ViewHolder views = new ViewHolder();
    /**
     * Instance for LocalBroadcastManager. */
    private LocalBroadcastManager broadcastManager;
/*------------------------------------------------------------------*/
/* Common                                                           */
/*------------------------------------------------------------------*/
    /**
     * Convert data from HEX format to String format.
     *
     * @param hexData target data with a hexadecimal format
     * @return  String object of the HEX data. The given data is returned when some error occurred.
     */
    static private String hexToText(String hexData) {
        // The result starts as the input, so null input and any parse failure hand back the
        // argument unchanged instead of throwing.
        String result = hexData;

        if (hexData != null) {
            try {
                // Spaces are removed before parsing, so "0A 1B" becomes "0A1B". This lets the
                // spaced hex text shown in the history rows be parsed back.
                String data = hexData.replaceAll(" ", "");
                byte[] raw = BleUtils.hexToBytes(data);
                // Byte sequences that are not valid UTF-8 become replacement characters rather
                // than raising an exception. UTF-8 is a charset that every Java platform must
                // support.
                result = new String(raw, "UTF-8");
            } catch (RuntimeException eRt) {
                AppLog.warnException(TAG, eRt);
            } catch (UnsupportedEncodingException eEx) {
                AppLog.warnException(TAG, eEx);
            }
        }
        return result;
    }

    /**
     * Value of a history line as shown in the chosen read, notification or write type.
     */
    String formatReadValue(String value) {
        // With STRING selected, the stored hex goes through hexToText. With HEX selected, the
        // stored value is returned as is, including null for a slot that is still empty.
        return (readType == ReadType.STRING)? hexToText(value) : value;
    }

    /**
     * Uses the same rule as formatReadValue, but is driven by the separate notifyReadType, so read
     * and notify history can show different formats.
     */
    String formatNotifyValue(String value) {
        return (notifyReadType == ReadType.STRING)? hexToText(value) : value;
    }

    /**
     * The write history follows inputType, the write input spinner, because no separate display
     * setting exists for written values.
     */
    String formatWriteValue(String value) {
        return (inputType == InputType.STRING)? hexToText(value) : value;
    }

    /**
     * Connect to the target device for this view.
     *
     * @param bdAddr  BDAddr for the target device.
     * @return  whether the connection request was accepted.
     */
    private boolean connectDevice(String bdAddr) {
        // Blocks for up to 3 seconds on serviceLatch, so callers must run it off the main thread;
        // connectIfNeeded calls it from an AsyncTask.
        boolean result = false;

        boolean isOk = false;
        try {
            // Returns false after 3 seconds if the latch is still closed. onServiceConnected
            // counts it down only after initialize() succeeds, so a failed initialize also ends
            // here with isOk false.
            isOk = serviceLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException eIt) { /* empty */ }

        // An interrupt leaves isOk false. The null check also covers onServiceDisconnected having
        // cleared bleService after the latch opened.
        if ((! isOk) || (bleService == null)) {
            AppLog.warn(TAG, "connect() failed. Because BluetoothLeService is not ready.");
            return result;
        }

        // true only means the service accepted the request. The real outcome arrives later as
        // ACTION_GATT_CONNECTED, with a status extra that gattReceiver checks.
        result = bleService.connect(bdAddr);

        return result;
    }

    /**
     * Update UI for RSSI level.
     *
     * @param rssi  RSSI level.
     */
    private void updateRssiIcon(int rssi) {
        // rssiToLevel buckets the dBm value. Any level other than 1, 2 or 3 shows the level-0
        // icon, so unexpected levels fall back to the weakest antenna.
        int level = BleUtils.rssiToLevel(rssi);

        Drawable icon;
        switch (level) {
        case 0:
            icon = signalLv0;
            break;
        case 1:
            icon = signalLv1;
            break;
        case 2:
            icon = signalLv2;
            break;
        case 3:
            icon = signalLv3;
            break;
        default:
            icon = signalLv0;
        }
        // All four drawables are loaded in onCreate before updateConnectionUi first reaches this
        // method.
        assert(icon != null);
        views.rssiIcon.setImageDrawable(icon);

        // Any positive value counts as "no reading". updateConnectionUi passes Integer.MAX_VALUE
        // on disconnect, so the text becomes "--". Real readings such as -67 are printed as they
        // are.
        views.rssiText.setText((rssi > 0) ? "--" : String.valueOf(rssi));
    }

    /**
     * Update connection status.
     *  - Connection status text
     *  - Disconnect MenuItem.
     *
     * @param isConnected whether connected to the device or not.
     */
    private void updateConnectionUi(boolean isConnected) {
        // This branch enables both toggles, including one that onCreate may have left hidden. Its
        // visibility still depends on the property bits.
        if (isConnected) {
            views.connectionStatus.setText(getString(R.string.status_connected));
            views.connectionIndicator.setBackgroundColor(BleUtils.getColorCompat(getApplicationContext(), R.color.colorConnected));
            views.notifyToggle.setEnabled(true);
            views.indicateToggle.setEnabled(true);
            // Both calls are needed: setFocusable(false) in the disconnected branch also turns off
            // focus in touch mode, so reconnecting must restore both before a tap can bring up the
            // keyboard.
            views.writeInput.setFocusable(true);
            views.writeInput.setFocusableInTouchMode(true);
            // showDisconnectItem retries until the menu exists. The connect item below is hidden
            // only if it has already been captured in onPrepareOptionsMenu.
            showDisconnectItem();
            if (connectItem != null) {
                connectItem.setVisible(false);
            }
        } else {
            views.connectionStatus.setText(getString(R.string.status_disconnected));
            views.connectionIndicator.setBackgroundColor(BleUtils.getColorCompat(getApplicationContext(), R.color.colorDisConnected));
            // With the toggles disabled, no CCCD write can start while there is no link.
            views.notifyToggle.setEnabled(false);
            views.indicateToggle.setEnabled(false);
            views.writeInput.setFocusable(false);
            // Integer.MAX_VALUE is positive, so updateRssiIcon shows "--" instead of a stale
            // number.
            updateRssiIcon(Integer.MAX_VALUE);
            hideDisconnectItem();
            // The Connect item lets the user reconnect by hand through connectIfNeeded.
            showConnectItem();
        }
    }

    /**
     * Save a setting value.
     * Settings are not saved while the input is locked for a special characteristic.
     *
     * @param key   key of the setting.
     * @param value value of the setting.
     */
    void savePreference(String key, int value) {
        // inputLocked is set in onResume for the special UUIDs, and the spinners are then forced
        // to HEX. Skipping the write here keeps those forced selections from replacing the types
        // the user stored for other characteristics.
        if (! inputLocked) {
            // onCreate reads "input_type", "read_type" and "notification_read_type" from this same
            // SETTINGS file, each as an enum code of 0 or 1.
            new PrefsStore(getApplicationContext(), PrefsStore.PrefsFile.SETTINGS).putInt(key, value);
        }
    }

    /**
     * Returns String of Bond state.
     *
     * @param bondState Bond State condition.
     * @return  String of Bond state
     */
    private String bondStateText(int bondState) {
        // Only BONDING and BONDED get their own text. BOND_NONE and any other value show the
        // not-bonded string.
        return (bondState == BluetoothDevice.BOND_BONDING)? getString(R.string.status_bonding) :
               (bondState == BluetoothDevice.BOND_BONDED)? getString(R.string.status_bonded) :
               getString(R.string.status_not_bonded);
    }

    /**
     * Update UI for Bond state.
     *
     * @param bondState Bond State condition.
     */
    private void updateBondStatus(int bondState) {
        // Called from onResume, from the posted runnable in onServiceConnected, and from the
        // bond-state broadcast. All of these run on the main thread.
        String statusText = bondStateText(bondState);

        ((TextView) findViewById(R.id.bonding_status)).setText(statusText);
    }

    /**
     * [Menu Item Ctrl]
     * Display Progress. Shows a progress spinner in ActionBar.
     */
    private void showProgressItem() {
        // progressItem is captured in onPrepareOptionsMenu, which may not have run yet when a menu
        // action or early callback gets here.
        if (progressItem != null) {
            progressItem.setVisible(true);
        } else {
            // If progressItem not created, try again after a while.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-posts itself every 500 ms with no retry limit until the item exists. The
                    // same pattern appears in the three helpers below.
                    showProgressItem();
                }
            }, 500);
        }
    }

    /**
     * [Menu Item Ctrl]
     * Show Disconnect icon. The icon is used to manually disconnect.
     */
    private void showDisconnectItem() {
        // Same polling rule as showProgressItem. It is needed because updateConnectionUi runs in
        // onCreate, before the menu is prepared.
        if (disconnectItem != null) {
            disconnectItem.setVisible(true);
        } else {
            // If disconnectItem not created, try again after a while.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDisconnectItem();
                }
            }, 500);
        }
    }

    /**
     * [Menu Item Ctrl]
     * Hide Disconnect icon.
     */
    private void hideDisconnectItem() {
        // Polls like showDisconnectItem. A disconnect reported before the menu exists is still
        // applied once the item is captured.
        if (disconnectItem != null) {
            disconnectItem.setVisible(false);
        } else {
            // If disconnectItem not created, try again after a while.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideDisconnectItem();
                }
            }, 500);
        }
    }

    /**
     * [Menu Item Ctrl]
     * Show Connect icon.
     */
    private void showConnectItem() {
        // Polls until connectItem exists, so a disconnected state set in onCreate still shows
        // Connect after the menu appears.
        if (connectItem != null) {
            connectItem.setVisible(true);
        } else {
            // If connectItem not created, try again after a while.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConnectItem();
                }
            }, 500);
        }
    }

    /**
     * Perform reconnection processing.
     * When the connection of the target device is still, execute connection processing.
     */
    private void connectIfNeeded() {
        // reconnectPending is true when the activity starts disconnected. The first onResume then
        // only clears the flag and does not connect. Later resumes and the Connect item do
        // connect. Example: CONNECTED "false" means the first resume skips; tapping Connect
        // afterwards connects.
        if ((! connected) && (! reconnectPending)) {
            // Reconnect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    views.connectionStatus.setText(getString(R.string.status_connecting));
                }
            });
            // connectDevice can block for 3 seconds on the latch, so it runs in a background
            // AsyncTask instead of on the main thread.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] o) {
                    // execute received a String[] as its whole varargs array, so the Object[] seen
                    // here is that String[], and the cast holds.
                    String bdAddr = ((String[])o)[0];
                    // The boolean result is dropped. The UI changes only when the connect
                    // broadcast arrives.
                    connectDevice(bdAddr);
                    return null;
                }
                @Override
                protected void onPostExecute(Object o) { /* empty */ }
            }.execute(new String[] {deviceAddress});
        } else {
            // Skip this time.
            reconnectPending = false;
        }
    }

    /**
     * Return Result for parent Activity.
     * The current connection status(connected/disconnected) is returned.
     */
    private void returnResult() {
        // Sends "CONNECTED" to the parent as a boolean extra. The incoming "CONNECTED" extra in
        // onCreate is read as a String.
        Intent intent = new Intent();
        intent.putExtra("CONNECTED", connected);
        // The result code is always RESULT_OK. The parent learns the link state only from the
        // extra.
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is taken, so the result is set before finish(). Every other
        // key and action goes to the default dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            returnResult();
            finish();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
/*------------------------------------------------------------------*/
/* Activity method                                                  */
/*------------------------------------------------------------------*/
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Process Start.
        super.onCreate(savedInstanceState);
        // Every findViewById call below depends on this layout holding the listed ids. A missing
        // id gives null and a later NullPointerException, except for the fab, which is checked.
        setContentView(R.layout.activity_characteristic_control);

        // Setup Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be the action bar so that onCreateOptionsMenu and the Up arrow work.
        setSupportActionBar(toolbar);

        // Setup FloatingActionButton.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // return stops the rest of setup when the fab is missing, because finish() alone only
        // schedules the close.
        if (fab == null) {
            AppLog.error(TAG, "Couldn't find R.id.fab.");
            finish();
            return;
        }
        // The fab gets a listener that does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { /* empty */ }
        });

        // Set the function which display the icon on the title of this Activity.
        assert(getSupportActionBar() != null);
        // The Up arrow reaches onOptionsItemSelected as android.R.id.home, which acts like Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        String characteristicName = intent.getStringExtra("CHAR_NAME");

        characteristicUuid = intent.getStringExtra("CHAR_UUID");
        // A missing CHAR_PROP gives 0, so no control panel becomes visible below.
        properties = intent.getIntExtra("CHAR_PROP", 0);
        if (characteristicUuid == null) {
            AppLog.error(TAG, "Couldn't get the target characteristic.");
            finish();
        }

        // connectIfNeeded later passes this address to BluetoothLeService.connect.
        deviceAddress = intent.getStringExtra("BD_ADDR");
        if (deviceAddress == null) {
            AppLog.error(TAG, "Couldn't get the target device's BD_ADDR.");
            finish();
        }

        String deviceName = intent.getStringExtra("DEVICE_NAME");
        if (deviceName == null)
            deviceName = "(no name)";
        // CONNECTED arrives as text. Only the exact string "true" counts as connected, and a
        // missing extra becomes "false".
        String connectedExtra = intent.getStringExtra("CONNECTED");
        if (connectedExtra == null)
            connectedExtra = "false";
        connected = connectedExtra.equals("true");
        // Starting disconnected sets the flag that makes the first connectIfNeeded call, from
        // onResume, skip the automatic connect.
        reconnectPending = (! connected);

        ((TextView) findViewById(R.id.device_name)).setText(deviceName);
        ((TextView) findViewById(R.id.device_bdaddr)).setText(deviceAddress);
        ((TextView) findViewById(R.id.char_name)).setText(characteristicName);
        ((TextView) findViewById(R.id.char_uuid)).setText(characteristicUuid);
        ((TextView) findViewById(R.id.char_properties)).setText(String.format(Locale.US, "Properties: (0x%02x) %s", properties, BleUtils.describeProperties(properties)));

        // Recovery the settings.
        PrefsStore prefs = new PrefsStore(getApplicationContext(), PrefsStore.PrefsFile.SETTINGS);

        // fromCode throws IllegalArgumentException for any code other than 0 or 1, so a bad stored
        // value would abort onCreate. HEX.code is passed as the default.
        inputType = InputType.fromCode(prefs.getInt("input_type", InputType.HEX.code));
        readType = ReadType.fromCode(prefs.getInt("read_type", ReadType.HEX.code));
        notifyReadType = ReadType.fromCode(prefs.getInt("notification_read_type", ReadType.HEX.code));
        AppLog.debug(TAG, "Recovery CharacteristicControlActivity settings: ");
        AppLog.debug(TAG, "  Input type:             " + inputType.code);
        AppLog.debug(TAG, "  Read type:              " + readType.code);
        AppLog.debug(TAG, "  Notification Read type: " + notifyReadType.code);

        // Find the views.
        views.connectionStatus = (TextView) findViewById(R.id.connection_status);
        // A plain View whose background colour switches between colorConnected and
        // colorDisConnected in updateConnectionUi.
        views.connectionIndicator = findViewById(R.id.connection_indicator);
        views.readButton = (Button) findViewById(R.id.button_read);
        views.writeButton = (Button) findViewById(R.id.button_write);
        views.notifyToggle = (ToggleButton) findViewById(R.id.button_enable_notification);
        views.indicateToggle = (ToggleButton) findViewById(R.id.button_enable_indication);
        views.notifyReadTypeSpinner = (Spinner) findViewById(R.id.notification_read_type);
        views.notifyValue1 = (TextView) findViewById(R.id.notify_value_1);
        views.notifyValue2 = (TextView) findViewById(R.id.notify_value_2);
        views.notifyValue3 = (TextView) findViewById(R.id.notify_value_3);
        views.notifyDate1 = (TextView) findViewById(R.id.notify_value_date_1);
        views.notifyDate2 = (TextView) findViewById(R.id.notify_value_date_2);
        views.notifyDate3 = (TextView) findViewById(R.id.notify_value_date_3);
        views.readTypeSpinner = (Spinner) findViewById(R.id.read_type);
        views.readValue1 = (TextView) findViewById(R.id.read_value_1);
        views.readValue2 = (TextView) findViewById(R.id.read_value_2);
        views.readValue3 = (TextView) findViewById(R.id.read_value_3);
        views.readDate1 = (TextView) findViewById(R.id.read_value_date_1);
        views.readDate2 = (TextView) findViewById(R.id.read_value_date_2);
        views.readDate3 = (TextView) findViewById(R.id.read_value_date_3);
        views.inputTypeSpinner = (Spinner) findViewById(R.id.input_type);
        views.writeInput = (EditText) findViewById(R.id.write_value);
        views.writeValue1 = (TextView) findViewById(R.id.write_value_1);
        views.writeValue2 = (TextView) findViewById(R.id.write_value_2);
        views.writeValue3 = (TextView) findViewById(R.id.write_value_3);
        views.writeDate1 = (TextView) findViewById(R.id.write_value_date_1);
        views.writeDate2 = (TextView) findViewById(R.id.write_value_date_2);
        views.writeDate3 = (TextView) findViewById(R.id.write_value_date_3);
        // descriptorLayout stays in its layout state until the first descriptor broadcast sets it
        // VISIBLE. descriptorList receives one generated TextView per descriptor UUID.
        views.descriptorLayout = (LinearLayout) findViewById(R.id.linear_layout_descriptor);
        views.descriptorList = (LinearLayout) findViewById(R.id.descriptors);

        // for Read value long click (copy to the clipboard)
        views.readValue1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the tapped row's current text, which may be hex or converted text, to the
                // clipboard under the label "value". Returning true consumes the long press.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        // Same copy handler. Each history row gets its own anonymous listener instance.
        views.readValue2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        views.readValue3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        // for Notify value long click (copy to the clipboard)
        views.notifyValue1.setOnLongClickListener(new View.OnLongClickListener() {
            // Notification rows copy in the same way, so a user can paste the value as it is
            // displayed.
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        views.notifyValue2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        views.notifyValue3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        // for Notify date long click (copy to the clipboard)
        views.notifyDate1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        views.notifyDate2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        views.notifyDate3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("value", ((TextView) view).getText()));
                return true;
            }
        });

        // check the characteristic type, for the special characteristic (UUIDs)
        if (characteristicUuid.equalsIgnoreCase("a7660003-4b1e-4d6e-91c4-997ba9b6fc07") ||
            characteristicUuid.equalsIgnoreCase("a7660006-4b1e-4d6e-91c4-997ba9b6fc07")
        ) {
            // Advertising Data / Scan Response Data
            // Activate the analysis dialog.
            views.readValue1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slot 0 means readValues[0], the newest read. The dialog decodes that entry
                    // in its constructor, before show().
                    AdvDataDialog dialog = new AdvDataDialog(0);
                    dialog.show();
                }
            });
            views.readValue2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slot 1 is readValues[1], the middle entry of read history.
                    AdvDataDialog dialog = new AdvDataDialog(1);
                    dialog.show();
                }
            });
            views.readValue3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slot 2 is readValues[2], the oldest of the three reads.
                    AdvDataDialog dialog = new AdvDataDialog(2);
                    dialog.show();
                }
            });
            views.writeValue1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slots 10..12 select writeValues[slot - 10], so 10 is the newest write
                    // response.
                    AdvDataDialog dialog = new AdvDataDialog(10);
                    dialog.show();
                }
            });
            views.writeValue2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvDataDialog dialog = new AdvDataDialog(11);
                    dialog.show();
                }
            });
            views.writeValue3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvDataDialog dialog = new AdvDataDialog(12);
                    dialog.show();
                }
            });
        } else
        if (characteristicUuid.equalsIgnoreCase("a7660002-4b1e-4d6e-91c4-997ba9b6fc07")
        ) {
            // Interval
            // Activate the analysis dialog.
            views.readValue1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AdvInfoDialog decodes the chosen read entry at once. show() refuses to open,
                    // and toasts instead, when that decode did not mark the dialog valid.
                    AdvInfoDialog dialog = new AdvInfoDialog(0);
                    dialog.show();
                }
            });
            views.readValue2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvInfoDialog dialog = new AdvInfoDialog(1);
                    dialog.show();
                }
            });
            views.readValue3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvInfoDialog dialog = new AdvInfoDialog(2);
                    dialog.show();
                }
            });
            views.writeValue1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Slot 10 lets the user inspect the newest written record with the same
                    // decoder used for reads.
                    AdvInfoDialog dialog = new AdvInfoDialog(10);
                    dialog.show();
                }
            });
            views.writeValue2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvInfoDialog dialog = new AdvInfoDialog(11);
                    dialog.show();
                }
            });
            views.writeValue3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvInfoDialog dialog = new AdvInfoDialog(12);
                    dialog.show();
                }
            });
        }

        // Read button
        views.readButton.setAllCaps(false);
        // The listener holds this activity and uses its characteristic and service fields when
        // pressed.
        views.readButton.setOnClickListener(new ReadButtonListener(this));
        // ReadType spinner.
        views.readTypeSpinner.setSelection(readType.code);
        views.readTypeSpinner.setOnItemSelectedListener(new ReadTypeSelectedListener(this));

        // Notification ReadType
        views.notifyReadTypeSpinner.setSelection(notifyReadType.code);
        // The notification format has its own spinner, saved preference and field, separate from
        // read history.
        views.notifyReadTypeSpinner.setOnItemSelectedListener(new NotifyReadTypeSelectedListener(this));

        // Write button
        views.writeButton.setAllCaps(false);
        views.writeButton.setOnClickListener(new WriteButtonListener(this));
        // WriteType Spinner
        views.inputTypeSpinner.setSelection(inputType.code);
        // Changes to the input type go through this listener, which can persist them with
        // savePreference.
        views.inputTypeSpinner.setOnItemSelectedListener(new InputTypeSelectedListener(this));
        // The hint follows the restored input type at startup. It is not updated here when the
        // spinner changes later.
        views.writeInput.setHint((inputType == InputType.HEX) ? R.string.hint_write_field_hex : R.string.hint_write_field_string);
        // WriteValue, write data Input
        views.writeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is locked for special characteristic
                if (inputLocked) {
                    // While locked, a tap removes focus so typing cannot begin. The field itself
                    // stays focusable.
                    view.clearFocus();
                }
            }
        });
        views.writeInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Input is locked for special characteristic
                if (inputLocked) {
                    // Returning true consumes the key, so nothing is inserted while locked.
                    // Returning false below lets the EditText handle keys normally.
                    view.clearFocus();
                    return true;
                }
                return false;
            }
        });
        // Notification button
        views.notifyToggle.setAllCaps(false);
        views.notifyToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its checked state before calling the click listener, so this
                // already holds the state the user asked for.
                boolean enable = views.notifyToggle.isChecked();

                // notifyPending is set before the descriptor write so that an
                // ACTION_ERROR_NOTIFIED for this write reverts the toggles. It is cleared again,
                // and the toggle set back, when no descriptor is written.
                notifyPending = true;
                // true means a CCCD write was issued. The other toggle stays disabled until
                // ACTION_WRITE_DESCRIPTOR re-enables both or ACTION_ERROR_NOTIFIED reverts them.
                if (enableNotification(NotifyMode.NOTIFICATION, enable)) {
                    // disable other button until the descriptor is written.
                    views.indicateToggle.setEnabled(false);
                } else {
                    notifyPending = false;
                    // Nothing was written, so the toggle goes back to the state it had before the
                    // click.
                    views.notifyToggle.setChecked(!enable);
                }
            }
        });
        // Indication button
        views.indicateToggle.setAllCaps(false);
        views.indicateToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the notification toggle with the roles of the two toggles swapped.
                boolean enable = views.indicateToggle.isChecked();

                notifyPending = true;
                // INDICATION makes enableNotification write ENABLE_INDICATION_VALUE instead of the
                // notification value.
                if (enableNotification(NotifyMode.INDICATION, enable)) {
                    // disable other button until the descriptor is written.
                    views.notifyToggle.setEnabled(false);
                } else {
                    notifyPending = false;
                    // Restores the checked state when no indication descriptor write was started.
                    views.indicateToggle.setChecked(!enable);
                }
            }
        });

        // Initialize UI.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            ((LinearLayout) findViewById(R.id.linear_layout_ctrl_notification)).setVisibility(View.VISIBLE);
            // When both NOTIFY (0x10) and INDICATE (0x20) are set, the else-if shows only the
            // notify toggle. Example: properties 0x30 shows notify only, and 0x20 shows indicate
            // only.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                views.notifyToggle.setVisibility(View.VISIBLE);
                views.notifyToggle.setEnabled(true);
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                views.indicateToggle.setVisibility(View.VISIBLE);
                views.indicateToggle.setEnabled(true);
            }
        }
        // The READ bit (0x02) shows the read panel. Example: 0x12 shows read plus notify.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            ((LinearLayout) findViewById(R.id.linear_layout_ctrl_read)).setVisibility(View.VISIBLE);
        }
        // Any of write-no-response (0x04), write (0x08) or signed write (0x40) shows the write
        // panel. Example: 0x0A shows both read and write.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                        BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0) {
            ((LinearLayout) findViewById(R.id.linear_layout_ctrl_write)).setVisibility(View.VISIBLE);
        }
        if (! connected) {
            // The property checks above enable toggles whatever the link state. A disconnected
            // start turns them off again until ACTION_GATT_CONNECTED.
            views.notifyToggle.setEnabled(false);
            views.indicateToggle.setEnabled(false);
        }

        // set for RSSI
        views.rssiText = (TextView) findViewById(R.id.device_rssi);
        views.rssiIcon = (ImageView) findViewById(R.id.rssi_indicator);
        // The icons must be loaded before updateConnectionUi below, because its disconnected
        // branch calls updateRssiIcon.
        signalLv0 = getDrawable(R.drawable.antenna_lv0);
        signalLv1 = getDrawable(R.drawable.antenna_lv1);
        signalLv2 = getDrawable(R.drawable.antenna_lv2);
        signalLv3 = getDrawable(R.drawable.antenna_lv3);

        // Applies the CONNECTED extra to the status text, toggles, write field and menu items
        // before any broadcast arrives.
        updateConnectionUi(connected);

        // Bind BluetoothLe Service.
        boolean isOk = true;
        {
            // The local variable shadows the field. The field is kept so that onDestroy can
            // unregister gattReceiver.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            this.broadcastManager = broadcastManager;

            // The latch is created before bindService, so onServiceConnected, which is delivered
            // later on the main thread, always finds it.
            serviceLatch = new CountDownLatch(1);

            Intent serviceIntent = new Intent(this, BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous,
            // and bleService stays null until onServiceConnected.
            isOk = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            if (isOk) {
                // Broadcasts are taken only while the service is bound. The filter lists the
                // BluetoothLeService actions this activity listens to.
                broadcastManager.registerReceiver(gattReceiver, getIntentFilterForService());
                serviceBound = true;
            } else {
                AppLog.error(TAG, "Failed bindService for BluetoothLeService.");
            }
        }
        if (!isOk) {
            AppLog.error(TAG, "Failed bindService for BluetoothLeService.");
            // A failed bind closes the activity, because every GATT action needs bleService.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are looked up later, in onPrepareOptionsMenu, where the field references
        // are stored.
        getMenuInflater().inflate(R.menu.menu_characteristic_control, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Process Finish.
        super.onDestroy();

        // Stops gattReceiver before unbinding, so no broadcast is handled against a cleared
        // bleService.
        broadcastManager.unregisterReceiver(gattReceiver);

        // Unbind BluetoothLeService for BLE access.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        // With bleService null, a late posted runnable or connectDevice sees that the service is
        // gone.
        bleService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        // Up behaves like Back: it returns the connection state and closes.
        case android.R.id.home:
            returnResult();
            this.finish();
            return true;

        case R.id.action_disconnect:
            // Disconnect is requested only while connected. The UI flips when
            // ACTION_GATT_DISCONNECTED arrives.
            if (connected)
                bleService.disconnect();
            // The UI update of disconnect is processed by notification from GATT.
            break;

        case R.id.action_connect:
            // When already connected, this only clears reconnectPending and does nothing else.
            connectIfNeeded();
            // The UI update of connect is processed by notification from GATT.
            break;

        case R.id.action_create_bond:
            if (connected) {
                // Bonding starts only from BOND_NONE. The spinner shown here is hidden by the bond
                // broadcast once the state leaves BONDING.
                if (bleService.getBondState() == BluetoothDevice.BOND_NONE) {
                    showProgressItem();
                    bleService.createBond();
                } else {
                    Toast.makeText(this, getString(R.string.err_already_bonded), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.err_not_connected), Toast.LENGTH_SHORT).show();
            }
            break;

        case R.id.action_ble_setting: {
            Intent intent = new Intent();
            // Opens the system Bluetooth settings screen. The activity keeps running underneath.
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
            break;
        }
        default:
            break;
        }

        // Every case except home falls through to the default handling after its action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Process pause.
        super.onPause();

        // Stop Timer.
        refreshTimer.cancel();
        // A cancelled Timer cannot be scheduled again, so onResume creates a new one. Setting the
        // field to null drops the old reference.
        refreshTimer = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Captures the items that the show/hide helpers poll for. Until this runs, those helpers
        // keep re-posting themselves every 500 ms.
        progressItem = menu.findItem(R.id.refreshing_progress_circle);
        assert(progressItem != null);
        // Gives the progress item a spinner layout as its action view.
        MenuItemCompat.setActionView(progressItem, R.layout.action_view_progress);

        disconnectItem = menu.findItem(R.id.action_disconnect);
        assert(disconnectItem != null);

        connectItem = menu.findItem(R.id.action_connect);
        assert(connectItem != null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Process Resume.
        super.onResume();

        // Runs on every resume. The first resume after a disconnected start only clears
        // reconnectPending.
        connectIfNeeded();

        // Start Time for refresh UI (1sec).
        refreshTimer = new Timer();
        // The first run is after 1 s and later runs come every 1 s. This runs on the Timer thread,
        // so the RSSI read is posted to the handler; the value comes back as ACTION_READ_REMOTE_RSSI.
        refreshTimer.schedule(new RssiTimerTask(this), 1*1000, 1*1000);

        // On the first resume the asynchronous bind has usually not finished, so bleService is
        // null. onServiceConnected posts the same bond update.
        if (bleService != null) {
            updateBondStatus(bleService.getBondState());
        }

        // check characteristic type.
        if (characteristicUuid.equalsIgnoreCase("a7660003-4b1e-4d6e-91c4-997ba9b6fc07") ||
            characteristicUuid.equalsIgnoreCase("a7660002-4b1e-4d6e-91c4-997ba9b6fc07") ||
            characteristicUuid.equalsIgnoreCase("a7660004-4b1e-4d6e-91c4-997ba9b6fc07") ||
            characteristicUuid.equalsIgnoreCase("a7660005-4b1e-4d6e-91c4-997ba9b6fc07") ||
            characteristicUuid.equalsIgnoreCase("a7660006-4b1e-4d6e-91c4-997ba9b6fc07")
        ) {
            // inputLocked is set only here and is never cleared, so once one of these five UUIDs
            // matches, it stays true for the life of the activity.
            inputLocked = true;
        }
        if (inputLocked) {
            // Disabled spinners stop the user from switching away from HEX. setSelection may still
            // fire their listeners, and savePreference skips the write while locked.
            views.inputTypeSpinner.setEnabled(false);
            views.readTypeSpinner.setEnabled(false);
            views.inputTypeSpinner.setSelection(InputType.HEX.code);
            views.readTypeSpinner.setSelection(ReadType.HEX.code);
        }
    }
/*------------------------------------------------------------------*/
/* LE operation                                                     */
/*------------------------------------------------------------------*/
    static final class NotifyMode {
        /* enum int */
        static public final int NOTIFICATION = 0x01;
        /**
         * Plain int flags, not an enum. enableNotification compares mode only against NOTIFICATION
         * and treats every other value as indication.
         */
        static public final int INDICATION   = 0x02;
        /**
         * Lists the two modes.
         */
        static private final int[] VALUES = {
            NOTIFICATION, INDICATION
        };
    }

    /**
     * Write the Client Characteristic Configuration descriptor of the target characteristic.
     *
     * @param mode   NotifyMode.NOTIFICATION or NotifyMode.INDICATION.
     * @param enable whether enable or disable.
     * @return  false if the descriptor couldn't be found or the service refused notifications.
     */
    private boolean enableNotification(int mode, boolean enable) {
        // Needs characteristic, set in onServiceConnected, and bleService to be non-null. The
        // toggles reach it only after connecting.
        boolean result;

        BluetoothGattDescriptor cccd;
        // A characteristic without a CCCD, or one the service refuses, returns false, which tells
        // the caller to clear notifyPending and set the toggle back.
        cccd = characteristic.getDescriptor(UUID.fromString(GattUuidResolver.CLIENT_CHARACTERISTIC_CONFIG));
        // The CCCD is looked up by the standard UUID string from GattUuidResolver.
        if (cccd != null) {
            // Local notification delivery is enabled through the service before the descriptor is
            // written. A non-SUCCESS code stops the whole operation.
            int rc = bleService.setCharacteristicNotification(characteristic);
            if (rc != BluetoothLeService.OperationResult.SUCCESS) {
                // NOT_PERMITTED gets the access-forbidden text. Every other failure code shows the
                // generic error.
                String noticeText = getString((rc == BluetoothLeService.OperationResult.NOT_PERMITTED) ? R.string.err_access_is_forbidden : R.string.err_occurred);
                Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                return false;
            }
            // ENABLE_NOTIFICATION_VALUE is {0x01, 0x00} and ENABLE_INDICATION_VALUE is {0x02,
            // 0x00}. These first bytes are what the descriptor-read branch checks to restore the
            // toggles.
            if (enable) {
                if (mode == NotifyMode.NOTIFICATION)
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                // Disabling writes {0x00, 0x00} for either mode.
                cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // The write result is not checked. A true return only means the CCCD was found and
            // the service allowed notifications; completion or failure arrives later as a broadcast.
            bleService.writeDescriptor(cccd);
            result = true;
        } else {
            AppLog.warn(TAG, "Couldn't get CLIENT_CHARACTERISTIC_CONFIG.");
            result = false;
        }
        return result;
    }
/*------------------------------------------------------------------*/
/* Inner types                                                      */
/*------------------------------------------------------------------*/
    /**
     * Code to change write type. */
    enum InputType {
        /**
         * The code doubles as the spinner position and the stored preference value, so the order
         * of constants and codes must match the spinner entries.
         */
        HEX(0),
        STRING(1);

        final int code;
        InputType(int code) {
            this.code = code;
        }

        /**
         * Only 0 and 1 map to a constant. Anything else falls out of the switch to the exception.
         */
        static InputType fromCode(int code) {
            switch (code) {
            case 0:
                return HEX;
            case 1:
                return STRING;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Code to change read value type. */
    enum ReadType {
        /**
         * Used for both read and notification display. Its codes are spinner positions and
         * preference values, like InputType.
         */
        HEX(0),
        STRING(1);

        final int code;
        ReadType(int code) {
            this.code = code;
        }

        /**
         * Same mapping rule as InputType.fromCode. Any other code throws IllegalArgumentException.
         */
        static ReadType fromCode(int code) {
            switch (code) {
            case 0:
                return HEX;
            case 1:
                return STRING;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Views for the child items. */
    static final class ViewHolder {
        TextView connectionStatus; // connection status
        /**
         * A coloured strip whose background shows the connection state.
         */
        View connectionIndicator;
        Button readButton;                      // read value.
        Button writeButton;                     // write input value.
        ToggleButton notifyToggle;              // notify ON/OFF
        ToggleButton indicateToggle;            // indicate ON/OFF
        /**
         * Index 1 is the newest row. Rows start out in their layout visibility and are shown one
         * by one as values arrive.
         */
        TextView notifyValue1, notifyValue2, notifyValue3; // notification values
        TextView notifyDate1, notifyDate2, notifyDate3;    // notification dates
        TextView readValue1, readValue2, readValue3;       // recently read values
        TextView readDate1, readDate2, readDate3;         // recently read dates
        Spinner inputTypeSpinner;   // pulldown to check the input type.
        Spinner readTypeSpinner;    // pulldown to check the read value type.
        Spinner notifyReadTypeSpinner;   // pulldown to check the notify value type.
        EditText writeInput;                    // write input value.
        TextView writeValue1, writeValue2, writeValue3;    // recently write value
        TextView writeDate1, writeDate2, writeDate3;      // recently write date.
        /**
         * Container made visible on the first descriptor broadcast. descriptorList holds the
         * generated descriptor TextViews.
         */
        LinearLayout descriptorLayout;
        LinearLayout descriptorList;
        /**
         * Found in onCreate just before the first updateConnectionUi, which may already write to
         * them.
         */
        TextView rssiText;
        ImageView rssiIcon;
    }

    /**
     * Twelve actions are registered. gattReceiver has no branch for
     * ACTION_GATT_SERVICES_DISCOVERED or ACTION_ATT_MTU_EXCHANGED, so those arrive and are
     * ignored.
     */
    private static IntentFilter getIntentFilterForService() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ATT_MTU_EXCHANGED");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_VALUE");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_RSP");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_DESCRIPTOR");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_DESCRIPTOR");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_CHAR_NOTIFICATION");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_BOND_STATE_CHANGED");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI");
        filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED");
        return filter;
    }

    // Handles the binding of the BLE Service(bleService).
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only for a service bound in the same process.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // On failure the latch never opens, so a pending connectDevice waits the full 3
            // seconds and gives up.
            if (! bleService.initialize()) {
                AppLog.warn(TAG, "Unable to initialize BluetoothLeService.");
                return;
            }
            AppLog.info(TAG, "Connected BluetoothLeService.");

            // Releases connectDevice in a waiting AsyncTask. Any connect started after this point
            // passes the await at once.
            serviceLatch.countDown();

            // get current bond status.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBondStatus(bleService.getBondState());
                }
            });

            // get target characteristic.
            if (characteristicUuid == null) {
                // A missing CHAR_UUID throws here instead of searching for null.
                throw new IllegalArgumentException();
            }
            BluetoothGattCharacteristic target = null;
            searchLoop:
            for (BluetoothGattService gattService : bleService.getServices()) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    // UUID.toString() is lowercase, and equals is case-sensitive, so the CHAR_UUID
                    // extra must be lowercase to match.
                    if (characteristicUuid.equals(gattCharacteristic.getUuid().toString())) {
                        target = gattCharacteristic;
                        break searchLoop;
                    }
                }
            }
            characteristic = target;
            if (characteristic == null) {
                AppLog.warn(TAG, String.format(Locale.US, "Couldn't get the BluetoothGattCharacteristic. uuid:%s", characteristicUuid));

                String noticeText = getString(R.string.err_could_not_get_characteristic);
                Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                // Without the characteristic, no read, write or notify action can work, so the
                // screen closes after the toast.
                CharacteristicControlActivity.this.finish();
                return;
            }

            // get descriptors.
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                // Reads each descriptor. Each result arrives as ACTION_READ_DESCRIPTOR, which
                // builds the descriptor list and restores the toggle states from the CCCD. Each
                // failed request shows its own toast.
                int rc = bleService.readDescriptor(descriptor);
                if (rc == BluetoothLeService.OperationResult.FAILURE) {
                    String noticeText = getString(R.string.err_occurred);
                    Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                } else if (rc == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                    String noticeText = getString(R.string.err_access_is_forbidden);
                    Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.warn(TAG, "Disconnected BluetoothLeService.");
            // Clearing bleService makes connectDevice report that the service is not ready.
            bleService = null;
        }
    };

    // Handles various events fired by the BLE Service(bleService).
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED".equals(action)) {
                // GATT connected.
                int status = BluetoothGatt.GATT_FAILURE;
                // The status extra uses the action name as its key. A missing extra keeps
                // GATT_FAILURE, so the link is treated as not connected.
                status = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED", status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Connected.
                    connected = true;
                } else {
                    // Any of the connection error.
                    connected = false;
                }
                // Refreshes the status text, toggles, write field and menu items for the new
                // state.
                updateConnectionUi(connected);
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_DISCONNECTED".equals(action)) {
                // GATT disconnected.
                connected = false;
                updateConnectionUi(connected);
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_VALUE".equals(action)) {
                // The VALUE extra holds raw bytes. Only the hex form is kept, and any display
                // conversion is applied when rows are rendered.
                byte[] data = intent.getByteArrayExtra("com.velrator.ble.gattbrowser.BluetoothLeService.VALUE");
                String hex = BleUtils.toHexString(data);

                AppLog.info(TAG, "Read characteristic value:");
                AppLog.info(TAG, String.format(Locale.US, " uuid: %s", characteristicUuid));
                BleUtils.logInfoBytes(TAG, " value:", data);

                // readCount only grows. It is used to reveal each history row the first time it
                // gets a value.
                readCount++;

                // Update the view value.
                //   push back the values
                readValues[2] = readValues[1];
                // Shifts history down. Example: after reads A, B, C, D the array holds [D, C, B],
                // and A is dropped.
                readValues[1] = readValues[0];
                readValues[0] = hex;
                // All three rows are re-rendered on each read. A null slot stays empty, because
                // hexToText(null) returns null.
                views.readValue3.setText((readType == ReadType.STRING)? hexToText(readValues[2]) : readValues[2]);
                views.readValue2.setText((readType == ReadType.STRING)? hexToText(readValues[1]) : readValues[1]);
                views.readValue1.setText((readType == ReadType.STRING)? hexToText(readValues[0]) : readValues[0]);
                //   update dates
                views.readDate3.setText(views.readDate2.getText());
                // Dates shift by copying the text of the row above, so each date stays next to its
                // value.
                views.readDate2.setText(views.readDate1.getText());
                CharSequence currentDate = DateFormat.format("yyyy/MM/dd, E, kk:mm:ss", Calendar.getInstance());
                views.readDate1.setText(currentDate.toString());

                // visible selections
                if (readCount == 1) {
                    // Row 1 is revealed on the first read, row 2 on the second and row 3 on the
                    // third. After that the rows are already visible.
                    views.readValue1.setVisibility(View.VISIBLE);
                    views.readDate1.setVisibility(View.VISIBLE);
                }
                if (readCount == 2) {
                    views.readValue2.setVisibility(View.VISIBLE);
                    views.readDate2.setVisibility(View.VISIBLE);
                } else if (readCount == 3) {
                    views.readValue3.setVisibility(View.VISIBLE);
                    views.readDate3.setVisibility(View.VISIBLE);
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_RSP".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.velrator.ble.gattbrowser.BluetoothLeService.VALUE");
                String hex = BleUtils.toHexString(data);
                CharSequence currentDate = DateFormat.format("yyyy/MM/dd, E, kk:mm:ss", Calendar.getInstance());

                AppLog.info(TAG, "Write characteristic value:");
                AppLog.info(TAG, String.format(Locale.US, " uuid: %s", characteristicUuid));
                BleUtils.logInfoBytes(TAG, " value:", data);

                // Counts write responses for row reveal, like readCount.
                writeCount++;

                // Update the view value.
                //   push back the values
                writeValues[2] = writeValues[1];
                writeValues[1] = writeValues[0];
                // The history records the value the service reports in the write response, not the
                // text in the input field.
                writeValues[0] = hex;
                views.writeValue3.setText((inputType == InputType.STRING)? hexToText(writeValues[2]) : writeValues[2]);
                views.writeValue2.setText((inputType == InputType.STRING)? hexToText(writeValues[1]) : writeValues[1]);
                views.writeValue1.setText((inputType == InputType.STRING)? hexToText(writeValues[0]) : writeValues[0]);
                //   update dates.
                views.writeDate3.setText(views.writeDate2.getText());
                views.writeDate2.setText(views.writeDate1.getText());
                views.writeDate1.setText(currentDate.toString());

                // visible selection
                if (writeCount == 1) {
                    // Write rows are revealed on responses 1, 2 and 3 in the same way as read
                    // rows.
                    views.writeValue1.setVisibility(View.VISIBLE);
                    views.writeDate1.setVisibility(View.VISIBLE);
                } else if (writeCount == 2) {
                    views.writeValue2.setVisibility(View.VISIBLE);
                    views.writeDate2.setVisibility(View.VISIBLE);
                } else if (writeCount == 3) {
                    views.writeValue3.setVisibility(View.VISIBLE);
                    views.writeDate3.setVisibility(View.VISIBLE);
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_DESCRIPTOR".equals(action)
                    || "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_DESCRIPTOR".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.velrator.ble.gattbrowser.BluetoothLeService.VALUE");
                String uuid = intent.getStringExtra("com.velrator.ble.gattbrowser.BluetoothLeService.UUID");
                String name = GattUuidResolver.resolve(getApplicationContext(), uuid);
                // The PERMISSIONS extra is printed under the label "properties", as a decimal
                // number.
                int properties = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.PERMISSIONS", 0);

                String text;
                text  = String.format(Locale.US, "name: %s\n", name);
                text += String.format(Locale.US, "uuid: %s\n", uuid);
                text += String.format(Locale.US, "properties: %d\n", properties);
                text += String.format(Locale.US, "value: %s", BleUtils.toHexString(data));
                // The descriptor area is revealed when the first descriptor result of either kind
                // arrives.
                views.descriptorLayout.setVisibility(View.VISIBLE);

                // Read/Write
                if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_DESCRIPTOR".equals(action)) {
                    AppLog.info(TAG, "Read descriptor:");

                    // This runs for whichever descriptor was read. A first byte of 0x01 checks the
                    // notify toggle and 0x02 checks the indicate toggle. Neither toggle is
                    // unchecked here.
                    if ((data != null) && (data.length > 0)) {
                        if (data[0] == 0x01) {
                            views.notifyToggle.setChecked(true);
                        } else if (data[0] == 0x02) {
                            views.indicateToggle.setChecked(true);
                        }
                    }
                } else { // ACTION_WRITE_DESCRIPTOR
                    AppLog.info(TAG, "Write descriptor:");

                    // Notification/Indicate button is enable if write CCCD is successful.
                    views.notifyToggle.setEnabled(true);
                    views.indicateToggle.setEnabled(true);
                }
                AppLog.info(TAG, String.format(Locale.US, " name: %s", name));
                AppLog.info(TAG, String.format(Locale.US, " uuid: %s", uuid));
                AppLog.info(TAG, String.format(Locale.US, " properties: %d", properties));
                AppLog.info(TAG, String.format(Locale.US, " value: %s", BleUtils.toHexString(data)));

                // viewIds maps a descriptor UUID to its generated view id. viewIdCounter is
                // incremented before use, so ids start at 1 and 0 can stand for "no view yet".
                Integer viewIdObj = viewIds.get(uuid);
                int id = ((viewIdObj == null) ? 0 : viewIdObj);

                if (id != 0) {
                    // Update the already exist view.
                    TextView textView = null;
                    // Every child of descriptorList is a TextView added below, so the cast holds.
                    for (int i = 0; i < views.descriptorList.getChildCount(); i++) {
                        TextView child = (TextView) views.descriptorList.getChildAt(i);
                        if (child.getId() == id) {
                            textView = child;
                            break;
                        }
                    }

                    if (textView != null) {
                        textView.setText(text);
                    } else {
                        AppLog.warn(TAG, "Couldn't get the target TextView object.");
                    }
                } else {
                    // Add the new view for newly discovered details.
                    viewIdCounter++;
                    // Ids count 1, 2, 3 in the order descriptors are first reported.
                    id = viewIdCounter;

                    TextView textView = new TextView(CharacteristicControlActivity.this);
                    textView.setId(id);
                    textView.setText(text);
                    textView.setBackgroundResource(R.drawable.boarder);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // setTextAppearance(int) needs API 23. Older versions use the Context
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.setTextAppearance(android.R.style.TextAppearance_Material_Small);
                    } else {
                        textView.setTextAppearance(CharacteristicControlActivity.this, android.R.style.TextAppearance_Material_Small);
                    }
                    // A tap re-reads this descriptor while connected. The refreshed value comes
                    // back through the same branch and updates this TextView in place.
                    textView.setOnClickListener(new View.OnClickListener() { // The onClick event for a descriptor has been associated.
                        @Override
                        public void onClick(View view) {
                            if (connected) {
                                String descriptorUuid = null;
                                // Finds the UUID for this view by scanning the map for its id. The
                                // entry is put below, before any tap can happen.
                                for (Map.Entry<String, Integer> entry : viewIds.entrySet()) {
                                    if (view.getId() == entry.getValue()) {
                                        descriptorUuid = entry.getKey();
                                        break;
                                    }
                                }

                                // The descriptor is looked up again on the current characteristic
                                // by the UUID taken from viewIds.
                                int rc = bleService.readDescriptor(characteristic.getDescriptor(UUID.fromString(descriptorUuid)));
                                if (rc == BluetoothLeService.OperationResult.FAILURE) {
                                    String noticeText = getString(R.string.err_occurred);
                                    Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                                } else if (rc == BluetoothLeService.OperationResult.NOT_PERMITTED) {
                                    String noticeText = getString(R.string.err_access_is_forbidden);
                                    Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    // Recording the id makes later reads or writes of this UUID update this view
                    // instead of adding another.
                    viewIds.put(uuid, id);

                    views.descriptorList.addView(textView);
                }

            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_CHAR_NOTIFICATION".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.velrator.ble.gattbrowser.BluetoothLeService.VALUE");
                String uuid = intent.getStringExtra("com.velrator.ble.gattbrowser.BluetoothLeService.UUID");
                String name = GattUuidResolver.resolve(getApplicationContext(), uuid);
                String hex = BleUtils.toHexString(data);
                // Timestamps have one-second resolution. The duplicate check below compares
                // against this text.
                CharSequence currentDate = DateFormat.format("yyyy/MM/dd, E, kk:mm:ss", Calendar.getInstance());

                AppLog.info(TAG, "Notify characteristic changed:");
                AppLog.info(TAG, String.format(Locale.US, " name: %s", name));
                AppLog.info(TAG, String.format(Locale.US, " uuid: %s", uuid));
                AppLog.info(TAG, String.format(Locale.US, " value: %s", hex));

                // Ignore no target characteristic.
                if (! characteristicUuid.equalsIgnoreCase(uuid))
                    return;

                // Supress the same message.
                CharSequence tempValue = views.notifyValue1.getText();
                // A notification is dropped when its hex and its timestamp both equal the top row.
                // Example: two identical values within the same second show as one row.
                CharSequence tempDate = views.notifyDate1.getText();
                if ((tempValue != null) && (tempDate != null) && tempValue.toString().equals(hex) && tempDate.toString().equals(currentDate.toString()))
                    return;

                // Counts accepted notifications only, so dropped duplicates do not reveal rows.
                notifyCount++;

                // Update the view value.
                //   update values
                notifyValues[2] = notifyValues[1];
                // Shifts notification history newest-first, as the read history does.
                notifyValues[1] = notifyValues[0];
                notifyValues[0] = hex;
                // All three rows are re-rendered with the current notifyReadType.
                views.notifyValue3.setText((notifyReadType == ReadType.STRING)? hexToText(notifyValues[2]) : notifyValues[2]);
                views.notifyValue2.setText((notifyReadType == ReadType.STRING)? hexToText(notifyValues[1]) : notifyValues[1]);
                views.notifyValue1.setText((notifyReadType == ReadType.STRING)? hexToText(notifyValues[0]) : notifyValues[0]);
                //   update dates
                views.notifyDate3.setText(views.notifyDate2.getText());
                views.notifyDate2.setText(views.notifyDate1.getText());
                views.notifyDate1.setText(currentDate.toString());

                if (notifyCount == 1) {
                    // Rows are revealed on the first three accepted notifications.
                    views.notifyValue1.setVisibility(View.VISIBLE);
                    views.notifyDate1.setVisibility(View.VISIBLE);
                }
                if (notifyCount == 2) {
                    views.notifyValue2.setVisibility(View.VISIBLE);
                    views.notifyDate2.setVisibility(View.VISIBLE);
                } else if (notifyCount == 3) {
                    views.notifyValue3.setVisibility(View.VISIBLE);
                    views.notifyDate3.setVisibility(View.VISIBLE);
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_BOND_STATE_CHANGED".equals(action)) {
                // Get current BOND status
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                // Update Bond status view.
                updateBondStatus(bondState);

                // Logs the bond state with the same text the status view shows.
                AppLog.info(TAG, "Updated bonding status. status = " + bondStateText(bondState));

                // Any state other than BONDING means bonding has finished, whether it succeeded or
                // not. The spinner is hidden, and the cached GATT data is refreshed.
                if (bondState != BluetoothDevice.BOND_BONDING) {
                    if (progressItem != null) {
                        progressItem.setVisible(false);
                    }

                    // Reload GATT DB.
                    if (bleService != null) {
                        // Guarded because this broadcast can arrive after onDestroy cleared
                        // bleService.
                        bleService.refreshDeviceCache();
                    }
                }

            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI".equals(action)) {
                int rssi = -100;
                // The RSSI extra uses the action name as its key. A missing extra gives -100.
                rssi = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI", rssi);
                AppLog.verbose(TAG, "ACTION_READ_REMOTE_RSSI was received. rssi=" + rssi);
                // Any negative value is shown as is. A positive value shows "--".
                updateRssiIcon(rssi);

            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED".equals(action)) {
                String info = intent.getStringExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED");
                // The error text goes to the log. The toast shows only the status number.
                AppLog.warn(TAG, "ACTION_ERROR_NOTIFIED: " + info);

                // Toggles are changed only when a CCCD write from a toggle click was in flight.
                // Other errors only show the toast.
                if (notifyPending) {
                    notifyPending = false;

                    // Return to the status of prior then push event.
                    views.notifyToggle.setChecked(!views.notifyToggle.isChecked());
                    views.notifyToggle.setEnabled(true);
                    views.indicateToggle.setChecked(!views.indicateToggle.isChecked());
                    views.indicateToggle.setEnabled(true);
                }

                // display error status
                int status = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.STATUS", -1);
                // Without a STATUS extra the toast shows status = -1.
                String noticeText = String.format(Locale.US, "%s status = %d", getString(R.string.err_occurred), status);
                Toast.makeText(CharacteristicControlActivity.this, noticeText, Toast.LENGTH_SHORT).show();
            }
        }
    };

/*------------------------------------------------------------------*/
/* Dialog class                                                     */
/*------------------------------------------------------------------*/
    final class AdvDataDialog {
        /**
         * A new dialog instance, with its own inflated view, is built for every tap on a history
         * row.
         */
        private View dialogView;
        private AlertDialog dialog;
        /**
         * Selects the history entry to decode.
         */
        private int slot;
        EditText dataInput;
        TextView analysisText;
        /**
         * Set by the last analyze call. OK encodes the input only when it is true.
         */
        boolean valid;

        /**
         * slot follows the same encoding as AdvInfoDialog: 0..2 for read history, 10..12 for write
         * history.
         */
        AdvDataDialog(int slot) {
            this.slot = slot;

            LayoutInflater factory = getLayoutInflater();
            // Inflated without a parent, because the AlertDialog builder supplies one through
            // setView.
            dialogView = factory.inflate(R.layout.adv_data_analysis, null);

            dataInput = (EditText) dialogView.findViewById(R.id.adv_data_input);
            analysisText = (TextView) dialogView.findViewById(R.id.adv_data_analysis);
            // Builds the dialog at once, so the selected slot is decoded before show().
            dialog = buildDialog();
        }

        private AlertDialog buildDialog() {
            // Re-analyses the typed text from the keyboard action instead of waiting for OK.
            dataInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Both Done and Next re-run the analysis; OK runs it again before it decides.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                        String advData = dataInput.getText().toString();
                        analyze(advData);

                        // Close the keyboard.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard so the analysis text is visible.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        handled = true;
                    }

                    // Returning true consumes Done and Next. Other actions keep their default
                    // handling.
                    return handled;
                }
            });

            try {
                String advData = null;

                // Slots 0..2 read readValues and 10..12 read writeValues. Any other slot leaves
                // advData null and opens an empty dialog.
                if ((slot >= 0) && (slot <= 2))
                    advData = readValues[slot];
                else if ((slot >= 10) && (slot <= 12))
                    advData = writeValues[(slot - 10)];

                if (advData != null) {
                    // advData -> adv packet for display
                    byte[] bytes = BleUtils.hexToBytes(advData);
                    // The first byte is a length prefix. Example: bytes 03 02 01 06 give dataSize
                    // 3 and packet 02 01 06. A negative or too-large size throws and is caught
                    // below.
                    int dataSize = bytes[0];
                    byte[] advPacketData = new byte[dataSize];
                    System.arraycopy(bytes, 1, advPacketData, 0, dataSize);

                    // The length prefix is stripped, so the input field holds only the packet. OK
                    // adds the prefix back.
                    advData = BleUtils.toHexString(advPacketData);

                    dataInput.setText(advData);
                    // Fills the analysis view and sets valid for a pre-filled value.
                    analyze(advData);
                }
            } catch (RuntimeException eRt) {
                // A malformed history value is logged, and the dialog opens with an empty input.
                AppLog.warnException(TAG, eRt);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CharacteristicControlActivity.this, R.style.MyAlertDialogStyle);
            builder.setView(dialogView);
            builder.setTitle(getString(R.string.rel_beacon_stack)); // title
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // dialogInput -> advData
                    analyze(dataInput.getText().toString());
                    if (valid) {
                        // At most 31 data bytes are kept. Example: 35 bytes become size 31 and a
                        // 32-byte packet starting with 0x1F.
                        final int MAX_ADV_SIZE = 31;
                        byte[] bytes = BleUtils.hexToBytes(dataInput.getText().toString());
                        int size = (bytes.length <= MAX_ADV_SIZE)? bytes.length : MAX_ADV_SIZE;
                        byte[] packet = new byte[size + 1];
                        // Adds back the length prefix that buildDialog stripped.
                        packet[0] = (byte) size; // prepend the size field.
                        System.arraycopy(bytes, 0, packet, 1, size);
                        String advData = BleUtils.toHexString(packet);

                        // Only fills the write field. The user still has to press Write to send
                        // it.
                        views.writeInput.setText(advData);
                    } else {
                        String toastMessage = getString(R.string.err_encode_adv_data_dialog);
                        Toast.makeText(CharacteristicControlActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                        // Invalid input clears the write field.
                        views.writeInput.setText(null);

                        AppLog.warn(TAG, toastMessage);
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // empty
                }
            });

            AlertDialog dialog = builder.create();
            // Back and outside touches do not dismiss the dialog. It closes only through OK or
            // CANCEL.
            dialog.setCancelable(false);

            return dialog;
        }

        /**
         * Uses one layout for both special UUIDs. Only the scan response UUID changes the title
         * view's text.
         */
        final void show() {
            // for Scan Response Data
            if (characteristicUuid.equalsIgnoreCase("a7660006-4b1e-4d6e-91c4-997ba9b6fc07")
            ) {
                TextView titleView = (TextView) dialogView.findViewById(R.id.adv_data_analysis_title);
                if (titleView != null) {
                    titleView.setText(R.string.scan_rsp_data);
                }
            }

            // launch the dialog.
            dialog.show();
        }

        /**
         * valid depends only on whether describe returns text. The parsing is left to
         * AdvDataParser.
         */
        final void analyze(String data) {
            byte[] advData = BleUtils.hexToBytes(data);
            AdvDataParser formatter = new AdvDataParser();
            String resultText = formatter.describe(getApplicationContext(), advData);

            Spanned spannedText = null;
            if (resultText != null) {
                // fromHtml with flags needs API 24. Older versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spannedText = Html.fromHtml(resultText, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spannedText = Html.fromHtml(resultText);
                }

                analysisText.setText(spannedText);

                valid = true;
            } else {
                analysisText.setText(null);

                valid = false;
            }
            analysisText.setTypeface(Typeface.MONOSPACE);
            analysisText.setTextSize(15);
            // Link colour for any URLs the parsed HTML contains.
            analysisText.setLinkTextColor(BleUtils.getColorCompat(CharacteristicControlActivity.this, R.color.colorUrlLink));

            // Add the listener to enable link click action.
            analysisText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A fresh LinkTouchMovement is created for every touch event, and its click
                    // handler opens WebViewActivity with the link.
                    LinkTouchMovement touchMovement = new LinkTouchMovement();
                    touchMovement.urlClickListener = new LinkTouchMovement.UrlClickListener() {
                        @Override
                        public void onUrlClick(TextView view, Uri url) {
                            Intent intent = new Intent(view.getContext(), WebViewActivity.class);
                            // The URL is passed as its string form under the "URL" extra.
                            intent.putExtra("URL", String.valueOf(url));
                            view.getContext().startActivity(intent);
                        }
                    };

                    // Change the text movement mothod temporary.
                    analysisText.setMovementMethod(touchMovement);
                    // Setting a movement method makes the TextView keep its text as a Spannable,
                    // which is why this cast holds. The movement method must stay in place until
                    // this call returns.
                    boolean handled = touchMovement.onTouchEvent(analysisText, (Spannable) analysisText.getText(), motionEvent);
                    // Removing the movement method after each event keeps the view from scrolling
                    // or keeping link focus between touches.
                    analysisText.setMovementMethod(null);
                    // setMovementMethod made the view focusable, so focus is turned off again
                    // here.
                    analysisText.setFocusable(false);

                    return handled;
                }
            });

            // The analysis view is shown even when the result was null and the text was cleared.
            analysisText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes a fixed-layout byte record from a history row into editable widgets, and on OK
     * encodes the widgets back into the same array as hex for the write field.
     */
    final class AdvInfoDialog {
        private View dialogView;
        private AlertDialog dialog;
        /**
         * Selects the history entry to decode, using the same 0..2 and 10..12 ranges as
         * AdvDataDialog.
         */
        private int slot;
        EditText intervalInput;
        TextView intervalMsec, txPowerText;
        private EditText loopCountInput;
        private Switch ch37Switch, ch38Switch, ch39Switch, randomDelaySwitch;
        private SeekBar txPowerSeek;
        /**
         * Set by the decode and by the seek bar listener. buildAdvInfo writes it to byte 0x05.
         */
        int txPowerLevel;
        /**
         * Holds the decoded bytes. buildAdvInfo overwrites bytes 0..5 in place, so bytes 6 onward
         * are written back as they were read.
         */
        private byte[] advInfo;
        /**
         * true only after a complete decode. show() checks it before opening.
         */
        private boolean valid;

        /**
         * The dialog is built and decoded in the constructor, so show() only checks the result.
         */
        AdvInfoDialog(int slot) {
            this.slot = slot;

            LayoutInflater factory = getLayoutInflater();
            dialogView = factory.inflate(R.layout.adv_info_analysis, null);
            dialog = buildDialog();
        }

        /**
         * Clamps the level to 0..9 before indexing. Example: -3 becomes 0 and 12 becomes 9.
         */
        String txPowerLabel(int level) {
            if (level < 0)
                level = 0;
            else if (level > 9)
                level = 9;
            // Entries 0, 5, 6 and 8 are reserved labels, matching the positions the seek bar
            // listener skips.
            String[] LABELS = { " (reserved)", "LV1(-15dbm)", "LV2(-10dbm)", "LV3( -7dbm)", "LV4( -2dbm)",
                                " (reserved)", " (reserved)", "LV7( -1dbm)", " (reserved)", "LV9(  0dbm)" };
            return LABELS[level];
        }

        /**
         * Accepts 0x0002..0xC000 inclusive. At 0.625 ms per unit that is 1.25 ms to 30720 ms
         * (49152 × 0.625).
         */
        boolean isValidInterval(int interval) {
            return ((interval >= 0x0002) && (interval <= 0xC000));
        }

        /**
         * Reads the widgets directly, so it is called only after buildDialog has found them and
         * after a decode or encode.
         */
        private void logInfo() {
            AppLog.info(TAG, "Advertising Information:");
            AppLog.info(TAG, String.format(" Adv Interval: %s", intervalInput.getText().toString()));
            AppLog.info(TAG, String.format(" Adv Random Delay: %s", randomDelaySwitch.isChecked()));
            AppLog.info(TAG, String.format(" Adv Channel 37ch: %s", ch37Switch.isChecked()));
            AppLog.info(TAG, String.format(" Adv Channel 38ch: %s", ch38Switch.isChecked()));
            AppLog.info(TAG, String.format(" Adv Channel 39ch: %s", ch39Switch.isChecked()));
            AppLog.info(TAG, String.format(" Adv TX Loop Count: %s", loopCountInput.getText().toString()));
            AppLog.info(TAG, String.format(" Adv TX Power Level: %s", txPowerLabel(txPowerLevel)));
            BleUtils.logBytes(BleUtils.LogType.INFO, TAG, " AdvInfo: ", advInfo);
        }

        private AlertDialog buildDialog() {
            intervalMsec = (TextView) dialogView.findViewById(R.id.adv_interval_msec);
            intervalInput = (EditText) dialogView.findViewById(R.id.adv_interval);
            loopCountInput = (EditText) dialogView.findViewById(R.id.adv_tx_loop_count);
            randomDelaySwitch = (Switch) dialogView.findViewById(R.id.adv_delay);
            ch37Switch = (Switch) dialogView.findViewById(R.id.adv_ch37);
            ch38Switch = (Switch) dialogView.findViewById(R.id.adv_ch38);
            ch39Switch = (Switch) dialogView.findViewById(R.id.adv_ch39);
            txPowerText = (TextView) dialogView.findViewById(R.id.tx_power_level);
            txPowerSeek = (SeekBar) dialogView.findViewById(R.id.seek_bar_tx_power_level);
            // Positions 0..9 line up with the txPowerLabel indices.
            txPowerSeek.setMax(9);
            txPowerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // skip the reserved levels.
                    if (progress == 0)
                        progress = 1;
                    else if (progress == 5)
                        progress = 4;
                    else if (progress == 6)
                        progress = 7;
                    else if (progress == 8)
                        progress = 9;

                    // Also runs when setProgress is called during the decode, so a reserved level
                    // read from the record is snapped too.
                    txPowerLevel = progress;

                    // This is the same view as txPowerText, looked up again by id.
                    TextView textView = (TextView) dialogView.findViewById(R.id.tx_power_level);
                    textView.setText(txPowerLabel(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { /* empty */ }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { /* empty */ }
            });

            try {
                String advData = null;

                // Picks the history entry by slot, as in AdvDataDialog.
                if ((slot >= 0) && (slot <= 2))
                    advData = readValues[slot];
                else if ((slot >= 10) && (slot <= 12))
                    advData = writeValues[(slot - 10)];

                if (advData != null) {
                    // A hex parse failure throws, is caught below, and leaves valid false.
                    advInfo = BleUtils.hexToBytes(advData);
                    // Fields are read up to offset 0x10. Shorter values leave valid false, and
                    // show() then refuses to open the dialog.
                    if (advInfo.length >= 0x12) {
                        // interval
                        int interval;
                        // A little-endian 16-bit value. The masks drop byte sign extension.
                        // Example: bytes 20 03 give 0x0320 = 800, shown as 500.000 ms.
                        interval  = ((advInfo[0x0000] << 0) & 0x00FF);
                        interval += ((advInfo[0x0001] << 8) & 0xFF00);
                        // One unit is 0.625 ms.
                        double intervalms = interval * 0.625;
                        intervalMsec.setText(String.format(Locale.US, "%.3f(ms)", intervalms));
                        // The "0x" form can be parsed back by Integer.decode in buildAdvInfo.
                        intervalInput.setText(String.format("0x%04X", interval));
                        // The editor listener gets this dialog and the decoded interval.
                        intervalInput.setOnEditorActionListener(new IntervalInputEditorListener(this, interval));
                        // delay
                        randomDelaySwitch.setChecked(advInfo[0x0002] != 0x00);
                        // Ch.Map
                        ch37Switch.setChecked((advInfo[0x0003] & 0x01) != 0x00);
                        // Bits 0x01, 0x02 and 0x04 of byte 0x03 are channels 37, 38 and 39.
                        // Example: 0x05 turns on 37 and 39.
                        ch38Switch.setChecked((advInfo[0x0003] & 0x02) != 0x00);
                        ch39Switch.setChecked((advInfo[0x0003] & 0x04) != 0x00);
                        // Tx.Loop
                        loopCountInput.setText(String.format(Locale.US, "%d", advInfo[0x0004]));
                        // Power
                        txPowerLevel = advInfo[0x0005];
                        // When the position changes, setProgress calls onProgressChanged, which
                        // may snap the level and rewrite txPowerLevel before the label below is
                        // set.
                        txPowerSeek.setProgress(txPowerLevel);
                        txPowerText.setText(txPowerLabel(txPowerLevel));
                        // BD_ADDR
                        TextView addressText = (TextView) dialogView.findViewById(R.id.adv_local_bd_addr);
                        // Bytes 0x06..0x0B are printed in reverse, so byte 0x0B comes first. Byte
                        // arguments to %02X print as two unsigned hex digits, so (byte) 0xA4 shows
                        // as "A4".
                        addressText.setText(String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                            advInfo[0x000B], advInfo[0x000A], advInfo[0x0009], // reverse byte notation
                                            advInfo[0x0008], advInfo[0x0007], advInfo[0x0006]
                                            ));
                        // Address Type
                        TextView addressTypeText = (TextView) dialogView.findViewById(R.id.adv_local_bd_addr_type);
                        // 0x00 means Public. Any other value shows Private.
                        String addressType = (advInfo[0x000C] == 0x00) ? "Public" : "Private";
                        addressTypeText.setText(String.format("%s", addressType));
                        // Advertise Data Number
                        TextView advDataNumText = (TextView) dialogView.findViewById(R.id.adv_num_of_adv_data);
                        advDataNumText.setText(String.format(Locale.US, "%d", advInfo[0x000D]));
                        // Based Event
                        TextView baseEvent = (TextView) dialogView.findViewById(R.id.adv_event);
                        // Bits 0x01, 0x02 and 0x04 of byte 0x10 each add a name to the text.
                        int event = advInfo[0x0010];
                        StringBuilder eventFlag = new StringBuilder();
                        if ((event & 0x01) != 0)
                            eventFlag.append("TX_IND / ");
                        if ((event & 0x02) != 0)
                            eventFlag.append("STOP_CMP / ");
                        if ((event & 0x04) != 0)
                            eventFlag.append("RX_IND / ");
                        // Removes the final " / ". Example: 0x03 builds "TX_IND / STOP_CMP / " and
                        // shows "TX_IND / STOP_CMP". 0 shows "Not Permitted".
                        baseEvent.setText((eventFlag.length() == 0)? "Not Permitted" : eventFlag.toString().substring(0, eventFlag.toString().length() - 3));

                        logInfo();
                        valid = true;
                    } else {
                        AppLog.warn(TAG, "Illegal data was passed. data: " + advData);
                        valid = false;
                    }
                }
            } catch (RuntimeException eRt) {
                // An exception leaves valid false, so show() toasts instead of opening.
                AppLog.warnException(TAG, eRt);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CharacteristicControlActivity.this, R.style.MyAlertDialogStyle);
            builder.setView(dialogView);
            builder.setTitle(getString(R.string.rel_beacon_stack)); // title
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // null means a field could not be parsed. The write field is then cleared and
                    // a toast explains why.
                    String advData = buildAdvInfo();
                    if (advData != null) {
                        views.writeInput.setText(advData);
                    } else {
                        String toastMessage = getString(R.string.err_encode_adv_info_dialog);
                        Toast.makeText(CharacteristicControlActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                        views.writeInput.setText(null);

                        AppLog.warn(TAG, toastMessage);
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // empty
                }
            });

            AlertDialog dialog = builder.create();
            // Like AdvDataDialog, it closes only through its buttons.
            dialog.setCancelable(false);

            return dialog;
        }

        /**
         * Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal. An interval outside
         * the valid range silently keeps the old bytes 0..1.
         */
        final String buildAdvInfo() {
            String advData = null;
            try {
                // extract the value.
                int interval = Integer.decode(intervalInput.getText().toString());
                if (isValidInterval(interval)) {
                    advInfo[0x0000] = (byte) (interval & 0xFF);
                    // Stores the interval low byte first, the same little-endian order the decode
                    // reads.
                    advInfo[0x0001] = (byte) (interval >> 8 & 0xFF);
                }
                advInfo[0x0002] = (byte) ((randomDelaySwitch.isChecked())? 1 : 0);
                // The three switches become bits 0x01, 0x02 and 0x04 of the channel byte.
                advInfo[0x0003] = (byte) (((ch37Switch.isChecked())? 1 : 0)
                                         |((ch38Switch.isChecked())? 2 : 0)
                                         |((ch39Switch.isChecked())? 4 : 0));
                // Byte.decode accepts only -128..127. Example: "200" throws, is caught below, and
                // buildAdvInfo returns null.
                advInfo[0x0004] = (byte) Byte.decode(loopCountInput.getText().toString());
                advInfo[0x0005] = (byte) txPowerLevel;

                // Encodes the whole array, including the bytes 6 onward that were never edited.
                advData = BleUtils.toHexString(advInfo);

                logInfo();
            } catch (RuntimeException eRt) {
                AppLog.warnException(TAG, eRt);
            }
            return advData;
        }

        final void show() {
            // A failed decode shows a toast and a log line instead of an empty dialog.
            if (valid) { // launch the dialog.
                dialog.show();
            } else {
                String toastMessage = getString(R.string.err_open_adv_info_dialog);
                Toast.makeText(CharacteristicControlActivity.this, toastMessage, Toast.LENGTH_LONG).show();

                AppLog.warn(TAG, toastMessage);
            }
        }
    }
}
