/*
 * Unit tests, run on the plain JVM without a Robolectric runner, that fix the exact text and
 * number conversions of BleUtils. They cover parsing hex input into bytes, printing bytes as hex,
 * expanding short UUIDs, checking UUID syntax, mapping RSSI to signal levels and naming
 * characteristic property bits. Each test compares fixed inputs with exact outputs, so a change in
 * spacing, case or bounds fails here.
 */
package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BleUtilsTest {
    @Test
    public void hexToBytesReadsPairsSeparatorsAndQuotedText() {
        // Commas and spaces both separate pairs, and ff comes back as the signed byte -1.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, BleUtils.hexToBytes("0a,ff 10"));
        // Text between single quotes is copied as its characters, so 'Ab' yields the bytes of A
        // and b between 01 and 02.
        assertArrayEquals(new byte[] {0x01, 'A', 'b', 0x02}, BleUtils.hexToBytes("01'Ab'02"));
        // Empty input gives an empty array, not null; null is the failure result below.
        assertArrayEquals(new byte[0], BleUtils.hexToBytes(""));
    }

    @Test
    public void hexToBytesRefusesWhatIsNotHexPairs() {
        // An odd digit count leaves no complete last pair, so the result is null.
        assertNull(BleUtils.hexToBytes("abc"));
        assertNull(BleUtils.hexToBytes("0g"));
        // A separator inside a pair splits it into two lone digits, which is refused too.
        assertNull(BleUtils.hexToBytes("0 1"));
    }

    @Test
    public void toHexStringWritesUnsignedUppercasePairs() {
        // Each byte is printed as two uppercase digits followed by a space, including the last
        // one.
        assertEquals("0A FF ", BleUtils.toHexString(new byte[] {0x0a, -1}));
        assertEquals("", BleUtils.toHexString(null));
    }

    @Test
    public void shortUuidsExpandAgainstTheBaseUuid() {
        // Four digits fill the 16-bit slot of the Bluetooth base UUID, and the result is
        // lowercased.
        assertEquals("0000abcd-0000-1000-8000-00805f9b34fb", BleUtils.normalizeUuid("ABCD"));
        // Eight digits fill the whole first group of the base UUID.
        assertEquals("1234abcd-0000-1000-8000-00805f9b34fb", BleUtils.normalizeUuid("1234ABCD"));
        // A full 128-bit UUID is only lowercased.
        assertEquals("a7660002-4b1e-4d6e-91c4-997ba9b6fc07", BleUtils.normalizeUuid("A7660002-4B1E-4D6E-91C4-997BA9B6FC07"));
        // Any other length is handed back unchanged rather than rejected.
        assertEquals("123", BleUtils.normalizeUuid("123"));
    }

    @Test
    public void onlyWellFormedUuidsAreValid() {
        assertTrue(BleUtils.isValidUuid("180d"));
        assertTrue(BleUtils.isValidUuid("A7660002-4B1E-4D6E-91C4-997BA9B6FC07"));
        // The third character is the letter O, not a zero, so it is not hex.
        assertFalse(BleUtils.isValidUuid("18O9"));
        // Five digits match none of the accepted lengths.
        assertFalse(BleUtils.isValidUuid("12345"));
        assertFalse(BleUtils.isValidUuid(null));
    }

    @Test
    public void rssiLevelsAndTheirLowerBoundsAgree() {
        // -61 is the weakest reading still at level 3, and -62 already drops to 2; -85 is still
        // level 1, and -86 falls to 0.
        assertEquals(3, BleUtils.rssiToLevel(-61));
        assertEquals(2, BleUtils.rssiToLevel(-62));
        assertEquals(1, BleUtils.rssiToLevel(-85));
        assertEquals(0, BleUtils.rssiToLevel(-86));
        // A positive reading is also mapped to level 0.
        assertEquals(0, BleUtils.rssiToLevel(5));
        // Round trip: the RSSI returned for each level from 1 to 3 must map back to that same
        // level.
        for (int level = 1; level <= 3; level++) {
            assertEquals(level, BleUtils.rssiToLevel(BleUtils.levelToRssi(level)));
        }
    }

    @Test
    public void propertiesAreNamedInOrder() {
        // 0x12 is PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10); names come in bit order, each
        // followed by a space.
        assertEquals("Read Notify ", BleUtils.describeProperties(0x12));
        assertEquals("", BleUtils.describeProperties(0));
    }
}
