package app.cytelin.com.bluedanble.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The frame CRC is CRC-16/XMODEM, whose check value for "123456789" is 0x31C3.
 */
public class CRCTest {

    @Test
    public void checkValueOfTheStandardString() {
        // US-ASCII gives one byte per digit, so the CRC runs over exactly the nine bytes the check
        // value is defined for.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x31C3, CRC.calc(check));
        // sent high byte first
        assertArrayEquals(new byte[]{0x31, (byte) 0xC3}, CRC.calcInBytes(check));
    }
}
