/*
 * Turns raw BLE advertising bytes into an HTML-formatted description for display. describe wraps
 * buildDescription, which first shows the hex of the valid prefix found by dataLength and then
 * calls detectBeaconType to pick a layout. iBeacon and Eddystone frames are read at fixed offsets
 * from beaconOffset. Any other data is walked by parseAdvData, whose callback fills a fresh
 * AdvData that is then rendered section by section. beaconOffset and advData are instance state,
 * written by detectBeaconType and the callback and read right after within the same
 * buildDescription call, and any RuntimeException while building becomes a raw-hex fallback with
 * an error line.
 */
package com.velrator.ble.gattbrowser;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Parser Class for advertisement data.
 */
class AdvDataParser {
    /**
     * Class Name.
     */
    private static final String TAG = AdvDataParser.class.getSimpleName();
    /**
     * Filled only on the generic, non-beacon path and replaced with a new AdvData on each such
     * call, so fields from an earlier description never carry over into the next.
     */
    private AdvData advData;
    /**
     * Holds the possible results of detectBeaconType; UNKNOWN sends buildDescription down the
     * generic AD-structure path.
     */
    private static final class BeaconType {

        /**
         * Beacon Type: iBeacon format (manufacturer-specific AD data)
         */
        public static final int IBEACON = 1;
        /**
         * Beacon Type: Eddystone format
         */
        public static final int EDDYSTONE = 2;
        /**
         * Beacon Type: Not a beacon data
         */
        public static final int UNKNOWN = 3;

        private static final int[] TYPES = new int[] { IBEACON, EDDYSTONE, UNKNOWN};

        /**
         * Protected constructor to prevent instance generation from outside.
         */
        protected BeaconType() {
        };
    };
    /**
     * Index of the length byte of the AD structure that matched a beacon header. detectBeaconType
     * resets it to 0 and then sets it, and buildDescription adds fixed offsets to it, so it is
     * only meaningful right after detectBeaconType ran on the same bytes.
     */
    private int beaconOffset;

    /**
     * Returns null for null input, so the result of decodeUrl can be passed straight through.
     * Otherwise it escapes HTML-special characters, since every string built here ends up inside
     * HTML markup.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return TextUtils.htmlEncode(text);
    }

    /**
     * Combines two bytes, most significant first; the masks stop negative bytes from
     * sign-extending, e.g. 0x01, 0x02 gives 258 and 0xff, 0xff gives 65535.
     */
    private static int readUint16BE(byte data[], int start) {
        return ((data[start] << 8) & 0x0000ff00) | (data[start + 1] & 0x000000ff);
    }

    /**
     * Four-byte form of readUint16BE, most significant byte first, e.g. 00 00 01 00 gives 256.
     */
    private static int readUint32BE(byte data[], int start) {
        return ((data[start] << 24) & 0xff000000)
                | ((data[start + 1] << 16) & 0x00ff0000)
                | ((data[start + 2] << 8) & 0x0000ff00)
                | (data[start + 3] & 0x000000ff);
    }

    /**
     * Builds a URL from a scheme byte and an encoded body; scheme ids 0 to 3 pick a prefix and any
     * other id returns null. Body bytes 0 to 13 expand to domain suffixes, 14 to 126 are appended
     * as ASCII characters, and 127 is dropped. Bytes at 0x80 and above are negative as Java bytes,
     * so they take the switch's default and are dropped too.
     */
    private static String decodeUrl(int schemeId, byte[] buf) {
        StringBuilder sb = new StringBuilder();
        if (schemeId == 0) {
            sb.append("http://www.");
        } else if (schemeId == 1) {
            sb.append("https://www.");
        } else if (schemeId == 2) {
            sb.append("http://");
        } else if (schemeId == 3) {
            sb.append("https://");
        } else {
            // unsupported URL scheme id.
            return null;
        }

        for (int c : buf) {
            if (c <= 13) {
                // Expand the special character.
                switch (c) {
                case 0:
                    sb.append(".com/");
                    break;
                case 1:
                    sb.append(".org/");
                    break;
                case 2:
                    sb.append(".edu/");
                    break;
                case 3:
                    sb.append(".net/");
                    break;
                case 4:
                    sb.append(".info/");
                    break;
                case 5:
                    sb.append(".biz/");
                    break;
                case 6:
                    sb.append(".gov/");
                    break;
                case 7:
                    sb.append(".com");
                    break;
                case 8:
                    sb.append(".org");
                    break;
                case 9:
                    sb.append(".edu");
                    break;
                case 10:
                    sb.append(".net");
                    break;
                case 11:
                    sb.append(".info");
                    break;
                case 12:
                    sb.append(".biz");
                    break;
                case 13:
                    sb.append(".gov");
                    break;
                default:
                    break;
                }
            } else if (c < 127) {
                // Convert to printable character.
                sb.append((char) c);
            }
        }

        return sb.toString();
    }

    /**
     * Get bytes size of advertisement data.
     * @param value Advertisement data
     * @return bytes size
     */
    private static int dataLength(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        // Walks the length-prefixed structures and returns the index just past the last one,
        // stopping at a zero length byte. For example, 02 01 06 00 00 gives 3, so trailing zero
        // padding is left out of the raw dump, and a final length that overruns the array is
        // clamped to its length.
        int index = 0;
        try {
            while (index < value.length) {
                int gaplen = (value[index] & 0xff) + 1;
                if (gaplen == 1) {
                    break;
                }
                index += gaplen;
            }
            if (index > value.length) {
                index = value.length;
            }
        } catch (RuntimeException e) {
            // On any runtime failure the whole array is counted.
            index = value.length;
        }
        return index;
    }
    /**
     * Reverses in place and returns the same array; callers pass fresh copies from
     * Arrays.copyOfRange, so the advertising bytes stay unchanged. This is needed because
     * multi-byte UUIDs arrive least significant byte first, while toUuidString reads most
     * significant first.
     */
    private static byte[] reverse(byte[] array) {
        if (array == null) {
            return null;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
        return array;
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, high half then low half; with fewer than
     * 16 bytes ByteBuffer throws BufferUnderflowException.
     */
    private static String toUuidString(byte[] uuid) {
        ByteBuffer bb = ByteBuffer.wrap(uuid);
        UUID tmp = new UUID(bb.getLong(), bb.getLong());
        return tmp.toString();
    }

    /**
     * parseAdvData calls onAdField when a type is recognised and its data meets that type's
     * minimum length. It calls onParseError when the data is too short, or when the walk aborts on
     * an exception, in which case adType is 0x00 and value is the whole input.
     */
    interface AdvDataCallback {
        void onAdField(int adType, byte[] value);
        void onParseError(int adType, byte[] value);
    }

    /**
     * The length byte counts the type byte plus the data, so the data is len - 1 bytes starting
     * right after the type. Unrecognised types are skipped silently, and recognised ones are
     * length-checked and handed to the callback as a copy.
     */
    private static void parseAdvData(byte[] advData, AdvDataCallback callback) {
        /*
          Advertising or Scan Response Data Format

          <Length><EIR Type><Data>...<Length><EIR Type><Data>
          | 1 Octet | 1 Octet |       | 1 Octet | 1 Octet |
         */
        if (advData == null) {
            // Null is rejected rather than treated as empty input.
            throw new IllegalArgumentException();
        }

        int offset = 0;
        try {
            while (offset < advData.length) {
                int len = advData[offset++] & 0xff;
                // A zero length byte marks the end of significant data; whatever follows is
                // padding.
                if (len == 0) {
                    break;
                }

                int adType = advData[offset++] & 0xff;
                boolean isParsed = false;
                boolean isTruncated = false;
                switch (adType) {
                /* AD Types with 1-byte data length. */
                case 0x01: // Flags
                case 0x0a: // Tx Power Level
                    // These types carry exactly one data byte; any other length is reported as a
                    // parse error.
                    if (len - 1 == 1) {
                        isParsed = true;
                    } else {
                        isTruncated = true;
                    }
                    break;

                /* AD Types with at least 2-byte data length. */
                case 0xff: // Manufacturer Specific Data
                case 0x16: // Service Data
                    if (len - 1 < 2) {
                        isTruncated = true;
                    } else {
                        isParsed = true;
                    }
                    break;

                /* AD Types with at least 1-byte data length. */
                case 0x08: // Shortened Local Name
                case 0x09: // Complete Local Name
                    if (len - 1 < 1) {
                        isTruncated = true;
                    } else {
                        isParsed = true;
                    }
                    break;

                /* AD Types with list of 2-byte Service UUID. */
                case 0x02: // 16-bit Service UUID
                case 0x03: // 16-bit Service UUID
                    // List types need at least one whole UUID; e.g. len 3 gives 2 data bytes,
                    // enough for one 16-bit UUID.
                    if (len - 1 < 2) {
                        isTruncated = true;
                    } else {
                        isParsed = true;
                    }
                    break;

                /* AD Types with list of 4-byte Service UUID. */
                case 0x04: // 32-bit Service UUID
                case 0x05: // 32-bit Service UUID
                    if (len - 1 < 4) {
                        isTruncated = true;
                    } else {
                        isParsed = true;
                    }
                    break;

                /* AD Types with list of 16-byte Service UUID. */
                case 0x06: // 128-bit Service UUID
                case 0x07: // 128-bit Service UUID
                case 0x21: // Service Data - 128-bit UUID
                    // 0x21 shares the 16-byte minimum because its data starts with a full 128-bit
                    // UUID; the service data after it may be empty.
                    if (len - 1 < 16) {
                        isTruncated = true;
                    } else {
                        isParsed = true;
                    }
                    break;
                default:
                    break;
                }
                if (isParsed) {
                    // Arrays.copyOfRange zero-pads when offset + len - 1 runs past the array, so a
                    // structure whose length overruns the input still reaches the callback, with
                    // the missing bytes set to zero.
                    byte[] value = Arrays.copyOfRange(advData, offset, offset + len - 1);
                    callback.onAdField(adType, value);
                } else if (isTruncated) {
                    byte[] value = Arrays.copyOfRange(advData, offset, offset + len - 1);
                    callback.onParseError(adType, value);
                }
                // Skips the data whether or not it was used, e.g. for 02 01 06 the offset goes
                // from 0 to 2 after reading length and type, then to 3, the next length byte.
                offset += len - 1;
            }
            // Either AdvData have ended or invalid data should be detected.
        } catch (RuntimeException e) {
            // Any runtime exception, including one thrown inside the callback (such as an index
            // past the end while splitting a UUID list), stops the walk and reports type 0x00 with
            // the whole input. Fields delivered before it stay applied.
            callback.onParseError(0x00, advData);
        }
    }

    /**
     * Scans AD structures in order and stops at the first one that matches an iBeacon or Eddystone
     * header. It returns UNKNOWN for null, empty or unmatched input, and header bytes read past
     * the array end are logged through the catch, which keeps the type found so far.
     */
    private int detectBeaconType(byte[] value) {
        int index = 0;
        int type = BeaconType.UNKNOWN;
        this.beaconOffset = 0;

        if (value == null || value.length == 0) {
            return type;
        }

        try {
            while (index < value.length) {
                int gaplen = (value[index] & 0xff) + 1;
                if (gaplen == 1) {
                    break;
                }
                // The iBeacon match needs the whole header, including length 0x1a, while the
                // Eddystone match ignores the length byte and checks only the type and the two
                // UUID bytes.
                if (value.length >= 27
                        && (value[index] == 0x1a)
                        && value[index + 1] == (byte)0xff
                        && value[index + 2] == 0x4c
                        && value[index + 3] == 0x00
                        && value[index + 4] == 0x02
                        && value[index + 5] == 0x15) {
                    // value[index]: length is 26 bytes(0x1a)
                    // value[index+1]: data type is 0xff
                    // value[index+2-3]: Apple's Company Identifier Code(0x004c)
                    // value[index+4]: subtype of Apple's advertisement(0x02)
                    // value[index+5]: length of subsequent data is 21 bytes(0x15)
                    type = BeaconType.IBEACON;
                    this.beaconOffset = index;
                    break;
                } else if (value.length >= 7
                        && value[index + 1] == 0x16
                        && value[index + 2] == (byte)0xaa
                        && value[index + 3] == (byte)0xfe) {
                     /*
                      * Eddystone UUID is 0xFEAA.
                      * First octet denotes length.
                      * 0x16 denotes AD type[1 octets].
                      * 0xaa 0xfe denotes UUID[2 octets].
                      */
                    type = BeaconType.EDDYSTONE;
                    this.beaconOffset = index;
                    break;
                }
                // Moves to the next length byte; a zero length ends the scan at the check above.
                index += gaplen;
            }
        } catch (RuntimeException e) {
            AppLog.warnWithThrowable(TAG, "Advertisement data format was illegal.", e);
            BleUtils.logBytes(BleUtils.LogType.DEBUG, TAG, "AdvData: ", value);
        }

        return type;
    }

    /**
     * Returns HTML joined with line break tags, or null for null input; the raw dump always comes
     * first. Offsets past the end of a short frame throw here and are handled by describe.
     */
    private String buildDescription(final Context context, byte[] advData) {
        if (advData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        // validLength bounds the raw dump and the Eddystone length checks to the bytes before any
        // zero padding.
        int validLength = dataLength(advData);
        sb.append("<br>");
        sb.append("Raw data:").append("<br>")
            .append(BleUtils.toHexString(Arrays.copyOfRange(advData, 0, validLength))).append("<br>")
            .append("<br>");

        int beaconType = detectBeaconType(advData);
        if (beaconType == BeaconType.IBEACON
                && advData.length >= 27) {
            // Offsets count from the iBeacon structure's length byte: +6 to +21 is the proximity
            // UUID, read big-endian, +22 and +23 the major, and +24 and +25 the minor. Major and
            // minor print as raw hex, e.g. bytes 00 01 give 0x0001.
            String uuid = toUuidString(Arrays.copyOfRange(advData, beaconOffset + 6, beaconOffset + 22));
            String major = String.format("0x%02x%02x", advData[beaconOffset + 22], advData[beaconOffset + 23]);
            String minor = String.format("0x%02x%02x", advData[beaconOffset + 24], advData[beaconOffset + 25]);
            // The measured power byte is signed, so 0xc5 prints as -59.
            String power = String.format(Locale.US, "%d", advData[beaconOffset + 26]);
            sb.append(String.format("<font color=#4169e1>%s</font>", "iBeacon:"))
                    .append("<br>");
            sb.append("Proximity UUID: ").append(uuid).append("<br>");
            sb.append("Major: ").append(major).append("<br>");
            sb.append("Minor: ").append(minor).append("<br>");
            sb.append("Measured Power: ").append(power).append(" dBm<br>");
        } else if (beaconType == BeaconType.EDDYSTONE) {
            /*
             * First 2 octets denotes Eddystone UUID(0xAA 0xFE)
             * 3rd octet(eddystone frame type)
             *  - 0x00: UID
             *  - 0x10: URL
             *  - 0x20: TLM
             *  - 0x30: EID
             */
            int frameType = advData[beaconOffset + 4] >> 4;
            // UID layout: +5 is calibrated Tx power, +6 to +15 the namespace, and +16 to +21 the
            // instance.
            if (frameType == 0x0 && validLength >= 24) {
                // Eddystone-UID
                byte txPower = advData[beaconOffset + 5];

                /*
                 * 10-byte Namespace+6-byte Instance. Each byte is displayed as hex.
                 */
                String nid = BleUtils.toHexString(Arrays.copyOfRange(
                        advData,
                        beaconOffset + 6,
                        beaconOffset + 16));
                String bid = BleUtils.toHexString(Arrays.copyOfRange(
                        advData,
                        beaconOffset + 16,
                        beaconOffset + 22));
                sb.append(String.format("<font color=#4169e1>%s</font>", "Eddystone UID:")).append("<br>");
                sb.append("Calibrated Tx power: ").append(txPower).append(" dBm ").append("<br>");
                sb.append("10-byte Namespace ID: ").append(nid).append("<br>");
                sb.append("6-byte Instance ID: ").append(bid).append("<br>");
            } else if (frameType == 0x1 && validLength >= 7) {
                // Eddystone-URL
                int service_data_len = advData[beaconOffset + 0] - 6;
                byte txPower = advData[beaconOffset + 5];
                String url = decodeUrl(
                        advData[beaconOffset + 6],
                        Arrays.copyOfRange(advData, beaconOffset + 7, beaconOffset + 7 + service_data_len));
                sb.append(String.format("<font color=#4169e1>%s</font>", "Eddystone URL:"))
                        .append("<br>");
                sb.append("Calibrated Tx power: ").append(txPower).append(" dBm ")
                        .append("<br>");
                // A null URL from an unsupported scheme stays null through escapeHtml, and
                // String.format prints it as the text null.
                String escapedUrl = escapeHtml(url);
                String link = String.format("<a href=\"%s\">%s</a>", escapedUrl, escapedUrl);
                sb.append("URL: ").append(link).append("<br>");
            } else if (frameType == 0x2 && validLength >= 18) {
                // Eddystone-TLM
                int version = advData[beaconOffset + 5] & 0xff;
                // Each value for hex expression
                sb.append(String.format("<font color=#4169e1>%s</font>", "Eddystone TLM:"))
                        .append("<br>");

                if (version == 0x0) {
                    // Plain TLM: +6 and +7 are voltage, +8 and +9 temperature, +10 to +13 the
                    // advertising count, and +14 to +17 the time counter. All are big-endian and
                    // printed as raw integers without unit conversion.
                    int voltage = readUint16BE(advData, beaconOffset + 6);
                    int temp = readUint16BE(advData, beaconOffset + 8);
                    int adv_cnt = readUint32BE(advData, beaconOffset + 10);
                    int sec_cnt = readUint32BE(advData, beaconOffset + 14);
                    sb.append("Ver: ").append(version).append("<br>");
                    sb.append("Voltage: ").append(voltage).append("<br>");
                    sb.append("Temperature: ").append(temp).append("<br>");
                    sb.append("Advertising PDU count: ").append(adv_cnt).append("<br>");
                    sb.append("Time since power-on or reboot: ").append(sec_cnt).append("<br>");
                } else if (version == 0x1) {
                    // Encrypted TLM: 12 data bytes at +6, a 2-byte salt at +18, and a 2-byte
                    // integrity check at +20.
                    String encrypted = BleUtils.toHexString(Arrays.copyOfRange(advData, beaconOffset + 6, beaconOffset + 18));
                    String salt = BleUtils.toHexString(Arrays.copyOfRange(advData, beaconOffset + 18, beaconOffset + 20));
                    String mic = BleUtils.toHexString(Arrays.copyOfRange(advData, beaconOffset + 20, beaconOffset + 22));
                    encrypted = encrypted.replaceAll(" ", ""); // remove spaces
                    salt = salt.replaceAll(" ", ""); // remove spaces
                    mic = mic.replaceAll(" ", ""); // remove spaces
                    sb.append("Encrypted TLM data: 0x").append(encrypted).append("<br>");
                    sb.append("16-bit Salt: 0x").append(salt).append("<br>");
                    sb.append("16-bit Message Integrity Check: 0x").append(mic).append("<br>");
                } else {
                    // Other versions only log a warning; the TLM heading is still shown, with no
                    // fields under it.
                    AppLog.warn(TAG, String.format("Undefined version was found. version:%d", version));
                }
            } else if (frameType == 0x3 && validLength >= 14) {
                // Eddystone-EID
                byte txPower = advData[beaconOffset + 5];
                // EID: +5 is Tx power and +6 to +13 the 8-byte identifier.
                String eid = BleUtils.toHexString(Arrays.copyOfRange(advData, beaconOffset + 6, beaconOffset + 14));
                sb.append(String.format("<font color=#4169e1>%s</font>", "Eddystone EID:")).append("<br>");
                sb.append("Calibrated Tx power: ").append(txPower).append(" dBm ").append("<br>");
                sb.append("8-byte Ephemeral Identifier: ").append(eid).append("<br>");
            }
        } else {
            // Default beacon type
            this.advData = new AdvData();
            parseAdvData(advData, new AdvDataCallback() {
                @Override
                public final void onAdField(int adType, byte[] value) {
                    switch (adType) {
                    case 0x01: // Flags
                        // parseAdvData's length check guarantees exactly one byte here.
                        AdvDataParser.this.advData.flags = value[0];
                        break;
                    case 0x02: // 16-bit Service UUID
                    case 0x03: {
                        // Each pair arrives least significant byte first, so the bytes are printed
                        // swapped: 34 12 gives 1234. An odd trailing byte makes value[i + 1]
                        // throw, which parseAdvData catches and reports as type 0x00.
                        for (int i = 0; i < value.length; i += 2) {
                            String uuid16 = String.format(
                                    "%02x%02x",
                                    value[i + 1],
                                    value[i]);
                            AdvDataParser.this.advData.uuids16.add(uuid16);
                        }
                        break;
                    }
                    case 0x04: // 32-bit Service UUID
                    case 0x05: {
                        // Same swap over four bytes: 78 56 34 12 gives 12345678.
                        for (int i = 0; i < value.length; i += 4) {
                            String uuid32 = String.format(
                                    "%02x%02x%02x%02x",
                                    value[i + 3],
                                    value[i + 2],
                                    value[i + 1],
                                    value[i]);
                            AdvDataParser.this.advData.uuids32.add(uuid32);
                        }
                        break;
                    }
                    case 0x06: // 128-bit Service UUID
                    case 0x07: {
                        for (int i = 0; i < value.length; i += 16) {
                            // Each 16-byte slice is reversed before conversion; a trailing partial
                            // slice is zero-padded by copyOfRange.
                            byte[] u = reverse(Arrays.copyOfRange(value, i, i+16));
                            String uuid128 = toUuidString(u);
                            AdvDataParser.this.advData.uuids128.add(uuid128);
                        }
                        break;
                    }
                    case 0x08: { // Shortened Local Name
                        AdvDataParser.this.advData.shortLocalName = Arrays.copyOfRange(value, 0, value.length);
                        break;
                    }
                    case 0x09: { // Complete Local Name
                        AdvDataParser.this.advData.completeLocalName = Arrays.copyOfRange(value, 0, value.length);
                        break;
                    }
                    case 0x0a: { // Tx Power Level
                        AdvDataParser.this.advData.txPowerLevel = value[0];
                        break;
                    }
                    case 0x16: {// Service Data 16-bit UUID
                        // The 16-bit UUID is expanded into full base-UUID text, so service data
                        // keys have the same form as in the 128-bit case. The bytes after the
                        // first two are the payload.
                        String uuid16 = String.format(
                                "0000%02x%02x-0000-1000-8000-00805f9b34fb",
                                value[1],
                                value[0]);
                        byte[] data = Arrays.copyOfRange(value, 2, value.length);
                        // serviceData is a HashMap: a repeated UUID keeps only the last payload,
                        // and iteration does not follow the order received.
                        AdvDataParser.this.advData.serviceData.put(uuid16, data);
                        break;
                    }
                    case 0x21: {// Service Data 128-bit UUID
                        byte[] suuid = reverse(Arrays.copyOfRange(value, 0, 16));
                        String uuid128 = toUuidString(suuid);
                        byte[] data = Arrays.copyOfRange(value, 16, value.length);
                        AdvDataParser.this.advData.serviceData.put(uuid128, data);
                        break;
                    }
                    case 0xff: { // Manufacturer Specific Data
                        // The company id is the first two bytes swapped into uppercase hex, e.g.
                        // 34 12 gives 1234; duplicate ids overwrite one another as with
                        // serviceData.
                        String company_id = String.format(
                                "%02X%02X",
                                value[1],
                                value[0]);
                        byte[] data = Arrays.copyOfRange(value, 2, value.length);
                        AdvDataParser.this.advData.manufacturerData.put(company_id, data);
                        break;
                    }
                    default:
                        break;
                    }
                }

                @Override
                public final void onParseError(int adType, byte[] value) {
                    // Errors are only logged; the description is still built from the fields that
                    // were parsed.
                    AppLog.debug(TAG,
                            String.format("Couldn't parse AdvData. AD Type:0x%02X", adType));
                    BleUtils.logBytes(BleUtils.LogType.DEBUG, TAG, "value: ", value);
                }
            });

            // Names are device-supplied text inserted into markup, so they are decoded as UTF-8
            // and HTML-escaped. The String constructor replaces malformed sequences instead of
            // throwing.
            if (this.advData.completeLocalName != null) {
                try {
                    sb.append("Complete Local Name: ").append(escapeHtml(new String(this.advData.completeLocalName, "UTF-8")))
                            .append("<br>");
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(TAG, e);
                }
            }
            if (this.advData.shortLocalName != null) {
                try {
                    sb.append("Short Local Name: ").append(escapeHtml(new String(this.advData.shortLocalName, "UTF-8")))
                            .append("<br>");
                } catch (UnsupportedEncodingException e) {
                    AppLog.error(TAG, e);
                }
            }
            // -1 and Byte.MIN_VALUE are the values AdvData starts with, and they mean the field
            // was not advertised.
            if (this.advData.flags != -1) {
                sb.append("Advertising Flags: ").append(String.format("0x%02X", this.advData.flags))
                        .append("<br>");
            }
            if (this.advData.txPowerLevel != Byte.MIN_VALUE) {
                sb.append("TX Power Level: ").append(this.advData.txPowerLevel).append(" dBm")
                        .append("<br>");
            }
            final List<String> uuids16 = this.advData.uuids16;
            if (uuids16.size() > 0) {
                sb.append(String.format("<font color=#4169e1>%s</font>","Service UUIDs(16-bit):"))
                        .append("<br>");
                for (String string : uuids16) {
                    sb.append(GattUuidResolver.resolve(context, string)).append("<br>");
                }
            }
            final List<String> uuids32 = this.advData.uuids32;
            if (uuids32.size() > 0) {
                sb.append(String.format("<font color=#4169e1>%s</font>","Service UUIDs(32-bit):"))
                        .append("<br>");
                for (String string : uuids32) {
                    sb.append(GattUuidResolver.resolve(context, string)).append("<br>");
                }
            }
            final List<String> uuids128 = this.advData.uuids128;
            if (uuids128.size() > 0) {
                sb.append(String.format("<font color=#4169e1>%s</font>","Service UUIDs(128-bit):"))
                        .append("<br>");
                for (String string : uuids128) {
                    sb.append(GattUuidResolver.resolve(context, string)).append("<br>");
                }
            }
            final Map<String, byte[]> serviceData = this.advData.serviceData;
            if (serviceData.size() > 0) {
                sb.append(String.format("<font color=#4169e1>%s</font>", "Service Data:")).append("<br>");
                for (String uuid : serviceData.keySet()) {
                    byte[] value = serviceData.get(uuid);
                    sb.append(GattUuidResolver.resolve(context, uuid)).append(": ").append(BleUtils.toHexString(value)).append("<br>");
                }
            }
            final Map<String, byte[]> manufacturerData = this.advData.manufacturerData;
            if (manufacturerData.size() > 0) {
                sb.append(String.format("<font color=#4169e1>%s</font>", "Manufacturer Specific Data:")).append("<br>");
                for (String vendorId : manufacturerData.keySet()) {
                    byte[] value = manufacturerData.get(vendorId);
                    // Vendor ids are shown as their hex keys without name lookup.
                    sb.append(vendorId).append(": ").append(BleUtils.toHexString(value)).append("<br>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Holds the fields from one generic parse. Absence is marked by flags -1, txPowerLevel
     * Byte.MIN_VALUE and null names, and the collections start empty, so rendering can test their
     * size without null checks.
     */
    private final class AdvData {
        int flags = -1;
        byte txPowerLevel = Byte.MIN_VALUE;
        byte[] shortLocalName;
        byte[] completeLocalName;
        List<String> uuids16 = new ArrayList<String>();
        List<String> uuids32 = new ArrayList<String>();
        List<String> uuids128 = new ArrayList<String>();
        Map<String, byte[]> serviceData = new HashMap<String, byte[]>();
        Map<String, byte[]> manufacturerData = new HashMap<String, byte[]>();
    }

    /**
     * Convert Advertisement data to description String
     *
     * @param context Context
     * @param advData AdvertisementData
     * @return Description String
     */
    final String describe(final Context context, byte[] advData) {
        // Returns null for null input. A runtime exception from buildDescription, such as an
        // offset past the end of a short beacon frame, is logged and replaced by the raw dump of
        // the valid prefix followed by a fixed error line.
        String description = null;
        try {
            if (advData != null) {
                description = buildDescription(context, advData);
            }
        } catch (RuntimeException e) {
            AppLog.error(TAG, e);
            StringBuilder sb = new StringBuilder();
            sb.append("<br>");
            sb.append("Raw data:").append("<br>")
                .append(BleUtils.toHexString(Arrays.copyOfRange(advData, 0, dataLength(advData))))
                .append("<br>").append("<br>");
            sb.append("Invalid data format.");
            description = sb.toString();
        }
        return description;
    }
}
