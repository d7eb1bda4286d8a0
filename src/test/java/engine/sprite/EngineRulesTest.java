/*
 * Checks engine rules on small hand-built inputs: dirty rectangles, the key queue, menu input,
 * fixed-point units (32768 is one, a full turn is 32768), text wrapping and number fields, font
 * metrics, packed frames, the sprite set's memory release, depth-tested drawing, table heights,
 * ball physics and the course view. The font loaded once in loadFont becomes the default, so every
 * TextRenderer here measures with it. The slope and view helpers build a 16 by 16 table falling
 * along x and a 64 by 64 camera over it.
 */
package engine.sprite;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the jobs rest on. */
public class EngineRulesTest {
    static Font font;

    @BeforeClass
    public static void loadFont() {
        font = new Font();
        assertTrue(font.load("f10.bin"));
        TextRenderer.setDefaultFont(font);
    }

    /**
     * dirtyCount counts ints, four per rectangle, so eight rectangles give 32.
     */
    static int[] rects(GameCore g) {
        int[] out = new int[g.dirtyCount];
        System.arraycopy(g.dirtyRects, 0, out, 0, out.length);
        return out;
    }

    @Test
    public void dirtyRectanglesMergeWidenClipAndCap() {
        GameCore g = new GameCore();
        g.setSize(100, 100);
        // Starts from an empty list, whatever setSize may have queued.
        g.dirtyCount = 0;
        g.propagateDirtyRect(0, 0, 10, 10);
        // Overlapping rectangles merge into their bounding box, 0, 0, 20, 20; one already inside
        // adds nothing.
        g.propagateDirtyRect(5, 5, 20, 20);
        assertArrayEquals(new int[] {0, 0, 20, 20}, rects(g));
        g.propagateDirtyRect(2, 2, 4, 4);
        assertArrayEquals(new int[] {0, 0, 20, 20}, rects(g));
        g.propagateDirtyRect(50, 50, 51, 51);
        g.propagateDirtyRect(95, 95, 120, 120);
        // The one-pixel rectangle is widened to 8 by 8, and the one past the edge is clipped to
        // 100.
        assertArrayEquals(new int[] {0, 0, 20, 20, 50, 50, 58, 58, 95, 95, 100, 100}, rects(g));
        // rectangles sharing only a horizontal edge merge
        g.propagateDirtyRect(0, 20, 20, 30);
        // The merged rectangle is taken out and its union added at the end.
        assertArrayEquals(new int[] {50, 50, 58, 58, 95, 95, 100, 100, 0, 0, 20, 30}, rects(g));
        // Eight more separate rectangles would make eleven, 44 ints; the count stays at 32.
        for (int i = 0; i < 8; i++) g.propagateDirtyRect(i * 10, 70, i * 10 + 8, 78);
        assertEquals(32, g.dirtyCount);
    }

    @Test
    public void keyQueueHoldsNineAndHoldsBackFireWhileADirectionIsDown() {
        GameCore g = new GameCore();
        // Twelve keys go in but only the first nine come back, then 0 for an empty queue.
        for (char k = 'a'; k < 'a' + 12; k++) g.keyDown(k);
        for (char k = 'a'; k < 'a' + 9; k++) assertEquals(k, g.readKey());
        assertEquals(0, g.readKey());
        g.keyDown((char) 1);
        g.keyDown((char) 5);
        assertEquals(1, g.readKey());
        assertEquals(0, g.readKey());
        // Once key 1 is released, key 5 passes through.
        g.keyUp((char) 1);
        g.keyDown((char) 5);
        assertEquals(5, g.readKey());
    }

    @Test
    public void menuWrapsPicksByKeyConfirmsAndTakesTaps() {
        MenuSprite menu = new MenuSprite();
        menu.addOption("1 One");
        menu.addOption("2 Two");
        menu.addOption("3 Three");
        // Lays out the options, so the tap below can find the third option's top.
        menu.applyTransform(0, 0, 32768);
        // Key 3 from the first option wraps to the last, index 2; key 4 from the last wraps back
        // to 0.
        assertEquals(0, menu.handleInput((char) 3, 0, 0));
        assertEquals(2, menu.getSelectedIndex());
        menu.handleInput((char) 4, 0, 0);
        assertEquals(0, menu.getSelectedIndex());
        // A digit picks the option whose label starts with it and is returned; an unmatched key
        // comes back unchanged, and key 5 returns the selected label's first character.
        assertEquals('2', menu.handleInput('2', 0, 0));
        assertEquals(1, menu.getSelectedIndex());
        assertEquals('x', menu.handleInput('x', 0, 0));
        assertEquals('2', menu.handleInput((char) 5, 0, 0));
        int y = menu.firstChild.nextSibling.nextSibling.top + 1;
        // Key 5 with a point inside the third option selects it, which then shows at full alpha
        // while the others show at half.
        assertEquals('3', menu.handleInput((char) 5, 1, y));
        assertEquals(32768, menu.firstChild.nextSibling.nextSibling.getAlpha());
        assertEquals(16384, menu.firstChild.getAlpha());
    }

    @Test
    public void fixedPointMathHoldsItsUnits() {
        // A quarter turn is 8192, so sin and cos peak at 32768; sqrt(4.0) is 2.0, 3 times 0.5 is
        // 1.5, and 3 divided by 0.5 is 6.
        assertEquals(0, FixedMath.sin(0), 2);
        assertEquals(32768, FixedMath.sin(8192), 2);
        assertEquals(-32768, FixedMath.cos(16384), 2);
        assertEquals(65536, FixedMath.sqrt(131072), 2);
        assertEquals(5 << 15, FixedMath.magnitude(3 << 15, 4 << 15), 8);
        assertEquals(3 << 14, FixedMath.multiply(3 << 15, 1 << 14));
        assertEquals(3 << 16, FixedMath.divide(3 << 15, 1 << 14));
        Sprite s = new Sprite();
        // The first argument is the sideways part: (1, 0) gives a quarter turn and (0, -1) gives a
        // half turn.
        assertEquals(8192, s.atan2(32768, 0), 16);
        assertEquals(0, s.atan2(0, 32768), 16);
        assertEquals(-8192, s.atan2(-32768, 0), 16);
        assertEquals(16384, s.atan2(0, -32768), 16);
        // the estimate takes the largest component whole, whichever axis holds it
        Curve c = new Curve();
        c.set(1 << 15, 2 << 15, 3 << 15);
        // For (1, 2, 3): 3 whole, plus 2 times 11/32 (0.6875), plus 1/4, giving 3.9375 against the
        // true 3.74.
        assertEquals((3 << 15) + ((2 << 15) * 11 >> 5) + (1 << 13), c.approxLength());
    }

    @Test
    public void textWrapsAtTheLastSpaceAndLeavesLongWords() {
        TextRenderer t = new TextRenderer();
        // The width fits exactly "aaa bbb"; the height starts at 0 and grows to three lines.
        t.setSize(font.stringWidth("aaa bbb"), 0);
        t.wrapText(new StringBuffer("aaa bbb ccc dddddddddddddddd"));
        assertEquals("aaa bbb\nccc\ndddddddddddddddd", t.toString());
        assertEquals(3 * font.getLineHeight(), t.getHeight());
        // a space on an earlier line is never the break for a later one
        t.setSize(font.stringWidth("aaa bbb"), 0);
        // The long word gets its own line instead of breaking at the space ending the first line.
        t.wrapText(new StringBuffer("aaa \ndddddddddddddddd eee"));
        assertEquals("aaa \ndddddddddddddddd\neee", t.toString());
    }

    @Test
    public void numberFieldsDrawTheSignFirstAndNoticeSwappedDigits() {
        TextRenderer t = new TextRenderer("Hole ");
        // Three places hold "-21" with its sign.
        t.setCapacity(3);
        t.setNumber(-21);
        assertEquals("Hole -21", Peek.text(t));
        t.setNumber(12);
        // 12 and 21 share their digits, so the state must change with their order for the swap to
        // show.
        int shown = t.computeState(0, 0, 0);
        t.setNumber(21);
        assertTrue(shown != t.computeState(0, 0, 0));
    }

    @Test
    public void fontMeasuresAndDrawsGlyphs() {
        assertTrue(font.getLineHeight() >= 9 && font.getLineHeight() <= 12);
        assertTrue(font.charWidth('W') > font.charWidth('i'));
        // A character the font lacks measures 0.
        assertEquals(0, font.charWidth('\u00e9'));
        assertEquals(font.spaceWidth, font.charWidth(' '));
        assertEquals(font.charWidth('H') * 2 + font.spaceWidth, font.stringWidth("H H"));
        int[] pixels = new int[20 * 20];
        // Drawn twice as large in white at full alpha; the corner pixel stays 0.
        font.drawChar('H', pixels, 20, 20, 0, 0, 20, 20, 2 << 15, 2 << 15, 0xFFFFFF, 32768);
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) if (pixels[i] == 0xFFFFFF) lit++;
        assertTrue(lit > 8);
        assertEquals(0, pixels[0]);
    }

    @Test
    public void packedFramesDecodeColoursCacheSkipsAndOpacity() {
        FrameInfo f = new FrameInfo();
        f.width = 6;
        f.height = 1;
        f.packedData = new byte[] {0x7C, 0x00, (byte) 150, (byte) 136, (byte) 129, (byte) 150};
        int[] out = new int[6];
        f.decodeSprite(out);
        assertEquals(0xFFF80000, out[0]);
        assertEquals(0xFFF80000, out[1]);
        assertEquals(0, out[2]);
        assertEquals(0, out[3]);
        // The top three bits carry the opacity level, 2 here, apart from the colour; skipped
        // pixels stay 0.
        assertEquals(2, out[4] >>> 29);
        assertEquals(0xF80000, out[4] & 0xFFFFFF);
    }

    @Test
    public void spriteSetUnpacksFramesAndFreesThemUnderMemoryPressure() {
        SpriteEffect set = new SpriteEffect(null, "golf", 0);
        FrameInfo ball = set.getFrame(11);
        int[] pixels = set.unpack(11);
        // The ball frame's centre pixel is at full opacity, 7, and its corner is transparent.
        assertEquals(7, pixels[4 * ball.width + 4] >>> 29);
        assertEquals(0, pixels[0]);
        set.unpack(12);
        int budget = FixedMath.memoryBudget;
        // A negative budget makes reportMemory free every unpacked frame except the current one,
        // 12. The static budget is restored afterwards.
        FixedMath.memoryBudget = -1;
        set.reportMemory(1);
        assertNull(ball.image);
        assertNotNull(set.getFrame(12).image);
        FixedMath.memoryBudget = budget;
    }

    @Test
    public void spritesHideBehindNearerPixelsAndShadowsDarkenTheGround() {
        SpriteEffect set = new SpriteEffect(null, "golf", 0);
        int[] dest = new int[16 * 16];
        // The first 128 pixels, the top eight rows, stand at depth 5, the rest at depth 50.
        for (int i = 0; i < dest.length; i++) dest[i] = (i < 128 ? 5 : 50) << 24 | 0x808080;
        // At depth 20 the ball hides behind row 7 (depth 5) but covers row 10 (depth 50), taking
        // depth 20 in its top byte.
        set.renderFrame(11, dest, 16, 16, 4, 4, 16, 16, 4 << 15, 4 << 15, 32768, 20, 32768);
        assertEquals(0x808080, dest[7 * 16 + 8] & 0xFFFFFF);
        assertEquals(20 << 24 | 0xF8F8F8, dest[10 * 16 + 8]);
        for (int i = 0; i < dest.length; i++) dest[i] = 50 << 24 | 0x808080;
        // Frame 12 draws as a shadow that darkens the ground; it is cut at half its scaled height,
        // so row 12 keeps its grey.
        set.renderFrame(12, dest, 16, 16, 2, 8, 14, 14, 2 << 15, 8 << 15, 16384, 49, 32768);
        assertEquals(0x202020, dest[9 * 16 + 9] & 0xFFFFFF);
        assertEquals(0x808080, dest[12 * 16 + 9] & 0xFFFFFF);
    }

    /**
     * With heightScale 32768 and base 0, each cell stands 16 minus its column yards high, falling
     * one yard per column along x.
     */
    static Table slope(int friction) {
        Table t = new Table();
        t.setSize(16, 16);
        t.heightScale = 32768;
        for (int i = 0; i < t.cellCount; i++) {
            t.setCellHeight(i, 16 - i % 16);
            t.setCellPhysics(i, friction, 0);
        }
        return t;
    }

    @Test
    public void tableInterpolatesHeightsBetweenCells() {
        Table t = slope(16384);
        assertEquals(16 << 15, t.heightAt(0, 0));
        // Halfway between columns 0 and 1 (heights 16 and 15) gives 15.5.
        assertEquals((31 << 15) / 2, t.heightAt(1 << 14, 5 << 15));
        // x = 40 clamps to column 14 with a full fraction, reaching column 15's height of 1.
        assertEquals(1 << 15, t.heightAt(40 << 15, 0), 2);
        assertEquals(17, t.indexAt(1 << 15, 1 << 15));
    }

    @Test
    public void ballRollsDownhillAndStopsDeadInWater() {
        AudioPredictor.setGravity(-359834);
        AudioPredictor p = new AudioPredictor();
        p.setTerrain(slope(9830));
        // The ball starts on the ground at x = 4, where the slope stands 12 high, and should roll
        // towards larger x, downhill.
        p.setPosition(4 << 15, 12 << 15, 8 << 15);
        for (int i = 0; i < 60; i++) p.step(512);
        assertTrue(p.grounded);
        assertTrue(p.position.x > 5 << 15);
        assertEquals(p.position.y, p.table.heightAt(p.position.x, p.position.z));
        p.setTerrain(slope(32768));
        p.setPosition(4 << 15, 12 << 15, 8 << 15);
        // Thrown uphill at friction 32768, the ball comes to a full stop within 40 steps.
        p.setVelocity(-5 << 15, 0, 0);
        for (int i = 0; i < 40; i++) p.step(512);
        assertEquals(0, p.velocity.length());
    }

    /** A 64 by 64 view from the slope's (8, 15), looking towards z = 0. */
    static TerrainView view(Table t, boolean ownBuffer) {
        TerrainView view = new TerrainView(64, 64, ownBuffer);
        view.terrain = t;
        // focus 81915 gives a focal length of 127 pixels after integer division by 640; horizon at
        // row 20.
        view.setMaxDepth(8388607);
        view.setFocus(81915);
        view.setHorizon(20);
        view.setPosition(8 << 15, 0, 15 << 15);
        // lookAt from (8, 15) to (8, 0) gives heading 0, so ahead is towards negative z.
        view.lookAt(8 << 15, 0);
        return view;
    }

    @Test
    public void courseViewProjectsChildrenAndHidesThoseBehind() {
        Table t = slope(16384);
        TerrainView view = view(t, true);
        assertEquals(0, view.getHeading());
        assertEquals(t.heightAt(8 << 15, 15 << 15), view.minHeight);
        // The eye stands 4 yards behind, at z = 19: ahead is 14 yards in front, behind is 11 yards
        // back, below NEAR.
        Sprite ahead = new Sprite(0, 0, 4, 4, -1);
        ahead.setPosition(8 << 15, 0, 5 << 15);
        Sprite behind = new Sprite(0, 0, 4, 4, -1);
        behind.setPosition(8 << 15, 0, 30 << 15);
        view.addChild(ahead);
        view.addChild(behind);
        view.applyTransform(0, 0, 32768);
        assertEquals(0, ahead.clipState);
        assertEquals(1, behind.clipState);
        // Centred on column 32; 4 pixels at a zoom of 127 / 14, about 9.07, come to 36.
        assertEquals(32, ahead.left, 1);
        assertEquals(36, ahead.right - ahead.left, 1);
        assertEquals(2 << 15, view.offsetZ(0, 2 << 15), 2);
        int[] screen = new int[64 * 64];
        // setSize marked the view moved, so this render casts the terrain into its own buffer
        // first.
        view.render(screen, 64, 64, 0, 0, 64, 64);
        assertEquals(255, view.pixels[63] >>> 24);
        // The top right corner is sky at depth 255; the bottom centre is ground less than 10 yards
        // off.
        assertTrue(view.pixels[63 * 64 + 32] >>> 24 < 10);
        // a frozen view draws the same straight into its parent's buffer
        TerrainView frozen = view(t, false);
        assertNull(frozen.pixels);
        int[] direct = new int[64 * 64];
        // Only rows 32 to 63 are drawn, straight into the given buffer.
        frozen.render(direct, 64, 64, 0, 32, 64, 64);
        assertArrayEquals(java.util.Arrays.copyOfRange(view.pixels, 32 * 64, 64 * 64), java.util.Arrays.copyOfRange(direct, 32 * 64, 64 * 64));
        view.setHeading(8192);
        // At a quarter turn, an offset 2 to the right moves 2 along z.
        assertEquals(2 << 15, view.offsetZ(2 << 15, 0), 2);
    }
}
