/*
 * Lists the sensor kinds, each with a fixed numeric id. ParsedOnlineValue parcels a type as this
 * id, and fromInt maps the id back.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.HashMap;

public enum  SensorType {

    NONE(1),
    TEMP(10),
    MOISTURE(20),
    PRESSURE(30),
    VOLT(40),
    SHOCK(50),
    IMPULS(60),
    VIBRATION(70),
    MOTION(90),
    SONA(100),
    AXL(110),
    PT100(120),
    TK(130);

    private final int id;
    SensorType(int id) { this.id = id; }

    /**
     * Built on the first fromInt call, then reused for every later lookup.
     */
    private static HashMap<Integer,SensorType> cachedValues=null;

    public int getID() { return id; }

    public static SensorType fromInt(int i) {

        if(cachedValues==null)
        {
            cachedValues=new HashMap<>();

            for (SensorType type : SensorType.values()) {
                cachedValues.put(type.getID(), type);
            }
        }

        // An unknown id falls back to NONE instead of null: fromInt(30) gives PRESSURE,
        // fromInt(80) gives NONE because no constant has id 80.
        return cachedValues.get(i)!=null?cachedValues.get(i):SensorType.NONE;
    }
}
