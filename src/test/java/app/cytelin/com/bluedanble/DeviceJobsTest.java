/*
 * Drives the device list and the work-screen chooser under Robolectric, with a StandInLogger that
 * advertises or is linked as the device, and checks what each screen shows, which frames the
 * logger receives and what the app stores in its database. setUp must run
 * StandInSetup.phoneWithServices before any screen opens. Each test opens its screens through open
 * or connect, which record every controller in screens so tearDown can close them before the
 * services are shut down. Time moves only through StandInSetup.idle, so the waits in each test
 * decide which step of scanning, connecting or reconnecting has happened when an assertion runs.
 * The private helpers at the end tap rows, search the view tree, match received frames and query
 * the database read-only.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.standin.StandInLogger;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * The device jobs of the device list and the work-screen chooser, through the app's screens,
 * with a stand-in logger: scan, connect (with the Volt calibration), rename and reset, disconnect,
 * link loss and reconnect, a logger that stays out of range, location off.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * The address the logger advertises; storedDevice looks up the logger's database row by this
     * value.
     */
    private static final String MAC = StandInSetup.LOGGER_MAC_ADDRESS;
    /**
     * Every controller a test opened, in opening order; a controller removed from this list is no
     * longer closed by tearDown.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from a fresh phone with the app's services.
        StandInSetup.phoneWithServices();
    }

    @After
    public void tearDown() {
        // Closes each screen still listed, then shuts the services down.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.close();
        }
        StandInSetup.shutDownServices();
    }

    @Test
    public void scanListsTheLoggerAndStoresIt() {
        StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        // Waits 2500 ms after the list opens so its scan can report the advertising logger before
        // the checks.
        StandInSetup.idle(2500);

        // The row shows both the alias and the serial, and the scan alone, with no connect, stores
        // the alias and type under the logger's address.
        assertTrue(shows(list.get(), "ClimaTRACK"));
        assertTrue(shows(list.get(), "4A01F3"));
        assertEquals("ClimaTRACK", storedDevice("alias"));
        assertEquals("CLIMA", storedDevice("type"));
    }

    @Test
    public void connectOpensTheWorkScreenAndReadsTheVoltCalibration() {
        // This test builds a VOLT logger with serial 5B02A4 by hand instead of taking the CLIMA
        // one from advertisingClimaLogger.
        StandInLogger logger = new StandInLogger("VOLT", "5B02A4", MAC, 1.234);
        logger.startAdvertising();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        StandInSetup.idle(2500);

        // A short tap connects, and the progress dialog must be up right after the tap, before any
        // time passes.
        tapRow(list.get(), false);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // After 2000 ms the link stands, the dialog is gone and the list has started the chooser.
        StandInSetup.idle(2000);

        assertTrue(logger.isLinked());
        assertFalse(progress.isShowing());
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ChooseWorkScreenActivity.class.getName(), next.getComponent().getClassName());
        // The logger must have received a frame whose bytes after the first three begin with these
        // three bytes, and the connect leaves exactly one row in DeviceExtras.
        assertTrue(received(logger, new byte[]{(byte) 0xAD, 0x00, 0x30}));
        assertEquals(1, countRows("DeviceExtras"));
    }

    @Test
    public void aConnectThatEndsAfterTheListResumedStillOpensTheWorkScreen() {
        StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        StandInSetup.idle(2500);

        // a system dialog covers the list for a moment while the app connects
        tapRow(list.get(), false);
        // Pausing and resuming the list while the connect runs must not lose the start of the
        // chooser, and the device in its extras must still carry the logger's address.
        list.pause().resume();
        StandInSetup.idle(2000);

        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ChooseWorkScreenActivity.class.getName(), next.getComponent().getClassName());
        GUIBLEDevice device = next.getParcelableExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);
        assertEquals(MAC, device.getMacAddress());
    }

    @Test
    public void renameAndResetTheAlias() {
        StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        StandInSetup.idle(2500);

        // A long press on the row opens the alias dialog instead of connecting.
        tapRow(list.get(), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_change_alias_name_new_name)).setText("Keller");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After 500 ms the new alias shows in the row and is stored in the BLEDevices alias
        // column.
        StandInSetup.idle(500);
        assertTrue(shows(list.get(), "Keller"));
        assertEquals("Keller", storedDevice("alias"));

        tapRow(list.get(), true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset button only refills the field with the default alias; nothing is stored until
        // the positive button is clicked again.
        dialog.findViewById(R.id.dialog_change_alias_name_reset_to_default_button).performClick();
        assertEquals("ClimaTRACK", ((EditText) dialog.findViewById(R.id.dialog_change_alias_name_new_name)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(500);
        assertTrue(shows(list.get(), "ClimaTRACK"));
        assertEquals("ClimaTRACK", storedDevice("alias"));
    }

    @Test
    public void backOnTheWorkScreenDisconnectsAndTheListScansAgain() {
        StandInLogger logger = StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        // connect leaves the chooser open with the link standing, and the B7 check shows the app
        // has already sent that command.
        ActivityController<? extends Activity> chooser = connect(list);
        assertTrue(logger.isLinked());
        assertTrue(received(logger, new byte[]{(byte) 0xB7}));

        // Back asks for confirmation, and only the positive button finishes the chooser.
        chooser.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(200);
        assertTrue(chooser.get().isFinishing());
        StandInSetup.returnToParent(chooser, list);
        // Removed from screens so tearDown leaves the chooser alone once returnToParent has
        // handled it.
        screens.remove(chooser);
        StandInSetup.idle(2500);

        assertFalse(logger.isLinked());
        // A registered LE scan callback on the default adapter shows the list is scanning again,
        // and the logger reappears in it.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shows(list.get(), "ClimaTRACK"));
    }

    @Test
    public void afterALinkLossTheAppReconnects() {
        StandInLogger logger = StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        ActivityController<? extends Activity> chooser = connect(list);

        logger.dropLink();
        // 20 ms after the drop the first try is under way, and its dialog reads try 1 of 3.
        StandInSetup.idle(20);
        AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reconnect.isShowing());
        assertEquals(chooser.get().getString(R.string.reconnect_try_count_message, 1, 3),
                shadowOf(reconnect).getMessage().toString());
        // Within 1000 ms the logger, still in range, is linked again, the dialog closes and a
        // toast reports success.
        StandInSetup.idle(1000);

        assertTrue(logger.isLinked());
        assertFalse(reconnect.isShowing());
        assertEquals(chooser.get().getString(R.string.choose_work_screen_activity_reconnect_successful_info),
                ShadowToast.getTextOfLatestToast());
        // More B7 frames arriving over the next 2000 ms show that the B7 requests resumed after
        // the reconnect, not just the link.
        int b7Requests = count(logger, (byte) 0xB7);
        StandInSetup.idle(2000);
        assertTrue(count(logger, (byte) 0xB7) > b7Requests);
    }

    @Test
    public void aLoggerThatStaysOutOfRangeEndsTheTriesAndTheListScansAgain() {
        StandInLogger logger = StandInSetup.advertisingClimaLogger();
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);
        ActivityController<? extends Activity> chooser = connect(list);

        // Out of range, every try fails, and each try lasts 30 s here: its dialog still shows
        // after 29000 ms, and the next try's dialog is checked after the last 1000 ms plus 500 ms
        // more (20 ms for the first try).
        logger.setInRange(false);
        logger.dropLink();
        for (int tryNumber = 1; tryNumber <= 3; tryNumber++) {
            StandInSetup.idle(tryNumber == 1 ? 20 : 500);
            AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(reconnect.isShowing());
            assertEquals(chooser.get().getString(R.string.reconnect_try_count_message, tryNumber, 3),
                    shadowOf(reconnect).getMessage().toString());
            StandInSetup.idle(29000);
            assertTrue(reconnect.isShowing());
            StandInSetup.idle(1000);
        }
        // After the third try the chooser shows the disconnected message instead of starting a
        // fourth try.
        AlertDialog disconnected = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(disconnected.isShowing());
        assertEquals(chooser.get().getString(R.string.choose_work_screen_activity_disconnected_message),
                shadowOf(disconnected).getMessage().toString());

        // Confirming finishes the chooser with REASON_DISCONNECT as the FINISH_REASON in its
        // result, and the list scans again afterwards.
        disconnected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(100);
        assertTrue(chooser.get().isFinishing());
        assertEquals(ChooseWorkScreenActivity.REASON_DISCONNECT,
                shadowOf(chooser.get()).getResultIntent().getStringExtra(ChooseWorkScreenActivity.FINISH_REASON));
        StandInSetup.returnToParent(chooser, list);
        screens.remove(chooser);
        StandInSetup.idle(2500);
        assertFalse(logger.isLinked());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withLocationOffTheListAsksToSwitchItOn() {
        // Location is switched off before the list opens, so the dialog is already up right after
        // setup, with no idle time.
        StandInSetup.setLocationOn(false);
        ActivityController<? extends Activity> list = open(BLEDeviceListActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.get().getString(R.string.dialog_location_service_disabled_info), shadowOf(dialog).getMessage().toString());
        // The positive button starts the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list.get()).getNextStartedActivity().getAction());
    }

    //---------------------------------------------------------------------------------------

    private ActivityController<? extends Activity> open(Class<? extends Activity> activityClass) {
        // setup() runs the activity through create, start and resume, and the controller is kept
        // so tearDown can close it.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Taps the logger in the list, waits for the work-screen chooser and opens it.
     */
    private ActivityController<? extends Activity> connect(ActivityController<? extends Activity> list) {
        // Waits for the scan, taps the row, gives the connect 1000 ms, then has
        // StandInSetup.startNextActivity open the chooser from the list and waits another 2500 ms
        // before returning it.
        StandInSetup.idle(2500);
        tapRow(list.get(), false);
        StandInSetup.idle(1000);
        ActivityController<? extends Activity> chooser = StandInSetup.startNextActivity(list);
        screens.add(chooser);
        StandInSetup.idle(2500);
        return chooser;
    }

    /**
     * A tap or a long press on the first row of the device list.
     */
    private static void tapRow(Activity activity, boolean longPress) {
        // Only the first child row is touched, so the tests rely on a single logger in the list;
        // assertNotNull fails the test when the list has no row yet.
        RadListView listView = (RadListView) activity.findViewById(R.id.ble_devicelist_listview);
        View row = listView.getChildAt(0);
        assertNotNull(row);
        // The touch lands in the row's centre, in the list's coordinates: a row at left 0, top 0,
        // 400 wide and 120 high gives x 200 and y 60.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for the system long-press timeout plus 100 ms turns the tap into a
        // long press before ACTION_UP.
        if (longPress) {
            StandInSetup.idle(ViewConfiguration.getLongPressTimeout() + 100);
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click or long-click handlers run before the caller checks anything.
        StandInSetup.idle(100);
    }

    /**
     * True when some shown TextView in the window's view tree has exactly this text.
     */
    private static boolean shows(Activity activity, String text) {
        return contains(activity.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        // A matching TextView settles its own branch by visibility: a hidden match returns false
        // here, but the search still goes on through its siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean received(StandInLogger logger, byte[] commandAndPayload) {
        for (byte[] frame : logger.getReceivedFrames()) {
            // A frame matches when it is long enough and its bytes from index 3 on equal
            // commandAndPayload; a 6-byte frame matches a 3-byte pattern only if bytes 3 to 5
            // equal it, and a longer frame may carry more bytes after the pattern.
            boolean match = frame.length >= 3 + commandAndPayload.length;
            for (int i = 0; match && i < commandAndPayload.length; i++) {
                match = frame[3 + i] == commandAndPayload[i];
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static int count(StandInLogger logger, byte command) {
        int count = 0;
        for (byte[] frame : logger.getReceivedFrames()) {
            // Counts by the byte at index 3 only, the same place where received starts its match.
            if (frame[3] == command) {
                count++;
            }
        }
        return count;
    }

    private static SQLiteDatabase database() {
        // Opens the app's database file read-only, so the checks cannot change what the app
        // stored.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("bluedandb").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
    }

    private static String storedDevice(String column) {
        try (SQLiteDatabase db = database();
             Cursor c = db.query("BLEDevices", new String[]{column}, "deviceId = ?", new String[]{MAC}, null, null, null)) {
            // Returns the column of the logger's row in BLEDevices, or null when no row exists for
            // MAC.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int countRows(String table) {
        // Counts every row of the table; try-with-resources closes both the cursor and the
        // database.
        try (SQLiteDatabase db = database(); Cursor c = db.query(table, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }
}
