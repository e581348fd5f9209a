/*
 * Describes the volt logger type: a single SensorType.VOLT channel whose label and CSV column
 * depend on a unit, a range of 0 to Short.MAX_VALUE, required calibration data, and a
 * volt-specific B7 parser. Unlike the temperature types, it builds its own EEPROM address map
 * once, in a static unmodifiable field shared by every instance. Both getChannelsNames with device
 * extras and getHeaderLineForCSV choose between volt and ampere by searching a string for 'V'
 * first and 'A' second.
 */
package app.cytelin.com.bluedanble.logger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.bluetooth.B7Parser;
import app.cytelin.com.bluedanble.bluetooth.EEPROMMaps;
import app.cytelin.com.bluedanble.bluetooth.VoltB7Parser;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.remote_service.MessageKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoltLogger implements LoggerType {

    /**
     * The mode is ignored, and a new list with only VOLT is returned.
     */
    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus _betriebsmodus) {
        ArrayList<SensorType> returnList = new ArrayList<>();
        returnList.add(SensorType.VOLT);

        return returnList;
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources r) {
        ArrayList<String> names = new ArrayList<>();
        names.add("TODO Falscher Aufruf");
        return names;
    }

    /**
     * With extras, the label follows the unit string. A 'V' chooses volt and is checked before
     * 'A', so a unit containing both letters gives the volt label, and a unit with neither leaves
     * the list empty. Without extras, the volt label is the default. getUnit must not return null
     * when extras are given.
     */
    @Override
    public ArrayList<String> getChannelsNames(Resources r, DeviceExtras deviceExtras) {
        ArrayList<String> names = new ArrayList<>();
        if (deviceExtras != null) {
            String unit = deviceExtras.getUnit();
            if (unit.contains("V"))
                names.add(r.getString(R.string.data_logger_view_label_volt));
            else if (unit.contains("A"))
                names.add(r.getString(R.string.data_logger_view_label_ampere));
        } else
            names.add(r.getString(R.string.data_logger_view_label_volt));
        return names;
    }

    @Override
    public ArrayList<SensorType> getSensorTypes() {
        ArrayList<SensorType> returnList = new ArrayList<>();
        returnList.add(SensorType.VOLT);

        return returnList;
    }

    @Override
    public boolean allowsChangeOfChannels() {
        return false;
    }

    /**
     * Returns 0 for every sensor type, including non-VOLT ones, whereas the temperature types
     * return NaN for other types.
     */
    @Override
    public double getMinValue(SensorType st) {
        return 0;
    }

    @Override
    public double getMaxValue(SensorType st) {
        // Obergrenze eines vorzeichenbehafteten 16 Bit Integers
        return Short.MAX_VALUE;
    }

    /**
     * Only channelNames is consulted, and only its first entry. The header is the date column and
     * ';', then a volt, ampere or unit-less volt column. For example, a first name containing 'A'
     * but no 'V' ends with the ampere column, ';' and a newline. A null or empty list gives the
     * unit-less column with no ';' before the newline.
     */
    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> sensorTypes) {
        String header = "";
        Context ctx = BlueDANBLEApplication.getContext();
        // A missing context or missing resources leaves the header empty.
        if (ctx == null)
            return header;
        Resources r = ctx.getResources();
        if (r != null) {
            header += r.getString(R.string.log_file_column_date) + ";";
            if (channelNames != null && channelNames.size() > 0) {
                if (channelNames.get(0).contains("V"))
                    header += r.getString(R.string.log_file_column_volt) + ";\n";
                else if (channelNames.get(0).contains("A"))
                    header += r.getString(R.string.log_file_column_ampere) + ";\n";
                else
                    header += r.getString(R.string.log_file_column_volt_non_unit) + ";\n";

            } else
                header += r.getString(R.string.log_file_column_volt_non_unit) + "\n";
        }
        return header;
    }

    @Override
    public Type getType() {
        return Type.VOLT;
    }

    @Override
    public long getDefaultOnlineLoggingInterval() {
        return 1000l;
    }

    /**
     * Returns true, the only one of these four logger types that needs calibration data.
     */
    @Override
    public boolean needsCalibrationData() {
        return true;
    }

    @Override
    public int getIconResource() {
        return R.drawable.volt_icon;
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.volt_icon;
    }

    @Override
    public boolean hasMultipleChannels() {
        return false;
    }


    /**
     * Returns 3, more than the 1 or 2 of the temperature types.
     */
    @Override
    public int getPrecisionOutput() {
        return 3;
    }

    @Override
    public int getGUINameResource() {
        return R.string.loggertype_name_volt;
    }

    @Override
    public int getGUIMessbreicheText() {
        return R.string.data_logger_messbereiche_text_volt;
    }

    /**
     * Follows the same rule as the temperature types: 0x02 and 0x04 are forced on, then the limit
     * bit follows the bundle's boolean when the key is present. If the map passed in is this
     * class's EEPROM_MAP, the index is 3, so input 0x00 yields 0x0E when true and 0x06 when false.
     * The bundle and map must be non-null.
     */
    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> EEPROMMap, byte betriebsmodus) {
        byte tempByte = betriebsmodus;
        tempByte |= 2; //Bit 2 = 0x02 on
        tempByte |= 4; //Bit 3 = 0x04 on
        if (bundle.containsKey(MessageKey.GRENZWERT_NUTZEN_ON.toString()) && EEPROMMap.get("GrenzwertNutzenBit") != null) {
            byte grenzwertbit;
            if (bundle.getBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString())) {
                // Oder Verknuepfung um das Bit zu setzen
                grenzwertbit = (byte) (0x01 << EEPROMMap.get("GrenzwertNutzenBit"));
                tempByte = (byte) (tempByte | grenzwertbit);
            } else {
                grenzwertbit = (byte) (0x01 << EEPROMMap.get("GrenzwertNutzenBit"));
                //Und-Vernkuepfung und anschliessende Negation um das Bit zu loeschen
                tempByte = (byte) (tempByte & ~grenzwertbit);
            }
        }
        return tempByte;
    }

    /**
     * A new VoltB7Parser is returned on each call.
     */
    @Override
    public B7Parser getB7Parser() {
        return new VoltB7Parser();
    }

    /**
     * Built once when the class loads and wrapped as unmodifiable, so every instance and caller
     * share one map, and any put on it throws UnsupportedOperationException.
     */
    private static final Map<String, Integer> EEPROM_MAP = createEEPROMMap();

    /**
     * Entries come in three forms: indices derived from hex address strings through
     * EEPROMMaps.calcIndexForHexAddress, raw addresses written as int literals (0x40, 0x10, 0x30),
     * and small plain integers. Callers look keys up by exact string, so renaming a key breaks
     * lookups such as GrenzwertNutzenBit in applyBetriebsmodusChanges.
     */
    private static Map<String, Integer> createEEPROMMap() {
        Map<String, Integer> mapCreate = new HashMap<>();
        mapCreate.put("Messwerte", EEPROMMaps.calcIndexForHexAddress("50"));
        mapCreate.put("Betriebsmodus", EEPROMMaps.calcIndexForHexAddress("0D"));
        mapCreate.put("Statusbits", EEPROMMaps.calcIndexForHexAddress("0C"));
        mapCreate.put("MessreihennameLine1", EEPROMMaps.calcIndexForHexAddress("10"));
        mapCreate.put("MessreihennameLine2", EEPROMMaps.calcIndexForHexAddress("18"));
        mapCreate.put("StartTime", EEPROMMaps.calcIndexForHexAddress("00"));
        mapCreate.put("BitOffsetToStartTimeSecondsValue", 0);//0 Keiner
        mapCreate.put("OffsetToStartTimeBeginAddressForSeconds", 5);
        mapCreate.put("OffsetToStartTimeBeginAddressForMinutes", 4);
        mapCreate.put("OffsetToStartTimeBeginAddressForHours", 3);
        mapCreate.put("OffsetToStartTimeBeginAddressForDay", 0);
        mapCreate.put("OffsetToStartTimeBeginAddressForMonth", 1);
        mapCreate.put("OffsetToStartTimeBeginAddressForYear", 2);
        mapCreate.put("GWFireStartTimeSecondsOffset", 0);
        mapCreate.put("GWFireStartTimeMinutesOffset", 1);
        mapCreate.put("GWFireStartTimeHourssOffset", 2);
        mapCreate.put("GWFireStartTimeDaysOffset", 3);
        mapCreate.put("GWFireStartTimeMonthsOffset", 4);
        mapCreate.put("GWFireStartTimeYearOffset", 5);
        // Bit index 3 gives the mask 0x01 << 3 = 0x08 in applyBetriebsmodusChanges.
        mapCreate.put("GrenzwertNutzenBit", 3);
        mapCreate.put("GrenzwerteAddress", 0x40);
        mapCreate.put("LimitByteIndexInAFDataFirstValue", EEPROMMaps.calcIndexForHexAddress("40"));
        // Stores the numeric ID of the VOLT sensor type rather than an address.
        mapCreate.put("GrenzwertSensorTyp1", SensorType.VOLT.getID());
        mapCreate.put("GrenzwertZeitBeiErsterUeberschreitung", EEPROMMaps.calcIndexForHexAddress("20"));
        mapCreate.put("MessreihennameAddress", 0x10);
        mapCreate.put("Abtastrate", EEPROMMaps.calcIndexForHexAddress("09"));
        mapCreate.put("VerzoegerungszeitHB", EEPROMMaps.calcIndexForHexAddress("6"));
        mapCreate.put("VerzoegerungszeitMB", EEPROMMaps.calcIndexForHexAddress("7"));
        mapCreate.put("VerzoegerungszeitLB", EEPROMMaps.calcIndexForHexAddress("8"));
        mapCreate.put("NachkommastellenDividend", 100);
        mapCreate.put("MinimalBytezahlFuerPaket", 80);
        mapCreate.put("CalibrationDatenBeginnAddress", 0x30);
        return Collections.unmodifiableMap(mapCreate);
    }

    /**
     * Returns the same shared map on every call, not a copy.
     */
    @Override
    public Map<String, Integer> getEEPROMMap() {
        return EEPROM_MAP;
    }


    ////////////////////////////////////////////////////
    //Parceable Implementierung


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The class has no state, so nothing goes into the parcel and the Parcel constructor reads
     * nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<VoltLogger> CREATOR = new Parcelable.Creator<VoltLogger>() {
        @Override
        public VoltLogger createFromParcel(Parcel source) {
            return new VoltLogger(source);
        }

        @Override
        public VoltLogger[] newArray(int size) {
            return new VoltLogger[size];
        }
    };

    /**
     * Konstruktor aus dem Parcel
     */
    public VoltLogger(Parcel in) {

    }

    public VoltLogger() {
    }

}
