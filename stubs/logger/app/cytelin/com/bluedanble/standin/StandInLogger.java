package app.cytelin.com.bluedanble.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import app.cytelin.com.bluedanble.bluetooth.CRC;

/**
 * A STAND-IN for the hardware data logger (an RFduino-based Bluetooth LE logger), not the device
 * and not part of the app. It plays the logger under Robolectric's Bluetooth shadows, following
 * the project's protocol notes (protocol.md §2-§5 and §8):
 * <ul>
 * <li>it advertises as {@code <TYPE>-<SERIAL>} with the service 0x2220 in its scan record to every
 * LE scan callback registered with the (shadow) adapter;</li>
 * <li>it accepts the GATT connection the app makes to its address, offers the service 0x2220
 * (notify 0x2221 with its CCCD, write 0x2222), sees each piece the app writes and answers as
 * notifications of at most 20 bytes on 0x2221, shortly after each request;</li>
 * <li>it keeps its own EEPROM image and clock: BE, B1, B2 and B0 write the image, AD, A3 and AF
 * read it back, a started logger stores one value per sampling interval, B7 answers the current
 * readings, B6 the battery, AA55AAA2 the memory size and firmware;</li>
 * <li>it can drop the link ({@link #dropLink()}) and be out of range; a connect while out of
 * range fails after 30 s with status 133, as on a phone.</li>
 * </ul>
 * Type, serial, address and readings are set by whoever creates it. Answers use the project's
 * {@link CRC} class.
 */
public class StandInLogger {

    private static final UUID UUID_SERVICE = uuid16(0x2220);
    private static final UUID UUID_RECEIVE = uuid16(0x2221);
    private static final UUID UUID_SEND = uuid16(0x2222);
    private static final UUID UUID_DISCONNECT = uuid16(0x2223);
    private static final UUID UUID_CCCD = uuid16(0x2902);

    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final long CONNECT_DELAY_MS = 100;
    private static final long CONNECT_TIMEOUT_MS = 30000;
    private static final int GATT_ERROR = 133;
    private static final long ANSWER_DELAY_MS = 30;
    private static final long NOTIFICATION_GAP_MS = 10;
    private static final int MAX_NOTIFICATION_BYTES = 20;
    private static final int EEPROM_SIZE_KB = 8;

    // EEPROM addresses (protocol.md §5)
    private static final int ADDR_DATE = 0x00;
    private static final int ADDR_DELAY = 0x06;
    private static final int ADDR_RATE = 0x09;
    private static final int ADDR_STATUS = 0x0C;
    private static final int ADDR_MODE = 0x0D;
    private static final int ADDR_NAME = 0x10;
    private static final int ADDR_EXTRA_SPACE = 0x20;
    private static final int ADDR_CALIBRATION = 0x30;
    private static final int ADDR_START_STAMP = 0x50;

    private final String type;
    private final String serial;
    private final String macAddress;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final byte[] eeprom = new byte[EEPROM_SIZE_KB * 1024];
    private final List<byte[]> receivedFrames = new ArrayList<>();
    private final ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();

    private double[] readings;
    private int batteryPercent = 85;
    private int rssi = -58;
    private boolean inRange = true;
    private boolean advertising;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic receiveCharacteristic;
    private long requestBufferTime;

    // Logging: when the first value is due (on the SystemClock), how many are stored, where the
    // next one goes.
    private long firstValueDueAt = -1;
    private int storedSamples;
    private int nextFreeAddress;

    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * @param type       a logger type name: CLIMA, TEMP, SONA, AXL, VOLT, PT100 or TK
     * @param serial     6 uppercase hex digits, not starting with "24"
     * @param macAddress the Bluetooth address, e.g. "C0:FF:EE:4A:01:F3"
     * @param readings   the current readings in B7 order (CLIMA %rF, °C; SONA mm, °C; AXL g, °C;
     *                   TEMP/PT100/TK °C; VOLT V)
     */
    public StandInLogger(String type, String serial, String macAddress, double... readings) {
        this.type = type;
        this.serial = serial;
        this.macAddress = macAddress;
        this.readings = readings.clone();
        if (readings.length != channelCount()) {
            throw new IllegalArgumentException(type + " needs " + channelCount() + " readings");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName(getName());
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        initEeprom();
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }

    public String getName() {
        return type + "-" + serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setReadings(double... readings) {
        this.readings = readings.clone();
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    /**
     * Out of range it neither advertises nor accepts connections.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /**
     * Every valid request frame received so far, in order.
     */
    public List<byte[]> getReceivedFrames() {
        return receivedFrames;
    }

    public byte[] readEeprom(int address, int length) {
        catchUpLogging();
        return Arrays.copyOfRange(eeprom, address, address + length);
    }

    /**
     * What an earlier run left in the EEPROM (protocol.md §5); bytes written past the next free
     * address count as logged values.
     */
    public void writeEeprom(int address, byte... bytes) {
        System.arraycopy(bytes, 0, eeprom, address, bytes.length);
        nextFreeAddress = Math.max(nextFreeAddress, address + bytes.length);
    }

    //---------------------------------------------------------------------------------------
    // Advertising
    //---------------------------------------------------------------------------------------
    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            handler.post(advertisement);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertisement);
    }

    /**
     * An RFduino advertises only while no central is connected.
     */
    private void advertiseOnce() {
        if (!inRange || gatt != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    /**
     * Flags, the complete list of 16-bit service UUIDs (0x2220) and the complete local name, padded
     * to the 62 bytes of advertisement and scan response.
     */
    private byte[] scanRecord() {
        byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, 0x20, 0x22, (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, name.length);
        return record;
    }

    //---------------------------------------------------------------------------------------
    // GATT link
    //---------------------------------------------------------------------------------------
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(UUID_RECEIVE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receive.addDescriptor(new BluetoothGattDescriptor(UUID_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID_DISCONNECT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(receive);

        // The stand-in sits between the shadow GATT and the app's callback, so it sees each write.
        final BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (g == gatt && UUID_SEND.equals(characteristic.getUuid())) {
                    onRequestBytes(characteristic.getValue());
                }
                callback.onCharacteristicWrite(g, characteristic, status);
            }
        });

        if (!inRange) {
            // A phone's stack gives up on a device that does not answer a direct connect: after
            // about 30 s it reports GATT_ERROR and STATE_DISCONNECTED, unless the app has closed
            // that GATT by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!shadowGatt.isClosed()) {
                        callback.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }, CONNECT_TIMEOUT_MS);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!shadowGatt.isClosed() && gatt == null) {
                    gatt = newGatt;
                    appCallback = callback;
                    receiveCharacteristic = receive;
                    requestBuffer.reset();
                    shadowGatt.notifyConnection(macAddress);
                }
            }
        }, CONNECT_DELAY_MS);
    }

    /**
     * The link is lost as if the logger had gone out of reach for a moment; it can be connected
     * again at once.
     */
    public void dropLink() {
        if (gatt != null) {
            BluetoothGatt lost = gatt;
            gatt = null;
            // notifyDisconnection reports the change only while the shadow counts as connected.
            shadowOf(lost).notifyDisconnection(macAddress);
        }
    }

    private void notifyApp(final BluetoothGatt target, final List<byte[]> chunks) {
        long delay = ANSWER_DELAY_MS;
        for (final byte[] chunk : chunks) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (target == gatt && !shadowOf(target).isClosed()) {
                        receiveCharacteristic.setValue(chunk);
                        appCallback.onCharacteristicChanged(target, receiveCharacteristic, chunk);
                    }
                }
            }, delay);
            delay += NOTIFICATION_GAP_MS;
        }
    }

    private void answer(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        for (int from = 0; from < data.length; from += MAX_NOTIFICATION_BYTES) {
            chunks.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + MAX_NOTIFICATION_BYTES)));
        }
        notifyApp(gatt, chunks);
    }

    //---------------------------------------------------------------------------------------
    // Requests
    //---------------------------------------------------------------------------------------
    private void onRequestBytes(byte[] piece) {
        long now = SystemClock.uptimeMillis();
        // A partial frame older than a second is dropped.
        if (requestBuffer.size() > 0 && now - requestBufferTime > 1000) {
            requestBuffer.reset();
        }
        requestBufferTime = now;
        requestBuffer.write(piece, 0, piece.length);
        byte[] buffer = requestBuffer.toByteArray();
        while (buffer.length >= 4) {
            int length = frameLength(buffer);
            if (length < 0) {
                buffer = new byte[0];
                break;
            }
            if (buffer.length < length) {
                break;
            }
            byte[] frame = Arrays.copyOf(buffer, length);
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            if (CRC.checkCRCInData(frame)) {
                receivedFrames.add(frame);
                handleFrame(frame);
            }
        }
        requestBuffer.reset();
        requestBuffer.write(buffer, 0, buffer.length);
    }

    /**
     * Frame lengths including the CRC (protocol.md §2.1); -1 for an unknown command.
     */
    private static int frameLength(byte[] b) {
        if ((b[0] & 0xFF) == 0xAA && (b[1] & 0xFF) == 0x55 && (b[2] & 0xFF) == 0xAA && (b[3] & 0xFF) == 0xA2) {
            return 6;
        }
        switch (b[3] & 0xFF) {
            case 0xB7:
            case 0xA3:
            case 0xB6:
            case 0xAF:
                return 6;
            case 0xB2:
                return 7;
            case 0xAD:
                return 8;
            case 0xBE:
                return 16;
            case 0xB0:
                return 19;
            case 0xB1:
                return 21;
            default:
                return -1;
        }
    }

    private void handleFrame(byte[] f) {
        catchUpLogging();
        byte[] sn = Arrays.copyOf(f, 3);
        if ((f[3] & 0xFF) == 0xA2 && (f[0] & 0xFF) == 0xAA) {
            // memory size in KB, firmware 2.1 (BCD), Löschbyte, time base
            answer(withCRC(concat(serialBytes(), new byte[]{EEPROM_SIZE_KB, 0x21, 0x00, 0x01})));
            return;
        }
        switch (f[3] & 0xFF) {
            case 0xB7:
                answer(b7Text());
                break;
            case 0xA3: {
                byte[] a = new byte[20];
                System.arraycopy(sn, 0, a, 0, 3);
                a[3] = (byte) 0xC3;
                System.arraycopy(eeprom, ADDR_DATE, a, 4, 12);
                a[16] = eeprom[ADDR_STATUS];
                a[17] = eeprom[ADDR_MODE];
                a[18] = (byte) (nextFreeAddress >> 8);
                a[19] = (byte) nextFreeAddress;
                answer(withCRC(a));
                break;
            }
            case 0xB6:
                answer(withCRC(concat(sn, new byte[]{(byte) 0xC6, (byte) batteryPercent})));
                break;
            case 0xAD: {
                int address = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
                byte[] block = new byte[16];
                Arrays.fill(block, (byte) 0xFF);
                if (address < eeprom.length) {
                    System.arraycopy(eeprom, address, block, 0, Math.min(16, eeprom.length - address));
                }
                answer(withCRC(concat(concat(sn, new byte[]{(byte) 0xCD}), block)));
                break;
            }
            case 0xBE: {
                int address = ((f[12] & 0xFF) << 8) | (f[13] & 0xFF);
                if (address + 8 <= eeprom.length) {
                    System.arraycopy(f, 4, eeprom, address, 8);
                }
                answer(ack(sn, 0xCE));
                break;
            }
            case 0xB1:
                System.arraycopy(f, 4, eeprom, ADDR_NAME, 15);
                answer(ack(sn, 0xC1));
                break;
            case 0xB2:
                eeprom[ADDR_MODE] = f[4];
                answer(ack(sn, 0xC2));
                break;
            case 0xB0:
                startLogging(f);
                answer(ack(sn, 0xC0));
                break;
            case 0xAF:
                sendReadout();
                break;
            default:
                break;
        }
    }

    private static byte[] ack(byte[] sn, int conf) {
        return withCRC(concat(sn, new byte[]{(byte) conf}));
    }

    private static byte[] withCRC(byte[] data) {
        return concat(data, CRC.calcInBytes(data));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private byte[] serialBytes() {
        byte[] sn = new byte[3];
        for (int i = 0; i < 3; i++) {
            sn[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        return sn;
    }

    //---------------------------------------------------------------------------------------
    // B7: current readings as CP437 text
    //---------------------------------------------------------------------------------------
    private byte[] b7Text() {
        String text;
        switch (type) {
            case "CLIMA":
                text = String.format(Locale.US, "$MW0;%+06.1f\t%%rF;%+06.1f\t°C\n", readings[0], readings[1]);
                break;
            case "SONA":
                text = String.format(Locale.US, "$MW0;%+05d\tmm;%+06.1f\t°C\n", Math.round(readings[0]), readings[1]);
                break;
            case "AXL":
                text = String.format(Locale.US, "$MW0;%+06.1f\tg;%+06.1f\t°C\n", readings[0], readings[1]);
                break;
            case "VOLT":
                text = String.format(Locale.US, "$MW0;%+012.4f\tV\n", readings[0]);
                break;
            default:
                text = String.format(Locale.US, "$MW0;%+07.2f\t°C\n", readings[0]);
                break;
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            bytes[i] = (byte) (c == '°' ? 0xF8 : c);
        }
        return bytes;
    }

    //---------------------------------------------------------------------------------------
    // EEPROM image and logging (protocol.md §3.9, §4, §5)
    //---------------------------------------------------------------------------------------
    private boolean isTwoChannelType() {
        return type.equals("CLIMA") || type.equals("SONA") || type.equals("AXL");
    }

    private int channelCount() {
        return isTwoChannelType() ? 2 : 1;
    }

    private int valuesStartAddress() {
        return isTwoChannelType() ? 0x56 : 0x50;
    }

    /**
     * A stopped logger without values: last start date now, no delay, 60 s rate, both channels
     * saved, empty name, no limits; a VOLT logger carries its calibration block (0..10000 with
     * 2 decimals, unit "V").
     */
    private void initEeprom() {
        Arrays.fill(eeprom, (byte) 0xFF);
        writeDate(ADDR_DATE, new java.util.GregorianCalendar(), false);
        writeThreeByteTime(ADDR_DELAY, 0);
        writeThreeByteTime(ADDR_RATE, 60);
        eeprom[ADDR_STATUS] = 0x00;
        eeprom[ADDR_MODE] = (byte) (isTwoChannelType() ? 0x80 : 0x86);
        Arrays.fill(eeprom, ADDR_NAME, ADDR_NAME + 15, (byte) ' ');
        if (type.equals("SONA")) {
            byte[] bucket = {0x01, (byte) 0xF4, 0, 0, 0, 0, 0, 0};   // 500 cm
            System.arraycopy(bucket, 0, eeprom, ADDR_EXTRA_SPACE, 8);
        }
        if (type.equals("VOLT")) {
            byte[] block = {0x00, 0x00, 0x0F, (byte) 0xFF, 0x00, 0x00, 0x27, 0x10, 0x02, 'V', ' ', ' '};
            System.arraycopy(block, 0, eeprom, ADDR_CALIBRATION, block.length);
            System.arraycopy(CRC.calcInBytes(block), 0, eeprom, ADDR_CALIBRATION + 12, 2);
            eeprom[ADDR_CALIBRATION + 14] = 0x00;
            eeprom[ADDR_CALIBRATION + 15] = 0x00;
        }
        nextFreeAddress = valuesStartAddress();
    }

    private static byte bcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    /**
     * {@code DD MM YY hh mm ss}, or with stamp {@code ss|80 mm hh DD MM YY}.
     */
    private void writeDate(int address, java.util.Calendar c, boolean stamp) {
        byte[] date = {bcd(c.get(java.util.Calendar.DAY_OF_MONTH)), bcd(c.get(java.util.Calendar.MONTH) + 1),
                bcd(c.get(java.util.Calendar.YEAR) % 100), bcd(c.get(java.util.Calendar.HOUR_OF_DAY)),
                bcd(c.get(java.util.Calendar.MINUTE)), bcd(c.get(java.util.Calendar.SECOND))};
        if (stamp) {
            date = new byte[]{(byte) (date[5] | 0x80), date[4], date[3], date[0], date[1], date[2]};
        }
        System.arraycopy(date, 0, eeprom, address, 6);
    }

    private void writeThreeByteTime(int address, int seconds) {
        int value = seconds + 0x010100;
        eeprom[address] = (byte) (value >> 16);
        eeprom[address + 1] = (byte) (value >> 8);
        eeprom[address + 2] = (byte) value;
    }

    private int readThreeByteTime(int address, int whenUnset) {
        int value = ((eeprom[address] & 0xFF) << 16) | ((eeprom[address + 1] & 0xFF) << 8) | (eeprom[address + 2] & 0xFF);
        return value == 0xFFFFFF ? whenUnset : value - 0x010100;
    }

    private void startLogging(byte[] f) {
        System.arraycopy(f, 4, eeprom, ADDR_DATE, 6);
        System.arraycopy(f, 10, eeprom, ADDR_DELAY, 3);
        System.arraycopy(f, 13, eeprom, ADDR_RATE, 3);
        eeprom[ADDR_STATUS] = 0x01;
        Arrays.fill(eeprom, ADDR_START_STAMP, eeprom.length, (byte) 0xFF);
        if (isTwoChannelType()) {
            // the start stamp [ss|80 mm hh DD MM YY] from the date DD MM YY hh mm ss
            byte[] stamp = {(byte) (f[9] | 0x80), f[8], f[7], f[4], f[5], f[6]};
            System.arraycopy(stamp, 0, eeprom, ADDR_START_STAMP, 6);
        }
        nextFreeAddress = valuesStartAddress();
        storedSamples = 0;
        firstValueDueAt = SystemClock.uptimeMillis() + readThreeByteTime(ADDR_DELAY, 0) * 1000L;
    }

    /**
     * Stores the values that fell due since the last call, with the readings of now.
     */
    private void catchUpLogging() {
        if ((eeprom[ADDR_STATUS] & 0x01) == 0 || firstValueDueAt < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - firstValueDueAt;
        if (elapsed < 0) {
            return;
        }
        long rateMs = Math.max(1, readThreeByteTime(ADDR_RATE, 1)) * 1000L;
        long due = elapsed / rateMs + 1;
        List<Integer> slots = savedChannelSlots();
        while (storedSamples < due) {
            if (nextFreeAddress + 2 * slots.size() > eeprom.length) {
                eeprom[ADDR_STATUS] |= 0x02;   // EEPROM full
                return;
            }
            for (int slot : slots) {
                eeprom[nextFreeAddress] = (byte) (slot >> 8);
                eeprom[nextFreeAddress + 1] = (byte) slot;
                nextFreeAddress += 2;
            }
            storedSamples++;
        }
    }

    /**
     * The 2-byte slots of one sample: one per saved channel (bit 1/2 of the mode clear), the
     * magnitude scaled per sensor, 0x40 in the high byte for a negative value.
     */
    private List<Integer> savedChannelSlots() {
        List<Integer> slots = new ArrayList<>();
        int mode = eeprom[ADDR_MODE] & 0xFF;
        for (int channel = 0; channel < channelCount(); channel++) {
            boolean saved = !isTwoChannelType() || (mode & (channel == 0 ? 0x02 : 0x04)) == 0;
            if (saved) {
                long raw = Math.round(Math.abs(readings[channel]) * scale(channel));
                int slot = (int) Math.min(raw, 0x3FFF);
                if (readings[channel] < 0) {
                    slot |= 0x4000;
                }
                slots.add(slot);
            }
        }
        return slots;
    }

    private double scale(int channel) {
        switch (type) {
            case "TEMP":
                return 100;
            case "VOLT":
                int decimals = eeprom[ADDR_CALIBRATION + 8] & 0xFF;
                return Math.pow(10, decimals == 0xFF ? 1 : decimals);
            case "SONA":
                return channel == 0 ? 1 : 10;
            default:
                return 10;
        }
    }

    /**
     * AF: one 12-byte line [8 bytes][address][CRC] per notification, from address 0 through the
     * line holding the next free address, then the terminator line.
     */
    private void sendReadout() {
        List<byte[]> lines = new ArrayList<>();
        int lastLine = Math.min(nextFreeAddress, eeprom.length - 1) / 8;
        for (int line = 0; line <= lastLine; line++) {
            byte[] data = Arrays.copyOfRange(eeprom, line * 8, line * 8 + 10);
            data[8] = (byte) ((line * 8) >> 8);
            data[9] = (byte) (line * 8);
            lines.add(withCRC(data));
        }
        byte[] terminator = new byte[10];
        Arrays.fill(terminator, (byte) 0xFF);
        lines.add(withCRC(terminator));
        notifyApp(gatt, lines);
    }

    @Override
    public String toString() {
        return getName() + " (" + macAddress + ")";
    }
}
