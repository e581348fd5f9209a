/*
 * Holds one upper or lower limit value for a sensor type, and can be passed through a Parcel.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Limit implements Parcelable {

    private SensorType sensorType;
    private double value;
    private LimitType limitType;

    public enum LimitType {
        UPPER_LIMIT, LOWER_LIMIT;
    }

    public Limit(SensorType sensorType, double value, LimitType limitType) {
        this.sensorType = sensorType;
        this.value = value;
        this.limitType = limitType;
    }

    /**
     * Reads the sensor ID, the limit type's name and the value in the order writeToParcel writes
     * them. SensorType.fromInt maps the ID back to a type, and LimitType.valueOf needs the exact
     * enum name.
     */
    protected Limit(Parcel in) {
        sensorType = SensorType.fromInt(in.readInt());
        limitType = LimitType.valueOf(in.readString());
        value = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sensorType.getID());
        // This enum's toString is its name, for example UPPER_LIMIT, which valueOf reads back.
        dest.writeString(limitType.toString());
        dest.writeDouble(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Limit> CREATOR = new Creator<Limit>() {
        @Override
        public Limit createFromParcel(Parcel in) {
            return new Limit(in);
        }

        @Override
        public Limit[] newArray(int size) {
            return new Limit[size];
        }
    };

    public SensorType getSensorType() {
        return sensorType;
    }

    public LimitType getLimitType() {
        return limitType;
    }

    public double getValue() {
        return value;
    }

    /**
     * Only the value can change after construction; LimitsHolder.changeValue relies on this.
     */
    public void setValue(double value) {
        this.value = value;
    }
}
