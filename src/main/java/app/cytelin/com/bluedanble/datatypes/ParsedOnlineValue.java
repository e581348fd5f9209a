/*
 * Keeps a reading value with its unit text and sensor type, and can be passed between Android
 * components as a Parcelable. The sensor type crosses the parcel as its numeric id and is restored
 * through SensorType.fromInt, so an id with no matching constant comes back as NONE.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class ParsedOnlineValue implements Parcelable {

    private double value;
    private String unit;
    private SensorType type;

    public ParsedOnlineValue(double value, String unit, SensorType type) {
        this.value = value;
        this.unit = unit;
        this.type = type;
    }

    public static final Parcelable.Creator<ParsedOnlineValue> CREATOR = new Parcelable.Creator<ParsedOnlineValue>() {
        public ParsedOnlineValue createFromParcel(Parcel in) {
            return new ParsedOnlineValue(in);
        }

        public ParsedOnlineValue[] newArray(int size) {
            return new ParsedOnlineValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written as double, string, int, the same order the Parcel constructor reads them in.
        parcel.writeDouble(value);

        parcel.writeString(unit);

        // type must be non-null here; a null unit is fine, since writeString and readString carry
        // null.
        parcel.writeInt(type.getID());

    }

    protected ParsedOnlineValue(Parcel in) {
        this.value = in.readDouble();

        this.unit = in.readString();

        this.type = SensorType.fromInt(in.readInt());
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public SensorType getType() {
        return type;
    }

    @Override
    public String toString() {
        // For example 21.5 with unit "°C" and type TEMP gives "21.5 °C (TEMP)"; a null type
        // throws.
        return this.value + " " + this.unit + " (" + this.type.toString() + ")";
    }
}
