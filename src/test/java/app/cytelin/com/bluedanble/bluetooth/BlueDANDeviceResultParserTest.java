/*
 * Feeds logger answers through Frames.receive in notification-sized pieces and into
 * BlueDANDeviceResultParser, then checks the parsed fields of each answer kind: A3 status, the
 * AA55AAA2 special status, B6 battery, the acknowledgement, AD EEPROM reads, full AF read-outs and
 * B7 live values. The LoggerType object decides how the same bytes are read, so one dump serves
 * both Clima and Sona, and limits scale differently per type. VOLT results depend on a
 * calibration: its DeviceExtras feed the AD limits parse, and its decimal count feeds the AF
 * parse.
 */
package app.cytelin.com.bluedanble.bluetooth;

import static app.cytelin.com.bluedanble.bluetooth.Frames.bytes;
import static app.cytelin.com.bluedanble.bluetooth.Frames.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.logger.AxlTempLogger;
import app.cytelin.com.bluedanble.logger.ClimaLogger;
import app.cytelin.com.bluedanble.logger.PT100Logger;
import app.cytelin.com.bluedanble.logger.SonaLogger;
import app.cytelin.com.bluedanble.logger.TKLogger;
import app.cytelin.com.bluedanble.logger.TemperaturLogger;
import app.cytelin.com.bluedanble.logger.VoltLogger;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The logger answers of notes/protocol.md §3-§4, received in BLE notifications and parsed the way
 * BLEWorkflowProcessor does it, through BlueDANDeviceResultParser.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueDANDeviceResultParserTest {

    /**
     * Tolerance for double comparisons of scaled values such as 21.35 or 1.234.
     */
    private static final double DELTA = 1e-9;
    /**
     * Notification size for every answer except AF, whose read-out arrives one 12-byte dump line
     * at a time.
     */
    private static final int NOTIFICATION_LENGTH = 20;
    private static final int AF_LINE_LENGTH = 12;

    // TEMP layout; limits 100.00 / 0.50 at 0x40, values 1234 and 123 at 0x50
    private static final String AF_VOLT_DUMP =
            "07 03 25 09 05 30 01 01  00 00  27 CF\n" +
            "00 01 01 3C 01 86 FF FF  00 08  08 2B\n" +
            "4B 65 6C 6C 65 72 20 31  00 10  E9 FF\n" +
            "20 20 20 20 20 20 20 FF  00 18  DD C7\n" +
            "FF FF FF FF FF FF FF FF  00 20  7E B5\n" +
            "FF FF FF FF FF FF FF FF  00 28  FF BD\n" +
            "FF FF FF FF FF FF FF FF  00 30  6C 84\n" +
            "FF FF FF FF FF FF FF FF  00 38  ED 8C\n" +
            "27 10 00 32 FF FF FF FF  00 40  8D 73\n" +
            "FF FF FF FF FF FF FF FF  00 48  93 1B\n" +
            "04 D2 00 7B FF FF FF FF  00 50  C7 AC\n" +
            "FF FF FF FF FF FF FF FF  FF FF  47 D8\n";

    /**
     * START is 07.03.25 09:05:30 in Joda's default time zone; the A3 frame and the first dump line
     * carry the same start as 07 03 25 09 05 30.
     */
    private static final long START = new DateTime(2025, 3, 7, 9, 5, 30).getMillis();
    private static final long MINUTE = 60000L;

    @Test
    public void statusA3() {
        // After the serial and C3 come the start, the delay 01 01 00 and the rate 01 01 3C, which
        // less 0x010100 give 0 and 60 s, then mode 88 and EEPROM address 00 5C.
        byte[] frame = bytes("12 34 56 C3 07 03 25 09 05 30 01 01 00 01 01 3C 01 88 00 5C 06 59");
        BlueDANCommandGenericParserResult result = parseGeneric(BlueDANCommand.A3, new TemperaturLogger(),
                receive(BlueDANCommand.A3, frame, NOTIFICATION_LENGTH));

        assertTrue(result.getErrors().toString(), result.wasParsingSuccessful());
        assertEquals("123456", result.getSerialNumber());
        assertEquals("C3", result.getConfirmationValue());
        StatusInformation status = result.getStatusInformations();
        assertEquals(START, status.getDataLoggerStartTime().getMillis());
        assertEquals(0, status.getVerzoegerungsTimeInSeconds());
        assertEquals(60, status.getAbtastRate());
        assertTrue(status.getStatusBitsDeviceStarted());
        assertFalse(status.getStatusBitsIsEPPROMFull());
        assertEquals((byte) 0x88, status.getBetriebsModus().getValueAsByte());
        assertEquals(0x5C, status.getEpromAddress());

        // a changed byte fails the CRC
        frame[17] = (byte) 0x86;
        // Byte 17 is the mode byte 0x88 checked above; the altered frame goes to the parser as it
        // is, without receive, and must fail.
        assertFalse(parseGeneric(BlueDANCommand.A3, new TemperaturLogger(), frame).wasParsingSuccessful());
    }

    @Test
    public void specialStatusAA55AAA2() {
        // The answer starts with the serial even though the AA55AAA2 request carries none; 0x20
        // gives 32 KB of EEPROM and 0x21 gives firmware 2.1.
        BlueDANCommandGenericParserResult result = parseGeneric(BlueDANCommand.AA55AAA2, new ClimaLogger(),
                receive(BlueDANCommand.AA55AAA2, bytes("12 34 56 20 21 00 01 30 9B"), NOTIFICATION_LENGTH));

        assertTrue(result.wasParsingSuccessful());
        assertTrue(result.wasCRCCheckSuccessful());
        assertEquals(32, result.getSizeOfEPROMinKBytes());
        assertEquals("2.1", result.getVersionNumberOfFirmware());
        assertEquals(0, result.getLoeschByte());
        assertEquals(1, result.getTimeBase());
    }

    @Test
    public void batteryB6() {
        BlueDANCommandGenericParserResult result = parseGeneric(BlueDANCommand.B6, new ClimaLogger(),
                receive(BlueDANCommand.B6, bytes("12 34 56 C6 55 FC 0D"), NOTIFICATION_LENGTH));

        assertTrue(result.wasParsingSuccessful());
        // The byte after C6, 0x55, is 85.
        assertEquals(85, result.getBatteryState());
    }

    @Test
    public void acknowledgementB0() {
        // B1, B2 and BE are acknowledged the same way and parsed by the same parser
        BlueDANCommandGenericParserResult result = parseGeneric(BlueDANCommand.B0, new ClimaLogger(),
                receive(BlueDANCommand.B0, bytes("12 34 56 C0 92 FF"), NOTIFICATION_LENGTH));

        assertTrue(result.wasParsingSuccessful());
        assertTrue(result.wasCRCCheckSuccessful());
        // Every answer's confirmation is C plus the low digit of its command: B0 gives C0, A3
        // gives C3, AD gives CD.
        assertEquals("C0", result.getConfirmationValue());
    }

    @Test
    public void eepromReadAD() {
        BlueDANCommandGenericParserResult name = parseAD(new TemperaturLogger(), ADParser.InfoToParseFor.MESSREIHEN_NAME,
                "12 34 56 CD 4B 65 6C 6C 65 72 20 31 20 20 20 20 20 20 20 FF 62 8D", null);
        assertEquals("123456", name.getSerialNumber());
        assertEquals("Keller 1", name.getMessreihenName());

        LimitsHolder tempLimits = parseAD(new TemperaturLogger(), ADParser.InfoToParseFor.LIMITS,
                "12 34 56 CD 0B B8 42 26 FF FF FF FF FF FF FF FF FF FF FF FF A8 61", null).getLimits();
        // The TEMP upper limit 0B B8 is 3000 hundredths, that is 30.00.
        assertLimits(tempLimits, SensorType.TEMP, 30.0, -5.5);

        LimitsHolder climaLimits = parseAD(new ClimaLogger(), ADParser.InfoToParseFor.LIMITS,
                "12 34 56 CD 03 84 00 C8 01 F4 40 32 FF FF FF FF FF FF FF FF 08 6C", null).getLimits();
        // Clima limits read as tenths: 03 84 = 900 gives 90.0, 00 C8 = 200 gives 20.0, and 01 F4 =
        // 500 gives 50.0.
        assertLimits(climaLimits, SensorType.MOISTURE, 90.0, 20.0);
        assertLimits(climaLimits, SensorType.TEMP, 50.0, -5.0);

        // 00 FA is 250 cm, the same height the Sona screen test writes with BE.
        assertEquals(250, parseAD(new SonaLogger(), ADParser.InfoToParseFor.MAX_HEIGHT_BUCKET,
                "12 34 56 CD 00 FA 00 00 00 00 00 00 FF FF FF FF FF FF FF FF 2C C7", null).getExtraSpaceIntegerValue());

        // VOLT: the calibration read at 0x0030, then the limits divided by 10^decimals
        BlueDANCommandGenericParserResult calibrationResult = parseAD(new VoltLogger(), ADParser.InfoToParseFor.CALIBRATION,
                "12 34 56 CD 00 00 0F FF 00 00 27 10 02 56 20 20 00 1D 00 00 4D 3F", null);
        // The calibration result carries the DeviceExtras that the VOLT limits parse below needs;
        // the other AD cases pass null.
        Calibration calibration = calibrationResult.getCalibration();
        assertTrue(calibration.isCrcOk());
        assertTrue(calibration.isCalibrated());
        assertEquals(0, calibration.getMessBereichMin());
        // In the calibration frame, 27 10 = 10000 is the range maximum and 02 is the decimal
        // count.
        assertEquals(10000, calibration.getMessBereichMax());
        assertEquals(2, calibration.getNachkommaStellen());
        assertEquals("V  ", calibration.getUnit());
        DeviceExtras extras = calibrationResult.getDeviceExtras();
        // With two decimals, 27 10 = 10000 becomes 100.00 and 00 32 = 50 becomes 0.50.
        assertLimits(parseAD(new VoltLogger(), ADParser.InfoToParseFor.LIMITS,
                "12 34 56 CD 27 10 00 32 FF FF FF FF FF FF FF FF FF FF FF FF 5F 05", extras).getLimits(),
                SensorType.VOLT, 100.0, 0.5);
        // the same calibration after unwritten EEPROM bytes 0x3E-0x3F, in a frame whose CRC starts
        // with FF
        assertTrue(parseAD(new VoltLogger(), ADParser.InfoToParseFor.CALIBRATION,
                "12 36 48 CD 00 00 0F FF 00 00 27 10 02 56 20 20 00 1D FF FF FF 5B", null).getCalibration().isCalibrated());
    }

    /**
     * Each advertising structure is a length byte, counting the type byte and the data, followed
     * by the type: 02 01 06 is flags, 07 FF covers the manufacturer type, the two-byte company ID
     * and four data bytes, and 03 03 lists a 16-bit service UUID. Only the four bytes after the
     * company ID appear in the output.
     */
    @Test
    public void manufacturerDataOfAScanRecord() {
        // flags, manufacturer data of company 0x0059 ("ABCD"), then the service UUID 0x2220
        assertEquals("\n  Advertisement Data: 41 42 43 44 (\"ABCD\")",
                BLEScanRecordParser.parse(bytes("02 01 06 07 FF 59 00 41 42 43 44 03 03 20 22")));
    }

    @Test
    public void readOutAFTemp() {
        // The TEMP and Sona read-outs pass -1 as decimals, while the VOLT read-out passes the 2
        // from its calibration.
        LoggerData loggerData = readOut(new TemperaturLogger(), Frames.AF_TEMP_DUMP, -1);

        assertEquals("Keller 1", loggerData.getMessReihenName());
        assertEquals(START, loggerData.getStartTime().getMillis());
        assertEquals(60, loggerData.getAbtastrate());
        // Values step one minute apart at the 60 s rate, until a time stamp stored after the third
        // value dates the fourth at 10:00:00.
        long stamp = new DateTime(2025, 3, 7, 10, 0, 0).getMillis();
        // the time stamp 07.03.25 10:00:00 between the third and the fourth value
        assertValues(loggerData.getValues(),
                SensorType.TEMP, 21.40, START,
                SensorType.TEMP, 21.50, START + MINUTE,
                SensorType.TEMP, -0.50, START + 2 * MINUTE,
                SensorType.TEMP, 5.00, stamp);
    }

    @Test
    public void readOutAFClimaAndSona() {
        // The result is parsed directly rather than through readOut so that its limits can be
        // checked as well as the read-out.
        BlueDANCommandGenericParserResult clima = parseGeneric(BlueDANCommand.AF, new ClimaLogger(), afBuffer(Frames.AF_CLIMA_DUMP));
        assertTrue(clima.getErrors().toString(), clima.wasParsingSuccessful());
        assertLimits(clima.getLimits(), SensorType.MOISTURE, 90.0, 20.0);
        assertLimits(clima.getLimits(), SensorType.TEMP, 50.0, -5.0);
        assertEquals("Keller 1", clima.getCompleteDataLoggerReadout().getMessReihenName());
        // Clima values come in moisture-temperature pairs that share one time per sample. The same
        // stored 453 gives 45.3 moisture for Clima but stays 453 for Sona.
        assertValues(clima.getCompleteDataLoggerReadout().getValues(),
                SensorType.MOISTURE, 45.3, START,
                SensorType.TEMP, 21.5, START,
                SensorType.MOISTURE, 45.4, START + MINUTE,
                SensorType.TEMP, -0.5, START + MINUTE);

        // the Sona logger has the same layout; its distance is stored raw
        assertValues(readOut(new SonaLogger(), Frames.AF_CLIMA_DUMP, -1).getValues(),
                SensorType.SONA, 453, START,
                SensorType.TEMP, 21.5, START,
                SensorType.SONA, 454, START + MINUTE,
                SensorType.TEMP, -0.5, START + MINUTE);
    }

    @Test
    public void readOutAFVolt() {
        // 2 decimals from the stored calibration
        BlueDANCommandGenericParserResult volt = parseGeneric(BlueDANCommand.AF, new VoltLogger(), afBuffer(AF_VOLT_DUMP), 2);
        assertTrue(volt.getErrors().toString(), volt.wasParsingSuccessful());
        assertLimits(volt.getLimits(), SensorType.VOLT, 100.0, 0.5);
        // Each dump line holds eight EEPROM bytes, the two-byte address they start at and two more
        // bytes, and the FF FF address line ends the dump. At 0x50, 04 D2 = 1234 and 00 7B = 123
        // become 12.34 and 1.23 with two decimals, and the limits at 0x40 scale the same way.
        assertValues(volt.getCompleteDataLoggerReadout().getValues(),
                SensorType.VOLT, 12.34, START,
                SensorType.VOLT, 1.23, START + MINUTE);
    }

    @Test
    public void onlineValueB7OfEachLoggerType() {
        String temp = "24 4D 57 30 3B 2B 30 32 31 2E 33 35 09 F8 43 0A"; // $MW0;+021.35\t°C\n
        // The three temperature logger types must read the same one-value line alike.
        for (LoggerType tempType : new LoggerType[]{new TemperaturLogger(), new PT100Logger(), new TKLogger()}) {
            assertOnlineValues(tempType, temp, SensorType.TEMP, 21.35);
        }
        assertOnlineValues(new ClimaLogger(), "24 4D 57 30 3B 2B 30 34 35 2E 33 09 25 72 46 3B 2B 30 32 31 2E 35 09 F8 43 0A",
                SensorType.MOISTURE, 45.3, SensorType.TEMP, 21.5);
        // 2350 is the distance behind the fill-level test's 265 cm.
        assertOnlineValues(new SonaLogger(), "24 4D 57 30 3B 2B 32 33 35 30 09 6D 6D 3B 2B 30 32 31 2E 35 09 F8 43 0A",
                SensorType.SONA, 2350, SensorType.TEMP, 21.5);
        // $MW0;+001.2\tg;+021.5\t°C\n
        assertOnlineValues(new AxlTempLogger(), "24 4D 57 30 3B 2B 30 30 31 2E 32 09 67 3B 2B 30 32 31 2E 35 09 F8 43 0A",
                SensorType.AXL, 1.2, SensorType.TEMP, 21.5);
        // $MW0;+000001.2340\tV\n
        assertOnlineValues(new VoltLogger(), "24 4D 57 30 3B 2B 30 30 30 30 30 31 2E 32 33 34 30 09 56 0A",
                SensorType.VOLT, 1.234);
    }

    /**
     * There are two overloads, without and with the decimal count that VOLT read-outs need.
     */
    private static BlueDANCommandGenericParserResult parseGeneric(BlueDANCommand command, LoggerType type, byte[] data) {
        return BlueDANDeviceResultParser.parseGeneric(command, type, data);
    }

    private static BlueDANCommandGenericParserResult parseGeneric(BlueDANCommand command, LoggerType type, byte[] data,
                                                                  int decimals) {
        return BlueDANDeviceResultParser.parseGeneric(command, type, data, decimals);
    }

    private static BlueDANCommandGenericParserResult parseAD(LoggerType type, ADParser.InfoToParseFor info, String hex,
                                                             DeviceExtras extras) {
        BlueDANCommandGenericParserResult result = BlueDANDeviceResultParser.parseAD(type,
                receive(BlueDANCommand.AD, bytes(hex), NOTIFICATION_LENGTH), info, extras);
        // Every AD case must parse, and the message names the info asked for together with the
        // parser's errors.
        assertTrue(info + ": " + result.getErrors(), result.wasParsingSuccessful());
        return result;
    }

    /**
     * One 12-byte line per notification; complete only with the terminator line.
     */
    private static byte[] afBuffer(String dump) {
        return receive(BlueDANCommand.AF, bytes(dump), AF_LINE_LENGTH);
    }

    private static LoggerData readOut(LoggerType type, String dump, int decimals) {
        BlueDANCommandGenericParserResult result = parseGeneric(BlueDANCommand.AF, type, afBuffer(dump), decimals);
        assertTrue(result.getErrors().toString(), result.wasParsingSuccessful());
        assertTrue(result.wasCRCCheckSuccessful());
        // This requires every address line up to the terminator to have arrived, not only a
        // successful parse.
        assertTrue(result.getCompleteDataLoggerReadout().wasContentOfAllAddressesReceived());
        return result.getCompleteDataLoggerReadout();
    }

    private static void assertLimits(LimitsHolder limits, SensorType type, double upper, double lower) {
        // Each limit is looked up per sensor type and direction, so a holder with several types is
        // checked one type at a time.
        assertEquals(type + " upper", upper, limits.getValueOf(type, Limit.LimitType.UPPER_LIMIT), DELTA);
        assertEquals(type + " lower", lower, limits.getValueOf(type, Limit.LimitType.LOWER_LIMIT), DELTA);
    }

    /**
     * @param expected triples of sensor type, value and time
     */
    private static void assertValues(List<TimedOnlineValue> values, Object... expected) {
        assertNotNull(values);
        // There are three entries per value, so twelve expected objects mean four values; the
        // count is checked first so the loop cannot run past either list.
        assertEquals(values.toString(), expected.length / 3, values.size());
        for (int i = 0; i < values.size(); i++) {
            TimedOnlineValue value = values.get(i);
            assertEquals("type " + i, expected[i * 3], value.getSensorType());
            // Going through Number lets raw integers such as 453 and doubles such as 45.3 share
            // one argument list.
            assertEquals("value " + i, ((Number) expected[i * 3 + 1]).doubleValue(), value.getValue(), DELTA);
            assertEquals("time " + i, ((Number) expected[i * 3 + 2]).longValue(), value.getUtcTime());
        }
    }

    /**
     * @param expected pairs of sensor type and value
     */
    private static void assertOnlineValues(LoggerType type, String hex, Object... expected) {
        BlueDANCommand_B7_ParserResult result = BlueDANDeviceResultParser.parseB7(type,
                receive(BlueDANCommand.B7, bytes(hex), NOTIFICATION_LENGTH));
        // The type name and the parser errors form every message, so a failure shows which logger
        // type broke.
        String what = type.getType() + " " + result.getErrors();
        assertTrue(what, result.wasParsingSuccessful());
        List<ParsedOnlineValue> values = result.parsedValues();
        // Pairs, so the VOLT call's two arguments mean one value and the Clima call's four mean
        // two.
        assertEquals(what, expected.length / 2, values.size());
        for (int i = 0; i < values.size(); i++) {
            assertEquals(what, expected[i * 2], values.get(i).getType());
            assertEquals(what, ((Number) expected[i * 2 + 1]).doubleValue(), values.get(i).getValue(), DELTA);
        }
    }
}
