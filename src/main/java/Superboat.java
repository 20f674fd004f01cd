/*
 * Runs the boat game as a MIDlet. The constructor loads the saved profile, reads the text and help
 * resources, builds the game canvas and copies the profile into it. Menu picks arrive at select,
 * which sends each screen's choice to a new screen, a race start, a sound change or a save.
 * loadGame and saveGame move profile values between the canvas and ProfileStore, and they pass the
 * level arrays by reference, so after loadGame both classes share the same array objects.
 * save_game writes only when needsSave is set, and then clears it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Superboat extends MIDlet implements CommandListener {

    public GameCanvas gameCanvas;

    public Display display;

    public String platformName;

    /**
     * Its length, 3, becomes the stats count for index 2 on stats screen 7.
     */
    public byte[] extraValues = {6, 7, 8};

    public String screenName = "";

    public Form nameForm;

    public TextField nameField;

    public Command okCommand, cancelCommand;

    public InputStream inputStream;

    public Player startPlayer, inGamePlayer, victoryPlayer;

    public boolean soundEnabled = false;

    /**
     * needsSave gates save_game, statsMode decides how screen 7 handles a pick, and choiceLocked
     * is set when a locked entry is picked.
     */
    public boolean statsMode, newProfileRequested, choiceLocked, dirty, needsSave;

    public int pendingState;

    /**
     * readTexts fills this from en.txt, one entry per line up to the line that starts with '#', so
     * the file may hold at most 132 such lines.
     */
    public String[] texts = new String[132];

    public String[][] authors = new String[11][10];

    public ProfileStore profStore;

    /**
     * Its length, 5, becomes the stats count for indices 0 and 1 on stats screen 7.
     */
    public byte[] stepLevels = {0, 1, 2, 3, 4};

    public Superboat() {
        pendingState = 0;

        // Profile and sound failures are only printed, and construction goes on.
        try {
            profStore = ProfileStore.getInstance(this);
            loadsound();
        } catch (Exception e) {
            System.out.println("inside exception" + e);
        }
        display = Display.getDisplay(this);
        // Texts are read first because make_new_profile and the version line below index into this
        // array.
        readTexts("en.txt", texts);
        gameCanvas = new GameCanvas(this);
        gameCanvas.levelTexts = gameCanvas.loadTexts("en.txt");
        screenName = "logo";
        display.setCurrent(gameCanvas);
        gameCanvas.initialize();
        // Runs after initialize, so the profile values overwrite anything initialize put in those
        // canvas fields.
        loadGame();
        if (gameCanvas.playerName != null) {
            gameCanvas.levelTexts[10][0] = gameCanvas.playerName;
        }
        // readHelp tests this string, so it has to be read before the next call.
        platformName = System.getProperty("microedition.platform");
        readHelp("en.txt");
        // Appends the version attribute to the text entry just before textBase + textOffset.
        texts[gameCanvas.textBase + gameCanvas.textOffset - 1] += getAppProperty("MIDlet-Version");
    }

    public void startApp() throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Forcing needsSave makes the profile get written on exit even if nothing else marked it.
        needsSave = true;
        save_game();
    }

    /**
     * Copies canvas state into the store, then writes the record. A write error is swallowed, yet
     * needsSave is still cleared, so nothing retries until something sets the flag again.
     */
    public void save_game() {
        if (needsSave) {
            saveGame();
            try {
                profStore.save();
            } catch (Exception e) {
            }
            needsSave = false;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK takes the name only if its trimmed text is not empty; it then stores the name in the
        // three places the canvas reads and goes to screen 2. An empty name leaves the form open.
        // Cancel keeps the reset profile and goes to screen 10 instead.
        if (command == okCommand && nameField != null) {
            if (nameField != null) {
                String name = nameField.getString();
                name = name.trim();
                if (name.length() > 0 && name != " ") {
                    gameCanvas.levelTexts[10][0] = name;
                    gameCanvas.playerNames[0] = name;
                    gameCanvas.playerName = name;
                    nameForm.removeCommand(okCommand);
                    nameForm.removeCommand(cancelCommand);
                    screenName = "menu";
                    gameCanvas.setScreen((byte) 0, (byte) 2);
                    display.setCurrent(gameCanvas);
                    gameCanvas.repaint();
                }
            }
        } else if (command == cancelCommand) {
            nameForm.removeCommand(okCommand);
            nameForm.removeCommand(cancelCommand);
            screenName = "menu";
            gameCanvas.setScreen((byte) 0, (byte) 10);
            display.setCurrent(gameCanvas);
            gameCanvas.repaint();
        }
    }

    /**
     * Resets and saves the profile before the form opens, so the reset persists even if the user
     * cancels. Labels come from texts at menuBase + menuStart - 1 plus each index.
     */
    public void make_new_profile() {
        reset_profile();
        okCommand = new Command(this.texts[(this.gameCanvas.menuBase + this.gameCanvas.menuStart - 1) + this.gameCanvas.okIndex], Command.OK, 1);
        cancelCommand = new Command(this.texts[(this.gameCanvas.menuBase + this.gameCanvas.menuStart - 1) + this.gameCanvas.cancelIndex], Command.BACK, 1);
        nameForm = new Form("");
        // The field takes at most 5 characters.
        nameField = new TextField(this.texts[(this.gameCanvas.menuBase + this.gameCanvas.menuStart - 1) + this.gameCanvas.nameIndex], "", 5, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(cancelCommand);
        nameForm.setCommandListener(this);
        display.setCurrent(nameForm);
    }

    /**
     * Zeroes every level slot, sets the same defaults ProfileStore starts with, and saves at once.
     * After loadGame the GameCanvas level arrays are the ProfileStore arrays, so zeroing them here
     * also clears the store's copies.
     */
    public void reset_profile() {
        for (byte level = 0; level < 12; ++level) {
            GameCanvas.levelUnlocks[level] = 0;
            GameCanvas.levelStars[level] = 0;
            for (byte slot = 0; slot < 4; ++slot) {
                GameCanvas.levelStats[level][slot] = 0;
                GameCanvas.levelStatsAlt[level][slot] = 0;
                // cheatFlags slots 0 to 3 are cleared once per level, so cheatFlags needs at least
                // 4 entries.
                this.gameCanvas.cheatFlags[slot] = 0;
            }
        }
        this.gameCanvas.playerName = "Player";
        this.gameCanvas.levelTexts[10][0] = this.gameCanvas.playerName;
        GameCanvas.lastLevel = 0;
        GameCanvas.lives = 6;
        GameCanvas.score = 0;
        GameCanvas.difficulty = 1;
        GameCanvas.speed = 1;
        this.gameCanvas.startingLevel = 1;
        this.gameCanvas.musicOn = false;
        this.gameCanvas.tutorialSeen = true;
        this.gameCanvas.hasSave = false;
        this.gameCanvas.fullscreen = false;
        this.gameCanvas.canContinue = false;
        // stepBest is walked with the length of stepCounts, so it must be at least as long.
        for (byte step = 0; step < this.gameCanvas.stepCounts.length; ++step) {
            this.gameCanvas.stepCounts[step] = 0;
            this.gameCanvas.stepBest[step] = 0;
        }

        this.needsSave = true;
        this.save_game();
    }

    /**
     * Adds help lines from the resource to the canvas, starting at the '$' marker and stopping at
     * the first line that begins with '%'.
     */
    public void readHelp(String fileName) {
        int ch = 0;
        int lineIndex = 0;
        InputStream stream = this.getClass().getResourceAsStream("/" + fileName);
        try {
            // skip everything before the '$' marker
            for (; (char) ch != '$'; ch = stream.read()) {
            }

            while ((char) ch != '%') {
                String line = "";
                do {
                    line = line + (char) ch;
                } while ((char) (ch = stream.read()) != '\n');

                if ((char) ch == '\n') {
                    // Nokia3650 leaves out lines 14 to 25, other platforms lines 2 to 14
                    if (this.platformName.indexOf("Nokia3650") == 0 && (lineIndex <= 13 || lineIndex > 25)) {
                        if (lineIndex == 0) {
                            this.gameCanvas.addLine(line.substring(1, line.length() - 1));
                        } else {
                            this.gameCanvas.addLine(line.substring(0, line.length() - 1));
                        }
                    } else if (this.platformName.indexOf("Nokia3650") != 0 && (lineIndex <= 1 || lineIndex >= 15)) {
                        if (lineIndex == 0) {
                            this.gameCanvas.addLine(line.substring(1, line.length() - 1));
                        } else {
                            this.gameCanvas.addLine(line.substring(0, line.length() - 1));
                        }
                    }

                    ++lineIndex;
                    // Reads the first character of the next line, which the while test checks for
                    // '%'.
                    ch = stream.read();
                }
            }
        } catch (Exception e) {
            System.out.println("read string exception" + e);
        } finally {
            try { stream.close(); } catch (Exception ignored) {}
        }

        System.gc();
    }

    public void readTexts(String fileName, String[] lines) {
        int ch = 0;
        int lineIndex = 0;
        InputStream stream = this.getClass().getResourceAsStream("/" + fileName);

        try {
            while ((char) ch != '#') {
                String line = "";
                while ((char) ch != '\n') {
                    line = line + (char) ch;
                    ch = stream.read();
                }

                if ((char) ch == '\n') {
                    if (lineIndex == 0) {
                        lines[lineIndex] = line.substring(1, line.length() - 1);
                    } else {
                        lines[lineIndex] = line.substring(0, line.length() - 1);
                    }

                    ++lineIndex;
                    ch = stream.read();
                }
            }
        } catch (Exception e) {
            System.out.println("read string exception" + e);
        } finally {
            try { stream.close(); } catch (Exception ignored) {}
        }

        System.gc();
    }

    /**
     * Loads the three tracks into slots 0, 1 and 2, then sets their loop counts; a failure is only
     * printed.
     */
    public void loadsound() {
        try {
            this.loadPlayer("menu.mid", (byte) 0);
            this.loadPlayer("ingame.mid", (byte) 1);
            this.loadPlayer("victory.mid", (byte) 2);
            this.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("Exception1111111:" + e);
        }
    }

    public void loadPlayer(String fileName, byte slot) {
        try {
            // The slot picks which player field gets the new player; only slot 0 is prefetched as
            // well as realized.
            this.inputStream = this.getClass().getResourceAsStream(fileName);
            String type = contentTypeOf(fileName);
            switch (slot) {
                case 0:
                    this.startPlayer = Manager.createPlayer(this.inputStream, type);
                    this.startPlayer.realize();
                    this.startPlayer.prefetch();
                    break;
                case 1:
                    this.inGamePlayer = Manager.createPlayer(this.inputStream, type);
                    this.inGamePlayer.realize();
                    break;
                case 2:
                    this.victoryPlayer = Manager.createPlayer(this.inputStream, type);
                    this.victoryPlayer.realize();
            }
        } catch (Exception e) {
            System.out.println("Exception  in sound " + e.toString());
        }

    }

    /**
     * Maps a file extension to an MMAPI content type. An unknown extension prints a message and
     * returns null, and that null is what createPlayer then receives.
     */
    private static String contentTypeOf(String fileName) {
        String type = null;
        if (fileName.endsWith("wav")) {
            type = "audio/x-wav";
        } else if (fileName.endsWith("jts")) {
            type = "audio/x-tone-seq";
        } else if (fileName.endsWith("mid")) {
            type = "audio/midi";
        } else {
            System.out.println("Cannot guess content type from URL: " + fileName);
        }

        return type;
    }

    /**
     * count goes to the menu and in-game players, and the -1 from loadsound makes them loop
     * without end. The victory player always plays once. If an earlier player throws, the later
     * ones are skipped.
     */
    public void setLoopCount(int count) {
        try {
            this.startPlayer.setLoopCount(count);
            this.inGamePlayer.setLoopCount(count);
            this.victoryPlayer.setLoopCount(1);
        } catch (Exception e) {
            System.out.println("Error set loop" + e.toString());
        }

    }

    /**
     * Plays nothing unless sound is enabled and the canvas reports playing; slot numbers match
     * loadPlayer.
     */
    public void startSound(byte slot) {
        try {
            if (this.soundEnabled && this.gameCanvas.playing) {
                switch (slot) {
                    case 0:
                        this.startPlayer.start();
                        break;
                    case 1:
                        this.inGamePlayer.start();
                        break;
                    case 2:
                        this.victoryPlayer.start();
                }
            }
        } catch (Exception e) {
            System.out.println("Error sound" + e.toString());
        }

    }

    /**
     * Stops all three players; if one throws, the players after it are not stopped.
     */
    public void stopSound() {
        try {
            this.startPlayer.stop();
            this.inGamePlayer.stop();
            this.victoryPlayer.stop();
        } catch (Exception e) {
            System.out.println("Error stop sound" + e.toString());
        }

    }

    /**
     * Strings and scalars are copied by value. The five arrays are assigned by reference, so
     * afterwards GameCanvas and ProfileStore read and write the same array objects.
     */
    public void loadGame() {
        this.gameCanvas.playerName = profStore.playerName;
        GameCanvas.lastLevel = ProfileStore.lastLevel;
        GameCanvas.lives = ProfileStore.lives;
        GameCanvas.speed = ProfileStore.speed;
        GameCanvas.difficulty = ProfileStore.difficulty;
        GameCanvas.score = ProfileStore.score;
        this.gameCanvas.musicOn = profStore.musicOn;
        this.gameCanvas.tutorialSeen = profStore.tutorialSeen;
        this.gameCanvas.hasSave = profStore.hasSave;
        this.gameCanvas.fullscreen = profStore.fullscreen;
        GameCanvas.levelUnlocks = ProfileStore.levelUnlocks;
        GameCanvas.levelStars = ProfileStore.levelStars;
        GameCanvas.levelStats = ProfileStore.levelStats;
        GameCanvas.levelStatsAlt = ProfileStore.levelStatsAlt;
        this.gameCanvas.cheatFlags = ProfileStore.cheatFlags;
        this.gameCanvas.profileTag = profStore.profileTag;
    }

    /**
     * Mirror of loadGame. It must run before profStore.save so that the record holds the canvas
     * values.
     */
    public void saveGame() {
        profStore.playerName = this.gameCanvas.playerName;
        ProfileStore.lastLevel = GameCanvas.lastLevel;
        ProfileStore.lives = GameCanvas.lives;
        ProfileStore.speed = GameCanvas.speed;
        ProfileStore.difficulty = GameCanvas.difficulty;
        ProfileStore.score = GameCanvas.score;
        profStore.musicOn = this.gameCanvas.musicOn;
        profStore.tutorialSeen = this.gameCanvas.tutorialSeen;
        profStore.hasSave = this.gameCanvas.hasSave;
        profStore.fullscreen = this.gameCanvas.fullscreen;
        ProfileStore.levelUnlocks = GameCanvas.levelUnlocks;
        ProfileStore.levelStars = GameCanvas.levelStars;
        ProfileStore.levelStats = GameCanvas.levelStats;
        ProfileStore.levelStatsAlt = GameCanvas.levelStatsAlt;
        ProfileStore.cheatFlags = this.gameCanvas.cheatFlags;
        profStore.profileTag = this.gameCanvas.profileTag;
    }

    /**
     * Copies count texts, starting at start, into target from index 0; start + count must stay
     * within texts.
     */
    public void copyTexts(String[] target, byte start, byte count) {
        for (int i = 0; i < count; ++i) {
            target[i] = this.texts[start + i];
        }
    }

    /**
     * Handles a menu pick, where screen is the menu that was showing and index is the chosen
     * entry.
     */
    public void select(int index, boolean flag, int screen) {
        switch (screen) {
            case 1:
                // When canContinue is false, index is raised by one. A pick of 0 then acts as 1
                // and opens screen 10, and a pick of 4 acts as 5 and only toggles hardMode.
                if (!this.gameCanvas.canContinue && screen == 1) {
                    ++index;
                }

                if (index == 5) {
                    if (!this.gameCanvas.hardMode) {
                        this.gameCanvas.hardMode = true;
                    } else {
                        this.gameCanvas.hardMode = false;
                    }
                }

                if (index == 4) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 7);
                } else if (index == 3) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 5);
                } else if (index == 2) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 9);
                } else if (index == 1) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 10);
                } else if (index == 0) {
                    // Index 0 clears playing and paused, stops the music and goes back to the
                    // canvas.
                    this.gameCanvas.playing = false;
                    this.gameCanvas.paused = false;
                    this.screenName = "canvas";
                    this.stopSound();
                    this.gameCanvas.repaint();
                }
                break;
            case 2:
                // Records the mode that case 3 reads and clears stepCounts[3] before any branch.
                this.gameCanvas.selectedMode = (byte) index;
                this.gameCanvas.stepCounts[3] = 0;
                if (index == 0) {
                    this.gameCanvas.menuState = 0;
                    this.gameCanvas.setScreen((byte) screen, (byte) 3);
                } else if (index == 1) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 3);
                } else if (index == 2) {
                    // Index 2 needs tutorialSeen; otherwise choiceLocked is set.
                    if (this.gameCanvas.tutorialSeen) {
                        this.gameCanvas.menuState = 2;
                        this.gameCanvas.setScreen((byte) screen, (byte) 3);
                        this.gameCanvas.fullscreen = true;
                    } else {
                        this.choiceLocked = true;
                        this.gameCanvas.repaint();
                    }
                }
                break;
            case 3:
                System.out.println("yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
                this.gameCanvas.boatChoice = index;
                // Mode 1 goes on to the level list on screen 6; any other mode starts the race at
                // once and switches to the in-game track.
                if (this.gameCanvas.selectedMode == 1) {
                    System.out.println("yy77777777777777777777777777777777");
                    this.gameCanvas.setScreen((byte) screen, (byte) 6);
                    this.gameCanvas.listIndex = 0;
                } else {
                    System.out.println("yy8888888888888888888888888888888");
                    this.gameCanvas.startRace();
                    this.screenName = "canvas";
                    this.stopSound();
                    this.startSound((byte) 1);
                    this.gameCanvas.serviceRepaints();
                }
                break;
            case 5:
                // A flag of 0 means sound is on for that entry. Picking it turns sound off and
                // stores 1; the next pick turns sound back on with the menu track and stores 0.
                // Each toggle is saved at once.
                if (this.gameCanvas.soundFlags[index] == 0) {
                    this.soundEnabled = false;
                    this.stopSound();
                    this.gameCanvas.soundFlags[index] = 1;
                } else {
                    this.soundEnabled = true;
                    this.startSound((byte) 0);
                    this.gameCanvas.soundFlags[index] = 0;
                }

                this.gameCanvas.repaint();
                this.gameCanvas.serviceRepaints();
                this.needsSave = true;
                this.save_game();
                break;
            case 6:
                // Only indices up to GameCanvas.score may be chosen; a higher one sets
                // choiceLocked instead.
                if (index <= GameCanvas.score) {
                    // GameCanvas.score is narrowed to a byte on load, so this unlock limit always
                    // lies between -128 and 127.
                    this.gameCanvas.levelChoice = (byte) index;
                    this.gameCanvas.startRace();
                    this.screenName = "canvas";
                    this.stopSound();
                    this.startSound((byte) 1);
                    this.gameCanvas.repaint();
                    this.gameCanvas.serviceRepaints();
                } else {
                    this.choiceLocked = true;
                    this.gameCanvas.repaint();
                }
                break;
            case 7:
                this.screenName = "stats";
                // In stats mode each index opens a page, and index 3 also sets listIndex to 3 and
                // subPage to 7. Otherwise statsCount comes from array lengths: indices 0 and 1
                // give 5, index 2 gives 3, and any other index gives 1.
                if (this.statsMode) {
                    if (index == 0) {
                        this.gameCanvas.listIndex = 0;
                        this.gameCanvas.setPage(1);
                    } else if (index == 1) {
                        this.gameCanvas.setPage(10);
                    } else if (index == 2) {
                        this.gameCanvas.setPage(11);
                    } else if (index == 3) {
                        this.gameCanvas.listIndex = 3;
                        this.gameCanvas.subPage = 7;
                        this.gameCanvas.setPage(7);
                    }
                } else {
                    this.gameCanvas.scrollPos = 0;
                    if (index != 0 && index != 1) {
                        if (index == 2) {
                            this.gameCanvas.statsCount = (byte) this.extraValues.length;
                        } else {
                            this.gameCanvas.statsCount = 1;
                        }
                    } else {
                        this.gameCanvas.statsCount = (byte) this.stepLevels.length;
                    }

                    this.gameCanvas.repaint();
                }
                break;
            case 8:
                // Both picks open screen 7. Index 0 turns stats mode off and any other index turns
                // it on, which decides how case 7 handles the next pick.
                if (index == 0) {
                    this.statsMode = false;
                    this.gameCanvas.setScreen((byte) screen, (byte) 7);
                } else {
                    this.statsMode = true;
                    this.gameCanvas.setScreen((byte) screen, (byte) 7);
                }
                break;
            case 9:
                // Index 1 shows help and index 0 shows the about text, each scrolled to the top;
                // other indices do nothing.
                if (index == 1) {
                    this.screenName = "help";
                    this.gameCanvas.scrollPos = 0;
                    this.gameCanvas.repaint();
                } else if (index == 0) {
                    this.screenName = "about";
                    this.gameCanvas.scrollPos = 0;
                    this.gameCanvas.repaint();
                }
                break;
            case 10:
                if (index == 0) {
                    this.gameCanvas.setScreen((byte) screen, (byte) 2);
                } else if (index == 1) {
                    // Only raises the flag and repaints; the new-profile form is not opened here.
                    this.newProfileRequested = true;
                    this.gameCanvas.repaint();
                }
        }

    }

}
