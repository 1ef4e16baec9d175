/*
 * Scans for nearby BLE devices, shows them in a list and opens CharacteristicInfoActivity for the
 * device the user connects to. Startup runs as a chain: onCreate calls checkLocationPermission,
 * which leads (through onRequestPermissionsResult when needed) to initBluetooth, then (through
 * onActivityResult when Bluetooth must be enabled) to startScan and setScanning(true).
 * scanCallback adds new devices in a background task, or updates the RSSI and advertisement data
 * of known ones and raises listDirty/sortDirty. A timer started in onResume checks those flags
 * every second and refreshes the adapter. A scan ends after LE_SCAN_PERIOD, from the menu, on
 * connect, in onPause unless onUserLeaveHint came first, or in onDestroy.
 */
package com.velrator.ble.gattbrowser;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BLE デバイス選択画面
 * <p>
 * <code>AppCompatActivity</code> を継承しています。
 */
public class DeviceInfoActivity extends AppCompatActivity {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    static final String TAG = DeviceInfoActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult tells the Bluetooth-enable result
     * apart from the return of the characteristic screen by these values.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SELECT_BLE_DEVICE = 2;

    /**
     * Shares the value 1 with REQUEST_ENABLE_BT without conflict, because permission results
     * arrive in onRequestPermissionsResult, not in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * BLE LE Scan timeout.
     */
    private static final long LE_SCAN_PERIOD = 30 * 1000;

    /**
     * Null before onCreate builds it and after onDestroy, which is why the scan callback and its
     * background tasks check it for null before use.
     */
    DeviceListAdapter deviceAdapter;

    /**
     * True from setScanning(true) until stopScan runs; stopScan checks it, so a second stop (for
     * example the timed one after a manual stop) does nothing.
     */
    private boolean scanning;

    /**
     * Set in initBluetooth; startScan needs it to get bluetoothLeScanner, which setScanning(true)
     * and stopScan then use.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Captured in onPrepareOptionsMenu, so they stay null until the menu has been prepared;
     * showScanMenuItems and stopScan allow for that.
     */
    private MenuItem scanningProgressItem;
    private MenuItem stopScanItem;

    /**
     * The same instance is passed to startScan and stopScan, so the scanner can match the stop
     * request to the running scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            DeviceInfo _device = null;

            final BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();

            int rssi = result.getRssi();
            String bdaddr = device.getAddress();
            String name = device.getName();
            // A device without a name, or whose name is the text "null", gets a placeholder so the
            // lookup and the list always have a non-null name.
            if(name == null || name.equals("null")) {
                name = "<No name>";
            }

            if(deviceAdapter!=null){

                // Known devices are matched on both name and address; a null result means this
                // result starts a new list entry.
                _device = deviceAdapter.findDevice(name, bdaddr);

                if(_device == null) {

                    // 未登録のデバイスは新規追加する
                    _device = new DeviceInfo(name, bdaddr, rssi);
                    DeviceListAdapter.logDevice("*", false, _device);

                    // The raw record is kept so a later result for the same device can be compared
                    // byte by byte with it.
                    _device.scanRecord = scanRecord;

                    // Parse advertisement data
                    if(scanRecord != null) {
                        // A parse failure is only logged; the device is still added, just without
                        // parsed advertisement data.
                        try {

                            byte[] advData = scanRecord.getBytes();
                            AdvDataParser advFormatter = new AdvDataParser();
                            _device.advData = advFormatter.describe(getApplicationContext(), advData);

                        } catch (RuntimeException e) {
                            AppLog.warnException(TAG, e);
                        }
                    }

                    // Copied to a final local so the anonymous task below can capture it.
                    final DeviceInfo finalDevice = _device;
                    // addDevice runs on a background thread, and its return value tells
                    // onPostExecute (on the UI thread) whether notifyDataSetChanged is needed.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {

                            boolean needsUpdate = false;

                            // Checked again because onDestroy may clear the adapter between the
                            // callback and the background run.
                            if(deviceAdapter!=null){
                                needsUpdate = deviceAdapter.addDevice(finalDevice);
                            }

                            return needsUpdate;
                        }
                        @Override
                        protected void onPostExecute(Boolean needsUpdate) {

                            if(needsUpdate && deviceAdapter!=null){
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }.execute();

                }else{

                    final DeviceInfo existingDevice = deviceAdapter.findDevice(name, bdaddr);
                    // A missed second lookup is only logged and the result is dropped.
                    if(existingDevice!=null) {

                        DeviceListAdapter.logDevice(" ", true, existingDevice);

                        // RSSIが強くなれば画面表示更新
                        int previousRssi = existingDevice.rssi;
                        // The new RSSI is always stored, but only a stronger signal below marks
                        // the list for refresh.
                        existingDevice.rssi = rssi;

                        boolean needsUpdate = false;
                        // Compares magnitudes of the negative dBm values: previous -80 and new -60
                        // give 80 - 60 = 20 > 0, so the signal got stronger and a refresh and
                        // re-sort are requested; -60 then -80 gives -20 and only the stored value
                        // changes.
                        if(Math.abs(previousRssi) - Math.abs(rssi) > 0){
                            needsUpdate = true;
                            // Read by the timer in onResume, which then calls updateDisplay before
                            // refreshing.
                            sortDirty = true;
                        }

                        // AdvDataの変化があったとき、画面表示更新
                        if(scanRecord!=null && existingDevice.scanRecord!=null){

                            byte[] previousAdvData = existingDevice.scanRecord.getBytes();
                            byte[] newAdvData = scanRecord.getBytes();

                            // Arrays.equals compares contents, so a new ScanRecord object with
                            // identical bytes does not trigger a refresh.
                            if(!Arrays.equals(previousAdvData, newAdvData)){

                                existingDevice.scanRecord = scanRecord;
                                existingDevice.advDataVisible = true;
                                byte[] advData = scanRecord.getBytes();
                                AdvDataParser advFormatter = new AdvDataParser();
                                // The parsed text for a changed advertisement goes into
                                // cachedAdvData, and advDataVisible is set so the entry shows it.
                                existingDevice.cachedAdvData = advFormatter.describe(getApplicationContext(), advData);

                                needsUpdate = true;
                                AppLog.debug(TAG, "New advertisement data has arrived. bdaddr:" + existingDevice.bdaddr);
                                BleUtils.logBytes(BleUtils.LogType.DEBUG, TAG, "old: ", previousAdvData);
                                BleUtils.logBytes(BleUtils.LogType.DEBUG, TAG, "new: ", newAdvData);
                            }
                        }

                        if(needsUpdate){
                            // The list is not refreshed here; the timer in onResume sees listDirty
                            // within about a second and refreshes it, grouping many scan results
                            // into one redraw.
                            listDirty = true;
                        }

                    }else{
                        AppLog.warn(TAG, String.format("Couldn't find the DeviceInfo. name:%s, bdaddr:%s", name, bdaddr));
                    }
                }

            }
        }

    };

    /**
     * Radio-button positions of the sort and filter dialogs; they keep the last choice because
     * each dialog is built once and reused.
     */
    int sortIndex;
    private AlertDialog sortDialog;
    int filterIndex;
    private AlertDialog filterDialog;
    private AlertDialog registerUuidDialog;
    private AlertDialog versionInfoDialog;

    /**
     * Created with the activity on the main thread; it carries the timed scan stop and the
     * menu-item retries, and removeCallbacksAndMessages(null) clears both kinds at once.
     */
    private Handler handler = new Handler();

    /**
     * Periodic refresh timer created in onResume and cancelled in onPause or onDestroy.
     */
    private Timer scanTimer;

    /**
     * Set by the scan callback and consumed and cleared by the timer task in onResume.
     */
    boolean sortDirty;
    boolean listDirty;

    /**
     * Set in onUserLeaveHint; while true, onPause keeps the scan and timer running and onResume
     * does not start a second timer.
     */
    private boolean userLeaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Without the button or the list view the screen cannot work, so the activity finishes and
        // no scan is started.
        if(fab==null) {
            AppLog.error(TAG, "Couldn't find R.id.fab.");
            finish();
        }else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            ListView listView = (ListView) findViewById(R.id.list_view);
            if (listView == null) {
                AppLog.error(TAG, "Couldn't find R.id.listView.");
                finish();
            } else {

                deviceAdapter = new DeviceListAdapter(this);
                // Connecting stops the scan first, then opens the characteristic screen with the
                // device's address and name; its result returns to onActivityResult as
                // REQUEST_SELECT_BLE_DEVICE.
                deviceAdapter.itemClickListener = new DeviceListAdapter.ItemClickListener() {
                    @Override
                    public void onConnectClick(int position){
                        setScanning(false);
                        DeviceInfo device = deviceAdapter.getDevice(position);
                        AppLog.info(TAG, String.format("%s (%s) was selected.", device.bdaddr,device.name));
                        final Intent intent = new Intent(DeviceInfoActivity.this, CharacteristicInfoActivity.class);
                        intent.putExtra("BD_ADDR", device.bdaddr);
                        intent.putExtra("NAME", device.name);
                        startActivityForResult(intent, REQUEST_SELECT_BLE_DEVICE);
                    }
                };

                // The empty view is shown in place of the list whenever the adapter has no items.
                listView.setEmptyView(findViewById(R.id.empty_view));
                listView.setAdapter(deviceAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Toggle item visibility and refresh the adapter.
                        DeviceInfo device = deviceAdapter.getDevice(position);
                        // A row tap flips the device between HIDDEN and VISIBLE and redraws the
                        // list; it does not connect.
                        if(device.state == DeviceInfo.DataState.HIDDEN)
                            device.state = DeviceInfo.DataState.VISIBLE;
                        else
                            device.state = DeviceInfo.DataState.HIDDEN;

                        ScanRecord adv = device.scanRecord;
                        AppLog.info(TAG, String.valueOf(adv));
                        deviceAdapter.notifyDataSetChanged();
                        return;
                    }
                });

                // Starts the permission, Bluetooth and scan chain.
                checkLocationPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the coarse-location request is handled; other request codes are ignored.
        switch(requestCode){
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and closes the screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initBluetooth();
                }else{
                    AppLog.warn(TAG, "The user has decided not to turn Location Permission on.");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ENABLE_BT){
            // Bluetooth was turned on, so scanning can start; a refusal closes the screen because
            // nothing can be scanned.
            if(resultCode == Activity.RESULT_OK) {
                startScan();
            }else{
                AppLog.warn(TAG, "The user has decided not to turn Bluetooth on.");
                finish();
            }
        }else if(requestCode == REQUEST_SELECT_BLE_DEVICE){
            if(resultCode == Activity.RESULT_OK){
                // Coming back with RESULT_OK runs the whole chain again, which restarts scanning
                // and clears the list; any other result only logs, so scanning stays stopped.
                checkLocationPermission();

            }else {
                AppLog.warn(TAG, "Unknown result code was received from CharacteristicInfoActivity.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the user is only returning from leaving the app, the timer kept by onPause is still
        // running, so no new one is made.
        if(!userLeaving) {
            final int initialDelay = 1000;
            scanTimer = new Timer();
            // Runs on the timer's own thread every 1000 ms, starting 1000 ms after onResume.
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if(listDirty){
                        // Cleared before the refresh is started, so results that arrive during the
                        // refresh raise the flag again and are picked up on the next tick.
                        listDirty = false;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                // The re-sort runs in the background only when an RSSI got
                                // stronger; notifyDataSetChanged in onPostExecute then redraws on
                                // the UI thread.
                                if(sortDirty){
                                    sortDirty = false;
                                    if(deviceAdapter!=null) {
                                        deviceAdapter.updateDisplay();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if (deviceAdapter != null) {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    }
                }
            }, initialDelay, initialDelay);
        }
        // Reset each resume, so one leave hint affects only the next pause/resume pair.
        userLeaving = false;
    }

    @Override
    public void onUserLeaveHint(){
        // Called when the user leaves with an action such as Home, before onPause, so onPause can
        // tell that case from other pauses.
        userLeaving = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!userLeaving) {
            // On an ordinary pause the scan, its pending stop and the refresh timer all end;
            // onResume will make a new timer.
            setScanning(false);
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * With enable true, restarts a scan from an empty list and schedules its stop; with enable
     * false, cancels all pending handler work and stops any running scan.
     */
    private void setScanning(boolean enable){
        if(enable){
            // A running scan is stopped and its pending stop removed first, so only one timed stop
            // is ever queued.
            if(scanning) {
                stopScan();
                handler.removeCallbacksAndMessages(null);
            }

            // Ends the scan after LE_SCAN_PERIOD, 30 * 1000 = 30000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, LE_SCAN_PERIOD);

            // Every scan starts from an empty device list.
            deviceAdapter.allDevices.clear();
            deviceAdapter.needsRefresh = true;
            deviceAdapter.notifyDataSetChanged();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            scanning = true;
            showScanMenuItems();
            // A null filter list means results for every advertising device are delivered.
            bluetoothLeScanner.startScan(null, settings, scanCallback);
            AppLog.info(TAG, "Start scanning LE Device.");

        }else {
            handler.removeCallbacksAndMessages(null);
            stopScan();
        }
    }

    /**
     * Shows the progress and stop items, retrying every 500 ms until onPrepareOptionsMenu has
     * captured them.
     */
    private void showScanMenuItems(){
        if(scanningProgressItem != null){
            scanningProgressItem.setVisible(true);
            stopScanItem.setVisible(true);
        }else{
            // The retry goes through the handler, so setScanning(false) also removes a pending
            // retry.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showScanMenuItems();
                }
            }, 500);
        }
    }

    private void stopScan(){
        if(scanning){
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
            // The menu may not have been prepared yet, in which case there are no items to hide.
            if(scanningProgressItem != null) {
                scanningProgressItem.setVisible(false);
                stopScanItem.setVisible(false);
            }
            AppLog.info(TAG, "Stop scanning LE Device.");

            // Logs each visible device once the scan ends.
            for(DeviceInfo device : deviceAdapter.visibleDevices){
                DeviceListAdapter.logDevice("", false, device);
            }
        }
    }

    private void startScan(){
        // The scanner is fetched again on each start from the adapter set in initBluetooth.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        setScanning(true);
    }

    private void initBluetooth(){
        // Without BLE support there is nothing to scan, so the screen closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // When Bluetooth is off the user is asked to enable it, and scanning starts from
        // onActivityResult on success.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }else{
            startScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_device_info, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After onUserLeaveHint, onPause kept the scan, its pending stop and the timer; they end
        // here.
        setScanning(false);
        if(scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Clearing the adapter lets scan callbacks and background tasks that are still pending see
        // null and skip their work.
        deviceAdapter.itemClickListener = null;
        deviceAdapter = null;
    }

    private void checkLocationPermission(){

        // Runtime permission checks exist only from API 23 (M); on older versions the permission
        // is granted at install and Bluetooth setup starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean requestedPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED;

            if(requestedPermission){
                // The answer arrives in onRequestPermissionsResult with this request code.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }else {
                initBluetooth();
            }
        }else{
            initBluetooth();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu is prepared and keeps references to the items that
        // showScanMenuItems and stopScan toggle.
        scanningProgressItem = menu.findItem(R.id.scanning_progress_circle);
        assert(scanningProgressItem != null);
        // The progress item shows a progress layout as its action view.
        MenuItemCompat.setActionView(scanningProgressItem, R.layout.action_view_progress);
        stopScanItem = menu.findItem(R.id.action_stop_scanning);
        assert(stopScanItem != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_ble_setting:
                Intent intent = new Intent();
                // Opens the system Bluetooth settings screen.
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                break;

            case R.id.action_scan:
                // The items are shown first; the permission chain then restarts the scan, which
                // clears the list.
                showScanMenuItems();
                checkLocationPermission();
                break;

            case R.id.action_stop_scanning:
                setScanning(false);
                break;

            case R.id.action_sort:
                // The sort dialog is built on first use and reused, so it keeps the last
                // selection.
                if(sortDialog == null) {

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
                    adapter.add(getString(R.string.sort_by_unspecified));
                    adapter.add(getString(R.string.sort_by_rssi_des));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    dialogBuilder.setTitle(getString(R.string.sort_by));
                    // Tapping an option only records the position; it is applied when OK is
                    // pressed.
                    dialogBuilder.setSingleChoiceItems(adapter, sortIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sortIndex = which;
                        }
                    });
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int sortMode;
                            // Position 0 maps to UNSORTED and 1 to BY_RSSI; any other value falls
                            // back to UNSORTED.
                            switch (sortIndex) {
                                case 0:
                                    sortMode = DeviceListAdapter.SortMode.UNSORTED;
                                    break;

                                case 1:
                                    sortMode = DeviceListAdapter.SortMode.BY_RSSI;
                                    break;

                                default:
                                    sortMode = DeviceListAdapter.SortMode.UNSORTED;
                                    break;
                            }

                            deviceAdapter.sortMode = sortMode;

                            // Request reordering list view item.

                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    boolean needsUpdate = false;
                                    // sortByRssi is called whichever mode was chosen, and its
                                    // result decides whether the list is redrawn.
                                    needsUpdate = deviceAdapter.sortByRssi();

                                    return needsUpdate;
                                }
                                @Override
                                protected void onPostExecute(Boolean needsUpdate) {

                                    if(needsUpdate){
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            }.execute();
                        }
                    });
                    AlertDialog dialog = dialogBuilder.create();
                    // Not cancelable, so back or an outside tap does not close it; only OK does.
                    dialog.setCancelable(false);
                    sortDialog = dialog;
                }

                sortDialog.show();
                break;

            case R.id.action_filter:
                if(filterDialog == null) {

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
                    adapter.add(getString(R.string.filter_unspecified));
                    adapter.add(getString(R.string.filter_rssi_range3));
                    adapter.add(getString(R.string.filter_rssi_range2));
                    adapter.add(getString(R.string.filter_rssi_range1));
                    adapter.add(getString(R.string.filter_bdaddr_velrator));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setTitle(getString(R.string.filter));
                    builder.setSingleChoiceItems(adapter, filterIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            filterIndex = which;
                        }
                    });

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int filterMode;
                            // Positions 0 to 4 follow the order in which the options were added
                            // above; any other value falls back to NONE.
                            switch (filterIndex) {
                                case 0:
                                    filterMode = DeviceListAdapter.FilterMode.NONE;
                                    break;

                                case 1:
                                    filterMode = DeviceListAdapter.FilterMode.RSSI_LV3;
                                    break;

                                case 2:
                                    filterMode = DeviceListAdapter.FilterMode.RSSI_LV2;
                                    break;

                                case 3:
                                    filterMode = DeviceListAdapter.FilterMode.RSSI_LV1;
                                    break;

                                case 4:
                                    filterMode = DeviceListAdapter.FilterMode.OTHER_VENDOR;
                                    break;

                                default:
                                    filterMode = DeviceListAdapter.FilterMode.NONE;
                                    break;
                            }

                            deviceAdapter.filterMode = filterMode;

                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    boolean needsUpdate = false;
                                    // The filter runs in the background and the list is redrawn on
                                    // the UI thread only when applyFilter reports a change.
                                    needsUpdate = deviceAdapter.applyFilter();

                                    return needsUpdate;
                                }
                                @Override
                                protected void onPostExecute(Boolean needsUpdate) {
                                    if(needsUpdate){
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            }.execute();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    filterDialog = dialog;
                }
                filterDialog.show();
                break;

            // Register UUID Name Hash Table
            case R.id.action_register_uuid_name:
                // Built once; the same input fields are reused, so text typed earlier is still
                // there when the dialog opens again.
                if(registerUuidDialog == null){

                    View customView = getLayoutInflater().inflate(R.layout.uuid_name, null);
                    final EditText editUuid = (EditText)customView.findViewById(R.id.uuid_name_input_uuid);
                    final EditText editName = (EditText)customView.findViewById(R.id.uuid_name_input_name);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setView(customView);
                    builder.setTitle(getString(R.string.register_uuid_name));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String input = editUuid.getText().toString();
                            // Only valid input is stored, under its normalized form, so the same
                            // UUID typed in different forms maps to one key.
                            if(BleUtils.isValidUuid(input)){

                                String uuid = BleUtils.normalizeUuid(input);
                                String uuidName = editName.getText().toString();
                                // An empty name becomes null, and putString with a null value
                                // removes the key from SharedPreferences, so clearing the name
                                // deletes the entry.
                                if(uuidName.length() <= 0){
                                    uuidName = null;
                                }

                                PrefsStore uuidNameStore = new PrefsStore(getApplicationContext(), PrefsStore.PrefsFile.UUID_NAME);
                                if(uuid == null){
                                    // A valid UUID that cannot be normalized throws here, inside
                                    // the click handler.
                                    throw new IllegalArgumentException();
                                }
                                SharedPreferences.Editor editor = uuidNameStore.prefs.edit();
                                editor.putString(uuid, uuidName);
                                // apply writes the change to disk asynchronously and does not
                                // report failure.
                                editor.apply();

                                AppLog.info(TAG, "Register UUID-name table.");
                                AppLog.info(TAG, " uuid: " + uuid);
                                AppLog.info(TAG, " name: " + uuidName);

                            }else{
                                AppLog.debug(TAG, String.format("Illegal UUID was passed. input:%s", input));
                                Toast.makeText(DeviceInfoActivity.this, getString(R.string.err_uuid_is_invalid), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Because the dialog is not cancelable, this button and OK are the
                            // only ways to close it.
                            dialogInterface.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    registerUuidDialog = dialog;
                }
                registerUuidDialog.show();
                break;

            // Version
            case R.id.action_version_info:
                // Built once and cached, with the version read when it is first built.
                if(versionInfoDialog == null){
                    View customView = getLayoutInflater().inflate(R.layout.version_info, null);

                    TextView version = (TextView) customView.findViewById(R.id.version_info_ver);
                    version.setText(String.format("Version: %s", BleUtils.getAppVersion(getApplicationContext())));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setView(customView);
                    builder.setTitle(getString(R.string.version_info));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });

                    versionInfoDialog = builder.create();
                }
                versionInfoDialog.show();
                break;

        } // end of switch
        // Every item, handled here or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

}
