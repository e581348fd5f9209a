/*
 * Drives the data-logger screen end to end against the fixture's advertising logger of each
 * family. Each test builds a ConnectedLoggerFixture through openDataLogger, which connects, taps
 * through the chooser and lets the screen read the logger's state. The test then works the
 * screen's widgets and dialogs through programRun, startRun and readOut. It checks three things:
 * the commands the logger received after a recorded frame count, the bytes left in the logger's
 * EEPROM, and what the screen and the app's database show. The fixture, chooser and screen are
 * shared fields, so tearDown can close whatever the test opened last.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.cytelin.com.bluedanble.bluetooth.Frames;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.remote_service.ServiceCommunicator;
import app.cytelin.com.bluedanble.remote_service.ServiceMessageListener;
import app.cytelin.com.bluedanble.standin.StandInSetup;

/**
 * The data-logger screen's jobs with a stand-in logger of each family, reached as a user does:
 * device list, connect, work screen chooser, data-logger button. The screen reads the logger's
 * state, programs and starts a run, and reads out the memory into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLoggerControllerActivityTest {

    /**
     * Replaced on each openDataLogger call; it stays null in a test that never opens a screen,
     * which tearDown checks for.
     */
    private ConnectedLoggerFixture fixture;
    private ActivityController<? extends Activity> chooser;
    private ActivityController<? extends Activity> screen;
    /** The frames the logger had received when the data-logger screen opened. */
    private int framesBeforeScreen;

    @After
    public void tearDown() {
        // Tests that loop over families leave only the last fixture open here, because
        // openDataLogger closed the earlier ones.
        if (fixture != null) {
            fixture.close();
        }
    }

    /** Connects a logger of the family type and opens the data-logger screen from the chooser. */
    private Activity openDataLogger(String type, Preset preset) {
        // Closing first lets one test open several families in a row: each fixture brings up its
        // own services and an advertising logger, and the previous screens, services and
        // advertising have to be gone before the next connect scans.
        if (fixture != null) {
            fixture.close();
        }
        // Shortcut "0" makes connect end on the work screen chooser, not on a family screen such
        // as the Sona screen that shortcut 3 opens.
        fixture = new ConnectedLoggerFixture(type, "0");
        // The preset writes the logger's battery and EEPROM before connect, so the app's first
        // reads already see those values.
        preset.on(fixture);
        chooser = fixture.connect();
        // Counted after connect, so the commands of the connection itself stay out of the checks
        // and stateChain lists only the screen's own requests.
        framesBeforeScreen = fixture.framesSoFar();
        // The offline button is the chooser's way to the data-logger screen; fixture.next then
        // builds the screen this click asked for.
        chooser.get().findViewById(R.id.choose_work_screen_button_offline).performClick();
        screen = fixture.next(chooser);
        // stop the live values, then A3 after 1 s and the rest of the state
        StandInSetup.idle(3000);
        return screen.get();
    }

    /**
     * Runs on the fresh fixture before it connects; tests with nothing to set pass an empty body.
     */
    private interface Preset {
        void on(ConnectedLoggerFixture fixture);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A second client of the service, joined through the app's ServiceCommunicator; it keeps the replies. */
    private static final class Client extends ContextWrapper implements ServiceMessageListener {
        final List<Bundle> replies = new ArrayList<>();
        /**
         * Built with the client itself as context, which the ContextWrapper over the application
         * allows; replies fills from parseRecvMessage in arrival order.
         */
        final ServiceCommunicator communicator = new ServiceCommunicator(this);

        Client() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void parseRecvMessage(Bundle data) {
            replies.add(data);
        }
    }

    /** What the data-logger screen asks for to read the state: protocol.md §7. */
    private static List<String> stateChain(String type) {
        // a VOLT logger's calibration was read when it was connected and is stored, so it is
        // answered from the database (no AD@30 here)
        List<String> chain = new ArrayList<>(Arrays.asList("A3", "A2", "AD@10", "B6"));
        // Two-channel families keep their limits at 0x28, the others at 0x40, the same addresses
        // the presets write with limitBytes and programsAndStartsARun reads back; AD@10 reads
        // 0x10, where the series name is written.
        chain.add(ConnectedLoggerFixture.isTwoChannel(type) ? "AD@28" : "AD@40");
        return chain;
    }

    /** Limits in the EEPROM of each family, and as the screen shows them (upper 1, lower 1, upper 2, lower 2). */
    private static byte[] limitBytes(String type) {
        // Eight bytes as written at the family's limits address, with single-channel families
        // filling the last four with 0xFF; each row goes with the limitTexts row of the same
        // family.
        switch (type) {
            case "CLIMA":
                return bytes(0x03, 0x84, 0x00, 0xC8, 0x01, 0xF4, 0x40, 0x32);
            case "SONA":
                return bytes(0x09, 0xC4, 0x01, 0x90, 0x01, 0xF4, 0x40, 0x32);
            case "AXL":
                return bytes(0x00, 0x50, 0x00, 0x14, 0x01, 0xF4, 0x40, 0x32);
            case "TEMP":
                return bytes(0x0B, 0xB8, 0x42, 0x26, 0xFF, 0xFF, 0xFF, 0xFF);
            case "PT100":
                return bytes(0x0B, 0xB8, 0x41, 0xF4, 0xFF, 0xFF, 0xFF, 0xFF);
            case "TK":
                return bytes(0x1F, 0x40, 0x43, 0xE8, 0xFF, 0xFF, 0xFF, 0xFF);
            default:
                return bytes(0x1F, 0x40, 0x03, 0xE8, 0xFF, 0xFF, 0xFF, 0xFF);
        }
    }

    /**
     * Single-channel families have two entries; the AXL lower 1 is null, which the tests take as
     * nothing to compare.
     */
    private static String[] limitTexts(String type) {
        switch (type) {
            case "CLIMA":
                return new String[]{"90.0", "20.0", "50.0", "-5.0"};
            case "SONA":
                return new String[]{"250.0", "40.0", "50.0", "-5.0"};
            case "AXL":
                return new String[]{"8.0", null, "50.0", "-5.0"};
            case "TEMP":
                return new String[]{"30.0", "-5.5"};
            case "PT100":
                return new String[]{"300.0", "-50.0"};
            case "TK":
                return new String[]{"800.0", "-100.0"};
            default:
                return new String[]{"80.0", "10.0"};
        }
    }

    /**
     * Keeps the low 8 bits of each int, so tables can be written as unsigned hex: 0xFF becomes the
     * byte -1.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void readsTheStateOfTheLogger() {
        // Each family in turn with its own fixture; every assert message starts with the family,
        // so a failure names it.
        for (String type : ConnectedLoggerFixture.FAMILIES) {
            final boolean twoChannel = ConnectedLoggerFixture.isTwoChannel(type);
            Activity activity = openDataLogger(type, new Preset() {
                @Override
                public void on(ConnectedLoggerFixture f) {
                    // a running logger: 5 min interval, start 1 h after its start command, limits
                    // on, both channels, named "Keller 1", 77 % battery
                    f.logger.setBatteryPercent(77);
                    // Eight bytes from 0x06 to 0x0D. Through threeByteTime, 01 02 2C at 0x09 gives
                    // 0x01022C - 0x010100 = 300 s, the "00:05:00" interval checked below. The last
                    // byte lands at 0x0D, the byte programsAndStartsARun reads back as the mode.
                    f.logger.writeEeprom(0x06, bytes(0x01, 0x11, 0x10, 0x01, 0x02, 0x2C, 0x01, twoChannel ? 0x88 : 0x8E));
                    // Fifteen bytes, the name padded with spaces; the screen is expected to show
                    // it as "Keller 1".
                    f.logger.writeEeprom(0x10, "Keller 1       ".getBytes(StandardCharsets.US_ASCII));
                    f.logger.writeEeprom(twoChannel ? 0x28 : 0x40, limitBytes(f.type));
                }
            });

            // Only the screen's reads, with the B7 live-value polls removed, in exactly this
            // order.
            assertEquals(type, stateChain(type), fixture.commandsWithoutB7Since(framesBeforeScreen));
            assertEquals(type, "77 %", text(activity, R.id.data_logger_controller_battery_state_value));
            // the values start at 0x56 or 0x50 of 8 KB
            assertEquals(type, (twoChannel ? 1 : 0) + " % belegt (1 KB von 8 KB)", text(activity, R.id.data_logger_controller_eeprom_space_value));
            assertEquals(type, "00:05:00", text(activity, R.id.data_logger_controller_value_messperiode));
            assertEquals(type, "Logger läuft", text(activity, R.id.data_logger_controller_status_info_view));
            assertEquals(type, "Keller 1", text(activity, R.id.data_logger_controller_edit_text_messreihen_name));
            assertTrue(type, text(activity, R.id.data_logger_controller_start_time_summary).startsWith("Start am "));
            String[] limits = limitTexts(type);
            assertTrue(type, text(activity, R.id.data_logger_controller_limits_summary).startsWith("Grenzwerte: "));
            assertEquals(type, limits[0], text(activity, R.id.data_logger_controller_upper_first_limit_value));
            // AXL has no lower 1 text to compare.
            if (limits[1] != null) {
                assertEquals(type, limits[1], text(activity, R.id.data_logger_controller_lower_first_limit_value));
            }
            if (twoChannel) {
                assertEquals(type, limits[2], text(activity, R.id.data_logger_controller_upper_second_limit_value));
                assertEquals(type, limits[3], text(activity, R.id.data_logger_controller_lower_second_limit_value));
            }
            // Only CLIMA and AXL show the channel row; SONA is two-channel but is expected to hide
            // it, as are the single-channel families.
            boolean channelsShown = activity.findViewById(R.id.data_logger_controller_layout_channels).getVisibility() == View.VISIBLE;
            assertEquals(type, type.equals("CLIMA") || type.equals("AXL"), channelsShown);
            if (channelsShown) {
                assertTrue(type, text(activity, R.id.data_logger_controller_channels_summary).endsWith("werden aufgezeichnet"));
            }
        }
    }

    @Test
    public void eachOfTwoRequestsSentTogetherGetsItsOwnAnswer() {
        openDataLogger("TEMP", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
                f.logger.writeEeprom(0x10, "Keller 1       ".getBytes(StandardCharsets.US_ASCII));
            }
        });
        // a second client asks for the limits and, before they have come, for the series name
        Client client = new Client();
        client.communicator.doBindWachtelService();
        StandInSetup.idle(100);
        // The two requests go out with no idling between them, so neither reply can have arrived
        // before the second request is sent.
        client.communicator.sendMessageToService(MessageGenerator.createRequestLimits(fixture.logger.getMacAddress()));
        client.communicator.sendMessageToService(MessageGenerator.createMessreihenNameRequest(fixture.logger.getMacAddress()));
        // Replies are gathered over 2 s of idling; then the client unbinds, so it does not outlive
        // the test.
        StandInSetup.idle(2000);
        client.communicator.doUnbindService();

        List<String> names = new ArrayList<>();
        for (Bundle reply : client.replies) {
            // Only name replies are kept; the limits reply and any other message type are dropped.
            if (reply.getInt(MessageKey.MESSAGE_TYPE.toString()) == MessageType.LOGGER_MESSREIHEN_NAME.getID()) {
                names.add(reply.getString(MessageKey.MESSREIHEN_NAME.toString()));
            }
        }
        // Exactly one name reply with the trimmed name. A lost reply, a duplicate, or the limits
        // answer delivered as a name all fail this list comparison.
        assertEquals(Collections.singletonList("Keller 1"), names);
    }

    /** The limits the user enters per family (upper 1, lower 1, upper 2, lower 2), and the BE bytes they make. */
    private static String[] enteredLimits(String type) {
        // Shaped like limitTexts: AXL has no lower 1, and single-channel families give two values;
        // programRun depends on both the null and the length.
        switch (type) {
            case "CLIMA":
                return new String[]{"80.0", "10.0", "40.0", "-12.5"};
            case "SONA":
                return new String[]{"300.0", "50.0", "40.0", "-12.5"};
            case "AXL":
                return new String[]{"10.0", null, "40.0", "-12.5"};
            case "TEMP":
                return new String[]{"35.5", "-12.25"};
            case "PT100":
                return new String[]{"400.0", "-150.5"};
            case "TK":
                return new String[]{"900.0", "-150.0"};
            default:
                return new String[]{"75.5", "12.25"};
        }
    }

    /**
     * The eight bytes the logger must hold at the limits address after the BE write of
     * enteredLimits, compared whole by assertArrayEquals.
     */
    private static byte[] enteredLimitBytes(String type) {
        switch (type) {
            case "CLIMA":
                return bytes(0x03, 0x20, 0x00, 0x64, 0x01, 0x90, 0x40, 0x7D);
            case "SONA":
                return bytes(0x0B, 0xB8, 0x01, 0xF4, 0x01, 0x90, 0x40, 0x7D);
            case "AXL":
                return bytes(0x00, 0x64, 0x00, 0x00, 0x01, 0x90, 0x40, 0x7D);
            case "TEMP":
                return bytes(0x0D, 0xDE, 0x44, 0xC9, 0xFF, 0xFF, 0xFF, 0xFF);
            case "PT100":
                return bytes(0x0F, 0xA0, 0x45, 0xE1, 0xFF, 0xFF, 0xFF, 0xFF);
            case "TK":
                return bytes(0x23, 0x28, 0x45, 0xDC, 0xFF, 0xFF, 0xFF, 0xFF);
            default:
                return bytes(0x1D, 0x7E, 0x04, 0xC9, 0xFF, 0xFF, 0xFF, 0xFF);
        }
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The 10 ms idle lets whatever the click posted run before the next widget is touched.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        StandInSetup.idle(10);
    }

    /**
     * Acts on the newest alert, so it must directly follow the click that opened the confirmation;
     * it fails if that alert is not showing.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInSetup.idle(10);
    }

    /**
     * Sets the run up on the screen as a user does: interval, channel 2 off where the family lets
     * one choose, limits on or off with values, the series name, and a delayed start (or none).
     */
    private static void programRun(Activity activity, int hours, int minutes, int seconds,
                                   boolean channel2, String[] limits, String name, DateTime delayedStart) {
        // Each setting is opened, changed and applied in turn, with its pickers and boxes set
        // between the open and apply clicks.
        click(activity, R.id.data_logger_controller_button_change_messperiode);
        ((NumberPicker) activity.findViewById(R.id.data_logger_controller_messperiode_hour_picker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.data_logger_controller_messperiode_minutes_picker)).setValue(minutes);
        ((NumberPicker) activity.findViewById(R.id.data_logger_controller_messperiode_seconds_picker)).setValue(seconds);
        click(activity, R.id.data_logger_controller_mess_periode_apply_button_2);

        // Only families that show the channel row get channel 2 set; for the others the channel2
        // argument has no effect.
        if (activity.findViewById(R.id.data_logger_controller_layout_channels).getVisibility() == View.VISIBLE) {
            click(activity, R.id.data_logger_controller_button_change_channels);
            ((CheckBox) activity.findViewById(R.id.data_logger_controller_sensor_checkbox_channel_2)).setChecked(channel2);
            click(activity, R.id.data_logger_controller_button_channel_apply_changes);
        }

        click(activity, R.id.data_logger_controller_button_change_limits);
        ((CheckBox) activity.findViewById(R.id.data_logger_controller_checkbox_limits_on_off)).setChecked(limits != null);
        if (limits != null) {
            setText(activity, R.id.data_logger_controller_upper_first_limit_value, limits[0]);
            if (limits[1] != null) {
                setText(activity, R.id.data_logger_controller_lower_first_limit_value, limits[1]);
            }
            // Two-channel families pass four values; single-channel arrays stop after lower 1.
            if (limits.length > 2) {
                setText(activity, R.id.data_logger_controller_upper_second_limit_value, limits[2]);
                setText(activity, R.id.data_logger_controller_lower_second_limit_value, limits[3]);
            }
        }
        click(activity, R.id.data_logger_controller_button_limits_apply_changes);

        setText(activity, R.id.data_logger_controller_edit_text_messreihen_name, name);

        ((CheckBox) activity.findViewById(R.id.data_logger_controller_checkbox_delays_starttime_onoff)).setChecked(delayedStart != null);
        if (delayedStart != null) {
            // DatePicker months count from 0 and Joda's from 1, hence the minus one; no seconds
            // are entered, which is why callers zero them in delayedStart.
            click(activity, R.id.data_logger_controller_button_change_start_time);
            ((DatePicker) activity.findViewById(R.id.data_logger_controller_datepicker)).updateDate(
                    delayedStart.getYear(), delayedStart.getMonthOfYear() - 1, delayedStart.getDayOfMonth());
            TimePicker time = (TimePicker) activity.findViewById(R.id.data_logger_controller_timepicker);
            time.setHour(delayedStart.getHourOfDay());
            time.setMinute(delayedStart.getMinuteOfHour());
            click(activity, R.id.data_logger_controller_starttime_apply_button);
        }
    }

    /** Start, confirm, and let BE, B1, B2, B0 (1 s apart) and the state read after them run. */
    private void startRun(Activity activity) {
        click(activity, R.id.data_logger_controller_button_single_button_start_logger);
        confirm();
        StandInSetup.idle(8000);
    }

    /**
     * Three bytes as one big-endian number less 0x010100: 01 01 02 gives 0x010102 - 0x010100 = 2,
     * the 2 s interval checked at 0x09.
     */
    private static int threeByteTime(byte[] b) {
        return (((b[0] & 0xFF) << 16) | ((b[1] & 0xFF) << 8) | (b[2] & 0xFF)) - 0x010100;
    }

    @Test
    public void programsAndStartsARun() {
        for (String type : ConnectedLoggerFixture.FAMILIES) {
            boolean twoChannel = ConnectedLoggerFixture.isTwoChannel(type);
            // Only these two families show the channel row, so only they end up with channel 2
            // off.
            boolean choosesChannels = type.equals("CLIMA") || type.equals("AXL");
            Activity activity = openDataLogger(type, new Preset() {
                @Override
                public void on(ConnectedLoggerFixture f) {
                }
            });
            // Counted after the screen's first state read, so only the commands of programming and
            // starting are checked.
            int framesBeforeStart = fixture.framesSoFar();
            // Seconds and milliseconds are zeroed because only hour and minute can be entered, so
            // the expected summary matches what the pickers hold.
            DateTime delayedStart = DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
            String[] limits = enteredLimits(type);
            programRun(activity, 0, 0, 2, false, limits, "Versuch 7", delayedStart);
            startRun(activity);

            String limitsAddress = twoChannel ? "28" : "40";
            // Programming on the screen sends nothing. Starting sends BE with the limits, then B1,
            // B2 and B0, and the screen then reads the whole state again.
            List<String> expected = new ArrayList<>(Arrays.asList("BE@" + limitsAddress, "B1", "B2", "B0"));
            expected.addAll(stateChain(type));
            assertEquals(type, expected, fixture.commandsWithoutB7Since(framesBeforeStart));

            // the logger holds what was set
            assertArrayEquals(type, enteredLimitBytes(type), fixture.logger.readEeprom(Integer.parseInt(limitsAddress, 16), 8));
            // Fifteen bytes from 0x10: "Versuch 7" and six spaces of padding.
            assertEquals(type, "Versuch 7      ", new String(fixture.logger.readEeprom(0x10, 15), StandardCharsets.US_ASCII));
            // With the bits built here, CLIMA and AXL give 0x8C, SONA gives 0x88 and each
            // single-channel family gives 0x8E.
            int mode = 0x80 | 0x08 | (twoChannel ? (choosesChannels ? 0x04 : 0) : 0x06);
            assertEquals(type, mode, fixture.logger.readEeprom(0x0D, 1)[0] & 0xFF);
            assertEquals(type, 2, threeByteTime(fixture.logger.readEeprom(0x09, 3)));
            int delay = threeByteTime(fixture.logger.readEeprom(0x06, 3));
            // Checked within 120 s of two hours: delayedStart lost up to 59 s to the zeroed
            // seconds, and time passes before the start command is sent.
            assertTrue(type + " delay " + delay, Math.abs(delay - 2 * 3600) <= 120);
            // Only the lowest bit of 0x0C is checked.
            assertEquals(type, 0x01, fixture.logger.readEeprom(0x0C, 1)[0] & 0x01);

            // and the state read afterwards shows it
            assertEquals(type, "Logger läuft", text(activity, R.id.data_logger_controller_status_info_view));
            assertEquals(type, "00:00:02", text(activity, R.id.data_logger_controller_value_messperiode));
            assertEquals(type, "Versuch 7", text(activity, R.id.data_logger_controller_edit_text_messreihen_name));
            assertEquals(type, "Start am " + delayedStart.toString("dd.MM.yyyy HH:mm"),
                    text(activity, R.id.data_logger_controller_start_time_summary));
            // Compared as numbers, so the screen's number format is not fixed here.
            assertEquals(type, Double.parseDouble(limits[0]),
                    Double.parseDouble(text(activity, R.id.data_logger_controller_upper_first_limit_value)), 1e-9);
            if (limits[1] != null) {
                assertEquals(type, Double.parseDouble(limits[1]),
                        Double.parseDouble(text(activity, R.id.data_logger_controller_lower_first_limit_value)), 1e-9);
            }
            if (twoChannel) {
                assertEquals(type, Double.parseDouble(limits[2]),
                        Double.parseDouble(text(activity, R.id.data_logger_controller_upper_second_limit_value)), 1e-9);
                assertEquals(type, Double.parseDouble(limits[3]),
                        Double.parseDouble(text(activity, R.id.data_logger_controller_lower_second_limit_value)), 1e-9);
            }
            if (choosesChannels) {
                // With channel 2 off, the channels summary begins with "Nur ".
                assertTrue(type, text(activity, R.id.data_logger_controller_channels_summary).startsWith("Nur "));
            }
        }
    }

    @Test
    public void keepsTheDelayedStartWhenTheScreenIsRebuilt() {
        Activity activity = openDataLogger("TEMP", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
            }
        });
        DateTime delayedStart = DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        // No limits here, so the interval, name and delayed start are what must come through the
        // rebuild.
        programRun(activity, 0, 0, 2, false, null, "Versuch 8", delayedStart);
        // the user opens another app; meanwhile Android drops the screen, then the user returns
        screen = fixture.rebuild(screen);
        // Gives the rebuilt screen the same 3 s that openDataLogger gives a new one to read the
        // logger's state.
        StandInSetup.idle(3000);
        startRun(screen.get());

        int delay = threeByteTime(fixture.logger.readEeprom(0x06, 3));
        assertTrue("delay " + delay, Math.abs(delay - 2 * 3600) <= 120);
        assertEquals(0x01, fixture.logger.readEeprom(0x0C, 1)[0] & 0x01);
        // Read after the state read, the summary still shows the time entered before the rebuild.
        assertEquals("Start am " + delayedStart.toString("dd.MM.yyyy HH:mm"),
                text(screen.get(), R.id.data_logger_controller_start_time_summary));
    }

    /** The stored read-outs (source DEVICE) of the log-file list. */
    private static List<OnlineLogFile> readOuts() {
        // Each call opens its own database access and closes it with cleanUp before returning.
        BackendModel db = ConnectedLoggerFixture.database();
        List<OnlineLogFile> result = new ArrayList<>();
        for (OnlineLogFile file : db.getOnlineLogFileInfos()) {
            // Only read-outs from a device count; files from other sources in the list are
            // skipped.
            if (file.getSourceType() == SourceType.DEVICE) {
                result.add(file);
            }
        }
        db.cleanUp();
        return result;
    }

    /** The values of a stored read-out, the oldest first. */
    private static List<TimedOnlineValue> values(OnlineLogFile file) {
        BackendModel db = ConnectedLoggerFixture.database();
        List<TimedOnlineValue> values = db.getTimedOnlineValues(file, true);
        db.cleanUp();
        // Sorted by UTC time, oldest first, because the tests match values by position against
        // rising times.
        Collections.sort(values, new Comparator<TimedOnlineValue>() {
            @Override
            public int compare(TimedOnlineValue a, TimedOnlineValue b) {
                return Long.compare(a.getUtcTime(), b.getUtcTime());
            }
        });
        return values;
    }

    /**
     * Read, confirm, let the AF lines arrive and the state be read again; the read-out showed a
     * progress bar.
     */
    private void readOut(Activity activity) {
        // Dialogs shown before the click. The confirmation then takes index dialogsBefore, and the
        // progress dialog must be the one right after it.
        int dialogsBefore = ShadowDialog.getShownDialogs().size();
        click(activity, R.id.data_logger_controller_button_read_logger);
        confirm();
        StandInSetup.idle(6000);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(dialogsBefore + 1) instanceof ProgressDialog);
    }

    /** The message of the alert the screen shows last (progress dialogs are alerts too). */
    private static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; ProgressDialog extends AlertDialog, so it has to be excluded by type to
        // reach the result alert.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                assertTrue(shown.get(i).isShowing());
                return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
            }
        }
        // Reached only when no plain alert was shown, which fails the calling test.
        throw new AssertionError("no alert");
    }

    @Test
    public void readsOutWhatATwoChannelLoggerWithOneChannelOffLogged() {
        Activity activity = openDataLogger("CLIMA", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
            }
        });
        // A 2 s interval, channel 2 off, no limits and no delayed start.
        programRun(activity, 0, 0, 2, false, null, "Keller 2", null);
        startRun(activity);
        // Six BCD bytes from 0x00, read by the next line as day, month, two-digit year, hour,
        // minute and second.
        byte[] date = fixture.logger.readEeprom(0x00, 6);
        DateTime started = new DateTime(2000 + bcd(date[2]), bcd(date[1]), bcd(date[0]), bcd(date[3]), bcd(date[4]), bcd(date[5]));
        // Ten seconds at a 2 s interval, hence at least five values below.
        StandInSetup.idle(10000);

        int framesBeforeReadout = fixture.framesSoFar();
        readOut(activity);
        assertEquals(stateChainAfter("AF", "CLIMA"), fixture.commandsWithoutB7Since(framesBeforeReadout));
        // The success text itself is compared, not only that some alert was shown.
        assertEquals(activity.getString(R.string.data_logger_alert_title_text_readout_logger_success), alertMessage());

        List<OnlineLogFile> files = readOuts();
        assertEquals(1, files.size());
        assertTrue(files.get(0).getMessReihenName(), files.get(0).getMessReihenName().startsWith("Keller 2"));
        List<TimedOnlineValue> values = values(files.get(0));
        assertTrue(values.toString(), values.size() >= 5);
        for (int i = 0; i < values.size(); i++) {
            assertEquals(SensorType.MOISTURE, values.get(i).getSensorType());
            // Every value is the first CLIMA reading, 45.3, of type MOISTURE; with channel 2 off,
            // its 21.5 is never stored.
            assertEquals(45.3, values.get(i).getValue(), 1e-9);
            // Times rise from started in 2000 ms steps: the value at i = 2 is started plus 4000
            // ms.
            assertEquals(started.getMillis() + i * 2000L, values.get(i).getUtcTime());
        }
    }

    /**
     * Two decimal digits per byte, high nibble as tens and low nibble as units: 0x59 gives 5 * 10
     * + 9 = 59.
     */
    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /**
     * The command that begins a job, followed by the state read the screen makes after it.
     */
    private static List<String> stateChainAfter(String command, String type) {
        List<String> chain = new ArrayList<>();
        chain.add(command);
        chain.addAll(stateChain(type));
        return chain;
    }

    @Test
    public void readsOutAMemoryWithATimeStampInTheMiddle() {
        // protocol.md §4, the verified TEMP dump: 21.40, 21.50, -0.50 from 07.03.25 09:05:30 every
        // 60 s, then a stamp 07.03.25 10:00:00 and 5.00
        final byte[] image = Frames.bytes("07 03 25 09 05 30 01 01 00 01 01 3C 01 86 FF FF"
                + "4B 65 6C 6C 65 72 20 31 20 20 20 20 20 20 20 FF");
        // Written at 0x50, where single-channel values start; the preset puts the header image at
        // 0x00 and the TEMP limits at 0x40.
        final byte[] valuesArea = Frames.bytes("08 5C 08 66 40 32 87 03 25 10 00 00 01 F4");
        Activity activity = openDataLogger("TEMP", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
                f.logger.writeEeprom(0x00, image);
                f.logger.writeEeprom(0x40, bytes(0x0B, 0xB8, 0x42, 0x26));
                f.logger.writeEeprom(0x50, valuesArea);
            }
        });
        readOut(activity);
        assertEquals(activity.getString(R.string.data_logger_alert_title_text_readout_logger_success), alertMessage());

        List<OnlineLogFile> files = readOuts();
        assertEquals(1, files.size());
        List<TimedOnlineValue> values = values(files.get(0));
        // The last gap is 52.5 min, from 09:07:30 to 10:00:00, not 60 s: the value after the stamp
        // takes the stamp's time.
        double[] expected = {21.40, 21.50, -0.50, 5.00};
        DateTime[] times = {new DateTime(2025, 3, 7, 9, 5, 30), new DateTime(2025, 3, 7, 9, 6, 30),
                new DateTime(2025, 3, 7, 9, 7, 30), new DateTime(2025, 3, 7, 10, 0, 0)};
        // An exact count, so the stamp must not be stored as a value of its own.
        assertEquals(values.toString(), expected.length, values.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(SensorType.TEMP, values.get(i).getSensorType());
            assertEquals(expected[i], values.get(i).getValue(), 1e-9);
            assertEquals(times[i].getMillis(), values.get(i).getUtcTime());
        }
    }

    @Test
    public void aLatePieceOfAnAnswerOnItsOwnDoesNotStopTheNextReadOut() throws InterruptedException {
        Activity activity = openDataLogger("CLIMA", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
            }
        });
        // the last two bytes of an answer, arriving on their own long after the rest
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.rfduino.ACTION_DATA_AVAILABLE")
                .putExtra("com.rfduino.EXTRA_DATA", bytes(0x0D, 0x0A)));
        // Lets the stray piece be delivered before the read-out starts.
        StandInSetup.idle(2000);
        // the app tells a piece's age by the wall clock
        Thread.sleep(1100);

        int framesBeforeReadout = fixture.framesSoFar();
        readOut(activity);
        // The usual AF chain and exactly one stored read-out show that the old piece neither
        // joined nor broke the new answer.
        assertEquals(stateChainAfter("AF", "CLIMA"), fixture.commandsWithoutB7Since(framesBeforeReadout));
        assertEquals(1, readOuts().size());
    }

    @Test
    public void aLoggerInFactoryStateHasNoValues() {
        Activity activity = openDataLogger("CLIMA", new Preset() {
            @Override
            public void on(ConnectedLoggerFixture f) {
                // 0xFF at 0x0D, the byte read back as the mode elsewhere, is the state this test
                // expects the screen to treat as factory state.
                f.logger.writeEeprom(0x0D, bytes(0xFF));
            }
        });
        readOut(activity);
        // Expects the factory-state text and, below, that nothing is stored.
        assertEquals(activity.getString(R.string.data_logger_alert_title_text_readout_logger_factory_state_no_data), alertMessage());
        assertEquals(0, readOuts().size());
    }
}
