/*
 * Stores min and max text per SensorType and matches types by getID() rather than by reference, so
 * two SensorType objects with the same ID count as one.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.ArrayList;

public class MessreiheMinMax {

    private ArrayList<SensorMinMaxValues> sensorMinMaxes;

    public MessreiheMinMax() {
        sensorMinMaxes = new ArrayList<>();
    }

    /**
     * Does not replace an existing entry for the type. With duplicates, getMin and getMax return
     * the earliest one added, and remove drops them all.
     */
    public void add(SensorType sensorType, String min, String max) {
        sensorMinMaxes.add(new SensorMinMaxValues(sensorType, min, max));
    }

    /**
     * Removes every entry of the sensor type; after each removal the same index is checked again,
     * so neighbouring matches are removed too.
     */
    public void remove(SensorType sensorType) {
        for (int i = 0; i < sensorMinMaxes.size(); i++) {
            if (sensorMinMaxes.get(i).sensorType.getID() == sensorType.getID()) {
                sensorMinMaxes.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns the max of the first entry with the same ID, or null if there is none.
     */
    public String getMax(SensorType sensorType) {
        for (int i = 0; i < sensorMinMaxes.size(); i++) {
            if (sensorMinMaxes.get(i).sensorType.getID() == sensorType.getID()) {
                return sensorMinMaxes.get(i).max;
            }
        }
        return null;
    }

    /**
     * Returns the min of the first entry with the same ID, or null if there is none.
     */
    public String getMin(SensorType sensorType) {
        for (int i = 0; i < sensorMinMaxes.size(); i++) {
            if (sensorMinMaxes.get(i).sensorType.getID() == sensorType.getID()) {
                return sensorMinMaxes.get(i).min;
            }
        }
        return null;
    }


    /**
     * Inner class whose public fields the outer methods read directly.
     */
    private class SensorMinMaxValues {
        public SensorType sensorType;
        public String min;
        public String max;

        SensorMinMaxValues(SensorType sensorType, String min, String max) {
            this.sensorType = sensorType;
            this.min = min;
            this.max = max;
        }

    }
}
