/*
 * Drives a whole Golf game through TestHost, with no device, and checks each feature by the state
 * number, sprite texts, pixels, sounds and saved records it leaves behind. Each test gets a fresh
 * host and game from startGame, so no test sees another's records or settings. Keys go in through
 * host.press, and host.run or runUntil then lets the loop advance a counted number of sleeps.
 * Where a dialog only shows up mid-loop, the test puts its keys in host.atSleep, which runs at
 * every sleep. Positions are fixed point with 1 << 15 to a unit, and angles wrap at 0x8000.
 */
package golf;

import static org.junit.Assert.*;

import engine.sprite.Peek;
import engine.sprite.Sprite;
import engine.sprite.TextRenderer;

import org.junit.Before;
import org.junit.Test;

/** One test for each job of JOBS.md, through Golf as MidpCanvas runs it. */
public class GolfJobsTest {
    /**
     * Replaced before every test, so in-memory records and sounds start empty each time.
     */
    TestHost host;
    Golf game;

    @Before
    public void startGame() {
        host = new TestHost();
        // The three sleeps after start let the first frames run, so the title state and menu exist
        // before any assertion.
        game = TestHost.start(host, 176, 176);
        host.run(3);
    }

    /**
     * Presses '1' on the start menu and waits up to 50 sleeps for state 6. The two extra sleeps
     * let that state draw its views before a test reads them.
     */
    void newGame() {
        host.press('1');
        host.runUntil(6, 50);
        host.run(2);
    }

    /** Puts the ball on the cup and putts it softly: it drops at once. */
    void holeOut() throws Exception {
        // Picks the '*' entry of the club menu, the same pick clubMenuChangesTheClubAndZeroKeepsIt
        // checks by golfer frame 22.
        host.press('1', '*');
        host.run(4);
        // The cup's aux A, B and C are taken as the ball's x, height and z, the same order
        // GolfRulesTest.ballAt uses with setPosition.
        game.ballSprite.setPosition(game.cupSprite.getAuxA(), game.cupSprite.getAuxB(), game.cupSprite.getAuxC());
        host.press('5');
        host.run(1);
        host.press('5');
        // runUntil steps eight sleeps at a time, so state 10 can already be some sleeps old when
        // this returns.
        host.runUntil(10, 200);
    }

    @Test
    public void startShowsSkyTitleAndMainMenu() {
        assertEquals(9, game.state);
        assertEquals(0x005995, game.pixels[0] & 0xFFFFFF);
        // Reads row 55, column 88 of the 176-wide frame buffer, masking off alpha.
        assertEquals(0xE8C040, game.pixels[55 * 176 + 88] & 0xFFFFFF);
        assertEquals(0, Peek.frame(game.splashSprite));
        assertEquals("1 New game|2 Resume game|3 Sound on|4 Help|5 About|6 Unlock|9 Exit|", Peek.texts(game.pauseMenu));
    }

    @Test
    public void newGameShowsHoleOneWithInfoAndPlayMenu() {
        newGame();
        assertTrue(game.course.isVisible());
        assertEquals(0, game.holeNumber);
        // The wind figure is windX rounded to the nearest whole unit: adding 16384, half of 1 <<
        // 15, before the shift rounds, so 49152 gives 2 rather than 1.
        assertEquals("Hole 1|Par 4 - 1|Yards 360|1W-250|Wind " + ((game.windX + 16384) >> 15) + "|", Peek.texts(game.menuRoot));
        assertEquals("1 Club|4 Left|5 Swing|6 Right|7 Above|9 Back|", Peek.texts(game.mainMenu));
        // Whichever of splashSprite or aboutPanel is still referenced must have been taken out of
        // the sprite tree.
        assertNull(Peek.parent(game.splashSprite == null ? game.aboutPanel : game.splashSprite));
        // the course view is drawn: sky at the top, terrain at the bottom
        assertEquals(255, game.course.pixels[176] >>> 24);
        assertTrue((game.course.pixels[175 * 176] >>> 24) < 5);
    }

    @Test
    public void aimTurnsTheViewPastItsLimitAndCameraStaysAboveMinimum() {
        newGame();
        int heading = game.course.getHeading();
        int aim = game.aimAngle;
        // Eight presses of '4' move the aim by 128 each, 1024 in all, and leave the view heading
        // alone.
        host.press('4', '4', '4', '4', '4', '4', '4', '4');
        host.run(10);
        assertEquals(aim - 1024, game.aimAngle);
        assertEquals(heading, game.course.getHeading());
        host.press('4');
        host.run(3);
        // The ninth press goes past the limit: the heading now follows the aim at aim - 1152,
        // wrapped into 0..0x7FFF.
        assertEquals((aim - 1152) & 0x7FFF, game.course.getHeading());
        int y = game.course.getAuxB();
        host.press('2');
        host.run(3);
        // One press of '2' raises the camera by 65536, two units of 1 << 15.
        assertEquals(y + 65536, game.course.getAuxB());
        host.press('8', '8', '8');
        host.run(5);
        // Three presses of '8' would go below the floor, so the camera stops at minCameraY.
        assertEquals(game.minCameraY, game.course.getAuxB());
    }

    @Test
    public void clubMenuChangesTheClubAndZeroKeepsIt() {
        newGame();
        host.press('1', '3');
        host.run(4);
        assertEquals(2, game.clubIndex);
        assertEquals("3i-200", game.clubLabel.toString());
        assertEquals(13, Peek.frame(game.golfer));
        // Picking '0' in the club menu leaves clubIndex at 2.
        host.press('1', '0');
        host.run(4);
        assertEquals(2, game.clubIndex);
        host.press('1', '*');
        host.run(4);
        assertEquals(22, Peek.frame(game.golfer));
    }

    @Test
    public void fullSwingFliesLandsAndCountsTheStroke() {
        newGame();
        int startZ = game.ballSprite.getAuxC();
        host.press('5');
        host.run(3);
        assertEquals(11, game.state);
        // State 0 is reached once the ball is in the air, by which point the stroke has been
        // counted. Waiting on to state 6 must not count it twice.
        host.runUntil(0, 400);
        assertEquals(1, game.strokes);
        host.runUntil(6, 3000);
        assertEquals(6, game.state);
        assertEquals(1, game.strokes);
        // Z falls as the ball travels, and a yard here is 1 << 15. The window around the driver's
        // 250 allows for wind and roll.
        int yards = (startZ - game.ballSprite.getAuxC()) >> 15;
        assertTrue("carried " + yards, yards > 180 && yards < 320);
        assertTrue(host.sounds.contains("hit"));
    }

    @Test
    public void flightSwitchesToTheMapAndBackWhenTheBallStops() {
        newGame();
        host.press('5');
        host.run(3);
        host.runUntil(0, 400);
        // Pressing '7' while in state 0 switches to the overview map in state 8, not the state-4
        // map used at rest.
        host.press('7');
        host.run(2);
        assertEquals(8, game.state);
        assertTrue(game.worldRoot.isVisible());
        assertFalse(game.course.isVisible());
        int z = game.shadowSprite.getPosY();
        host.run(20);
        // The shadow's screen y shrinking over 20 sleeps shows the map view is following the ball.
        assertTrue(game.shadowSprite.getPosY() < z);
        host.runUntil(6, 3000);
        assertTrue(game.course.isVisible());
        assertFalse(game.worldRoot.isVisible());
    }

    @Test
    public void overviewMapPansZoomsAndCoversTheScreen() {
        newGame();
        host.press('7');
        host.run(3);
        assertEquals(4, game.state);
        assertTrue(game.worldRoot.isVisible());
        int scale = game.worldRoot.getScale();
        host.press('1');
        host.run(3);
        // '1' zooms in, raising the scale.
        assertTrue(game.worldRoot.getScale() > scale);
        int x = game.worldRoot.getPosX();
        host.press('4');
        host.run(3);
        // '4' pans, moving the world's left edge right.
        assertTrue(game.worldRoot.getPosX() > x);
        for (int i = 0; i < 6; i++) {
            host.press('3', '6', '8');
            host.run(3);
            // The map's side on screen is scale * 512 in fixed point. Each edge is compared with
            // the 176-pixel screen, shifted into the same units.
            int left = game.worldRoot.getPosX(), top = game.worldRoot.getPosY(), size = game.worldRoot.getScale() * 512;
            assertTrue(left <= 0 && top <= 0 && left + size >= 176 << 15 && top + size >= 176 << 15);
        }
        host.press('9');
        host.run(3);
        assertEquals(6, game.state);
        assertTrue(game.course.isVisible());
    }

    @Test
    public void waterCostsAStrokeAndReturnsTheBall() {
        newGame();
        int tee = game.ballSprite.getAuxC();
        host.press('5');
        // The second '5' comes 80 sleeps into the swing. The test relies on that timing sending
        // the ball into water on hole one.
        host.run(80);
        host.press('5');
        host.runUntil(5, 3000);
        assertEquals(5, game.state);
        // One stroke for the shot plus one penalty.
        assertEquals(2, game.strokes);
        assertTrue(host.sounds.contains("water"));
        host.runUntil(6, 200);
        assertEquals(tee, game.ballSprite.getAuxC());
    }

    @Test
    public void outOfBoundsCostsAStrokeAndReturnsTheBall() {
        newGame();
        int tee = game.ballSprite.getAuxA();
        for (int i = 0; i < 4; i++) {
            // Four rounds of eight presses of '4' turn the aim by 4096, an eighth of the 0x8000
            // wrap, far enough for the drive to leave the course.
            host.press('4', '4', '4', '4', '4', '4', '4', '4');
            host.run(9);
        }
        host.press('5');
        host.run(3);
        host.runUntil(4, 3000);
        assertEquals(4, game.state);
        assertEquals("Out of bounds", game.messageLabel.toString());
        assertEquals(2, game.strokes);
        // The ball's x is back at the tee, so the penalty replays from where the shot began.
        assertEquals(tee, game.ballSprite.getAuxA());
    }

    @Test
    public void holeOutShowsTheScoreSavesAndGoesOn() throws Exception {
        newGame();
        holeOut();
        assertEquals(10, game.state);
        assertTrue(game.header.isVisible());
        assertEquals("Double Eagle!|Hole 1: -3|Strokes: 1|Round: -3|Score: 1|", Peek.texts(game.header));
        byte[] saved = (byte[]) host.records.get("par72golf");
        // Byte 0 is the next hole index, 1, and byte 2 is the low byte of roundScore, 1, matching
        // "Score: 1". This follows the save layout GolfRulesTest checks.
        assertEquals(1, saved[0]);
        assertEquals(1, saved[2]);
        assertTrue(host.sounds.contains("incup"));
    }

    @Test
    public void lastHoleEndsTheRoundAndReturnsToTheTitle() throws Exception {
        newGame();
        // Setting the hole index to 17 makes the hole played here the eighteenth.
        game.holeNumber = 17;
        holeOut();
        assertEquals("Game Over", game.titleLabel.toString());
        assertEquals(0, game.holeNumber);
        host.press('5');
        host.runUntil(9, 20);
        assertEquals(9, game.state);
        assertNotNull(game.splashSprite);
    }

    @Test
    public void lockedGameAsksForAKeyAfterHoleOneAndStartsOver() throws Exception {
        newGame();
        holeOut();
        final boolean[] asked = new boolean[1];
        host.atSleep = () -> {
            if (!asked[0] && game.unlockDialog.isVisible()) {
                asked[0] = true;
                // Sends the raw key code 5, not the character '5'. Pressing it from atSleep
                // dismisses the key dialog the moment it first shows.
                host.press(5);
            }
        };
        host.press('5');
        host.runUntil(6, 80);
        assertTrue(asked[0]);
        assertFalse(game.unlockDialog.isVisible());
        assertEquals(6, game.state);
        assertEquals(0, game.holeNumber);
        // With the lock in place, play starts again from hole index 0 with a zero round score.
        assertEquals(0, game.roundScore);
    }

    @Test
    public void wrongKeyIsStoredAndLeavesTheGameLocked() {
        final String[] label = new String[1];
        final int[] sleeps = new int[1];
        host.atSleep = () -> {
            if (label[0] == null && game.unlockDialog.isVisible()) {
                label[0] = "";
                // Types 1, 2, 3 and then the raw codes 3 and 1. The expected label "127" shows
                // those two codes together remove the typed 3 before '7' is added.
                host.press('1', '2', '3', 3, 1, '7');
            } else if ("".equals(label[0]) && ++sleeps[0] == 7) {
                label[0] = Peek.text(game.keyLabel);
                host.press(5);
            }
        };
        host.press('6');
        host.run(30);
        // Peek.text shows keys still in the input buffer after the committed text. The trailing
        // underscore is part of the label.
        assertEquals("Enter key: 127_", label[0]);
        assertFalse(game.unlockDialog.isVisible());
        byte[] saved = (byte[]) host.records.get("par72golf");
        // Bytes 8 and 9 hold the typed key, little endian: 127 | 0 << 8.
        assertEquals(127, saved[8] & 0xFF | (saved[9] & 0xFF) << 8);
        assertTrue(Peek.texts(game.pauseMenu).contains("6 Unlock"));
    }

    @Test
    public void resumeReturnsToTheRoundOrTheSavedHoleWhileLockedHoleOne() {
        // Ten bytes, the length TestHost.loadRecord must see to report a complete record. Hole
        // index 5 and score 20 go in bytes 0 and 2.
        byte[] save = new byte[10];
        save[0] = 5;
        save[2] = 20;
        host.records.put("par72golf", save);
        host = new TestHost();
        host.records.put("par72golf", save);
        game = TestHost.start(host, 176, 176);
        host.run(3);
        host.press('2');
        host.runUntil(6, 50);
        assertEquals(0, game.holeNumber);
        // Even with hole 5 saved, a locked game resumes at hole index 0 with score 0.
        assertEquals(0, game.roundScore);
        host.press('9');
        host.run(3);
        assertEquals(9, game.state);
        // After '9' leaves to the title, '2' returns to the round in progress in state 6.
        host.press('2');
        host.run(3);
        assertEquals(6, game.state);
    }

    @Test
    public void soundToggleIsSavedAndReadAtTheNextStart() {
        // loadSound records every name asked for, so "music" in the list means music was loaded at
        // start.
        assertTrue(host.sounds.contains("music"));
        host.press('3');
        host.run(3);
        assertTrue(Peek.texts(game.pauseMenu).contains("3 Sound off"));
        TestHost second = new TestHost();
        // Sharing the same Hashtable hands the saved sound flag to the second game.
        second.records = host.records;
        Golf next = TestHost.start(second, 176, 176);
        second.run(3);
        assertTrue(Peek.texts(next.pauseMenu).contains("3 Sound off"));
        assertFalse(second.sounds.contains("music"));
    }

    @Test
    public void helpIsWrappedScrollsAndCloses() {
        final Object[] help = new Object[1];
        final int[] scroll = new int[3];
        host.atSleep = () -> {
            // The newest child of the game is taken as the panel on top.
            Sprite shown = Peek.last(game);
            if (help[0] == null && shown instanceof TextRenderer && shown.toString().startsWith("Par 72 Golf: play")) {
                help[0] = shown;
                // Each branch fires on a later sleep than the one before: find the help text and
                // press '8', then record its y and press '2', then record y again and close with
                // 'x'.
                host.press('8');
            } else if (help[0] != null && scroll[0] == 0) {
                scroll[0] = 1;
                scroll[1] = shown.getPosY();
                host.press('2');
            } else if (scroll[0] == 1) {
                scroll[0] = 2;
                scroll[2] = shown.getPosY();
                host.press('x');
            }
        };
        host.press('4');
        host.run(20);
        String text = help[0].toString();
        // The line breaks fall inside the phrase, so it only matches once they are turned back
        // into spaces.
        assertFalse(text.contains("play 18 holes in as few strokes as you can"));
        assertTrue(text.replace('\n', ' ').contains("play 18 holes in as few strokes as you can"));
        // '8' scrolls the text up, above the screen top. '2' brings it back to 0.
        assertTrue(scroll[1] < 0);
        assertEquals(0, scroll[2]);
        assertFalse(((Sprite) help[0]).isVisible());
        assertTrue(game.pauseMenu.isVisible());
    }

    @Test
    public void aboutShowsUntilAKey() {
        final boolean[] seen = new boolean[1];
        host.atSleep = () -> {
            if (!seen[0] && game.aboutPanel.isVisible()) {
                seen[0] = true;
                host.press('x');
            }
        };
        host.press('5');
        host.run(10);
        assertTrue(seen[0]);
        // The about panel's rows, in child order.
        assertEquals("Par 72 Golf for J2ME 1.01| Copyright 2007 |ExampleStudio|All rights reserved|", Peek.texts(game.aboutPanel));
        assertFalse(game.aboutPanel.isVisible());
        assertTrue(game.pauseMenu.isVisible());
    }

    @Test
    public void exitEndsTheMidlet() {
        host.press('9');
        host.run(3);
        // Exit calls host.destroy, which also sets suspended so the loop stops.
        assertTrue(host.destroyed);
    }

    @Test
    public void suspendStopsTheLoopAndResizeReflowsTheViews() {
        newGame();
        host.run(1);
        // run returns only after the last sleep has set suspended, so the game must report it is
        // not running.
        assertFalse(game.isRunning());
        host.run(2);
        assertEquals(6, game.state);
        game.setSize(240, 320);
        host.run(2);
        assertEquals(240, game.width);
        assertEquals(320, game.course.height);
        // The main menu is kept right-aligned with a 2-pixel margin: its x, shifted down to
        // pixels, is the width minus its own width minus 2.
        assertEquals(240 - game.mainMenu.getWidth() - 2, game.mainMenu.getPosX() >> 15);
    }

    @Test
    public void tapsPickMenuRowsAndSwingOrTurn() {
        // A tap is the raw code 5 with pointerX and pointerY set. One pixel below the menu's top
        // lands on the first row, "1 New game".
        int rowY = game.pauseMenu.top + 1;
        game.pointerX = game.pauseMenu.left + 2;
        game.pointerY = rowY;
        host.press(5);
        host.runUntil(6, 50);
        assertEquals(6, game.state);
        int aim = game.aimAngle;
        game.pointerX = game.ballSprite.left + 30;
        game.pointerY = 170;
        host.press(5);
        host.run(2);
        // Tapping 30 pixels right of the ball near the bottom turns the aim by one 128 step, the
        // same step a single '4' press takes the other way.
        assertEquals(aim + 128, game.aimAngle);
        game.pointerX = (game.golfer.left + game.golfer.right) / 2;
        game.pointerY = (game.golfer.top + game.golfer.bottom) / 2;
        host.press(5);
        host.run(2);
        // Tapping the golfer's centre starts a swing, reaching state 11 just as '5' does.
        assertEquals(11, game.state);
    }
}
