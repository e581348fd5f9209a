/*
 * Acts as the NONE logger type. Its methods give empty or neutral answers: no sensor types, null
 * channel names, NaN limits, no parser and no EEPROM map, so callers must handle these null
 * results before using them.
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
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnknownLogger implements LoggerType {

    /**
     * Returns a new empty list rather than null, so iterating over it does nothing.
     */
    @Override
    public ArrayList<SensorType> getOrderedSensorTypes(BetriebsModus _betriebsmodus) {
        return new ArrayList<>();
    }

    /**
     * Returns null, unlike the sensor-type methods, and the two-argument overload passes this null
     * on.
     */
    @Override
    public ArrayList<String> getChannelsNames(Resources resources) {
        return null;
    }

    @Override
    public ArrayList<SensorType> getSensorTypes() {
        return new ArrayList<>();
    }

    @Override
    public boolean allowsChangeOfChannels() {
        return false;
    }

    /**
     * Returns NaN for every sensor type, so a check using >= or <= against these limits never
     * succeeds.
     */
    @Override
    public double getMinValue(SensorType st) {
        return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType st) {
        return Double.NaN;
    }

    /**
     * Only the date column is emitted. Unlike the other types, this needs a non-null application
     * context and resources, because both are dereferenced directly.
     */
    @Override
    public String getHeaderLineForCSV(ArrayList<String> channelNames, List<SensorType> sensorTypes) {
        Context ctx = BlueDANBLEApplication.getContext();
        Resources r = ctx.getResources();
        return r.getString(R.string.log_file_column_date) + "\n";

    }

    @Override
    public Type getType() {
        return Type.NONE;
    }

    /**
     * This is ten times the 1000 used by the temperature and volt types.
     */
    @Override
    public long getDefaultOnlineLoggingInterval() {
        return 10000l;
    }

    @Override
    public boolean needsCalibrationData() {
        return false;
    }

    /**
     * Returns 0, which Android never assigns as a resource ID, while the small icon does return a
     * drawable.
     */
    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.esys_logo;
    }

    @Override
    public boolean hasMultipleChannels() {
        return false;
    }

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
        return R.string.loggertype_name_unknown;
    }

    /**
     * Returns -1, which is not a resource ID.
     */
    @Override
    public int getGUIMessbreicheText() {
        return -1;
    }

    /**
     * Returns the mode byte untouched; unlike the other types, no bits are forced on.
     */
    @Override
    public byte applyBetriebsmodusChanges(Bundle bundle, Map<String, Integer> EEPROMMap, byte betriebsmodus) {
        return betriebsmodus;
    }

    /**
     * Both the parser and the EEPROM map are null for this type.
     */
    @Override
    public B7Parser getB7Parser() {
        return null;
    }

    @Override
    public Map<String, Integer> getEEPROMMap() {
        return null;
    }


    ////////////////////////////////////////////////////
    //Parceable Implementierung


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is no state, so nothing is written or read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Creator
     */
    public static final Parcelable.Creator<UnknownLogger> CREATOR = new Parcelable.Creator<UnknownLogger>() {
        @Override
        public UnknownLogger createFromParcel(Parcel source) {
            return new UnknownLogger(source);
        }

        @Override
        public UnknownLogger[] newArray(int size) {
            return new UnknownLogger[size];
        }
    };

    /**
     * Konstruktor aus dem Parcel
     */
    public UnknownLogger(Parcel in) {

    }

    public UnknownLogger() {
    }

}
