package device.midp;

import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/** The start job: MicroEmulator's Headless mode starts the MIDlet and its thread runs Golf.run. */
public class StartTest {
    static boolean golfRunning() {
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("golf.Golf") && stack[i].getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    @Test
    public void headlessEmulatorStartsTheGameLoop() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "device.midp.Vmidlet"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while (!golfRunning() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(golfRunning());
    }
}
