/*
 * Runs the screens for stored measurements (list, management, chart, text, e-mail and upload) in
 * Robolectric against the app's real service and database. ScreenFixture stores a read-out and an
 * online series before each test and starts, leaves and closes the screens. Tests reach a screen
 * as a user would, by tapping a row in LogFilesListActivity and following the started intent with
 * fixture.startNext, or start it directly with an OnlineLogFile under the "ExtraOnlineLogFileInfo"
 * extra. Values are compared as rounded, sorted lists, so order and small formatting differences
 * do not matter. The upload test alone runs an UploadServer and waits on wall-clock time.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.list.RadListView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.cytelin.com.bluedanble.bluetooth.BlueDANDeviceResultParser;
import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.bluetooth.Frames;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.datatypes.LiveLoggingValue;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.logger.ClimaLogger;
import app.cytelin.com.bluedanble.logger.SonaLogger;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.standin.UploadServer;

/**
 * The stored-measurement jobs, each from its screen, against the real service and database: list,
 * delete one (long press, delete button), delete all, open as chart and as text, e-mail the CSV
 * and upload to the stand-in upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFileScreensTest {

    /**
     * Made fresh for each test after the measurements are stored, and closed in tearDown.
     */
    private ScreenFixture fixture;

    @Before
    public void setUp() {
        // The measurements go into the database before the fixture or any screen exists, so the
        // list finds them on its first start.
        ScreenFixture.storeMeasurements();
        fixture = new ScreenFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private LogFilesListActivity openList() {
        return fixture.start(LogFilesListActivity.class, new Intent());
    }

    private static RadListView list(Activity activity) {
        return (RadListView) activity.findViewById(R.id.activity_log_file_list_view);
    }

    /** The row of the list that shows the file of source type source. */
    private static View row(Activity activity, SourceType source) {
        RadListView listView = list(activity);
        // The row is found by the label its modus view shows for the source type, not by position,
        // so the tests do not depend on the list's order.
        String text = activity.getString(source == SourceType.DEVICE ? R.string.logfile_source_type_device : R.string.logfile_source_type_online);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            TextView modus = (TextView) row.findViewById(R.id.activity_log_files_list_item_modus);
            if (modus != null && text.contentEquals(modus.getText())) {
                return row;
            }
        }
        // Fails the test when no row shows the label, which is how a bare row(...) call asserts
        // that the row is there.
        throw new AssertionError("no row for " + source);
    }

    private static void touch(View listView, View row, boolean longPress) {
        // Same centre touch as DeviceJobsTest's tap, except that a long press holds ACTION_DOWN on
        // the main looper for the long-press timeout plus 100 ms.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        }
        long up = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        ScreenFixture.idle();
    }

    private static void confirm() {
        // Clicks the positive button of the newest dialog, failing if that dialog is not showing,
        // then lets the handlers run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenFixture.idle();
    }

    /** Opens the measurement of source type source from the list, as a tap does. */
    private Activity openMeasurement(SourceType source) {
        // Opens a new list screen first, for tests that need no list of their own.
        return openMeasurement(openList(), source);
    }

    private Activity openMeasurement(LogFilesListActivity listActivity, SourceType source) {
        touch(list(listActivity), row(listActivity, source), false);
        // peek leaves the started intent queued for fixture.startNext while its OnlineLogFile
        // extra is checked against the tapped source type.
        Intent started = shadowOf(listActivity).peekNextStartedActivity();
        assertEquals(source, ((OnlineLogFile) started.getParcelableExtra("ExtraOnlineLogFileInfo")).getSourceType());
        return fixture.startNext(listActivity);
    }

    @Test
    public void listsTheReadOutAndTheOnlineSeries() {
        LogFilesListActivity activity = openList();
        // Exactly the two stored measurements are listed: one read out from a device and one
        // online series.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        TextView name = (TextView) row(activity, SourceType.DEVICE).findViewById(R.id.activity_log_files_list_messreihenname);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Keller 1"));
        row(activity, SourceType.ONLINE);

        // a tap opens the measurement's screen, which shows it
        Activity management = openMeasurement(activity, SourceType.DEVICE);
        assertEquals(LogFileManagementActivity.class, management.getClass());
        // The management screen shows how many values the read-out holds, one for each
        // READOUT_VALUES entry.
        assertEquals(String.valueOf(ScreenFixture.READOUT_VALUES.length),
                ((TextView) management.findViewById(R.id.activity_log_files_list_count_of_items)).getText().toString());
    }

    @Test
    public void deletesOneByLongPressAndOneByItsDeleteButton() {
        LogFilesListActivity activity = openList();

        // A long press asks for confirmation and then deletes the read-out, leaving only the
        // online row.
        touch(list(activity), row(activity, SourceType.DEVICE), true);
        confirm();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        row(activity, SourceType.ONLINE);

        // the delete button lies under the item, in the right part of the row's swipe content
        ViewGroup swipeContent = (ViewGroup) ((ViewGroup) row(activity, SourceType.ONLINE)).getChildAt(0);
        ((ViewGroup) swipeContent.getChildAt(1)).getChildAt(0).performClick();
        // The delete button also asks for confirmation, and afterwards the list is empty.
        confirm();
        assertEquals(0, list(activity).getAdapter().getItemCount());

        // the database holds neither any more
        fixture.leave(activity);
        // A newly opened list reads from the database, so its empty adapter shows that both
        // deletes reached storage.
        assertEquals(0, list(openList()).getAdapter().getItemCount());
    }

    @Test
    public void deletesAllFromTheMenu() {
        LogFilesListActivity activity = openList();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.logfile_list_view_toolbar);
        // performIdentifierAction returns true when the menu ran the item; delete all needs no
        // confirmation, as the list is empty after a plain idle.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete_archive, 0));
        ScreenFixture.idle();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        fixture.leave(activity);
        assertEquals(0, list(openList()).getAdapter().getItemCount());
    }

    @Test
    public void showsAMeasurementAsChartAndAsText() {
        Activity management = openMeasurement(SourceType.DEVICE);

        management.findViewById(R.id.logfile_management_button_show_graph).performClick();
        Activity chart = fixture.startNext(management);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RadCartesianChartView chartView = (RadCartesianChartView) chart.findViewById(R.id.show_graph_log_chart_view);
        // The read-out charts as a single series whose points, read as LiveLoggingValue results,
        // hold the same values as READOUT_VALUES after rounding and sorting.
        assertEquals(1, chartView.getSeries().size());
        List<Double> charted = new ArrayList<Double>();
        for (Object point : chartView.getSeries().get(0).getData()) {
            charted.add(((LiveLoggingValue) point).getResult());
        }
        assertEquals(sorted(ScreenFixture.READOUT_VALUES), sorted(charted));

        fixture.leave(chart);
        management.findViewById(R.id.logfile_management_button_show_text).performClick();
        // The text screen is started from the management screen after the chart has been left.
        Activity text = fixture.startNext(management);
        String shown = ((TextView) text.findViewById(R.id.show_text_log_activity_log)).getText().toString();
        // The text shows each value with two decimals, so -0.5 appears as -0.50 and 5 as 5.00.
        for (String value : new String[]{"21.40", "21.50", "-0.50", "5.00"}) {
            assertTrue(shown, shown.contains(value));
        }
    }

    @Test
    public void theTextKeepsOutOfTheSavedStateAndShowsAgainAfterARotation() {
        Activity management = openMeasurement(SourceType.ONLINE);
        management.findViewById(R.id.logfile_management_button_show_text).performClick();
        Intent next = shadowOf(management).getNextStartedActivity();
        fixture.leave(management);
        // The text screen is built from the captured intent so the test holds its controller and
        // can save its state and recreate it.
        ActivityController<ShowTextLogActivity> text = Robolectric.buildActivity(ShowTextLogActivity.class, next).setup();
        ScreenFixture.idle();
        String shown = ((TextView) text.get().findViewById(R.id.show_text_log_activity_log)).getText().toString();
        assertTrue(shown, shown.contains(" | "));

        // the saved state, which Android passes through a binder, holds no copy of the text
        Bundle saved = new Bundle();
        text.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Any copy of the text would take at least one byte per char, so a parcel smaller than the
        // text's length rules such a copy out.
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < shown.length());
        parcel.recycle();

        // After recreate the screen must show the same text again, even though the saved state did
        // not carry it.
        text.recreate();
        ScreenFixture.idle();
        assertEquals(shown, ((TextView) text.get().findViewById(R.id.show_text_log_activity_log)).getText().toString());
        // This controller is not the fixture's, so the test tears it down itself.
        text.pause().stop().destroy();
    }

    @Test
    public void chartsASonaRecordingOfOneRowInCentimetres() {
        // a SONA logger's recording of a single B7 answer: 2350 mm, 21.5 °C
        Application app = RuntimeEnvironment.getApplication();
        // A BackendModel on the real database stores the recording without any screen: the scanned
        // device registers the SONA logger, then one parsed B7 answer goes into the online series,
        // which is saved under its serial.
        BackendModel model = new BackendModel(new DataBaseAdapter(app), app.getPackageName());
        model.openDbAccess();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:FF:EE:4A:01:F4");
        shadowOf(device).setName("SONA-4A01F4");
        model.answerScannedDevice(new EventScannedDevice(new EsysBluetoothDevice(device, -60, new byte[62], app.getPackageName())));
        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
        byte[] b7 = "$MW0;+2350\tmm;+021.5\t\u00b0C\n".getBytes(StandardCharsets.ISO_8859_1);
        // Overwrites the byte of the ° sign, three from the end, with 0xF8 before the answer is
        // parsed.
        b7[b7.length - 3] = (byte) 0xF8;
        model.addNewEntriesToDB(new OnlineRawValue("C0:FF:EE:4A:01:F4", "4A01F4", new DateTime(2025, 3, 9, 10, 0).getMillis(), b7,
                model.getOnlineMessreihenName()), BlueDANDeviceResultParser.parseB7(new SonaLogger(), b7).parsedValues());
        model.saveOnlineMessreihe("4A01F4");
        OnlineLogFile sona = null;
        // The saved series is found by serial; if several files matched, the last one would be
        // kept.
        for (OnlineLogFile file : model.getOnlineLogFileInfos()) {
            if (file.getSerialNumber().equals("4A01F4")) {
                sona = file;
            }
        }
        model.cleanUp();

        // The model is cleaned up first, then the chart screen opens directly on the found
        // OnlineLogFile.
        Activity chart = fixture.start(ShowGraphActivity.class, new Intent().putExtra("ExtraOnlineLogFileInfo", sona));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RadCartesianChartView chartView = (RadCartesianChartView) chart.findViewById(R.id.show_graph_log_chart_view);
        // The row yields two series, and each point of the first must be 235.0 within 1e-9, the
        // 2350 mm divided by 10.
        assertEquals(2, chartView.getSeries().size());
        List<Double> charted = new ArrayList<Double>();
        for (Object point : chartView.getSeries().get(0).getData()) {
            charted.add(((LiveLoggingValue) point).getResult());
        }
        assertFalse(charted.isEmpty());
        for (double value : charted) {
            assertEquals(charted.toString(), 235.0, value, 1e-9);
        }
    }

    @Test
    public void emailsTheCsvOfAMeasurement() throws Exception {
        // A fixed address in the settings becomes the only EXTRA_EMAIL recipient.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS, "lab@example.org").commit();
        Activity management = openMeasurement(SourceType.DEVICE);

        Intent email = sendEmail(management);
        assertArrayEquals(new String[]{"lab@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        String csv = attachment(email);
        List<Double> values = new ArrayList<Double>();
        for (String line : csv.split("\n")) {
            String[] cells = line.trim().split(",");
            // data lines: ISO-8601 time, then the value
            if (cells.length == 2 && cells[0].matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
                values.add(Double.parseDouble(cells[1]));
            }
        }
        // Order is ignored, because both sides are rounded to hundredths and sorted before the
        // comparison.
        assertEquals(csv, sorted(ScreenFixture.READOUT_VALUES), sorted(values));
        // the header names the smallest and the largest of them
        assertTrue(csv, csv.contains("Minimum Temperatur: -0.5\n"));
        assertTrue(csv, csv.contains("Maximum Temperatur: 21.5\n"));
    }

    @Test
    public void emailsATwoChannelReadOutWhoseLastSampleHasOneValue() throws Exception {
        // the CLIMA dump, read while the logger had stored the moisture 45.4 of its second sample
        // but not yet its temperature
        String dump = Frames.AF_CLIMA_DUMP.replace("00 D7 01 C6 40 05 FF FF  00 58  84 A7", "00 D7 01 C6 FF FF FF FF  00 58  C3 F0");
        // storeReadOut writes the changed dump as a read-out of a CLIMA logger and returns its
        // OnlineLogFile, which opens the management screen directly, without the list.
        OnlineLogFile file = ScreenFixture.storeReadOut("C0:FF:EE:4A:01:F4", "CLIMA-4A01F4", new ClimaLogger(), dump);
        Activity management = fixture.start(LogFileManagementActivity.class, new Intent().putExtra("ExtraOnlineLogFileInfo", file));

        String csv = attachment(sendEmail(management));
        List<String> rows = new ArrayList<String>();
        for (String line : csv.split("\n")) {
            // Unlike the other e-mail test, lines are not trimmed and cells are not counted, so a
            // row with one value is kept; the text after the first comma drops the time.
            if (line.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
                rows.add(line.substring(line.indexOf(',') + 1));
            }
        }
        // The first sample keeps both moisture and temperature, and the second has only its
        // moisture 45.4, with no empty cell after it.
        assertEquals(csv, Arrays.asList("45.3,21.5", "45.4"), rows);
    }

    /** Taps the e-mail button; returns the e-mail the screen hands to the chooser. */
    private static Intent sendEmail(Activity management) {
        // The screen wraps an ACTION_SEND intent in an ACTION_CHOOSER, with the inner intent under
        // EXTRA_INTENT.
        management.findViewById(R.id.logfile_management_button_send_email).performClick();
        ScreenFixture.idle();
        Intent chooser = shadowOf(management).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }

    private static String attachment(Intent email) throws Exception {
        // The CSV comes as an EXTRA_STREAM Uri whose path is a .csv file the test reads directly,
        // as UTF-8.
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.getPath(), attachment.getPath().endsWith(".csv"));
        return new String(Files.readAllBytes(Paths.get(attachment.getPath())), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsAMeasurementInChunksOf100() throws Exception {
        // try-with-resources shuts the server down even when an assertion fails.
        try (UploadServer server = new UploadServer()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("settings_key_upload_url", server.url()).commit();
            Activity management = openMeasurement(SourceType.ONLINE);

            management.findViewById(R.id.logfile_management_button_upload).performClick();
            ScreenFixture.idle();
            // The toast only confirms that the upload was scheduled; the requests arrive later.
            assertEquals(management.getString(R.string.logfile_management_upload_scheduled), ShadowToast.getTextOfLatestToast());

            // Volley hands its answers to the main thread and only then sends the next request
            // to the same address, so the main looper runs while the chunks come in.
            long end = System.currentTimeMillis() + 30000;
            // Polls until three bodies have arrived or 30 s of wall-clock time have passed; the
            // assertEquals below fails if fewer came.
            while (server.bodies().size() < 3 && System.currentTimeMillis() < end) {
                ScreenFixture.idle();
                Thread.sleep(20);
            }
            List<String> bodies = server.bodies();
            assertEquals(3, bodies.size());
            List<Integer> chunkSizes = new ArrayList<Integer>();
            List<Double> uploaded = new ArrayList<Double>();
            for (String body : bodies) {
                // Each body is a JSON object with a Records array, and the first entry of each
                // record's Measurements array is the uploaded value.
                JSONArray records = new JSONObject(body).getJSONArray("Records");
                chunkSizes.add(records.length());
                for (int i = 0; i < records.length(); i++) {
                    uploaded.add(records.getJSONObject(i).getJSONArray("Measurements").getDouble(0));
                }
            }
            Collections.sort(chunkSizes);
            // Sorted so the order of arrival does not matter; 100 + 100 + 50 makes 250 records,
            // and since the uploaded values must equal the stored ones below, ONLINE_COUNT is 250.
            assertEquals(Arrays.asList(50, 100, 100), chunkSizes);
            List<Double> stored = new ArrayList<Double>();
            for (int i = 0; i < ScreenFixture.ONLINE_COUNT; i++) {
                stored.add(ScreenFixture.onlineValue(i));
            }
            assertEquals(sorted(stored), sorted(uploaded));
            for (String contentType : server.contentTypes()) {
                // Every request must declare JSON in UTF-8.
                assertEquals("application/json; charset=utf-8", contentType);
            }
        }
    }

    /**
     * Boxes the array and hands it to the list version, so both sides get the same rounding.
     */
    private static List<Double> sorted(double[] values) {
        List<Double> list = new ArrayList<Double>();
        for (double value : values) {
            list.add(value);
        }
        return sorted(list);
    }

    private static List<Double> sorted(List<Double> values) {
        List<Double> list = new ArrayList<Double>();
        for (double value : values) {
            // Rounds to hundredths so tiny differences from parsing or storage do not break
            // equality: 21.499999 times 100 is 2149.9999, which rounds to 2150 and gives 21.5.
            list.add(Math.round(value * 100) / 100.0);
        }
        Collections.sort(list);
        return list;
    }
}
