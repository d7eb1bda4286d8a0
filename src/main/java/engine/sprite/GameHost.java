/*
 * Interface through which the engine reaches the platform for sound, image decoding, repainting,
 * timing, sleeping, record storage and random numbers. The MIDP canvas implements it.
 */
package engine.sprite;

public interface GameHost {
    public abstract boolean loadSound(String name);
    public abstract void playSound();
    public abstract void destroy();
    public abstract boolean decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset);
    public abstract boolean supportsWav();
    public abstract void repaintRegion(int x, int y, int x2, int y2);
    public abstract int currentMillis();
    public abstract void sleep(int millis);
    public abstract boolean loadRecord(String name, byte[] data);
    public abstract boolean saveRecord(String name, byte[] data);
    public abstract int random();
}
