/*
 * Robolectric tests of DeviceListAdapter on its own, with devices added by hand instead of from a
 * scan. They check what counts as the same device, which devices the RSSI and vendor filters keep
 * or later let in, that RSSI sorting happens only when selected and keeps ties in order, and what
 * findDevice matches. names() reads allDevices, the list that filtering and sorting rearrange.
 */
package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    private final DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (DeviceInfo device : adapter.allDevices) {
            names.add(device.name);
        }
        return names;
    }

    @Test
    public void aDeviceSeenAgainIsNotAddedTwice() {
        // addDevice returns true when the device was added.
        assertTrue(adapter.addDevice(new DeviceInfo("a", "74:90:50:00:00:01", -50)));
        // Same name and address: treated as the listed device even with a new RSSI, so it is not
        // added and false comes back.
        assertFalse(adapter.addDevice(new DeviceInfo("a", "74:90:50:00:00:01", -40)));
        // A different name at the same address counts as another device.
        assertTrue(adapter.addDevice(new DeviceInfo("b", "74:90:50:00:00:01", -40)));
        assertEquals(2, adapter.allDevices.size());
    }

    @Test
    public void anRssiFilterKeepsTheLevelAndStronger() {
        adapter.addDevice(new DeviceInfo("near", "00:00:00:00:00:01", -61));
        adapter.addDevice(new DeviceInfo("far", "00:00:00:00:00:02", -62));
        adapter.filterMode = DeviceListAdapter.FilterMode.RSSI_LV3;
        // applyFilter returns true when it filtered; -61 is level 3 and stays, -62 is level 2 and
        // goes.
        assertTrue(adapter.applyFilter());
        assertEquals(List.of("near"), names());
        // Once the filter is set, a device below it is refused as soon as it is added.
        assertFalse(adapter.addDevice(new DeviceInfo("farther", "00:00:00:00:00:03", -90)));
    }

    @Test
    public void theVendorFilterKeepsItsAddressesAndDevicesWithNone() {
        adapter.addDevice(new DeviceInfo("ours", "74:90:50:00:00:01", -70));
        adapter.addDevice(new DeviceInfo("other", "11:22:33:44:55:66", -70));
        adapter.addDevice(new DeviceInfo("unknown", null, -70));
        // The vendor filter keeps 74:90:50 addresses and devices with no address.
        adapter.filterMode = DeviceListAdapter.FilterMode.OTHER_VENDOR;
        assertTrue(adapter.applyFilter());
        assertEquals(List.of("ours", "unknown"), names());
    }

    @Test
    public void sortingByRssiIsStrongestFirstAndKeepsTiesInOrder() {
        adapter.addDevice(new DeviceInfo("a", "00:00:00:00:00:01", -80));
        adapter.addDevice(new DeviceInfo("b", "00:00:00:00:00:02", -50));
        adapter.addDevice(new DeviceInfo("c", "00:00:00:00:00:03", -80));
        // sortByRssi does nothing and returns false until sortMode is BY_RSSI.
        assertFalse(adapter.sortByRssi());
        adapter.sortMode = DeviceListAdapter.SortMode.BY_RSSI;
        assertTrue(adapter.sortByRssi());
        // b at -50 comes first; a and c tie at -80 and keep the order they were added in.
        assertEquals(List.of("b", "a", "c"), names());
    }

    @Test
    public void findDeviceNeedsNameAndAddress() {
        DeviceInfo device = new DeviceInfo("a", "00:00:00:00:00:01", -80);
        adapter.addDevice(device);
        assertEquals(device, adapter.findDevice("a", "00:00:00:00:00:01"));
        assertEquals(null, adapter.findDevice("a", "00:00:00:00:00:02"));
        // A null name never matches, even when the address is listed.
        assertEquals(null, adapter.findDevice(null, "00:00:00:00:00:01"));
    }
}
