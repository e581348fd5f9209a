/*
 * Accumulates received bytes together with the time of the latest package.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;

public class LastReceivedData {

    private byte[] data;
    private long timeOfLastDataPackage;

    public LastReceivedData(byte[] data, long timeOfLastDataPackage) {
        this.data = data;
        this.timeOfLastDataPackage = timeOfLastDataPackage;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimeOfLastDataPackage() {
        return timeOfLastDataPackage;
    }

    /**
     * Replaces the time with the newest one and sets data to ByteManipulator.concat of the stored
     * and new bytes.
     */
    public void append(byte[] bytesToAppend, long timeOfLastDataPackage) {
        this.timeOfLastDataPackage = timeOfLastDataPackage;
        data = ByteManipulator.concat(data, bytesToAppend);
    }
}
