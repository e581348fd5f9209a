package app.cytelin.com.bluedanble.bluetooth;

/**
 * Parses the B7 answer of the Sona logger. It has the Clima format, distance in mm then
 * temperature, e.g. "$MW0;+2350\tmm;+021.5\t°C\n"; SensorTypeDetector maps "mm" to SONA.
 */
public class SonaLogB7Parser extends ClimaB7Parser {
}
