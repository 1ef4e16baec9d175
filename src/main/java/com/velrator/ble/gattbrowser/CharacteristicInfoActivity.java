/*
 * Shows one Bluetooth LE device's connection state, bonding state, signal strength and its GATT
 * services with their characteristics, and opens CharacteristicControlActivity for a tapped
 * characteristic. onCreate binds BluetoothLeService and registers a local broadcast receiver. The
 * service connection releases a latch that the background connect step waits on. Status from the
 * service comes back as broadcasts that update the views and rebuild the service list. The flags
 * connected, connecting and resumed, plus the menu items captured in onPrepareOptionsMenu, are
 * shared by the receiver, the menu handlers and the lifecycle methods, and a timer polls RSSI once
 * a second between onResume and onPause.
 */
package com.velrator.ble.gattbrowser;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CharacteristicInfoActivity extends AppCompatActivity {

    /**
     * Log tag shared by every AppLog call in this activity.
     */
    static final String TAG = CharacteristicInfoActivity.class.getSimpleName();
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted here run on the UI thread where views and menu items may be touched.
     */
    Handler handler = new Handler();

    RssiViews rssiViews = new RssiViews();
    Drawable rssiIconLevel0;
    Drawable rssiIconLevel1;
    Drawable rssiIconLevel2;
    Drawable rssiIconLevel3;

    /**
     * Set in onServiceConnected and cleared on service disconnect and in onDestroy, so callers
     * that run at other times check it for null.
     */
    BluetoothLeService bleService;
    private boolean serviceBound;
    /**
     * Updated from the GATT connected and disconnected broadcasts; it gates disconnecting,
     * bonding, refreshing and the RSSI polling.
     */
    boolean connected;

    String deviceName;
    String deviceAddress;

    MenuItem disconnectMenuItem;
    MenuItem connectMenuItem;
    private MenuItem refreshMenuItem;

    /**
     * Count of one, created in onCreate and counted down only after the bound service initializes
     * successfully; connectDevice waits on it.
     */
    private CountDownLatch serviceBoundLatch;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onResume and onPause; most broadcast branches do nothing while it is false.
     */
    private boolean resumed;
    /**
     * Set from the result of CharacteristicControlActivity; when true, the next startConnection
     * skips connecting and clears it again.
     */
    private boolean connecting;

    /**
     * Runs on the AsyncTask's background thread, so the wait below does not block the UI thread.
     */
    private boolean connectDevice(String bd_addr) {
        boolean result = false;
        boolean isBind = false;

        try {
            // Waits at most three seconds for the service to be ready; a timeout or an interrupt
            // leaves isBind false and no connection is attempted.
            isBind = serviceBoundLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (isBind && bleService != null) {
            result = bleService.connect(bd_addr);
        } else {
            AppLog.warn(TAG, "connect() failed. Because BluetoothLeService is not ready.");
        }

        return result;
    }

    /**
     * Only BOND_BONDING and BOND_BONDED get their own text; every other value, BOND_NONE included,
     * reads as not bonded.
     */
    private String bondingStatusText(int bondingState) {
        String text;
        if (bondingState == BluetoothDevice.BOND_BONDING) {
            text = getString(R.string.status_bonding);
        } else if (bondingState == BluetoothDevice.BOND_BONDED) {
            text = getString(R.string.status_bonded);
        } else {
            text = getString(R.string.status_not_bonded);
        }
        return text;
    }

    /**
     * Delivers the bound BluetoothLeService. The latch is released only if initialize() succeeds,
     * so after a failed initialize connectDevice waits out its three-second timeout and gives up.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                AppLog.warn(TAG, "Unable to initialize BluetoothLeService.");
            } else {
                AppLog.info(TAG, "Connected BluetoothLeService.");
                serviceBoundLatch.countDown();

                // Shows the bond state as soon as the service is ready, before any connection
                // broadcast arrives.
                final int bondState = bleService.getBondState();
                showBondingStatus(bondState);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.warn(TAG, "Disconnected BluetoothLeService.");
            // Later code that reaches bleService checks it for null, except the disconnect,
            // bonding and refresh paths, which are reached only while connected.
            bleService = null;
        }
    };

    // Picks the antenna icon for an RSSI level; unknown levels fall back to level 0.
    private Drawable getRssiIconDrawable(int level) {
        Drawable icon;
        if (level == 1) {
            icon = rssiIconLevel1;
        } else if (level == 2) {
            icon = rssiIconLevel2;
        } else if (level == 3) {
            icon = rssiIconLevel3;
        } else {
            icon = rssiIconLevel0;
        }
        return icon;
    }

    /**
     * Paints the connection indicator view with the connected or disconnected color, using the
     * compat lookup so it works on every API level.
     */
    private void updateConnectIndicator(boolean isConnected) {
        int colorId = isConnected ? R.color.colorConnected : R.color.colorDisConnected;
        findViewById(R.id.connection_indicator)
                .setBackgroundColor(BleUtils.getColorCompat(getApplicationContext(), colorId));
    }

    /**
     * The menu items exist only after onPrepareOptionsMenu has run, so while the item is still
     * null the call re-posts itself every 500 ms until it can show it.
     */
    private void showDisconnectItem() {
        if(disconnectMenuItem != null) {
            disconnectMenuItem.setVisible(true);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDisconnectItem();
                }
            }, 500);
        }
    }

    private void showBondingStatus(final int bondingState) {
        String bondMsg = bondingStatusText(bondingState);
        TextView statusView = (TextView) findViewById(R.id.bonding_status);
        statusView.setText(bondMsg);
    }

    /**
     * Same 500 ms retry as showDisconnectItem, for the Connect item.
     */
    private void showConnectItem() {
        if(connectMenuItem != null) {
            connectMenuItem.setVisible(true);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConnectItem();
                }
            }, 500);
        }
    }

    /**
     * Shows the progress spinner item, retrying every 500 ms until the menu has been prepared.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setVisible(true);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRefreshProgress();
                }
            }, 500);
        }
    }

    /**
     * The call is made only while connected, so bleService is expected to be bound here.
     */
    private void disconnectDevice() {
        if (connected) {
            bleService.disconnect();
        }
    }

    /**
     * Called from onResume and from the Connect menu item. It does nothing while connected or
     * while the connecting flag is set, and in that case it clears the flag so the following call
     * connects again.
     */
    private void startConnection() {
        if (!connected && !connecting) {
            // Posted so the status text and service views are reset on the UI thread before the
            // background connect starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final TextView connStatusView = (TextView) findViewById(R.id.connection_status);
                    connStatusView.setText(getString(R.string.status_connecting));
                    clearServiceViews();
                }
            });

            String[] params = {deviceAddress};
            // The address travels as the String[] handed to execute, which is why doInBackground
            // casts its varargs array back to String[].
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    String address = ((String[]) objects)[0];
                    connectDevice(address);

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                }
            }.execute(params);
        } else {
            connecting = false;
        }
    }

    /**
     * Empties the service container so a new connection or refresh starts with no stale services
     * on screen.
     */
    private void clearServiceViews() {
        final LinearLayout servicesLayout = (LinearLayout) findViewById(R.id.service_container);
        servicesLayout.removeAllViews();
        new CharacteristicListAdapter(this).notifyDataSetChanged();
    }

    /**
     * Handles the service's local broadcasts. Connection broadcasts update the status views, while
     * the other branches act only while the activity is resumed.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED".equals(action)) {
                // The status extra is keyed by the action name itself; a missing extra falls back
                // to GATT_FAILURE and so counts as not connected.
                int status = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED", BluetoothGatt.GATT_FAILURE);
                connected = status == BluetoothGatt.GATT_SUCCESS;

                // Copies the flag into a final local so the posted runnable sees the value from
                // the moment this broadcast arrived.
                final boolean finalConnected = connected;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalConnected) {
                            final TextView connStatusView = (TextView) findViewById(R.id.connection_status);
                            connStatusView.setText(getString(R.string.status_connected));
                            updateConnectIndicator(true);

                            // Show disconnect menu item.
                            showDisconnectItem();

                            // Update "Connect" menu
                            if (connectMenuItem != null) {
                                connectMenuItem.setVisible(false);
                            }
                        } else {
                            final TextView connStatusView = (TextView) findViewById(R.id.connection_status);
                            connStatusView.setText(getString(R.string.status_disconnected));
                            updateConnectIndicator(false);
                            // Resets the signal display after a failed connect: the out-of-range
                            // value picks an icon through the level-0 fallback, and because
                            // Integer.MAX_VALUE is positive, the text below is always "--".
                            final int level = BleUtils.rssiToLevel(Integer.MAX_VALUE);
                            final Drawable icon = getRssiIconDrawable(level);
                            assert icon != null;
                            rssiViews.rssiIcon.setImageDrawable(icon);
                            final String rssiText = (Integer.MAX_VALUE > 0) ?
                                    "--" : String.valueOf(Integer.MAX_VALUE);
                            rssiViews.rssiText.setText(rssiText);

                            // Hide disconnect menu item.
                            if (disconnectMenuItem != null) {
                                disconnectMenuItem.setVisible(false);
                            }

                            // Update "Connect" menu
                            showConnectItem();
                        }
                    }
                });

            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A disconnect always clears the flag, so the posted runnable below always takes
                // its disconnected branch.
                connected = false;

                final boolean finalConnected = connected;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalConnected) {
                            final TextView connStatusView = (TextView) findViewById(R.id.connection_status);
                            connStatusView.setText(getString(R.string.status_connected));
                            updateConnectIndicator(true);

                            // Show disconnect menu item.
                            showDisconnectItem();

                            // Update "Connect" menu
                            if (connectMenuItem != null) {
                                connectMenuItem.setVisible(false);
                            }
                        } else {
                            final TextView connStatusView = (TextView) findViewById(R.id.connection_status);
                            connStatusView.setText(getString(R.string.status_disconnected));
                            updateConnectIndicator(false);
                            final int level = BleUtils.rssiToLevel(Integer.MAX_VALUE);
                            final Drawable icon = getRssiIconDrawable(level);
                            assert icon != null;
                            rssiViews.rssiIcon.setImageDrawable(icon);
                            final String rssiText = (Integer.MAX_VALUE > 0) ?
                                    "--" : String.valueOf(Integer.MAX_VALUE);
                            rssiViews.rssiText.setText(rssiText);

                            // Hide disconnect menu item.
                            if (disconnectMenuItem != null) {
                                disconnectMenuItem.setVisible(false);
                            }

                            // Update "Connect" menu
                            showConnectItem();
                        }
                    }
                });

                // Hides the refresh spinner so it does not stay visible after a refresh or bond
                // that was cut off by the disconnect.
                if (resumed) {
                    if (refreshMenuItem != null) {
                        refreshMenuItem.setVisible(false);
                    }
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (resumed) {

                    // Rebuilds the whole service display from the service's current list: one bold
                    // header plus one ListView per GATT service.
                    List<BluetoothGattService> gattServices = bleService.getServices();

                    // Update bonding status
                    final int bondingStatus = bleService.getBondState();
                    showBondingStatus(bondingStatus);

                    // Show services and characteristics
                    try {
                        final LinearLayout servicesLayout = (LinearLayout) findViewById(R.id.service_container);
                        servicesLayout.removeAllViews();

                        for (BluetoothGattService gattService : gattServices) {
                            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                            String serviceUuidString = gattService.getUuid().toString();
                            String aliasName = GattUuidResolver.resolve(getApplicationContext(), serviceUuidString);
                            AppLog.info(TAG, String.format("Service: %s", aliasName));
                            // This list is shared by the adapter and the click listener, so a
                            // tapped position maps straight to the characteristic added at that
                            // index.
                            final List<CharacteristicInfo> items = new ArrayList<>();

                            // Set the values of ListView
                            final CharacteristicListAdapter adapter = new CharacteristicListAdapter(CharacteristicInfoActivity.this);
                            adapter.characteristics = items;
                            final ListView listView = new ServiceListView(CharacteristicInfoActivity.this);
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    CharacteristicInfo item = items.get(position);
                                    AppLog.info(TAG, String.format("'%s' was selected.", item.name));
                                    Intent intent = new Intent(CharacteristicInfoActivity.this, CharacteristicControlActivity.class);
                                    intent.putExtra("DEVICE_NAME", deviceName);
                                    intent.putExtra("BD_ADDR", deviceAddress);
                                    // The connection state is sent as the string "true" or
                                    // "false", not as a boolean extra.
                                    intent.putExtra("CONNECTED", connected ? "true" : "false");
                                    intent.putExtra("CHAR_NAME", item.name);
                                    intent.putExtra("CHAR_UUID", item.uuid);
                                    intent.putExtra("CHAR_PROP", item.property);
                                    // Request code 1 is the one onActivityResult looks for to pick
                                    // up the child's connection state.
                                    startActivityForResult(intent, 1);
                                }
                            });

                            // Service Name Text
                            TextView serviceNameText = new TextView(CharacteristicInfoActivity.this);
                            // The header takes the service alias before the inner loop reuses
                            // aliasName for characteristic names.
                            serviceNameText.setText(aliasName);
                            serviceNameText.setTextColor(BleUtils.getColorCompat(getApplicationContext(), R.color.colorTextBlack));
                            serviceNameText.setTypeface(null, Typeface.BOLD);

                            servicesLayout.addView(serviceNameText);
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                String charUuidString = gattCharacteristic.getUuid().toString();
                                aliasName =
                                        GattUuidResolver.resolve(getApplicationContext(), charUuidString);
                                AppLog.info(TAG, String.format("  characteristic: %s", aliasName));

                                // Property
                                int properties = gattCharacteristic.getProperties();
                                // Properties are logged as two hex digits plus their decoded
                                // names; for example, a value of 18 prints as "(0x12)".
                                AppLog.info(TAG, String.format(Locale.US, "  Properties: (0x%02x) %s",
                                        properties, BleUtils.describeProperties(properties)));

                                // Value
                                byte[] value = gattCharacteristic.getValue();
                                BleUtils.logInfoBytes(TAG, "  value: ", value);

                                // Add the item for the characteristic
                                items.add(new CharacteristicInfo(aliasName, charUuidString, properties));
                            }

                            servicesLayout.addView(listView);
                            // The adapter was attached while the list was still empty, so it is
                            // told to redraw once all characteristics have been added.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (RuntimeException e) {
                        AppLog.warn(TAG, e.getMessage());
                    }

                    // Update refreshing progress view
                    if (refreshMenuItem != null) {
                        // Service discovery ends a refresh, so the spinner shown by the Refresh
                        // menu item is hidden here.
                        refreshMenuItem.setVisible(false);
                    }
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_BOND_STATE_CHANGED".equals(action)) {
                // A missing bond-state extra is read as BOND_NONE, which shows as not bonded.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                showBondingStatus(bondState);

                if (resumed) {
                    AppLog.info(TAG, "Updated bonding status. status = " + bondingStatusText(bondState));
                    // Once bonding ends in either bonded or none, the spinner shown by Create Bond
                    // is hidden and the device cache is refreshed.
                    if (bondState != BluetoothDevice.BOND_BONDING) {
                        // Update refreshing progress view
                        if (refreshMenuItem != null) {
                            refreshMenuItem.setVisible(false);
                        }

                        if (bleService != null) {
                            bleService.refreshDeviceCache();
                        }
                    }
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI".equals(action)) {
                if (resumed) {
                    // A missing extra reads as -100.
                    int rssi = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI", -100);
                    AppLog.verbose(TAG, "ACTION_READ_REMOTE_RSSI was received. rssi=" + rssi);
                    final int level = BleUtils.rssiToLevel(rssi);
                    final Drawable icon = getRssiIconDrawable(level);
                    assert icon != null;
                    rssiViews.rssiIcon.setImageDrawable(icon);
                    // Any positive reading is shown as "--"; zero and negative values show as
                    // numbers, for example "-67".
                    final String rssiText = rssi > 0 ? "--" : String.valueOf(rssi);
                    rssiViews.rssiText.setText(rssiText);
                }
            } else if ("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED".equals(action)) {
                if (resumed) {
                    String errContent = intent.getStringExtra("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED");
                    AppLog.warn(TAG, "ACTION_ERROR_NOTIFIED: " + errContent);
                    // The status defaults to -1 when the broadcast carries no code, and the toast
                    // shows that number.
                    int errorCode = intent.getIntExtra("com.velrator.ble.gattbrowser.BluetoothLeService.STATUS", -1);

                    String errMsg = String.format(Locale.US, "%s status = %d", getString(R.string.err_occurred), errorCode);
                    Toast.makeText(CharacteristicInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Created in onResume and cancelled in onPause, so it exists only while the activity is in the
     * foreground.
     */
    private Timer rssiTimer;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Android delivers this before onResume, so when the control screen reports it
                    // was not connected, the connecting flag makes the coming onResume skip one
                    // connect attempt.
                    connecting = !data.getBooleanExtra("CONNECTED", false);
                }
                break;
        }
    }

    /**
     * Every exit reports RESULT_OK to the caller with an empty data intent.
     */
    @Override
    public void finish()
    {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rc = false;

        // Only the key-down event of Back is consumed. It disconnects and finishes without calling
        // super, and the key-up and all other keys go through the normal dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            disconnectDevice();
            finish();
            rc = true;
        } else {
            rc = super.dispatchKeyEvent(event);
        }

        return rc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_characteristic_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A layout without the fab is treated as fatal: the activity finishes and skips the rest
        // of its setup.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
            });
        } else {
            AppLog.error(TAG, "Couldn't find R.id.fab.");
            finish();
            return;
        }

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // RSSI
        rssiViews.rssiText = (TextView) findViewById(R.id.device_rssi);
        rssiViews.rssiIcon = (ImageView) findViewById(R.id.rssi_indicator);
        rssiIconLevel0 = getDrawable(R.drawable.antenna_lv0);
        rssiIconLevel1 = getDrawable(R.drawable.antenna_lv1);
        rssiIconLevel2 = getDrawable(R.drawable.antenna_lv2);
        rssiIconLevel3 = getDrawable(R.drawable.antenna_lv3);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Must exist before bindService below, because onServiceConnected counts it down.
        serviceBoundLatch = new CountDownLatch(1);
        final Intent intent = getIntent();
        deviceAddress = intent.getStringExtra("BD_ADDR");
        if (deviceAddress == null) {
            AppLog.error(TAG, "Couldn't get the target device's BD_ADDR.");
            finish();
        }

        // A missing name falls back to "(no name)", which is also what gets forwarded to the
        // control screen.
        deviceName = intent.getStringExtra("NAME");
        if (deviceName == null) {
            deviceName = "(no name)";
        }

        boolean registered = false;
        Intent gattServiceIntent = new Intent(
                this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The receiver is registered
        // only when the bind call succeeds.
        boolean serviceOK = bindService(gattServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        if (serviceOK) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CLOSED");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_BOND_STATE_CHANGED");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI");
            filter.addAction("com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED");
            broadcastManager.registerReceiver(gattReceiver, filter);
            // Recorded so onDestroy unbinds only when the bind succeeded.
            serviceBound = true;
            registered = true;
        } else {
            AppLog.error(TAG, "Failed bindService for BluetoothLeService.");
        }

        // Failing to bind makes this screen useless, so it finishes; the same error is logged in
        // both places.
        if (!registered) {
            AppLog.error(TAG, "Failed bindService for BluetoothLeService.");
            finish();
        }

        // Update the device information layout.
        TextView deviceNameText = (TextView) findViewById(R.id.device_name);

        deviceNameText.setText(deviceName);

        TextView deviceBdaddrText = (TextView) findViewById(R.id.device_bdaddr);
        deviceBdaddrText.setText(deviceAddress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_characteristic_info, menu);
        return true;
    }

    /**
     * Runs after super.onDestroy, and unregisters the receiver regardless of whether registration
     * happened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The GATT connection is closed before the service is unbound. Unbinding happens whenever
        // the bind succeeded.
        if (bleService != null) {
            bleService.close();
        }
        broadcastManager.unregisterReceiver(gattReceiver);
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        bleService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case except Home falls through to super.onOptionsItemSelected after its action.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_disconnect:
                // disconnect
                disconnectDevice();
                break;

            case R.id.action_connect:
                // connect
                startConnection();
                break;

            case R.id.action_create_bond:
                // Create Bonding
                if (connected) {
                    if (bleService.getBondState() == BluetoothDevice.BOND_NONE) {
                        showRefreshProgress();
                        bleService.createBond();
                    } else {
                        final String errMsg = getString(R.string.err_already_bonded);
                        Toast.makeText(CharacteristicInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final String errMsg = getString(R.string.err_not_connected);
                    Toast.makeText(CharacteristicInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_ble_setting:
                // Move to Setting of BLE
                Intent blesettings = new Intent();
                blesettings.setAction( Settings.ACTION_BLUETOOTH_SETTINGS );
                startActivity(blesettings);
                break;

            case R.id.action_refresh:
                // Refresh the cache of the connecting device
                if (connected) {
                    // Show progress and clear the existing services
                    showRefreshProgress();
                    clearServiceViews();
                    boolean cacheOK = bleService.refreshDeviceCache();
                    if (cacheOK) {
                        // A successful cache refresh with no GATT object is treated as an illegal
                        // state and thrown rather than ignored.
                        if (bleService.gatt == null) {
                            throw new IllegalStateException();
                        }
                        bleService.gatt.discoverServices();
                    }
                } else {
                    final String errMsg = getString(R.string.err_not_connected);
                    Toast.makeText(CharacteristicInfoActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the resumed flag makes the receiver ignore RSSI, error and discovery broadcasts
     * while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        // Stops the polling started in onResume; the field is set to null so the next onResume
        // creates a new timer.
        rssiTimer.cancel();
        rssiTimer = null;
    }

    /**
     * Captures the menu items each time the menu is prepared; the retrying show methods wait for
     * this to happen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Keep references to the MenuItems
        refreshMenuItem = menu.findItem(R.id.refreshing_progress_circle);
        assert refreshMenuItem != null;
        // Gives the spinner item a progress layout as its action view, so making it visible shows
        // a spinning indicator.
        MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);

        disconnectMenuItem = menu.findItem(R.id.action_disconnect);
        assert disconnectMenuItem != null;

        connectMenuItem = menu.findItem(R.id.action_connect);
        assert connectMenuItem != null;

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        // Connects on every resume unless already connected or the connecting flag says to skip
        // once.
        startConnection();

        rssiTimer = new Timer();
        // Polls RSSI every 1000 ms, starting after a first 1000 ms delay. The timer thread only
        // posts to the handler, so connected and bleService are read on the UI thread, and the
        // reading comes back as an RSSI broadcast.
        rssiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (bleService != null) {
                                bleService.readRemoteRssi();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);

        // Refreshes the bond text on resume when the service is already bound, for example when
        // returning from the control screen.
        if (bleService != null) {
            showBondingStatus(bleService.getBondState());
        }
    }

    /**
     * Holds the RSSI text and icon views, looked up once in onCreate and updated by the receiver.
     */
    private static final class RssiViews {

        TextView rssiText;
        ImageView rssiIcon;
    }
}
