/*
 * Encodes a string to one byte per character, taking each character's first byte in the platform
 * default charset; the result length always equals the string's length.
 */
package app.cytelin.com.bluedanble.bluetooth;

public class RFDuinoEncoder {
    public static byte[]encode(String s) {
        byte[] b = new byte[s.length()];
        for(int i=0; i<s.length(); i+=1) {
            String v = s.substring(i, i+1);
            // the degree sign is sent as byte 0xF8
            if(v.equals("\u00b0")) {
                b[i] = -8;
            }
            else {
                b[i] = v.getBytes()[0];
            }
        }

        return b;
    }
}
