/*
 * Builds the Android Bundle and Message payloads that client code and BlueDANService exchange:
 * client requests, service events and replies, and commands aimed at a BLE device. Every body is a
 * Bundle keyed by the string form of MessageKey constants and holds an int type id from
 * MessageType.getID() under MESSAGE_TYPE, which is what tells one payload shape from another.
 * Methods that return a bare Bundle leave wrapping and sending to the caller. Most methods that
 * return a Message pass their body through createMessage, which takes a pooled Message, marks arg1
 * with -1 and attaches the body. Time stamps travel as epoch-millisecond longs and error objects
 * as their toString() text; nothing is shared between calls, so no call order is required.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Has no fields except a constant, so each call is independent of every other call and builds a
 * new Bundle. Null DateTime or error arguments throw NullPointerException before any Message is
 * taken from the pool, because getMillis() and toString() run while the body is filled.
 */
public class MessageGenerator {

   private MessageGenerator() {
      //Nicht instanzierbar
   }

   private static final String TAG = MessageGenerator.class.getSimpleName();


   /**
    * Starts a body that holds only the type id. Only the three builders that follow use it; the
    * rest write the same MESSAGE_TYPE entry inline, so both routes give receivers the same entry
    * to switch on.
    */
   public static Bundle build(int forMessageType) {
      Bundle result = new Bundle();
      result.putInt(MessageKey.MESSAGE_TYPE.toString(), forMessageType);
      return result;
   }

   /**
    * The state travels as its enum ordinal, so it can only be mapped back by index into
    * ServiceState.values(). For example, the third declared constant is sent as 2. Inserting or
    * reordering constants changes the number each state is sent as.
    */
   public static Message buildServiceStateChangeMessage(BlueDANService.ServiceState state) {
      Bundle messageBody = build(MessageType.SERVICE_STATE.getID());
      messageBody.putInt(MessageKey.SERVICE_STATE.toString(), state.ordinal());
      return createMessage(messageBody);
   }

   /**
    * The text goes under a key named like the type id; putString also accepts null, which the
    * receiver then reads back as null.
    */
   public static Message buildServiceLogMessage(String message) {
      Bundle messageBody = build(MessageType.UPDATE_SERVICE_LOG.getID());
      messageBody.putString(MessageKey.UPDATE_SERVICE_LOG.toString(), message);

      return createMessage(messageBody);
   }

   /**
    * Carries only the type id, with no time stamp, unlike most service events in this class.
    */
   public static Message buildRegistrationSuccessfulMessage() {
      Bundle messageBody = build(MessageType.REGISTRATION_SUCCESS.getID());
      return createMessage(messageBody);
   }

   /**
    * Message.obtain() reuses an instance from Android's global pool instead of allocating one.
    * Every message built through here gets arg1 = -1; the two createRFDuino methods near the end
    * build their Message directly and keep the arg1 that obtain() gives. Once the Message is sent
    * through a Handler or Messenger, the sender must not touch it again, because the pool recycles
    * it.
    */
   private static Message createMessage(Bundle messageBody) {
      Message result = Message.obtain();
      result.arg1 = -1;
      result.setData(messageBody);

      return result;
   }

   /**
    * Writes the type id inline rather than through build(). The device goes in as a Parcelable and
    * the time as epoch milliseconds: a DateTime 1.5 s after the epoch is stored as 1500.
    */
   public static Message buildScannedDeviceMessage(GUIBLEDevice device, DateTime eventTimeStamp) {

      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_INFO.getID());
      messageBody.putParcelable(MessageKey.SCANNED_BLE_DEVICE.toString(), device);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Erzeugt eine Request zum Verbinden mit dem übergebenen Gerät
    *
    * @param deviceAddress Adresse (MAC) des Devices das verbunden werden soll
    */
   public static Bundle createConnectRequestToServiceMessageBundle(String deviceAddress) {
      // Returned as a bare Bundle, so the caller wraps and sends it. The address is stored as
      // given with no format check; createRFDuinoMessageRequestConnect writes the same type id and
      // key but returns a Message.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CONNECT_TO_DEVICE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * Names the device by serial number, while the connect request that starts this flow names it
    * by address.
    */
   public static Message buildStartConnectingToDeviceMessage(String deviceSerialNumber,
                                                             DateTime eventTimeStamp) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_IN_PROGRESS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Holds exactly the same keys as the in-progress message; only the type id tells "connecting"
    * apart from "connected".
    */
   public static Message buildConnectedToDeviceSuccessfulMessage(String deviceSerialNumber,
                                                                 DateTime eventTimeStamp) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_CONNECTED_TO_DEVICE_SUCCESSFUL.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Erzeugt eine Request zum Start des Online Loggings mit dem übergebenen Gerät
    *
    * ACHTUNG ! =======
    *
    * Es wird nichts geprüft und keine Validierung der übergebenen Daten vorgenommen
    *
    * @param deviceAddress Adresse (MAC) des Devices das verbunden werden soll
    */
   public static Bundle createStartOnlineLoggingRequestMessageBundle(String deviceAddress) {
      // Uses the same BLE_DEVICE_ADDRESS key as the connect request, so one address lookup serves
      // both; the type id is what separates them.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_BLE_START_ONLINE_LOGGING.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * Holds no device key, unlike the start request, so the body names no target device.
    */
   public static Bundle createStopOnlineLoggingRequest() {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_BLE_STOPP_ONLINE_LOGGING.getID());
      return messageBody;
   }

   /**
    * The reason goes as reason.toString() under BLE_ONLINE_LOGGING_ERROR, so the receiver gets
    * text, not a BLELoggingError. A null reason throws NullPointerException here.
    */
   public static Message buildOnlineLoggingRequestDeniedMessage(BLELoggingError reason,
                                                                DateTime eventTimeStamp) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_REQUEST_DENIED.getID());
      messageBody.putString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString(), reason.toString());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /***
    * Erzeugt die Request Message für den Read Data Befehl
    *
    * @return Message die man an den BLEService schicken kann
    */
   public static Message createOnlineDataRequest_B7(String deviceSerialNumber) {
      // Already wrapped through createMessage, unlike the client request Bundles, and it names the
      // device by serial number. Its type id BLE_ONLINE_LOGGING_VALUE is the one
      // buildOnlineLoggingDataMessage also uses. This body holds only the serial number, while
      // that one holds the value list, running flag and time stamp.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_VALUE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }

   /***
    * Erzeugt die Daten Message mit den übergebenen Onlinewerten.
    *
    * @param newOnlineValues ArrayList mit den geparsten Onlinewerten
    * @param onlineRecordingIsRunning Indiziert, ob im Device noch die Onlinemessung läuft
    */
   public static Message buildOnlineLoggingDataMessage(ArrayList<ParsedOnlineValue> newOnlineValues,
      boolean onlineRecordingIsRunning, DateTime eventTimeStamp) {
      // The list is stored with putParcelableArrayList, which the method signature allows because
      // ParsedOnlineValue must be Parcelable. An empty list is stored as an empty list. The flag
      // passes on whether the device's online recording is still running, next to the values.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_VALUE.getID());
      messageBody.putParcelableArrayList(MessageKey.BLE_ONLINE_LOGGING_VALUE.toString(), newOnlineValues);
      messageBody.putBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), onlineRecordingIsRunning);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Carries only the type id; no device is named in the body.
    */
   public static Bundle createDisconnectRequestMessage() {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DISCONNECT_FROM_DEVICE.getID());
      return messageBody;
   }

   /**
    * Type id only, with no time stamp and no device key.
    */
   public static Message buildRFduinoInfoMessageGattClosed() {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.RFDUINO_INFO_GATT_CLOSED.getID());
      return createMessage(messageBody);
   }

   public static Message buildConnectRequestWithInvalidTargetDeniedMessage(DateTime eventTimeStamp,
      String requestedAddress) {
      // Echoes the requested address back with the denial, so the requester can tie the reply to
      // the address it asked for.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_REQUEST_DENIED_INVALID_TARGET.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), requestedAddress);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Message buildEventConnectRequestBlockedMessage(DateTime eventTimeStamp,
      String requestedAddress) {
      // Holds the same keys as the invalid-target denial; only the type id says which reason
      // applies.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_REQUEST_DENIED_BLOCKED.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), requestedAddress);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Erzeugt die Request für die Infos aller Logfiles aus dem Service.
    */
   public static Bundle createRequestLogFilesInfosFromService() {
      // Type id only, so the request carries no filter and the reply covers every file the service
      // returns.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALL_LOGFILES.getID());
      return messageBody;
   }

   /**
    * The list goes in unchanged under FILE_INFO_LIST; an empty list is still a valid reply.
    */
   public static Message buildAllOnlineLogFilesMessage(DateTime eventTimeStamp,
                                                       ArrayList<OnlineLogFile> allFilesInDataBase) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.ONLINE_LOG_FILES.getID());
      messageBody.putParcelableArrayList(MessageKey.FILE_INFO_LIST.toString(), allFilesInDataBase);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * The requested file goes in as a Parcelable under FILE_INFO, the key the replies use to echo
    * it back.
    */
   public static Bundle createRequestTempFileForEmailSending(OnlineLogFile requestedLogfile) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_EMAIL_TEMP_FILE_OF_LOG.getID());
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogfile);
      return messageBody;
   }

   /**
    * Holds the same keys, TEMP_LOG_FILE_PATH and FILE_INFO, as buildEventLogFileCreatedMessage;
    * only the type id separates a temp file made for email from a physical log file.
    */
   public static Message buildEventLogFileForEmailCreatedMessage(DateTime eventTimeStamp,
                                                                 OnlineLogFile requestedLogFile, String tempFilePath) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.EMAIL_TEMP_LOG_FILE_CREATED_INFO.getID());
      messageBody.putString(MessageKey.TEMP_LOG_FILE_PATH.toString(), tempFilePath);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Shares the LOG_FILE_TEXT type id with buildLogFileDataAsTextMessage. That message also adds
    * MAX_COUNT_OF_VALUES and the first packet number, so the type id alone does not show which set
    * of keys is present.
    */
   public static Message buildEventLogFileTextMessage(DateTime eventTimeStamp,
                                                      OnlineLogFile requestedLogFile, String logFileText) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOG_FILE_TEXT.getID());
      messageBody.putString(MessageKey.LOG_FILE_TEXT.toString(), logFileText);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Bundle createRequestForOnlineLogFileDataFromService(OnlineLogFile requestedLogFile,
      int firstLogValuesPacketNumberInBucket) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_LOG_FILE_DATA.getID());
      // The caller names the first packet number of the page it wants.
      // buildEventLogFileDataMessage echoes that number under the same key, so a reply can be
      // matched to the page that was asked for.
      messageBody.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), firstLogValuesPacketNumberInBucket);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      return messageBody;
   }

   public static Message buildEventLogFileDataMessage(DateTime eventTimeStamp,
                                                      OnlineLogFile requestedLogFile,
                                                      ArrayList<TimedOnlineValue> onlineValues,
                                                      long maxCountOfValues,
                                                      int firstLogValuesPacketNumberInBucket) {

      // MAX_COUNT_OF_VALUES is written as a long here and in buildLogFileDataAsTextMessage, but as
      // an int in buildReadoutLoggerCompletedMessage. A reader must use the getter that matches
      // the message type, because Bundle returns its default value when the stored type differs.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.ONLINE_LOG_FILE_VALUES.getID());
      messageBody.putParcelableArrayList(MessageKey.LOG_FILE_DATA.toString(), onlineValues);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      messageBody.putLong(MessageKey.MAX_COUNT_OF_VALUES.toString(), maxCountOfValues);
      messageBody.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), firstLogValuesPacketNumberInBucket);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }


   /**
    * Names the device by address; the device command built later, createStatusInfoRequest_A3,
    * names it by serial number instead.
    */
   public static Bundle createRequestStateInformation(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_STATE_INFORMATION.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * The error goes under BLE_ONLINE_LOGGING_ERROR, like the online logging denial, not under
    * BLE_DATA_LOGGING_ERROR, which most later denials use.
    */
   public static Message buildStatusInformationRequestDeniedMessage(DateTime eventTimeStamp, BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.STATE_INFORMATION_REQUEST_DENIED.getID());
      messageBody.putString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString(), error.toString());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Holds the same keys as the plain status denial; only the type id marks it as the special
    * variant.
    */
   public static Message buildSpecialStatusInformationRequestDeniedMessage(DateTime eventTimeStamp, BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.SPECIAL_STATE_INFORMATION_REQUEST_DENIED.getID());
      messageBody.putString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString(), error.toString());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Already wrapped through createMessage and names the device by serial number; the body holds
    * nothing besides the type id.
    */
   public static Message createStatusInfoRequest_A3(String deviceSerialNumber) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_STATUS_INFORMATION_REQUEST.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }

   /**
    * Same shape as createStatusInfoRequest_A3: serial number only, with a different type id.
    */
   public static Message createSpecialStatusInfoRequest_AA55AAA2(String deviceSerialNumber) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_SPECIAL_STATUS_INFORMATION_REQUEST.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }

   /**
    * The StatusInformation object goes in as a Parcelable under BLE_STATUS_INFORMATION, next to
    * the event time.
    */
   public static Message buildStatusInformationMessage(DateTime eventTimeStamp,
      StatusInformation statusInformation) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.STATE_INFORMATION_DATA.getID());
      messageBody.putParcelable(MessageKey.BLE_STATUS_INFORMATION.toString(), statusInformation);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * eventTimeStamp is already epoch milliseconds here, so there is no getMillis() call.
    */
   public static Message buildStartScanningRequestOKMessage(long eventTimeStamp,
                                                            ArrayList<GUIBLEDevice> knownDevices) {
      // Sends the list of devices with the acceptance under SCANNED_BLE_DEVICES_LIST; an empty
      // list is stored as empty.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.START_SCANNING_REQUEST_OK.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp);
      messageBody.putParcelableArrayList(MessageKey.SCANNED_BLE_DEVICES_LIST.toString(), knownDevices);
      return createMessage(messageBody);
   }

   /**
    * Erzeugt die Antwort auf die Ablehnung der Start Scanning Request.
    */
   public static Message buildStartScanningRequestDeniedMessage(long eventTimeStamp) {
      // Holds only the type id and the epoch-millisecond time passed in, with no reason key.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.START_SCANNING_REQUEST_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp);
      return createMessage(messageBody);
   }

   /**
    * Erzeugt die Request zum Start des Scannens nach BLE Devices.
    */
   public static Bundle createRequestStartScanningForBLEDevices() {
      // Type id only; the request holds no scan settings.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_SCAN_FOR_DEVICES.getID());
      return messageBody;
   }

   /**
    * Type id only, like the start request.
    */
   public static Bundle createRequestStopScanningForBLEDevices() {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_STOP_SCANNING_FOR_DEVICES.getID());
      return messageBody;
   }

   public static Message buildEventLogFileCreatedMessage(DateTime requestedTimeStamp, OnlineLogFile requestedLogFile,
      String tempFilePathName) {
      // The parameter named requestedTimeStamp is stored under the usual EVENT_TIME_STAMP key, so
      // readers see no difference from the other events.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.PHYSICAL_LOG_FILE_CREATED.getID());
      messageBody.putString(MessageKey.TEMP_LOG_FILE_PATH.toString(), tempFilePathName);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), requestedTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Names the device by address; the device command createSpecialStatusInfoRequest_AA55AAA2 uses
    * a serial number instead.
    */
   public static Bundle createRequestSpecialStateInformation(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_SPECIAL_STATE_INFORMATION.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * Stored under BLE_SPECIAL_STATUS_INFORMATION, a key separate from the plain status message's,
    * so both kinds can be read without clashing.
    */
   public static Message buildSpecialStatusInformationAvailableMessage(DateTime eventTimeStamp,
      SpecialStatusInformation specialStatusInformation) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.SPECIAL_STATE_INFORMATION_DATA.getID());
      messageBody.putParcelable(MessageKey.BLE_SPECIAL_STATUS_INFORMATION.toString(), specialStatusInformation);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Address only; createRequestBatteryState_B6 is the serial-number form of the same request.
    */
   public static Bundle createRequestBatteryState(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_BATTERY_STATE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * The start time is sent as epoch milliseconds. The delay seconds and rate are sent unchecked
    * as ints, so negative or zero values pass through unchanged.
    */
   public static Bundle createRequestStartLogger(DateTime verzoegerungszeitpunkt,
                                                 int verzoegerungsSekunden,
                                                 int abtastRate,
                                                 String deviceAddress) {


      // Uses the same START_TIME, VERZOEGERUNGSZEIT and ABTASTRATE keys as
      // createStartLoggerRequest_B0. Only the device key (address here, serial number there) and
      // the type id differ.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_START_DATA_LOGGER.getID());
      messageBody.putLong(MessageKey.START_TIME.toString(), verzoegerungszeitpunkt.getMillis());
      messageBody.putInt(MessageKey.VERZOEGERUNGSZEIT.toString(), verzoegerungsSekunden);
      messageBody.putInt(MessageKey.ABTASTRATE.toString(), abtastRate);
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   public static Message createStartLoggerRequest_B0(String deviceSerialNumber,
                                                     DateTime verzoegerungszeitpunkt,
                                                     int verzoegerungsSekunden,
                                                     int abtastRate) {

      // The start time goes in as epoch milliseconds: a DateTime 2 s after the epoch becomes 2000.
      // A null DateTime throws NullPointerException before the Message is obtained.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_START_DATA_LOGGER.getID());
      messageBody.putLong(MessageKey.START_TIME.toString(), verzoegerungszeitpunkt.getMillis());
      messageBody.putInt(MessageKey.VERZOEGERUNGSZEIT.toString(), verzoegerungsSekunden);
      messageBody.putInt(MessageKey.ABTASTRATE.toString(), abtastRate);
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }

   /**
    * Address only; createReadoutLoggerCompleteRequest_AF is the serial-number form of the same
    * request.
    */
   public static Bundle createRequestReadoutAll(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READOUT_LOGGER_COMPLETE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * This denial and those after it store their error under BLE_DATA_LOGGING_ERROR, not
    * BLE_ONLINE_LOGGING_ERROR.
    */
   public static Message buildReadoutLoggerCompleteRequestDeniedMessage(DateTime eventTimeStamp, BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_READOUT_LOGGER_COMPLETE_DENIED.getID());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error.toString());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * Serial number only, wrapped through createMessage.
    */
   public static Message createReadoutLoggerCompleteRequest_AF(String deviceSerialNumber) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_READOUT_COMPLETE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }


   public static Bundle createRequestChangeBetriebsmodus(String deviceAddress, boolean sensor1InUse,
                                                         boolean sensor2InUse, boolean grenzwertNutzenInUse) {

      // Sends the three settings as three separate booleans, while
      // createChangeBetriebsmodusRequest_B2 takes a single byte mask; nothing in this class
      // converts one form into the other.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_BETRIEBSMODUS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      messageBody.putBoolean(MessageKey.SENSOR_1.toString(), sensor1InUse);
      messageBody.putBoolean(MessageKey.SENSOR_2.toString(), sensor2InUse);
      messageBody.putBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString(), grenzwertNutzenInUse);
      return messageBody;
   }

   /**
    * Same key layout as the readout denial: error text plus time.
    */
   public static Message buildChangeBetriebsModusDeniedMessage(DateTime eventTimeStamp, BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_CHANGE_BETRIEBSMODUS_DENIED.getID());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error.toString());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   /**
    * The mask is stored with putByte as a signed Java byte. For example, a mask of 0x80 cast to
    * byte is stored and read back with getByte as -128.
    */
   public static Message createChangeBetriebsmodusRequest_B2(String deviceSerialNumber,
                                                             byte bitMask) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_CHANGE_BETRIEBSMODUS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BETRIEBSMODUS.toString(), bitMask);
      return createMessage(messageBody);
   }

   /**
    * Serial number only; the body has no time or extra fields.
    */
   public static Message createRequestBatteryState_B6(String deviceSerialNumber) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_BATTERY_STATE.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return createMessage(messageBody);
   }

   /**
    * The battery value is stored as the int passed in, with no range check.
    */
   public static Message buildBatteryStateInfoMessage(DateTime eventTimeStamp, int batteryState) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BATTERY_STATE_INFO.getID());
      messageBody.putInt(MessageKey.BATTERY_STATE.toString(), batteryState);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Bundle createRequestChangeMessreihenName(String deviceAddress,
                                                          String newMessreihenName) {

      // The new name is stored unchecked, so null or empty names pass through to the service.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MESSREIHEN_NAME.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      messageBody.putString(MessageKey.MESSREIHEN_NAME.toString(), newMessreihenName);
      return messageBody;
   }

   public static Message buildMessreihenNameChangeRequestDeniedMessage(DateTime eventTimeStamp,
                                                                       String changeError) {

      // Takes the reason already as a String, unlike the earlier denials that turn a
      // BLELoggingError into text; it ends up under the same BLE_DATA_LOGGING_ERROR key.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_CHANGE_OF_MESSREIHEN_NAME_DENIED.getID());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), changeError);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Message createRequestChangeMessreihenName_B1(String deviceSerialNumber,
                                                              String newMessreihenName) {
      // Carries the same MESSREIHEN_NAME key as the client request, with the device named by
      // serial number.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_CHANGE_MESSREIHEN_NAME.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putString(MessageKey.MESSREIHEN_NAME.toString(), newMessreihenName);
      return createMessage(messageBody);
   }

   /**
    * Address only.
    */
   public static Bundle createRequestLimits(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_LIMITS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * The String reason is stored as given under BLE_DATA_LOGGING_ERROR.
    */
   public static Message buildGetLimitsDenied(DateTime eventTimeStamp, String getLimitsDeniedReason) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_GET_LIMITS_DENIED.getID());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), getLimitsDeniedReason);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Message createGetLimitsState_AD(String deviceSerialNumber,
                                                 byte blockadresse,
                                                 byte wortadresse) {

      // Block and word address are stored as signed bytes under BLOCK_ADDRESS and WORD_ADDRESS.
      // createRequestMessreihe_AD and createReadMaxBucketHeight_AD use the same two keys and
      // differ only in type id.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_GET_LIMITS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockadresse);
      messageBody.putByte(MessageKey.WORD_ADDRESS.toString(), wortadresse);
      return createMessage(messageBody);
   }

   /**
    * The LimitsHolder goes in as a Parcelable under LIMITS.
    */
   public static Message buildGetLimitsCompleted(DateTime eventTimeStamp, LimitsHolder holder) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_GET_LIMITS_COMPLETE.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putParcelable(MessageKey.LIMITS.toString(), holder);
      return createMessage(messageBody);
   }

   public static Bundle createRequestChangeLimits(String deviceAddress,
                                                  ArrayList<String> newLimitsInTwoByteHexStringForm) {

      // The list is stored with putStringArrayList as given; nothing here checks that each entry
      // is in the two-byte hex form the parameter name expects.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_LIMITS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      messageBody.putStringArrayList(MessageKey.LIMITS_LIST.toString(), newLimitsInTwoByteHexStringForm);
      return messageBody;
   }

   /**
    * Same layout as the get-limits denial, with its own type id.
    */
   public static Message buildSetLimitsDenied(DateTime eventTimeStamp, String setLimitsDeniedReason) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_SET_LIMITS_DENIED.getID());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), setLimitsDeniedReason);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Message createSetLimitsState_BE(String deviceSerialNumber,
                                                 byte blockaddress,
                                                 byte wordaddress,
                                                 byte[] payload) {

      // The payload goes under BYTE_ARRAY with no length check. createChangeMaxBucketHeight uses
      // the same BLOCK_ADDRESS, WORD_ADDRESS and BYTE_ARRAY keys with a different type id.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_SET_LIMITS.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockaddress);
      messageBody.putByte(MessageKey.WORD_ADDRESS.toString(), wordaddress);
      messageBody.putByteArray(MessageKey.BYTE_ARRAY.toString(), payload);
      return createMessage(messageBody);
   }

   public static Message buildUnansweredRequestMessage(DateTime eventTimeStamp,
                                                       Bundle unansweredMessage,
                                                       BLELoggingError errorMessage,
                                                       int messageRetryCount) {

      // The unanswered request is nested whole under MESSAGE_DATA with putBundle, so a receiver
      // can read the inner MESSAGE_TYPE to see which request went unanswered. The retry count and
      // the error text go next to it. A null errorMessage throws NullPointerException on the last
      // put, before any Message is obtained.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.UNANSWERED_REQUEST_MESSAGE_INFO.getID());
      messageBody.putInt(MessageKey.SEND_MESSAGE_RETRY_COUNT.toString(), messageRetryCount);
      messageBody.putBundle(MessageKey.MESSAGE_DATA.toString(), unansweredMessage);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), errorMessage.toString());

      return createMessage(messageBody);
   }

   public static Message buildLogFileDataAsTextMessage(DateTime eventTimeStamp,
      OnlineLogFile requestedLogFile, String logFileText,
      long maxCountOfValues,
      int firstLogValuesPacketNumberInBucketOrFile) {

      // Uses the LOG_FILE_TEXT type id of buildEventLogFileTextMessage and adds the long
      // MAX_COUNT_OF_VALUES and the int first packet number, the same two keys the value-list
      // reply carries.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOG_FILE_TEXT.getID());
      messageBody.putString(MessageKey.LOG_FILE_TEXT.toString(), logFileText);
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      messageBody.putLong(MessageKey.MAX_COUNT_OF_VALUES.toString(), maxCountOfValues);
      messageBody.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), firstLogValuesPacketNumberInBucketOrFile);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Bundle createGetLast5MinsOnlineDataRequest(String deviceAddress, int durationInMins) {
      // The duration is the int the caller passes under DURATION, so the span is not fixed at five
      // minutes; no range check is made.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_LIST_OF_LAST_ONLINE_DATA.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      messageBody.putInt(MessageKey.DURATION.toString(), durationInMins);
      return messageBody;
   }

   /**
    * The reply to the Bundle made by createGetLast5MinsOnlineDataRequest; its event time stamp is
    * the time it is built.
    */
   public static Message buildLastOnlineValuesMessage(ArrayList<TimedOnlineValue> last5MinsOnlineValues, Bundle request) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LIST_OF_LAST_ONLINE_DATA.getID());
      // The list goes under LOG_FILE_DATA, the same key the log file value reply uses for its
      // TimedOnlineValue list.
      messageBody.putParcelableArrayList(MessageKey.LOG_FILE_DATA.toString(), last5MinsOnlineValues);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), DateTime.now().getMillis());
      return createMessage(messageBody);
   }

   public static Message buildAFCountChangedMessage(DateTime eventTimeStamp, int newAfCountValue) {
      Bundle messageBody = new Bundle();
      // The new count goes as an int under AF_COUNT.
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.AF_COUNT_CHANGED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putInt(MessageKey.AF_COUNT.toString(), newAfCountValue);
      return createMessage(messageBody);
   }

   public static Message buildLastAFPacketReceivedMessage(DateTime eventTimeStamp,
      int lastReceivedAfPacketIndex) {
      // Reuses the AF_COUNT key for a packet index. The type id is the only thing that tells
      // whether the int is a count or an index.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LAST_AF_PACKET_RECEIVED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putInt(MessageKey.AF_COUNT.toString(), lastReceivedAfPacketIndex);
      return createMessage(messageBody);
   }

   /**
    * Address only.
    */
   public static Bundle createStartOnlineRecordingMessage(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_START_ONLINE_RECORDING.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * Builds an event for any type id passed in, without checking that the id belongs to
    * MessageType. The body holds just that id and the event time.
    */
   public static Message buildSimpleEventMessage(int messageTypeId, DateTime eventTimeStamp) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), messageTypeId);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Bundle createStopOnlineRecordingRequest(boolean saveOnlineMessreihe) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_STOP_ONLINE_RECORDING.getID());
      // The flag under SAVE_ONLINE_MESSREIHE is the only payload; no device key is written.
      messageBody.putBoolean(MessageKey.SAVE_ONLINE_MESSREIHE.toString(), saveOnlineMessreihe);

      return messageBody;
   }

   /**
    * Carries the running flag under ONLINE_RECORDING_IS_RUNNING, the key the online value messages
    * also use.
    */
   public static Message buildOnlineLoggingRequestAcceptedMessage(DateTime eventTimeStamp,
                                                                  boolean onlineRecordingIsCurrentlyRunning) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_REQUEST_ACCEPTED.getID());
      messageBody.putBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), onlineRecordingIsCurrentlyRunning);
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Message createRFDuinoMessageDisconnectRequest() {
      // Builds the Message directly instead of through createMessage, so arg1 keeps the value
      // obtain() gives rather than -1, and the body has no time stamp.
      Message result = Message.obtain();
      Bundle body = new Bundle();
      body.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLUEDAN_SERVICE_REQUEST_DISCONNECT_FROM_DEVICE.getID());
      result.setData(body);

      return result;
   }

   /**
    * @param deviceAddress Addresse a la AA:BB:CC:DD:EE:FF des Devices mit dem verbunden werden soll.
    * @return Die generierte Message
    */
   @NonNull
   public static Message createRFDuinoMessageRequestConnect(String deviceAddress) {
      // Writes the same type id and address key as createConnectRequestToServiceMessageBundle, but
      // returns a Message that did not pass through createMessage. Message.obtain() never returns
      // null, which backs the @NonNull annotation.
      Message result = Message.obtain();
      Bundle body = new Bundle();
      body.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CONNECT_TO_DEVICE.getID());
      body.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      result.setData(body);

      return result;
   }

   public static Message buildReconnectedMessage(DateTime eventTimeStamp,
      String deviceSerialNumber, String deviceAddress, int reconnectTry, int maxReconnectTries) {
      // Sends both serial number and address along with the retry counters as given. For example,
      // try 2 of 5 is stored as 2 and 5, with no check that the try stays within the maximum.
      Bundle body = new Bundle();
      body.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_RECONNECT_SUCCESS.getID());
      body.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      body.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      body.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      body.putInt(MessageKey.RECONNECT_RETRY_COUNT.toString(), reconnectTry);
      body.putInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString(), maxReconnectTries);
      return createMessage(body);
   }

   public static Message buildBleDevicesDisconnectedStartReconnectingMessage(DateTime eventTimeStamp,
      int reconnectTry, int maxReconnectTries) {
      // Carries the retry counters under the same two keys as the reconnect success message but
      // names no device.
      Bundle body = new Bundle();
      body.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_DISCONNECTED_INFO_RECONNECT.getID());
      body.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      body.putInt(MessageKey.RECONNECT_RETRY_COUNT.toString(), reconnectTry);
      body.putInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString(), maxReconnectTries);
      return createMessage(body);

   }

   public static Bundle createRequestLogFileTextAsFileFromService(OnlineLogFile requestedLogFile) {
      // The file goes under FILE_INFO, the same key the email temp-file request uses; only the
      // type id differs.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_LOG_FILE_DATA_AS_FILE.getID());
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      return messageBody;
   }

   public static Bundle createMessreihenNameRequest(String deviceAddress) {
      // Address only; createRequestMessreihe_AD is the device command that adds block and word
      // address.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_MESSREIHEN_NAME.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   public static Message createRequestMessreihe_AD(String deviceSerialNumber,
                                                   byte blockaddress,
                                                   byte wortaddress) {

      // Same keys as createGetLimitsState_AD; the BLE_REQUEST_MESSREIHEN_NAME type id is what
      // tells the two apart.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_MESSREIHEN_NAME.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockaddress);
      messageBody.putByte(MessageKey.WORD_ADDRESS.toString(), wortaddress);
      return createMessage(messageBody);
   }

   public static Message buildMessreihennameReadMessage(DateTime eventTimeStamp, String messreihenName) {
      // The name is stored as given under MESSREIHEN_NAME, the key the change requests also use.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOGGER_MESSREIHEN_NAME.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.MESSREIHEN_NAME.toString(), messreihenName);
      return createMessage(messageBody);
   }

   public static Message buildReadoutLoggerCompletedMessage(LoggerData data, DateTime eventTimeStamp) {
      // Sends only data.getMaxValueCount(), not the logger data itself, and stores it with putInt;
      // a null data argument throws NullPointerException.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_READOUT_LOGGER_COMPLETED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putInt(MessageKey.MAX_COUNT_OF_VALUES.toString(), data.getMaxValueCount());

      return createMessage(messageBody);
   }

   public static Bundle createRequestDeleteLogFile(OnlineLogFile logFile) {
      // The file goes under LOG_FILE_DATA, not under FILE_INFO like the other file requests, and
      // the done reply echoes it under the same key.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DELETE_MESSREIHE.getID());
      messageBody.putParcelable(MessageKey.LOG_FILE_DATA.toString(), logFile);
      return messageBody;
   }

   public static Bundle createRequestDeletaAllLogFiles() {
      // Type id only; no file list is sent.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DELETE_ALLE_MESSREIHEN.getID());
      return messageBody;
   }

   public static Message buildRequestToDeleteMessreiheDone(DateTime eventTimeStamp,
      boolean deleteSuccessful, OnlineLogFile fileDeleted) {
      // The boolean says whether deletion succeeded, and the file is echoed under LOG_FILE_DATA,
      // so a false result still names which file was meant.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_DELETE_MESSREIHE_DONE.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putBoolean(MessageKey.MESSREIHE_DELETION_RESULT.toString(), deleteSuccessful);
      messageBody.putParcelable(MessageKey.LOG_FILE_DATA.toString(), fileDeleted);
      return createMessage(messageBody);
   }

   public static Message buildRequestToDeleteMessreiheDenied(DateTime eventTimeStamp,
                                                             String deletionDeniedReason) {
      // The reason is stored under its own MESSREIHE_DELETION_ERROR key rather than the shared
      // error keys.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_DELETE_MESSREIHE_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.MESSREIHE_DELETION_ERROR.toString(), deletionDeniedReason);
      return createMessage(messageBody);
   }

   public static Message buildRequestToDeleteAlleMessreihenDone(DateTime eventTimeStamp) {
      // Type id and time only, with no count of deleted files.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_DELETE_ALLE_MESSREIHEN_DONE.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      return createMessage(messageBody);
   }

   public static Bundle createChangeAliasNameRequestMessage(String deviceSerialNumber,
                                                            String newAliasName) {
      // Names the device by serial number, not by address as most client requests do.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME.getID());
      messageBody.putString(MessageKey.NEW_ALIAS_NAME.toString(), newAliasName);
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      return messageBody;
   }

   /**
    * Package-private, so only code in remote_service can build this reply; the error text goes
    * under CHANGE_ALIAS_NAME_ERROR.
    */
   static Message buildRequestToChangeAliasNameDenied(DateTime eventTimeStamp, String changeAliasNameError) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.CHANGE_ALIAS_NAME_ERROR.toString(), changeAliasNameError);
      return createMessage(messageBody);
   }

   /**
    * Echoes the serial number and new alias under the same keys as the request, so the reply can
    * be matched to it.
    */
   static Message buildRequestToChangeAliasNameSuccessful(DateTime eventTimeStamp,
      String deviceSerialNumber, String newAliasName) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putString(MessageKey.NEW_ALIAS_NAME.toString(), newAliasName);
      return createMessage(messageBody);
   }

   /**
    * Address only.
    */
   public static Bundle createCalibrationRequest(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   /**
    * The error text goes under REQUEST_CALIBRATION_DENIED as error.toString().
    */
   static Message buildRequestCalibrationDataDenied(DateTime eventTimeStamp, BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.REQUEST_CALIBRATION_DENIED.toString(), error.toString());
      return createMessage(messageBody);
   }

   /**
    * The DeviceExtras object goes in as a Parcelable under CALIBRATION.
    */
   static Message buildReadCalibrationDone(DateTime eventTimeStamp, DeviceExtras calibration) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_CALIBRATION_DATA_DONE.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putParcelable(MessageKey.CALIBRATION.toString(), calibration);
      return createMessage(messageBody);
   }

   public static Bundle createRequestChangeMaxBucketHeight(String deviceSerialNumber,
                                                           int sonaLoggerNewMaxBucketHeight) {
      // The client sends the height as an int, while createChangeMaxBucketHeight takes it as a
      // byte array; nothing in this class converts between the two.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putInt(MessageKey.SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT.toString(), sonaLoggerNewMaxBucketHeight);
      return messageBody;
   }

   static Message buildRequestChangeMaxBucketHeightDenied(DateTime eventTimeStamp,
                                                          BLELoggingError error) {
      // Stores the error text under REQUEST_CHANGE_MAX_HEIGHT_DENIED.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.REQUEST_CHANGE_MAX_HEIGHT_DENIED.toString(), error.toString());
      return createMessage(messageBody);
   }

   public static Message createChangeMaxBucketHeight(String deviceSerialNumber,
                                                     byte blockaddress,
                                                     byte wordaddress,
                                                     byte[] sonaLoggerNewMaxBucketHeight) {

      // The height bytes are stored as given under BYTE_ARRAY with no length check, beside the
      // block and word address.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_CHANGE_MAX_BUCKET_HEIGHT.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockaddress);
      messageBody.putByte(MessageKey.WORD_ADDRESS.toString(), wordaddress);
      messageBody.putByteArray(MessageKey.BYTE_ARRAY.toString(), sonaLoggerNewMaxBucketHeight);
      return createMessage(messageBody);
   }

   /**
    * Address only.
    */
   public static Bundle createBucketHeightRequest(String deviceAddress) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
      return messageBody;
   }

   public static Message createReadMaxBucketHeight_AD(String deviceSerialNumber,
                                                      byte blockaddress,
                                                      byte wordaddress) {

      // Same keys as the other block/word address commands; only the type id differs.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_READ_MAX_BUCKET_HEIGHT.getID());
      messageBody.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), deviceSerialNumber);
      messageBody.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockaddress);
      messageBody.putByte(MessageKey.WORD_ADDRESS.toString(), wordaddress);
      return createMessage(messageBody);
   }

   /**
    * Stores its error under REQUEST_CHANGE_MAX_HEIGHT_DENIED, the same key the change denial uses,
    * so the type id is what tells read from change.
    */
   static Message buildRequestReadMaxBucketHeightDenied(DateTime eventTimeStamp,
      BLELoggingError error) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DENIED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putString(MessageKey.REQUEST_CHANGE_MAX_HEIGHT_DENIED.toString(), error.toString());
      return createMessage(messageBody);
   }

   static Message buildRequestReadMaxBucketHeightDone(DateTime eventTimeStamp,
      int maxBucketHeightRead) {
      // The height read goes under SONA_LOGGER_BUCKET_HEIGHT, a different key from
      // SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT in the change request.
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DONE.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putInt(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), maxBucketHeightRead);
      return createMessage(messageBody);
   }

   /**
    * The file to upload goes under FILE_INFO.
    */
   public static Bundle createRequestUploadMeasurement(OnlineLogFile requestedLogFile) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_UPLOAD_OF_MEASUREMENT.getID());
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), requestedLogFile);
      return messageBody;
   }

   /**
    * Package-private; it echoes the scheduled file under FILE_INFO next to the event time.
    */
   static Message buildRequestUploadMeasurementScheduled(DateTime eventTimeStamp, OnlineLogFile logFile) {
      Bundle messageBody = new Bundle();
      messageBody.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_UPLOAD_OF_MEASUREMENT_SCHEDULED.getID());
      messageBody.putLong(MessageKey.EVENT_TIME_STAMP.toString(), eventTimeStamp.getMillis());
      messageBody.putParcelable(MessageKey.FILE_INFO.toString(), logFile);
      return createMessage(messageBody);
   }
}
