/*
 * Marks where a log comes from. OnlineLogFile parcels it by constant name, so renaming a constant
 * breaks unparceling.
 */
package app.cytelin.com.bluedanble.datatypes;

public enum SourceType {

    ONLINE,UNKNOWN, DEVICE
    
}
