/*
 * Describes a two-channel logger whose channel 1 carries SONA readings and channel 2 carries TEMP
 * readings, as one implementation of LoggerType. Mode-byte changes are handed to
 * TwoChannelBetriebsmodusApplier. The saving flags of BetriebsModus then determine the sensor
 * types that getOrderedSensorTypes returns and the columns that getHeaderLineForCSV writes. A
 * fresh SonaLogB7Parser decodes data, and EEPROMMaps supplies the EEPROM layout. Its default
 * online interval is 2000, whereas the other loggers here return 1000. No fields exist, so
 * parceling carries nothing.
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
import app.cytelin.com.bluedanble.bluetooth.B7Parser;
import app.cytelin.com.bluedanble.bluetooth.EEPROMMaps;
import app.cytelin.com.bluedanble.bluetooth.SonaLogB7Parser;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SonaLogger implements LoggerType
{

    /**
     * This is the static CREATOR Android requires for Parcelable; it rebuilds instances through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<SonaLogger> CREATOR = new Parcelable.Creator<SonaLogger>()
    {
        @Override
        public SonaLogger createFromParcel(Parcel source)
        {
            return new SonaLogger(source);
        }

        @Override
        public SonaLogger[] newArray(int size)
        {
            return new SonaLogger[size];
        }
    };

    public SonaLogger() {

    }

    /**
     * Reads nothing, kept in step with the empty writeToParcel; any new field must be written and
     * read in the same order.
     */
    public SonaLogger(Parcel in) {

    }

    @Override
    public LoggerType.Type getType()
    {
        return Type.SONA;
    }

    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus betriebsModus)
    {
        // SONA (channel 1) precedes TEMP (channel 2). If neither saving flag is on the list is
        // empty, and with only channel 2 TEMP is at index 0.
        ArrayList<SensorType> list = new ArrayList<SensorType>();

        if (betriebsModus.isSavingChannel1On())
            list.add(SensorType.SONA);

        if (betriebsModus.isSavingChannel2On())
            list.add(SensorType.TEMP);

        return list;
    }

    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> eepromMap, byte betriebsmodus)
    {
        // The applier returns the updated mode byte, built from the bundle and the EEPROM bit map;
        // since the parameter is a primitive, the caller must use the return value.
        return new TwoChannelBetriebsmodusApplier(bundle, eepromMap, betriebsmodus).invoke();
    }

    @Override
    public B7Parser getB7Parser()
    {
        // A new parser per call keeps parse state from being shared.
        return new SonaLogB7Parser();
    }

    @Override
    public Map<String, Integer> getEEPROMMap()
    {
        return EEPROMMaps.createMapForSonalogger();
    }

    @Override
    public int getPrecisionOutput()
    {
        return 1;
    }

    @Override
    public boolean allowsChangeOfChannels()
    {
        return false;
    }

    @Override
    public long getDefaultOnlineLoggingInterval()
    {
        return 2000;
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
        // Lists both channel names in channel order, whichever channels are saving.
        strings.add(SensorTypeToGUIMappings.GetGuiName(SensorType.SONA,resources));
        strings.add(SensorTypeToGUIMappings.GetGuiName(SensorType.TEMP,resources));
        return strings;
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras)
    {
        // Forwards to the resources-only overload, so device extras do not change the result.
        return getChannelsNames(resources);
    }

    @Override
    public ArrayList<SensorType> getSensorTypes()
    {
        ArrayList<SensorType> sensors = new ArrayList<>();
        sensors.add(SensorType.SONA);
        sensors.add(SensorType.TEMP);
        return sensors;
    }

    @Override
    public double getMinValue(SensorType sensorType)
    {
        // For a null sensorType the enum switch throws NullPointerException, and any unlisted type
        // yields NaN. The limits are TEMP -25 and SONA 30.
        switch (sensorType){
            case TEMP:
                return -25d;
            case SONA:
                return 30d;
        }
        return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType sensorType)
    {
        // Upper limits that pair with getMinValue, making the ranges TEMP -25 to 75 and SONA 30 to
        // 500.
        switch (sensorType){
            case TEMP:
                return 75d;
            case SONA:
                return 500d;
        }
        return Double.NaN;
    }

    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> orderedSensorTypes)
    {
        // This empty value is returned unchanged when the application context or its resources are
        // null.
        String header="";
        Context context = BlueDANBLEApplication.getContext();
        if(context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                header = resources.getString(R.string.log_file_column_date) + ";";
                // SONA appends its name and a semicolon, and TEMP, the last column, appends only
                // its name. Both together give date, sona and temp joined by semicolons; SONA
                // alone ends with a semicolon before the newline.
                if(orderedSensorTypes.contains(SensorType.SONA))
                    header += resources.getString(R.string.log_file_column_sona) + ";";
                if(orderedSensorTypes.contains(SensorType.TEMP))
                    header += resources.getString(R.string.log_file_column_temp);
                header += "\n";
            }
        }
        return header;
    }

    @Override
    public int getSmallIconResource()
    {
        return R.drawable.sona_icon_48;
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.sona_icon;
    }

    @Override
    public int getGUINameResource()
    {
        return R.string.loggertype_name_sona;
    }

    @Override
    public boolean hasMultipleChannels()
    {
        return true;
    }

    @Override
    public int getGUIMessbreicheText()
    {
        return R.string.data_logger_messbereiche_text_clima;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing, to match the Parcel constructor that reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }
}
