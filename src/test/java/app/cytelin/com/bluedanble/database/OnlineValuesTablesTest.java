/*
 * Runs the online value tables against the app's SQLite database under Robolectric. Each test
 * opens one DataBaseAdapter, builds the raw-value table and the value table on it, and closes it
 * afterwards. The store helper adds a raw row first and then a TEMP value that points at that
 * row's id, so each value belongs to one raw row of series "Keller". Tests then read values back
 * per raw row, or min and max per series through an OnlineLogFile that names the serial, the
 * series and the logger type.
 */
package app.cytelin.com.bluedanble.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.cytelin.com.bluedanble.datatypes.MessreiheMinMax;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.OnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.logger.TemperaturLogger;

/**
 * The online value tables against the app's SQLite database, opened through DataBaseAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineValuesTablesTest {

    private DataBaseAdapter adapter;
    private OnlineValuesRawTable rawTable;
    private OnlineValuesTable valuesTable;

    @Before
    public void setUp() {
        // Both tables are built on this one opened adapter, so they see the same database.
        adapter = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        rawTable = new OnlineValuesRawTable(adapter);
        valuesTable = new OnlineValuesTable(adapter);
    }

    @After
    public void tearDown() {
        // Only the shared field adapter is closed here; an adapter that a test makes itself must
        // be closed by that test.
        adapter.close();
    }

    @Test
    public void aFreshAdapterIsOpenedOnFirstAccess() {
        DataBaseAdapter fresh = new DataBaseAdapter(RuntimeEnvironment.getApplication());
        // The fresh adapter was never opened, yet getDbAccess is expected to report access and
        // leave it open.
        assertTrue(DataBaseAdapter.getDbAccess(fresh));
        assertTrue(fresh.isOpen());
        fresh.close();
    }

    /** Stores one B7 answer of a TEMP logger in series "Keller" and its value; returns the raw row. */
    private long store(int second, double value) {
        // Timestamps are one second apart per step of second, so store(0, …) and store(1, …) give
        // two raw rows of the same serial and series. The raw payload is empty.
        long rawId = rawTable.addEntry(new OnlineRawValue("C0:FF:EE:4A:01:F3", "4A01F3",
                1741428000000L + second * 1000L, new byte[0], "Keller"));
        // The value row links to its raw row through rawId, the id the raw table returned.
        valuesTable.addEntry(new OnlineValue(rawId, value, SensorType.TEMP));
        return rawId;
    }

    @Test
    public void valuesOfASensorTypeAreThoseOfTheGivenRawValue() {
        store(0, 21.4);
        long second = store(1, 21.5);
        // The raw row id is narrowed to int for the query; only 21.5 may come back, not the 21.4
        // of the first row.
        ArrayList<OnlineValue> values = valuesTable.getValueOfSensorType((int) second, SensorType.TEMP);
        assertEquals(1, values.size());
        assertEquals(21.5, values.get(0).getValue(), 0);
    }

    @Test
    public void minAndMaxOfASeriesCompareTheValuesAsNumbers() {
        // Compared as text, "5.0" would be the maximum and "-0.5" the minimum; compared as
        // numbers, the maximum is 21.5, which the test expects.
        double[] values = {21.4, 21.5, -0.5, 5.0};
        for (int i = 0; i < values.length; i++) {
            store(i, values[i]);
        }
        // The series is found by serial, series name and logger type, matching what store wrote.
        OnlineLogFile file = new OnlineLogFile("4A01F3");
        file.setMessReihenName("Keller");
        file.setLoggerType(new TemperaturLogger());
        MessreiheMinMax minMax = rawTable.getMinMaxValues(file);
        assertEquals("-0.5", minMax.getMin(SensorType.TEMP));
        assertEquals("21.5", minMax.getMax(SensorType.TEMP));
    }
}
