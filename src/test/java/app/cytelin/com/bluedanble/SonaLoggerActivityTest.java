/*
 * Opens SonaLoggerActivity against the SONA logger that ConnectedLoggerFixture connects, in two
 * ways: directly after connecting, or through the work-screen chooser. It checks the fill level
 * shown for the distances the logger reports, the bucket-height dialog with its EEPROM write, and
 * the back-and-disconnect path. Commands sent to the logger are checked through the fixture's
 * frame count: a test records framesSoFar() before an action and then compares the commands sent
 * since, mostly leaving out the repeated B7 live-value requests.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * The bucket (Sona) screen with a stand-in SONA logger (B7 distance in mm, 500 cm bucket height
 * in its EEPROM at 0x20), reached as a user reaches it: straight after connecting with shortcut
 * 3, or from the work-screen chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class SonaLoggerActivityTest {

    /**
     * Each test sets this and tearDown closes it. A test that closes it early sets it to null so
     * that it is not closed twice.
     */
    private ConnectedLoggerFixture fixture;

    @After
    public void tearDown() {
        if (fixture != null) {
            fixture.close();
        }
    }

    /** Connects; with shortcut 3 the app opens the Sona screen itself, else the chooser's button does. */
    private ActivityController<? extends Activity> openSonaScreen(String shortcut) {
        fixture = new ConnectedLoggerFixture("SONA", shortcut);
        ActivityController<? extends Activity> screen = fixture.connect();
        // Shortcut 3 lands on SonaLoggerActivity directly; any other shortcut lands on the
        // chooser, whose Sona button is then clicked.
        if (!(screen.get() instanceof SonaLoggerActivity)) {
            screen = openSonaScreenFrom(screen);
        }
        return screen;
    }

    private ActivityController<? extends Activity> openSonaScreenFrom(ActivityController<? extends Activity> chooser) {
        // The count is taken before the click, so the check below sees only what opening this
        // screen sent.
        int from = fixture.framesSoFar();
        chooser.get().findViewById(R.id.choose_work_screen_button_sona_distance).performClick();
        ActivityController<? extends Activity> screen = fixture.next(chooser);
        assertEquals(SonaLoggerActivity.class, screen.get().getClass());
        // the screen reads the bucket height, then the live values run every 2 s
        StandInSetup.idle(2500);
        // Apart from live values, opening the screen sends exactly one command: the EEPROM read AD
        // at 0x20, where the bucket height is stored.
        assertEquals(Arrays.asList("AD@20"), fixture.commandsWithoutB7Since(from));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int glass(Activity screen) {
        ImageView image = (ImageView) screen.findViewById(R.id.activity_sona_logger_view_image);
        // The drawable's source resource ID is compared, so the assertion names which fill picture
        // is shown.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheFillLevelFromTheLiveValues() {
        // Both ways of reaching the screen must give the same results, and each pass gets a
        // fixture of its own.
        for (String shortcut : new String[]{"3", "0"}) {
            Activity screen = openSonaScreen(shortcut).get();
            StandInSetup.idle(2500);
            // The count starts from frame 0, so this holds whether AD was sent during connect() or
            // after the chooser click.
            assertTrue(fixture.commandsSince(0).contains("AD@20"));
            assertEquals("Behälterhöhe: 500 cm", text(screen, R.id.activity_sona_logger_height_value));
            assertTrue(screen.findViewById(R.id.activity_sona_logger_apply_button).isEnabled());
            // 2350 mm to the surface of a 500 cm bucket: 265 cm filled, 53 %
            assertEquals("265 cm", text(screen, R.id.activity_sona_logger_view_current_value));
            assertEquals(R.drawable.glass50, glass(screen));

            // 4500 mm down in a 500 cm bucket leaves 500 - 450 = 50 cm, which is 10 %, so glass10
            // is expected.
            fixture.logger.setReadings(4500, 18.0);
            StandInSetup.idle(2500);
            assertEquals("50 cm", text(screen, R.id.activity_sona_logger_view_current_value));
            assertEquals(R.drawable.glass10, glass(screen));

            // a bucket outside in the frost
            fixture.logger.setReadings(3500, -2.5);
            StandInSetup.idle(2500);
            // 500 - 350 = 150 cm; the negative temperature must not change the level.
            assertEquals("150 cm", text(screen, R.id.activity_sona_logger_view_current_value));

            fixture.close();
            fixture = null;
        }
    }

    private static void enterHeight(AlertDialog dialog, int hundreds, int tens, int singles) {
        ((NumberPicker) dialog.findViewById(R.id.dialog_change_bucket_height_hundreds)).setValue(hundreds);
        ((NumberPicker) dialog.findViewById(R.id.dialog_change_bucket_height_tens)).setValue(tens);
        ((NumberPicker) dialog.findViewById(R.id.dialog_change_bucket_height_singles)).setValue(singles);
        // The positive button takes the three pickers as hundreds, tens and ones; the short idle
        // lets the click's work finish before the dialog is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(10);
    }

    @Test
    public void changesTheMaximumHeight() {
        fixture = new ConnectedLoggerFixture("SONA", "0");
        ActivityController<? extends Activity> chooser = fixture.connect();
        ActivityController<? extends Activity> sona = openSonaScreenFrom(chooser);
        Activity screen = sona.get();

        screen.findViewById(R.id.activity_sona_logger_apply_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the dialog starts at the current height and allows 1 to 500 cm
        assertEquals(5, ((NumberPicker) dialog.findViewById(R.id.dialog_change_bucket_height_hundreds)).getValue());
        int from = fixture.framesSoFar();
        // 5,0,1 is 501 cm, above the 500 cm limit, and 0,0,0 is below 1 cm; both must leave the
        // dialog open with its error line visible.
        for (int[] outOfRange : new int[][]{{5, 0, 1}, {0, 0, 0}}) {
            enterHeight(dialog, outOfRange[0], outOfRange[1], outOfRange[2]);
            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_change_bucket_height_error).getVisibility());
        }
        // 2,5,0 is 250 cm, which is accepted: the height dialog closes and a progress dialog takes
        // its place.
        enterHeight(dialog, 2, 5, 0);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // live values stop, one interval later BE writes the height at 0x20, then they run again
        StandInSetup.idle(5000);
        List<String> commands = fixture.commandsSince(from);
        assertEquals(commands.toString(), Arrays.asList("BE@20"), fixture.commandsWithoutB7Since(from));
        // A final B7 shows that the live-value requests resumed after the write.
        assertEquals("B7", commands.get(commands.size() - 1));
        // 0x00FA is 250, stored high byte first, and the rest of the eight-byte block is zero.
        assertArrayEquals(new byte[]{0x00, (byte) 0xFA, 0, 0, 0, 0, 0, 0}, fixture.logger.readEeprom(0x20, 8));
        // the first value afterwards closes the progress dialog
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Behälterhöhe: 250 cm", text(screen, R.id.activity_sona_logger_height_value));
        // The logger still reports 2350 mm, so 250 - 235 = 15 cm.
        assertEquals("15 cm", text(screen, R.id.activity_sona_logger_view_current_value));
        // The screen also hands the new height to its caller in the result Intent.
        assertEquals(250, shadowOf(screen).getResultIntent().getIntExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), 0));

        // back to the chooser; the screen opened again reads the new height from the logger
        screen.onBackPressed();
        fixture.back(sona, chooser);
        // Reopening sends AD at 0x20 again, so the 250 shown here is read back from the logger's
        // EEPROM, not kept from the earlier screen.
        screen = openSonaScreenFrom(chooser).get();
        assertEquals("Behälterhöhe: 250 cm", text(screen, R.id.activity_sona_logger_height_value));
        assertEquals("15 cm", text(screen, R.id.activity_sona_logger_view_current_value));
    }

    @Test
    public void backAsksAndDisconnects() {
        Activity screen = openSonaScreen("3").get();
        assertTrue(fixture.logger.isLinked());
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming must both finish the screen and end the link to the logger.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(1000);
        assertTrue(screen.isFinishing());
        assertFalse(fixture.logger.isLinked());
    }
}
