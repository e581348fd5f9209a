/*
 * Ties the service to its SQLite tables, which all share one DataBaseAdapter, and answers data
 * requests and bus events. Scanned devices are written to the device table and given their stored
 * alias before an update event is posted. Live readings are stored as a raw row plus parsed rows
 * that point to the raw row id. Log files come either from online recording (ONLINE, keyed by
 * measurement-series name and serial number) or from a device readout (DEVICE, keyed by row id),
 * and most queries branch on that source type. Client requests arrive as Bundles and are answered
 * by posting success or denial events on the service bus.
 */
package app.cytelin.com.bluedanble.models;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.BlueDANCommandGenericParserResult;
import app.cytelin.com.bluedanble.bluetooth.EEPROMMaps;
import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.database.BLEDeviceTable;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.database.DeviceExtrasTable;
import app.cytelin.com.bluedanble.database.LimitsTable;
import app.cytelin.com.bluedanble.database.MessReihenTable;
import app.cytelin.com.bluedanble.database.OnlineValuesRawTable;
import app.cytelin.com.bluedanble.database.OnlineValuesTable;
import app.cytelin.com.bluedanble.database.TimedValuesTable;
import app.cytelin.com.bluedanble.datatypes.BetriebsModus;
import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.MessreiheMinMax;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.OnlineValue;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.events.ClientRequestToChangeAliasNameDenied;
import app.cytelin.com.bluedanble.events.EventAllOnlineLogFileInfos;
import app.cytelin.com.bluedanble.events.EventClientRequestToChangeAliasNameSuccessful;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteAlleMessreihenDone;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDone;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.events.EventUpdateEsysBluetoothDevice;
import app.cytelin.com.bluedanble.remote_service.BlueDANService;
import app.cytelin.com.bluedanble.remote_service.MessageKey;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BackendModel {
    private static final String TAG = BackendModel.class.getSimpleName();
    private final String packageName;
    private EsysBluetoothDevices devices;
    private String onlineMessreihenName;
    private StatusInformation lastReceivedStatusInformation;
    private SpecialStatusInformation lastReceivedSpecialStatusInformation;
    private DataBaseAdapter dbAdapter=null;
    private BLEDeviceTable bleDeviceTable;
    private OnlineValuesRawTable onlineRawTable;
    private OnlineValuesTable onlineValuesTable;
    private MessReihenTable messReihenTable;
    private LimitsTable limitsTable;
    private TimedValuesTable timedValuesTable;
    private DeviceExtrasTable deviceExtrasTable;

    /**
     * Every table is built over the same adapter. Setting the series name to "" keeps the getter
     * from returning null and makes isOnlineRecordingRunning start out false. Registering on the
     * bus here must be balanced by cleanUp.
     */
    public BackendModel(DataBaseAdapter dbAdapter, String packageName) {
        this.packageName = packageName;
        this.devices = new EsysBluetoothDevices();
        this.dbAdapter = dbAdapter;
        this.bleDeviceTable = new BLEDeviceTable(dbAdapter);
        this.onlineRawTable = new OnlineValuesRawTable(dbAdapter);
        onlineValuesTable = new OnlineValuesTable(dbAdapter);
        messReihenTable = new MessReihenTable(dbAdapter);
        limitsTable = new LimitsTable(dbAdapter);
        timedValuesTable = new TimedValuesTable(dbAdapter);
        deviceExtrasTable = new DeviceExtrasTable(dbAdapter);
        setOnlineMessreihenName("");
        BlueDANService.getBus().register(this);
    }

    public void openDbAccess() {
        dbAdapter.open();
    }
    public void closeDbAccess() {
    }
    /**
     * The device is saved first and its alias is then read back from the table, so a stored alias
     * is put on the device before it joins the in-memory collection and before listeners receive
     * its info holder.
     */
    @Subscribe
    public void answerScannedDevice(EventScannedDevice event){
        EsysBluetoothDevice newDevice = event.getDevice();
        if(newDevice!=null) {
            Log.v(TAG,"NewDevice added:"+newDevice.getInfo());
            bleDeviceTable.addOrUpdateEntry(newDevice,packageName);
            String aliasName = bleDeviceTable.getAliasForSerialNumber(newDevice.getSerialNumber());
            if(aliasName!=null){
                newDevice.setAliasName(aliasName);
            }
            devices.include(newDevice);
            BlueDANService.getBus().post(new EventUpdateEsysBluetoothDevice(newDevice.getBLEDeviceInfoHolder()));
        } else {
            Log.w(TAG, "EventScannedDevice without device received");
        }
    }

    public void cleanUp(){
        BlueDANService.getBus().unregister(this);
    }

    /**
     * Returns false when the device table has not been set.
     */
    public boolean isKnownDeviceAddress(String bleAddress){
        boolean result = false;
        if(bleDeviceTable!=null) {
            result = bleDeviceTable.isKnownDeviceAddress(bleAddress);
        }
        return result;
    }

    public String getSerialNumberForMacAddress(String bleAddress){
        return bleDeviceTable.getSerialNumberForMacAddress(bleAddress);
    }

    //device
    public LoggerType getLoggerType(String serialNumber) {
        return bleDeviceTable.getLoggerTypeForSerialNumber(serialNumber);
    }

    // Online
    public ArrayList<OnlineValue> getAllValuesFor(String serialNumber) {
        ArrayList<Long> rawValuesRowIds = onlineRawTable.getAllRowIdsWithSerialNumber(serialNumber);
        return getAllOnlineValuesFromRawValuesRowIds(rawValuesRowIds);

    }

    /**
     * A null id list gives an empty result rather than null.
     */
    private ArrayList<OnlineValue> getAllOnlineValuesFromRawValuesRowIds(ArrayList<Long> rawValuesRowIds) {
        ArrayList<OnlineValue> result = new ArrayList<>();
        if(rawValuesRowIds!=null) {
            for (Long id : rawValuesRowIds) {
                ArrayList<OnlineValue> onlineValues = onlineValuesTable.getValue(id);
                for (OnlineValue value : onlineValues) {
                    result.add(value);
                }
            }
        }
        return result;
    }


    //Online
    public ArrayList<TimedOnlineValue> getAllValuesFor(LoggerType loggerType,String serialNumber,long day,boolean newestFirst) {
        return onlineRawTable.getAllValuesFilteredBySerialNumberAndDay(loggerType,serialNumber,day,newestFirst);
    }
    //online
    public void addNewEntriesToDB(OnlineRawValue rawValue, ArrayList<ParsedOnlineValue> infos) {
        long rawRowId = onlineRawTable.addEntry(rawValue);
        for (ParsedOnlineValue info: infos) {
            onlineValuesTable.addEntry(new OnlineValue(rawRowId,info.getValue(),info.getType()));
        }
    }

    //online
    public ArrayList<OnlineLogFile> getOnlineLogFileInfos() {
        ArrayList<OnlineLogFile> fileInfos = onlineRawTable.getAllLogFileInfosByMessreihenName();
        fileInfos.addAll(messReihenTable.getAllLogFileInfos(timedValuesTable));
        HashMap<String,SomeDeviceData> deviceDataBySerialNumber = new HashMap<>();
        for (OnlineLogFile file: fileInfos) {
            String serialNumber = file.getSerialNumber();
            SomeDeviceData deviceData = deviceDataBySerialNumber.get(serialNumber);
            if(deviceData==null){
                deviceData = new SomeDeviceData();
                deviceData.loggerType = bleDeviceTable.getLoggerTypeForSerialNumber(serialNumber);
                deviceData.name = bleDeviceTable.getNameForSerialNumber(serialNumber);
                deviceData.alias = bleDeviceTable.getAliasForSerialNumber(serialNumber);
                deviceDataBySerialNumber.put(serialNumber,deviceData);
            }
            file.setAlias(deviceData.alias);
            file.setName(deviceData.name);
            file.setLoggerType(deviceData.loggerType);
        }

        return fileInfos;
    }

    //online, messreihe
    public ArrayList<TimedOnlineValue> getTimedOnlineValues(OnlineLogFile file, boolean newestFirst) {
        ArrayList<TimedOnlineValue> values = new ArrayList<>();
        switch (file.getSourceType()){
            case ONLINE:
                values = onlineRawTable.getAllValuesFilteredBySerialNumberAndMessreihe(file.getLoggerType(),file.getSerialNumber(), file.getMessReihenName(),newestFirst);
                break;
            case DEVICE:
                values = timedValuesTable.getPackagedValuesFromMessReihe(file.getId(),0,-1,newestFirst);
                break;
        }
        return values;
    }

    //online, messreihe
    public ArrayList<TimedOnlineValue> getLogFileData(OnlineLogFile logFile, int offset, int requestedCount, boolean newestFirst) {
        switch (logFile.getSourceType()){
            case ONLINE:
                return onlineRawTable.getPackagedValuesFilteredBySerialNumberAndMessreihe(logFile.getLoggerType(),logFile.getSerialNumber(), logFile.getMessReihenName(),offset,newestFirst);
            case DEVICE:
                return timedValuesTable.getPackagedValuesFromMessReihe(logFile.getId(),offset,requestedCount,newestFirst);
            default:
                return new ArrayList<>();
        }
    }

    public void setCurrentStatusInformation(StatusInformation statusInformation) {
        this.lastReceivedStatusInformation = statusInformation;
    }

    //online
    public long getCountOfLogFileDataEntries(OnlineLogFile logFile) {
        switch (logFile.getSourceType()){
            case ONLINE:
                return onlineRawTable.getCountOfAllValuesFilteredBySerialNumberAndDay(logFile.getSerialNumber(),logFile.getFromDate().getMillis());
            case DEVICE:
                return timedValuesTable.getCountOfAllValues(logFile.getId());
        }
        return 0;
    }

    public void setSpecialStatusInformation(SpecialStatusInformation specialStatusInformation) {
        this.lastReceivedSpecialStatusInformation = specialStatusInformation;
    }

    public boolean hasStatusInformation() {
        return lastReceivedStatusInformation != null;
    }

    public Map<String, Integer> getEEPROMMap(String serialNumber) {
        return EEPROMMaps.getAdressValueMapping(getLoggerType(serialNumber));
    }

    /**
     * Cache entry for the device-table data of one serial number, used only while
     * getOnlineLogFileInfos runs.
     */
    private class SomeDeviceData {
        public LoggerType loggerType;
        public String name;
        public String alias;
    }

    // Online
    public byte getCurrentBetriebsmodus() {
        return lastReceivedStatusInformation.getBetriebsModus().getValueAsByte();
    }

    /**
     * Inserts the series row first, since its row id is the key for both the limits rows and the
     * timed values. A limits row is written only for channels whose saving flag is set in the
     * operating mode, or for any readout with a single sensor.
     */
    public void addMessreiheToDB(String bleMacAddress, String messreiheName, DateTime recordingEnd, byte[] version, BlueDANCommandGenericParserResult dataPackages) {
        LoggerData loggerData = dataPackages.getCompleteDataLoggerReadout();
        long messreihenRowId = messReihenTable.addEntry(bleMacAddress,messreiheName,recordingEnd,version,loggerData);
        ArrayList<SensorType> types = loggerData.getOrderedSensorTypes();
        LimitsHolder limits = dataPackages.getLimits();
        for (int i = 0; i < types.size(); i++) {
            double upperLimitOfSensor = limits.getValueOf(types.get(i), Limit.LimitType.UPPER_LIMIT);
            double lowerLimitOfSensor = limits.getValueOf(types.get(i), Limit.LimitType.LOWER_LIMIT);
            boolean saveValueForComparisson=false;
            boolean updownLimit =false;
            // The mode is asked about 1-based channel numbers, but the limits row stores the
            // 0-based index. For example, two sensors with saving on only for channel 2 give a
            // single limits row with index 1.
            int channelNumber = i + 1;
            BetriebsModus betriebsModus = loggerData.getBetriebsModus();
            if(betriebsModus.isSavingChannelOn(channelNumber) || types.size()==1){
                // TEMP, TK, PT100 and MOISTURE set both flags, and AXL sets only the up/down flag.
                // Any other sensor type still gets a limits row, with both flags false.
                switch (types.get(i)){
                    case TEMP:
                    case TK:
                    case PT100:
                    case MOISTURE:
                        saveValueForComparisson=true;
                        updownLimit=true;
                        break;
                    case AXL:
                        updownLimit=true;
                        break;
                }

                limitsTable.addEntry(messreihenRowId,i,updownLimit,upperLimitOfSensor,saveValueForComparisson,lowerLimitOfSensor);
            }
        }
        // The timed values are stored in one batch, tied to the series row id.
        ArrayList<ContentValues> contentValuesTimedValues = loggerData.getContentValues();
        timedValuesTable.addArrayOfContentValues(contentValuesTimedValues,messreihenRowId);
    }

    /**
     * Does nothing when no adapter was given.
     */
    public void exportDB(String sourceDir){
        if(dbAdapter!=null) {
            dbAdapter.exportDatabase(sourceDir);
        }
    }

    public ArrayList<GUIBLEDevice> getAllKnownLogger(int unreachableCount) {
        return bleDeviceTable.getAllDevices(unreachableCount,deviceExtrasTable);
    }

    /**
     * Returns null when the duration is missing or not positive, when the address is null or
     * empty, or when the address maps to no known serial number.
     */
    public ArrayList<TimedOnlineValue> getLastOnlineValues(Bundle messageData) {
        int minutes = messageData.getInt(MessageKey.DURATION.toString(),0);
        String macAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
        if(minutes>0 && macAddress!=null && macAddress.length()>0){
            String serialNumber = getSerialNumberForMacAddress(macAddress);
            if(serialNumber!=null) {
                // The time-zone change leaves the epoch millis unchanged; only the instant is used
                // below.
                DateTime nowInUtcTimezone = DateTime.now().toDateTime(DateTimeZone.UTC);
                long startTime = nowInUtcTimezone.getMillis();

                //for minutes in milliseconds
                startTime -= (minutes * 60 * 1000L) + 1L;

                return getAllValuesSince(serialNumber, startTime);
            }
        }
        return null;
    }

    private ArrayList<TimedOnlineValue> getAllValuesSince(String serialNumber, long startTime) {
        ArrayList<TimedOnlineValue> values = onlineRawTable.getAllValuesSince(serialNumber,startTime);
        Log.e(TAG,"getAllValuesSince("+serialNumber+", "+startTime+") = "+(values!=null?values.size():"null"));
        return values;
    }

    public void setOnlineMessreihenName(String messreihenName) {
        Log.e(TAG,"setOnlineMessreihenName="+messreihenName);
        this.onlineMessreihenName = messreihenName;
    }
    public String getOnlineMessreihenName() {
        return onlineMessreihenName;
    }

    /**
     * Renames the rows recorded under the default recording name to testsite + "_" + the formatted
     * start time + "_" + the start millis. A null testsite leaves the name starting with "_"; a
     * start of 1000 ms, for instance, ends the name with "_1000".
     */
    public void saveOnlineMessreihe(String testsiteName) {
        long startTime = onlineRawTable.getStartTimeOfOnlineRecording();
        DateTime start = new DateTime(startTime);
        String newName = testsiteName!=null?testsiteName+"_":"_";
        newName += TimeUtils.formatTimeForOnlineMessreihenname(startTime);
        newName+="_"+String.valueOf(start.getMillis());
        String oldName = BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME;
        onlineRawTable.changeMessreihenname(oldName,newName);
    }

    /**
     * Moves the rows recorded under the default recording name to the temporary name, which
     * deleteAllOldTemporaryOnlineValues later purges by age.
     */
    public void discardLastRecordedOnlineValues(String messreihenName) {
        String oldName = BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME;
        onlineRawTable.changeMessreihenname(oldName,BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
    }

    public void deleteAllOldTemporaryOnlineValues(long olderThan){
        onlineRawTable.deleteAllOldTemporaryOnlineValues(olderThan);
    }

    /**
     * Online recording counts as running only while the current series name equals the default
     * recording name.
     */
    public boolean isOnlineRecordingRunning() {
        return getOnlineMessreihenName().equals(BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
    }
    public void collectAndSendOnlineLogFileInfos() {
        BlueDANService.getBus().post(new EventAllOnlineLogFileInfos(getOnlineLogFileInfos()));
    }

    /**
     * Success is found by checking afterwards whether the series still exists, not from the delete
     * call. DEVICE series are deleted by id together with their timed values and limits. Any other
     * series is deleted by name and serial number together with its parsed online values.
     */
    public void deleteMessreihe(Bundle messageData) {
        boolean success = false;
        if(messageData!=null && messageData.containsKey(MessageKey.LOG_FILE_DATA.toString())){
            OnlineLogFile logFile = messageData.getParcelable(MessageKey.LOG_FILE_DATA.toString());
            if(logFile!=null){
                if(logFile.getSourceType()==SourceType.DEVICE){
                    Log.e(TAG,"OnlineLogFile:"+logFile.toString());
                    messReihenTable.deleteMessreihe(logFile.getId(),timedValuesTable,limitsTable);
                    success = !messReihenTable.doesOnlineMessreiheExists(logFile.getId());
                } else {
                    onlineRawTable.deleteMessreihe(logFile.getMessReihenName(),logFile.getSerialNumber(),onlineValuesTable);
                    success = !onlineRawTable.doesOnlineMessreiheExists(logFile.getMessReihenName(),logFile.getSerialNumber());
                }
                BlueDANService.getBus().post(new EventClientRequestToDeleteMessreiheDone(success,logFile));
            } else {
                BlueDANService.getBus().post(new EventClientRequestToDeleteMessreiheDenied("Messagedata is missing (OnlineLogFile == null)"));
            }
        } else {
            BlueDANService.getBus().post(new EventClientRequestToDeleteMessreiheDenied("Messagedata is missing"));
        }
    }

    /**
     * Reports success once both tables have been cleared.
     */
    public void deleteAlleMessreihen() {
        messReihenTable.deleteAll();
        onlineRawTable.deleteAll();
        boolean success = true;
        BlueDANService.getBus().post(new EventClientRequestToDeleteAlleMessreihenDone(success));
    }

    /**
     * A result greater than 0 means a device row took the new alias. Otherwise the serial number
     * is reported as unknown. Missing keys or null values are denied with a separate message.
     */
    public void changeAliasName(Bundle messageData) {
        if(messageData!=null && messageData.containsKey(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString()) && messageData.containsKey(MessageKey.NEW_ALIAS_NAME.toString())) {
            String serialNumber = messageData.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
            String newAliasName = messageData.getString(MessageKey.NEW_ALIAS_NAME.toString());
            if(serialNumber!=null && newAliasName!=null) {
                long result = bleDeviceTable.setAliasForSerialNumber(serialNumber, newAliasName);
                if (result > 0) {
                    BlueDANService.getBus().post(new EventClientRequestToChangeAliasNameSuccessful(serialNumber, newAliasName));
                } else {
                    BlueDANService.getBus().post(new ClientRequestToChangeAliasNameDenied("Unknown Serialnumber"));
                }
            } else {
                BlueDANService.getBus().post(new ClientRequestToChangeAliasNameDenied("Messagedata is missing"));
            }
        } else {
            BlueDANService.getBus().post(new ClientRequestToChangeAliasNameDenied("Messagedata is missing"));
        }
    }

    /**
     * Updates the device's extras row, stamped with the current time, when one exists; otherwise
     * inserts a new row for the device.
     */
    public void setCalibrationData(Calibration calibration, String serialNumber) {
        long rowIdOfDevice = bleDeviceTable.getRowIdOfDevice(serialNumber);
        if(deviceExtrasTable.doesEntryExistsFor(rowIdOfDevice)){
            deviceExtrasTable.updateEntry(rowIdOfDevice,calibration, DateTime.now());
        } else {
            deviceExtrasTable.addEntry(rowIdOfDevice,calibration);
        }
    }

    /**
     * Maps the MAC address to a serial number and then to a device row. Returns null for a null
     * address or a row id that is not positive.
     */
    public DeviceExtras getCalibration(String macAddress) {
        if(macAddress!=null){
            String serialNumber = getSerialNumberForMacAddress(macAddress);
            long rowId = bleDeviceTable.getRowIdOfDevice(serialNumber);
            if(rowId>0) {
                return deviceExtrasTable.getDeviceExtras(rowId);
            }
        }
        return null;
    }

    /**
     * Same lookup as getCalibration but starting from the serial number. Returns null for a null
     * serial or a row id that is not positive.
     */
    public DeviceExtras getCalibrationForSerialNumber(String serialNumber) {
        if(serialNumber!=null){
            long rowId = bleDeviceTable.getRowIdOfDevice(serialNumber);
            if(rowId>0) {
                return deviceExtrasTable.getDeviceExtras(rowId);
            }
        }
        return null;
    }

    /**
     * ONLINE min/max is computed from the log file itself and DEVICE min/max from its row id. Any
     * other source type gives null.
     */
    public MessreiheMinMax getMinMaxValues(OnlineLogFile logFile) {
        switch (logFile.getSourceType()){
            case ONLINE:
                return onlineRawTable.getMinMaxValues(logFile);
            case DEVICE:
                return timedValuesTable.getMinMaxValues(logFile.getId());
        }
        return null;
    }
    /**
     * Hands the file's metadata and the already loaded values to ConverterTimedValuesToJson; this
     * method runs no query of its own.
     */
    @NonNull
    public String convertToJsonForHttpUpload(OnlineLogFile onlineLogFile, @NonNull ArrayList<TimedOnlineValue> allValuesOfLogFile) {
        return ConverterTimedValuesToJson.convert(onlineLogFile,allValuesOfLogFile);
    }
}
