/*
 * Runs the Vmidlet under MicroEmulator's Headless runner on a daemon thread and checks that the
 * game loop starts, judged by whether any live thread's stack holds a run frame of the named
 * class. The second test wraps a loop that only sleeps in its own MidpCanvas and counts those
 * loops as the canvas is shown and hidden. Both tests share one emulator through startEmulator.
 */
package device.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.sprite.GameCore;

import java.util.Iterator;

import org.junit.Test;

/** The start job: MicroEmulator's Headless mode starts the MIDlet and its thread runs Golf.run. */
public class StartTest {
    static Thread emulator;

    /** How many threads are inside run of the named class. */
    static int loops(String className) {
        // Counts threads, not frames: the break keeps a thread with several matching frames from
        // counting twice.
        int count = 0;
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    static boolean golfRunning() {
        return loops("golf.Golf") > 0;
    }

    /**
     * The null check under synchronized starts the emulator once for all tests; each call then
     * waits up to 30 seconds for the golf loop and returns quietly on timeout, leaving any failure
     * to the assertion.
     */
    static synchronized void startEmulator() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            emulator = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "device.midp.Vmidlet"});
                }
            };
            // As a daemon it does not keep the JVM alive after the tests end.
            emulator.setDaemon(true);
            emulator.start();
        }
        long end = System.currentTimeMillis() + 30000;
        while (!golfRunning() && System.currentTimeMillis() < end) Thread.sleep(100);
    }

    @Test
    public void headlessEmulatorStartsTheGameLoop() throws Exception {
        startEmulator();
        assertTrue(golfRunning());
    }

    /** A game loop that only sleeps, so the canvas's thread can be watched. */
    public static class Loop extends GameCore {
        public void run() {
            while (isRunning()) host.sleep(20);
        }
    }

    static void waitForLoops(int count) throws Exception {
        // Polls at most 100 times, 20 ms apart (about two seconds), and does not fail by itself.
        for (int i = 0; i < 100 && loops(Loop.class.getName()) != count; i++) Thread.sleep(20);
    }

    @Test
    public void canvasShownAgainBeforeItsLoopEndsKeepsOneLoopThatHidingStops() throws Exception {
        startEmulator();
        MidpCanvas canvas = new MidpCanvas(null, Loop.class.getName());
        canvas.showNotify();
        waitForLoops(1);
        canvas.hideNotify();
        // Shown again before the first loop has ended; the sleep gives a second loop time to
        // appear if one were started.
        canvas.showNotify();
        Thread.sleep(200);
        assertEquals(1, loops(Loop.class.getName()));
        canvas.hideNotify();
        waitForLoops(0);
        assertEquals(0, loops(Loop.class.getName()));
        canvas.showNotify();
        waitForLoops(1);
        assertEquals(1, loops(Loop.class.getName()));
        canvas.hideNotify();
    }
}
