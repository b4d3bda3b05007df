import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas, runs the game thread and holds the game's state and flow.
 */
public final class Game extends MIDlet implements Runnable {

    static Game midlet;
    static volatile boolean running;
    static boolean started;
    static String version;
    static int tick;

    // Keys of this frame, copied from the canvas
    static int pressed;
    static int held;

    // Main state, its shutter sub-state and the state kept while the menu is up
    static int state;
    static int previousState;
    static int savedState;
    static int savedStep;
    static int transitionState;
    static boolean skipSummary;
    static int stage;
    static int fallStep;
    static int riseOffset;

    // Mode (0 none, 1 normal, 2 puzzle, 3 five levels higher, 4 endless), level and puzzle
    static int mode;
    static int level;
    static int subLevel;
    static boolean browsing;
    static boolean bannerHidden;
    static boolean pauseRequested;
    static int round;
    static int currentPlayer;
    static boolean roundOver;
    static boolean demoMode;
    static int demoStep;
    static int retainedValue;
    static int stepCounter;
    static int totalCounter;

    // Board events
    static int freezeChance;
    static final boolean[] groupBonus = new boolean[13];
    static int lockedGroups;
    static int lockedBreaks;
    static int specialTiles;
    static boolean specialAdded;
    static long clearedCells;

    // HUD, panels and gallery
    static boolean resultVisible;
    static int panelTitle = -1;
    static int panelText = -1;
    static int panelExtra = -1;
    static int panelFooter = -1;
    static boolean overlayShown;
    static boolean timed;
    static boolean overlayMode;
    static boolean overlayActive;
    static int stageIndex = -1;
    static int unlockedMask;

    // Menu flow
    static boolean inMenu;
    static boolean progressSaved;
    static boolean continueAvailable;
    static int pendingMode;
    static int requestedMode;
    static int checkpoint = -1;
    static boolean resetRequested;
    static boolean loadRequested;
    static boolean introPending = true;
    static boolean tutorialPending = true;
    static boolean hintsPending = true;
    static boolean tipsPending = true;
    static boolean storyPending = true;
    static boolean endingPending = true;
    static int progress;
    static int lastLevel = -1;

    // Options
    static int language;
    static int vibrationMode;
    static boolean showHints;

    // High scores, lowest first; entry 0 takes the new score while its name is entered
    static final int[] highScores = new int[10];
    static final char[] highScoreNames = new char[30];
    static final char[] playerName = highScoreNames;

    // Soft-key labels: text id and side (0 left, 1 right) of each label index the canvas binds
    static final int[] SOFT_KEY_TEXTS = {44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};
    static final int[] SOFT_KEY_SIDES = {0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0};

    static final int FRAME_MILLIS = 50;

    // Record store of the settings, the first-run flags and the progress values that a reset sets
    static final String SETTINGS_STORE = "settings";
    static final int SETTINGS_SIZE = 17;
    static final byte[] savedSettings = new byte[SETTINGS_SIZE];

    public Game() {
        midlet = this;
    }

    protected void startApp() {
        if (running) {
            return;
        }
        running = true;
        version = getAppProperty("MIDlet-Version");
        Display.getDisplay(this).setCurrent(new BoardCanvas());
        new Thread(this).start();
    }

    public void pauseApp() {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        BoardCanvas.releaseSound();
        BoardCanvas.closeAllStores();
        notifyDestroyed();
    }

    public void run() {
        BoardCanvas.init();
        loadSettings();
        BoardCanvas.loadTextBlock(language);
        BoardCanvas.setMenuItems(SOFT_KEY_TEXTS, SOFT_KEY_SIDES);
        BoardCanvas.patchArcBox(true, 1, 0);
        BoardCanvas.loadMessages();
        BoardCanvas.resetTables();
        BoardCanvas.initTiles();
        BoardCanvas.setStage(67);
        started = true;
        BoardCanvas.setMenuState(5);
        while (running) {
            long frameStart = System.currentTimeMillis();
            pressed = BoardCanvas.takePressedKeys();
            held = BoardCanvas.getHeldKeys();
            tick++;
            boolean keysFree = BoardCanvas.handleKeys();
            if (BoardCanvas.tickPhase() && !inMenu && running) {
                update(keysFree);
            }
            if (running) {
                saveSettings();
            }
            BoardCanvas.instance.repaint();
            BoardCanvas.instance.serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(Math.max(wait, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame of a running game
    static void update(boolean keysFree) {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static byte[] settingsRecord() {
        byte[] data = new byte[SETTINGS_SIZE];
        data[0] = (byte) (BoardCanvas.isSoundEnabled() ? 1 : 0);
        data[1] = (byte) language;
        data[2] = (byte) vibrationMode;
        data[3] = (byte) (showHints ? 1 : 0);
        boolean[] flags = {introPending, tutorialPending, hintsPending, tipsPending, storyPending, endingPending,
                continueAvailable};
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                data[4] |= 1 << i;
            }
        }
        BoardCanvas.writeBigEndianInt(data, progress, 5, 4);
        BoardCanvas.writeBigEndianInt(data, checkpoint, 9, 4);
        BoardCanvas.writeBigEndianInt(data, lastLevel, 13, 4);
        return data;
    }

    static void loadSettings() {
        byte[] data = BoardCanvas.loadRecord(SETTINGS_STORE);
        if (data == null || data.length != SETTINGS_SIZE) {
            return;
        }
        BoardCanvas.setSoundEnabled(data[0] != 0);
        language = data[1];
        vibrationMode = data[2];
        showHints = data[3] != 0;
        introPending = (data[4] & 1) != 0;
        tutorialPending = (data[4] & 2) != 0;
        hintsPending = (data[4] & 4) != 0;
        tipsPending = (data[4] & 8) != 0;
        storyPending = (data[4] & 16) != 0;
        endingPending = (data[4] & 32) != 0;
        continueAvailable = (data[4] & 64) != 0;
        progress = BoardCanvas.readBigEndianInt(data, 5, 4);
        checkpoint = BoardCanvas.readBigEndianInt(data, 9, 4);
        lastLevel = BoardCanvas.readBigEndianInt(data, 13, 4);
        System.arraycopy(data, 0, savedSettings, 0, SETTINGS_SIZE);
    }

    // Writes the settings record when a setting, flag or progress value has changed
    static void saveSettings() {
        byte[] data = settingsRecord();
        for (int i = 0; i < SETTINGS_SIZE; i++) {
            if (data[i] != savedSettings[i]) {
                BoardCanvas.saveRecord(SETTINGS_STORE, data, 0, SETTINGS_SIZE);
                System.arraycopy(data, 0, savedSettings, 0, SETTINGS_SIZE);
                return;
            }
        }
    }

    static void setState(int newState) {
        previousState = state;
        state = newState;
        transitionState = 0;
    }

    static void setLevel(int newState, boolean keepStep) {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static void beginLevel() {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static void endLevelSetup() {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static void reloadLevel() {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static void startLoading(boolean unused) {
        // Play: modes 1, 3 and 4, with pause and resume
    }

    static void showStory(int id) {
        // Puzzle mode (mode 2)
    }

    static void setFont() {
        BoardCanvas.loadTextBlock(language);
        BoardCanvas.setMenuItems(SOFT_KEY_TEXTS, SOFT_KEY_SIDES);
    }

    static void saveGame() {
        // Saved games, high scores with name entry, and the gallery
    }

    static void resetLevel() {
        // Saved games, high scores with name entry, and the gallery
    }

    static void resetSelection() {
        // Saved games, high scores with name entry, and the gallery
    }

    static void storeHighScore() {
        // Saved games, high scores with name entry, and the gallery
    }

    static void saveRecords() {
        // Saved games, high scores with name entry, and the gallery
    }

    static int countSolved() {
        // Saved games, high scores with name entry, and the gallery
        return 0;
    }
}
