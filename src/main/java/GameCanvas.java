/*
 * Runs the whole game on one canvas: a thread started by initialize shows the logo until the
 * stored profile is in, then the menus, and while screenName is "canvas" drives the race through
 * tick. A race starts in startRace, which reads tiles.txt and a levelN.txt into static tables that
 * the boats also read, and places the player's boat and three rivals. Each race tick counts down,
 * then updates the boats and ends the race after three laps or nine bank hits. keyPressed steers
 * the boat or moves through the menus, passing menu choices to Superboat.select. endRace ranks the
 * four boats, updates the records and saves.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens, the keys, the race loop and the level data. Its own thread runs a tick every 100
 * ms: the logo, then the menus, and the race while screenName is "canvas".
 */
public class GameCanvas extends Canvas implements Runnable {

    public Superboat midlet;

    // Menus and profile, shared with Superboat and ProfileStore.
    public String[][] levelTexts;
    public String playerName = "Player";
    public String[] playerNames = {"Player", "", "", ""};
    public String profileTag = "";
    /**
     * textBase and textOffset are the first text and the count that page copies for the about
     * page.
     */
    public int textBase = 13, textOffset = 4, menuBase = 17, menuStart = 1;
    public int okIndex = 0, cancelIndex = 1, nameIndex = 2;
    public boolean playing = true, paused, hardMode, canContinue;
    public boolean musicOn, tutorialSeen, hasSave, fullscreen;
    /**
     * selectedMode indexes stepCounts and stepBest; statsCount is the number of rows on the
     * records page.
     */
    public byte selectedMode, levelChoice, statsCount;
    /**
     * listIndex is the highlighted row, counted from the first row shown rather than from row 0 of
     * the screen.
     */
    public int menuState, boatChoice, listIndex, subPage, scrollPos, startingLevel;
    /**
     * A nonzero flag means sound off and 0 means on: run sets flag 0 from musicOn, and paint picks
     * text 7 for a 0 flag and text 8 otherwise.
     */
    public byte[] soundFlags = {1};
    public int[] stepCounts = new int[4], stepBest = new int[4];
    public int[] cheatFlags = new int[4];
    /**
     * score is the highest level index unlocked by a finished race, and paint marks level rows
     * above it as locked; difficulty is stored as 2 for hard and 1 for normal.
     */
    public static int lastLevel, lives, score, speed, difficulty;
    public static int[] levelUnlocks = new int[12], levelStars = new int[12];
    /**
     * Column 0 of levelStats is the best race time in tenths of a second, where 0 means no record
     * yet.
     */
    public static int[][] levelStats = new int[12][4], levelStatsAlt = new int[12][4];

    /** The menu screen shown, and for each screen the one that its back key returns to. */
    public byte screen;
    /**
     * Indexed by screen; 0 means no back target was set, and the back key then goes to the main
     * menu.
     */
    public byte[] backScreen = new byte[12];
    public Vector helpLines = new Vector();
    /**
     * The rows of results screen 11, filled by endRace.
     */
    public String[] results = new String[0];

    // The race.
    public BoatSprite playerBoat;
    public BoatAi[] boats = new BoatAi[3];
    /** 0 the countdown, 1 racing, 2 over. */
    public int mode;
    /**
     * clock counts race ticks, so it is in tenths of a second; bonusBlock is the block whose bonus
     * was already paid on the current visit, or -1.
     */
    public int clock, bonusBlock;
    /**
     * effectLevel counts bank hits (event codes 1 to 4), and the race ends at 9; playerHeading is
     * in degrees and steps by 10.
     */
    public int tickCount, frameTick, effectLevel, laneMode, playerHeading, difficultyIndex;
    public boolean speedUp, buttonFlag, upflag, downflag, upReleased, hitFlag, autoStart;
    public int hitBonus, maxSpeed, phaseCounter;
    /**
     * The world pixel at the top left of the race view.
     */
    public int cameraX, cameraY;
    public boolean spinning;
    /**
     * While the player respawns, angleIndex steps through the four angles once per tick.
     */
    public int angle, angleIndex, animIndex, animBase;
    public int[] angles = {0, 90, 180, 270};
    public boolean showEffectA, showEffectB;
    public int effectTimerA, effectTimerB;
    public int clockMinutes, clockSeconds, clockTenths;
    /**
     * playerBlock is the block that held the boat at the last advance, and keeps its value while
     * the boat is in no block.
     */
    public int playerBlock, targetBlock, levelIndex, blockCount, startCol, startRow;

    // The level data, read from tiles.txt and levelN.txt when a race starts.
    public int tileStride = 3, blockStride = 5;
    /**
     * Rows of tile-type indices, from the map lines of the level file.
     */
    public static byte[][] tileMap;
    public static byte[] tileTypes;
    public static int[] blockData;
    public int mapHeightCells;
    public short[] tileAngles = {0, 45, 90, 135, 180, 225, 270, 315};
    /**
     * Indexed by levelIndex.
     */
    public int[][] rangeStarts = new int[2][], rangeEnds = new int[2][], targetBlocks = new int[2][];
    public int[][] bonusBlocks, bonusValues;

    // The art: boat sheets of five 20x20 images in 4444 ARGB, the frame tables, tiles, overlays.
    public static byte[] spriteSetTable = {1, 2, 3};
    /**
     * Four boat sheets, each 2000 shorts: five 20x20 images of 400 pixels each.
     */
    public short[][] spriteData = new short[4][2000];
    public int[] spriteW, spriteH, frameWidths, frameHeights;
    /**
     * Image i starts at (i % 5) * 400 in its sheet, so image 7 starts at 800.
     */
    public int[] paletteIndex = new int[40];
    public Image tiles;
    public Image[] overlayImages = new Image[4];

    /** sin of 0, 10, ..., 90 degrees, times 1000. */
    private static final int[] SINES = {0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
    /** The knock-back angle of tile events 1 to 8. */
    private static final int[] KNOCKS = {0, 270, 90, 180, 0, 45, 135, 225, 315};

    public GameCanvas(Superboat midlet) {
        this.midlet = midlet;
        // The canvas covers the whole display, including the soft-key area.
        setFullScreenMode(true);
    }

    /** Loads the art and starts the game thread on the logo. */
    public void initialize() {
        // All four names point at one array, so the 20 written below is also every height and
        // every frame size.
        spriteW = spriteH = frameWidths = frameHeights = new int[40];
        for (int i = 0; i < 40; i++) {
            spriteW[i] = 20;
            paletteIndex[i] = i % 5 * 400;
        }
        try {
            for (int set = 0; set < spriteData.length; set++) {
                // Each boatN.bin is read as 2000 big-endian shorts.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/boat" + set + ".bin"));
                for (int i = 0; i < spriteData[set].length; i++) {
                    spriteData[set][i] = in.readShort();
                }
                in.close();
            }
            tiles = Image.createImage("/tiles.png");
            for (int i = 0; i < overlayImages.length; i++) {
                overlayImages[i] = Image.createImage("/splash" + i + ".png");
            }
        } catch (Exception e) {
            System.out.println("art " + e);
        }
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            // The && means tickCount grows only on the logo, so the menu appears on the 21st tick,
            // after about two seconds.
            if (midlet.screenName.equals("logo") && ++tickCount > 20) {
                // The stored profile is in by now: show its sound and difficulty.
                soundFlags[0] = (byte) (musicOn ? 0 : 1);
                midlet.soundEnabled = musicOn;
                hardMode = difficulty == 2;
                midlet.screenName = "menu";
                // The main menu is its own back screen.
                setScreen((byte) 1, (byte) 1);
                midlet.startSound((byte) 0);
            }
            // The menus do not tick; they only repaint.
            if (midlet.screenName.equals("canvas")) {
                tick();
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Reads a resource into its lines, without line ends.
     */
    private Vector readLines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        InputStream in = getClass().getResourceAsStream("/" + name);
        try {
            // Bytes are read one at a time as chars, so multibyte UTF-8 is not decoded; a final
            // line with no '\n' after it is not added.
            for (int ch = in.read(); ch >= 0; ch = in.read()) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
        } catch (Exception e) {
            // On a read error, or a missing resource whose stream is null, the lines read so far
            // are returned.
            System.out.println("read " + name + " " + e);
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return lines;
    }

    /**
     * The menu rows of en.txt: a line "#n" starts the rows of screen n, and the help at '$' ends
     * them.
     */
    public String[][] loadTexts(String name) {
        Vector lines = readLines(name);
        // All twelve screens start as empty arrays, so a screen with no "#n" block has no rows.
        String[][] screens = new String[12][0];
        Vector rows = new Vector();
        int at = -1;
        // One step past the end reads a fake "$", which stores the last screen when the file has
        // no '$' line.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? (String) lines.elementAt(i) : "$";
            if (line.startsWith("#") || line.startsWith("$")) {
                // Rows before the first "#n" are dropped, because at is still -1.
                if (at >= 0) {
                    screens[at] = new String[rows.size()];
                    rows.copyInto(screens[at]);
                    rows.removeAllElements();
                }
                if (line.startsWith("$")) {
                    break;
                }
                // "#3" starts screen 3; n must be 0 to 11.
                at = Integer.parseInt(line.substring(1));
            } else if (at >= 0) {
                rows.addElement(line);
            }
        }
        return screens;
    }

    public void addLine(String line) {
        helpLines.addElement(line);
    }

    public void setScreen(byte from, byte to) {
        // Records the screen being left as the back target of the new one, then shows the new
        // screen from its first row.
        backScreen[to] = from;
        screen = to;
        listIndex = 0;
        repaint();
    }

    public void setPage(int page) {
        // Unlike setScreen, this sets neither backScreen nor listIndex.
        midlet.screenName = "menu";
        screen = (byte) page;
        repaint();
    }

    /** The numbers after the ':' of a data line, one space apart. */
    private static int[] ints(String line) {
        // With no ':', indexOf gives -1 and the whole line is read; "start: 3 1" gives {3, 1}.
        String s = line.substring(line.indexOf(':') + 1).trim();
        // Values must be one space apart: a double space makes an empty field, which parseInt
        // rejects.
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                count++;
            }
        }
        int[] values = new int[count];
        int start = 0;
        count = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ' ') {
                values[count++] = Integer.parseInt(s.substring(start, i));
                start = i + 1;
            }
        }
        return values;
    }

    /** The lines of a data file, less blank lines and ';' comments. */
    private Vector data(String name) {
        Vector lines = readLines(name);
        // Going backward means a removal never shifts a line that is still to be checked.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = (String) lines.elementAt(i);
            if (line.length() == 0 || line.charAt(0) == ';') {
                lines.removeElementAt(i);
            }
        }
        return lines;
    }

    /**
     * Reads the tile types and level levelIndex: its first eight lines, then a line a block, then
     * the map rows.
     */
    private void loadLevel() {
        Vector types = data("tiles.txt");
        String chars = "";
        tileTypes = new byte[types.size() * tileStride];
        for (int i = 0; i < types.size(); i++) {
            String line = (String) types.elementAt(i);
            // Character i of chars is the map letter of tile type i, so a map letter's index in
            // chars is its type.
            chars += line.charAt(0);
            int[] values = ints(line);
            for (int k = 0; k < tileStride; k++) {
                tileTypes[i * tileStride + k] = (byte) values[k];
            }
        }
        Vector lines = data("level" + levelIndex + ".txt");
        int[][] values = new int[lines.size()][];
        int n = 0;
        // Leading lines with ':' are the eight header lines and the block lines; the first line
        // without ':' starts the map.
        while (((String) lines.elementAt(n)).indexOf(':') >= 0) {
            values[n] = ints((String) lines.elementAt(n));
            n++;
        }
        startRow = values[0][0];
        startCol = values[0][1];
        rangeStarts[levelIndex] = values[1];
        rangeEnds[levelIndex] = values[2];
        targetBlocks[levelIndex] = values[3];
        bonusBlocks = new int[][] {values[4], values[6]};
        bonusValues = new int[][] {values[5], values[7]};
        // Every line after the eight header lines, up to the map, is one block.
        blockCount = n - 8;
        blockData = new int[blockCount * blockStride];
        for (int b = 0; b < blockCount; b++) {
            // Only the first blockStride numbers of a block line are kept.
            System.arraycopy(values[8 + b], 0, blockData, b * blockStride, blockStride);
        }
        // The remaining lines are the map rows, from top to bottom.
        mapHeightCells = lines.size() - n;
        tileMap = new byte[mapHeightCells][];
        for (int r = 0; r < mapHeightCells; r++) {
            String row = (String) lines.elementAt(n + r);
            tileMap[r] = new byte[row.length()];
            for (int c = 0; c < row.length(); c++) {
                tileMap[r][c] = (byte) chars.indexOf(row.charAt(c));
            }
        }
    }

    /**
     * Starts a race on level levelChoice with boat boatChoice: the player's boat, then the
     * three rivals, at the start line; the countdown runs before autoStart.
     */
    public void startRace() {
        levelIndex = levelChoice;
        loadLevel();
        difficultyIndex = hardMode ? 1 : 0;
        playerBoat = new BoatSprite(this);
        playerBoat.palette = spriteData[boatChoice];
        // Each boat choice raises the speed limit by one: choice 2 gives 12.
        playerBoat.speedLimit = 10 + boatChoice;
        maxSpeed = 24;
        playerBoat.setPosition(startCol * 64 + 70, startRow + 15);
        playerNames[0] = playerName;
        for (int i = 0; i < boats.length; i++) {
            boats[i] = new BoatAi(this, String.valueOf(i + 1));
            boats[i].reset();
            // Player rows 1 to 3 of the name table hold the rivals' names.
            playerNames[i + 1] = levelTexts[3][spriteSetTable[i]];
        }
        // tickCount restarts at 0 so the countdown in tick runs its full 30 ticks.
        clock = tickCount = effectLevel = playerHeading = phaseCounter = 0;
        clockMinutes = clockSeconds = clockTenths = effectTimerA = effectTimerB = 0;
        speedUp = upflag = downflag = upReleased = autoStart = false;
        showEffectA = showEffectB = spinning = hitFlag = paused = false;
        bonusBlock = -1;
        setMode(0);
        // One advance sets playerBlock and the camera before the first frame is drawn.
        advance();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void tick() {
        tickCount++;
        // Ticks 1 to 30 are the countdown, which drawRace shows as 3, 2, 1 and then 0 on tick 30;
        // tick 31 starts the race.
        if (mode == 0) {
            if (tickCount > 30) {
                setMode(1);
                autoStart = true;
            }
            return;
        }
        clock++;
        // clock 754 gives 1 minute, 15 seconds and 4 tenths.
        clockMinutes = clock / 600;
        clockSeconds = clock / 10 % 60;
        clockTenths = clock % 10;
        playerBoat.update();
        spinning = playerBoat.respawning;
        if (spinning) {
            angleIndex = (angleIndex + 1) % angles.length;
        }
        for (int i = 0; i < boats.length; i++) {
            BoatAi boat = boats[i];
            boat.update();
            // A rival that has finished its level is sent to respawn once; the respawning check
            // stops repeat calls.
            if (boat.levelDone && !boat.respawning) {
                boat.respawn();
            }
            // While a rival respawns, its animState climbs by one every fifth clock tick and stops
            // at 4.
            if (boat.respawning && clock % 5 == 0 && boat.animState < 4) {
                boat.animState++;
            }
        }
        if (playerBoat.laps >= 3 || effectLevel >= 9) {
            endRace();
        }
    }

    /**
     * The rest of the player's tick, after its update: the move, a lap past y 208, the bonus of the
     * block its update saw, its new block, the camera, the second respawn call and the effect timers.
     */
    public void advance() {
        frameTick++;
        BoatSprite boat = playerBoat;
        boat.x += boat.dx;
        boat.y += boat.dy;
        // Crossing y 208 ends a lap. Only the first three lap times are stored, but the boat wraps
        // on every crossing.
        if (boat.y < 208) {
            if (boat.laps < 3) {
                boat.lapMinutes[boat.laps] = clockMinutes;
                boat.lapSeconds[boat.laps] = clockSeconds;
                boat.lapTenths[boat.laps] = clockTenths;
                boat.laps++;
            }
            // The wrap keeps the overshoot: with 30 map rows (1920 pixels) and y 200, the boat
            // goes to 1920 - 208 - 8 = 1704.
            boat.y = mapHeightCells * 64 - 208 - (208 - boat.y);
        }
        // The bonus is paid only when the block is not the one already paid, so staying on a bonus
        // block pays once a visit.
        if (hitFlag && playerBlock != bonusBlock) {
            clock = Math.max(0, clock - hitBonus);
        }
        // A tick off any bonus block clears bonusBlock, so a later visit pays again.
        bonusBlock = hitFlag ? playerBlock : -1;
        hitFlag = false;
        // Takes the first block whose cell rectangle holds the boat, with edges counted as inside.
        for (int i = 0; i < blockCount; i++) {
            int c = i * blockStride;
            if (boat.x >= blockData[c + 1] * 64 && boat.x <= (blockData[c + 1] + blockData[c + 3]) * 64
                    && boat.y >= blockData[c] * 64 && boat.y <= (blockData[c] + blockData[c + 2]) * 64) {
                playerBlock = i;
                break;
            }
        }
        // Centres the boat in a 176-pixel-wide view, clamped to the map: a map 4 cells wide (256
        // pixels) allows cameraX from 0 to 80, so boat x 100 gives 22.
        cameraX = Math.max(0, Math.min(boat.x - 78, tileMap[0].length * 64 - 176));
        cameraY = Math.max(0, Math.min(boat.y - 120, mapHeightCells * 64 - getHeight()));
        // At nine hits the boat is not respawned, so tick can end the race.
        if (boat.ended && !boat.respawning && effectLevel < 9) {
            boat.respawn();
        }
        // An effect stays up for 51 advance calls and then clears itself.
        if (showEffectA && ++effectTimerA > 50) {
            effectTimerA = 0;
            showEffectA = false;
        }
        if (showEffectB && ++effectTimerB > 50) {
            effectTimerB = 0;
            showEffectB = false;
        }
    }

    /** The player's twin of BoatAi.handleEvent. */
    public void onTileEvent(byte code) {
        BoatSprite boat = playerBoat;
        // Codes 1 to 8 knock the boat to a fixed angle from KNOCKS, and 15 turns it around.
        if (code <= 8 || code == 15) {
            // Walls and knocks stop this tick's move, so the boat never ends up inside a bank.
            if (code <= 4) {
                // Only codes 1 to 4 count as hits toward the limit of nine.
                effectLevel++;
            }
            boat.secondary.length = 0;
            boat.elapsed = 0;
            // Code 15 reverses the current angle: 250 becomes 70.
            boat.primary.angle = code == 15 ? (boat.primary.angle + 180) % 360 : KNOCKS[code];
            boat.primary.length = boat.baseSpeed = 4;
            boat.dx = boat.dy = 0;
            speedUp = false;
        } else if (code == 9 || code == 10 || code == 14) {
            boat.respawn();
            showEffectA |= code == 9;
            showEffectB |= code == 10;
            speedUp = false;
        } else if (code == 12 && !boat.respawning) {
            speedUp = true;
            phaseCounter = 0;
        } else if (code == 13 && !boat.respawning) {
            // Code 13 raises whichever push is active to at least 12: the primary when coasting
            // and the secondary while UP is held.
            if (!boat.moving && boat.primary.length < 12) {
                boat.primary.length = boat.baseSpeed = 12;
            } else if (boat.moving && boat.secondary.length < 12) {
                boat.secondary.length = 12;
            }
            boat.startSequence();
        }
    }

    /** The event code of the first tile under a corner of the box after the step dx, dy. */
    public byte checkBlock(int x, int y, int w, int h, int dx, int dy) {
        // Corners k 0 to 3 are top left, top right, bottom left and bottom right; k = 3 reads row
        // (y + dy + h) / 64 and column (x + dx + w) / 64.
        for (int k = 0; k < 4; k++) {
            int row = (y + dy + k / 2 * h) / 64;
            int col = (x + dx + k % 2 * w) / 64;
            // A corner off the map gives no event.
            if (row >= 0 && row < mapHeightCells && col >= 0 && col < tileMap[row].length) {
                byte code = tileTypes[tileMap[row][col] * tileStride + 1];
                if (code != 0) {
                    return code;
                }
            }
        }
        return 0;
    }

    /** The block at or behind from whose centre tile is plain water. */
    public int nearestBlock(int from) {
        // Block 0 is never tested and is the fallback.
        for (int i = from; i > 0; i--) {
            int c = i * blockStride;
            // The centre cell is at row + height / 2 and column + width / 2: a block at row 10
            // with height 3 is tested at row 11.
            byte tile = tileMap[blockData[c] + blockData[c + 2] / 2][blockData[c + 1] + blockData[c + 3] / 2];
            if (tileTypes[tile * tileStride + 1] == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 0 when the boxes miss, else the side of the first box that the second touches: 1 its
     * bottom, 3 its top, 7 its left, 8 its right.
     */
    public static byte sideTouched(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
        // Boxes at x 0 and 2, both 20 wide, overlap by 18 pixels.
        int overlapX = Math.min(x + w, ox + ow) - Math.max(x, ox);
        int overlapY = Math.min(y + h, oy + oh) - Math.max(y, oy);
        if (overlapX <= 0 || overlapY <= 0) {
            return 0;
        }
        // The side with the smaller overlap is the one touched, and a tie counts as top or bottom.
        if (overlapY <= overlapX) {
            return (byte) (oy > y ? 1 : 3);
        }
        return (byte) (ox < x ? 7 : 8);
    }

    /** Heading 0 is up the screen and angles run clockwise: the x step is speed * sin. */
    public int cosAt(int speed, int i) {
        // i is tens of degrees from 0 to 9, and this returns speed times sin(i * 10), truncated:
        // speed 10 with i = 3 gives 5.
        return speed * SINES[i] / 1000;
    }

    public int sinAt(int speed, int i) {
        // sin of (90 - i * 10) is cos of i * 10, so i = 0 gives the full speed.
        return speed * SINES[9 - i] / 1000;
    }

    private void endRace() {
        setMode(2);
        int[] keys = new int[4];
        BoatSprite boat = playerBoat;
        // A finisher's key is its finish time in tenths. Any other boat gets a key near one
        // million, lower for more laps and later blocks: 2 laps at block 5 gives 997995.
        keys[0] = boat.laps >= 3 ? boat.lapMinutes[2] * 600 + boat.lapSeconds[2] * 10 + boat.lapTenths[2]
                : 1000000 - boat.laps * 1000 - playerBlock;
        for (int i = 0; i < boats.length; i++) {
            BoatAi ai = boats[i];
            keys[i + 1] = ai.pathRecorded ? ai.lapMinutes[2] * 600 + ai.lapSeconds[2] * 10 + ai.lapTenths[2]
                    : 1000000 - ai.trailIndex * 1000 - ai.blockIndex;
        }
        int place = 1;
        results = new String[4];
        // Picks the smallest key four times, setting each chosen key to MAX_VALUE; the strict <
        // puts the player first in a tie.
        for (int p = 0; p < 4; p++) {
            int best = 0;
            for (int i = 1; i < 4; i++) {
                if (keys[i] < keys[best]) {
                    best = i;
                }
            }
            if (best == 0) {
                place = p + 1;
            }
            // Keys under 100000 are times and are shown; the rest show "--".
            results[p] = (p + 1) + ". " + playerNames[best] + " " + (keys[best] < 100000 ? time(keys[best]) : "--");
            keys[best] = Integer.MAX_VALUE;
        }
        if (boat.laps >= 3) {
            int level = levelIndex;
            int raceTime = boat.lapMinutes[2] * 600 + boat.lapSeconds[2] * 10 + boat.lapTenths[2];
            // First place gives 3 stars and fourth gives 0; a worse finish never lowers the stars
            // kept.
            levelStars[level] = Math.max(levelStars[level], 4 - place);
            if (levelStats[level][0] == 0 || raceTime < levelStats[level][0]) {
                levelStats[level][0] = raceTime;
            }
            // Level 11 is the last, so it unlocks nothing.
            if (level < 11) {
                levelUnlocks[level + 1] = 1;
                score = Math.max(score, level + 1);
            }
            stepCounts[selectedMode]++;
            if (stepBest[selectedMode] == 0 || place < stepBest[selectedMode]) {
                stepBest[selectedMode] = place;
            }
        }
        lastLevel = levelIndex;
        midlet.needsSave = true;
        midlet.save_game();
        canContinue = false;
        playing = true;
        midlet.stopSound();
        // Tune 2 plays only for a win.
        midlet.startSound((byte) (boat.laps >= 3 && place == 1 ? 2 : 0));
        midlet.screenName = "menu";
        setScreen((byte) 1, (byte) 11);
    }

    private static String time(int tenths) {
        // 754 gives "1:15.4" and 65 gives "0:06.5".
        int seconds = tenths / 10 % 60;
        return tenths / 600 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + tenths % 10;
    }

    protected void keyPressed(int keyCode) {
        // Any key clears the locked-level notice.
        midlet.choiceLocked = false;
        // -6 and -7 are the soft keys, which have no game action.
        boolean soft = keyCode == -6 || keyCode == -7;
        int action = soft ? 0 : getGameAction(keyCode);
        String name = midlet.screenName;
        if (name.equals("canvas")) {
            if (soft) {
                // Pauses to the main menu, where "continue" resumes.
                paused = canContinue = playing = true;
                midlet.screenName = "menu";
                setScreen((byte) 1, (byte) 1);
                midlet.stopSound();
                midlet.startSound((byte) 0);
            } else if (action == LEFT || action == RIGHT) {
                playerHeading = BoatBase.normalizeAngle(playerHeading + (action == LEFT ? -10 : 10));
            } else if (action == UP) {
                playerBoat.moving = upflag = true;
            } else if (action == DOWN) {
                downflag = true;
            }
        } else if (name.equals("menu")) {
            String[] rows = rows();
            // Row 0 of the main menu is shown only when a race can be continued.
            int first = screen == 1 && !canContinue ? 1 : 0;
            // On the results screen any key goes to screen 8.
            if (screen == 11) {
                setScreen((byte) 1, (byte) 8);
            } else if (soft && screen != 1) {
                screen = backScreen[screen] == 0 ? 1 : backScreen[screen];
                listIndex = 0;
            } else if (action == UP || action == DOWN) {
                // Adding the row count before % keeps the index from going negative: with 5 rows
                // shown, UP from 0 gives (0 - 1 + 5) % 5 = 4.
                listIndex = (listIndex + (action == UP ? -1 : 1) + rows.length - first) % (rows.length - first);
            } else if (action == FIRE) {
                if (screen == 5) {
                    // Reads the row's flag as it stands before select.
                    musicOn = soundFlags[listIndex] != 0;
                }
                boolean hard = hardMode;
                midlet.select(listIndex, true, screen);
                // A difficulty change made by select is stored as 2 for hard and 1 for normal, and
                // saved at once.
                if (hard != hardMode) {
                    difficulty = hardMode ? 2 : 1;
                    midlet.needsSave = true;
                    midlet.save_game();
                }
                if (midlet.newProfileRequested) {
                    midlet.newProfileRequested = false;
                    midlet.make_new_profile();
                }
            }
        } else if (!name.equals("logo")) {
            // On help, about and records, the soft key returns to the menu screen that was left,
            // and scrolling stops at the last line.
            if (soft) {
                midlet.screenName = "menu";
            } else if (action == UP && scrollPos > 0) {
                scrollPos--;
            } else if (action == DOWN && scrollPos < page().length - 1) {
                scrollPos++;
            }
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        if (midlet.screenName.equals("canvas")) {
            // Only race keys repeat when held; menu keys do not.
            keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (midlet.screenName.equals("canvas") && keyCode != -6 && keyCode != -7) {
            int action = getGameAction(keyCode);
            if (action == UP) {
                // The built speed coasts on as the primary push.
                playerBoat.moving = upflag = false;
                upReleased = true;
            } else if (action == DOWN) {
                downflag = false;
            }
        }
    }

    private String[] rows() {
        return screen == 11 ? results : levelTexts[screen];
    }

    /** The lines of the help, about or records page. */
    private String[] page() {
        String name = midlet.screenName;
        String[] lines;
        if (name.equals("help")) {
            lines = new String[helpLines.size()];
            helpLines.copyInto(lines);
        } else if (name.equals("about")) {
            lines = new String[textOffset];
            midlet.copyTexts(lines, (byte) textBase, (byte) textOffset);
        } else {
            String[] texts = midlet.texts;
            lines = new String[statsCount];
            for (int i = 0; i < statsCount; i++) {
                // listIndex 2 lists extraValues and the other choices list stepLevels.
                int level = listIndex == 2 ? midlet.extraValues[i] : midlet.stepLevels[i];
                // Choice 3 shows the same count and best place on every row.
                if (listIndex == 3) {
                    lines[i] = texts[11] + " " + stepCounts[selectedMode] + "  " + texts[12] + " " + stepBest[selectedMode];
                } else {
                    lines[i] = texts[9] + " " + (level + 1) + "  "
                            + (listIndex == 1 ? texts[10] + " " + levelStars[level] : time(levelStats[level][0]));
                }
            }
        }
        return lines;
    }

    protected void paint(Graphics g) {
        String[] texts = midlet.texts;
        String name = midlet.screenName;
        g.setColor(0x102040);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (name.equals("logo")) {
            g.drawString(texts[0], 88, 100, Graphics.TOP | Graphics.HCENTER);
        } else if (name.equals("menu")) {
            g.drawString(texts[0], 88, 8, Graphics.TOP | Graphics.HCENTER);
            String[] rows = rows();
            int first = screen == 1 && !canContinue ? 1 : 0;
            for (int i = first; i < rows.length; i++) {
                String row = rows[i];
                // Row 5 of the main menu shows the difficulty.
                if (screen == 1 && i == 5) {
                    row += ": " + texts[hardMode ? 6 : 5];
                } else if (screen == 5) {
                    row += ": " + texts[soundFlags[i] == 0 ? 7 : 8];
                } else if (screen == 6 && i > score) {
                    row += " (" + texts[1] + ")";
                }
                // Rows are 18 pixels apart from y 36, counted from the first row shown.
                int y = 36 + (i - first) * 18;
                if (i - first == listIndex) {
                    g.setColor(0x3060A0);
                    g.fillRect(0, y - 1, 176, 17);
                }
                g.setColor(0xFFFFFF);
                g.drawString(row, 88, y, Graphics.TOP | Graphics.HCENTER);
            }
            if (midlet.choiceLocked) {
                g.drawString(texts[1], 88, 190, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (name.equals("canvas")) {
            drawRace(g);
        } else {
            String[] lines = page();
            // Page lines are 16 pixels apart from the scroll position down.
            for (int i = scrollPos; i < lines.length; i++) {
                g.drawString(lines[i], 4, 4 + (i - scrollPos) * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawRace(Graphics g) {
        // Draws only the 64-pixel cells that the 176x208 view touches.
        for (int r = cameraY / 64; r <= (cameraY + 208) / 64 && r < mapHeightCells; r++) {
            for (int c = cameraX / 64; c <= (cameraX + 176) / 64 && c < tileMap[r].length; c++) {
                // Byte 0 of the tile type picks the 64x64 column of tiles.png.
                g.drawRegion(tiles, tileTypes[tileMap[r][c] * tileStride] * 64, 0, 64, 64, 0,
                        c * 64 - cameraX, r * 64 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < boats.length; i++) {
            if (boats[i].respawning) {
                boats[i].drawState(g);
            } else {
                boats[i].draw(g, cameraX, cameraY);
            }
        }
        // The player is drawn after the rivals, so it appears on top.
        playerBoat.draw(g);
        String[] texts = midlet.texts;
        g.setColor(0xFFFFFF);
        // The lap shown stops at 3/3 after the last lap.
        g.drawString(texts[2] + " " + Math.min(playerBoat.laps + 1, 3) + "/3  " + time(clock) + "  "
                + texts[3] + " " + effectLevel, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            g.drawString(String.valueOf(3 - tickCount / 10), 88, 90, Graphics.TOP | Graphics.HCENTER);
        }
        if (showEffectA || showEffectB) {
            g.drawString(texts[4], 88, 190, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The shadow under a jumping boat at world x, y. */
    public void drawShadow(Graphics g, int x, int y, int frame) {
        g.setColor(0x102040);
        // The ellipse is as wide as the frame and half as tall, offset by 4 and 8 pixels.
        g.fillArc(x - cameraX + 4, y - cameraY + 8, frameWidths[frame], frameHeights[frame] / 2, 0, 360);
    }

    /** Smoke over a boat at world x, y that has taken six hits; slots hold the puffs' rise. */
    public void drawEffects(Graphics g, int x, int y, int[] slots) {
        g.setColor(0x909090);
        // Every third slot is one puff: puff i rises 1 + i / 3 pixels a frame, wrapping at 12, and
        // sits i pixels to the right.
        for (int i = 0; i < slots.length; i += 3) {
            slots[i] = (slots[i] + 1 + i / 3) % 12;
            g.fillArc(x - cameraX + 4 + i, y - cameraY + 4 - slots[i], 6, 6, 0, 360);
        }
    }

    public static void drawSprite(Graphics g, int x, int y, int width, int height, short[] pixels, int offset,
            int manipulation) {
        // Draws with transparency from offset, using width as the scan length of the 4444 ARGB
        // shorts.
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, offset, width, x, y, width, height, manipulation,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
