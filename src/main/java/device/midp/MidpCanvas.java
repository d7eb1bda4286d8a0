package device.midp;

import engine.sprite.GameCore;
import engine.sprite.Sprite;
import engine.sprite.GameHost;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class MidpCanvas extends Canvas implements GameHost, Runnable {
    int canvasHeight;
    MIDlet midlet;
    int canvasWidth;
    GameCore core;
    boolean needsResize;
    String platform;

    boolean running;
    boolean paintDone;
    Player player;
    Random rng = new Random();

    public final boolean loadSound(String name) {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }

            InputStream stream = getClass().getResourceAsStream(new StringBuffer("/").append(name).append(".wav").toString());
            player = Manager.createPlayer(stream, "audio/x-wav");
            player.prefetch();
            return true;
        } catch (Throwable e) {
            player = null;
            return false;
        }
    }

    public final void playSound() {
        try {
            if (player != null) player.start();
        } catch (Throwable e) {
        }
    }

    public final void destroy() {
        stopThread();
        midlet.notifyDestroyed();
    }

    public final boolean decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
        try {
            Image img = Image.createImage(data, offset, length);
            int w = img.getWidth();
            img.getRGB(pixels, pixelOffset, w, 0, 0, w, img.getHeight());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    protected final void hideNotify() {
        stopThread();
    }

    public final boolean supportsWav() {
        try {
            String[] formats = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].equals("audio/x-wav")) return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    // maps device key codes and game actions to the engine's key codes
    private char toGameKey(int keyCode) {
        int code = keyCode;
        if (keyCode < 0) {
            try {
                code = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (code <= 0) return '\u0005';
        }

        switch (code) {
            case 1:
                return '\u0003';
            case 2:
                return '\u0001';
            case 5:
                return '\u0002';
            case 6:
                return '\u0004';
            case 8:
            case 13:
                return '\u0005';
            default:
                return (char) code;
        }
    }

    protected final void keyPressed(int keyCode) {
        core.keyDown(toGameKey(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        core.keyUp(toGameKey(keyCode));
    }

    public final void paint(Graphics g) {
        GameCore gc = core;
        int[] pix = gc.pixels;
        if (platform.equals("j2me") || pix == null) {
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        if (pix != null) {
            int x = g.getClipX();
            int y = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();
            int bw = gc.getWidth();
            int yEnd = y + h;

            // a narrow clip reaching the bottom row draws that row on its own with scanlength 0
            boolean clipBottom = yEnd == gc.getHeight() && w < bw;
            if (clipBottom) {
                yEnd--;
            }

            while (y < yEnd) {
                int rows = yEnd - y;
                if (rows > 32) rows = 32;
                g.drawRGB(pix, y * bw + x, bw, x, y, w, rows, false);
                y += rows;
            }
            if (clipBottom) {
                g.drawRGB(pix, y * bw + x, 0, x, y, w, 1, false);
            }
        }
        paintDone = true;
    }

    public final void repaintRegion(int x, int y, int x2, int y2) {
        if (x2 > 0 && y < canvasHeight && y2 > 0) {
            int w = x2 - x;
            int h = y2 - y;
            paintDone = false;
            repaint(x, y, w, h);
            serviceRepaints();
            for (int i = 0; i < 100 && !paintDone; i++) {
                sleep(10);
            }
        }
        if (needsResize) {
            needsResize = false;
            GameCore gc = core;
            int w = canvasWidth;
            int h = canvasHeight;
            gc.setSize(w, h);
        }
    }

    public final void run() {
        if (core.host == null) {
            core.activate(this);
            needsResize = false;
            GameCore gc = core;
            int w = canvasWidth;
            int h = canvasHeight;
            gc.setSize(w, h);
        }

        boolean again;
        do {
            core.run();
            // a show that came while the loop was stopping cleared the stop: this thread goes on
            synchronized (this) {
                again = !core.suspended;
                core.suspended = false;
                running = again;
            }
        } while (again);
    }

    protected final void showNotify() {
        startThread();
    }

    protected final void sizeChanged(int width, int height) {
        if (width != canvasWidth || height != canvasHeight) {
            canvasWidth = width;
            canvasHeight = height;
            needsResize = true;
        }
    }

    private final synchronized void startThread() {
        core.suspended = false;
        if (running) return;
        running = true;
        Thread t = new Thread(this);
        t.start();
    }

    final void stopThread() {
        if (running) core.suspended = true;
    }

    public final int currentMillis() {
        return (int)System.currentTimeMillis();
    }

    MidpCanvas(Vmidlet midlet, String className) {
        platform = System.getProperty("microedition.platform");
        if (platform == null) platform = "";
        if (platform.equals("") || platform.equals("j2me")) {
            String model = System.getProperty("device.model");
            if (model != null) platform = model;
        }

        this.midlet = midlet;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        core = (GameCore) Sprite.createFromClassName(className);
    }

    public final void sleep(int millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    public final boolean loadRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            int n = store.getRecord(1, data, 0);
            store.closeRecordStore();
            return n == data.length;
        } catch (RecordStoreException e) {
            closeStore(store);
            return false;
        }
    }

    public final boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            closeStore(store);
            return false;
        }
    }

    // closes a store left open by a failed read or write
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public final int random() {
        return rng.nextInt();
    }

    protected final void pointerPressed(int x, int y) {
        GameCore gc = core;
        gc.pointerX = x;
        gc.pointerY = y;
        gc.keyDown('\u0005');
    }

    protected final void pointerReleased(int x, int y) {
        GameCore gc = core;
        gc.pointerX = x;
        gc.pointerY = y;
        gc.keyUp('\u0005');
    }
}
