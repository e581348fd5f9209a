/*
 * Mutable holder for device status values: EPROM size in kilobytes, firmware version text, a
 * loeschByte value and a timeBase value. They are filled through setters after the no-argument
 * constructor. As a Parcelable, writeToParcel and the Parcel constructor handle the four fields in
 * the same order, int, string, int, int, and must be kept in step. toString builds a multi-line
 * summary with loeschByte shown in hex.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class SpecialStatusInformation implements Parcelable {

    private int sizeOfEPROMinKBytes;
    private String versionNumberOfFirmware;
    private int loeschByte;
    private int timeBase;

    /**
     * Until the setters run, the three ints are 0 and the version is null.
     */
    public SpecialStatusInformation() {}

    public int getSizeOfEPROMinKBytes() {
        return sizeOfEPROMinKBytes;
    }

    public void setSizeOfEPROMinKBytes(int sizeOfEPROMinKBytes) {
        this.sizeOfEPROMinKBytes = sizeOfEPROMinKBytes;
    }

    public String getVersionNumberOfFirmware() {
        return versionNumberOfFirmware;
    }

    public void setVersionNumberOfFirmware(String versionNumberOfFirmware) {
        this.versionNumberOfFirmware = versionNumberOfFirmware;
    }

    public int getLoeschByte() {
        return loeschByte;
    }

    public void setLoeschByte(int loeschByte) {
        this.loeschByte = loeschByte;
    }

    public int getTimeBase() {
        return timeBase;
    }

    public void setTimeBase(int timeBase) {
        this.timeBase = timeBase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any change to this write order must be made in the Parcel constructor as well, or every
        // later field is read into the wrong member.
        parcel.writeInt(sizeOfEPROMinKBytes);

        parcel.writeString(versionNumberOfFirmware);

        parcel.writeInt(loeschByte);

        parcel.writeInt(timeBase);
    }

    public static final Parcelable.Creator<SpecialStatusInformation> CREATOR = new Parcelable.Creator<SpecialStatusInformation>() {
        public SpecialStatusInformation createFromParcel(Parcel in) {
            return new SpecialStatusInformation(in);
        }

        public SpecialStatusInformation[] newArray(int size) {
            return new SpecialStatusInformation[size];
        }
    };

    /**
     * Reads back in the write order: size, version, loeschByte, timeBase.
     */
    protected SpecialStatusInformation(Parcel in)
    {
        this.sizeOfEPROMinKBytes=in.readInt();
        this.versionNumberOfFirmware=in.readString();
        this.loeschByte=in.readInt();
        this.timeBase=in.readInt();
    }

    @Override
    public String toString() {
        String result= "EPROM size in KB: " + this.sizeOfEPROMinKBytes + "\n";

        result+="Firmware VersionNumber: " + this.versionNumberOfFirmware + "\n";

        // loeschByte is rendered through HexAsciiHelper.convertIntToHexRep; the other values are
        // printed as they are.
        result+="Löschbyte: " + HexAsciiHelper.convertIntToHexRep(this.loeschByte) + "\n";

        result+="Zeitbasis: " + this.timeBase + "\n";

        return result;
    }
}
