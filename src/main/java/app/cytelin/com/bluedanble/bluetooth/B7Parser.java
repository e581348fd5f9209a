/*
 * Contract for turning a raw B7 reply into a B7 result.
 */
package app.cytelin.com.bluedanble.bluetooth;

public interface B7Parser {
    BlueDANCommand_B7_ParserResult parse(byte[] receivedData);
}
