/*
 * Drives the work screen chooser through a ConnectedLoggerFixture, which provides a logger of each
 * family, connects it from the device list and records the frames the logger receives. Each test
 * gets its connection from connect, which closes any earlier fixture, and tearDown closes the last
 * one. The helpers read a TextView, name the next started activity, or click a dialog button and
 * then idle the looper. Assertions therefore see the effects of queued BLE work.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * The work screen chooser's jobs with stand-in loggers, reached as a user does: device list,
 * connect. It prepares the logger and starts the live values, opens the three screens by button
 * or by the shortcut setting, asks to save a running recording, and disconnects on back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseWorkScreenActivityTest {

    /**
     * The current test's fixture, kept in a field so that tearDown can close it even after an
     * assertion fails.
     */
    private ConnectedLoggerFixture fixture;

    @After
    public void tearDown() {
        if (fixture != null) {
            fixture.close();
        }
    }

    /**
     * type is the logger family and shortcut the value of the work-screen shortcut setting. The
     * returned controller holds whatever screen the connect ends on: the chooser for "0", the Sona
     * screen for "3".
     */
    private ActivityController<? extends Activity> connect(String type, String shortcut) {
        // Closing the previous fixture first lets one test connect several loggers in turn.
        if (fixture != null) {
            fixture.close();
        }
        fixture = new ConnectedLoggerFixture(type, shortcut);
        return fixture.connect();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity also takes the intent off the queue, so each call sees the next
     * start, not the same one again.
     */
    private static Class<?> startedNext(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Fails unless the latest dialog is showing, then clicks the button and idles so that the
     * click's work can run.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        StandInSetup.idle(10);
    }

    @Test
    public void preparesTheLoggerAndStartsLiveValues() {
        // Each round connects a fresh logger, because connect closes the fixture of the previous
        // family.
        for (String type : ConnectedLoggerFixture.FAMILIES) {
            ActivityController<? extends Activity> chooser = connect(type, "0");
            assertEquals(type, ChooseWorkScreenActivity.class, chooser.get().getClass());
            // The serial is the part of the advertised name after the family and its dash.
            String serial = fixture.logger.getName().substring(type.length() + 1);
            assertEquals(type, serial, text(chooser.get(), R.id.choose_work_screen_text_serialnumber));

            // VOLT: the calibration (read once, then stored), SONA: the bucket height; then B7
            List<String> expected = type.equals("VOLT") ? Arrays.asList("AD@30")
                    : type.equals("SONA") ? Arrays.asList("AD@20") : Collections.<String>emptyList();
            // Counting from frame 0 and leaving out B7 shows which setup reads happened at all.
            assertEquals(type, expected, fixture.commandsWithoutB7Since(0));
            // Counting from here checks that B7 polls keep coming while the looper idles, not only
            // the first one. SONA must reach at least 2 and the other families at least 4.
            int before = fixture.framesSoFar();
            StandInSetup.idle(4000);
            int polls = Collections.frequency(fixture.commandsSince(before), "B7");
            assertTrue(type + " " + polls, polls >= (type.equals("SONA") ? 2 : 4));

            // the live values are stored for the online screen
            BackendModel db = ConnectedLoggerFixture.database();
            assertFalse(type, db.getAllValuesFor(serial).isEmpty());
            // Clearing the database here lets the next family start empty.
            db.cleanUp();
        }
    }

    @Test
    public void buttonsAndTheShortcutOpenTheScreens() {
        ActivityController<? extends Activity> chooser = connect("SONA", "0");
        // Each click is followed by reading its start, which also removes it, so the next
        // assertion sees only the next click.
        chooser.get().findViewById(R.id.choose_work_screen_button_online).performClick();
        assertEquals(OnlineLoggingActivity.class, startedNext(chooser.get()));
        chooser.get().findViewById(R.id.choose_work_screen_button_offline).performClick();
        assertEquals(DataLoggerControllerActivity.class, startedNext(chooser.get()));
        chooser.get().findViewById(R.id.choose_work_screen_button_sona_distance).performClick();
        Intent sona = shadowOf(chooser.get()).getNextStartedActivity();
        assertEquals(SonaLoggerActivity.class.getName(), sona.getComponent().getClassName());
        // the bucket height the chooser read from the logger (500 cm in a new stand-in)
        assertEquals(500, sona.getIntExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), -1));

        // With shortcut 1 or 2, the connect itself goes on from the chooser to the online or the
        // data-logger screen.
        assertEquals(OnlineLoggingActivity.class, startedNext(connect("CLIMA", "1").get()));
        assertEquals(DataLoggerControllerActivity.class, startedNext(connect("TEMP", "2").get()));
        // shortcut 3 goes from the device list straight to the Sona screen
        assertEquals(SonaLoggerActivity.class, connect("SONA", "3").get().getClass());
    }

    @Test
    public void theShortcutHandsTheSonaScreenTheHeightJustRead() {
        ActivityController<? extends Activity> chooser = connect("SONA", "0");
        // meanwhile the bucket height in the logger became 250 cm and the shortcut the Sona screen
        fixture.logger.writeEeprom(0x20, (byte) 0x00, (byte) 0xFA);
        // commit writes the setting at once, before the chooser is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(chooser.get()).edit()
                .putString("settings_key_work_screen_short_cut", "3").commit();

        // a rotation: the chooser comes up again from its saved state and reads the height anew
        Bundle saved = new Bundle();
        // saveInstanceState must come before destroy to fill the bundle for the rebuilt chooser,
        // which also gets the old intent so it knows which logger to use.
        chooser.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<ChooseWorkScreenActivity> rotated =
                Robolectric.buildActivity(ChooseWorkScreenActivity.class, chooser.get().getIntent()).setup(saved);
        // Expecting 250 rather than 500 shows that the rebuilt chooser read the height again
        // instead of keeping the earlier value.
        StandInSetup.idle(2000);
        Intent sona = shadowOf(rotated.get()).getNextStartedActivity();
        rotated.pause().stop().destroy();
        assertEquals(SonaLoggerActivity.class.getName(), sona.getComponent().getClassName());
        assertEquals(250, sona.getIntExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), -1));
    }

    @Test
    public void openingTheDataLoggerDuringARecordingAsksToSaveIt() {
        ActivityController<? extends Activity> chooser = connect("CLIMA", "0");
        chooser.get().findViewById(R.id.choose_work_screen_button_online).performClick();
        // The test continues in the online screen that the click started.
        ActivityController<? extends Activity> online = fixture.next(chooser);
        StandInSetup.idle(1000);
        // Starting a recording and idling lets values pile up, so there is something to save.
        online.get().findViewById(R.id.live_logging_view_layout_start_stop).performClick();
        StandInSetup.idle(3000);
        online.get().onBackPressed();
        StandInSetup.idle(100);
        assertTrue(online.get().isFinishing());
        // Back on the chooser, a recording is now waiting to be saved.
        fixture.back(online, chooser);
        StandInSetup.idle(2000);

        chooser.get().findViewById(R.id.choose_work_screen_button_offline).performClick();
        assertEquals(chooser.get().getString(R.string.choose_work_screen_activity_save_or_lose_data_goto_logger),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // The positive answer saves the recording before the data-logger screen opens.
        answer(DialogInterface.BUTTON_POSITIVE);
        StandInSetup.idle(500);
        assertEquals(DataLoggerControllerActivity.class, startedNext(chooser.get()));

        // the recording was saved and is in the log-file list
        BackendModel db = ConnectedLoggerFixture.database();
        List<OnlineLogFile> recordings = new ArrayList<>();
        for (OnlineLogFile file : db.getOnlineLogFileInfos()) {
            // Only ONLINE sources count, so other files in the list do not change the expected
            // count of one.
            if (file.getSourceType() == SourceType.ONLINE) {
                recordings.add(file);
            }
        }
        assertEquals(1, recordings.size());
        assertTrue(recordings.get(0).getValuesCount() > 0);
        db.cleanUp();
    }

    @Test
    public void backAsksAndDisconnects() {
        ActivityController<? extends Activity> chooser = connect("TEMP", "0");
        // isLinked shows the link from the logger's side, so the disconnect is checked where it
        // takes effect.
        assertTrue(fixture.logger.isLinked());
        chooser.get().onBackPressed();
        assertEquals(chooser.get().getString(R.string.choose_work_screen_activity_security_disconnect_from_device),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        StandInSetup.idle(1000);
        assertTrue(chooser.get().isFinishing());
        assertFalse(fixture.logger.isLinked());
    }
}
