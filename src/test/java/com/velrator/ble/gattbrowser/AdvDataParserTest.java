/*
 * Robolectric tests that turn hex advertising packets into bytes with BleUtils.hexToBytes, pass
 * them to AdvDataParser.describe, and search the returned text for expected lines. They cover
 * plain AD structures, an iBeacon, three Eddystone frame kinds, short or unknown fields, truncated
 * packets and null input.
 */
package com.velrator.ble.gattbrowser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvDataParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String describe(String hex) {
        return new AdvDataParser().describe(context, BleUtils.hexToBytes(hex));
    }

    /**
     * Each line must appear followed by "<br>". contains() does not check the order of the lines.
     */
    private static void assertShows(String description, String... lines) {
        for (String line : lines) {
            assertTrue(description, description.contains(line + "<br>"));
        }
    }

    @Test
    public void listsEachStructureOfAPlainPacket() {
        // commit() writes the Heart Rate name before describe looks up 0000180d.
        new PrefsStore(context, PrefsStore.PrefsFile.UUID_NAME).prefs.edit()
                .putString("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate").commit();
        // F4 as a signed byte gives -12 dBm. The 32-bit UUID bytes 34 12 CD AB are read
        // little-endian as abcd1234. "A<B" must come back escaped as A&lt;B.
        String description = describe("020106 020af4 0409413c42 03085a5a 050300180d18 05053412cdab "
                + "110700112233445566778899aabbccddeeff 05160f1864ff 05ff4c000102 0000");
        assertShows(description,
                "Raw data:<br>02 01 06 02 0A F4 04 09 41 3C 42 03 08 5A 5A 05 03 00 18 0D 18 05 05 34 12 CD AB "
                        + "11 07 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF 05 16 0F 18 64 FF 05 FF 4C 00 01 02 ",
                "Complete Local Name: A&lt;B",
                "Short Local Name: ZZ",
                "Advertising Flags: 0x06",
                "TX Power Level: -12 dBm",
                "1800", "Heart Rate",
                "abcd1234",
                "ffeeddcc-bbaa-9988-7766-554433221100",
                "0000180f-0000-1000-8000-00805f9b34fb: 64 FF ",
                "004C: 01 02 ");
    }

    @Test
    public void readsAnIBeacon() {
        // The last byte C5 is read signed as -59 dBm.
        String description = describe("020106 1aff4c000215 e2c56db5dffb48d2b060d0f5a71096e0 0001 00ff c5");
        assertShows(description,
                "Proximity UUID: e2c56db5-dffb-48d2-b060-d0f5a71096e0",
                "Major: 0x0001",
                "Minor: 0x00ff",
                "Measured Power: -59 dBm");
    }

    @Test
    public void readsEddystoneUidTlmAndEidFrames() {
        assertShows(describe("0303aafe 1716aafe00e7 00112233445566778899 aabbccddeeff 0000"),
                "Calibrated Tx power: -25 dBm ",
                "10-byte Namespace ID: 00 11 22 33 44 55 66 77 88 99 ",
                "6-byte Instance ID: AA BB CC DD EE FF ");
        // The TLM fields are big-endian: 0B B8 gives 3000, 19 00 gives 6400, 00000100 gives 256
        // and 0000000A gives 10.
        assertShows(describe("0303aafe 1116aafe2000 0bb8 1900 00000100 0000000a"),
                "Voltage: 3000", "Temperature: 6400", "Advertising PDU count: 256", "Time since power-on or reboot: 10");
        assertShows(describe("0303aafe 0d16aafe30f0 0102030405060708"),
                "8-byte Ephemeral Identifier: 01 02 03 04 05 06 07 08 ");
    }

    @Test
    public void skipsFieldsThatAreTooShortOrUnknown() {
        // 0109 is a Complete Local Name with no bytes, so no Local Name line may appear. The final
        // flags must still be listed.
        String description = describe("03010600 022a01 0109 020106");
        assertShows(description, "Advertising Flags: 0x06");
        assertFalse(description, description.contains("Local Name"));
    }

    @Test
    public void aStructureRunningPastTheEndKeepsWhatCameBefore() {
        // The trailing 05 claims five bytes that are not there, yet the raw dump and the earlier
        // flags are kept.
        String description = describe("020106 05");
        assertShows(description, "Raw data:<br>02 01 06 05 ", "Advertising Flags: 0x06");
    }

    @Test
    public void aBeaconCutShortIsReportedAsInvalid() {
        // The beacon ends before its length byte says it should, so the text ends with the
        // invalid-format message. Null input gives null.
        String description = describe("020106 1aff4c000215 e2c56db5dffb48d2b060d0f5a71096e0 0001");
        assertTrue(description, description.endsWith("Invalid data format."));
        assertNull(new AdvDataParser().describe(context, null));
    }
}
