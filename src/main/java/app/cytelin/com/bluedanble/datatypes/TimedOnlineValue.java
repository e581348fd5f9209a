/*
 * Holds one measured value together with its sensor type and a timestamp, and passes between
 * Android components as a Parcelable. The sensor type is parceled as its integer ID and rebuilt
 * with SensorType.fromInt, so each ID must map back to its own type. Fields travel in the order
 * value, sensor ID, time, and both sides must keep that order.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class TimedOnlineValue implements Parcelable{
    private long utcTime;
    private double value;
    private SensorType sensorType;

    public TimedOnlineValue(double value, SensorType sensorType, long utcTime) {
        this.value = value;
        this.sensorType = sensorType;
        this.utcTime = utcTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.value);
        // sensorType must be non-null at this point, since getID is called on it.
        dest.writeInt(this.sensorType.getID());
        dest.writeLong(this.utcTime);
    }

    protected TimedOnlineValue(Parcel in) {
        this.value = in.readDouble();
        this.sensorType = SensorType.fromInt(in.readInt());
        this.utcTime = in.readLong();
    }

    public static final Creator<TimedOnlineValue> CREATOR = new Creator<TimedOnlineValue>() {
        @Override
        public TimedOnlineValue createFromParcel(Parcel source) {
            return new TimedOnlineValue(source);
        }

        @Override
        public TimedOnlineValue[] newArray(int size) {
            return new TimedOnlineValue[size];
        }
    };

    public long getUtcTime() {
        return utcTime;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + " " + getSensorType().toString() + " " + utcTime;
    }
}
