package engine.sprite;

/** Reads what a sprite shows, for tests outside the engine's package. */
public class Peek {
    /** The shown text of each child, buffered characters included. */
    public static String texts(Sprite parent) {
        StringBuffer out = new StringBuffer();
        for (Sprite s = parent.firstChild; s != null; s = s.nextSibling) {
            if (s instanceof TextRenderer) out.append(text((TextRenderer) s)).append('|');
        }
        return out.toString();
    }

    public static String text(TextRenderer t) {
        StringBuffer out = new StringBuffer(t.text);
        for (int i = t.charCount - 1; i >= 0; i--) out.append((char) t.charBuf[i]);
        return out.toString();
    }

    public static Sprite last(Sprite parent) {
        Sprite s = parent.firstChild;
        while (s != null && s.nextSibling != null) s = s.nextSibling;
        return s;
    }

    public static int frame(Sprite s) {
        return s.effectIndex;
    }

    public static Sprite parent(Sprite s) {
        return s.parent;
    }
}
