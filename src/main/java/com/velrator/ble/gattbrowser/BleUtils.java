/*
 * Static helpers that format characteristic property bits and byte arrays for display or logging,
 * parse user-entered hex, map RSSI to a 0–3 signal level and back, and expand short UUIDs to the
 * full 128-bit form. logBytes and logInfoBytes route through logAtLevel, which maps LogType
 * constants onto AppLog, so the AppLog level still decides what is written. levelToRssi returns
 * the lower bound of each band that rssiToLevel assigns, so filtering by level and choosing signal
 * icons agree.
 */
package com.velrator.ble.gattbrowser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BleUtils 
{
    private static final String TAG = BleUtils.class.getSimpleName();

    /**
     * On API 23 and later this goes through ContextCompat; older versions use the
     * Resources.getColor overload that takes no theme.
     */
    static int getColorCompat(Context context, int id)
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
                ContextCompat.getColor(context, id) : context.getResources().getColor(id);}

    /**
     * Appends a label with a trailing space for each set property bit, in a fixed order, so
     * PROPERTY_READ | PROPERTY_NOTIFY yields "Read Notify " and zero yields an empty string.
     */
    static String describeProperties(int properties)
    {
        StringBuilder builder = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
        {
            builder.append("Broadcast ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
        {
            builder.append("Read ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
        {
            builder.append("Write Without Response ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
        {
            builder.append("Write ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
        {
            builder.append("Notify ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
        {
            builder.append("Indicate ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
        {
            builder.append("Signed Write ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
        {
            builder.append("Extended Properties ");
        }
        return builder.toString();
    }

    /**
     * Reads versionName for this package; if the lookup fails, the exception is logged as a
     * warning and the initial default is returned.
     */
    static String getAppVersion(Context context)
    {
        PackageManager manager = context.getPackageManager();
        String appVer = "";
        try
        {
            PackageInfo appInfo = manager.getPackageInfo(context.getPackageName(), 0);
            appVer = appInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AppLog.warnException(TAG, e);
        }
        return appVer;
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space, so {0x0A, (byte)0xFF} gives "0A
     * FF ". Null or empty input gives an empty string.
     */
    static String toHexString(byte[] bytes)
    {
        String str = "";
        int count = 0;

        if ((bytes != null) && (bytes.length != 0))
        {
            StringBuilder builder = new StringBuilder(bytes.length);

            for (byte n : bytes)
            {
                builder.append(String.format("%02X ", n));
                if (++count >= (Integer.MAX_VALUE))
                {
                    builder.append("\n");
                    count = 0;
                }
            }
            str = builder.toString();
        }
        return str;
    }

    /**
     * Maps a LogType constant to the matching AppLog call; any other value logs nothing.
     */
    private static void logAtLevel(int level, String tag, String msg)
    {
        if (level == LogType.ERROR)
        {
            AppLog.error(tag, msg);
        }
        else if (level == LogType.WARN)
        {
            AppLog.warn(tag, msg);
        }
        else if (level == LogType.INFO)
        {
            AppLog.info(tag, msg);
        }
        else if (level == LogType.DEBUG)
        {
            AppLog.debug(tag, msg);
        }
        else if (level == LogType.VERBOSE)
        {
            AppLog.verbose(tag, msg);
        }
    }

    /**
     * Writes the bytes as hex, sixteen per log line, each line starting with the prefix, so 20
     * bytes produce one line of 16 and one of 4. Null or empty input logs the prefix followed by
     * (no data).
     */
    static void logBytes(int level, String tag, String prefix, byte[] bytes)
    {
        if ((bytes != null) && (bytes.length > 0))
        {
            StringBuilder builder = new StringBuilder(bytes.length);
            int count = 0;

            for (byte n : bytes)
            {
                builder.append(String.format("%02X ", n));
                // The counter reaches 16 after the sixteenth byte, which flushes the line and
                // starts the next one empty.
                if ((++count) > 15)
                {
                    logAtLevel(level, tag, prefix + " " + builder.toString());
                    builder.delete(0, builder.length());
                    count = 0;
                }
            }
            if (builder.length() > 0)
            {
                logAtLevel(level, tag, prefix + " " + builder.toString());
            }
        }
        else
        {
            logAtLevel(level, tag, prefix + " (no data)");
        }
    }

    static void logInfoBytes(String tag, String prefix, byte[] bytes)
    {
        logBytes(LogType.INFO, tag, prefix, bytes);
    }

    /**
     * Parses pairs of hex digits, skipping spaces and commas, and copies text inside single or
     * double quotes as raw characters. "0A 1b" yields {0x0A, 0x1B}, and "'ab'" yields the
     * character codes of a and b. Invalid digits or a trailing lone digit raise a RuntimeException
     * that is caught, so the method returns null.
     */
    static byte[] hexToBytes(String hex)
    {
        if (hex == null)
        {
            throw new IllegalArgumentException();
        }

        byte[] bytes = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            boolean flag = false;

            for (int i = 0; i < hex.length(); i += 2)
            {
                if ((hex.charAt(i) == '\'') || (hex.charAt(i) == '"'))
                {
                    // A quote takes up one character, so the index is stepped back by one to make
                    // the loop's += 2 advance by one.
                    --i;
                    if (flag == false)
                    {
                        flag = true;
                    }
                    else
                    {
                        flag = false;
                    }
                }
                else
                {
                    if (flag == true)
                    {
                        // Inside quotes the character is written as one byte (its low eight bits),
                        // and the index advances by one character.
                        byteArrayOutputStream.write(hex.charAt(i));
                        --i;
                    }
                    else
                    {
                        if ((hex.charAt(i) != ' ') && (hex.charAt(i) != ','))
                        {
                            byteArrayOutputStream.write((byte) (
                                    Integer.parseInt(hex.substring(i, i + 1), 16) * 16
                                    + Integer.parseInt(hex.substring(i + 1, i + 2), 16)));
                        }
                        else
                        {
                            --i;
                        }
                    }
                }
            }
            bytes = byteArrayOutputStream.toByteArray();
        }
        catch (RuntimeException e)
        {
        }
        return bytes;
    }

    /**
     * Bands overlap at their edges and the first match wins: -61 gives 3, -73 gives 2, -85 gives
     * 1, and anything below -85 or above 0 gives 0.
     */
    static int rssiToLevel(int rssi)
    {
        int level = 0;

        if ((-61 <= rssi) && (rssi <= 0))
        {
            level = 3;
        }
        else if ((-73 <= rssi) && (rssi <= -61))
        {
            level = 2;
        }
        else if ((-85 <= rssi) && (rssi <= -73))
        {
            level = 1;
        }
        return level;
    }

    /**
     * Level codes for logBytes, with the same numbers as AppLog.LogLevel but kept as plain ints.
     */
    static final class LogType
    {
        public static final int ERROR = 1;
        public static final int WARN = 2;
        public static final int INFO = 3;
        public static final int DEBUG = 4;
        public static final int VERBOSE = 5;
        protected LogType()
        {
        }
    }

    /**
     * Expands 4-digit and 8-digit short UUIDs into the Bluetooth base UUID and lowercases
     * 36-character ones, so "180D" becomes 0000180d-0000-1000-8000-00805f9b34fb. Strings of any
     * other length, and null, are returned as given.
     */
    static String normalizeUuid(String uuid)
    {
        String value = uuid;
        if (uuid == null)
        {
            value = null;
        }
        else if (uuid.length() == 4)
        {
            value = String.format("0000%s-0000-1000-8000-00805f9b34fb", uuid.toLowerCase());
        }
        else if (uuid.length() == 8)
        {
            value = String.format("%s-0000-1000-8000-00805f9b34fb", uuid.toLowerCase());
        }
        else if (uuid.length() == 36)
        {
            value = uuid.toLowerCase();
        }
        return value;
    }

    /**
     * Returns the minimum RSSI of each level band used by rssiToLevel; level 0, and any value
     * outside 0–3, gives Integer.MAX_VALUE.
     */
    static int levelToRssi(int level)
    {
        int rssi = Integer.MAX_VALUE;

        switch (level)
        {
        case 0:
            rssi = Integer.MAX_VALUE;
            break;
        case 1:
            rssi = -85;
            break;
        case 2:
            rssi = -73;
            break;
        case 3:
            rssi = -61;
            break;
        }
        return rssi;
    }

    /**
     * Normalizes first, so 4- and 8-digit short forms are accepted, then requires the full
     * 8-4-4-4-12 hex layout; the anchors make find match the whole string.
     */
    static boolean isValidUuid(String uuid)
    {
        boolean valid = false;
        if (uuid == null)
        {
            valid = false;
        }
        else
        {
            uuid = normalizeUuid(uuid);

            String pattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
            Pattern patt = Pattern.compile(pattern);
            Matcher m = patt.matcher(uuid);
            if (m.find())
            {
                valid = true;
            }
            else
            {
                valid = false;
            }
        }
        return valid;
    }
}
