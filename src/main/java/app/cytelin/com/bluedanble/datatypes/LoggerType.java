/*
 * Describes one kind of logger: its sensors, channel names, value ranges, EEPROM map, B7Parser,
 * GUI resources and CSV header. It extends Parcelable so that GUIBLEDevice can write it into a
 * Parcel.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.bluetooth.B7Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface LoggerType extends Parcelable {

    long getDefaultOnlineLoggingInterval();

    int getPrecisionOutput();

    /**
     * Takes the current betriebsmodus byte together with the extras and EEPROM map, and returns
     * the resulting byte.
     */
    byte applyBetriebsmodusChanges(Bundle extras, Map<String, Integer> eepromMap, byte currentBetriebsmodus);

    Map<String, Integer> getEEPROMMap();

    B7Parser getB7Parser();

    ArrayList<String> getChannelsNames(Resources resources);

    ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras);

    ArrayList<SensorType> getSensorTypes();

    String getHeaderLineForCSV(ArrayList<String> messreihenNames, List<SensorType> orderedSensorTypes);

    boolean allowsChangeOfChannels();

    Type getType();

    public double getMinValue(SensorType sensorType);

    public double getMaxValue(SensorType sensorType);

    enum Type {
        NONE, CLIMA, TEMP, SONA, AXL, VOLT, PT100, TK;
    }

    int getGUINameResource();

    /**
     * LoggerTypeGUIMappings treats -1 here as no text and shows "-" instead.
     */
    int getGUIMessbreicheText();

    int getIconResource();

    int getSmallIconResource();

    boolean hasMultipleChannels();

    boolean needsCalibrationData();

    ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus betriebsmodus);
}
