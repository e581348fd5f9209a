/*
 * Walks the structures of a BLE advertisement record, each a length byte followed by a type byte
 * and payload, and builds a readable text of its Tx power and manufacturer data.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class BLEScanRecordParser {

    public static String parse(byte[] bluetoothScanRecord){
        String ret = "";

        int index = 0;
        while (index < bluetoothScanRecord.length) {
            // The length covers the type byte and payload, so after the increment index points at
            // the type and adding length reaches the next length byte.
            int length = bluetoothScanRecord[index++] & 0xff;
            // A zero length ends the record.
            if (length == 0) break;

            int type = 0x0ff & bluetoothScanRecord[index];
            switch (type) {

                case 0x0A: // Tx Power
                    // index+1 is the first payload byte, printed as a signed byte.
                    ret += "\n  Tx Power: " + bluetoothScanRecord[index+1];
                    break;
                case 0xFF: // Manufacturer specific data, after the type byte and the 2-byte company id
                    ret = ret + "\n  Advertisement Data: "
                            + HexAsciiHelper.bytesToHexSpaced(bluetoothScanRecord, index+3, length-3);
                    String ascii = HexAsciiHelper.bytesToAsciiMaybe(bluetoothScanRecord, index+3, length-3);
                    if (ascii != null) {
                        ret = ret + " (\"" + ascii + "\")";
                    }
                    break;
                default: // skip
                    break;
            }
            index += length;
        }

        return ret;
    }
}
