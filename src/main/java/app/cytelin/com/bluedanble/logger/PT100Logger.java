/*
 * Describes a single-channel PT100 logger as one implementation of LoggerType. Unlike the
 * two-channel loggers, it builds the mode byte itself, with fixed bits plus an optional limit bit
 * whose position comes from the EEPROM map. Its sensor list, channel names and CSV header always
 * hold exactly one measurement, whatever mode is active. Decoding uses TempB7Parser, and the
 * EEPROM map comes from the shared temperature-logger builder selected by Type.PT100. The class
 * has no fields, so parceling moves no data.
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

public class PT100Logger implements LoggerType
{

    /**
     * Android resolves this static CREATOR when unparceling; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PT100Logger> CREATOR = new Parcelable.Creator<PT100Logger>()
    {
        @Override
        public PT100Logger createFromParcel(Parcel source)
        {
            return new PT100Logger(source);
        }

        @Override
        public PT100Logger[] newArray(int size)
        {
            return new PT100Logger[size];
        }
    };

    public PT100Logger(){

    }

    public PT100Logger(Parcel in){

    }

    @Override
    public Type getType()
    {
        return Type.PT100;
    }

    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus betriebsModus)
    {
        // The betriebsModus argument is not consulted here, so the result is always the
        // one-element list [PT100].
        ArrayList<SensorType> list = new ArrayList<SensorType>();
        list.add(SensorType.PT100);
        return list;
    }

    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> eepromMap, byte ret)
    {
        // Bits 1 and 2 are set on every call, whatever the bundle holds; for example ret 0x00
        // becomes 0x06, and 0x41 becomes 0x47.
        ret |= (1 << 1);
        ret |= (1 << 2);

        // The limit bit changes only when the bundle has GRENZWERT_NUTZEN_ON and the map gives a
        // position for GrenzwertNutzenBit; otherwise it keeps its incoming value. The null check
        // also keeps the Integer unboxing below from throwing.
        if(bundle.containsKey(MessageKey.GRENZWERT_NUTZEN_ON.toString()) && eepromMap.get("GrenzwertNutzenBit") != null) {

            // True sets and false clears the bit at the mapped index, so index 3 with ret 0x06 and
            // true yields 0x0E. The compound assignment narrows to byte, so only indexes 0 to 7
            // change the result.
            if(bundle.getBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString()))
                ret |= (1 << eepromMap.get("GrenzwertNutzenBit"));
            else
                ret &= ~(1<<eepromMap.get("GrenzwertNutzenBit"));
        }

        return ret;
    }

    @Override
    public B7Parser getB7Parser()
    {
        return new TempB7Parser();
    }

    @Override
    public Map<String, Integer> getEEPROMMap()
    {
        return EEPROMMaps.createMapForTempLogger(Type.PT100);
    }

    @Override
    public int getPrecisionOutput()
    {
        return 1;
    }

    @Override
    public boolean allowsChangeOfChannels()
    {
        // Returns false, in line with the single fixed channel reported by getOrderedSensorTypes.
        return false;
    }

    @Override
    public long getDefaultOnlineLoggingInterval()
    {
        return 1000;
    }

    @Override
    public boolean needsCalibrationData()
    {
        return false;
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources)
    {
        ArrayList<String> strings = new ArrayList<>();
        strings.add(SensorTypeToGUIMappings.GetGuiName(SensorType.PT100,resources));
        return strings;
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras)
    {
        return getChannelsNames(resources);
    }

    @Override
    public ArrayList<SensorType> getSensorTypes()
    {
        ArrayList<SensorType> sensors = new ArrayList<>();
        sensors.add(SensorType.PT100);
        return sensors;
    }

    @Override
    public double getMinValue(SensorType sensorType)
    {
        // Uses == instead of a switch, so a null sensorType returns NaN rather than throwing.
        // PT100 values range from -200 to 550.
        if(sensorType == SensorType.PT100)
            return -200d;
        return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType sensorType)
    {
        if(sensorType == SensorType.PT100)
            return 550d;
        return Double.NaN;
    }

    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> orderedSensorTypes)
    {
        // Empty when the context or resources are null. Otherwise the header is always the date
        // and temp names, separated by a semicolon and ending in a newline, whatever
        // orderedSensorTypes contains.
        String header = "";
        Context context = BlueDANBLEApplication.getContext();
        if(context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                header = resources.getString(R.string.log_file_column_date) + ";";
                header += resources.getString(R.string.log_file_column_temp) + "\n";
            }
        }
        return header;
    }

    @Override
    public int getSmallIconResource()
    {
        return R.drawable.pt100_icon_48;
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.pt100_icon;
    }

    @Override
    public int getGUINameResource()
    {
        return R.string.loggertype_name_pt100;
    }

    @Override
    public boolean hasMultipleChannels()
    {
        return false;
    }

    @Override
    public int getGUIMessbreicheText()
    {
        return R.string.data_logger_messbereiche_text_pt100;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing, matching the Parcel constructor that reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }
}
