/*
 * Inflates each screen layout with a context that carries the app theme and checks the class of
 * its root. Each layout's view looks up its children while it inflates, so a wrong id or type
 * fails the inflate itself. A second test reads the minimum and maximum of each number picker as
 * set in the layouts.
 */
package app.cytelin.com.bluedanble.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cytelin.com.bluedanble.R;

/**
 * Every screen's layout inflates into its view class without a missing view: each view looks up
 * its children in onFinishInflate and dereferences them, so a missing id or wrong type throws.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /**
     * The layouts are inflated with the app theme, so the attributes they take from that theme can
     * be resolved.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyScreenInflatesIntoItsViewClass() {
        // Each row pairs a layout resource with the class its root must be; the alias dialog has
        // no view class of its own and is expected to be a plain TableLayout.
        Object[][] screens = {
                {R.layout.activity_main, MainView.class},
                {R.layout.activity_ble_device_list, BLEDeviceListView.class},
                {R.layout.activity_choose_work_screen, ChooseWorkScreenView.class},
                {R.layout.activity_data_logger_controller, DataLoggerControllerView.class},
                {R.layout.activity_online_logging, OnlineLoggingView.class},
                {R.layout.activity_sonalogger_view, SonaLoggerView.class},
                {R.layout.activity_log_files_list, LogFilesListView.class},
                {R.layout.activity_log_file_management, LogFileManagementView.class},
                {R.layout.activity_show_graph, ShowGraphView.class},
                {R.layout.activity_show_text_log, ShowTextLogView.class},
                {R.layout.dialog_change_alias_name, TableLayout.class},
        };
        for (Object[] screen : screens) {
            // With no parent, the root that comes back is the layout's own root element.
            View view = View.inflate(context, (Integer) screen[0], null);
            // On failure, the message names the class that was inflated.
            assertTrue(view.getClass().getSimpleName(), ((Class<?>) screen[1]).isInstance(view));
        }
    }

    @Test
    public void numberPickersGetTheirRangeFromTheLayout() {
        View logger = View.inflate(context, R.layout.activity_data_logger_controller, null);
        View bucket = View.inflate(context, R.layout.dialog_change_max_bucket_height, null);
        // Each row gives the inflated root, the picker id and the expected maximum; the minimum is
        // 0 for all, so the hour picker covers 0 to 23 and each bucket-height digit 0 to 9, with
        // hundreds capped at 5.
        Object[][] pickers = {
                {logger, R.id.data_logger_controller_messperiode_hour_picker, 23},
                {logger, R.id.data_logger_controller_messperiode_minutes_picker, 59},
                {logger, R.id.data_logger_controller_messperiode_seconds_picker, 59},
                {bucket, R.id.dialog_change_bucket_height_hundreds, 5},
                {bucket, R.id.dialog_change_bucket_height_tens, 9},
                {bucket, R.id.dialog_change_bucket_height_singles, 9},
        };
        for (Object[] picker : pickers) {
            // A wrong id gives null and a view of another type fails the cast, so either one fails
            // the test.
            EsysNumberPicker numberPicker = (EsysNumberPicker) ((View) picker[0]).findViewById((Integer) picker[1]);
            assertEquals(0, numberPicker.getMinValue());
            // The expected value is a boxed Integer, and getMaxValue is boxed too, so the two are
            // compared as Integers.
            assertEquals(picker[2], numberPicker.getMaxValue());
        }
    }
}
