import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas, runs the game thread and holds the game's state and flow.
 */
public final class Game extends MIDlet implements Runnable {

    static Game midlet;
    static volatile boolean running;
    static boolean destroyed;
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
    static int fallSpeed;
    static int fallFrame;
    static int riseOffset;
    static int stateTimer;
    static volatile boolean pausePending;

    // Mode (0 none, 1 normal, 2 puzzle, 3 five levels higher, 4 endless), level and puzzle
    static int mode;
    static int level;
    static int subLevel;
    static boolean browsing;
    static boolean bannerHidden;
    static boolean roundOver;
    static boolean demoMode;
    static int demoStep;
    static int tutorialPanel;
    static int gemsCleared;
    static int moveCount;

    // Board events
    static int freezeChance;
    static final boolean[] groupBonus = new boolean[13];
    static int lockedGroups;
    static int lockedBreaks;
    static int specialTiles;
    static boolean specialAdded;
    static long clearedCells;

    // HUD, panels and gallery
    static boolean panelVisible;
    static int panelTitle = -1;
    static int panelText = -1;
    static int panelExtra = -1;
    static int panelFooter = -1;
    static boolean overlayShown;
    static boolean timed;
    static boolean overlayMode;
    static boolean overlayActive;
    static int unlockedItem = -1;
    static int unlockedMask;

    // Menu flow
    static boolean inMenu;
    static boolean progressSaved;
    static boolean continueAvailable;
    static int pendingMode;
    static int requestedMode;
    static int checkpoint = -1;
    static boolean menuAfterTutorial;
    static boolean tutorialRequested;
    static boolean introPending = true;
    static boolean tutorialPending = true;
    static boolean hintsPending = true;
    static boolean tipsPending = true;
    static boolean storyPending = true;
    static boolean endingPending = true;
    static int progress;
    static int storyId = -1;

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

    // Key bits of the canvas
    static final int KEY_LEFT = 0x1000;
    static final int KEY_RIGHT = 0x2000;
    static final int KEY_UP = 0x4000;
    static final int KEY_DOWN = 0x8000;
    static final int KEY_FIRE = 0x10000;
    static final int KEY_SOFT_LEFT = 0x400000;
    static final int KEY_SOFT_RIGHT = 0x800000;

    // Pixels a sliding row or column moves in a frame, frames a message of a transition stays, and frames
    // of the level's summary, within which its count of the level's gems ends
    static final int SLIDE_SPEED = 6;
    static final int MESSAGE_FRAMES = 40;
    static final int SUMMARY_FRAMES = 45;
    static final int POINTS_PER_GEM = 10;
    // Points of the bonus that the canvas shows when a move's first step clears several groups
    static final int GROUPS_BONUS = 250;
    static final int FREEZE_CHANCE_STEP = 5;
    static final int VIBRATE_MILLIS = 300;

    // Record store of the settings, the first-run flags and the progress values that a reset sets
    static final String SETTINGS_STORE = "settings";
    static final int SETTINGS_SIZE = 17;
    static final byte[] savedSettings = new byte[SETTINGS_SIZE];

    // Record store of the solved puzzles: the canvas' four words of solved bits
    static final String PUZZLES_STORE = "puzzles";

    // Record stores of the high-score table and the gallery; each mode's saved game is "game" + mode
    static final String SCORES_STORE = "scores";
    static final String GALLERY_STORE = "gallery";
    static final String SAVE_STORE = "game";
    static final int SAVE_INTS = 14;

    // Gallery items 0..3 unlock on the canvas' match events, the others on the levels reached from level 2 on
    static final int EVENT_ITEMS = 4;

    // Text of the first of the messages that showStory shows, and the ids of the intro and ending
    static final int STORY_TEXTS = 146;
    static final int INTRO = 0;
    static final int ENDING = 1;
    static final int PUZZLE_STORY = 6;
    static final int LAST_LEVEL = 20;

    // Tutorial: its panels (title, text, third line or -1 for the key icons) and where its refills start
    static final int[][] TUTORIAL_PANELS = {{123, 124, -1}, {128, 126, -1}, {129, 130, 137}};
    static final int TUTORIAL_REFILLS = 12;

    // Panels of the first frozen gem and the first 2x2 gem: title, text, third line, footer
    static final int[] FROZEN_HINT = {131, 132, 133, 139};
    static final int[] BLOCK_TIP = {135, 138, 134, 139};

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
        pausePending = true;
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;
        running = false;
        BoardCanvas.releaseSound();
        BoardCanvas.closeAllStores();
        notifyDestroyed();
    }

    public void run() {
        BoardCanvas.init();
        loadSettings();
        loadPuzzles();
        BoardCanvas.loadTextBlock(language);
        BoardCanvas.setSoftKeyLabels(SOFT_KEY_TEXTS, SOFT_KEY_SIDES);
        BoardCanvas.setSoftKeyBar(true, 1, 0);
        BoardCanvas.loadPuzzlePacks();
        BoardCanvas.resetTables();
        BoardCanvas.initTiles();
        loadScores();
        loadGallery();
        BoardCanvas.setStage(67);
        started = true;
        BoardCanvas.setMenuState(5);
        while (running) {
            long frameStart = System.currentTimeMillis();
            frame();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(Math.max(wait, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: the keys of the frame, the menus, the game, the settings and the screen
    static void frame() {
        pressed = BoardCanvas.takePressedKeys();
        held = BoardCanvas.getHeldKeys();
        tick++;
        if (pausePending) {
            pausePending = false;
            if (mode > 0 && !inMenu) {
                pause();
            }
        }
        boolean keysFree = BoardCanvas.handleKeys();
        if (BoardCanvas.tickPhase() && !inMenu && !destroyed) {
            update(keysFree);
        }
        if (!destroyed) {
            if (progress == 0 && solvedPuzzles() > 0) {
                BoardCanvas.solvedBits0 = BoardCanvas.solvedBits1 = BoardCanvas.solvedBits2 = BoardCanvas.solvedBits3 = 0;
                savePuzzles();
            }
            saveSettings();
        }
        BoardCanvas.instance.repaint();
        BoardCanvas.instance.serviceRepaints();
    }

    // One frame of a running game
    static void update(boolean keysFree) {
        // A panel that the menu hid shows again when the game continues
        panelVisible = panelTitle >= 0;
        if (!keysFree) {
            pressed = 0;
        }
        if ((pressed & KEY_SOFT_LEFT) != 0 && BoardCanvas.isKeyBound(0, 0)) {
            pause();
            return;
        }
        if (state != 3) {
            BoardCanvas.updateAnimations();
        }
        animateRings();
        if (BoardCanvas.explosionFrame >= 0 && ++BoardCanvas.explosionFrame > 14) {
            BoardCanvas.explosionFrame = -1;
            clearedCells = 0;
        }
        stateTimer++;
        if (state == 11) {
            if ((pressed & (KEY_FIRE | KEY_SOFT_RIGHT)) != 0) {
                unlockedItem = -1;
                setState(4);
                BoardCanvas.setMenuState(1);
            }
        } else if (state == 12) {
            if ((pressed & (KEY_FIRE | KEY_SOFT_RIGHT)) != 0) {
                storyId = -1;
                setState(previousState);
                BoardCanvas.setMenuState(1);
            }
        } else if (mode == 2 && (state == 3 || state == 4) && (browsing || (pressed & KEY_SOFT_RIGHT) != 0)) {
            browse();
        } else if (mode == 2 && state == 3) {
            if ((pressed & KEY_FIRE) != 0) {
                nextPuzzle();
            }
        } else if (state == 4 && panelVisible && (!demoMode || panelExtra >= 0)) {
            if ((pressed & KEY_FIRE) != 0) {
                closePanel();
                if (demoMode) {
                    endTutorial();
                }
            }
        } else if (state == 4 && endingPending && mode != 4 && (mode == 3 ? level - 4 : level) > LAST_LEVEL) {
            showStory(ENDING);
        } else if (state == 4 && roundOver) {
            completeLevel();
        } else if (state == 4) {
            play();
        } else if (state == 9) {
            slideStep();
        } else if (state == 8) {
            fallStep();
        } else if (state == 3) {
            levelCompleteStep();
        } else if (state == 10) {
            noMoveLeft();
        } else if (state == 1) {
            newBoardStep();
        }
    }

    // Leaves the game for the main menu, with no panel drawn over it; continue resumes it where it was
    static void pause() {
        panelVisible = false;
        savedState = state;
        savedStep = transitionState;
        BoardCanvas.savedLayoutMode = BoardCanvas.layoutMode;
        BoardCanvas.savedTransitionFrame = BoardCanvas.transitionFrame;
        BoardCanvas.setScreen(0);
    }

    // State 4: the cursor is a row or a column; fire switches between them, the arrows along it slide it.
    // In the tutorial only the move that its panel asks for is taken: the column slid down, then fire and
    // the row slid left.
    static void play() {
        int column = BoardCanvas.activeColumn;
        int row = BoardCanvas.activeRow;
        if (demoMode) {
            int asked = KEY_SOFT_RIGHT | (tutorialPanel == 0 ? KEY_DOWN : column >= 0 ? KEY_FIRE : KEY_LEFT);
            pressed &= asked;
            held &= asked;
        }
        if ((pressed & KEY_SOFT_RIGHT) != 0 && BoardCanvas.isKeyBound(1, 2)) {
            if (BoardCanvas.findMove(BoardCanvas.boardState)) {
                BoardCanvas.setMenuState(3);
            }
        } else if ((pressed & KEY_FIRE) != 0) {
            if (column >= 0) {
                BoardCanvas.lastActiveColumn = column;
                BoardCanvas.setCursor(BoardCanvas.lastActiveRow >= 0 ? BoardCanvas.lastActiveRow : 2, -1);
            } else {
                BoardCanvas.lastActiveRow = row;
                BoardCanvas.setCursor(-1, BoardCanvas.lastActiveColumn >= 0 ? BoardCanvas.lastActiveColumn : 3);
            }
            BoardCanvas.setMenuState(1);
        } else if (column >= 0) {
            if ((pressed & KEY_RIGHT) != 0) {
                BoardCanvas.setCursor(-1, (column + (BoardCanvas.blockSideOfColumn(column, BoardCanvas.boardState) > 0 ? 2 : 1)) % 6);
                BoardCanvas.setMenuState(1);
            } else if ((pressed & KEY_LEFT) != 0) {
                BoardCanvas.setCursor(-1, (column + 5) % 6);
                BoardCanvas.setMenuState(1);
            } else if (!BoardCanvas.isColumnFrozen(BoardCanvas.boardState, column)) {
                BoardCanvas.handleSelect(false);
            }
        } else {
            if ((pressed & KEY_DOWN) != 0) {
                BoardCanvas.setCursor((row + (BoardCanvas.blockSideOfRow(row, BoardCanvas.boardState) > 0 ? 2 : 1)) % 6, -1);
                BoardCanvas.setMenuState(1);
            } else if ((pressed & KEY_UP) != 0) {
                BoardCanvas.setCursor((row + 5) % 6, -1);
                BoardCanvas.setMenuState(1);
            } else if (!BoardCanvas.isRowFrozen(BoardCanvas.boardState, row)) {
                BoardCanvas.handleSelect(true);
            }
        }
    }

    // State 9: the row or column slides by a cell, then the slide commits and the board settles
    static void slideStep() {
        boolean rowSlide = BoardCanvas.dragRow >= 0;
        int offset = rowSlide ? BoardCanvas.moveDx : BoardCanvas.colDelta;
        offset += offset > 0 ? SLIDE_SPEED : -SLIDE_SPEED;
        if (Math.abs(offset) < 36) {
            if (rowSlide) {
                BoardCanvas.moveDx = offset;
            } else {
                BoardCanvas.colDelta = offset;
            }
            return;
        }
        if (rowSlide) {
            BoardCanvas.slide(BoardCanvas.dragRow, offset > 0, BoardCanvas.boardState, true);
        } else {
            BoardCanvas.slideVertical(BoardCanvas.dragColumn, offset > 0, BoardCanvas.boardState, true);
        }
        moveCount++;
        progressSaved = false;
        freezeChance += FREEZE_CHANCE_STEP;
        BoardCanvas.moveDx = 0;
        BoardCanvas.colDelta = 0;
        BoardCanvas.dragRow = -1;
        BoardCanvas.dragColumn = -1;
        BoardCanvas.pairedRow = -1;
        BoardCanvas.pairedColumn = -1;
        clearGroupsOrSettle();
    }

    static void clearGroupsOrSettle() {
        if (BoardCanvas.groupCount > 0) {
            clearGroups();
        } else {
            settle();
        }
    }

    // Scores the groups, bursts their gems, refills the holes and lets the rest fall (state 8)
    static void clearGroups() {
        long[] board = BoardCanvas.boardState;
        int count = BoardCanvas.groupCount;
        int[] colours = new int[count];
        long holes = 0;
        for (int i = 0; i < count; i++) {
            long group = BoardCanvas.groupMasks[i];
            holes |= group;
            int points = BoardCanvas.bitCount64(group) * POINTS_PER_GEM * BoardCanvas.phase;
            colours[i] = BoardCanvas.groupColors[i];
            BoardCanvas.groupColors[i] = points;
            BoardCanvas.score += points;
            BoardCanvas.scoreLag += points;
        }
        if (count > 1 && BoardCanvas.phase == 1 && !BoardCanvas.animating) {
            BoardCanvas.score += GROUPS_BONUS;
            BoardCanvas.scoreLag += GROUPS_BONUS;
        }
        BoardCanvas.addGroupPopups();
        System.arraycopy(colours, 0, BoardCanvas.groupColors, 0, count);
        board[BoardCanvas.clearedSlot] = holes;
        BoardCanvas.propagateMasks();
        holes = board[BoardCanvas.clearedSlot];
        clearedCells = BoardCanvas.clearedSpecials;
        BoardCanvas.explosionFrame = clearedCells != 0 ? 0 : -1;
        int cells = 0;
        for (int cell = 0; cell < 36; cell++) {
            if ((holes & 1L << cell) != 0) {
                BoardCanvas.effectCells[cells] = cell;
                BoardCanvas.effectSizes[cells++] = 1;
            }
        }
        gemsCleared += cells;
        BoardCanvas.addCellEffects(cells, 1);
        BoardCanvas.computeFallDistances();
        BoardCanvas.blockSpawned = false;
        if ((board[BoardCanvas.blockedSlot] & holes) != 0) {
            holes |= board[BoardCanvas.blockedSlot];
            BoardCanvas.blockCell = -1;
        }
        for (int layer = 0; layer < BoardCanvas.SLOT_END; layer++) {
            if (layer != BoardCanvas.clearedSlot) {
                board[layer] &= ~holes;
            }
        }
        BoardCanvas.fillRandom(board, holes, false);
        fallFrame = 0;
        riseOffset = 0;
        setState(8);
    }

    // State 8: the gems fall into the holes; then the board settles and cascades score again
    static void fallStep() {
        fallFrame++;
        if (fallSpeed < 14) {
            fallSpeed++;
        }
        riseOffset -= fallSpeed;
        if (!(fallFrame > 1 && BoardCanvas.fallFinished) && fallFrame < BoardCanvas.fallDuration + MESSAGE_FRAMES) {
            return;
        }
        long[] board = BoardCanvas.boardState;
        dropGems(board);
        BoardCanvas.blockCell = BoardCanvas.lowestSetBit(board[BoardCanvas.blockedSlot], 0);
        board[BoardCanvas.clearedSlot] = 0;
        board[BoardCanvas.resultSlot] = 0;
        BoardCanvas.phase++;
        BoardCanvas.collectGroups(board, true);
        clearGroupsOrSettle();
    }

    // The fall's gravity; where a 2x2 gem sank further on one side, the refill's new gems top that column
    static void dropGems(long[] board) {
        for (int cell = 35; cell >= 0; cell--) {
            BoardCanvas.applyGravity(board, cell);
        }
        if (!BoardCanvas.blockSpawned && BoardCanvas.shorterColumn >= 0) {
            for (int index = 0; index < BoardCanvas.extraGemCount; index++) {
                BoardCanvas.assignBits(board, BoardCanvas.extraGemColors[index],
                        1L << BoardCanvas.shorterColumn + (BoardCanvas.extraGemCount - index - 1) * 6);
            }
        }
    }

    // After a move: a frozen gem may appear; then the level ends, no move is left, or play goes on
    static void settle() {
        BoardCanvas.phase = 1;
        if (mode == 2 && BoardCanvas.isSolved() && !BoardCanvas.isLevelDone(level, subLevel)) {
            BoardCanvas.markSolved();
            progress++;
            savePuzzles();
            BoardCanvas.wrapTextEntry(156, 212, BoardCanvas.getFontHeight(5) * 2, 5, false);
            setState(3);
            return;
        }
        boolean frozen = BoardCanvas.trySpawnFrozen(BoardCanvas.boardState);
        if (roundOver) {
            completeLevel();
        } else if (mode != 2 && !BoardCanvas.findMove(BoardCanvas.boardState)) {
            setState(10);
            transitionState = 10;
            stateTimer = 0;
        } else if (!demoMode && unlockNext()) {
            setState(11);
        } else {
            setState(4);
            BoardCanvas.setMenuState(1);
            if (demoMode) {
                tutorialStep();
            } else if (frozen && hintsPending && showHints) {
                hintsPending = false;
                showPanel(FROZEN_HINT[0], FROZEN_HINT[1], FROZEN_HINT[2], FROZEN_HINT[3]);
            } else if (specialAdded && tipsPending && showHints) {
                tipsPending = false;
                showPanel(BLOCK_TIP[0], BLOCK_TIP[1], BLOCK_TIP[2], BLOCK_TIP[3]);
            }
            specialAdded = false;
        }
    }

    // Unlocks the first gallery item earned and not yet unlocked; the state-11 dialog names it
    static boolean unlockNext() {
        boolean[] events = {BoardCanvas.threeGroupsAtOnce, BoardCanvas.fourGroupsAtOnce, BoardCanvas.sevenGemGroup, BoardCanvas.eightGemGroup};
        int reached = mode == 3 ? level - 4 : mode == 1 ? level : 0;
        for (int item = 0; item < BoardCanvas.unlocked.length; item++) {
            boolean earned = item < EVENT_ITEMS ? events[item] : reached >= item - EVENT_ITEMS + 2;
            if (earned && BoardCanvas.markUnlocked(item)) {
                unlockedItem = item;
                saveGallery();
                return true;
            }
        }
        return false;
    }

    static void loadGallery() {
        byte[] data = BoardCanvas.loadRecord(GALLERY_STORE);
        if (data != null && data.length == 4) {
            unlockedMask = BoardCanvas.readBigEndianInt(data, 0, 4);
        }
        for (int item = 0; item < BoardCanvas.unlocked.length; item++) {
            BoardCanvas.unlocked[item] = (unlockedMask & 1 << item) != 0;
        }
    }

    static void saveGallery() {
        byte[] data = new byte[4];
        BoardCanvas.writeBigEndianInt(data, unlockedMask, 0, 4);
        BoardCanvas.saveRecord(GALLERY_STORE, data, 0, 4);
    }

    // Puzzle browser: left and right pick a puzzle of the pack, down the pack before, up the next pack
    // once three puzzles of this one are solved; fire or the soft key opens the puzzle
    static void browse() {
        if (!browsing) {
            browsing = true;
            bannerHidden = true;
        } else if ((pressed & KEY_LEFT) != 0 && subLevel > 0) {
            subLevel--;
        } else if ((pressed & KEY_RIGHT) != 0 && subLevel < BoardCanvas.puzzlesPerPack - 1) {
            subLevel++;
        } else if ((pressed & KEY_UP) != 0 && BoardCanvas.isRowComplete(level) && level < BoardCanvas.packCount - 1) {
            level++;
        } else if ((pressed & KEY_DOWN) != 0 && level > 0) {
            level--;
        } else if ((pressed & (KEY_FIRE | KEY_SOFT_RIGHT)) != 0) {
            browsing = false;
            bannerHidden = false;
            openPuzzle();
        }
        BoardCanvas.needsRedraw = true;
    }

    // After a solved puzzle, fire opens the next one: the next of the pack, or the first of the next pack
    static void nextPuzzle() {
        if (subLevel < BoardCanvas.puzzlesPerPack - 1) {
            subLevel++;
        } else if (BoardCanvas.isRowComplete(level) && level < BoardCanvas.packCount - 1) {
            level++;
            subLevel = 0;
        }
        openPuzzle();
    }

    static void openPuzzle() {
        BoardCanvas.loadPuzzle(level, subLevel, false);
        if (BoardCanvas.isLevelDone(level, subLevel)) {
            BoardCanvas.wrapTextEntry(158, 212, BoardCanvas.getFontHeight(5) * 2, 5, false);
        }
        BoardCanvas.setCursor(-1, 3);
        BoardCanvas.needsRedraw = true;
        setState(4);
        BoardCanvas.setMenuState(1);
    }

    static int solvedPuzzles() {
        return BoardCanvas.bitCount64(((long) BoardCanvas.solvedBits0 << 32 | BoardCanvas.solvedBits1 & 0xFFFFFFFFL))
                + BoardCanvas.bitCount64(((long) BoardCanvas.solvedBits2 << 32 | BoardCanvas.solvedBits3 & 0xFFFFFFFFL));
    }

    static void loadPuzzles() {
        byte[] data = BoardCanvas.loadRecord(PUZZLES_STORE);
        if (data != null && data.length == 16) {
            BoardCanvas.solvedBits0 = BoardCanvas.readBigEndianInt(data, 0, 4);
            BoardCanvas.solvedBits1 = BoardCanvas.readBigEndianInt(data, 4, 4);
            BoardCanvas.solvedBits2 = BoardCanvas.readBigEndianInt(data, 8, 4);
            BoardCanvas.solvedBits3 = BoardCanvas.readBigEndianInt(data, 12, 4);
        }
    }

    static void savePuzzles() {
        byte[] data = new byte[16];
        BoardCanvas.writeBigEndianInt(data, BoardCanvas.solvedBits0, 0, 4);
        BoardCanvas.writeBigEndianInt(data, BoardCanvas.solvedBits1, 4, 4);
        BoardCanvas.writeBigEndianInt(data, BoardCanvas.solvedBits2, 8, 4);
        BoardCanvas.writeBigEndianInt(data, BoardCanvas.solvedBits3, 12, 4);
        BoardCanvas.saveRecord(PUZZLES_STORE, data, 0, 16);
    }

    // The level's goal is reached: the shutter closes over the board (state 3)
    static void completeLevel() {
        setState(3);
        skipSummary = false;
        transitionState = 1;
        BoardCanvas.transitionFrame = 0;
    }

    // State 3: the shutter closes, the level's gems count into its score, the next level starts behind it
    static void levelCompleteStep() {
        if (transitionState == 3 && BoardCanvas.gemsCollected >= 0) {
            int step = Math.min(BoardCanvas.gemsCollected + 1, (BoardCanvas.gemGoal + SUMMARY_FRAMES) / SUMMARY_FRAMES);
            BoardCanvas.gemsCollected -= step;
            BoardCanvas.summaryPoints += step * POINTS_PER_GEM;
            BoardCanvas.score += step * POINTS_PER_GEM;
        } else if (transitionState >= 4 && roundOver) {
            BoardCanvas.startLevel(mode);
        }
    }

    // State 10: no move is left; a life is lost and a new board comes in, or the game is over
    static void noMoveLeft() {
        if (stateTimer < MESSAGE_FRAMES) {
            return;
        }
        if (transitionState == 10) {
            transitionState = 7;
            stateTimer = 0;
            vibrate();
            if (BoardCanvas.lives > 0) {
                BoardCanvas.lostLifeFrame = 3;
            }
        } else if (BoardCanvas.lives > 0) {
            BoardCanvas.lives--;
            BoardCanvas.needsRedraw = true;
            BoardCanvas.resetBoard();
        } else {
            gameOver();
        }
    }

    // State 1: a new board scrolls in row by row
    static void newBoardStep() {
        if (stage < 12) {
            stage++;
        }
        BoardCanvas.newBoardFrame++;
        BoardCanvas.colDelta = BoardCanvas.newBoardFrame % 6 * 6;
        BoardCanvas.fillRows();
        if (BoardCanvas.newBoardFilled) {
            BoardCanvas.animating = false;
            BoardCanvas.colDelta = 0;
            BoardCanvas.dragColumn = -1;
            BoardCanvas.needsRedraw = true;
            setState(4);
            BoardCanvas.setMenuState(1);
        }
    }

    // The game is over: a score high enough goes on to the name entry, else the main menu opens
    static void gameOver() {
        BoardCanvas.deleteRecord(SAVE_STORE + mode);
        mode = 0;
        setState(0);
        int score = BoardCanvas.score;
        if (score > highScores[0]) {
            highScores[0] = score;
            BoardCanvas.setMenuState(13);
        } else {
            BoardCanvas.setScreen(0);
            BoardCanvas.setStage(67);
        }
    }

    // A frozen gem appears inside a ring that closes on it
    static void animateRings() {
        if (BoardCanvas.ringCells == 0) {
            return;
        }
        if (BoardCanvas.firstRingSize > 0) {
            BoardCanvas.firstRingSize = Math.max(0, BoardCanvas.firstRingSize - 12);
        }
        if (BoardCanvas.secondRingSize > 0) {
            BoardCanvas.secondRingSize = Math.max(0, BoardCanvas.secondRingSize - 12);
        }
        if (BoardCanvas.firstRingSize <= 0 && BoardCanvas.secondRingSize <= 0) {
            BoardCanvas.ringCells = 0;
            BoardCanvas.firstRingSize = -1;
            BoardCanvas.secondRingSize = -1;
        }
    }

    static void vibrate() {
        if (vibrationMode == 1) {
            Display.getDisplay(midlet).vibrate(VIBRATE_MILLIS);
        }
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
        BoardCanvas.writeBigEndianInt(data, storyId, 13, 4);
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
        storyId = BoardCanvas.readBigEndianInt(data, 13, 4);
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

    static void setState(int newState, boolean keepStep) {
        int step = transitionState;
        setState(newState);
        if (keepStep) {
            transitionState = step;
        }
    }

    static void beginLevel() {
        if (level == 0 && !demoMode) {
            BoardCanvas.deleteRecord(SAVE_STORE + mode);
        }
        roundOver = false;
        clearedCells = 0;
        fallSpeed = 0;
        for (int i = 0; i < groupBonus.length; i++) {
            groupBonus[i] = false;
        }
    }

    static void endLevelSetup() {
        freezeChance = 0;
        BoardCanvas.phase = 1;
        BoardCanvas.ringCells = 0;
        BoardCanvas.firstRingSize = -1;
        BoardCanvas.secondRingSize = -1;
        BoardCanvas.needsRedraw = true;
    }

    // The message dropped on resume leaves the game's own screen
    static void showGameScreen() {
        BoardCanvas.setMenuState(1);
    }

    // Before the first game the tutorial runs, if it is pending; the tutorial entry of the More menu
    // runs it too. Then the game that was picked starts, with the intro message the first time.
    static void startPendingGame(boolean unused) {
        leaveTutorial(true);
        if (tutorialRequested || tutorialPending) {
            startTutorial();
        } else if (pendingMode > 0) {
            BoardCanvas.startNewGame(pendingMode);
            pendingMode = 0;
            continueAvailable = true;
            if (introPending) {
                showStory(INTRO);
            }
        }
    }

    static void startTutorial() {
        tutorialRequested = false;
        tutorialPending = false;
        demoMode = true;
        demoStep = 0;
        BoardCanvas.startNewGame(1);
        demoStep = TUTORIAL_REFILLS;
        showTutorialPanel();
    }

    static void showTutorialPanel() {
        int[] panel = TUTORIAL_PANELS[tutorialPanel];
        showPanel(panel[0], panel[1], panel[2], -1);
    }

    static void showPanel(int title, int text, int extra, int footer) {
        panelTitle = title;
        panelText = text;
        panelExtra = extra;
        panelFooter = footer;
        panelVisible = true;
        BoardCanvas.needsRedraw = true;
    }

    static void closePanel() {
        panelVisible = false;
        panelTitle = -1;
        BoardCanvas.needsRedraw = true;
    }

    // A game that the menu starts or continues ends the paused tutorial, and with it the tutorial's return to the
    // menu only, unless More › Tutorial starts a tutorial again; a new game also closes a panel left up
    static void leaveTutorial(boolean newGame) {
        if (demoMode || newGame) {
            demoMode = false;
            menuAfterTutorial = menuAfterTutorial && tutorialRequested;
            closePanel();
        }
    }

    // A tutorial step is done with its match; after the last panel, fire ends the tutorial
    static void tutorialStep() {
        if (tutorialPanel < TUTORIAL_PANELS.length - 1) {
            tutorialPanel++;
            demoStep++;
            showTutorialPanel();
        }
    }

    // Back to the menu, or to the menu with the interrupted game ready to continue; or the first game
    static void endTutorial() {
        demoMode = false;
        closePanel();
        if (pendingMode > 0) {
            startPendingGame(false);
            return;
        }
        if (menuAfterTutorial || requestedMode == 0) {
            mode = 0;
        } else {
            mode = requestedMode;
            loadGame();
            savedState = 4;
            savedStep = 0;
        }
        menuAfterTutorial = false;
        setState(0);
        BoardCanvas.setScreen(0);
    }

    // A message over the board (state 12) until fire or the soft key closes it
    static void showStory(int id) {
        if (id == INTRO) {
            introPending = false;
        } else if (id == ENDING) {
            endingPending = false;
        } else if (id == PUZZLE_STORY) {
            storyPending = false;
        }
        storyId = id;
        setState(12);
        BoardCanvas.phase = 1;
        BoardCanvas.wrapTextEntry(STORY_TEXTS + id, 112, 120, 5, false);
    }

    static void applyLanguage() {
        BoardCanvas.loadTextBlock(language);
        BoardCanvas.setSoftKeyLabels(SOFT_KEY_TEXTS, SOFT_KEY_SIDES);
    }

    // Keeps the running game of mode 1, 3 or 4 in its record store, with its board settled; not the tutorial's.
    // That game is then the one that a tutorial started from it returns to.
    static void saveGame() {
        if (mode == 0 || mode == 2 || demoMode) {
            return;
        }
        long[] board = new long[BoardCanvas.SLOT_END];
        System.arraycopy(BoardCanvas.boardState, 0, board, 0, board.length);
        if (state == 8) {
            dropGems(board);
        }
        board[BoardCanvas.clearedSlot] = 0;
        board[BoardCanvas.resultSlot] = 0;
        int[] values = {level, BoardCanvas.score, BoardCanvas.lives, BoardCanvas.gemsCollected, BoardCanvas.gemGoal,
                BoardCanvas.maxFrozen, BoardCanvas.maxFreezeChance, BoardCanvas.endlessProgress,
                BoardCanvas.lowestSetBit(board[BoardCanvas.blockedSlot], 0),
                freezeChance, BoardCanvas.activeRow, BoardCanvas.activeColumn, moveCount, gemsCleared};
        byte[] data = new byte[SAVE_INTS * 4 + board.length * 8];
        for (int i = 0; i < SAVE_INTS; i++) {
            BoardCanvas.writeBigEndianInt(data, values[i], i * 4, 4);
        }
        for (int i = 0; i < board.length; i++) {
            BoardCanvas.writeBigEndianLong(data, board[i], SAVE_INTS * 4 + i * 8, 8);
        }
        BoardCanvas.saveRecord(SAVE_STORE + mode, data, 0, data.length);
        progressSaved = true;
        requestedMode = mode;
    }

    // Restores the saved game of the chosen mode; the canvas then resumes it
    static void loadGame() {
        byte[] data = BoardCanvas.loadRecord(SAVE_STORE + mode);
        if (data == null || data.length != SAVE_INTS * 4 + BoardCanvas.SLOT_END * 8) {
            return;
        }
        int[] values = new int[SAVE_INTS];
        for (int i = 0; i < SAVE_INTS; i++) {
            values[i] = BoardCanvas.readBigEndianInt(data, i * 4, 4);
        }
        leaveTutorial(false);
        level = values[0];
        BoardCanvas.startLevel(mode);
        level = values[0];
        BoardCanvas.score = values[1];
        BoardCanvas.scoreLag = 0;
        BoardCanvas.lives = values[2];
        BoardCanvas.gemsCollected = values[3];
        BoardCanvas.gemGoal = values[4];
        BoardCanvas.maxFrozen = values[5];
        BoardCanvas.maxFreezeChance = values[6];
        BoardCanvas.endlessProgress = values[7];
        BoardCanvas.blockCell = values[8];
        freezeChance = values[9];
        BoardCanvas.setCursor(values[10], values[11]);
        moveCount = values[12];
        gemsCleared = values[13];
        for (int i = 0; i < BoardCanvas.SLOT_END; i++) {
            BoardCanvas.boardState[i] = BoardCanvas.readBigEndianLong(data, SAVE_INTS * 4 + i * 8, 8);
        }
        BoardCanvas.savedLayoutMode = 1;
        progressSaved = true;
    }

    // The table as it is kept, for the high-score screen
    static void reloadScores() {
        loadScores();
    }

    // Entry 0 holds the new score and the name entered: it moves up to its place in the table
    static void storeHighScore() {
        for (int i = 0; i + 1 < highScores.length && highScores[i] > highScores[i + 1]; i++) {
            int score = highScores[i];
            highScores[i] = highScores[i + 1];
            highScores[i + 1] = score;
            for (int k = 0; k < 3; k++) {
                char letter = highScoreNames[i * 3 + k];
                highScoreNames[i * 3 + k] = highScoreNames[i * 3 + 3 + k];
                highScoreNames[i * 3 + 3 + k] = letter;
            }
        }
    }

    // Keeps the high-score table: per entry the score and the three letters of the name
    static void saveScores() {
        byte[] data = new byte[highScores.length * 7];
        for (int i = 0; i < highScores.length; i++) {
            BoardCanvas.writeBigEndianInt(data, highScores[i], i * 7, 4);
            for (int k = 0; k < 3; k++) {
                data[i * 7 + 4 + k] = (byte) highScoreNames[i * 3 + k];
            }
        }
        BoardCanvas.saveRecord(SCORES_STORE, data, 0, data.length);
    }

    static void loadScores() {
        byte[] data = BoardCanvas.loadRecord(SCORES_STORE);
        for (int i = 0; i < highScores.length; i++) {
            boolean kept = data != null && data.length == highScores.length * 7;
            highScores[i] = kept ? BoardCanvas.readBigEndianInt(data, i * 7, 4) : 0;
            for (int k = 0; k < 3; k++) {
                highScoreNames[i * 3 + k] = kept ? (char) data[i * 7 + 4 + k] : '-';
            }
        }
    }

    // The number of gallery items unlocked
    static int countUnlocked() {
        return BoardCanvas.bitCount64(unlockedMask);
    }
}
