package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Player reads target and position from stdin, then prints one direction per turn forever. Its
 * main runs in a daemon thread with System.in and System.out replaced; the output stream stops it
 * after the first lines.
 */
public class PlayerTest {

    @Test
    public void printsOneStepPerTurnTowardsTheTarget() throws Exception {
        // target (5, 5) from (2, 8): north-east until there, then empty lines
        assertEquals(Arrays.asList("NE", "NE", "NE", "", ""), firstLines("5 5 2 8", 5));
        // target (0, 10) from (3, 8): y reached first, then only west
        assertEquals(Arrays.asList("SW", "SW", "W", ""), firstLines("0 10 3 8", 4));
    }

    private static List<String> firstLines(String input, int count) throws InterruptedException {
        LineCollector collector = new LineCollector(count);
        InputStream originalIn = System.in;
        PrintStream originalOut = System.out;
        // Player reads four integers, target x and y, then position x and y, as in "5 5 2 8".
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.US_ASCII)));
        // PrintStream swallows IOExceptions from the stream, so the collector stops Player with an
        // unchecked exception instead.
        System.setOut(new PrintStream(collector, true));
        try {
            Thread player = new Thread(new Runnable() {
                @Override
                public void run() {
                    Player.main(new String[0]);
                }
            });
            // Daemon, so a Player still looping after the timeout cannot keep the JVM alive.
            player.setDaemon(true);
            // the stop of the endless loop is expected; keep it out of the test output
            player.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                }
            });
            player.start();
            // Bounded wait. On timeout the lines collected so far are returned.
            player.join(5000);
        } finally {
            // Restored in finally so later tests print to the real console even if starting the
            // thread failed.
            System.setOut(originalOut);
            System.setIn(originalIn);
        }
        return collector.lines;
    }

    /**
     * Collects the printed lines and ends the program by throwing once enough lines are there.
     */
    private static class LineCollector extends OutputStream {
        private final int count;
        private final List<String> lines = new ArrayList<>();
        private final StringBuilder line = new StringBuilder();

        LineCollector(int count) {
            this.count = count;
        }

        @Override
        public synchronized void write(int b) {
            // The throw happens on the first byte after the count-th newline, so all counted lines
            // are complete. With count 5, the sixth line's first byte ends Player.
            if (lines.size() >= count) {
                throw new IllegalStateException("enough lines");
            }
            if (b == '\n') {
                // Strips carriage returns so "\r\n" line ends compare equal to plain lines.
                lines.add(line.toString().replace("\r", ""));
                line.setLength(0);
            } else {
                // Each byte is taken as one character, which holds only for ASCII output such as
                // the direction letters.
                line.append((char) b);
            }
        }
    }
}
