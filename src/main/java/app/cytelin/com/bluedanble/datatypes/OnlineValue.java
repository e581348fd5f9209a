/*
 * Holds one decoded numeric reading with its sensor type and a long key taken from the
 * constructor's id argument; all three are set once and only read.
 */
package app.cytelin.com.bluedanble.datatypes;

public class OnlineValue {

    private long foreignKey;
    private double value;
    private SensorType sensorType;

    public OnlineValue(long id, double value, SensorType sensorType) {
        this.foreignKey = id;
        this.value = value;
        this.sensorType = sensorType;
    }

    public long getForeignKey() {
        return foreignKey;
    }

    public double getValue() {
        return value;
    }

    public SensorType getSensorType() { return sensorType; }
}
