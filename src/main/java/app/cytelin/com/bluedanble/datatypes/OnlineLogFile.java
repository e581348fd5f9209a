/*
 * Keeps the metadata of one logger recording: the logger's serial number, logger type, time span,
 * source, packet and value counts, series name and measuring period. It crosses Android component
 * boundaries as a Parcelable, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. compareTo puts the newest toDate first. equals and hashCode identify
 * DEVICE entries by id and all other entries by series name. getDurationAsString and
 * getGUIMessreihenName turn the stored values into display text.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

import org.joda.time.DateTime;

public class OnlineLogFile implements Parcelable, Comparable<OnlineLogFile> {

    private long id;

    private String name;

    private String alias;

    private String serialNumber;

    /**
     * Must be set before writeToParcel or toString, because both dereference it.
     */
    private LoggerType loggerType;

    /**
     * Must be non-null before parceling: writeToParcel reads its millis with no null check, while
     * toDate may stay null.
     */
    private DateTime fromDate;

    private DateTime toDate;

    private SourceType source;

    private int packetNumber;

    private int valuesCount;

    /**
     * Identity key for entries whose source is not DEVICE, used by equals and hashCode, and the
     * input to getGUIMessreihenName.
     */
    private String messReihenName;

    private long messperiode;

    /**
     * Only the serial number, the UNKNOWN source and packet number 0 are set here; dates, logger
     * type and names stay null until their setters run.
     */
    public OnlineLogFile(String serialNumber){
        this.serialNumber=serialNumber;
        this.source=SourceType.UNKNOWN;
        this.packetNumber=0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    private void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public void setFromDate(DateTime fromDate) {
        this.fromDate = fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public void setToDate(DateTime toDate) {
        this.toDate = toDate;
    }

    public SourceType getSourceType() {
        return source;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }


    /**
     * Android calls this creator to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<OnlineLogFile> CREATOR = new Parcelable.Creator<OnlineLogFile>() {
        public OnlineLogFile createFromParcel(Parcel in) {
            return new OnlineLogFile(in);
        }

        public OnlineLogFile[] newArray(int size) {
            return new OnlineLogFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the read order in the Parcel constructor; adding, removing or
        // reordering a field on one side only shifts every later read.
        parcel.writeLong(id);

        parcel.writeString(name);

        parcel.writeString(alias);

        parcel.writeString(serialNumber);

        // Nested Parcelable, read back with LoggerType's class loader.
        parcel.writeParcelable(loggerType,0);

        parcel.writeLong(fromDate.getMillis());

        // A null toDate travels as -1, and the reader turns -1 back into null.
        parcel.writeLong(toDate!=null?toDate.getMillis():-1);

        // Sent as the constant name; the reader restores it with valueOf, which throws
        // IllegalArgumentException for a name that matches no SourceType constant.
        parcel.writeString(source.toString());

        parcel.writeInt(packetNumber);

        parcel.writeInt(valuesCount);

        parcel.writeString(messReihenName);

        parcel.writeLong(messperiode);
    }

    /**
     * Reads the fields in exactly the sequence writeToParcel wrote them.
     */
    protected OnlineLogFile(Parcel in)
    {
        this.id=in.readLong();

        this.name=in.readString();
        this.alias=in.readString();
        this.serialNumber=in.readString();
        this.loggerType=in.readParcelable(LoggerType.class.getClassLoader());
        // fromDate is never null after unparceling, since the writer always sends a real
        // timestamp.
        this.fromDate=new DateTime(in.readLong());

        long longValue=in.readLong();

        this.toDate=(longValue!=-1)?new DateTime(longValue):null;

        this.source=SourceType.valueOf(in.readString());

        this.packetNumber=in.readInt();

        this.valuesCount=in.readInt();
        this.messReihenName=in.readString();
        this.messperiode=in.readLong();
    }

    @Override
    public String toString() {
        // Needs source and loggerType to be non-null; a null date only prints as "null".
        String result="ID: " + this.id + "Name: " + this.name + " / Alias: " + this.alias + " Source: " +  this.source.toString() + "\n";
        result+="Type: " + this.loggerType.toString() + " SerialNumber: " + this.serialNumber + "\n";
        result+="From: " + this.fromDate + " to: " + this.toDate + " Count:" + this.valuesCount + " MessReihenname:" + this.messReihenName  + "\n";
        result+="Dauer: " + getDurationInSeconds() +" Messinterval:" + this.messperiode;

        return result;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }

    public int getValuesCount() {
        return valuesCount;
    }

    public void setValuesCount(int valuesCount) {
        this.valuesCount = valuesCount;
    }

    public void setMessReihenName(String name)
    {
        this.messReihenName=name;
    }

    public String getMessReihenName()
    {
        return this.messReihenName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Cuts each timestamp to whole seconds before subtracting, and returns 0 when either date is
     * missing. From 900 ms to 2100 ms gives 2 - 0 = 2 seconds, not 1.2.
     */
    private long getDurationInSeconds()
    {
        long result = 0;

        if (this.toDate != null && this.fromDate != null)
        {
            result = (this.toDate.getMillis()/1000 - this.fromDate.getMillis()/1000);
        }

        return result;
    }

    /**
     * Builds hours:minutes:seconds from getDurationInSeconds. The hours are not padded, and
     * minutes and seconds pass through TimeUtils.makeTwoDigitRepOfInt. For 3725 s: hours 3725/3600
     * = 1, minutes (3725%3600)/60 = 2, seconds 125%60 = 5.
     */
    public String getDurationAsString()
    {
        long durationInSeconds=getDurationInSeconds();

        // A missing date gives a duration of 0, and the hour part then becomes "0".
        String result=durationInSeconds > 0 ? (durationInSeconds/3600) + "" : 0 + "";

        result+=":";
        result+= TimeUtils.makeTwoDigitRepOfInt((int)((durationInSeconds%3600)/60)) + "";
        result+=":";
        result+=TimeUtils.makeTwoDigitRepOfInt((int)((durationInSeconds%3600)%60)) + "";

        return result;
    }

    /**
     * Newest toDate first. An entry with a null toDate sorts after one that has a date. Equal
     * dates, or two null dates, compare as 0.
     */
    @Override
    public int compareTo(@NonNull OnlineLogFile otherLogFile) {
        if(this.toDate==null)
        {
            return otherLogFile.toDate==null ? 0 : 1;
        }
        else if(otherLogFile.toDate==null)
        {
            return -1;
        }
        else if(this.toDate.getMillis() - otherLogFile.toDate.getMillis() > 0)
        {
            return -1;
        }
        else
        {
            return this.toDate.getMillis() == otherLogFile.toDate.getMillis() ? 0 : 1;
        }
    }

    /**
     * Hashes what equals compares: the id for DEVICE entries, messReihenName (null as 0) for all
     * others.
     */
    @Override
    public int hashCode() {
        int hash = 17;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        int idInt= (int) (id ^ (id >>> 32));
        // Only this object's source chooses the field, exactly as in equals, so objects that
        // equals matches get the same hash.
        boolean isDevice = getSourceType()==SourceType.DEVICE;
        hash = 31 * hash + (isDevice ? idInt : 0);
        hash = 31 * hash + (isDevice || this.messReihenName == null ? 0 : this.messReihenName.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OnlineLogFile))
            return false;

        OnlineLogFile o = (OnlineLogFile) other;

        boolean result=false;

        // The branch depends only on this object's source type; the other object's source is not
        // consulted.
        if(getSourceType()==SourceType.DEVICE)
        {
            result= this.id == o.id;
        }
        else {
            // Null-aware comparison, so two entries that both have a null series name are equal.
            result= this.messReihenName != null ? this.messReihenName.equals(o.messReihenName) : o.messReihenName == null;
        }

        return result;
    }

    /**
     * Returns the series name as stored for DEVICE entries, and a shortened form for all others.
     */
    public String getGUIMessreihenName()
    {
        String result="";

        if(getSourceType()==SourceType.DEVICE)
        {
            result=getMessReihenName();
        }
        else
        {
            // online names carry a suffix after the last underscore
            String messreihenname = getMessReihenName();
            // "Hall_A_17" becomes "Hall_A". The name must be non-null and contain '_', otherwise
            // lastIndexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
            result = messreihenname.substring(0, messreihenname.lastIndexOf('_'));
        }

        return result;
    }

    public void setMessperiode(long messperiode) {
        this.messperiode = messperiode;
    }

    public long getMessperiode() {
        return messperiode;
    }
}
