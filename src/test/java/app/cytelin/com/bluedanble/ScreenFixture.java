package app.cytelin.com.bluedanble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.cytelin.com.bluedanble.bluetooth.BlueDANCommand;
import app.cytelin.com.bluedanble.bluetooth.BlueDANCommand_B7_ParserResult;
import app.cytelin.com.bluedanble.bluetooth.BlueDANDeviceResultParser;
import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.bluetooth.Frames;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.logger.TemperaturLogger;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * Wiring for the screen tests: the phone and services of StandInSetup, two stored measurements
 * of a TEMP logger put into the database through the app's own parsers and BackendModel, and
 * the activities started here, which close() takes down again. Unlike
 * StandInSetup.startNextActivity, a screen is stopped before the next one starts.
 */
final class ScreenFixture {

    /**
     * Both are used for the read-out and for every online value, so they must name the same
     * logger.
     */
    static final String MAC = "C0:FF:EE:4A:01:F3";
    static final String SERIAL = "4A01F3";

    /** The values of the dump, in the order the logger took them. */
    static final double[] READOUT_VALUES = {21.40, 21.50, -0.50, 5.00};

    /** The recorded online series: this many B7 answers, one a second. */
    static final int ONLINE_COUNT = 250;

    /**
     * The integer is summed before dividing, so every value has two decimals as b7Answer prints
     * them: i = 0 gives 20.00 and i = 249, the last of ONLINE_COUNT, gives 22.49.
     */
    static double onlineValue(int i) {
        return (2000 + i) / 100.0;
    }

    /**
     * These are the screens still resumed; close() pauses, stops and destroys them.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    /**
     * These are the screens leave() has already paused and stopped; close() only destroys them.
     */
    private final List<ActivityController<?>> left = new ArrayList<ActivityController<?>>();

    /**
     * A phone with Bluetooth LE on whose bindService reaches the app's services (StandInSetup).
     * These screens have no endless animation, so frames are drawn at once again, and idle() runs
     * everything that is due (a paused Choreographer's sync barrier would hold messages back until
     * the next vsync).
     */
    ScreenFixture() {
        StandInSetup.phoneWithServices();
        ShadowChoreographer.setPaused(false);
    }

    /** Starts the activity up to resumed and lets it register with the service. */
    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Starts the activity that activity started last. The caller is stopped first, so it has left
     * the service before the new screen registers.
     */
    Activity startNext(Activity activity) {
        // If activity started nothing, next is null and the call below throws NullPointerException
        // rather than an assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        leave(activity);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the activity to the background (paused and stopped), which unbinds it. */
    void leave(Activity activity) {
        // This loops over a copy because the body removes from activities; iterating the list
        // itself would throw ConcurrentModificationException.
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(activities)) {
            if (controller.get() == activity) {
                // The activity is not destroyed here; close() does that later from the left list.
                controller.pause().stop();
                activities.remove(controller);
                left.add(controller);
            }
        }
    }

    static void idle() {
        // This runs the main looper's messages that are due now without advancing the clock, so
        // delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the activities and the services down. */
    void close() {
        // The finally makes shutDownServices run even when destroying a screen throws.
        try {
            for (ActivityController<?> controller : activities) {
                controller.pause().stop().destroy();
            }
            for (ActivityController<?> controller : left) {
                controller.destroy();
            }
        } finally {
            StandInSetup.shutDownServices();
        }
    }

    /**
     * Stores what a TEMP logger (TEMP-4A01F3) leaves behind: a read-out of its memory (the dump
     * above) and a recorded online series of ONLINE_COUNT values. Both go through the app's
     * parsers and BackendModel, as BLEWorkflowProcessor stores them.
     */
    static void storeMeasurements() {
        // The read-out opens and cleans up its own BackendModel before this one is opened.
        storeReadOut(MAC, "TEMP-" + SERIAL, new TemperaturLogger(), Frames.AF_TEMP_DUMP);
        Application app = RuntimeEnvironment.getApplication();
        BackendModel model = new BackendModel(new DataBaseAdapter(app), app.getPackageName());
        model.openDbAccess();

        // The name is set before the loop because every OnlineRawValue takes it from the model.
        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
        // Value i is stamped start + i * 1000 ms, so the last of 250 lies 249 s after start.
        long start = new DateTime(2025, 3, 8, 10, 0).getMillis();
        for (int i = 0; i < ONLINE_COUNT; i++) {
            byte[] b7 = b7Answer(onlineValue(i));
            // Each answer goes through the app's parser, so the stored values are those the app
            // would read.
            BlueDANCommand_B7_ParserResult result = BlueDANDeviceResultParser.parseB7(new TemperaturLogger(), b7);
            model.addNewEntriesToDB(new OnlineRawValue(MAC, SERIAL, start + i * 1000L, b7,
                    model.getOnlineMessreihenName()), result.parsedValues());
        }
        // This saves the series only after all ONLINE_COUNT values are added.
        model.saveOnlineMessreihe(SERIAL);
        model.cleanUp();
    }

    /**
     * Stores the read-out of the dump, taken from the logger named name (TYPE-SERIAL) at mac as
     * BLEWorkflowProcessor stores it, after a scan that stored its type; returns its file info.
     */
    static OnlineLogFile storeReadOut(String mac, String name, LoggerType type, String dump) {
        Application app = RuntimeEnvironment.getApplication();
        // This is granted before the device's name is set and read; reading a BluetoothDevice's
        // name needs BLUETOOTH_CONNECT on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BackendModel model = new BackendModel(new DataBaseAdapter(app), app.getPackageName());
        model.openDbAccess();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        model.answerScannedDevice(new EventScannedDevice(new EsysBluetoothDevice(device, -60, new byte[62], app.getPackageName())));

        byte[] data = Frames.bytes(dump);
        // The serial is everything after the first '-'; a name without '-' gives indexOf -1 and so
        // the whole name.
        String serial = name.substring(name.indexOf('-') + 1);
        model.addMessreiheToDB(mac, serial, new DateTime(2025, 3, 7, 11, 0), data,
                BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.AF, type, data));
        // The last matching DEVICE file wins; null is returned if none matches the serial.
        OnlineLogFile stored = null;
        for (OnlineLogFile file : model.getOnlineLogFileInfos()) {
            if (file.getSourceType() == SourceType.DEVICE && serial.equals(file.getSerialNumber())) {
                stored = file;
            }
        }
        model.cleanUp();
        return stored;
    }

    /** A TEMP logger's B7 answer, e.g. "$MW0;+021.35\t°C\n" with '°' as 0xF8. */
    static byte[] b7Answer(double value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Locale.US keeps '.' as the decimal sign. %+07.2f pads to seven characters including the
        // sign: 21.35 gives "+021.35" and -0.5 gives "-000.50".
        byte[] text = String.format(Locale.US, "$MW0;%+07.2f\t", value).getBytes();
        out.write(text, 0, text.length);
        // The byte is written as a raw byte rather than through getBytes, so it does not depend on
        // the platform charset.
        out.write(0xF8);
        out.write('C');
        out.write('\n');
        return out.toByteArray();
    }
}
