/*
 * Keeps a simpler logger state: the working device, status and special information, battery level,
 * limits, a measurement series name, a start date and plain delay and sampling fields. Updates of
 * status, battery, special information and limits post events on the application bus. Unlike
 * DataLoggerControllerModel, it does not clamp limits, take the sampling rate from status
 * information, or post an event when the device changes. abtastrate starts at 1 and has no setter.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.events.BatteryInfoUpdateEvent;
import app.cytelin.com.bluedanble.events.LimitsUpdateEvent;
import app.cytelin.com.bluedanble.events.SpecialStatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.StatusInformationUpdateEvent;

import org.joda.time.DateTime;

public class DevDataLoggerModel
{
    private GUIBLEDevice workingDevice;
    private DateTime startDate;
    private int verzoegerungszeit;
    private int abtastrate;
    private StatusInformation statusInformation; //mit Einstellungen, welche Kanäle aufgezeichnet werden sollen
    private int batteryInfo;
    private SpecialStatusInformation specialStatusInformation; //mit festen Informationen wie EEPROM Größe
    private boolean grenzwertNutzen;

    private LimitsHolder limitsHolder; //Limits vom Device

    private String currentMessreihenName;



    /**
     * Defaults: start date now, no delay, sampling rate 1, battery -1 until the first update.
     */
    public DevDataLoggerModel()
    {
        startDate = DateTime.now();
        verzoegerungszeit = 0;
        abtastrate = 1;
        batteryInfo = -1;
    }


    public void setWorkingDevice(GUIBLEDevice workingDevice)
    {
        this.workingDevice = workingDevice;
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


    public int getVerzoegerungszeit()
    {
        return verzoegerungszeit;
    }


    public void setVerzoegerungszeit(int verzoegerungszeit)
    {
        this.verzoegerungszeit = verzoegerungszeit;
    }


    public int getAbtastrate()
    {
        return abtastrate;
    }


    /**
     * Reports the channel 1 saving flag, or false while no status information is known.
     */
    public boolean isFeuchteLoggingOn()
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


    /**
     * Reports the channel 2 saving flag, or false while no status information is known.
     */
    public boolean isTempLoggingOn()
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
     * Null is ignored. Unlike the controller model, the sampling rate and delay fields are not
     * updated from the new info.
     */
    public void updateStatusInformation(StatusInformation statusInformation)
    {
        if(statusInformation != null)
        {
            this.statusInformation = statusInformation;

            BlueDANBLEApplication.getBus().post(new StatusInformationUpdateEvent(statusInformation,isFeuchteLoggingOn(),isTempLoggingOn(),isGrenzwertNutzenOn()));
        }
    }


    /**
     * Once status information exists, a working device must be set, because its logger type is
     * passed along.
     */
    public void setLoggingChannel(int channelNumber, boolean isOn)
    {
        if(statusInformation != null)
        {
            statusInformation.setLoggerChannelSavingOn(workingDevice.getLoggerType(), channelNumber, isOn);
        }
    }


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
     * Limits are stored unchecked. A working device must be set, because the event carries its
     * logger type.
     */
    public void updateLimits(LimitsHolder limits)
    {
        limitsHolder = limits;
        BlueDANBLEApplication.getBus().post(new LimitsUpdateEvent(limits,getWorkingDevice().getLoggerType()));
    }


    public String getCurrentMessreihenName()
    {
        return currentMessreihenName;
    }

    public void setCurrentMessreihenName(String currentMessreihenName)
    {
        this.currentMessreihenName = currentMessreihenName;
    }
}
