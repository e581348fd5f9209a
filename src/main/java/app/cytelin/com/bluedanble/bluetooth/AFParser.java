/*
 * Turns a logger's raw AF readout, a buffer of 12-byte lines, into a LoggerData and a generic
 * parser result. parse loads the address map for the logger type and checks every full line's CRC
 * and the line address sequence. If the CRCs pass and the work mode byte is not 0xFF, it reads the
 * header fields and then walks the measurement area. The fields data, eepromMap and currentIndex
 * are set per parse call and read by every helper, so parse calls on one instance must not
 * overlap. parseTimeStamp also moves currentIndex, which ties it to the walk in parseMessreihe.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.content.ContentValues;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AFParser {
    private static final String TAG = AFParser.class.getSimpleName();
    /**
     * Buffer under parse; replaced at the start of every parse call and read by all helpers.
     */
    private byte[] data;
    /**
     * Named byte offsets and constants for the current logger type; each lookup unboxes the value,
     * so a key that a standard Map lacks would make it throw NullPointerException.
     */
    private Map<String, Integer> eepromMap;
    /**
     * Read cursor in the measurement area; both parseMessreihe and parseTimeStamp advance it.
     */
    int currentIndex = 0;


    /**
     * Uses a multiplikator of 1, so VOLT values are divided by 10.
     */
    public BlueDANCommandGenericParserResult parse(byte[] data, LoggerType loggerType) {
        return parse(data, loggerType, 1);
    }

    /**
     * multiplikator is the power of ten that VOLT raw values are divided by. The checks here
     * report their problems as errors on the returned result instead of throwing.
     */
    public BlueDANCommandGenericParserResult parse(byte[] data, LoggerType loggerType, int multiplikator) {
        //setup
        eepromMap = EEPROMMaps.getAdressValueMapping(loggerType);
        this.data = data;

        //build result and setup some info
        BlueDANCommandGenericParserResult blueDANCommand_AfResult = new BlueDANCommandGenericParserResult();

        // A short packet gets only this error; no LoggerData is attached to the result in that
        // case.
        if(data.length >= eepromMap.get("MinimalBytezahlFuerPaket")) {

            // Integer division, so trailing bytes that do not fill a line are not covered by the
            // CRC or address checks (100 bytes give 8 lines and 4 spare bytes).
            int numlines = data.length / 12; //Wieviele Zeilen von je 12 Byte haben wir
            // Created before the checks so the completeness flag can be stored on it even when the
            // CRC check fails; it is attached to the result on every path through this branch.
            LoggerData loggerData = new LoggerData(loggerType);
            /**
             * Checks
             */

            //prüfen ob alle CRC in den Zeilen valide sind
            boolean wasSuccessfullyChecked = checkCRC(blueDANCommand_AfResult, numlines);

            //prüfen ob alle Zeilen vorhanden sind
            checkThatThePackageIsComplete(blueDANCommand_AfResult, numlines, loggerData);

            //Wenn alle CRCs in Ordnung sind
            if (wasSuccessfullyChecked) {

                //start parsing
                BetriebsModus betriebsModus = new BetriebsModus(data[eepromMap.get("Betriebsmodus")]);
                // The byte 0xFF reads as -1 here. The header and values are then skipped, leaving
                // loggerData without a work mode.
                if (betriebsModus.getValueAsByte() != -1) {

                    loggerData.setBetriebsModus(betriebsModus);

                    // The start time must be set before parseMessreihe, which reads it as its base
                    // time; the first-limit time is read only when limit control is on.
                    parseStartTime(blueDANCommand_AfResult, loggerData);
                    parseTimeAtZero(loggerData);
                    if(loggerData.getBetriebsModus().isGrenzwertControllingOn()){
                        parseFirstLimitsFiredStartTime(blueDANCommand_AfResult, loggerData);
                    }

                    parseVerzoegerungszeit(blueDANCommand_AfResult, loggerData);
                    parseAbtastrate(blueDANCommand_AfResult, loggerData);
                    parseStatusBits(data[eepromMap.get("Statusbits")], blueDANCommand_AfResult, loggerData);
                    parseMessreihenname(loggerData);

                    // Limits go onto the result only, not onto loggerData.
                    parseLimits(blueDANCommand_AfResult);

                    // An unreadable start time leaves null; epoch 0 stands in so parseMessreihe
                    // can call getMillis, and value times then count from 1970.
                    if (loggerData.getStartTime() == null) {
                        loggerData.setStartTime(new DateTime(0L));
                    }

                    parseMessreihe(loggerData, blueDANCommand_AfResult, multiplikator);

                } else {
                    blueDANCommand_AfResult.addError("Logger in factory state. No valid work mode set");
                }
            }

            // Also attached after a CRC failure or in factory state, holding only what was set
            // before that point.
            blueDANCommand_AfResult.setCompleteDataLoggerReadout(loggerData);

        } else {
            blueDANCommand_AfResult.addError("Not enough data. Was the package received completely?");
        }


        return blueDANCommand_AfResult;
    }

    /**
     * LimitsParser receives the whole buffer and the map plus the start index of the first limit
     * value.
     */
    private void parseLimits(BlueDANCommandGenericParserResult blueDANCommand_AfResult) {
        blueDANCommand_AfResult.setLimits(LimitsParser.parse(data, eepromMap, eepromMap.get("LimitByteIndexInAFDataFirstValue")));
    }

    /**
     * Values are stored channel by channel in the order of getOrderedSensorTypes, two bytes each,
     * with a timestamp able to appear in place of any value. Each 12-byte line carries value bytes
     * only at offsets 0 to 7; offsets 8 and 9 hold the line address and are skipped along with 10
     * and 11.
     */
    private void parseMessreihe(LoggerData loggerData, BlueDANCommandGenericParserResult blueDANCommand_AfResult, int multiplikator){
        ArrayList<SensorType> sensorTypes = loggerData.getOrderedSensorTypes();
        // With no channels nothing is read, which also keeps sensorTypes.get below from failing on
        // an empty list.
        if (sensorTypes == null || sensorTypes.isEmpty()) {
            return;
        }

        // Reset on each call, so one instance can parse several buffers in turn.
        currentIndex = eepromMap.get("Messwerte"); //get start address value
        long millis = loggerData.getStartTime().getMillis(); //startzeit setzen
        // Base time choice: with limit control on, the first-limit time if it parsed, else the
        // start time. Without limit control and with no channels, the delay is added, e.g. a 30 s
        // delay adds 30000 ms.
        if(loggerData.getBetriebsModus().isGrenzwertControllingOn()){//Wenn das Gerät Grenzwertsteuerung eingestellt ist, dann wird die Startzeit auf die Zeit gelegt, zu der der erste Grenzwert überschritten wurde
            if(loggerData.getFirstLimitsFiredStartTime() != null) {
                millis = loggerData.getFirstLimitsFiredStartTime().getMillis();
            }
        } else {
            if(loggerData.getNumberOfChannels() == 0 && loggerData.getVerzoegerungszeit() > 0){//Wenn das Gerät auf kanalloser Messung steht und eine verzögerungszeit hat, startet die Messung erst, nachdem diese Zeit vergangen ist
                millis += (loggerData.getVerzoegerungszeit() * 1000L);
            }
        }
        while(!isEndOfMessreihe(currentIndex)) {
            int sensorIndex = 0;

            // Stops at a 0xFFFF pair or when fewer than two bytes remain.
            while (!isEndOfMessreihe(currentIndex)) {
                double parsedValue = 0;
                // sensorIndex only moves after a value, never after a timestamp, so a timestamp
                // does not shift the channel order.
                SensorType sensorType = sensorTypes.get(sensorIndex);


                    //detect timestamp and set old timestamp
                    if(isTimeStamp(data[currentIndex])){
                        Log.e(TAG, "TimeStamp found");
                        // parseTimeStamp consumes the six timestamp bytes and moves currentIndex
                        // itself, so continue skips the step below. On -1 (bad date) the running
                        // time is kept.
                        long value = parseTimeStamp(blueDANCommand_AfResult);
                        if(value != -1){
                            millis = value;
                        }
                        continue;
                    }

                    //add value
                    switch (sensorType){
                        // NONE still yields a stored value of 0 and consumes two bytes.
                        case NONE:
                            break;
                        case TEMP:
                        case PT100:
                        case TK:
                            parsedValue = parseTempValue(currentIndex);
                            break;
                        case VOLT:
                            parsedValue = parseVoltValue(currentIndex, multiplikator);
                            break;
                        case MOISTURE:
                            parsedValue = parseMoistureValue(currentIndex);
                            break;
                        case SONA:
                            parsedValue = parseSonaValue(currentIndex);
                            break;
                        case AXL:
                            parsedValue = parseAxlValue(currentIndex);
                            break;

                    }

                //fügen den Wert dem Logger Objekt bei
                TimedOnlineValue value = new TimedOnlineValue(parsedValue, sensorType, millis);
                // Each value is stored twice: as a TimedOnlineValue and as a ContentValues row
                // with the columns TimeUtc, value and type.
                loggerData.addValue(value);
                ContentValues dbValue = new ContentValues();
                dbValue.put("TimeUtc", millis);
                dbValue.put("value", parsedValue);
                dbValue.put("type", sensorType.getID());
                loggerData.addContentValues(dbValue);

                //increase address index properly so that we get the right values
                if ((currentIndex % 12) == 6) {
                    // From offset 6 the next value slot is the start of the next line. For
                    // example, index 12 steps to 14, 16 and 18, then 18 jumps to 24. Otherwise the
                    // cursor moves one two-byte slot.
                    currentIndex += 6;
                } else {
                    currentIndex += 2;
                }


                sensorIndex++;
                //all channels of one sample are read, the next sample follows after the sampling rate
                if (sensorIndex >= sensorTypes.size()) {
                    // Time advances once per full sample, e.g. a sampling rate of 60 s adds 60000
                    // ms after the last channel.
                    sensorIndex = 0;
                    millis += (loggerData.getAbtastrate() * 1000L);
                }
            }
        }
    }

    /**
     * Raw two-byte value in tenths, e.g. 253 gives 25.3.
     */
    private double parseAxlValue(int currentIndex) {
        return ByteManipulator.convert2BytesToInt(data[currentIndex], data[currentIndex + 1]) / 10.0;
    }

    private double parseVoltValue(int currentIndex, int multiplikator) {
        // The divisor is 10 to the power of multiplikator, truncated to int: with 2 the divisor is
        // 100, and a raw 1234 gives 12.34.
        return (double) ByteManipulator.convert2BytesToInt(data[currentIndex], data[currentIndex + 1]) / (int)Math.pow(10.0, multiplikator);
    }

    /**
     * Ends when the next pair would not fit (length 100, index 99 gives 100 >= 100) or when both
     * bytes are 0xFF.
     */
    private boolean isEndOfMessreihe(int currentIndex) {
        return (currentIndex + 1 >= data.length)||((data[currentIndex] == (byte)0xff)&&(data[currentIndex + 1] == (byte)0xff));
    }

    /**
     * Raw value in tenths, as for AXL.
     */
    private double parseMoistureValue(int currentIndex) {
        return ByteManipulator.convert2BytesToInt(data[currentIndex], data[currentIndex + 1]) / 10.0;
    }

    /**
     * Raw value, no scaling.
     */
    private double parseSonaValue(int currentIndex) {
        return ByteManipulator.convert2BytesToInt(data[currentIndex], data[currentIndex + 1]);
    }

    /**
     * Bit 6 of the first byte is the sign flag and is removed before combining; bit 7 is already
     * clear here, since a set bit 7 was taken as a timestamp. If the helper yields 100 and
     * NachkommastellenDividend is 10, a flagged value gives -10.0.
     */
    private double parseTempValue(int currentIndex) {
        boolean isNegative;
        byte dataByte1 = data[currentIndex];
        isNegative = isNegativeValue(dataByte1);
        if (isNegative){
            dataByte1 -= 64;
        }
        byte dataByte2 = data[currentIndex + 1];
        double value = ByteManipulator.convert2BytesToInt(dataByte1, dataByte2) / (double)(eepromMap.get("NachkommastellenDividend"));
        return (isNegative) ? -1 * value: value;
    }

    /**
     * Each full line is checked on its own and the loop stops at the first bad one. The error
     * gives that line's start offset, e.g. the fourth line reports 36. The flag is also stored on
     * answer.
     */
    private boolean checkCRC(BlueDANCommandGenericParserResult answer, int numlines) {
        boolean wasSuccessfullyChecked = true;

        //prüfen ob alle CRC in den Zeilen valide sind
        for (int i = 0; i < numlines; i++) {
            byte[] currentLine = new byte[12];
            System.arraycopy(data, (i * 12), currentLine, 0, 12);
            if(!CRC.checkCRCInData(currentLine)) {
                answer.addError("CRC nahe Adresse:" + (i * 12) + " falsch.");
                wasSuccessfullyChecked = false;
                break;
            }
        }

        answer.setWasCRCCheckOK(wasSuccessfullyChecked);
        return wasSuccessfullyChecked;
    }

    /**
     * Reads each line's address from its bytes 8 and 9. The first must be 0 and each later one
     * must be 8 above the one before, so 0, 8, 24 fails with found 24, expected 16. The loop
     * compares lines up to, but not including, the last full line, and stops at the first
     * mismatch.
     */
    private void checkThatThePackageIsComplete(BlueDANCommandGenericParserResult answer, int numlines, LoggerData loggerData){
        //Prüfen ob alle Zeilen vorhanden sind
        int addressOffset = ByteManipulator.convert2BytesToInt(data[8], data[9]); //wir prüfen den Adressoffset der 1. Zeile
        if(addressOffset == 0) {
            loggerData.setWasContentOfAllAddressesReceived(true);
            //each following line must be 8 addresses further
            for(int i = 1; i < numlines - 1; i++) {
                int currentAddress = ByteManipulator.convert2BytesToInt(data[i * 12 + 8], data[i * 12 + 9]);
                if(currentAddress - addressOffset != 8) {
                    answer.addError("Missing or duplicate line. Found address: " + currentAddress + "  expected:" + (addressOffset + 8));
                    loggerData.setWasContentOfAllAddressesReceived(false);
                    break;
                } else {
                    addressOffset = currentAddress;
                }
            }
        } else {
            // Without address 0 the rest of the sequence is not examined.
            answer.addError("Missing Line with address 0");
            loggerData.setWasContentOfAllAddressesReceived(false);
        }
    }

    /**
     * Messreihenname: 8 ASCII Bytes aus Linie 1 und 7 ASCII Bytes aus Linie 2.
     */

    private void parseMessreihenname(LoggerData loggerData){
        // Two separate map offsets supply 8 and 7 bytes; a null from bytesToAsciiMaybe gives an
        // empty name, otherwise the text is trimmed.
        byte[] lineABytes = new byte[15];
        System.arraycopy(data, eepromMap.get("MessreihennameLine1"), lineABytes, 0, 8);
        System.arraycopy(data, eepromMap.get("MessreihennameLine2"), lineABytes, 8, 7);

        String linieA = HexAsciiHelper.bytesToAsciiMaybe(lineABytes);

        if (linieA != null) {
            loggerData.setMessReihenName(linieA.trim());
        } else {
            loggerData.setMessReihenName("");
        }
    }

    private void parseStatusBits(byte statusbit, BlueDANCommandGenericParserResult answer, LoggerData dataLoggerReadResult){
        // The status byte is stored unchanged on both objects.
        dataLoggerReadResult.setStatusBits(statusbit);
        answer.setStatusBits(statusbit);
    }


    private void parseAbtastrate(BlueDANCommandGenericParserResult answer, LoggerData dataLoggerReadResult) {
        int abtastRateIndex = eepromMap.get("Abtastrate");
        // Three consecutive bytes from the Abtastrate offset give seconds; parseMessreihe turns
        // them into milliseconds per sample.
        int abtastrate = ByteManipulator.convertIRDAThreeByteToSeconds(data[abtastRateIndex], data[abtastRateIndex + 1], data[abtastRateIndex + 2]);

        dataLoggerReadResult.setAbtastrate(abtastrate);
        answer.setAbtastRate(abtastrate);
    }

    private void parseVerzoegerungszeit(BlueDANCommandGenericParserResult answer, LoggerData dataLoggerReadResult) {
        // Unlike the sampling rate, the high, middle and low bytes come from three separate map
        // keys, so they need not be adjacent.
        int verzoegerungsrate = ByteManipulator.convertIRDAThreeByteToSeconds(data[(eepromMap.get("VerzoegerungszeitHB"))], data[(eepromMap.get("VerzoegerungszeitMB"))], data[(eepromMap.get("VerzoegerungszeitLB"))]);

        answer.setVerzoegerungsRate(verzoegerungsrate);
        dataLoggerReadResult.setVerzoegerungszeit(verzoegerungsrate);
    }

    /**
     * Das hier angegebene Datum und die Uhrzeit bezieht sich auf den ersten
     * Grenzwert der von irgendeinem Kanal verletzt wurde.
     */

    private void parseFirstLimitsFiredStartTime(BlueDANCommandGenericParserResult bluedanCommandAfResult, LoggerData dataLoggerReadResult){
        // Each of the six bytes becomes two hex digits, and those digits are used directly as the
        // decimal date text, e.g. byte 0x25 gives "25". A bad date adds a warning and stores null.
        byte[] startTimeBytes  = new byte[6];
        System.arraycopy(data, eepromMap.get("GrenzwertZeitBeiErsterUeberschreitung"), startTimeBytes, 0, 6);
        // Uses the same seconds offset and constant as parseStartTime, subtracting the constant
        // before the bytes are turned into text.
        startTimeBytes[eepromMap.get("OffsetToStartTimeBeginAddressForSeconds")] -= eepromMap.get("BitOffsetToStartTimeSecondsValue");
        String binaryString = HexAsciiHelper.bytesToHex(startTimeBytes);

        String sec = getSubString(binaryString, "GWFireStartTimeSecondsOffset");
        String min = getSubString(binaryString, "GWFireStartTimeMinutesOffset");
        String hours = getSubString(binaryString, "GWFireStartTimeHourssOffset");
        String day = getSubString(binaryString, "GWFireStartTimeDaysOffset");
        String month = getSubString(binaryString, "GWFireStartTimeMonthsOffset");
        String year = getSubString(binaryString, "GWFireStartTimeYearOffset");

        DateTime dt = null;
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
        try {
            dt = DateTime.parse(day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec, fmt);
        } catch (Exception ex) {
            bluedanCommandAfResult.addWarning("Parser warning: date information not ok, skipping date. Data:" + day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec);
            dt = null;
        }
        dataLoggerReadResult.setFirstLimitFiredStartTime(dt);
    }



    /**
     * Zeitstempel für den Zeitpunkt 0 kommt zuerst (DATA 0).
     */

    private void parseTimeAtZero(LoggerData dataLoggerReadResult){
        // Fixed layout at bytes 0 to 5, not taken from the map, in the order day, month, year,
        // hours, minutes, seconds. There is no seconds correction, and a bad date leaves null
        // without a warning.
        byte[] startTimeBytes  = new byte[6];
        System.arraycopy(data, 0, startTimeBytes, 0, 6);
        String binaryString = HexAsciiHelper.bytesToHex(startTimeBytes);

        // Character positions in the hex string, twice the byte index, e.g. seconds at 10 is byte
        // 5.
        int secondsAdress = 10;
        int minutesAdress = 8;
        int hoursAdress = 6;
        int dayAdress = 0;
        int monthAdress = 2;
        int yearAdress = 4;

        String sec = binaryString.substring(secondsAdress, secondsAdress+2);
        String min = binaryString.substring(minutesAdress, minutesAdress+2);
        String hours = binaryString.substring(hoursAdress, hoursAdress+2);
        String day = binaryString.substring(dayAdress, dayAdress+2);
        String month = binaryString.substring(monthAdress, monthAdress+2);
        String year = binaryString.substring(yearAdress, yearAdress+2);
        DateTime dt = null;
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
        try {
            dt = DateTime.parse(day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec, fmt);
        } catch (Exception ignored) {}

        dataLoggerReadResult.setTimeAtZero(dt);
    }

    /**
     * Startzeit der Messreihe.
     */

    private void parseStartTime(BlueDANCommandGenericParserResult bluedanCommandAfResult, LoggerData dataLoggerReadResult){
        // Same digit scheme as parseFirstLimitsFiredStartTime, using the StartTime keys. A bad
        // date sets null on both objects, and parse later replaces the LoggerData value with epoch
        // 0.
        byte[] startTimeBytes  = new byte[6];
        System.arraycopy(data, eepromMap.get("StartTime"), startTimeBytes, 0, 6);
        startTimeBytes[eepromMap.get("OffsetToStartTimeBeginAddressForSeconds")] -= eepromMap.get("BitOffsetToStartTimeSecondsValue");
        String binaryString = HexAsciiHelper.bytesToHex(startTimeBytes);

        String sec = getSubString(binaryString, "OffsetToStartTimeBeginAddressForSeconds");
        String min = getSubString(binaryString, "OffsetToStartTimeBeginAddressForMinutes");
        String hours = getSubString(binaryString, "OffsetToStartTimeBeginAddressForHours");
        String day = getSubString(binaryString, "OffsetToStartTimeBeginAddressForDay");
        String month = getSubString(binaryString, "OffsetToStartTimeBeginAddressForMonth");
        String year = getSubString(binaryString, "OffsetToStartTimeBeginAddressForYear");

        DateTime dt = null;
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
        try {
            dt = DateTime.parse(day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec, fmt);
        } catch (Exception ex) {
            bluedanCommandAfResult.addWarning("Parser warning: date information not ok, skipping date. Data:" + day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec);
            dt = null;
        }
        bluedanCommandAfResult.setDateTime(dt);
        dataLoggerReadResult.setStartTime(dt);
    }

    /**
     * Zeitstempel im Messwertebereich. Ein gesetztes MSB (Bit 7) des ersten Bytes markiert
     * einen Zeitstempel; seine 6 Bytes können über Zeilengrenzen verteilt sein.
     * Liefert die Zeit in Millisekunden oder -1, wenn das Datum ungültig ist.
     */
    private long parseTimeStamp(BlueDANCommandGenericParserResult blueDANCommandAfResult) {
        DateTimeFormatter fmt;
        String sec;
        String min;
        String hours;
        String day;
        String month;
        String year;
        String binaryString;
        DateTime dt;
        // Stays -1 when the timestamp is incomplete or its date does not parse.
        long retValue = -1;
        byte[] timeStampBytes = new byte[6];
        timeStampBytes[0] = data[currentIndex];
        timeStampBytes[1] = data[currentIndex + 1];

        // Only offsets 0 to 7 of a line hold data, so a timestamp starting at offset 4 or 6
        // crosses the skipped bytes. Starting at 4 it uses 4 to 7 and then 12 and 13 of the next
        // line, so its last byte is nine ahead; starting at 0 or 2 it is five ahead.
        int lastTimeStampIndex = ((currentIndex % 12) == 4 || (currentIndex % 12) == 6) ? currentIndex + 9 : currentIndex + 5;
        if (lastTimeStampIndex >= data.length) {
            blueDANCommandAfResult.addWarning("Parser warning: timestamp incomplete, skipping rest of data.");
            // Moving the cursor to the end makes isEndOfMessreihe stop the walk.
            currentIndex = data.length;
            return retValue;
        }

        // Each case leaves the cursor on the next value slot: offset 0 ends at 6, offset 2 at the
        // next line's 0, offset 4 at its 2, and offset 6 at its 4.
        switch ((currentIndex % 12)){
            case 0: {
                timeStampBytes[2] = data[currentIndex + 2];
                timeStampBytes[3] = data[currentIndex + 3];
                timeStampBytes[4] = data[currentIndex + 4];
                timeStampBytes[5] = data[currentIndex + 5];
                currentIndex += 6;
                break;
            }
            case 2: {
                timeStampBytes[2] = data[currentIndex + 2];
                timeStampBytes[3] = data[currentIndex + 3];
                timeStampBytes[4] = data[currentIndex + 4];
                timeStampBytes[5] = data[currentIndex + 5];
                currentIndex += 10;
                break;
            }
            case 4: {
                timeStampBytes[2] = data[currentIndex + 2];
                timeStampBytes[3] = data[currentIndex + 3];
                currentIndex += 8;
                timeStampBytes[4] = data[currentIndex];
                timeStampBytes[5] = data[currentIndex + 1];
                currentIndex += 2;
                break;
            }
            case 6: {
                currentIndex += 6;
                timeStampBytes[2] = data[currentIndex];
                timeStampBytes[3] = data[currentIndex + 1];
                timeStampBytes[4] = data[currentIndex + 2];
                timeStampBytes[5] = data[currentIndex + 3];
                currentIndex += 4;
                break;
            }
        }

        //clear the timestamp marker bit
        timeStampBytes[0] -= 128;
        binaryString = HexAsciiHelper.bytesToHex(timeStampBytes);

        // The timestamp uses the start-time field layout but gets no seconds correction.
        sec = getSubString(binaryString, "OffsetToStartTimeBeginAddressForSeconds");
        min = getSubString(binaryString, "OffsetToStartTimeBeginAddressForMinutes");
        hours = getSubString(binaryString, "OffsetToStartTimeBeginAddressForHours");
        day = getSubString(binaryString, "OffsetToStartTimeBeginAddressForDay");
        month = getSubString(binaryString, "OffsetToStartTimeBeginAddressForMonth");
        year = getSubString(binaryString, "OffsetToStartTimeBeginAddressForYear");

        dt = null;
        fmt = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
        try {
            dt = DateTime.parse(day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec, fmt);
        } catch (Exception ex) {
            blueDANCommandAfResult.addWarning("Parser warning: date information not ok, skipping date. Data:" + day + "." + month + "." + year + " " +  hours + ":" + min + ":" + sec);
            dt = null;
        }
        if(dt != null){
            retValue = dt.getMillis();
        }

        return retValue;
    }

    private String getSubString(String binaryString, String key){
        // The map value is a byte offset, doubled to index the hex string, e.g. offset 3 takes
        // characters 6 and 7.
        return binaryString.substring(eepromMap.get(key) * 2, eepromMap.get(key) * 2 + 2);
    }


    private boolean isNegativeValue(byte value) {
        // Tests bit 6 (0x40).
        return ((value & 64) != 0) ? true : false;
    }

    private boolean isTimeStamp(int value) {
        // Tests bit 7 (0x80); a byte passed in keeps that bit after sign extension to int.
        return ((value & 128) != 0) ? true : false;
    }

}
