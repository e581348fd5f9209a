/*
 * Defines the string keys and per-model tables that tell decoding code where each setting sits in
 * the data array read from a logger, and which constants to use when decoding it. Each
 * createMapFor method builds a fresh HashMap and fills it with two kinds of value. Some are array
 * indices that calcIndexForHexAddress derives from an EEPROM hex address. Others are plain numbers
 * such as byte offsets, bit positions, dividers and sensor IDs. The map is then returned
 * read-only. The clima, sona and axl/temp maps share one layout and differ only in the first limit
 * sensor type, while the temp and TK maps use a second layout with a smaller packet size.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * That class holds the EEPROM address to value index mappings
 *
 */
public class EEPROMMaps {

    /**
     * The keys for address mapping and index mapping
     */
    public static final String MESSREIHENNAME_LINE_1 = "MessreihennameLine1";
    /**
     * Every key string must differ from all the others, since the maps are HashMaps and a repeated
     * string would silently overwrite an earlier entry.
     */
    public static final String MESSREIHENNAME_LINE_2 = "MessreihennameLine2";
    public static final String MESSWERTE = "Messwerte";
    public static final String ABTASTRATE = "Abtastrate";
    public static final String NACHKOMMASTELLEN_DIVIDER = "NachkommastellenDividend";
    public static final String MINIMAL_BYTEZAHL_FUER_PAKET = "MinimalBytezahlFuerPaket";
    public static final String START_TIME = "StartTime";
    /**
     * The value under this key is a raw EEPROM address, not an array index: every map stores 16,
     * which is hex 10, the address that MESSREIHENNAME_LINE_1 turns into index 24.
     */
    public static final String MESSREIHENNAME_ADDRESS_IN_LOGGER = "MessreihennameAddress";
    public static final String BETRIEBSMODUS = "Betriebsmodus";
    /**
     * The two channel keys hold bit positions, not indices; only the clima, sona and axl/temp maps
     * contain them, so map.get returns null for them on temp and TK maps.
     */
    public static final String SENSOR_TYPE_CHANNEL_1_BIT = "SensorType1ChannelBit1";
    public static final String SENSOR_TYPE_CHANNEL_2_BIT = "SensorType1ChannelBit2";
    public static final String GRENZWERT_NUTZEN_BIT = "GrenzwertNutzenBit";
    /**
     * The three delay bytes sit at addresses 6, 7 and 8, which become indices 6, 7 and 12, because
     * address 8 begins the second row of eight.
     */
    public static final String VERZOERGUNGSZEIT_HIGHBYTE = "VerzoegerungszeitHB";
    public static final String VERZOERGUNGSZEIT_MIDBYTE = "VerzoegerungszeitMB";
    public static final String VERZOERGUNGSZEIT_LOWBYTE = "VerzoegerungszeitLB";
    /**
     * These six offsets give each field's position relative to the START_TIME index; the order is
     * seconds first in the clima family and day first in the temp family.
     */
    public static final String START_TIME_SECONDS_OFFSET = "OffsetToStartTimeBeginAddressForSeconds";
    public static final String START_TIME_MINUTES_OFFSET = "OffsetToStartTimeBeginAddressForMinutes";
    public static final String START_TIME_HOURS_OFFSET = "OffsetToStartTimeBeginAddressForHours";
    public static final String START_TIME_DAY_OFFSET = "OffsetToStartTimeBeginAddressForDay";
    public static final String START_TIME_MONTH_OFFSET = "OffsetToStartTimeBeginAddressForMonth";
    public static final String START_TIME_YEAR_OFFSET = "OffsetToStartTimeBeginAddressForYear";
    public static final String LIMITS_SENSOR_TYPE_1 = "GrenzwertSensorTyp1";
    public static final String LIMITS_SENSOR_TYPE_2 = "GrenzwertSensorTyp2";
    /**
     * Raw decimal EEPROM address, while LIMITS_AF_INDEX holds the array index of the same place:
     * 40 is hex 28, which calcIndexForHexAddress turns into 5 * 12 + 0 = 60.
     */
    public static final String LIMITS_ADDRESS = "GrenzwerteAddress";
    public static final String LIMITS_AF_INDEX = "LimitByteIndexInAFDataFirstValue";
    /**
     * Present only in the clima, sona and axl/temp maps.
     */
    public static final String EXTRA_SPACE = "ExtraSpaceForLoggerSpecifics";
    public static final String CALIBRATION_ADDRESS = "CalibrationDatenBeginnAddress";
    public static final String START_TIME_OFFSET_BIT_TO_SECONDS = "BitOffsetToStartTimeSecondsValue";
    public static final String LIMITS_START_TIME_SECONDS_OFFSET = "GWFireStartTimeSecondsOffset";
    public static final String LIMITS_START_TIME_MINUTES_OFFSET = "GWFireStartTimeMinutesOffset";
    public static final String LIMITS_START_TIME_HOURS_OFFSET = "GWFireStartTimeHourssOffset";
    public static final String LIMITS_START_TIME_DAY_OFFSET = "GWFireStartTimeDaysOffset";
    public static final String LIMITS_START_TIME_MONTH_OFFSET = "GWFireStartTimeMonthsOffset";
    public static final String LIMITS_START_TIME_YEAR_OFFSET = "GWFireStartTimeYearOffset";
    public static final String LIMITS_START_TIME = "GrenzwertZeitBeiErsterUeberschreitung";
    public static final String STATUSBITS = "Statusbits";

    /**
     * Gets a map that maps EEPROM addresses and sizes to value indices, so that we know where to find a value inside the EEPROM byte-array of a logger
     * @param type the type of the logger
     * @return EEPROM address to index mapping for a logger type
     */
    public static Map<String,Integer> getAdressValueMapping(LoggerType type) {
        // Delegates entirely to the LoggerType, so a null type throws NullPointerException here.
        return type.getEEPROMMap();
    }

    /**
     * This transforms a hex EEPROM address into an index of the received data array.
     *
     * Every row of 8 EEPROM addresses occupies 12 entries in the data array, so the index is
     * (address / 8) * 12 + address % 8
     *
     * @param hexAddress the EEPROM hex address
     * @return the index in the data array
     */
    public static int calcIndexForHexAddress(String hexAddress) {
        //now we can calculate the index of the EEPROM address above in the data-ASCII-array index values
        int address = HexAsciiHelper.hexStringToInt(hexAddress);
        // Worked example for "56": hex 56 is 86, 86 / 8 = 10 rows, 10 * 12 = 120, plus 86 % 8 = 6,
        // giving 126. Addresses 0 to 7 map to themselves, and no result ever falls on positions 8
        // to 11 of a 12-slot row.
        int line = address / 8;
        int linePrefix =  line * 12;
        return linePrefix + address %8;
    }

    /**
     * Mapping for climalogger
     */
    public static Map<String,Integer> createMapForClimaLogger() {
        // Indices produced by the calls below: 0D gives 17, 0C gives 16, 10 gives 24, 18 gives 36,
        // 50 gives 120 and 09 gives 13.
        Map<String,Integer> map = new HashMap<>();
        map.put(MESSWERTE, calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS, calcIndexForHexAddress("0D"));
        map.put(STATUSBITS, calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1, calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2, calcIndexForHexAddress("18"));
        // START_TIME and LIMITS_START_TIME both come from address 50, so both resolve to index 120
        // in this map.
        map.put(START_TIME, calcIndexForHexAddress("50"));
        // Stored as given for decoding; the temp and TK maps put 0 here instead.
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS, 128);
        map.put(START_TIME_SECONDS_OFFSET, 0);
        map.put(START_TIME_MINUTES_OFFSET, 1);
        map.put(START_TIME_HOURS_OFFSET, 2);
        map.put(START_TIME_DAY_OFFSET, 3);
        map.put(START_TIME_MONTH_OFFSET, 4);
        map.put(START_TIME_YEAR_OFFSET, 5);
        //same for firestart time
        map.put(LIMITS_START_TIME_SECONDS_OFFSET, 0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET, 1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET, 2);
        map.put(LIMITS_START_TIME_DAY_OFFSET, 3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET, 4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET, 5);
        // sensor type decoding bitmask
        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT, 2);
        //bit of the flag for using limits
        map.put(GRENZWERT_NUTZEN_BIT, 3);
        // LIMITS_ADDRESS and LIMITS_AF_INDEX must stay in step: changing one without recalculating
        // the other makes them point at different bytes.
        map.put(LIMITS_ADDRESS, 40);
        map.put(LIMITS_AF_INDEX, 60);
        // This sensor ID is the only entry in which the clima, sona and axl/temp maps differ.
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.MOISTURE.getID());
        map.put(LIMITS_SENSOR_TYPE_2, SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME, calcIndexForHexAddress("50"));
        map.put(EXTRA_SPACE, 32);
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER, 16);
        map.put(ABTASTRATE, calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE, calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE, calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE, calcIndexForHexAddress("8"));
        // Divider for the decimal places of decoded values; the temp map uses 100 instead for the
        // TEMP type.
        map.put(NACHKOMMASTELLEN_DIVIDER, 10);
        // Packet size threshold of 88 for this layout; the temp and TK maps use 64.
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET, 88);
        // Callers get a read-only view, so any put on it throws UnsupportedOperationException;
        // each call builds a new map.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Mapping for sonalogger
     */
    public static Map<String,Integer> createMapForSonalogger() {
        // Same layout and values as the clima map apart from LIMITS_SENSOR_TYPE_1.
        Map<String,Integer> map = new HashMap<>();
        map.put(MESSWERTE, calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS, calcIndexForHexAddress("0D"));
        map.put(STATUSBITS, calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1, calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2, calcIndexForHexAddress("18"));
        map.put(START_TIME, calcIndexForHexAddress("50"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS, 128);
        map.put(START_TIME_SECONDS_OFFSET, 0);
        map.put(START_TIME_MINUTES_OFFSET, 1);
        map.put(START_TIME_HOURS_OFFSET, 2);
        map.put(START_TIME_DAY_OFFSET, 3);
        map.put(START_TIME_MONTH_OFFSET, 4);
        map.put(START_TIME_YEAR_OFFSET, 5);
        //same for firestart time
        map.put(LIMITS_START_TIME_SECONDS_OFFSET, 0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET, 1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET, 2);
        map.put(LIMITS_START_TIME_DAY_OFFSET, 3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET, 4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET, 5);
        // sensor type decoding bitmask
        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT, 2);
        //bit of the flag for using limits
        map.put(GRENZWERT_NUTZEN_BIT, 3);
        map.put(LIMITS_ADDRESS, 40);
        map.put(LIMITS_AF_INDEX, 60);
        // SONA in place of MOISTURE is the only change from the clima map.
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.SONA.getID());
        map.put(LIMITS_SENSOR_TYPE_2, SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME, calcIndexForHexAddress("50"));
        map.put(EXTRA_SPACE, 32);
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER, 16);
        map.put(ABTASTRATE, calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE, calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE, calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE, calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER, 10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET, 88);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Mapping for axl and temp loggers
     */
    public static Map<String,Integer> createMapForAxlTempLogger() {
        // Same layout as the clima and sona maps, with the axl sensor as the first limit sensor
        // type.
        Map<String,Integer> map = new HashMap<>();
        map.put(MESSWERTE, calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS, calcIndexForHexAddress("0D"));
        map.put(STATUSBITS, calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1, calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2, calcIndexForHexAddress("18"));
        map.put(START_TIME, calcIndexForHexAddress("50"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS, 128);
        map.put(START_TIME_SECONDS_OFFSET, 0);
        map.put(START_TIME_MINUTES_OFFSET, 1);
        map.put(START_TIME_HOURS_OFFSET, 2);
        map.put(START_TIME_DAY_OFFSET, 3);
        map.put(START_TIME_MONTH_OFFSET, 4);
        map.put(START_TIME_YEAR_OFFSET, 5);
        //same for firestart time
        map.put(LIMITS_START_TIME_SECONDS_OFFSET, 0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET, 1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET, 2);
        map.put(LIMITS_START_TIME_DAY_OFFSET, 3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET, 4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET, 5);
        // sensor type decoding bitmask
        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT, 2);
        //bit of the flag for using limits
        map.put(GRENZWERT_NUTZEN_BIT, 3);
        map.put(LIMITS_ADDRESS, 40);
        map.put(LIMITS_AF_INDEX, 60);
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.AXL.getID());
        map.put(LIMITS_SENSOR_TYPE_2, SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME, calcIndexForHexAddress("50"));
        map.put(EXTRA_SPACE, 32);
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER, 16);
        map.put(ABTASTRATE, calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE, calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE, calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE, calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER, 10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET, 88);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Mapping for temp logger
     */
    public static Map<String,Integer> createMapForTempLogger(LoggerType.Type type) {
        // The type argument only picks the divider and LIMITS_SENSOR_TYPE_1, and every other entry
        // is the same for all types. The channel bits, EXTRA_SPACE and LIMITS_SENSOR_TYPE_2 are
        // never put, so get returns null for those keys.
        Map<String,Integer> map = new HashMap<>();
        // Measurements start at address 50, index 120, six slots earlier than the 126 of the clima
        // family.
        map.put(MESSWERTE, calcIndexForHexAddress("50"));
        map.put(BETRIEBSMODUS, calcIndexForHexAddress("0D"));
        map.put(STATUSBITS, calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1, calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2, calcIndexForHexAddress("18"));
        // Start time sits at address 00, giving index 0, with its fields ordered day, month, year,
        // hours, minutes and seconds per the offsets below.
        map.put(START_TIME, calcIndexForHexAddress("00"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS, 0);
        map.put(START_TIME_SECONDS_OFFSET, 5);
        map.put(START_TIME_MINUTES_OFFSET, 4);
        map.put(START_TIME_HOURS_OFFSET, 3);
        map.put(START_TIME_DAY_OFFSET, 0);
        map.put(START_TIME_MONTH_OFFSET, 1);
        map.put(START_TIME_YEAR_OFFSET, 2);
        //same for firestart time
        map.put(LIMITS_START_TIME_SECONDS_OFFSET, 0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET, 1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET, 2);
        map.put(LIMITS_START_TIME_DAY_OFFSET, 3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET, 4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET, 5);
        map.put(GRENZWERT_NUTZEN_BIT, 3);
        // Raw address 64 is hex 40, the same place as LIMITS_AF_INDEX, whose index is 8 * 12 = 96.
        map.put(LIMITS_ADDRESS, 64);
        map.put(LIMITS_AF_INDEX, calcIndexForHexAddress("40"));
        // Address 20 is 32 in decimal, giving 4 * 12 = 48.
        map.put(LIMITS_START_TIME, calcIndexForHexAddress("20"));
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER, 16);
        map.put(ABTASTRATE, calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE, calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE, calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE, calcIndexForHexAddress("8"));
        // Only TEMP gets divider 100; TK, PT100 and any other value, including null, fall through
        // to 10.
        if (type == LoggerType.Type.TEMP) {
            map.put(NACHKOMMASTELLEN_DIVIDER, 100);
            map.put(LIMITS_SENSOR_TYPE_1, SensorType.TEMP.getID());
        } else {
            map.put(NACHKOMMASTELLEN_DIVIDER, 10);
            if (type == LoggerType.Type.TK) {
                map.put(LIMITS_SENSOR_TYPE_1, SensorType.TK.getID());
            } else {
                // Any type other than TEMP and TK, including null, gets the PT100 sensor ID.
                map.put(LIMITS_SENSOR_TYPE_1, SensorType.PT100.getID());
            }
        }
        // Smaller packet threshold than the 88 of the clima family.
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET, 64);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Mapping for tk logger
     */
    public static Map<String,Integer> createMapForTKLogger() {
        // Matches createMapForTempLogger called with TK entry for entry, except
        // LIMITS_SENSOR_TYPE_1.
        Map<String,Integer> map = new HashMap<>();
        map.put(MESSWERTE, calcIndexForHexAddress("50"));
        map.put(BETRIEBSMODUS, calcIndexForHexAddress("0D"));
        map.put(STATUSBITS, calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1, calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2, calcIndexForHexAddress("18"));
        map.put(START_TIME, calcIndexForHexAddress("00"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS, 0);
        map.put(START_TIME_SECONDS_OFFSET, 5);
        map.put(START_TIME_MINUTES_OFFSET, 4);
        map.put(START_TIME_HOURS_OFFSET, 3);
        map.put(START_TIME_DAY_OFFSET, 0);
        map.put(START_TIME_MONTH_OFFSET, 1);
        map.put(START_TIME_YEAR_OFFSET, 2);
        //same for firestart time
        map.put(LIMITS_START_TIME_SECONDS_OFFSET, 0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET, 1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET, 2);
        map.put(LIMITS_START_TIME_DAY_OFFSET, 3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET, 4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET, 5);
        map.put(GRENZWERT_NUTZEN_BIT, 3);
        map.put(LIMITS_ADDRESS, 64);
        map.put(LIMITS_AF_INDEX, calcIndexForHexAddress("40"));
        // The TEMP ID goes here, where createMapForTempLogger with TK stores the TK ID.
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME, calcIndexForHexAddress("20"));
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER, 16);
        map.put(ABTASTRATE, calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE, calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE, calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE, calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER, 10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET, 64);
        // Returned read-only, like the other maps.
        return Collections.unmodifiableMap(map);
    }
}
