/*
 * Boots the game once in MicroEmulator's headless launcher with in-memory record stores, then
 * tests menus, saving and racing through the same key methods the device calls. All tests share
 * one midlet and canvas, so each test starts by resetting to the main menu with no continue row.
 * press taps keys and releases them at once, and tests that hold UP call keyPressed and
 * keyReleased themselves. The game thread keeps ticking, so race checks poll with waitFor instead
 * of stepping. Expected positions, rows and values depend on the game's own data files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless launcher and plays it through GameCanvas's keys.
 */
public class SuperboatTest {

    static Superboat midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Memory record stores keep saved profiles from carrying over between runs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Superboat"});
        midlet = (Superboat) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        // The logo takes about two seconds, within waitFor's five-second limit.
        waitFor(() -> midlet.screenName.equals("menu"));
    }

    /** Back on the main menu, with no race paused. */
    @Before
    public void toMainMenu() {
        // An earlier test may have left the name form on the display.
        midlet.display.setCurrent(canvas);
        midlet.screenName = "menu";
        // With no paused race, row 0 is hidden, so every test counts DOWN presses from the same
        // first row.
        canvas.canContinue = false;
        canvas.setScreen((byte) 1, (byte) 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, then asserts, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void press(int... actions) {
        for (int action : actions) {
            // A negative action is a raw soft-key code and is passed as it is.
            int key = action < 0 ? action : canvas.getKeyCode(action);
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE, SOFT = -7;

    /** The profile as record 1 of store "xyz" holds it: name, then the ints that follow. */
    static DataInputStream savedProfile() throws Exception {
        // false means the store is not created, so this fails if nothing was saved.
        RecordStore store = RecordStore.openRecordStore("xyz", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    static void startRace() throws Exception {
        // Four FIREs pick the first rows of the menus down to a race on level 1.
        press(FIRE, FIRE, FIRE, FIRE);
        assertEquals("canvas", midlet.screenName);
        // The countdown takes 30 ticks, about three seconds.
        waitFor(() -> canvas.mode == 1 && canvas.autoStart);
    }

    @Test
    public void startsOnTheMainMenuWithItsRowsAndHelpFromTheTexts() {
        assertEquals(1, canvas.screen);
        assertEquals("Profile", canvas.levelTexts[1][1]);
        assertEquals("Difficulty", canvas.levelTexts[1][5]);
        assertEquals("Race three laps up the", canvas.helpLines.elementAt(0));
        assertEquals("Keys:", canvas.helpLines.elementAt(2));
    }

    @Test
    public void newProfileTakesANameAndIsSaved() throws Exception {
        press(FIRE, DOWN, FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.nameForm);
        // A blank name is refused and the form stays up.
        midlet.nameField.setString("  ");
        midlet.commandAction(midlet.okCommand, midlet.nameForm);
        assertSame(midlet.nameForm, midlet.display.getCurrent());
        midlet.nameField.setString("Ann");
        midlet.commandAction(midlet.okCommand, midlet.nameForm);
        assertEquals(2, canvas.screen);
        assertEquals("Ann", canvas.levelTexts[10][0]);
        assertEquals("Ann", canvas.playerNames[0]);
        midlet.destroyApp(true);
        // The saved record begins with the name as a UTF string.
        assertEquals("Ann", savedProfile().readUTF());

        toMainMenu();
        press(FIRE, DOWN, FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.nameForm);
        midlet.commandAction(midlet.cancelCommand, midlet.nameForm);
        assertEquals(10, canvas.screen);
        assertEquals("Player", canvas.levelTexts[10][0]);
    }

    @Test
    public void soundAndDifficultyRowsFlipAndAreSaved() throws Exception {
        // With row 0 hidden, two DOWNs select the third row shown, which opens the sound screen.
        press(DOWN, DOWN, FIRE);
        assertEquals(5, canvas.screen);
        boolean on = canvas.soundFlags[0] != 0;
        press(FIRE);
        assertEquals(on ? 0 : 1, canvas.soundFlags[0]);
        assertEquals(on, midlet.soundEnabled);
        DataInputStream saved = savedProfile();
        saved.readUTF();
        // The sound setting is the int 20 bytes after the name.
        saved.skipBytes(20);
        assertEquals(on ? 1 : 0, saved.readInt());

        press(SOFT);
        assertEquals(1, canvas.screen);
        boolean hard = canvas.hardMode;
        // Four DOWNs reach row 5, the difficulty row.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(!hard, canvas.hardMode);
        saved = savedProfile();
        saved.readUTF();
        // Difficulty is the int 16 bytes after the name, stored as 2 for hard and 1 for normal.
        saved.skipBytes(16);
        assertEquals(hard ? 1 : 2, saved.readInt());
    }

    @Test
    public void helpAndAboutShowTheirLinesAndScroll() {
        press(DOWN, FIRE);
        assertEquals(9, canvas.screen);
        press(FIRE);
        assertEquals("about", midlet.screenName);
        // The soft key on about returns to screen 9, where DOWN and FIRE open help.
        press(SOFT, DOWN, FIRE);
        assertEquals("help", midlet.screenName);
        press(DOWN, DOWN);
        assertEquals(2, canvas.scrollPos);
        press(SOFT);
        assertEquals("menu", midlet.screenName);
        assertEquals(9, canvas.screen);
    }

    @Test
    public void recordsShowTheRowsOfTheChoice() {
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, canvas.screen);
        press(DOWN, DOWN, FIRE);
        assertEquals("stats", midlet.screenName);
        // The third records row has three lines.
        assertEquals(3, canvas.statsCount);
    }

    @Test
    public void aLockedLevelSaysSoUntilTheNextKey() {
        // With score 0, every level row after the first is locked.
        GameCanvas.score = 0;
        press(FIRE, FIRE, DOWN, FIRE, FIRE);
        assertEquals(6, canvas.screen);
        press(DOWN, FIRE);
        assertTrue(midlet.choiceLocked);
        assertEquals(6, canvas.screen);
        // Any later key clears the notice.
        press(DOWN);
        assertFalse(midlet.choiceLocked);
    }

    @Test
    public void aRaceStartsFromTheMenusAndPausesToContinue() throws Exception {
        startRace();
        assertEquals(3, canvas.boats.length);
        press(SOFT);
        assertEquals(1, canvas.screen);
        assertTrue(canvas.paused);
        // With a race paused, row 0 is shown and FIRE on it resumes.
        press(FIRE);
        assertEquals("canvas", midlet.screenName);
        assertFalse(canvas.paused);
    }

    @Test
    public void steeringTurnsAndMovesTheBoat() throws Exception {
        startRace();
        BoatSprite boat = canvas.playerBoat;
        boat.x = 200;
        boat.y = 1030;
        int x = boat.x, y = boat.y;
        // Two RIGHT presses turn 10 degrees each, so the boat heads up and slightly right.
        press(Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(20, canvas.playerHeading);
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> boat.y < y - 40);
        assertTrue(boat.x > x);
        canvas.keyReleased(canvas.getKeyCode(UP));
        assertTrue(canvas.upReleased);
    }

    @Test
    public void aBankKnocksTheBoatBackAndCountsAHit() throws Exception {
        startRace();
        BoatSprite boat = canvas.playerBoat;
        boat.y = 1030;
        // Nine LEFT presses turn the heading to 270, toward the left bank.
        press(Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT,
                Canvas.LEFT);
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> canvas.effectLevel == 1);
        int x = boat.x;
        assertTrue(x >= 64);
        // The bank knock sets angle 90, so the boat coasts right once UP is released.
        assertEquals(90, boat.primary.angle);
        canvas.keyReleased(canvas.getKeyCode(UP));
        waitFor(() -> boat.x > x);

        // One more hit makes nine and ends the race with the player unplaced.
        canvas.effectLevel = 8;
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> canvas.mode == 2);
        canvas.keyReleased(canvas.getKeyCode(UP));
        assertTrue(boat.ended);
        assertTrue(String.join(",", canvas.results).contains(canvas.playerName + " --"));
    }

    @Test
    public void aWhirlpoolSinksTheBoatUntilItIsPlacedOnAClearBlock() throws Exception {
        startRace();
        BoatSprite boat = canvas.playerBoat;
        boat.x = 80;
        // The spot below row 17 must be a whirlpool tile in level 1, one that shows effect B.
        boat.y = 17 * 64 + 40;
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> boat.respawning && canvas.spinning);
        canvas.keyReleased(canvas.getKeyCode(UP));
        assertTrue(canvas.showEffectB);
        waitFor(() -> !boat.ended);
        int block = canvas.playerBlock * canvas.blockStride;
        // A respawned boat is placed at the horizontal centre of its block, which is column * 64 +
        // width * 32.
        assertEquals(GameCanvas.blockData[block + 1] * 64 + GameCanvas.blockData[block + 3] * 32, boat.x);
        // The cell under the respawned boat has event code 0.
        assertEquals(0, GameCanvas.tileTypes[GameCanvas.tileMap[boat.y / 64][boat.x / 64] * canvas.tileStride + 1]);
    }

    @Test
    public void headingsRunClockwiseFromUp() {
        BoatBase base = new BoatBase();
        int[][] steps = {{0, -10}, {10, 0}, {0, 10}, {-10, 0}};
        for (int quarter = 0; quarter < 4; quarter++) {
            base.rotateOffset(quarter * 90, 10, canvas);
            assertEquals(steps[quarter][0], base.offsetX);
            assertEquals(steps[quarter][1], base.offsetY);
        }
        // 100 degrees gives 9.85 and 1.74, which truncate to 9 and 1.
        base.rotateOffset(100, 10, canvas);
        assertEquals(9, base.offsetX);
        assertEquals(1, base.offsetY);
    }

    @Test
    public void sideTouchedGivesTheSideOfContact() {
        assertEquals(0, GameCanvas.sideTouched(0, 0, 20, 20, 30, 0, 20, 20));
        // The overlap is 18 wide and 5 tall, so it is vertical, and the second box is lower: its
        // bottom.
        assertEquals(1, GameCanvas.sideTouched(0, 0, 20, 20, 2, 15, 20, 20));
        assertEquals(3, GameCanvas.sideTouched(0, 15, 20, 20, 2, 0, 20, 20));
        assertEquals(7, GameCanvas.sideTouched(15, 0, 20, 20, 0, 2, 20, 20));
        assertEquals(8, GameCanvas.sideTouched(0, 0, 20, 20, 15, 2, 20, 20));
    }

    @Test
    public void aLapWrapsToTheFootAndIsCounted() throws Exception {
        startRace();
        BoatSprite boat = canvas.playerBoat;
        // y 230 is just below the lap line at 208.
        boat.y = 230;
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> boat.laps == 1);
        // After the wrap the boat is near the foot of the map, which allows an overshoot of up to
        // 212 pixels.
        assertTrue(boat.y > canvas.mapHeightCells * 64 - 420);
        canvas.keyReleased(canvas.getKeyCode(UP));
    }

    /** Level 1 at normal difficulty: block 5 takes 20 tenths off the clock, once each visit. */
    @Test
    public void aBonusBlockTakesItsValueOffTheClockOnceAVisit() throws Exception {
        // The test needs normal difficulty, so it switches difficulty if hard mode is on.
        if (canvas.hardMode) {
            press(DOWN, DOWN, DOWN, DOWN, FIRE);
            toMainMenu();
        }
        startRace();
        BoatSprite boat = canvas.playerBoat;
        for (int visit = 0; visit < 2; visit++) {
            press(SOFT);
            // Pausing stops tick, and the sleep lets a loop pass so nothing moves while the boat
            // and clock are set.
            Thread.sleep(150);
            boat.x = 200;
            boat.y = 1180;
            canvas.clock = 100;
            int ticks = canvas.tickCount;
            press(FIRE);
            canvas.keyPressed(canvas.getKeyCode(UP));
            waitFor(() -> boat.y < 980);
            canvas.keyReleased(canvas.getKeyCode(UP));
            press(SOFT);
            Thread.sleep(150);
            // The clock gains one tenth per tick run and loses 20 once for the bonus block, on
            // both visits.
            assertEquals(100 + canvas.tickCount - ticks - 20, canvas.clock);
            press(FIRE);
        }
    }

    @Test
    public void theRivalsRaceAndFinishTheirLaps() throws Exception {
        startRace();
        BoatAi rival = canvas.boats[0];
        int y = rival.posY;
        waitFor(() -> rival.posY < y - 40);
        // trailIndex 2 near the lap line makes the next crossing the rival's last lap.
        rival.trailIndex = 2;
        rival.posY = 230;
        waitFor(() -> rival.pathRecorded);
    }

    @Test
    public void aFinishedRaceUnlocksTheNextLevelAndIsSaved() throws Exception {
        startRace();
        BoatSprite boat = canvas.playerBoat;
        // Two laps done and a start just below the line, so the next crossing finishes the race.
        boat.laps = 2;
        boat.y = 230;
        canvas.keyPressed(canvas.getKeyCode(UP));
        waitFor(() -> canvas.mode == 2);
        canvas.keyReleased(canvas.getKeyCode(UP));
        assertEquals(11, canvas.screen);
        assertEquals(4, canvas.results.length);
        assertEquals(1, GameCanvas.levelUnlocks[1]);
        assertTrue(GameCanvas.levelStars[0] > 0);
        DataInputStream saved = savedProfile();
        saved.readUTF();
        saved.skipBytes(8);
        // After finishing level 1, the int 8 bytes after the name is saved as 1.
        assertEquals(1, saved.readInt());
        press(FIRE);
        // Any key on the results screen goes to screen 8.
        assertEquals(8, canvas.screen);
    }
}
