package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.telerik.widget.list.RadListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.standin.StandInLogger;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * Wiring for the tests of the connected screens: the phone and the app's services of
 * {@link StandInSetup}, a stand-in logger of one family, and the way a user reaches the work
 * screen chooser: the device list scans, the logger's row is tapped, the app connects and opens
 * the next screen. close() takes the screens, the services and the logger down again, so one
 * test can go through several families one after the other.
 */
final class ConnectedLoggerFixture {

    /** Each family the app knows. */
    static final String[] FAMILIES = {"CLIMA", "SONA", "AXL", "TEMP", "PT100", "TK", "VOLT"};

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final String type;
    final StandInLogger logger;

    /**
     * A phone with the app's services and an advertising stand-in logger of the family type, with
     * a serial and an address of its own per family; the shortcut setting is set to shortcut.
     */
    ConnectedLoggerFixture(String type, String shortcut) {
        this.type = type;
        StandInSetup.phoneWithServices();
        // This is written before the logger advertises and before any screen is built, so the app
        // reads the shortcut when it first opens a screen. commit() writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_key_work_screen_short_cut", shortcut).commit();
        // The suffix is 0xA0 plus the family's place in FAMILIES, so CLIMA gives "A0" and VOLT
        // gives "A6". Each family therefore gets its own serial (for example "4A01A0") and its own
        // address (for example "C0:FF:EE:4A:01:A0"). Reordering FAMILIES changes these values. A
        // type not in FAMILIES gets an index of -1, which gives "9F".
        String suffix = String.format("%02X", 0xA0 + Arrays.asList(FAMILIES).indexOf(type));
        logger = new StandInLogger(type, "4A01" + suffix, "C0:FF:EE:4A:01:" + suffix, readings(type));
        logger.startAdvertising();
    }

    /** The readings the stand-in answers B7 with, in B7 order. */
    static double[] readings(String type) {
        // Two-channel families answer with two readings and the rest with one. TEMP, PT100 and TK
        // share the default case.
        switch (type) {
            case "CLIMA":
                return new double[]{45.3, 21.5};
            case "SONA":
                return new double[]{2350, 21.5};
            case "AXL":
                return new double[]{1.2, 21.5};
            case "VOLT":
                return new double[]{1.234};
            default:
                return new double[]{21.35};
        }
    }

    static boolean isTwoChannel(String type) {
        return type.equals("CLIMA") || type.equals("SONA") || type.equals("AXL");
    }

    /**
     * From the device list: scan, tap the logger's row, connect; returns the screen the app opens
     * after connecting (the chooser, or the Sona screen for shortcut 3), registered and prepared.
     */
    ActivityController<? extends Activity> connect() {
        // The screens are kept in the order they were opened, so close() can take them down newest
        // first.
        ActivityController<BLEDeviceListActivity> list = Robolectric.buildActivity(BLEDeviceListActivity.class).setup();
        screens.add(list);
        // This gives the scan time to find the advertising logger.
        StandInSetup.idle(2500);
        RadListView listView = (RadListView) list.get().findViewById(R.id.ble_devicelist_listview);
        tap(listView, listView.getChildAt(0));
        // the connect, then the next screen opens 500 ms after the connect success
        StandInSetup.idle(1500);
        ActivityController<? extends Activity> next = next(list);
        StandInSetup.idle(1000);
        return next;
    }

    /** Starts the screen that from asked for last, as Android does, and lets it register. */
    ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) {
        ActivityController<? extends Activity> next = StandInSetup.startNextActivity(from);
        screens.add(next);
        StandInSetup.idle(100);
        return next;
    }

    /**
     * Android drops the stopped screen to free memory and, when the user comes back, builds it
     * anew from the state it saved, which the system kept in a parcel.
     */
    ActivityController<? extends Activity> rebuild(ActivityController<? extends Activity> screen) {
        Bundle saved = new Bundle();
        // The old screen is fully destroyed before the new one exists, as when the system drops a
        // stopped screen.
        screen.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the state to a parcel and reading it back means anything in it that cannot be
        // parcelled fails here, as it would on a phone.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle kept = parcel.readBundle(screen.get().getClassLoader());
        parcel.recycle();
        // The new screen is built with the same intent and gets the parcelled copy as its saved
        // state, not the original Bundle.
        ActivityController<? extends Activity> rebuilt = Robolectric.buildActivity(screen.get().getClass(), screen.getIntent()).setup(kept);
        screens.add(rebuilt);
        StandInSetup.idle(100);
        return rebuilt;
    }

    /** Goes back from the finished child to parent. */
    void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        StandInSetup.returnToParent(child, parent);
        // The child is removed so close() does not try to take it down again.
        screens.remove(child);
        StandInSetup.idle(100);
    }

    static void tap(View parent, View child) {
        // The coordinates are the centre of the child in the parent's coordinates. The child must
        // already have been laid out, or its width and height are 0.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the list sees a
        // short tap and not a long press or a drag.
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandInSetup.idle(10);
    }

    /**
     * The commands of the frames the logger received from index from on: byte 3 as hex (A2 for
     * AA55AAA2), AD and BE with their EEPROM address, e.g. "AD@28".
     */
    List<String> commandsSince(int from) {
        List<String> commands = new ArrayList<>();
        List<byte[]> frames = logger.getReceivedFrames();
        for (int i = from; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            // Byte 3 of each frame is the command. A frame must have at least 4 bytes, AD frames
            // at least 6 and BE frames at least 14, or the read throws.
            String command = String.format("%02X", f[3] & 0xFF);
            if (command.equals("AD")) {
                // The address is big-endian from bytes 4 and 5. "%02X" pads to at least two
                // digits, so 0x28 gives "AD@28" and 0x100 gives "AD@100".
                command += String.format("@%02X", ((f[4] & 0xFF) << 8) | (f[5] & 0xFF));
            } else if (command.equals("BE")) {
                command += String.format("@%02X", ((f[12] & 0xFF) << 8) | (f[13] & 0xFF));
            }
            commands.add(command);
        }
        return commands;
    }

    /** The same without the B7 polls of the live values. */
    List<String> commandsWithoutB7Since(int from) {
        List<String> commands = commandsSince(from);
        // removeAll drops every B7, not just the first, because polls can come at any point in the
        // sequence.
        commands.removeAll(Arrays.asList("B7"));
        return commands;
    }

    int framesSoFar() {
        return logger.getReceivedFrames().size();
    }

    /** The app's own access to its database, opened; the caller cleans it up. */
    static BackendModel database() {
        BackendModel model = new BackendModel(new DataBaseAdapter(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication().getPackageName());
        model.openDbAccess();
        return model;
    }

    void close() {
        // Screens are closed from the newest to the oldest, so a child is destroyed before the
        // screen that opened it. Screens already destroyed, for example by rebuild(), are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The logger and services are taken down after the screens, so no screen is left talking
        // to a service that is gone.
        logger.stopAdvertising();
        StandInSetup.shutDownServices();
        StandInSetup.idle(100);
    }
}
