/*
 * Tests how LogFilesListModel orders stored measurements and how OnlineLogFile behaves in a
 * HashSet. The readOut helper builds files of one serial and source DEVICE that differ only in id,
 * name and end date, so only those fields can sway the order or the equality.
 */
package app.cytelin.com.bluedanble.datatypes;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.cytelin.com.bluedanble.models.LogFilesListModel;

/**
 * Sorting and hashing of stored measurements as the log-file list uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineLogFileTest {

    private static OnlineLogFile readOut(long id, String name, DateTime toDate) {
        OnlineLogFile file = new OnlineLogFile("4A01F3");
        file.setId(id);
        file.setMessReihenName(name);
        file.setSource(SourceType.DEVICE);
        file.setToDate(toDate);
        return file;
    }

    @Test
    public void sortsMeasurementsThatEndAtTheSameTime() {
        // read-outs of two runs, each read out several times, so many end at the same moment
        DateTime earlier = new DateTime(2025, 3, 7, 10, 0);
        DateTime later = new DateTime(2025, 3, 8, 10, 0);
        // Of these 34 entries, 16 are 2 and end later and 18 end earlier, so many entries tie on
        // their end date.
        int[] pattern = {1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 2, 1, 2, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 1, 2, 2, 1, 2, 2, 2, 2, 1, 1};
        ArrayList<OnlineLogFile> files = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            files.add(readOut(i + 1, "Keller " + i, pattern[i] == 2 ? later : earlier));
        }
        LogFilesListModel model = new LogFilesListModel();
        model.setOnlineLogFiles(files);

        // the newest first
        for (int i = 0; i < files.size(); i++) {
            // With the newest first, positions 0 to 15 must hold the 16 later entries and 16 to 33
            // the earlier ones.
            assertEquals(String.valueOf(i), i < 16 ? later : earlier, model.getLogFileOnPosition(i).getToDate());
        }
    }

    @Test
    public void equalReadOutsAreOneInAHashSet() {
        DateTime end = new DateTime(2025, 3, 7, 10, 0);
        Set<OnlineLogFile> files = new HashSet<>();
        // The two files share id 7 and the end date but not the name; the set must keep just one,
        // so name must not decide equality here.
        files.add(readOut(7, "Keller 1_07.03.25", end));
        files.add(readOut(7, "Keller 1", end));
        assertEquals(1, files.size());
    }
}
