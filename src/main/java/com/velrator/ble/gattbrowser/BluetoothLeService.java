/*
 * Wraps one Bluetooth Low Energy GATT connection in a bound service and turns every GATT callback
 * into an in-process local broadcast. A client binds through LocalBinder, calls initialize to
 * obtain the adapter, then connect with an address. The connection callback starts service
 * discovery, after which reads, writes and notification enabling go through methods that return
 * OperationResult codes. Their answers arrive later in gattCallback and are rebroadcast under the
 * ACTION_ constants with EXTRA_ keys. The adapter, device and gatt fields are shared by all
 * methods; close releases the handle, and unbinding calls close.
 */
package com.velrator.ble.gattbrowser;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Clients depend on call order: initialize sets the adapter that connect and every request method
 * check, and connect sets the device that bonding methods need.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_CLOSED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_GATT_CLOSED";
    public static final String ACTION_ERROR_NOTIFIED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ERROR_NOTIFIED";
    public static final String ACTION_READ_VALUE = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_VALUE";
    public static final String ACTION_WRITE_RSP = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_RSP";
    public static final String ACTION_CHAR_NOTIFICATION = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_CHAR_NOTIFICATION";
    public static final String ACTION_READ_DESCRIPTOR = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_DESCRIPTOR";
    public static final String ACTION_WRITE_DESCRIPTOR = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_WRITE_DESCRIPTOR";
    public static final String ACTION_READ_REMOTE_RSSI = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_READ_REMOTE_RSSI";
    public static final String ACTION_ATT_MTU_EXCHANGED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_ATT_MTU_EXCHANGED";
    public static final String ACTION_BOND_STATE_CHANGED = "com.velrator.ble.gattbrowser.BluetoothLeService.ACTION_BOND_STATE_CHANGED";
    /**
     * Some broadcasts carry their payload under the action name itself instead of these keys: the
     * connect status, RSSI and MTU, and for ACTION_ERROR_NOTIFIED the action that failed, with the
     * GATT status under EXTRA_STATUS.
     */
    public static final String EXTRA_STATUS = "com.velrator.ble.gattbrowser.BluetoothLeService.STATUS";
    public static final String EXTRA_VALUE = "com.velrator.ble.gattbrowser.BluetoothLeService.VALUE";
    public static final String EXTRA_UUID = "com.velrator.ble.gattbrowser.BluetoothLeService.UUID";
    public static final String EXTRA_PERMISSIONS = "com.velrator.ble.gattbrowser.BluetoothLeService.PERMISSIONS";

    // Characteristics that may not be read, written or subscribed to through this service.
    private static final Set<String> restrictedUuids = new HashSet<String>() {{
        // Entries are lowercase because each lookup lowercases the characteristic UUID string
        // before checking membership, so a UUID that prints in upper case still matches.
        add("00002a4a-0000-1000-8000-00805f9b34fb");
        add("00002a4b-0000-1000-8000-00805f9b34fb");
        add("00002a4c-0000-1000-8000-00805f9b34fb");
        add("00002a4d-0000-1000-8000-00805f9b34fb");
    }};
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    /**
     * Set by connect from connectGatt, adopted from the connection callback only if still null,
     * and set back to null by close; every request method treats null as not connected.
     */
    BluetoothGatt gatt;
    private String deviceAddress;
    private LocalBroadcastManager localBroadcastManager;
    private boolean connecting;
    private BondStateReceiver bondStateReceiver;

    /**
     * Requires onCreate to have set localBroadcastManager first; broadcasts stay inside this app's
     * process.
     */
    private void sendLocalBroadcast(Intent intent) {
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Clears the cached GATT database through the hidden BluetoothGatt#refresh() method.
    private static boolean refreshGattCache(BluetoothGatt gatt) {
        try {
            // If the method doesn't exist, getMethod throws NoSuchMethodException; it and any
            // failure from invoke are caught below, so the caller just gets false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean ret = (boolean) refresh.invoke(gatt);
                AppLog.debug(TAG, "Invoked BluetoothGatt#refresh(). ret = " + ret);
                return ret;
            }
        } catch (Exception e) {
            AppLog.warn(TAG, "An exception occurred while refreshing device");
        }

        return false;
    }

    /**
     * SUCCESS only means the Android stack accepted the request; the peer's answer arrives later
     * as a broadcast from gattCallback. NOT_PERMITTED is returned only when the characteristic's
     * UUID is in restrictedUuids.
     */
    public static final class OperationResult {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int NOT_PERMITTED = 3;

        protected OperationResult() {
        }
    }

    /**
     * Checks run in order: missing adapter or gatt handle, null argument, restricted UUID, then
     * the stack call. For example, a characteristic whose UUID is in restrictedUuids returns
     * NOT_PERMITTED before gatt is touched, and a RuntimeException from the stack becomes FAILURE.
     */
    public final int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        int result;

        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            result = OperationResult.FAILURE;
        } else {
            if (characteristic == null) {
                AppLog.warn(TAG, "characteristic isn't indicated.");
                result = OperationResult.FAILURE;
            } else {
                boolean ret;

                try {
                    String charUuidString = characteristic.getUuid().toString().toLowerCase();
                    if (restrictedUuids.contains(charUuidString)) {
                        AppLog.warn(TAG, "The UUID can't be accessed. uuid:" + characteristic.getUuid().toString());
                        return OperationResult.NOT_PERMITTED;
                    }
                    // The value is delivered asynchronously by onCharacteristicRead as
                    // ACTION_READ_VALUE, or as ACTION_ERROR_NOTIFIED on a non-success status.
                    ret = gatt.readCharacteristic(characteristic);
                } catch (RuntimeException e) {
                    AppLog.error(TAG, e);
                    ret = false;
                }

                result = ret ? OperationResult.SUCCESS : OperationResult.FAILURE;
            }
        }

        return result;
    }

    /**
     * Access is decided by the owning characteristic's UUID, not the descriptor's own UUID. If the
     * descriptor has no characteristic, the resulting NullPointerException is a RuntimeException,
     * so it is caught and reported as FAILURE.
     */
    public final int readDescriptor(BluetoothGattDescriptor descriptor) {
        int result;

        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            result = OperationResult.FAILURE;
        } else {
            if (descriptor == null) {
                AppLog.warn(TAG, "descriptor isn't indicated.");
                result = OperationResult.FAILURE;
            } else {
                boolean ret;

                try {
                    String charUuidString = descriptor.getCharacteristic().getUuid().toString().toLowerCase();
                    if (restrictedUuids.contains(charUuidString)) {
                        AppLog.warn(TAG, "The UUID can't be accessed. uuid:" + descriptor.getCharacteristic().getUuid().toString());
                        return OperationResult.NOT_PERMITTED;
                    }
                    ret = gatt.readDescriptor(descriptor);
                } catch (RuntimeException e) {
                    AppLog.error(TAG, e);
                    ret = false;
                }

                result = ret ? OperationResult.SUCCESS : OperationResult.FAILURE;
            }
        }

        return result;
    }

    /**
     * Each handler turns one stack event into one local broadcast. A success sends the matching
     * action with its data, and a failure sends ACTION_ERROR_NOTIFIED naming the operation that
     * failed.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AppLog.info(TAG, " Connected to the GATT server.");

                Intent intent = new Intent(ACTION_GATT_CONNECTED);
                // The GATT status is stored under the action name, not EXTRA_STATUS, so receivers
                // must read it with that key.
                intent.putExtra(ACTION_GATT_CONNECTED, status);
                sendLocalBroadcast(intent);

                // connect normally stores the handle already; this only fills the field when it is
                // empty, so an existing handle is not overwritten.
                if (BluetoothLeService.this.gatt == null) {
                    BluetoothLeService.this.gatt = gatt;
                }

                // Discovery starts on every connection. Its result comes through
                // onServicesDiscovered, and the boolean here is only logged, so a refused start
                // yields no broadcast.
                boolean ret = BluetoothLeService.this.gatt.discoverServices();
                AppLog.info(TAG, "Attempting to start service discovery. ret = " + ret);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                AppLog.info(TAG, "Disconnected from the GATT server.");
                // The handle is not closed here; a client that wants to release it must call
                // close, which also sends ACTION_GATT_CLOSED.
                broadcastAction(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Receivers of this action can then call getServices, which returns the discovered
                // list from the handle.
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
                AppLog.info(TAG, "onServicesDiscovered received: " + status);
            } else {
                AppLog.warn(TAG, "onServicesDiscovered received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_GATT_SERVICES_DISCOVERED);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_READ_VALUE);
                byte[] data = characteristic.getValue();
                // A null or empty value is replaced by an empty array, so receivers always find a
                // non-null byte array under EXTRA_VALUE.
                if (data != null && data.length > 0) {
                    intent.putExtra(EXTRA_VALUE, data);
                } else {
                    intent.putExtra(EXTRA_VALUE, new byte[0]);
                }
                intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onCharacteristicRead received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_READ_VALUE);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_WRITE_RSP);
                // The value sent back is whatever the characteristic object holds after the write,
                // not a value read from the peer.
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    intent.putExtra(EXTRA_VALUE, data);
                } else {
                    intent.putExtra(EXTRA_VALUE, new byte[0]);
                }
                intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onCharacteristicWrite received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_WRITE_RSP);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(BluetoothLeService.ACTION_CHAR_NOTIFICATION);
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(BluetoothLeService.EXTRA_VALUE, data);
            } else {
                intent.putExtra(BluetoothLeService.EXTRA_VALUE, new byte[0]);
            }

            intent.putExtra(BluetoothLeService.EXTRA_UUID, characteristic.getUuid().toString());
            sendLocalBroadcast(intent);
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_READ_DESCRIPTOR);
                byte[] data = descriptor.getValue();
                if (data != null && data.length > 0) {
                    intent.putExtra(EXTRA_VALUE, data);
                } else {
                    intent.putExtra(EXTRA_VALUE, new byte[0]);
                }
                // Descriptor permissions are sent as the int bit mask from getPermissions,
                // alongside the value and UUID.
                intent.putExtra(EXTRA_PERMISSIONS, descriptor.getPermissions());
                intent.putExtra(EXTRA_UUID, descriptor.getUuid().toString());
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onDescriptorRead received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_READ_DESCRIPTOR);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_WRITE_DESCRIPTOR);
                byte[] data = descriptor.getValue();
                if (data != null && data.length > 0) {
                    intent.putExtra(EXTRA_VALUE, data);
                } else {
                    intent.putExtra(EXTRA_VALUE, new byte[0]);
                }
                intent.putExtra(EXTRA_PERMISSIONS, descriptor.getPermissions());
                intent.putExtra(EXTRA_UUID, descriptor.getUuid().toString());
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onDescriptorWrite received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_WRITE_DESCRIPTOR);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_READ_REMOTE_RSSI);
                // The RSSI is sent under the key ACTION_READ_REMOTE_RSSI, not EXTRA_VALUE.
                intent.putExtra(ACTION_READ_REMOTE_RSSI, rssi);
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onDescriptorRead received: " + status);
                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_READ_REMOTE_RSSI);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }

        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Locale.US keeps the logged numbers in plain ASCII digits regardless of the
                // device locale.
                AppLog.info(TAG, String.format(Locale.US, "onMtuChanged received: %d, mtu: %d", status, mtu));

                Intent intent = new Intent(ACTION_ATT_MTU_EXCHANGED);
                // The negotiated MTU is sent under the key ACTION_ATT_MTU_EXCHANGED.
                intent.putExtra(ACTION_ATT_MTU_EXCHANGED, mtu);
                sendLocalBroadcast(intent);
            } else {
                AppLog.warn(TAG, "onMtuChanged received: " + status);

                Intent intent = new Intent(ACTION_ERROR_NOTIFIED);
                intent.putExtra(ACTION_ERROR_NOTIFIED, ACTION_ATT_MTU_EXCHANGED);
                intent.putExtra(EXTRA_STATUS, status);
                sendLocalBroadcast(intent);
            }
        }
    };

    /**
     * Sends an intent with only an action and no extras, for events whose meaning is fully carried
     * by the action.
     */
    private void broadcastAction(final String action) {
        Intent intent = new Intent(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when the system has no Bluetooth manager or adapter; in that case every later
     * method sees a null adapter and returns FAILURE, false or does nothing.
     */
    public final boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            AppLog.error(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            AppLog.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as connectGatt has been called; the actual connection is reported later
     * by ACTION_GATT_CONNECTED. The address must be a valid Bluetooth address string, since
     * getRemoteDevice throws IllegalArgumentException otherwise.
     */
    public final boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized or unspecified address.");
            return false;
        }

        connecting = false;
        deviceAddress = address;
        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            AppLog.warn(TAG, "Device not found. Unable to connect.");
            return false;
        }
        AppLog.info(TAG, "Trying to create a new connection.");
        // A handle kept from an earlier connection is released before it is replaced.
        if (gatt != null) {
            // Closing first avoids keeping two client registrations with the stack for the same
            // service instance.
            gatt.close();
        }
        // The connectGatt overload taking a transport exists only from API 23, so older releases
        // use the three-argument form. autoConnect is false in both, which asks for a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, gattCallback);
        } else {
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        return true;
    }

    /**
     * The caller must set the new value on the characteristic before calling; this method only
     * asks the stack to send it, and the outcome arrives via onCharacteristicWrite.
     */
    public final int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        int result;

        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            result = OperationResult.FAILURE;
        } else {
            if (characteristic == null) {
                AppLog.warn(TAG, "characteristic isn't indicated.");
                result = OperationResult.FAILURE;
            } else {
                boolean ret;

                try {
                    String charUuidString = characteristic.getUuid().toString().toLowerCase();
                    if (restrictedUuids.contains(charUuidString)) {
                        AppLog.warn(TAG, "The UUID can't be accessed. uuid:" + characteristic.getUuid().toString());
                        return OperationResult.NOT_PERMITTED;
                    }
                    ret = gatt.writeCharacteristic(characteristic);
                } catch (RuntimeException e) {
                    AppLog.error(TAG, e);
                    ret = false;
                }

                result = ret ? OperationResult.SUCCESS : OperationResult.FAILURE;
            }
        }

        return result;
    }

    /**
     * As with characteristics, the descriptor must already hold the value to send; writing the
     * client configuration descriptor this way is how a peer is told to start notifying.
     */
    public final int writeDescriptor(BluetoothGattDescriptor descriptor) {
        int result;

        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            result = OperationResult.FAILURE;
        } else {
            if (descriptor == null) {
                AppLog.warn(TAG, "descriptor isn't indicated.");
                result = OperationResult.FAILURE;
            } else {
                boolean ret;

                try {
                    String charUuidString = descriptor.getCharacteristic().getUuid().toString().toLowerCase();
                    if (restrictedUuids.contains(charUuidString)) {
                        AppLog.warn(TAG, "The UUID can't be accessed. uuid:" + descriptor.getCharacteristic().getUuid().toString());
                        return OperationResult.NOT_PERMITTED;
                    }
                    ret = gatt.writeDescriptor(descriptor);
                } catch (RuntimeException e) {
                    AppLog.error(TAG, e);
                    ret = false;
                }

                result = ret ? OperationResult.SUCCESS : OperationResult.FAILURE;
            }
        }

        return result;
    }

    /**
     * Unlike the request methods, this throws IllegalStateException instead of returning a failure
     * when no handle exists, so callers must connect first.
     */
    public final boolean refreshDeviceCache() {
        if (gatt != null) {
            return refreshGattCache(gatt);
        }

        throw new IllegalStateException();
    }

    /**
     * Always enables and never disables notifications; the same restriction and error rules as
     * readCharacteristic apply.
     */
    public final int setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        int result;

        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            result = OperationResult.FAILURE;
        } else {
            if (characteristic == null) {
                AppLog.warn(TAG, "characteristic isn't indicated.");
                result = OperationResult.FAILURE;
            } else {
                boolean ret;

                try {
                    String charUuidString = characteristic.getUuid().toString().toLowerCase();
                    if (restrictedUuids.contains(charUuidString)) {
                        AppLog.warn(TAG, "The UUID can't be accessed. uuid:" + characteristic.getUuid().toString());
                        return OperationResult.NOT_PERMITTED;
                    }
                    // This only registers locally for notifications from the stack; the peer sends
                    // them only after its client configuration descriptor is written through
                    // writeDescriptor.
                    ret = gatt.setCharacteristicNotification(characteristic, true);
                } catch (RuntimeException e) {
                    AppLog.error(TAG, e);
                    ret = false;
                }

                result = ret ? OperationResult.SUCCESS : OperationResult.FAILURE;
            }
        }

        return result;
    }

    /**
     * Gives an in-process client a direct reference to this service so it can call the public
     * methods without any IPC.
     */
    final class LocalBinder extends Binder {
        LocalBinder() {
        }

        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Disconnection is asynchronous and ends in ACTION_GATT_DISCONNECTED; the handle is kept, so
     * close must still be called to release it.
     */
    public final void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
            return;
        }
        gatt.disconnect();
    }

    /**
     * After this, gatt is null and request methods return FAILURE until connect runs again.
     * ACTION_GATT_CLOSED is sent only when a handle existed. If close throws, the field keeps its
     * value and no broadcast is sent.
     */
    public final void close() {
        if (gatt != null) {
            try {
                gatt.close();
                gatt = null;
                AppLog.info(TAG, "Closed GATT server.");
                broadcastAction(ACTION_GATT_CLOSED);
            } catch (RuntimeException e) {
                AppLog.error(TAG, "RuntimeException happened.", e);
            }
        }
    }

    /**
     * Returns a new empty list before any connection; with a handle, the list is only filled after
     * discovery has succeeded.
     */
    public final List<BluetoothGattService> getServices() {
        return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
    }

    /**
     * Reports BOND_NONE when connect has not yet chosen a device, so a missing device looks the
     * same as an unbonded one.
     */
    public final int getBondState() {
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    /**
     * The public createBond method exists from API 19; earlier releases reach the same method by
     * reflection. True only means bonding started, and progress arrives through BondStateReceiver.
     * It throws IllegalStateException when connect never set a device.
     */
    public final boolean createBond() {
        if (device != null) {
            boolean ret = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ret = device.createBond();
            } else {
                try {
                    Method createBond = device.getClass().getMethod("createBond");
                    Object result = createBond.invoke(device);
                    // A null return from invoke leaves ret false rather than failing on unboxing.
                    if (result != null) {
                        ret = (boolean) result;
                    }
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    AppLog.error(TAG, e);
                }
            }
            return ret;
        }

        throw new IllegalStateException();
    }

    /**
     * Returns false when not initialized or not connected; the value itself arrives later as
     * ACTION_READ_REMOTE_RSSI.
     */
    public final boolean readRemoteRssi() {
        if (bluetoothAdapter == null || gatt == null) {
            AppLog.warn(TAG, "BluetoothAdapter isn't initialized");
        } else {
            return gatt.readRemoteRssi();
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.info(TAG, "onBind: " + intent);
        // Every bind gets the same LocalBinder instance, which is created when the service object
        // is constructed.
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        // Must run before any broadcast, because sendLocalBroadcast and broadcastAction use this
        // manager without a null check.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        bondStateReceiver = new BondStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered with the system rather than locally, so bond changes for any device arrive
        // here; the device is forwarded so receivers can filter.
        this.registerReceiver(bondStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.unregisterReceiver(bondStateReceiver);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.info(TAG, "onUnbind: " + intent);
        // The connection is released when all clients unbind. Returning false means onRebind is
        // not called for later binds.
        close();
        return false;
    }

    private final class BondStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Missing extras fall back to BOND_NONE for the new state and to -1 for the
                // previous state.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                Intent intentOut = new Intent();
                intentOut.setAction(ACTION_BOND_STATE_CHANGED);
                intentOut.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState);
                intentOut.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1));
                // The cast picks the Parcelable overload of putExtra for the generic return of
                // getParcelableExtra.
                intentOut.putExtra(BluetoothDevice.EXTRA_DEVICE, (Parcelable) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                sendLocalBroadcast(intentOut);
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                // Pairing requests are only logged, not forwarded to local receivers.
                AppLog.debug(TAG, "ACTION_PARING_REQUEST was received.");
            }
        }
    }

}
