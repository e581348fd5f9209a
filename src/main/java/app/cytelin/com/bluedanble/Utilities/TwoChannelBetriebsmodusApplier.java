/*
 * Folds up to three boolean flags from a message Bundle into a Betriebsmodus byte, using bit
 * positions looked up in the EEPROM map. A flag is applied only when its Bundle key is present and
 * the map holds a position for it; otherwise that bit stays as it was passed in.
 */
package app.cytelin.com.bluedanble.Utilities;

import android.os.Bundle;

import app.cytelin.com.bluedanble.remote_service.MessageKey;

import java.util.Map;

/**
 * Sets or clears the two channel bits in betriebsmodus if they are given in the Bundle.
 */
public class TwoChannelBetriebsmodusApplier {

    private Bundle messageData;
    private Map<String, Integer> eepromMap;
    private byte newBetriebsmodus;

    public TwoChannelBetriebsmodusApplier(Bundle messageData, Map<String, Integer> eepromMap, byte newBetriebsmodus) {
        this.messageData = messageData;
        this.eepromMap = eepromMap;
        this.newBetriebsmodus = newBetriebsmodus;
    }

    /**
     * The two sensor flags are inverted: true clears the bit and false sets it, while
     * GRENZWERT_NUTZEN_ON true sets its bit. With SensorType1ChannelBit1 at 2, SENSOR_1 true turns
     * 0x07 into 0x03. The result is also kept in the field, so a second call starts from it.
     */
    public byte invoke() {
        if (messageData.containsKey(MessageKey.SENSOR_1.toString()) && eepromMap.get("SensorType1ChannelBit1") != null) {
            if (messageData.getBoolean(MessageKey.SENSOR_1.toString())) {
                newBetriebsmodus = (byte) (newBetriebsmodus & ~(1 << eepromMap.get("SensorType1ChannelBit1")));
            } else {
                newBetriebsmodus = (byte) (newBetriebsmodus | (1 << eepromMap.get("SensorType1ChannelBit1")));
            }
        }
        if (messageData.containsKey(MessageKey.SENSOR_2.toString()) && eepromMap.get("SensorType1ChannelBit2") != null) {
            if (messageData.getBoolean(MessageKey.SENSOR_2.toString())) {
                newBetriebsmodus = (byte) (newBetriebsmodus & ~(1 << eepromMap.get("SensorType1ChannelBit2")));
            } else {
                newBetriebsmodus = (byte) (newBetriebsmodus | (1 << eepromMap.get("SensorType1ChannelBit2")));
            }
        }
        if (messageData.containsKey(MessageKey.GRENZWERT_NUTZEN_ON.toString()) && eepromMap.get("GrenzwertNutzenBit") != null) {
            if (messageData.getBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString())) {
                newBetriebsmodus = (byte) (newBetriebsmodus | (1 << eepromMap.get("GrenzwertNutzenBit")));
            } else {
                newBetriebsmodus = (byte) (newBetriebsmodus & ~(1 << eepromMap.get("GrenzwertNutzenBit")));
            }
        }
        return newBetriebsmodus;
    }
}
