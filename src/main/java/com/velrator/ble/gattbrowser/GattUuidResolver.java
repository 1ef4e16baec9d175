package com.velrator.ble.gattbrowser;

import android.content.Context;

/**
 * Names of GATT UUIDs, as registered with the "Register UUID name" dialog of DeviceInfoActivity
 * in the UUID_NAME PrefsStore.
 */
final class GattUuidResolver
{
    static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Looks the UUID up under its normalized form. A UUID with no registered name comes back
     * unchanged.
     */
    static String resolve(Context context, String uuid)
    {
        PrefsStore uuidNameStore = new PrefsStore(context, PrefsStore.PrefsFile.UUID_NAME);
        return uuidNameStore.prefs.getString(BleUtils.normalizeUuid(uuid), uuid);
    }
}
