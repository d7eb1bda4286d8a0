package device.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: one canvas running golf.Golf. The canvas's showNotify starts the game thread and its
 * hideNotify stops it.
 */
public class Vmidlet extends MIDlet {
    MidpCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MidpCanvas(this, "golf.Golf");
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
