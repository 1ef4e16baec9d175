/*
 * Holds one scanned device's name, address, signal strength and advertising text, with its
 * identity set by name and address only. Because rssi, state and the advertising fields are left
 * out of equals and hashCode, a list's contains check treats a re-scan of the same device at a new
 * RSSI as already present.
 */
package com.velrator.ble.gattbrowser;

import android.bluetooth.le.ScanRecord;

import java.util.Locale;

final class DeviceInfo
{
    String name;
    String bdaddr;
    int rssi;
    /**
     * DataState value that starts as HIDDEN; the list adapter shows the advertising text only when
     * it is not HIDDEN.
     */
    int state;
    String advData;
    /**
     * Copied back into advData whenever the row is drawn in the HIDDEN state.
     */
    String cachedAdvData;
    boolean advDataVisible;
    ScanRecord scanRecord;

    DeviceInfo(String name, String bdaddr, int rssi)
    {
        this.name = name;
        this.bdaddr = bdaddr;
        this.rssi = rssi;
        this.state = DataState.HIDDEN;
    }

    static final class DataState
    {
        public static final int HIDDEN = 1;
        public static final int VISIBLE = 2;
        protected DataState()
        {
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        DeviceInfo other = (DeviceInfo) obj;
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        if (bdaddr == null)
        {
            if (other.bdaddr != null)
            {
                return false;
            }
        }
        else if (!bdaddr.equals(other.bdaddr))
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((bdaddr == null) ? 0 : bdaddr.hashCode());
        return result;
    }

    @Override
    public final String toString()
    {
        return String.format(Locale.US, "DeviceInfo [name=%s, bdaddr=%s, rssi=%d]", name, bdaddr, rssi);
    }
}
