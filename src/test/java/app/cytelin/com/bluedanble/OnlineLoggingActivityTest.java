/*
 * Drives OnlineLoggingActivity against a logger connected by ConnectedLoggerFixture, for every
 * family in FAMILIES or for chosen ones. The screen is reached by clicking the chooser's online
 * button and taking the next screen from the fixture. Each test then sets the logger's readings,
 * lets time pass with StandInSetup.idle, and reads back chart series, value labels, legend
 * visibility, the start/stop label and stored log files. setUp ties Joda's clock to SystemClock
 * uptime plus clockJump, so app timestamps move as the looper runs and can be aged by minutes in
 * one step. tearDown restores the system clock and closes a fixture left open by a failing test.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.list.RadListView;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.cytelin.com.bluedanble.datatypes.LiveLoggingValue;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * The online-logging screen with a stand-in logger of each family, reached as a user reaches it:
 * device list, connect, work-screen chooser (which starts the live values), its online button.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineLoggingActivityTest {

    /**
     * The phone's clock as the app reads it (Joda, which stamps the live values) runs with the
     * main looper; clockJump moves it on at once.
     */
    private long clockJump;

    /**
     * Holds the current fixture so tearDown can close it after a failure. Loops set it back to
     * null after each normal close, so it is never closed twice.
     */
    private ConnectedLoggerFixture fixture;

    @Before
    public void setUp() {
        // Captured once per test, so every reading of the clock shares this base. JUnit makes a
        // new instance for each test, so clockJump starts at 0.
        final long start = System.currentTimeMillis();
        DateTimeUtils.setCurrentMillisProvider(new DateTimeUtils.MillisProvider() {
            @Override
            public long getMillis() {
                // Evaluated on every call, so a change to clockJump takes effect at once. For
                // example, adding 360000 ms makes every later timestamp six minutes later without
                // running the looper.
                return start + SystemClock.uptimeMillis() + clockJump;
            }
        });
    }

    @After
    public void tearDown() {
        // Null when a test made no fixture, as withoutADeviceTheScreenCloses does, or when a loop
        // already closed it.
        if (fixture != null) {
            fixture.close();
        }
        // Without this, the fixed provider would keep feeding later test classes the looper-based
        // time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Other readings than the fixture's, to tell the values apart. */
    private static double[] otherReadings(String type) {
        // One entry per channel, matching the fixture's readings. Channel 1, where present, is the
        // temperature that label() gives °C.
        switch (type) {
            case "CLIMA":
                return new double[]{50.1, 19.5};
            case "SONA":
                return new double[]{1800, 19.5};
            case "AXL":
                return new double[]{2.4, 19.5};
            case "VOLT":
                return new double[]{2.5};
            default:
                return new double[]{19.75};
        }
    }

    private static double[] oldReadings(String type) {
        // The clone keeps the fixture's own array untouched. Adding 3 to every channel gives old
        // values that differ from the recent ones; a reading of 20.0, for instance, becomes 23.0.
        double[] readings = ConnectedLoggerFixture.readings(type).clone();
        for (int i = 0; i < readings.length; i++) {
            readings[i] += 3;
        }
        return readings;
    }

    /** What the chart and the first label show for a reading: a SONA distance in cm. */
    private static double shown(String type, int channel, double reading) {
        // For example, the SONA reading 1800 from otherReadings is shown as 180.0.
        return type.equals("SONA") && channel == 0 ? reading / 10 : reading;
    }

    private ActivityController<? extends Activity> openOnlineScreen(ActivityController<? extends Activity> chooser) {
        chooser.get().findViewById(R.id.choose_work_screen_button_online).performClick();
        // The controller returned by the fixture is used as the online screen.
        return fixture.next(chooser);
    }

    /**
     * Returns one set per chart series, in chart order. Every point must be a LiveLoggingValue, or
     * the cast throws.
     */
    private static List<Set<Double>> chartedValues(Activity screen) {
        RadCartesianChartView chart = (RadCartesianChartView) screen.findViewById(R.id.live_logging_chart_view);
        List<Set<Double>> series = new ArrayList<>();
        for (CartesianSeries s : chart.getSeries()) {
            Set<Double> values = new HashSet<>();
            for (Object point : s.getData()) {
                // Rounding to three decimals lets a computed value such as 179.99999999 match the
                // expected 180.0. The set ignores duplicates and order.
                values.add(Math.round(((LiveLoggingValue) point).getResult() * 1000) / 1000.0);
            }
            series.add(values);
        }
        return series;
    }

    private static Set<String> labels(Activity screen) {
        // Only visible labels count, so a single-channel logger's hidden second label is left out.
        // A set is used, so the label order is not checked.
        Set<String> labels = new HashSet<>();
        for (int id : new int[]{R.id.live_logging_view_value_sensor_1, R.id.live_logging_view_value_sensor_2}) {
            TextView label = (TextView) screen.findViewById(id);
            if (label.getVisibility() == View.VISIBLE) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** The text of a value label: the shown value and the unit of its sensor. */
    private static String label(String type, int channel, double reading) {
        String unit;
        // Channel 1 is always °C. Channel 0 takes its unit from the type, and any other type, such
        // as TEMP, also gets °C.
        if (channel == 1) {
            unit = "\u00b0C";
        } else if (type.equals("CLIMA")) {
            unit = "%";
        } else if (type.equals("SONA")) {
            unit = "cm";
        } else if (type.equals("AXL")) {
            unit = "g";
        } else if (type.equals("VOLT")) {
            unit = "";
        } else {
            unit = "\u00b0C";
        }
        // Double concatenation formats the value, so SONA 1800 on channel 0 gives "180.0 cm", and
        // VOLT 2.5 gives "2.5 " with a trailing space.
        return shown(type, channel, reading) + " " + unit;
    }

    /** Whether one of the chart's series holds each of values (of one sensor) and none of absent. */
    private static boolean charted(List<Set<Double>> series, double[] values, double absent) {
        for (Set<Double> s : series) {
            // Each series is checked on its own, so it does not matter which chart series a
            // channel lands in. With an empty values array, any series lacking absent matches.
            boolean all = !s.contains(absent);
            for (double value : values) {
                all &= s.contains(value);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheLastFiveMinutesThenEachNewValue() {
        for (String type : ConnectedLoggerFixture.FAMILIES) {
            fixture = new ConnectedLoggerFixture(type, "0");
            ActivityController<? extends Activity> chooser = fixture.connect();
            // the chooser has started the live values: old ones, then six minutes later recent ones
            double[] old = oldReadings(type);
            fixture.logger.setReadings(old);
            StandInSetup.idle(3000);
            double[] recent = ConnectedLoggerFixture.readings(type);
            fixture.logger.setReadings(recent);
            StandInSetup.idle(100);
            clockJump += 6 * 60 * 1000;
            // The frame count is taken after the jump, so only the following 4000 ms window is
            // counted.
            int from = fixture.framesSoFar();
            StandInSetup.idle(4000);
            // one B7 a second, every 2 s for SONA
            assertEquals(Collections.nCopies(type.equals("SONA") ? 2 : 4, "B7"), fixture.commandsSince(from));

            double[] next = otherReadings(type);
            // The next readings are set before the screen opens, so the values arriving after
            // opening are told apart from the history.
            fixture.logger.setReadings(next);
            Activity screen = openOnlineScreen(chooser).get();
            List<Set<Double>> history = chartedValues(screen);
            // The history must have one series per channel and, per channel, contain the recent
            // value but not the old one.
            assertEquals(type + " " + history, recent.length, history.size());
            for (int channel = 0; channel < recent.length; channel++) {
                assertTrue(type + " " + history, charted(history, new double[]{shown(type, channel, recent[channel])},
                        shown(type, channel, old[channel])));
            }

            // each new value goes into the chart and into the value labels
            StandInSetup.idle(3000);
            List<Set<Double>> live = chartedValues(screen);
            Set<String> expectedLabels = new HashSet<>();
            for (int channel = 0; channel < next.length; channel++) {
                assertTrue(type + " " + live, charted(live, new double[]{shown(type, channel, recent[channel]),
                        shown(type, channel, next[channel])}, shown(type, channel, old[channel])));
                expectedLabels.add(label(type, channel, next[channel]));
            }
            // The visible labels must show only the latest reading of each channel.
            assertEquals(type, expectedLabels, labels(screen));

            // Each family gets a fresh fixture. Nulling it keeps tearDown from closing this one
            // again.
            fixture.close();
            fixture = null;
        }
    }

    @Test
    public void hidesAndShowsASeries() {
        // CLIMA has two channels and TEMP has one, which covers both legend cases.
        for (String type : new String[]{"CLIMA", "TEMP"}) {
            fixture = new ConnectedLoggerFixture(type, "0");
            Activity screen = openOnlineScreen(fixture.connect()).get();
            StandInSetup.idle(2000);
            View legend1 = screen.findViewById(R.id.live_logging_legendview_layout_item_1);
            View legend2 = screen.findViewById(R.id.live_logging_legendview_layout_item_2);
            // A single-channel logger's second legend is INVISIBLE, not GONE, so it keeps its
            // place in the layout.
            assertEquals(type.equals("CLIMA") ? View.VISIBLE : View.INVISIBLE, legend2.getVisibility());

            legend1.performClick();
            if (type.equals("TEMP")) {
                // a single series always stays visible
                assertEquals("[true]", visibility(screen));
            } else {
                assertEquals("[false, true]", visibility(screen));
                // Hiding a series also hides its value label.
                assertEquals(View.INVISIBLE, screen.findViewById(R.id.live_logging_view_value_sensor_1).getVisibility());
                // hiding the other one too brings the first back: one always stays visible
                legend2.performClick();
                assertEquals("[true, false]", visibility(screen));
                assertEquals(View.VISIBLE, screen.findViewById(R.id.live_logging_view_value_sensor_1).getVisibility());
                assertEquals(View.INVISIBLE, screen.findViewById(R.id.live_logging_view_value_sensor_2).getVisibility());
                legend2.performClick();
                assertEquals("[true, true]", visibility(screen));
                assertEquals(View.VISIBLE, screen.findViewById(R.id.live_logging_view_value_sensor_2).getVisibility());
            }
            // new values keep coming into the chart
            int before = chartedPoints(screen);
            StandInSetup.idle(2000);
            // The check passes if any series gained points during the 2000 ms.
            assertTrue(chartedPoints(screen) > before);

            fixture.close();
            fixture = null;
        }
    }

    @Test
    public void recordsAndSavesAMeasurementUnderItsOwnName() {
        fixture = new ConnectedLoggerFixture("CLIMA", "0");
        ActivityController<? extends Activity> online = openOnlineScreen(fixture.connect());
        Activity screen = online.get();
        TextView startStop = (TextView) screen.findViewById(R.id.live_logging_view_textview_start_stop);
        // The button starts out labelled start, before any recording.
        assertEquals(screen.getString(R.string.live_logging_view_start_button_label), startStop.getText().toString());
        StandInSetup.idle(1500);

        // record while the logger reads 55.5 %rF and 23.4 °C, in the middle of the B7 intervals
        fixture.logger.setReadings(55.5, 23.4);
        StandInSetup.idle(500);
        screen.findViewById(R.id.live_logging_view_layout_start_stop).performClick();
        // The 20 ms let the click take effect before the label is checked.
        StandInSetup.idle(20);
        assertEquals(screen.getString(R.string.live_logging_view_stop_button_label), startStop.getText().toString());
        int from = fixture.framesSoFar();
        StandInSetup.idle(5000);
        // Counts the commands sent during the 5000 ms of recording. At one B7 a second, at least 4
        // are expected, allowing for where the window's edges fall.
        int recorded = fixture.commandsSince(from).size();
        assertTrue(recorded >= 4);
        screen.findViewById(R.id.live_logging_view_layout_start_stop).performClick();
        StandInSetup.idle(20);
        assertEquals(screen.getString(R.string.live_logging_view_start_button_label), startStop.getText().toString());
        // New readings after stop make any value recorded after stopping show up as 45.3 / 21.5
        // and fail the line check below.
        fixture.logger.setReadings(45.3, 21.5);
        // The 3000 ms give the stopped recording time to be saved before the list is opened.
        StandInSetup.idle(3000);

        // the log-file list shows the recording, saved under the logger's serial and its start
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.live_logging_top_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_show_logfiles, 0);
        ActivityController<? extends Activity> listScreen = fixture.next(online);
        Activity list = listScreen.get();
        RadListView listView = (RadListView) list.findViewById(R.id.activity_log_file_list_view);
        assertEquals(1, listView.getAdapter().getItemCount());
        View row = listView.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.activity_log_files_list_messreihenname)).getText().toString();
        // The serial is whatever follows the "CLIMA-" prefix of the logger's name.
        String serial = fixture.logger.getName().substring("CLIMA-".length());
        assertTrue(name, name.startsWith(serial + "_"));
        assertEquals(list.getString(R.string.logfile_source_type_online),
                ((TextView) row.findViewById(R.id.activity_log_files_list_item_modus)).getText().toString());

        // with its values: as many as B7 answers came in during the recording, all of them 55.5 / 23.4
        ConnectedLoggerFixture.tap(listView, row);
        ActivityController<? extends Activity> management = fixture.next(listScreen);
        // The management screen's item count must equal the commands counted during the recording.
        assertEquals(String.valueOf(recorded),
                ((TextView) management.get().findViewById(R.id.activity_log_files_list_count_of_items)).getText().toString());
        management.get().findViewById(R.id.logfile_management_button_show_text).performClick();
        Activity text = fixture.next(management).get();
        // The text screen gets 500 ms to fill its view before it is read.
        StandInSetup.idle(500);
        String shown = ((TextView) text.findViewById(R.id.show_text_log_activity_log)).getText().toString();
        int lines = 0;
        for (String line : shown.split("\n")) {
            // Only lines containing " | " are value lines. Each must carry the recorded readings,
            // and their count must equal recorded.
            if (line.contains(" | ")) {
                assertTrue(line, line.endsWith(" | 55.5% | 23.4\u00b0C"));
                lines++;
            }
        }
        assertEquals(shown, recorded, lines);
    }

    @Test
    public void withoutADeviceTheScreenCloses() {
        // Neither intent names a device: the first has no extras, the second only the recording
        // flag, set to false.
        Intent[] starts = {new Intent(), new Intent().putExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), false)};
        for (Intent start : starts) {
            ActivityController<OnlineLoggingActivity> screen = Robolectric.buildActivity(OnlineLoggingActivity.class, start).create();
            // The screen finishes during create. destroy() then ends it before the next intent is
            // tried.
            assertTrue(screen.get().isFinishing());
            screen.destroy();
        }
    }

    @Test
    public void aRecordingGoesOnWhileTheScreenIsAwayAndStopsAfterwards() {
        fixture = new ConnectedLoggerFixture("CLIMA", "0");
        ActivityController<? extends Activity> online = openOnlineScreen(fixture.connect());
        Activity screen = online.get();
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.live_logging_view_progressbar);
        StandInSetup.idle(1500);
        screen.findViewById(R.id.live_logging_view_layout_start_stop).performClick();
        StandInSetup.idle(2000);

        // the home button and back: the progress animation rests meanwhile, then runs again
        online.pause().stop();
        StandInSetup.idle(500);
        // While stopped, the progress bar rests at 0.
        assertEquals(0, progress.getProgress());
        online.restart().resume();
        StandInSetup.idle(2000);
        assertTrue(progress.getProgress() > 0);

        // the stop button stops the recording, which is saved under the logger's serial
        TextView startStop = (TextView) screen.findViewById(R.id.live_logging_view_textview_start_stop);
        // After the screen comes back, the recording is still running, as the stop label shows.
        assertEquals(screen.getString(R.string.live_logging_view_stop_button_label), startStop.getText().toString());
        screen.findViewById(R.id.live_logging_view_layout_start_stop).performClick();
        StandInSetup.idle(500);
        assertEquals(screen.getString(R.string.live_logging_view_start_button_label), startStop.getText().toString());
        String serial = fixture.logger.getName().substring("CLIMA-".length());
        List<String> saved = new ArrayList<>();
        BackendModel db = ConnectedLoggerFixture.database();
        for (OnlineLogFile file : db.getOnlineLogFileInfos()) {
            saved.add(file.getMessReihenName());
        }
        // cleanUp runs before the asserts, so the database access is released even when they fail.
        db.cleanUp();
        // Exactly one online file must be stored, named with the serial and an underscore.
        assertEquals(saved.toString(), 1, saved.size());
        assertTrue(saved.get(0), saved.get(0).startsWith(serial + "_"));
    }

    /**
     * Gives the series visibility as a list string such as "[false, true]". Unlike chartedValues,
     * the order of series matters here.
     */
    private static String visibility(Activity screen) {
        List<Boolean> visible = new ArrayList<>();
        for (CartesianSeries s : ((RadCartesianChartView) screen.findViewById(R.id.live_logging_chart_view)).getSeries()) {
            visible.add(s.isVisible());
        }
        return visible.toString();
    }

    /**
     * Counts the points of all series together, so the total grows if any series gained points.
     */
    private static int chartedPoints(Activity screen) {
        int count = 0;
        for (CartesianSeries s : ((RadCartesianChartView) screen.findViewById(R.id.live_logging_chart_view)).getSeries()) {
            for (Object point : s.getData()) {
                count++;
            }
        }
        return count;
    }
}
