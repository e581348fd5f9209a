/*
 * Enumerates the keys under which values travel in message Bundles between the service and its
 * clients, each constant carrying a fixed integer id. Turning an id back into a constant goes
 * through fromInt, which builds a lookup map from values() on its first call and falls back to
 * NONE for unknown ids.
 */
package app.cytelin.com.bluedanble.remote_service;

import java.util.HashMap;

/*
	Alle Messagekeys für die Kommunikation zwichen Service und Activity/Receiver
*/

public enum MessageKey
{
	NONE(0),
	MESSAGE_TYPE(1),
	SERVICE_STATE(2),
	UPDATE_SERVICE_LOG(3),
	REQUESTING_ACTIVITY(4),
	EVENT_TIME_STAMP(5),
	SCANNED_BLE_DEVICE(6),
	BLE_DEVICE_ADDRESS(7),
	BLE_DEVICE_SERIAL_NUMBER(8),
	BLE_ONLINE_LOGGING_ERROR(9),
	BLE_ONLINE_LOGGING_VALUE(10),
	BLE_ONLINE_LOGGING_VALUES(11),
	TEST_SEND_MESSAGE(12),
	FILE_INFO_LIST(13),
	FILE_INFO(14),
	TEMP_LOG_FILE_PATH(15),
	LOG_FILE_TEXT(16),
	LOG_FILE_DATA(17),
	BLE_STATUS_INFORMATION(18),
	MAX_COUNT_OF_VALUES(19),
	ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER(20),
	BLE_SPECIAL_STATUS_INFORMATION(21),
	START_TIME(22),
	VERZOEGERUNGSZEIT(23),
	ABTASTRATE(24),
	BLE_DATA_LOGGING_ERROR(25),
	SENSOR_1(26),
	SENSOR_2(27),
	BETRIEBSMODUS(28),
	BATTERY_STATE(29),
	MESSREIHEN_NAME(30),
	GRENZWERT_NUTZEN_ON(31),
	BLOCK_ADDRESS(32),
	WORD_ADDRESS(33),
	LIMITS(34),
	LIMITS_LIST(35),
	BYTE_ARRAY(36),
	SEND_MESSAGE_RETRY_COUNT(37),
	MESSAGE_DATA(38),
	SCANNED_BLE_DEVICES_LIST(39),
	DURATION(40),
	AF_COUNT(41),
	ONLINE_RECORDING_IS_RUNNING(42),
	SAVE_ONLINE_MESSREIHE(43),
	RECONNECT_RETRY_COUNT(44),
	RECONNECT_MAX_RETRY_COUNT(45),
	MESSREIHE_DELETION_RESULT(46),
	MESSREIHE_DELETION_ERROR(47),
	NEW_ALIAS_NAME(48),
	CHANGE_ALIAS_NAME_ERROR(49),
	REQUEST_CALIBRATION_DENIED(50),
	CALIBRATION(51),
	SONA_LOGGER_BUCKET_HEIGHT(52),
	SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT(53),
	REQUEST_CHANGE_MAX_HEIGHT_DENIED(54),
	BLE_NEW_BUCKET_HEIGHT(55),
	CALLING_ACTIVITY(56);




	/**
	 * Ids run from 0 to 56 with no gaps or repeats, so the lookup map ends up with exactly one
	 * entry per constant.
	 */
	private final int id;
    /**
     * Stays null until the first fromInt call fills it, and is reused by every later call.
     */
    private static HashMap<Integer, MessageKey> cachedValues;


    private MessageKey(int id)
	{
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public static MessageKey fromInt(final int id)
	{

		if(MessageKey.cachedValues == null)
		{
			MessageKey.cachedValues = new HashMap<Integer, MessageKey>();

			for(MessageKey type: MessageKey.values())
			{
				MessageKey.cachedValues.put(type.getID(), type);
			}
		}

		// Unknown ids give NONE rather than null: fromInt(57) or fromInt(-1) returns NONE, while
		// fromInt(1) returns MESSAGE_TYPE.
		if(MessageKey.cachedValues.get(id) != null)
		{
			return MessageKey.cachedValues.get(id);
		}
		else
		{
			return MessageKey.NONE;
		}
	}
}
