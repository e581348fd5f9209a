package app.cytelin.com.bluedanble.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

/**
 * The chart data of a stored measurement, which the chart screen clears when it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowGraphModelTest {

    /** rows of a CLIMA logger: moisture and temperature, one row a minute */
    private static ArrayList<TimedOnlineValue> rows(int count, long start) {
        ArrayList<TimedOnlineValue> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Both values of a row share one timestamp: 3 rows from 0 give 6 values at 0, 60000
            // and 120000 ms.
            values.add(new TimedOnlineValue(45.3, SensorType.MOISTURE, start + i * 60000L));
            values.add(new TimedOnlineValue(21.5, SensorType.TEMP, start + i * 60000L));
        }
        return values;
    }

    @Test
    public void takesTheNextBatchAfterTheDataWasCleared() throws InterruptedException {
        final ShowGraphModel model = new ShowGraphModel();
        model.addTimedOnlineValues(rows(3, 0L), 100);
        model.bindAndGetLineSeriesForTelerikChart(RuntimeEnvironment.getApplication().getResources());
        model.clearSeriesData();

        // on a thread of its own, so that a batch that never ends fails this test only
        Thread nextBatch = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at 180000 ms, one minute after the last cleared row at 120000 ms.
                model.addTimedOnlineValues(rows(2, 180000L), 100);
            }
        });
        // A daemon thread that is still stuck does not keep the JVM from exiting after the test.
        nextBatch.setDaemon(true);
        nextBatch.start();
        nextBatch.join(10000);
        assertFalse("the batch never ends", nextBatch.isAlive());
        // 2 is the number of rows in the new batch, not its four values, and nothing is left of
        // the cleared rows.
        assertEquals(2, model.getCount());
    }
}
