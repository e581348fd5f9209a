/*
 * Keeps a list of Limit entries and looks them up by sensor type and limit type. The list is
 * passed through a Parcel as a typed list, rebuilt with Limit.CREATOR.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LimitsHolder implements Parcelable {

    private ArrayList<Limit> limits;

    public LimitsHolder() {
        limits = new ArrayList<>();
    }

    protected LimitsHolder(Parcel in) {
        limits = in.createTypedArrayList(Limit.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(limits);
    }

    public static final Creator<LimitsHolder> CREATOR = new Creator<LimitsHolder>() {
        @Override
        public LimitsHolder createFromParcel(Parcel in) {
            return new LimitsHolder(in);
        }

        @Override
        public LimitsHolder[] newArray(int size) {
            return new LimitsHolder[size];
        }
    };

    /**
     * Returns the value of the first match, or NaN when there is none. Test the result with
     * Double.isNaN, because NaN never equals itself.
     */
    public double getValueOf(SensorType sensorType, Limit.LimitType ofLimitType) {
        for (Limit limit : limits) {
            if (limit.getSensorType() == sensorType && limit.getLimitType() == ofLimitType) {
                return limit.getValue();
            }
        }
        return Double.NaN;
    }

    /**
     * Adds without checking for an existing entry, so duplicates can exist.
     */
    public void addValue(SensorType sensorType, double limitValue, Limit.LimitType limitType) {
        limits.add(new Limit(sensorType, limitValue, limitType));
    }

    /**
     * Updates every matching entry; for example, two UPPER_LIMIT entries for one sensor both get
     * newVal, so getValueOf still agrees.
     */
    public void changeValue(SensorType sensorType, Limit.LimitType limitType, double newVal) {
        for (Limit limit : limits) {
            if (limit.getSensorType() == sensorType && limit.getLimitType() == limitType) {
                limit.setValue(newVal);
            }
        }
    }
}
