/*
 * Carries a device's display settings (decimal places, unit, measuring range and ADC range)
 * together with the database row id they belong to. All values are set once in the constructor and
 * only read afterwards. The object travels through a Parcel in a fixed field order.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceExtras implements Parcelable
{
    private int nachkommaStellen;
    private String unit;
    private int messBereichMin;
    private int messBereichMax;
    private int adcMin;
    private int adcMax;
    private long rowIdOfBleDevice;

    public DeviceExtras(long rowIdOfBleDevice, int nachkommaStellen, String unit, int messBereichMin, int messBereichMax, int adcMin, int adcMax)
    {
        this.rowIdOfBleDevice = rowIdOfBleDevice;
        this.nachkommaStellen = nachkommaStellen;
        this.unit = unit;
        this.messBereichMin = messBereichMin;
        this.messBereichMax = messBereichMax;
        this.adcMin = adcMin;
        this.adcMax = adcMax;

    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    protected DeviceExtras(Parcel in)
    {
        // Reads in the same order writeToParcel writes, starting with the row id as a long, so a
        // change to one side has to be mirrored on the other.
        rowIdOfBleDevice = in.readLong();
        nachkommaStellen = in.readInt();
        unit = in.readString();
        messBereichMin = in.readInt();
        messBereichMax = in.readInt();
        adcMin = in.readInt();
        adcMax = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(rowIdOfBleDevice);
        dest.writeInt(nachkommaStellen);
        dest.writeString(unit);
        dest.writeInt(messBereichMin);
        dest.writeInt(messBereichMax);
        dest.writeInt(adcMin);
        dest.writeInt(adcMax);
    }

    public static final Parcelable.Creator<DeviceExtras> CREATOR = new Parcelable.Creator<DeviceExtras>()
    {
        @Override
        public DeviceExtras createFromParcel(Parcel in)
        {
            return new DeviceExtras(in);
        }

        @Override
        public DeviceExtras[] newArray(int size)
        {
            return new DeviceExtras[size];
        }
    };

    public long getRowIdOfBleDevice()
    {
        return rowIdOfBleDevice;
    }

    public int getNachkommaStellen()
    {
        return nachkommaStellen;
    }

    public String getUnit()
    {
        return unit;
    }

    public int getMessBereichMin()
    {
        return messBereichMin;
    }

    public int getMessBereichMax()
    {
        return messBereichMax;
    }

    public int getAdcMin()
    {
        return adcMin;
    }

    public int getAdcMax()
    {
        return adcMax;
    }

    /**
     * Gives ten to the power of the decimal places, so 2 gives 100 and 0 gives 1. Negative places
     * give a fraction that the int cast turns into 0, and 10 or more exceed the int range, where
     * the cast saturates at Integer.MAX_VALUE.
     */
    public int getDivider()
    {
        return (int)Math.pow(10,nachkommaStellen);
    }
}
