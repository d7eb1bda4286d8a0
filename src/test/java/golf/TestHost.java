package golf;

import engine.sprite.GameHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * A recording host: time moves a millisecond a look and as long as the game sleeps, a run ends after a number of sleeps,
 * records and sounds are kept in memory, images are decoded by ImageIO.
 */
class TestHost implements GameHost {
    Golf game;
    int now = 1000;
    int sleepsLeft;
    Vector sounds = new Vector();
    int played;
    boolean destroyed;
    Hashtable records = new Hashtable();
    Random rng = new Random(7);
    /** Runs at every sleep, while the game waits: tests look and press keys from here. */
    Runnable atSleep;

    /** Starts a game as MidpCanvas.run does: activate, then the screen size. */
    static Golf start(TestHost host, int width, int height) {
        Golf game = new Golf();
        host.game = game;
        game.activate(host);
        game.setSize(width, height);
        return game;
    }

    /** Runs the game loop until it has slept the given number of times. */
    void run(int sleeps) {
        sleepsLeft = sleeps;
        game.suspended = false;
        game.run();
    }

    /** Runs until the game reaches the state, at most the given number of sleeps, eight at a time. */
    void runUntil(int state, int sleeps) {
        for (; sleeps > 0 && game.state != state; sleeps -= 8) run(8);
    }

    void press(int... keys) {
        for (int k : keys) {
            game.keyDown((char) k);
            game.keyUp((char) k);
        }
    }

    public boolean loadSound(String name) {
        sounds.addElement(name);
        return getClass().getResource("/" + name + ".wav") != null;
    }

    public void playSound() {
        played++;
    }

    public void destroy() {
        destroyed = true;
        game.suspended = true;
    }

    public boolean decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            int w = image.getWidth();
            image.getRGB(0, 0, w, image.getHeight(), pixels, pixelOffset, w);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean supportsWav() {
        return true;
    }

    public void repaintRegion(int x, int y, int x2, int y2) {
    }

    /** Each look at the clock takes a millisecond, as on a phone. */
    public int currentMillis() {
        return now++;
    }

    public void sleep(int millis) {
        now += millis;
        if (atSleep != null) atSleep.run();
        if (--sleepsLeft <= 0) game.suspended = true;
    }

    public boolean loadRecord(String name, byte[] data) {
        byte[] record = (byte[]) records.get(name);
        if (record == null) return false;
        System.arraycopy(record, 0, data, 0, record.length);
        return record.length == data.length;
    }

    public boolean saveRecord(String name, byte[] data) {
        records.put(name, data.clone());
        return true;
    }

    public int random() {
        return rng.nextInt();
    }
}
