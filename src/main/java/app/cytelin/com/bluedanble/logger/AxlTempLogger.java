/*
 * Describes a two-channel logger whose channel 1 carries AXL readings and channel 2 carries TEMP
 * readings, as one implementation of LoggerType. Mode changes pass the current mode byte to
 * TwoChannelBetriebsmodusApplier. The resulting BetriebsModus later decides, through
 * getOrderedSensorTypes, which sensor types are present, and getHeaderLineForCSV emits a column
 * only for a type that is in that list. Received data is decoded by a fresh AxlTempB7Parser, and
 * the EEPROM layout comes from EEPROMMaps. The class has no fields, so instances are
 * interchangeable and parceling carries no data.
 */
package app.cytelin.com.bluedanble.logger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TwoChannelBetriebsmodusApplier;
import app.cytelin.com.bluedanble.bluetooth.AxlTempB7Parser;
import app.cytelin.com.bluedanble.bluetooth.B7Parser;
import app.cytelin.com.bluedanble.bluetooth.EEPROMMaps;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AxlTempLogger implements LoggerType
{

    /**
     * Android needs this static CREATOR for Parcelable types; it rebuilds an instance through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AxlTempLogger> CREATOR = new Parcelable.Creator<AxlTempLogger>()
    {
        @Override
        public AxlTempLogger createFromParcel(Parcel source)
        {
            return new AxlTempLogger(source);
        }

        @Override
        public AxlTempLogger[] newArray(int size)
        {
            return new AxlTempLogger[size];
        }
    };

    public AxlTempLogger(){

    }

    /**
     * Reads nothing, because writeToParcel writes nothing; a field added later must be read here
     * in the same order it is written there.
     */
    public AxlTempLogger(Parcel in){

    }

    @Override
    public Type getType()
    {
        return Type.AXL;
    }

    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus betriebsModus)
    {
        // The list follows channel order, AXL before TEMP. With both saving flags off it is empty,
        // and with only channel 2 on it is just [TEMP], so a list index does not map to a fixed
        // channel.
        ArrayList<SensorType> list = new ArrayList<SensorType>();

        if (betriebsModus.isSavingChannel1On())
            list.add(SensorType.AXL);

        if (betriebsModus.isSavingChannel2On())
            list.add(SensorType.TEMP);

        return list;
    }

    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> eepromMap, byte betriebsmodus)
    {
        // A new applier is built on each call from the bundle, the EEPROM bit map and the current
        // byte. The caller must keep the returned byte, because the argument is a primitive copy.
        return new TwoChannelBetriebsmodusApplier(bundle, eepromMap, betriebsmodus).invoke();
    }

    @Override
    public B7Parser getB7Parser()
    {
        // Each call returns a new parser, so callers share no parse state.
        return new AxlTempB7Parser();
    }

    @Override
    public Map<String, Integer> getEEPROMMap()
    {
        return EEPROMMaps.createMapForAxlTempLogger();
    }

    @Override
    public int getPrecisionOutput()
    {
        return 1;
    }

    @Override
    public boolean allowsChangeOfChannels()
    {
        return true;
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
        // Both channels are always listed in channel order, whichever of them are saving, unlike
        // getOrderedSensorTypes.
        strings.add(SensorTypeToGUIMappings.GetGuiName(SensorType.AXL,resources));
        strings.add(SensorTypeToGUIMappings.GetGuiName(SensorType.TEMP,resources));
        return strings;

    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras)
    {
        // Delegates to the single-argument form, so the names are the same for any device extras.
        return getChannelsNames(resources);
    }

    @Override
    public ArrayList<SensorType> getSensorTypes()
    {
        ArrayList<SensorType> sensors = new ArrayList<>();
        sensors.add(SensorType.AXL);
        sensors.add(SensorType.TEMP);
        return sensors;
    }

    @Override
    public double getMinValue(SensorType sensorType)
    {
        // A switch on an enum throws NullPointerException for a null sensorType; any type this
        // logger does not handle falls through to NaN.
        switch(sensorType){
            case AXL:
                return 1d;
            case TEMP:
                return -20d;
        }
        return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType sensorType)
    {
        // These values pair with getMinValue, giving AXL a range of 1 to 28 and TEMP a range of
        // -20 to 75.
        switch(sensorType){
            case AXL:
                return 28d;
            case TEMP:
                return 75d;
        }
        return Double.NaN;
    }

    @Override
    public int getSmallIconResource()
    {
        return R.drawable.axl_temp_icon_48;
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.axl_temp_icon;
    }

    @Override
    public int getGUINameResource()
    {
        return R.string.loggertype_name_axltemp;
    }

    @Override
    public boolean hasMultipleChannels()
    {
        return true;
    }

    @Override
    public int getGUIMessbreicheText()
    {
        return R.string.data_logger_messbereiche_text_axl_temp;
    }

    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> orderedSensorTypes)
    {
        // Returned empty when the application context or its resources are null, so callers can
        // receive a zero-length header.
        String header="";

        Context context = BlueDANBLEApplication.getContext();
        if(context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                header = resources.getString(R.string.log_file_column_date) + ";";
                // Each present column adds its name and a semicolon except TEMP, which comes last.
                // With both types the line is date, AXL and temp names joined by semicolons; with
                // only AXL it ends in a semicolon before the newline.
                if(orderedSensorTypes.contains(SensorType.AXL))
                    header += resources.getString(R.string.log_file_column_axl) + ";";
                if(orderedSensorTypes.contains(SensorType.TEMP))
                    header += resources.getString(R.string.log_file_column_temp);
                header += "\n";
            }
        }
        return header;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing, which matches the Parcel constructor that reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }
}
