/*
 * Holds a sensor calibration as plain fields: an ADC range, a measuring range, a count of decimal
 * places, a unit text, and flags for calibrated and CRC state. The no-argument constructor leaves
 * the numbers at 0, the flags false and the unit null, so the setters fill it in. It travels
 * through a Parcel, written and read field by field.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Calibration implements Parcelable
{
    private boolean isCalibrated;
    private int adcMin;
    private int adcMax;
    private int messBereichMin;
    private int messBereichMax;
    private int nachkommaStellen;
    private String unit;
    private boolean crcOk;

    public Calibration()
    {

    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each boolean goes into the Parcel as one byte, 1 or 0, and the Parcel constructor reads
        // any non-zero byte back as true.
        dest.writeByte((byte) (isCalibrated ? 1 : 0));
        dest.writeInt(adcMin);
        dest.writeInt(adcMax);
        dest.writeInt(messBereichMin);
        dest.writeInt(messBereichMax);
        dest.writeInt(nachkommaStellen);
        // writeString accepts a null unit, and readString gives it back as null.
        dest.writeString(unit);
        dest.writeByte((byte) (crcOk ? 1 : 0));
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; the Parcel stores no
     * field names, so swapping two int reads would silently exchange their values.
     */
    protected Calibration(Parcel in)
    {
        isCalibrated = in.readByte() != 0;
        adcMin = in.readInt();
        adcMax = in.readInt();
        messBereichMin = in.readInt();
        messBereichMax = in.readInt();
        nachkommaStellen = in.readInt();
        unit = in.readString();
        crcOk = in.readByte() != 0;
    }

    public static final Creator<Calibration> CREATOR = new Creator<Calibration>()
    {
        @Override
        public Calibration createFromParcel(Parcel source)
        {
            return new Calibration(source);
        }

        @Override
        public Calibration[] newArray(int size)
        {
            return new Calibration[size];
        }
    };

    public boolean isCalibrated()
    {
        return this.isCalibrated;
    }

    public void setIsCalibrated(boolean isCalibrated)
    {
        this.isCalibrated = isCalibrated;
    }

    public int getAdcMin()
    {
        return adcMin;
    }

    public void setAdcMin(int adcMin)
    {
        this.adcMin = adcMin;
    }

    public int getAdcMax()
    {
        return adcMax;
    }

    public void setAdcMax(int adcMax)
    {
        this.adcMax = adcMax;
    }

    public int getMessBereichMin()
    {
        return messBereichMin;
    }

    public void setMessBereichMin(int messBereichMin)
    {
        this.messBereichMin = messBereichMin;
    }

    public int getMessBereichMax()
    {
        return messBereichMax;
    }

    public void setMessBereichMax(int messBereichMax)
    {
        this.messBereichMax = messBereichMax;
    }

    public int getNachkommaStellen()
    {
        return nachkommaStellen;
    }

    public void setNachkommaStellen(int nachkommaStellen)
    {
        this.nachkommaStellen = nachkommaStellen;
    }

    public String getUnit() { return unit; }

    public void setUnit(String unit) { this.unit = unit; }

    public boolean isCrcOk()
    {
        return crcOk;
    }

    public void setCrcOk(boolean crcOk)
    {
        this.crcOk = crcOk;
    }
}
