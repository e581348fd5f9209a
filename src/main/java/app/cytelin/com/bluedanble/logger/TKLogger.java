/*
 * Describes the TK logger type: one SensorType.TK channel, fixed limits of -200 to 1000, a CSV
 * header with a date column and a temperature column, and the temperature B7 parser and EEPROM
 * map. Each method returns a constant or builds a new object. The class has no fields, so
 * parceling carries no data. Only applyBetriebsmodusChanges transforms its input, rewriting a mode
 * byte from a settings Bundle.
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
import app.cytelin.com.bluedanble.bluetooth.TempB7Parser;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;
import app.cytelin.com.bluedanble.remote_service.MessageKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TKLogger implements LoggerType {

    /**
     * The mode argument is ignored, and a new one-element list is built on each call, so a caller
     * may change it freely.
     */
    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus _betriebsmodus) {
        ArrayList<SensorType> returnList = new ArrayList<>();
        returnList.add(SensorType.TK);
        return returnList;
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources r) {
        ArrayList<String> names = new ArrayList<>();
        names.add(SensorTypeToGUIMappings.GetGuiName(SensorType.TK, r));
        return names;
    }


    @Override
    public ArrayList<SensorType> getSensorTypes() {
        ArrayList<SensorType> returnList = new ArrayList<>();
        returnList.add(SensorType.TK);
        return returnList;
    }

    @Override
    public boolean allowsChangeOfChannels() {
        return false; //Kanaele koennen nicht gewaehlt werden, immer nur Temperatur!
    }

    /**
     * Only TK has limits. Any other type, null included, gets NaN, and every Java comparison
     * against NaN is false.
     */
    @Override
    public double getMinValue(SensorType st) {
        if (st == SensorType.TK)
            return -200;
        else
            return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType st) {
        if (st == SensorType.TK)
            return 1000;
        else
            return Double.NaN;
    }

    /**
     * Both parameters are ignored. The result is the date and temperature column names, joined by
     * ';' and ended by a newline.
     */
    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> sensorTypes) {
        String header = "";
        Context ctx = BlueDANBLEApplication.getContext();
        // Without an application context or its resources, the header is an empty string.
        if (ctx == null)
            return header;
        Resources r = ctx.getResources();
        if (r != null) {
            header += r.getString(R.string.log_file_column_date) + ";";
            header += r.getString(R.string.log_file_column_temp) + "\n";
        }
        return header;
    }

    @Override
    public LoggerType.Type getType() {
        return LoggerType.Type.TK;
    }

    @Override
    public long getDefaultOnlineLoggingInterval() {
        return 1000l;
    }

    @Override
    public boolean needsCalibrationData() {
        return false;
    }

    @Override
    public int getIconResource() {
        return R.drawable.tk_icon;
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.tk_icon_48;
    }

    @Override
    public boolean hasMultipleChannels() {
        return false;
    }

    /**
     * The extras are ignored, so this returns the same list as the one-argument overload.
     */
    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras) {
        return getChannelsNames(resources);
    }

    @Override
    public int getPrecisionOutput() {
        return 1;
    }

    @Override
    public int getGUINameResource() {
        return R.string.loggertype_name_tk;
    }

    @Override
    public int getGUIMessbreicheText() {
        return R.string.data_logger_messbereiche_text_tk;
    }

    /**
     * Needs a non-null bundle and EEPROMMap. Bits 0x02 and 0x04 are always forced on. The
     * GrenzwertNutzenBit bit is then set or cleared from the bundle's boolean, but only if both
     * the key and the map entry exist; otherwise it keeps its incoming value.
     */
    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> EEPROMMap, byte betriebsmodus) {
        byte tempByte = betriebsmodus;
        tempByte |= 2; //Bit 2 = 0x02 on
        tempByte |= 4; //Bit 3 = 0x04 on
        // With bit index 3, input 0x00 becomes 0x06. It then becomes 0x0E when the flag is true
        // (0x06 | 0x08), or stays 0x06 when it is false. An index of 8 or more casts the mask to
        // 0, which leaves the byte unchanged.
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
     * A new parser is made on each call, so no parser is shared between callers.
     */
    @Override
    public B7Parser getB7Parser() {
        return new TempB7Parser();
    }

    @Override
    public Map<String, Integer> getEEPROMMap() {
        return EEPROMMaps.createMapForTempLogger(LoggerType.Type.TK);
    }


    ////////////////////////////////////////////////////
    //Parceable Implementierung


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There are no fields, so nothing is written here and the Parcel constructor reads nothing,
     * which keeps both sides in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<TKLogger> CREATOR = new Parcelable.Creator<TKLogger>() {
        @Override
        public TKLogger createFromParcel(Parcel source) {
            return new TKLogger(source);
        }

        @Override
        public TKLogger[] newArray(int size) {
            return new TKLogger[size];
        }
    };

    /**
     * Konstruktor aus dem Parcel
     */
    public TKLogger(Parcel in) {

    }

    public TKLogger() {
    }

}
