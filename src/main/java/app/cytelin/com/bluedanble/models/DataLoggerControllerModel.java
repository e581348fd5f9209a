/*
 * Holds the state of the data logger the controller screen works with: the connected device,
 * status and special information read from it, battery level, limits, measuring period and delayed
 * start time. Update methods store new device data and post an event on the application bus so
 * listeners can refresh. Most channel, limit-use and running queries read the stored
 * StatusInformation and fall back to false or defaults until one has arrived. Limits from the
 * device are clamped to the sensors' range before they are stored, and limits entered by the user
 * win when read back. The model is Parcelable and writes and reads its fields in one fixed order.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.events.BatteryInfoUpdateEvent;
import app.cytelin.com.bluedanble.events.DelayedStartTimeEvent;
import app.cytelin.com.bluedanble.events.LimitsUpdateEvent;
import app.cytelin.com.bluedanble.events.MessPeriodeChangeByUserEvent;
import app.cytelin.com.bluedanble.events.SpecialStatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.StatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.WorkingDeviceChangedEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DataLoggerControllerModel implements Parcelable
{
    private GUIBLEDevice workingDevice;
    private DateTime startDate;
    /**
     * Measuring period in seconds. It is copied from status information or set from hours, minutes
     * and seconds in setMessPeriode.
     */
    private int abtastrate;
    private StatusInformation statusInformation; //mit Einstellungen, welche Kanäle aufgezeichnet werden sollen
    /**
     * Stays at -1 until the first battery update arrives.
     */
    private int batteryInfo;
    private SpecialStatusInformation specialStatusInformation; //mit festen Informationen wie EEPROM Größe
    private boolean grenzwertNutzen;

    private LimitsHolder limitsHolder; //Limits vom Device
    private String currentMessreihenName;
    private boolean usingDelayedStart;
    private DateTime verzoegerteStartzeit;

    private boolean userDisconnectRequestWhileReconnecting;
    private boolean readoutInProgress;

    private LimitsHolder userChangedLimits; //optional gesetzt, wenn der Nutzer Limits geändert hat


    /**
     * startDate defaults to the creation time, and the sampling rate stays 0 until status
     * information supplies one.
     */
    public DataLoggerControllerModel()
    {
        startDate = DateTime.now();
        abtastrate = 0;
        batteryInfo = -1;
    }




    /**
     * Posts WorkingDeviceChangedEvent with whatever was passed, including null.
     */
    public void setWorkingDevice(GUIBLEDevice workingDevice)
    {
        this.workingDevice = workingDevice;
        BlueDANBLEApplication.getBus().post(new WorkingDeviceChangedEvent(workingDevice));
    }


    public GUIBLEDevice getWorkingDevice()
    {
        return workingDevice;
    }


    public DateTime getStartDate()
    {
        return startDate;
    }

    public void setStartDate(DateTime startDate)
    {
        this.startDate = startDate;
    }


    public int getAbtastrate()
    {
        return abtastrate;
    }


    public boolean isChannel1On()
    {
        if(statusInformation != null)
        {
            return statusInformation.getBetriebsmodusIsSavingForChannel1On();
        }
        else
        {
            return false;
        }
    }


    public boolean isChannel2On()
    {
        if(statusInformation != null)
        {
            return statusInformation.getBetriebsmodusIsSavingForChannel2On();
        }
        else
        {
            return false;
        }
    }


    /**
     * A null argument is ignored and the previous status is kept. The sampling rate, delayed-start
     * flag and start time are copied from the new info, and the flag is true only for a positive
     * delay. The posted event carries the channel and limit flags as read from the new info.
     */
    public void updateStatusInformation(StatusInformation statusInformation)
    {
        if(statusInformation != null)
        {
            this.statusInformation = statusInformation;

            abtastrate = statusInformation.getAbtastRate();

            usingDelayedStart = statusInformation.getVerzoegerungsTimeInSeconds() > 0;
            verzoegerteStartzeit = statusInformation.getDelayedStartTime();

            BlueDANBLEApplication.getBus().post(new StatusInformationUpdateEvent(statusInformation,isChannel1On(),isChannel2On(),isGrenzwertNutzenOn()));
        }
    }


    /**
     * Once status information exists, a working device must also be set, because its logger type
     * is passed along.
     */
    public void setLoggingChannel(int channelNumber, boolean isOn)
    {
        if(statusInformation != null)
        {
            statusInformation.setLoggerChannelSavingOn(workingDevice.getLoggerType(), channelNumber, isOn);
        }
    }


    /**
     * Always posts the event, even when the value is unchanged.
     */
    public void updateBatteryInfo(int batteryInfo)
    {
        this.batteryInfo = batteryInfo;
        BlueDANBLEApplication.getBus().post(new BatteryInfoUpdateEvent(batteryInfo));
    }




    public int getBatteryInfo()
    {
        return batteryInfo;
    }


    public void updateSpecialInfo(SpecialStatusInformation specialInfo)
    {
        if(specialInfo != null)
        {
            specialStatusInformation = specialInfo;
            BlueDANBLEApplication.getBus().post(new SpecialStatusInformationUpdateEvent(specialInfo));
        }
    }


    /**
     * Has no effect before status information has arrived.
     */
    public void setGrenzwertNutzen(boolean isOn)
    {
        if(statusInformation != null)
        {
            statusInformation.setGrenzwertNutzenOn(isOn);
        }
    }


    public boolean isGrenzwertNutzenOn()
    {
        if(statusInformation != null)
        {
            return statusInformation.isGrenzwertControllingOn();
        }
        else
        {
            return false;
        }
    }


    /**
     * Only the first two sensors of the logger type are clamped, and any further sensor keeps its
     * values. The passed holder is changed in place and stored as is. A working device must be
     * set.
     */
    public void updateLimits(LimitsHolder limits)
    {
        //Limits auf den gültigen Messbereich der Sensoren begrenzen
        ArrayList<SensorType> sensorList = getWorkingDevice().getLoggerType().getSensorTypes();
        LoggerType loggerType = getWorkingDevice().getLoggerType();
        if(sensorList.size() >= 1)
        {
            updateLimitsForSensor(limits,loggerType,sensorList.get(0));
        }

        if(sensorList.size() >= 2)
        {
            updateLimitsForSensor(limits,loggerType,sensorList.get(1));
        }

        limitsHolder = limits;
        BlueDANBLEApplication.getBus().post(new LimitsUpdateEvent(limits,getWorkingDevice().getLoggerType()));
    }


    /**
     * The bounds come from the logger type. For types that need calibration data, they come
     * instead from the device extras scaled by the divider, and a divider of 0 or less counts as
     * 1. For example, a range maximum of 5000 with divider 10 gives 500.0. Without extras the
     * range becomes 0 to Short.MAX_VALUE (32767).
     */
    private void updateLimitsForSensor(LimitsHolder limits, LoggerType loggerType,SensorType sensorType)
    {
        double maxValue = loggerType.getMaxValue(sensorType);
        double minValue = loggerType.getMinValue(sensorType);

        if(loggerType.needsCalibrationData())
        {
            DeviceExtras deviceExtras = getWorkingDevice().getDeviceExtras();
            if(deviceExtras != null)
            {
                maxValue = (double) deviceExtras.getMessBereichMax() / (deviceExtras.getDivider() > 0 ? deviceExtras.getDivider():1);
                minValue = (double) deviceExtras.getMessBereichMin() / (deviceExtras.getDivider() > 0 ? deviceExtras.getDivider():1);
            }
            else
            {
                maxValue = Short.MAX_VALUE;
                minValue = 0;
            }
        }

        // An upper limit outside the range is set to the maximum. For example, with range 0 to
        // 100, an upper limit of 150 becomes 100.
        if(limits.getValueOf(sensorType, Limit.LimitType.UPPER_LIMIT) > maxValue || limits.getValueOf(sensorType, Limit.LimitType.UPPER_LIMIT) < minValue )
        {
            limits.changeValue(sensorType, Limit.LimitType.UPPER_LIMIT,maxValue);
        }

        // A lower limit outside the range is set to the minimum. For example, with range 0 to 100,
        // a lower limit of -5 becomes 0.
        if(limits.getValueOf(sensorType, Limit.LimitType.LOWER_LIMIT) < minValue ||  limits.getValueOf(sensorType, Limit.LimitType.LOWER_LIMIT)  > maxValue)
        {
            limits.changeValue(sensorType, Limit.LimitType.LOWER_LIMIT,minValue);
        }

    }



    public String getCurrentMessreihenName()
    {
        return currentMessreihenName;
    }

    public void setCurrentMessreihenName(String currentMessreihenName)
    {
        this.currentMessreihenName = currentMessreihenName;
    }


    public SpecialStatusInformation getSpecialStatusInformation()
    {
        return specialStatusInformation;
    }


    /**
     * Returns 0 while no status information is known.
     */
    public int getNextFreeEEPROMAddress()
    {
        if(statusInformation != null)
        {
            return statusInformation.getEpromAddress();
        }
        else
        {
            return 0;
        }
    }




    /**
     * Gives the percentage of EEPROM used: next free address divided by size in KB times 1024,
     * times 100, truncated. For example, address 16384 on a 64 KB device gives 25. Without special
     * information it reports 100, so memory reads as full.
     */
    public int calculateEEPROMFillState()
    {

        if(getSpecialStatusInformation() != null)
        {
            double addressWithPercantage = (getNextFreeEEPROMAddress() / (getSpecialStatusInformation().getSizeOfEPROMinKBytes() * 1024.0)) * 100.0;
            return (int)addressWithPercantage; //abschneiden, nicht aufrunden
        }
        else
        {
            return 100;
        }
    }


    public int getMaxEEPROMSize()
    {
        if(specialStatusInformation != null)
        {
            return specialStatusInformation.getSizeOfEPROMinKBytes();
        }
        else
        {
            return 64; //defaultwert bei unbekanntem Gerät
        }
    }




    public boolean hasStatusInformation()
    {
        return statusInformation != null;
    }





    public boolean isLoggerRunning()
    {
        if(statusInformation != null)
        {
            return statusInformation.getStatusBitsDeviceStarted();
        }
        else
        {
            return false;
        }
    }




    //PARCELABLE IMPLEMENTATION


    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * The write order must match the reading order in the Parcel constructor exactly. startDate
     * must be non-null here. userChangedLimits and the disconnect and readout flags are not
     * written, so a restored model has them null or false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(workingDevice, flags);
        dest.writeLong(startDate.getMillis());
        dest.writeInt(abtastrate);
        dest.writeParcelable(statusInformation, flags);
        dest.writeInt(batteryInfo);
        dest.writeParcelable(specialStatusInformation, flags);
        dest.writeByte((byte) (grenzwertNutzen ? 1 : 0));
        dest.writeParcelable(limitsHolder, flags);
        dest.writeString(currentMessreihenName);
        dest.writeByte((byte) (usingDelayedStart ? 1 : 0));
        // -1 marks a missing verzoegerteStartzeit.
        dest.writeLong(verzoegerteStartzeit != null ? verzoegerteStartzeit.getMillis() : -1);
    }




    /**
     * Required by Parcelable to rebuild models from a Parcel.
     */
    public static final Creator<DataLoggerControllerModel> CREATOR = new Creator<DataLoggerControllerModel>()
    {
        @Override
        public DataLoggerControllerModel createFromParcel(Parcel in)
        {
            return new DataLoggerControllerModel(in);
        }


        @Override
        public DataLoggerControllerModel[] newArray(int size)
        {
            return new DataLoggerControllerModel[size];
        }
    };



    /**
     * Reads the fields back in the same order writeToParcel used, and turns -1 back into a null
     * delayed start time.
     */
    protected DataLoggerControllerModel(Parcel in)
    {
        workingDevice = in.readParcelable(GUIBLEDevice.class.getClassLoader());
        startDate = new DateTime(in.readLong());
        abtastrate = in.readInt();
        statusInformation = in.readParcelable(StatusInformation.class.getClassLoader());
        batteryInfo = in.readInt();
        specialStatusInformation = in.readParcelable(SpecialStatusInformation.class.getClassLoader());
        grenzwertNutzen = in.readByte() != 0;
        limitsHolder = in.readParcelable(LimitsHolder.class.getClassLoader());
        currentMessreihenName = in.readString();
        usingDelayedStart = in.readByte() != 0;
        long verzoegerteStartzeitMillis = in.readLong();
        verzoegerteStartzeit = (verzoegerteStartzeitMillis != -1) ? new DateTime(verzoegerteStartzeitMillis) : null;
    }



    /**
     * Limits entered by the user take precedence over those read from the device.
     */
    public LimitsHolder getCurrentDefinedLimits()
    {
        if(userChangedLimits != null)
        {
            return userChangedLimits;
        }
        else
        {
            return limitsHolder;
        }
    }


    /**
     * For example, 1 h 2 min 3 s gives 3723 seconds. A total of 0 is raised to 1. The new rate is
     * posted as a user change.
     */
    public void setMessPeriode(int hours, int minutes, int seconds)
    {
        int totalSeconds = (hours * 60 * 60) + (minutes * 60) + (seconds);
        abtastrate = totalSeconds;
        if(abtastrate == 0) abtastrate = 1; //bei unter 1 sec einfach immer auf 1 sec setzen

        BlueDANBLEApplication.getBus().post(new MessPeriodeChangeByUserEvent(abtastrate));
    }




    public boolean isUsingDelayedStart()
    {
        return usingDelayedStart;
    }


    public void setUsingDelayedStart(boolean usingDelayedStart)
    {
        this.usingDelayedStart = usingDelayedStart;
    }





    /**
     * The gap is computed in milliseconds and then truncated to whole seconds. If the time is
     * already past or less than a second away, the delay is set to 0, the stored start time is
     * left unchanged, and the event posts that old value. Otherwise the time is stored and the
     * delay is capped at 0xFFFFFE seconds, about 194 days, so it fits 24 bits. Status information
     * must be set.
     */
    public void updateChangedStartTime(DateTime newStartTime)
    {
        long timeUntilStartTimeOccursInSeconds = newStartTime.getMillis() - DateTime.now().getMillis();
        timeUntilStartTimeOccursInSeconds = timeUntilStartTimeOccursInSeconds / 1000;

        if(timeUntilStartTimeOccursInSeconds <= 0)
        {
            statusInformation.setVerzoegerungZeit(0); //zeit ist bereits vergangen
        }
        else
        {
            verzoegerteStartzeit = newStartTime;
            timeUntilStartTimeOccursInSeconds = Math.min(timeUntilStartTimeOccursInSeconds, 0xFFFFFE); //nur 24bit in der Zeitangabe redziert
            statusInformation.setVerzoegerungZeit((int)timeUntilStartTimeOccursInSeconds);
        }

        BlueDANBLEApplication.getBus().post(new DelayedStartTimeEvent(verzoegerteStartzeit));
    }


    public DateTime getDelayedStartTime()
    {
        return verzoegerteStartzeit;
    }


    /**
     * Each time is truncated to whole seconds before subtracting. Past times set the delay to 0,
     * and future ones are capped at 0xFFFFFE like in updateChangedStartTime. The result is what
     * StatusInformation reports after the update. Both the delayed start time and status
     * information must be non-null.
     */
    public int calcVerzoegerungszeitInSeconds(DateTime currentTime)
    {
        long  verzoegerungszeitInSecondsLong = (verzoegerteStartzeit.getMillis()/1000) - (currentTime.getMillis()/1000);
        if(verzoegerungszeitInSecondsLong <= 0)
        {
            statusInformation.setVerzoegerungZeit(0); //zeit ist bereits vergangen
        }
        else
        {
            verzoegerungszeitInSecondsLong = Math.min(verzoegerungszeitInSecondsLong, 0xFFFFFE); //nur 24bit in der Zeitangabe redziert
            statusInformation.setVerzoegerungZeit((int)verzoegerungszeitInSecondsLong);
        }

        return statusInformation.getVerzoegerungsTimeInSeconds();
    }


    public void setUserRequestedDisconnectWhileReconnecting(boolean hasSet)
    {
        userDisconnectRequestWhileReconnecting = hasSet;
    }

    public boolean hasUserDisconnectRequestedWhileReconnecting()
    {
        return userDisconnectRequestWhileReconnecting;
    }


    public void setReadoutInProgress(boolean inProgress)
    {
        readoutInProgress = inProgress;
    }

    public boolean isReadoutInProgress()
    {
        return readoutInProgress;
    }




    /**
     * Entries are read in the order upper and lower for sensor 1, then upper and lower for sensor
     * 2. A two-sensor logger therefore needs four entries. Text that Double.parseDouble rejects
     * throws NumberFormatException. A null or empty list clears the user override, so
     * getCurrentDefinedLimits falls back to device limits.
     */
    public void setUserChangedLimits(ArrayList<String> limits)
    {
        if(limits != null && limits.size() > 0)
        {
            userChangedLimits = new LimitsHolder();
            ArrayList<SensorType> sensors = getWorkingDevice().getLoggerType().getSensorTypes();

            if(sensors.size() >= 1)
            {
                userChangedLimits.addValue(sensors.get(0),Double.parseDouble(limits.get(0)), Limit.LimitType.UPPER_LIMIT);
                userChangedLimits.addValue(sensors.get(0),Double.parseDouble(limits.get(1)), Limit.LimitType.LOWER_LIMIT);
            }

            if(sensors.size() >= 2)
            {
                userChangedLimits.addValue(sensors.get(1),Double.parseDouble(limits.get(2)), Limit.LimitType.UPPER_LIMIT);
                userChangedLimits.addValue(sensors.get(1),Double.parseDouble(limits.get(3)), Limit.LimitType.LOWER_LIMIT);
            }
        }
        else
        {
            userChangedLimits = null;
        }
    }



    /**
     * The extras are stored on the working device, where updateLimitsForSensor reads them for
     * calibrated ranges. Null is ignored.
     */
    public void updateCalibrationData(DeviceExtras extras)
    {
        if(extras != null)
        {
            getWorkingDevice().setDeviceExtras(extras);
        }
    }
}
