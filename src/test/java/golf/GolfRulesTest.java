/*
 * Checks Golf's rules directly, on a game already in state 6 on hole one, by calling private
 * no-argument methods through reflection and setting fields by hand. Tests cover club choice from
 * the ball's distance to the cup, score titles against par, the save byte layout and the key
 * check.
 */
package golf;

import static org.junit.Assert.*;

import engine.sprite.Peek;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Golf's rules: club choice, scoring, the save layout and the lock. */
public class GolfRulesTest {
    TestHost host;
    Golf game;

    @Before
    public void startHoleOne() {
        host = new TestHost();
        game = TestHost.start(host, 176, 176);
        host.run(3);
        host.press('1');
        host.runUntil(6, 50);
    }

    /**
     * Uses getDeclaredMethod with no parameter types, so it only reaches no-argument methods
     * declared on Golf itself.
     */
    Object call(String name) throws Exception {
        Method m = Golf.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(game);
    }

    /**
     * Offsets are in whole units from the cup, shifted into 1 << 15 fixed point. The height is
     * read from the course table so the ball sits on the ground.
     */
    void ballAt(int dx, int dz) throws Exception {
        int x = game.cupSprite.getAuxA() + (dx << 15), z = game.cupSprite.getAuxC() + (dz << 15);
        game.ballSprite.setPosition(x, game.table.heightAt(x, z), z);
        call("placeBallAtCup");
    }

    @Test
    public void clubIsChosenForTheDistanceAndThePutterOnTheGreen() throws Exception {
        assertEquals(0, game.clubIndex);
        ballAt(0, 175);
        // At 175 from the cup the shortest club listed as reaching at least that far, the 185
        // iron, is picked.
        assertEquals("4i-185", game.clubLabel.toString());
        ballAt(0, 40);
        assertEquals(9, game.clubIndex);
        ballAt(0, 8);
        assertEquals(10, game.clubIndex);
        // Eight yards is shown in feet: 8 * 3 = 24.
        assertEquals("Feet 24", Peek.text(game.distanceLabel));
    }

    @Test
    public void scoreTitlesFollowStrokesAgainstPar() throws Exception {
        String[] titles = {"Double Eagle!", "Eagle!", "Birdie!", "Par", "Score"};
        // Hole one is par 4, so 1 to 5 strokes run from three under to one over.
        for (int strokes = 1; strokes <= 5; strokes++) {
            game.holeNumber = 0;
            game.roundScore = 0;
            game.strokes = strokes;
            call("holeComplete");
            assertEquals(titles[strokes - 1], game.titleLabel.toString());
            // Removing the header before the next call keeps each call showing a fresh one.
            game.removeSprite(game.header);
        }
        assertEquals("Hole 1: +1", game.holeScoreLabel.toString());
        assertEquals("Round: +1", game.roundLabel.toString());
    }

    @Test
    public void saveKeepsHoleScoreFlagsAndFirstDayLittleEndian() throws Exception {
        byte[] first = (byte[]) host.records.get("par72golf");
        // The day number is whole days since the epoch, cut to 16 bits.
        int day = (int) (System.currentTimeMillis() / 86400000L) & 0xFFFF;
        assertEquals(day, first[6] & 0xFF | (first[7] & 0xFF) << 8);
        game.holeNumber = 17;
        game.roundScore = 300;
        game.soundOff = true;
        call("saveGame");
        byte[] saved = (byte[]) host.records.get("par72golf");
        // Round score 300 is 0x12C, stored little endian as 44, 1. The flag bytes read 3 with
        // sound off.
        assertArrayEquals(new byte[] {17, 0, 44, 1, 3, 0}, java.util.Arrays.copyOf(saved, 6));
        assertEquals(day, saved[6] & 0xFF | (saved[7] & 0xFF) << 8);
    }

    @Test
    public void keysOutsideTheWindowKeepTheGameLocked() throws Exception {
        int day = game.saveData[6] & 0xFF | (game.saveData[7] & 0xFF) << 8;
        // Zero, two days before the first day, thirty days after it, and 65535 must each leave
        // needsKey true.
        int[] wrong = {0, day - 2, day + 30, 65535};
        for (int i = 0; i < wrong.length; i++) {
            game.saveData[8] = (byte) wrong[i];
            game.saveData[9] = (byte) (wrong[i] >> 8);
            assertEquals(Boolean.TRUE, call("needsKey"));
        }
    }
}
