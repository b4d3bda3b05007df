import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas {

    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int screenCenterY;
    static int canvasWidth;
    static int canvasHeight;
    static boolean softKeyBarShown = false;
    static int softKeyBarStyle = 1;
    static int softKeyBarColor = 0;
    static boolean canvasHidden = false;
    static boolean needsRepaint = false;
    static String imageResource = "/i";

    // Bild-Cache
    static Image[] images = new Image[159];
    static String[] texts = new String[159];
    static int scrollBarColor = 16777215;

    // Rich Text Layout Engine
    static String currentText;
    static int lineCount;
    static int firstVisibleLine;
    static int visibleLines;
    static int textBoxWidth;
    static int textBoxHeight;
    private static int textFont;
    private static int lineSpacing;
    private static int[] lineRanges = new int[128];
    private static boolean scrollEnabled;
    private static int wrapWidth;

    static final int[] fontSizes = {8, 0, 16};
    static final int[] fontStyleFlags = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] systemFonts;
    static String[] glyphData;
    static String[] glyphRanges;
    static int[] bitmapFontImages;
    static int[] bitmapFontHeights;
    static int[] systemFontColors;
    static boolean[] bitmapFontUpperCase;
    static int bitmapFontCount;
    static int systemFontCount;

    // Fortlaufende Indizes
    static final int COLOR_COUNT = "CDEBFGHI\u0010".length();
    static final int PLAIN_COLOR_COUNT = "CDEBFGHI\u0010".length() - 1;
    static final char SPECIAL_COLOR = (char) (COLOR_COUNT - 1);
    static final int specialSlot = COLOR_COUNT;
    static final int frozenSlot = specialSlot + 1;
    static final int clearedSlot = frozenSlot + 1;
    static final int SLOT_3 = clearedSlot + 1;
    static final int SLOT_4 = SLOT_3 + 1;
    static final int SLOT_5 = SLOT_4 + 1;
    static final int SLOT_6 = SLOT_5 + 1;
    static final int SLOT_7 = SLOT_6 + 1;
    static final int SLOT_8 = SLOT_7 + 1;
    static final int SLOT_9 = SLOT_8 + 1;
    static final int SLOT_10 = SLOT_9 + 1;
    static final int SLOT_11 = SLOT_10 + 1;
    static final int SLOT_12 = SLOT_11 + 1;
    static final int SLOT_13 = SLOT_12 + 1;
    static final int SLOT_14 = SLOT_13 + 1;
    static final int SLOT_15 = SLOT_14 + 1;
    static final int SLOT_16 = SLOT_15 + 1;
    static final int SLOT_17 = SLOT_16 + 1;
    static final int blockedSlot = SLOT_17 + 1;
    static final int matchSlot = blockedSlot + 1;
    static final int SLOT_20 = matchSlot + 1;
    static final int resultSlot = SLOT_20 + 1;
    static final int SLOT_22 = resultSlot + 1;
    static final int SLOT_23 = SLOT_22 + 1;
    static final int SLOT_24 = SLOT_23 + 1;
    static final int SLOT_25 = SLOT_24 + 1;
    static final int SLOT_26 = SLOT_25 + 1;
    static final int SLOT_COUNT = SLOT_26 + 1 - COLOR_COUNT;
    static final int SLOT_END = COLOR_COUNT + SLOT_COUNT;
    static final int PUZZLE_BLOCK_OFFSET = PLAIN_COLOR_COUNT * 3 * 2;

    static final int[] counters = new int[5];
    static final short[] cellBuffer = new short[400];
    static final int[] effectCells = new int[36];
    static final int[] effectSizes = new int[36];
    static final int[] extraGemColors = new int[4];
    static final int ALL_COLORS_MASK = (1 << COLOR_COUNT) - 1;
    static final long[] boardState = new long[SLOT_END];
    static final long[] slotStarts = new long[SLOT_END];
    static final long[] slotEnds = new long[SLOT_END];
    static final long[] slotDurations = new long[SLOT_END];
    static final int[] gemFrames = new int[36];
    static final long[] groupMasks = new long[13];
    static final int[] groupColors = new int[13];
    static final int[] effectY2 = new int[13];
    static final boolean[] flags2 = new boolean[13];
    static final int[] digitValues = new int[10];
    static final int[] popupLeft = new int[30];
    static final int[] popupTop = new int[30];
    static final int[] popupWidth = new int[30];
    static final int[] popupHeight = new int[30];
    static final int[] popupValue = new int[30];
    static final boolean[] popupPlaced = new boolean[30];
    static final int[] popupAge = new int[30];
    static final int[] outlineLengths = new int[12];
    static final int[] rowFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] clearFlashFrames = new int[36];
    static final int[] clearFlashColors = new int[36];
    static final int[] shardFrames = new int[36];
    static final int[] shardColors = new int[36];
    static final int[] fillStack = new int[36];
    static final int[] untriedColors = new int[36];
    static final int[] cellOffsets = new int[36];
    static final int[] groupMidX = new int[36];
    static final int[] groupMidY = new int[36];
    static int maxFreezeChance = 0;
    static int maxFrozen = 0;
    static boolean firstRun = true;
    static int blockCell = -1;
    static int pendingCount = 0;
    static boolean pendingActive = false;
    static int lastIndex = -1;
    static boolean blockSpawned = false;
    static int shorterColumn = -1;
    static int extraGemCount = -1;
    static int shorterCount = -1;
    static boolean dragging = false;
    static boolean swapping = false;
    static boolean sevenGemGroup = false;
    static boolean eightGemGroup = false;
    static boolean settling = false;
    static long actionTime = 0L;
    static boolean threeGroupsAtOnce = false;
    static boolean fourGroupsAtOnce = false;
    static int lives = 2;
    static boolean animating = false;
    static long colMask = 0L;
    static long targetBlockMask = 0L;
    static int groupCount;
    static int fillStackSize;
    static int dragRow;
    static int dragColumn;
    static int pairedRow = -1;
    static int pairedColumn = -1;
    static int moveDx;
    static int colDelta;
    static int scrollX;
    static int scrollY;
    static int maxDropCells;
    static int fallDuration;
    static int menuIndex = -1;
    static int menuTop = -1;
    static int menuTarget = -1;
    static int phase = 1;
    static int firstRingSize = -1;
    static int secondRingSize = -1;
    static long ringCells = 0L;
    static int newBoardFrame;
    static int frameY;
    static int frameWidth;
    static int frameHeight;
    static boolean frameVisible;
    static boolean frameModal;
    static int score = 0;
    static int scoreLag;
    static int gemsCollected = 0;
    static int gemGoal;
    static int summaryPoints = 0;
    static int cursorRow;
    static int cursorCol;
    static int targetRow;
    static int targetCol;
    static boolean blocksAllowed = true;
    static int gemFrameTick;
    static int activeRow = -1;
    static int activeColumn = 3;
    static int lastActiveRow = -1;
    static int lastActiveColumn = -1;
    static int outlinedGroups = 0;
    static int explosionFrame = 0;
    static long clearedSpecials;
    static boolean skipNextFreeze = false;
    static boolean newBoardFilled = false;
    static int filledRows = 0;
    static long stageTime = 0L;
    static String[] puzzlePacks;
    static int puzzlesPerPack;
    static int packCount;
    static int solvedBits0 = 0;
    static int solvedBits1 = 0;
    static int solvedBits2 = 0;
    static int solvedBits3 = 0;
    static int targetBlockCell = -1;
    static int menuFlags;
    static boolean menuMusicPlaying = false;
    static int menuInputFlags;
    static int menuScreen;
    static boolean rightArrowPressed = false;
    static boolean leftArrowPressed = false;
    static final boolean[] unlocked = new boolean["\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length()];
    static final int[] galleryOrder = new int["\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length()];
    static int galleryPosition = 0;
    static final String[] menuLabels = new String[32];
    static int menuItemCount;
    static int menuCursor;
    static int screenTicks;
    static boolean textScrolling = false;
    static int layoutMode = 1;
    static int savedLayoutMode = -1;
    static final int[] patternRows = {};
    static final int[] patternCols = {};
    static int transitionFrame = 0;
    static int savedTransitionFrame = 0;
    static int patternTarget = -1;
    static int nameCursor = 0;
    static int nameCharCode = 0;
    static int creditsScroll;
    static int animSpeed = 3;
    static short[] creatureGazes = new short[20];
    static short[] creatureDrops = new short[20];
    static int blinkingCreature = -1;
    static int frameIndex = 0;
    static String subMenuKeys = null;
    static final int[] galleryMarkers = new int[16];
    static int galleryTextWidth = 0;
    static int menuTextWidth;
    static int slideInFrames = 10;
    static int repeatTimer = 0;
    static int repeatKey = 0;
    static final int CHAR_SET_SIZE = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static boolean showCursor = true;
    static int cellPad;
    static int boardX = 0;
    static int boardY = 0;
    static int scoreY = 0;
    static int halfBoardSize = 108;
    static int boardSize = 216;
    static final int[] gemColors = {0xDC1E1E, 0xF08C14, 0xF0DC1E, 0x28BE3C, 0x28C8DC, 0x2850E6, 0x9632D2, 0xF06EBE};
    static final int[] gemDarkColors = {0x6E0F0F, 0x78460A, 0x786E0F, 0x145F1E, 0x14646E, 0x142873, 0x4B1969, 0x78375F};
    static final int[] pulseColors = {0x500000, 0x600000, 0x700000, 0x800000, 0x900000, 0x800000, 0x700000, 0x600000};
    static final int[][] groupOutlines = new int[12][64];
    static final int[] sparkles = new int[40];
    static final int[] queueY = new int[40];
    static final String[] statusBarSprites = {"\u008f\t\u0019\u008f\t\u00f4\u0090\t\u0019\u0090\u00e4\u0019"};
    static final String[] puzzleStatusBarSprites = {"\u008f\t\u0019\u008f\t\u00f4\u0090\t\u0019\u0090\u00e4\u0019"};
    static int labelIndex = 0;
    static final int[] markerCells = new int[32];
    static final int[] markerX = new int[32];
    static final int[] markerY = new int[32];
    static final int[] markerFrame = new int[32];
    static boolean boardVisible;
    static int endlessProgress = 0;
    static int sparkTimer = 0;
    static int sparkColor;
    static int fadeLevel = 0;
    static int fadeStep = 0;
    static int pulseFrame = 7;
    static int fadeColor = 24576;
    static boolean fading = false;
    static int transitionState = 0;
    static int transitionTime = 0;
    static int hintHeight = 0;
    static int bubbleWidth = 0;
    static int bubbleHeight = 0;
    static int popupGlyphCount = 11;
    static final int[] edgeStarts = new int[128];
    static final int[] edgeEnds = new int[128];
    static final int[] pulseOffsets = new int[32];
    static int fallOffset = 0;
    static final int[] paletteColors = new int[16];
    static int lostLifeFrame = -1;
    static Image backgroundImage = null;
    static Image boardImage = null;
    static Image frameImage = null;
    static Image overlayImage = null;
    static boolean backgroundLoaded = false;
    static boolean boardLoaded = false;
    public static int panelBottom = boardY + boardSize + 35;
    static int gemFrameCycle;
    static int lastGemFrame;
    static boolean needsRedraw = true;
    static int repaintCount = 0;
    static Graphics offscreenGraphics;
    static boolean fallFinished;
    static int shownScore = -1;
    private static boolean soundEnabled = true;
    private static Player player = null;
    private static String[] soundFiles = new String[2];
    private static Object[] soundData = new Object[2];
    private static String soundName = "/s";
    private static final String[] soundTypes = {"audio/midi", "", "", "audio/amr", "audio/wav"};
    private static boolean soundLooping;
    private static int soundId = -1;
    private static int soundQueued = -1;
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static boolean soundPaused = false;
    private static int softKeyMargin = 0;
    static String[] softKeyLabels;
    static int[] softKeySides;
    static int[] softKeyBindings = new int[2];
    static int softKeyHeight;
    private static int loadedGroupMask;
    static int loadProgress;
    static long lastLoaderRepaint;
    static long loadStartTime;
    static Hashtable cache;
    static final Random random;
    static byte[] dataBuffer;
    static short[] tableData;
    private static int[] lookupTable;
    static byte[] decodeBuffer;

    static {
        loadedGroupMask = 0;
        loadProgress = -1;
        lastLoaderRepaint = 0L;
        cache = new Hashtable<>(5);
        random = new Random();
    }

    private static void drawImage(Graphics g, int index, int x, int y, int anchor, int flags) {
        int bits = flags
                ^ "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
                .charAt(index);
        // Spiegel- und Drehflags in eine Sprite-Transformation umrechnen
        int transform = 0;
        if ((bits & 1) != 0) {
            transform = 2;
        }
        if ((bits & 2) != 0) {
            transform ^= 1;
        }
        if ((bits & 8) != 0) {
            transform ^= 5;
        }
        if (images[index] != null) {
            int width = images[index].getWidth();
            int height = images[index].getHeight();
            g.drawRegion(images[index], 0, 0, width, height, transform, x, y, anchor);
        }
    }

    private static void drawImage(Graphics g, int index, int x, int y, int anchor) {
        drawImage(g, index, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    private static void loadImage(int index, byte[] data, int offset, int length) {
        char info;
        int shareBits = (info = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
                .charAt(index)) & 0xb;
        int key = info & 0xffff ^ shareBits;
        int shared;
        if ((shared = findImage(index, key, 11)) == -1) {
            byte[] bytes = transformPng(data, offset, length, key);
            images[index] = Image.createImage(bytes, 0, length);
            // Vorgänger, die dasselbe Bild teilen, mit belegen
            for (; shareBits != 0 && images[--index] == null; shareBits = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
                    .charAt(index) & 0xb) {
                images[index] = images[index + 1];
            }
        } else {
            images[index] = images[shared];
        }
    }

    private static int imageWidth(int idx) {
        if (images[idx] != null) {
            return images[idx].getWidth();
        }
        return 0;
    }

    private static int imageHeight(int idx) {
        if (images[idx] != null) {
            return images[idx].getHeight();
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (canvasHidden) {
            showNotify();
        }
        if (needsRepaint && !canvasHidden) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsRedraw = true;
            needsRepaint = false;
        }
        if (loadProgress < 0) {
            if (Game.started) {
                paintScene(g);
                if (softKeyBarShown) {
                    drawSoftKeys(g, 16777215, softKeyBarStyle, softKeyBarColor);
                    return;
                }
            }
        } else {
            drawLoader(g);
        }
    }

    protected final void keyPressed(int key) {
        pressKey(key);
    }

    protected final void keyReleased(int key) {
        releaseKey(key);
    }

    public BoardCanvas() {
        super(false);
        instance = this;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        updateScreenSize();
    }

    private static void updateScreenSize() {
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        if (softKeyBarShown && softKeyBarStyle == 1) {
            screenHeight -= softKeyBarHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        screenCenterY = (screenHeight >> 1) + (screenHeight & 1);
    }

    protected final void hideNotify() {
        controlSound(-1, 2);
        canvasHidden = true;
        Game.midlet.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        controlSound(-1, 3);
        clearKeyState();
        canvasHidden = false;
        needsRepaint = true;
    }

    private static void initFonts() {
        loadFonts();
    }

    static void loadTextBlock(int language) {
        if (texts[0] == null) {
            readTexts("/t", 0, 10);
        }
        readTexts(new StringBuffer().append("").append(texts["\u0000".charAt(language)]).toString(), 10, 149);
    }

    /**
     * Liest count UTF-Strings aus der Ressource file ab Index from in texts ein.
     */
    private static void readTexts(String file, int from, int count) {
        try {
            InputStream in = file.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < count; i++) {
                texts[from + i] = dis.readUTF();
            }
            dis.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static int wrapTextEntry(int index, int width, int height, int style, boolean scrollable) {
        return layoutText(texts[index], 0, texts[index].length(), width, height, style, scrollable);
    }

    /**
     * Bricht den Text in Zeilen um und legt Start und Länge jeder Zeile in lineRanges ab.
     */
    private static int layoutText(String text, int startIndex, int length, int width, int boxHeight, int fontIndex, boolean scrollable) {
        char lineBreakChar = '\0';
        if (text.charAt(0) == '@') {
            lineBreakChar = text.charAt(1);
            startIndex += 2;
            length -= 2;
        }
        currentText = text;
        textBoxWidth = width;
        textBoxHeight = boxHeight;
        textFont = fontIndex;
        lineSpacing = getFontHeight(fontIndex);
        lineCount = 0;
        firstVisibleLine = 0;
        visibleLines = textBoxHeight / lineSpacing;
        wrapWidth = textBoxWidth;
        scrollEnabled = scrollable;
        if (scrollable) {
            // Platz für die Scrollleiste
            wrapWidth -= 7;
        }

        int lineW = 0;
        int lineStart = startIndex;
        int breakIndex = startIndex;
        int breakWidth = 0;
        int endIndex = startIndex + length;
        int lastLimit = startIndex;
        int lastSpace = startIndex;

        for (int i = startIndex; i < endIndex; i++) {
            char c;
            if (!isNewline(c = text.charAt(i)) && c != lineBreakChar) {
                int charW = charWidth(c, fontIndex);
                int sum = lineW + charW;

                if (isSpace(c)) {
                    if (lastSpace < i - 1) {
                        lastLimit = i;
                    }
                    breakIndex = i + 1;
                    breakWidth = 0;
                    lastSpace = i;
                    lineW = sum;
                } else if (sum > wrapWidth) {
                    if (breakIndex > lineStart) {
                        lineRanges[lineCount++] = lineStart << 16 | lastLimit - lineStart;
                        lineStart = breakIndex;
                        lineW = breakWidth + charW;
                    } else {
                        lineRanges[lineCount++] = lineStart << 16 | i - lineStart;
                        lineStart = i;
                        lineW = charW;
                        breakIndex = i;
                        breakWidth = charW;
                    }
                } else {
                    lineW = sum;
                    breakWidth += charW;
                }
            } else {
                lineRanges[lineCount++] = lineStart << 16 | i - lineStart;
                lineStart = i + 1;
                lineW = 0;
                breakIndex = i + 1;
                breakWidth = 0;
            }
        }

        if (lineW > 0) {
            lineRanges[lineCount++] = lineStart << 16 | endIndex - lineStart;
        }

        if (lineCount < visibleLines) {
            visibleLines = lineCount;
        }

        return wrapWidth;
    }

    private static final boolean isSpace(char c) {
        if (c != ' ' && c != '\t') {
            return false;
        }
        return true;
    }

    private static boolean isNewline(char c) {
        if (c == '\n') {
            return true;
        }
        return false;
    }

    private static void drawWrappedText(Graphics g, int x, int y, int alignment) {
        if (lineCount > 0) {
            int drawY = y;
            int drawX = x;

            if (alignment == 2) {
                drawX += wrapWidth / 2;
            } else if (alignment == 3) {
                drawX += wrapWidth;
            }

            for (int i = firstVisibleLine; i < firstVisibleLine + visibleLines; i++) {
                int lineStart = lineRanges[i] >> 16 & 0xFFFF;
                int len = lineRanges[i] & 0xFFFF;
                if (len > 0) {
                    drawAlignedString(g, currentText, lineStart, len, drawX, drawY, textFont, alignment);
                }
                drawY += lineSpacing;
            }

            // Scrollpfeile und Scrollbalken
            if (scrollEnabled && visibleLines < lineCount) {
                g.setColor(scrollBarColor);
                int barX = x + wrapWidth + 1;
                int arrowSize = 5;

                for (int i = 0; i < arrowSize; i++) {
                    g.drawLine(barX + arrowSize / 2 - i / 2, y + 1 + i, barX + arrowSize / 2 + i / 2, y + 1 + i);
                    g.drawLine(barX + arrowSize / 2 - i / 2, y + textBoxHeight - 1 - i, barX + arrowSize / 2 + i / 2, y + textBoxHeight - 1 - i);
                }
                int barY = y + arrowSize + 2;
                int barHeight = textBoxHeight - arrowSize * 2 - 4;
                int thumbHeight = Math.min(visibleLines * barHeight / lineCount, textBoxHeight);
                g.fillRect(barX, barY + firstVisibleLine * (barHeight - thumbHeight) / (lineCount - visibleLines), arrowSize, thumbHeight);
            }
        }
    }

    // Clamps the scroll offset to [0, lineCount - visibleLines]
    private static void scroll(int delta) {
        if (delta < 0) {
            firstVisibleLine = Math.max(0, firstVisibleLine + delta);
            return;
        }
        firstVisibleLine = Math.min(lineCount - visibleLines, firstVisibleLine + delta);
    }

    // Draws an integer in the given font; returns its width
    private static int drawInt(Graphics graphics, int value, int x, int y, int fontIndex) {
        int width = 0;

        if (value < 0) {
            drawChar(graphics, '-', x, y, fontIndex);
            width = charWidth('-', fontIndex);
            value = -value;
        }

        // Recursing on value / 10 before drawing the last digit puts the most significant digit
        // first. Example: -42 draws '-', '4' and then '2'.
        if (value > 9) {
            width += drawInt(graphics, value / 10, x + width, y, fontIndex);
        }

        char digit = (char) ('0' + (value % 10));
        drawChar(graphics, digit, x + width, y, fontIndex);
        return width + charWidth(digit, fontIndex);
    }

    private static int measureInt(int value, int fontIndex) {
        int width = 0;

        if (value < 0) {
            width = charWidth('-', fontIndex);
            value = -value;
        }

        if (value > 9) {
            width += measureInt(value / 10, fontIndex);
        }

        return width + charWidth((char) ('0' + (value % 10)), fontIndex);
    }

    private static void drawText(Graphics graphics, int index, int x, int y,
            int fontIndex, int align) {
        String text = texts[index];
        drawAlignedString(graphics, text, 0, text.length(), x, y, fontIndex, align);
    }

    // align: 2 centres the text on x, 3 ends it at x
    private static void drawAlignedString(Graphics graphics, String text,
            int offset, int length, int x, int y, int fontIndex, int align) {
        // Any other align value draws the text starting at x.
        if (align == 2) {
            x -= measureSubstring(text, offset, length, fontIndex) / 2;
        } else if (align == 3) {
            x -= measureSubstring(text, offset, length, fontIndex);
        }

        drawStringRange(graphics, text, offset, length, x, y, fontIndex);
    }

    private static int fixedToInt(int fixed) {
        // Shifting the magnitude makes negative values round toward zero. For example, -1536
        // (-1.5) gives -1, not -2.
        return fixed >= 0 ? fixed >> 10 : -(-fixed >> 10);
    }

    private static int fixedMul(int a, int b) {
        // The product is taken in long so it cannot overflow before being shifted back by 10 bits;
        // 1024 stands for 1.0.
        return (int) ((long) a * b >> 10);
    }

    private static int fixedDiv(int a, int b) {
        // This equals a * 1024 / b computed in long. For example, 2048 / 512 gives 4096, that is
        // 2.0 / 0.5 = 4.0. A b of zero throws ArithmeticException.
        return (int) ((((long) a << 20) / b) >> 10);
    }

    /**
     * Angles use the same 10-bit fixed point, so 1608, 3216 and 6432 are a quarter, a half and a
     * full turn in radians. Magnitudes above one turn are not reduced further.
     */
    private static int fixedSin(int angle) {
        int sign = 1;

        if (angle < 0) {
            angle = -angle;
            sign = -1;
        }

        int parity = 1;

        if (angle > 1608 && angle <= 3216) {
            angle = 3216 - angle;
        } else if (angle > 3216 && angle <= 4824) {
            angle -= 3216;
            parity = -1;
        } else if (angle > 4824) {
            angle = 6432 - angle;
            parity = -1;
        }

        // Evaluates x * (1 - 170/1024 * x^2 + 7/1024 * x^4) after the angle has been folded into
        // [0, 1608]. Example: angle 1608 gives square 2525, even -153, series 646 and a result of
        // 1014, about 0.99.
        int square = fixedMul(angle, angle);
        int even = fixedMul(7, square);
        even -= 170;
        int series = fixedMul(even, square);
        series += 1024;
        return sign * parity * fixedMul(series, angle);
    }

    private static int fixedCos(int angle) {
        return fixedSin(1608 - angle);
    }

    // Reads the bitmap and system font tables from /f
    private static void loadFonts() {
        try {
            Runtime.getRuntime().gc();
            InputStream resource = "/f".getClass().getResourceAsStream("/f");
            DataInputStream stream = new DataInputStream(resource);
            // /f starts with an unsigned byte count of bitmap fonts. Each bitmap font has an
            // unsigned short image number, a height, an upper-case flag and two UTF strings.
            int bitmapCount = stream.readByte() & 0xff;
            bitmapFontCount = bitmapCount;
            if (bitmapCount > 0) {
                glyphData = new String[bitmapCount];
                glyphRanges = new String[bitmapCount];
                bitmapFontHeights = new int[bitmapCount];
                bitmapFontUpperCase = new boolean[bitmapCount];
                bitmapFontImages = new int[bitmapCount];
                for (int i = 0; i < bitmapCount; i++) {
                    bitmapFontImages[i] = 0xffff & stream.readShort();
                    bitmapFontHeights[i] = 0xff & stream.readByte();
                    bitmapFontUpperCase[i] = (0xff & stream.readByte()) != 0;
                    glyphData[i] = stream.readUTF();
                    glyphRanges[i] = stream.readUTF();
                }
            }
            // Next comes a count of system fonts, each stored as size, style and face bytes
            // followed by an int colour.
            int systemCount = stream.readByte() & 0xff;
            systemFontCount = systemCount;
            if (systemCount > 0) {
                systemFonts = new Font[systemCount];
                systemFontColors = new int[systemFontCount];
                for (int i = 0; i < systemCount; i++) {
                    byte sizeBits = stream.readByte();
                    int size = 0;
                    // Only the first set bit counts. If no bit is set, size stays 0, which is
                    // Font.SIZE_MEDIUM.
                    for (int bit = 0; bit < fontSizes.length; bit++) {
                        if ((sizeBits & 1 << bit) != 0) {
                            size = fontSizes[bit];
                            break;
                        }
                    }
                    int style = 0;
                    byte styleBits = stream.readByte();
                    // Style bits are combined, so bold and italic can be set together.
                    for (int bit = 0; bit < fontStyleFlags.length; bit++) {
                        if ((styleBits & 1 << bit) != 0) {
                            style |= fontStyleFlags[bit];
                        }
                    }
                    int face = 0;
                    byte faceBits = stream.readByte();
                    // Only the first set bit counts. If no bit is set, face stays 0, which is
                    // Font.FACE_SYSTEM.
                    for (int bit = 0; bit < fontFaces.length; bit++) {
                        if ((faceBits & 1 << bit) != 0) {
                            face = fontFaces[bit];
                            break;
                        }
                    }
                    systemFontColors[i] = stream.readInt();
                    systemFonts[i] = Font.getFont(face, style, size);
                }
            }
            stream.close();
            Runtime.getRuntime().gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Offset of the character's glyph in glyphData, or -1 if the font lacks it
    private static int glyphOffset(char ch, int fontIndex) {
        // ß is looked up unchanged; every other character is upper-cased when the font has this
        // flag set.
        if (bitmapFontUpperCase[fontIndex] && ch != '\u00df') {
            ch = Character.toUpperCase(ch);
        }
        String ranges = glyphRanges[fontIndex];
        int length = ranges.length();
        int glyph = 0;
        // Glyph numbers run on across ranges. Example: ranges "09AZ" put 'C' at glyph 12, which is
        // offset 36.
        for (int i = 0; i < length; i += 2) {
            char first = ranges.charAt(i);
            char last = ranges.charAt(i + 1);
            if (ch >= first && ch <= last) {
                return (glyph + ch - first) * 3;
            }
            glyph += last - first + 1;
        }
        return -1;
    }

    static int getFontHeight(int fontIndex) {
        // Font indices below bitmapFontCount select a bitmap font. The rest select
        // systemFonts[fontIndex - bitmapFontCount].
        if (fontIndex < bitmapFontCount) {
            return bitmapFontHeights[fontIndex];
        }
        return systemFonts[fontIndex - bitmapFontCount].getHeight();
    }

    private static int charWidth(char ch, int fontIndex) {
        if (fontIndex < bitmapFontCount) {
            int glyph = glyphOffset(ch, fontIndex);
            if (glyph >= 0) {
                // The width is stored as the char value itself.
                return glyphData[fontIndex].charAt(glyph + 2);
            }
            // A missing glyph is measured with the default font, matching how drawChar draws it.
            return defaultFont.charWidth(ch);
        }
        return systemFonts[fontIndex - bitmapFontCount].charWidth(ch);
    }

    private static int measureChars(char[] chars, int offset, int length, int fontIndex) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += charWidth(chars[i], fontIndex);
        }
        return width;
    }

    static int measureString(String text, int fontIndex) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            width += charWidth(text.charAt(i), fontIndex);
        }
        return width;
    }

    private static int measureSubstring(String text, int offset, int length, int fontIndex) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += charWidth(text.charAt(i), fontIndex);
        }
        return width;
    }

    // Draws one character, clipping the glyph out of the font image for bitmap fonts
    private static int drawChar(Graphics graphics, char ch, int x, int y, int fontIndex) {
        int width;
        if (fontIndex < bitmapFontCount) {
            int glyph = glyphOffset(ch, fontIndex);
            if (glyph >= 0) {
                width = glyphData[fontIndex].charAt(glyph + 2);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // clipRect intersects with the current clip, so only this glyph's cell of the font
                // image shows. The saved clip is restored afterwards.
                graphics.clipRect(x, y, width, bitmapFontHeights[fontIndex]);
                // Anchor 20 is TOP | LEFT. The image is shifted so that the glyph's source x and y
                // land at x, y.
                drawImage(graphics, bitmapFontImages[fontIndex], x - glyphData[fontIndex].charAt(glyph),
                        y - glyphData[fontIndex].charAt(glyph + 1), 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                graphics.setFont(defaultFont);
                graphics.drawChar(ch, x, y, 20);
                width = defaultFont.charWidth(ch);
            }
        } else {
            int systemIndex = fontIndex - bitmapFontCount;
            Font font = systemFonts[systemIndex];
            graphics.setFont(font);
            // A negative colour keeps whatever colour the Graphics already has.
            if (systemFontColors[systemIndex] >= 0) {
                graphics.setColor(systemFontColors[systemIndex]);
            }
            graphics.drawChar(ch, x, y, 20);
            width = font.charWidth(ch);
        }
        return width;
    }

    private static int drawChars(Graphics graphics, char[] chars, int offset, int length,
            int x, int y, int fontIndex) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += drawChar(graphics, chars[i], x + width, y, fontIndex);
        }
        return width;
    }

    private static int drawStringRange(Graphics graphics, String text, int offset, int length,
            int x, int y, int fontIndex) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += drawChar(graphics, text.charAt(i), x + width, y, fontIndex);
        }
        return width;
    }

    static void loadPuzzlePacks() {
        cellBuffer[0] = -1;

        for (int i = 0; i < 5; i++) {
            counters[i] = -1;
        }

        for (int i = 0; i < popupAge.length; i++) {
            popupAge[i] = -1;
        }

        InputStream resource = imageResource.getClass().getResourceAsStream("/mb");
        DataInputStream stream = new DataInputStream(resource);
        try {
            packCount = stream.readShort();
            puzzlePacks = new String[packCount];
            for (int i = 0; i < packCount; i++) {
                puzzlePacks[i] = stream.readUTF();

                // puzzlesPerPack is taken from the first label at least 50 chars long, as its length /
                // 50. Shorter labels leave it at 0.
                if (puzzlesPerPack == 0) puzzlesPerPack = puzzlePacks[i].length() / 50;
            }
            // A missing or truncated /mb is ignored and may leave puzzlePacks partly filled.
            resource.close();
        } catch (Exception ignored) {
        }
    }

    static void computeFallDistances() {
        long boardBits = boardState[clearedSlot];

        maxDropCells = 0;
        extraGemCount = 0;
        shorterColumn = -1;

        for (int i = 0; i < cellOffsets.length; i++)
            cellOffsets[i] = 0;

        // Mark occupied cells and count the empty cells above them
        for (int cellIndex = 0; cellIndex < 36; cellIndex++) {
            long mask = 1L << cellIndex;
            if ((boardBits & mask) != 0L) {
                int owner = findOwner(mask, boardState);

                clearFlashFrames[cellIndex] = -1;
                clearFlashColors[cellIndex] = owner;
                shardColors[cellIndex] = owner;
                cellOffsets[cellIndex] = -1;

                // Every empty cell with a lower index in the same column counts this occupied
                // cell. An empty cell therefore ends up with the number of occupied cells after
                // it.
                if (cellIndex >= 6) {
                    for (int step = cellIndex - 6; step >= 0; step -= 6) {
                        if ((boardBits & (1L << step)) == 0L) {
                            cellOffsets[step]++;
                            if (cellOffsets[step] > maxDropCells) {
                                maxDropCells = cellOffsets[step];
                            }
                        }
                    }
                }
            }
        }

        // Occupied cells store -(rank << 16 | occupied cells in the column)
        for (int i = 0; i < 36; i++) {
            if (cellOffsets[i] < 0) {
                int col = i % 6;
                int value = 0;
                int rank = 1;

                for (int k = col; k < col + 36; k += 6) {
                    if (cellOffsets[k] < 0) {
                        if (k > i) {
                            rank++;
                        }

                        value++;
                    }
                }

                // The rank is 1 plus the number of occupied cells with a higher index in the
                // column. Example: in a column of three occupied cells, the lowest-index one
                // stores -(3 << 16 | 3) = -196611.
                cellOffsets[i] = -(rank << 16 | value);
                if (value > maxDropCells) maxDropCells = value;
            }
        }

        // blockUntouched is true when no occupied cell is blocked; only then is the selection balanced.
        boolean blockUntouched = (boardBits & boardState[blockedSlot]) == 0L;

        // Balance the two columns below the selection
        if (blockUntouched && blockCell >= 0 && (cellOffsets[blockCell] != 0 || cellOffsets[blockCell + 1] != 0)) {
            int leftCount = 0;
            int rightCount = 0;

            for (int k = blockCell + 12; k < 36; k += 6) {
                if (cellOffsets[k] < 0) {
                    leftCount++;
                }

                if (cellOffsets[k + 1] < 0) {
                    rightCount++;
                }
            }

            if (leftCount > rightCount) {
                // shorterColumn receives a column index, the index of the shorter column, and shorterCount
                // keeps the shorter count.
                shorterColumn = blockCell % 6 + 1;
                extraGemCount = leftCount - rightCount;
                shorterCount = rightCount;
            } else if (rightCount > leftCount) {
                shorterColumn = blockCell % 6;
                extraGemCount = rightCount - leftCount;
                shorterCount = leftCount;
            } else {
                shorterColumn = -1;
                extraGemCount = 0;
                shorterCount = 0;
            }

            // Add the difference to every cell of the shorter column
            if (shorterColumn >= 0) {
                for (int k = shorterColumn; k < 36; k += 6) {
                    int value;

                    // Empty cells hold a plain count. Occupied cells keep their rank, and only
                    // their low 16 bits grow.
                    if (cellOffsets[k] >= 0) {
                        cellOffsets[k] += extraGemCount;
                        value = cellOffsets[k];
                    } else {
                        int rank = -cellOffsets[k] >> 16;
                        value = (-cellOffsets[k] & 0xFFFF) + extraGemCount;
                        cellOffsets[k] = -(rank << 16 | value);
                    }

                    if (value > maxDropCells) {
                        maxDropCells = value;
                    }
                }
            }
        }

        int tickCountMax = maxDropCells * 36;

        // Count the steps, growing by one up to 14, that cover maxDropCells * 36
        int step = 0;
        int steps = 0;
        // Example: maxDropCells 1 gives 36, which is covered by steps 0 through 8, so steps is 9.
        // A maxDropCells of 0 gives 0 steps.
        while (tickCountMax > step) {
            tickCountMax -= step;

            if (step < 14) step++;
            steps++;
        }

        fallDuration = steps;
        Game.fallSpeed = 0;
    }

    // Spreads the hit cells to their neighbours and marks the columns that have to fall
    static void propagateMasks() {
        // Reset first so that an early return leaves clearedSpecials at 0.
        clearedSpecials = 0L;

        long triggered = 0L;
        long blastCells = 0L;
        long specials = boardState[specialSlot];

        if (specials == 0L)
            return;

        for (int g = 0; g < groupCount; g++) {
            triggered |= specials & groupMasks[g];
        }

        if (triggered == 0L)
            return;

        // Idle specials belong to no group. They go off only once a blast reaches them, which
        // makes the spread cascade.
        long idleSpecials = specials & ~triggered;

        // Border cells of the 6x6 board
        long borderCells = 0xfe186187fL & triggered;

        long innerCells = ~0xfe186187fL & triggered;

        // Corner cells
        long cornerCells = borderCells & 0x840000021L;

        // The lowest triggered bit is taken afresh on each pass because cells can join triggered
        // during a pass. Only idle specials are ever added, and one leaves idleSpecials once it is
        // processed, so each cell is handled at most once and the loop ends.
        for (int bit = lowestSetBit(triggered, 0);
             bit != -1;
             bit = lowestSetBit(triggered, 0)) {
            long mask = 1L << bit;

            if ((triggered & mask) != 0L) {
                if (cornerCells != 0L) {
                    if ((cornerCells & 1L) != 0L) {
                        blastCells |= 0xC2L;
                        triggered |= idleSpecials & 0xC2L;
                    }

                    if ((cornerCells & 0x40000000L) != 0L) {
                        blastCells |= 0x83000000L;
                        triggered |= idleSpecials & 0x83000000L;
                    }

                    if ((cornerCells & 0x20L) != 0L) {
                        blastCells |= 0xC10L;
                        triggered |= idleSpecials & 0xC10L;
                    }

                    if ((cornerCells & 0x800000000L) != 0L) {
                        blastCells |= 0x430000000L;
                        triggered |= idleSpecials & 0x430000000L;
                    }
                }

                // Edge cells without the corners
                if (borderCells != 0L) {
                    long leftMask = borderCells & 0x1eL;
                    long rightMask = borderCells & 0x780000000L;
                    long topMask = borderCells & 0x1041040L;
                    long bottomMask = borderCells & 0x20820800L;

                    if (leftMask != 0L) {
                        for (int r = 1; r < 5; r++) {
                            if ((leftMask & (1L << r)) != 0L) {
                                long neighbor = 453L << (r - 1);
                                blastCells |= neighbor;
                                triggered |= idleSpecials & neighbor;
                            }
                        }
                    }

                    if (rightMask != 0L) {
                        for (int r = 1; r < 5; r++) {
                            if ((rightMask & (1L << (r + 30))) != 0L) {
                                long neighbor = 5486149632L << (r - 1);
                                blastCells |= neighbor;
                                triggered |= idleSpecials & neighbor;
                            }
                        }
                    }

                    if (topMask != 0L) {
                        for (int c = 6; c < 25; c += 6) {
                            if ((topMask & (1L << c)) != 0L) {
                                long neighbor = 12419L << (c - 6);
                                blastCells |= neighbor;
                                triggered |= idleSpecials & neighbor;
                            }
                        }
                    }

                    if (bottomMask != 0L) {
                        for (int c = 11; c < 30; c += 6) {
                            if ((bottomMask & (1L << c)) != 0L) {
                                long neighbor = 197680L << (c - 11);
                                blastCells |= neighbor;
                                triggered |= idleSpecials & neighbor;
                            }
                        }
                    }
                }

                // Inner cells
                if (innerCells != 0L) {
                    for (int b = lowestSetBit(innerCells, 0);
                         b != -1;
                         b = lowestSetBit(innerCells, b + 1)) {
                        // Inner cells have index 7 or more, so this shift is never negative.
                        long neighbor = 28999L << (b - 7);
                        blastCells |= neighbor;
                        triggered |= idleSpecials & neighbor;
                    }
                }
            }

            triggered &= ~mask;

            if ((mask & idleSpecials) > 0L) {
                idleSpecials &= ~mask;
            }

            borderCells = 0xfe186187fL & triggered;
            cornerCells = borderCells & 0x840000021L;
            innerCells = ~0xfe186187fL & triggered;
        }

        // Touching any blocked cell pulls in the whole blocked set.
        if ((blastCells & boardState[blockedSlot]) != 0L)
            blastCells |= boardState[blockedSlot];

        // Neighbour masks shifted from high cells reach past bit 35, so only the 36 board bits are
        // kept.
        boardState[clearedSlot] |= blastCells & 0xFFFFFFFFFL;

        clearedSpecials = specials & boardState[clearedSlot];

        boardState[resultSlot] = 0L;

        for (int column = 0; column < 6; column++) {
            long markedRows = 0L;

            for (int row = 0; row < 6; row++) {
                if ((blastCells & cellBit(column, row)) > 0L) {
                    markedRows += 1L << row;
                }
            }

            if (markedRows != 0L) {
                // Set every bit below the highest one
                long mask = markedRows;
                mask |= mask >> 1;
                mask |= mask >> 2;
                mask |= mask >> 4;
                mask |= mask >> 8;
                mask |= mask >> 16;
                mask |= mask >> 32;

                // markedRows holds one bit per row. ANDing its inverted low six bits with the
                // smeared mask keeps the unmarked rows below the highest marked one. Example: rows
                // 2 and 4 marked give markedRows 010100, mask 011111 and fallingRows 001011, which is
                // rows 0, 1 and 3.
                long fallingRows = (0xffffffffffffffc0L ^ ~markedRows) & mask;
                writeColumnBits(column, resultSlot, fallingRows, boardState);
            }
        }

        long hitBoard = boardState[blockedSlot] & boardState[resultSlot];

        if (hitBoard != 0L) {
            for (int column = 0; column < 6; column++) {
                long markedRows = 0L;

                for (int row = 0; row < 6; row++) {
                    if ((hitBoard & cellBit(column, row)) > 0L) {
                        markedRows += 1L << row;
                    }
                }

                if (markedRows != 0L) {
                    long mask = markedRows;
                    mask |= mask >> 1;
                    mask |= mask >> 2;
                    mask |= mask >> 4;
                    mask |= mask >> 8;
                    mask |= mask >> 16;
                    mask |= mask >> 32;

                    // The same fallingRows rows are computed here, but only for cells that are both
                    // blocked and in the result slot.
                    long fallingRows = (0xffffffffffffffc0L ^ ~markedRows) & mask;
                    writeColumnBits(column, resultSlot, fallingRows, boardState);
                }
            }
        }
    }

    private static void push(int i) {
        // There is no bounds check here. fillStack holds at most 36 entries, and popping an empty
        // stack throws ArrayIndexOutOfBoundsException.
        fillStack[fillStackSize++] = i;
    }

    private static int pop() {
        return fillStack[--fillStackSize];
    }

    // Flood-fills cells of the same mask word; groups of three or more are recorded
    // and, when committing, marked in masks[matchSlot].
    static void collectGroups(long[] masks, boolean commit) {
        masks[matchSlot] = 0;
        if (Game.mode == 2) return;
        long booked = 0, colorMask = -1;
        groupCount = 0;
        for (int i = 0; i < 36; i++) {
            long cellMask = (1L << i);
            int color = findOwner(cellMask, masks);
            if (color >= 0 && color < masks.length) {
                colorMask = masks[color];
            }
            if ((booked & cellMask) != 0) continue;
            fillStackSize = 0;
            int groupSize = 1;
            long group = cellMask;
            if ((cellMask & masks[blockedSlot]) != 0) {
                if (blockCell == i) {
                    pushBlockCells();
                    group = 195L << blockCell;
                } else continue;
            } else {
                push(i);
            }
            while (fillStackSize > 0) {
                int cell = pop();
                int row = cell / 6, col = cell % 6;
                if (col < 5 && (group & (1L << (cell + 1))) == 0L && (colorMask & (1L << (cell + 1))) != 0) {
                    final long next = 1L << (cell + 1);
                    if ((next & masks[blockedSlot]) != 0) {
                        pushBlockCells();
                        group |= 195L << blockCell;
                    } else {
                        push(cell + 1);
                        group |= next;
                    }
                    groupSize++;
                }
                if (row < 5 && (group & (1L << (cell + 6))) == 0L && (colorMask & (1L << (cell + 6))) != 0) {
                    final long next = 1L << (cell + 6);
                    if ((next & masks[blockedSlot]) != 0) {
                        pushBlockCells();
                        group |= 195L << blockCell;
                    } else {
                        push(cell + 6);
                        group |= next;
                    }
                    groupSize++;
                }
                if (col > 0 && (group & (1L << (cell - 1))) == 0L && (colorMask & (1L << (cell - 1))) != 0) {
                    final long next = 1L << (cell - 1);
                    if ((next & masks[blockedSlot]) != 0) {
                        pushBlockCells();
                        group |= 195L << blockCell;
                    } else {
                        push(cell - 1);
                        group |= next;
                    }
                    groupSize++;
                }
                if (row > 0 && (group & (1L << (cell - 6))) == 0L && (colorMask & (1L << (cell - 6))) != 0) {
                    final long next = 1L << (cell - 6);
                    if ((next & masks[blockedSlot]) != 0) {
                        pushBlockCells();
                        group |= 195L << blockCell;
                    } else {
                        push(cell - 6);
                        group |= next;
                    }
                    groupSize++;
                }
            }
            if (groupSize >= 3) {
                groupColors[groupCount] = color;
                groupMasks[groupCount++] = group;
            }
            booked |= group;
        }

        if (groupCount == 0) outlinedGroups = 0;

        if (groupCount > 0 && commit && phase < 2) {
            buildGroupOutlines();
            // Mark all group cells as matched
            for (int g = 0; g < groupCount; g++) {
                masks[matchSlot] |= groupMasks[g];
            }
            if (!pendingActive && phase == 1) {
                pendingActive = true;
            }
        }
    }

    private static void pushBlockCells() {
        push(blockCell);
        push(blockCell + 1);
        push(blockCell + 6);
        push(blockCell + 6 + 1);
    }

    // Rebuilds the block mask from the free cells of the column pair at cell
    // and gives it the mask word color (random when out of range).
    private static void spawnBlock(int cell, int color) {
        int leftCount = 0, rightCount = 0, column;
        for (int k = column = cell % 6; k < 36; k += 6) {
            if (cellOffsets[k] < 0) leftCount++;
            if (cellOffsets[k + 1] < 0) rightCount++;
        }
        shorterColumn = -1;
        extraGemCount = 0;
        if (rightCount < leftCount) {
            extraGemCount = leftCount - rightCount;
            shorterColumn = column + 1;
        } else if (rightCount > leftCount) {
            extraGemCount = rightCount - leftCount;
            shorterColumn = column;
        }
        int leftSeen = 0;
        int rightSeen = 0;
        blockCell = cell;
        boardState[blockedSlot] = 0;
        for (int k = column + 30; k >= 0; k -= 6) {
            if (cellOffsets[k] < 0) {
                leftSeen++;
                if (column == shorterColumn) {
                    if (leftSeen == 1) boardState[blockedSlot] |= 1L << k;
                    else if (leftSeen == 2) {
                        blockCell = k;
                        boardState[blockedSlot] |= 1L << k;
                    }
                } else if (leftSeen == extraGemCount + 1) boardState[blockedSlot] |= 1L << k;
                else if (leftSeen == extraGemCount + 2) {
                    blockCell = k;
                    boardState[blockedSlot] |= 1L << k;
                }
            }
            if (cellOffsets[k + 1] < 0) {
                rightSeen++;
                if (column == shorterColumn) {
                    if (rightSeen > extraGemCount && rightSeen < extraGemCount + 3)
                        boardState[blockedSlot] |= 1L << k + 1;
                } else if (rightSeen < 3) {
                    boardState[blockedSlot] |= 1L << k + 1;
                }
            }
        }
        if (color < 0 || color >= SPECIAL_COLOR) color = nextRandom(SPECIAL_COLOR);
        lastIndex = color;
        blockSpawned = true;
        for (int slot = 0; slot < SLOT_END; slot++) {
            if (slot != blockedSlot) {
                boardState[slot] &= ~boardState[blockedSlot];
            }
        }
        boardState[color] |= boardState[blockedSlot];
    }

    static int findOwner(long bit, long[] masks) {
        for (int w = 0; w < COLOR_COUNT; w++) {
            if ((masks[w] & bit) != 0) return w;
        }
        return -1;
    }

    private static long cellBit(int col, int row) {
        return 1L << (row * 6 + col);
    }

    static void addBits(long value, int item, long[] masks) {
        masks[item] |= value;
    }

    static boolean hasBits(long bit, int item, long[] masks) {
        return (masks[item] & bit) != 0;
    }

    static void clearBits(long value, int item, long[] masks) {
        masks[item] &= ~value;
    }

    static void assignBits(long[] masks, int item, long bit) {
        for (int w = 0; w < SLOT_END; w++) {
            masks[w] &= ~bit;
        }
        masks[item] |= bit;
    }

    // Helpers for 6-bit field of row `row` inside long[] elt
    private static long readRowBits(int row, int elt, long[] masks) {
        return (masks[elt] >> (row * 6)) & 0x3FL;
    }

    private static void writeRowBits(int row, int elt, long v, long[] masks) {
        int shift = row * 6;
        masks[elt] &= ~(0x3FL << shift);
        masks[elt] |= v << shift;
    }

    // Rotates the 6-bit field of row `row` in every mask word; when the block lies there,
    // its neighbouring field is rotated along with it.
    static void slide(int row, boolean dir, long[] masks, boolean commit) {

        if (blockCell != -1 && blockSideOfRow(row, masks) != 0) {
            int bx = blockCell % 6;
            if (dir) {
                if (bx >= 4) return;
                blockCell++;
            } else {
                if (bx <= 0) return;
                blockCell--;
            }
        }

        for (int k = 0; k < SLOT_END; k++) {
            long f = readRowBits(row, k, masks);
            f = rotateBits(f, dir);
            writeRowBits(row, k, f, masks);

            if ((readRowBits(row, blockedSlot, masks) & 63l) != 0) {
                if (row != 0) {
                    if (row == 5) {
                        writeRowBits(row - 1, k, rotateBits(readRowBits(row - 1, k, masks), dir), masks);
                        continue;
                    }
                    if ((readRowBits(row - 1, blockedSlot, masks) & 63l) != 0) {
                        writeRowBits(row - 1, k, rotateBits(readRowBits(row - 1, k, masks), dir), masks);
                        continue;
                    }
                }
                writeRowBits(row + 1, k, rotateBits(readRowBits(row + 1, k, masks), dir), masks);
            }
        }

        if (dir) {
            int start = row * 6, end = start + 6 - 1, v = gemFrames[end];
            for (int m = end; m > start; m--) gemFrames[m] = gemFrames[m - 1];
            gemFrames[start] = v;
        } else {
            int start = row * 6, end = start + 6 - 1, v = gemFrames[start];
            for (int m = start; m < end; m++) gemFrames[m] = gemFrames[m + 1];
            gemFrames[end] = v;
        }

        collectGroups(masks, commit);
    }

    private static long readColumnBits(int col, int elt, long[] masks) {
        long result = 0;
        for (int row = 0; row < 6; row++) {
            long cell = cellBit(col, row);
            if (((masks[elt] & cell)) > 0) result += (1L << row);
        }
        return result;
    }

    private static void writeColumnBits(int col, int elt, long value, long[] arr) {
        for (int row = 0; row < 6; row++) {
            long cell = cellBit(col, row);
            clearBits(cell, elt, arr);
        }
        for (int row = 0; row < 6; row++) {
            if ((value & (1 << row)) > 0) addBits(cellBit(col, row), elt, arr);
        }
    }

    // Same as slide, but on the cells of one column gathered into a 6-bit value.
    static void slideVertical(int col, boolean dir, long[] masks, boolean commit) {
        if (blockCell != -1 && blockSideOfColumn(col, masks) != 0) {
            int by = blockCell / 6;
            if (dir) {
                if (by >= 4) return;
                blockCell += 6;
            } else {
                if (by <= 0) return;
                blockCell -= 6;
            }
        }

        for (int k = 0; k < SLOT_END; k++) {
            long f = readColumnBits(col, k, masks);
            f = rotateBits(f, dir);
            writeColumnBits(col, k, f, masks);

            if ((readColumnBits(col, blockedSlot, masks) & 63l) != 0) {
                if (col != 0) {
                    if (col == 5) {
                        writeColumnBits(col - 1, k, rotateBits(readColumnBits(col - 1, k, masks), dir), masks);
                        continue;
                    }
                    if ((readColumnBits(col - 1, blockedSlot, masks) & 63l) != 0) {
                        writeColumnBits(col - 1, k, rotateBits(readColumnBits(col - 1, k, masks), dir), masks);
                        continue;
                    }
                }
                writeColumnBits(col + 1, k, rotateBits(readColumnBits(col + 1, k, masks), dir), masks);
            }
        }

        if (dir) {
            int end = 30 + col, start = col, v = gemFrames[end];
            for (int m = end; m > start; m -= 6) gemFrames[m] = gemFrames[m - 6];
            gemFrames[start] = v;
        } else {
            int start = col, end = 30 + col, v = gemFrames[start];
            for (int m = start; m < end; m += 6) gemFrames[m] = gemFrames[m + 6];
            gemFrames[end] = v;
        }

        if (!animating)
            collectGroups(masks, commit);
    }

    private static long rotateBits(long v, boolean dir) {
        if (dir) { // Right: msb (bit5) goes to lsb (bit0)
            return ((v << 1) & 63L) | (v >> 5);
        } else { // Left: lsb (bit0) goes to msb (bit5)
            return (v >> 1) | ((v << 5) & 63L);
        }
    }

    // 0 when the column holds no block cell; otherwise +1 or -1 for the side of the block's other half
    static int blockSideOfColumn(int col, long[] masks) {
        if (col < 0 || col >= 6) return 0;
        if ((readColumnBits(col, blockedSlot, masks) & 0x3F) != 0) {
            if (col == 0) {
                return +1;
            } else {
                if (col == 5) return -1;
                if ((readColumnBits(col - 1, blockedSlot, masks) & 0x3F) != 0) return -1;
                return +1;
            }
        }
        return 0;
    }

    static int blockSideOfRow(int row, long[] masks) {
        if (row < 0 || row >= 6) return 0;
        if ((readRowBits(row, blockedSlot, masks) & 0x3F) != 0) {
            if (row == 0) {
                return +1;
            } else {
                if (row == 5) return -1;
                if ((readRowBits(row - 1, blockedSlot, masks) & 0x3F) != 0) return -1;
                return +1;
            }
        }
        return 0;
    }

    static void startLevel(int gameMode) {
        cellBuffer[0] = -1;
        Game.beginLevel();
        blockCell = -1;
        clearBoardState();
        if (gameMode != 2) {
            fillRandom(boardState, -1, false);
        }
        Game.level++;
        gemsCollected = 0;
        summaryPoints = 0;
        gemGoal = "\u0000\u0000\u000f\u0000\u0000\u0014\n\u0001\u0019\r\u0001\u001e\u0010\u0002\u0023\u0013\u0002\u0028\u0016\u0003\u002d\u0019\u0003\u0032\u001c\u0004\u0037\u001f\u0004\u003c\"\u0005\u0041\u0025\u0005\u0046\u0028\u0006\u004b\u002b\u0006\u0050\u002e\u0007\u0055\u0031\u0007\u005a\u0034\u0008\u005f\u0037\u0008\u0064\u0037\t\u0069\u0037\t\u006e"
                .charAt(Math.min(Game.level - 1,
                "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
                .length()) * 3 + 2);
        setMenuFlags(4);
        for (int i = 0; i < 36; i++) {
            if (gemFrameCycle > 0) gemFrames[i] = nextRandom(gemFrameCycle);
            clearFlashFrames[i] = -2;
            shardFrames[i] = -2;
            shardColors[i] = -1;
            clearFlashColors[i] = -1;
        }
        for (int i = 0; i < flags2.length; i++) flags2[i] = false;
        for (int i = 0; i < digitValues.length; i++) digitValues[i] = -1;
        for (int i = 0; i < 30; i++) {
            popupAge[i] = -1;
            popupLeft[i] = -1;
            popupTop[i] = -1;
            popupWidth[i] = -1;
            popupHeight[i] = -1;
            popupPlaced[i] = false;
        }
        int level = Game.mode == 3 ? Game.level + 5 : Game.level;
        if (level <= 20) {
            maxFrozen = "\u0000\u0000\u000f\u0000\u0000\u0014\n\u0001\u0019\r\u0001\u001e\u0010\u0002\u0023\u0013\u0002\u0028\u0016\u0003\u002d\u0019\u0003\u0032\u001c\u0004\u0037\u001f\u0004\u003c\"\u0005\u0041\u0025\u0005\u0046\u0028\u0006\u004b\u002b\u0006\u0050\u002e\u0007\u0055\u0031\u0007\u005a\u0034\u0008\u005f\u0037\u0008\u0064\u0037\t\u0069\u0037\t\u006e"
                    .charAt((level - 1) * 3 + 1);
            maxFreezeChance = "\u0000\u0000\u000f\u0000\u0000\u0014\n\u0001\u0019\r\u0001\u001e\u0010\u0002\u0023\u0013\u0002\u0028\u0016\u0003\u002d\u0019\u0003\u0032\u001c\u0004\u0037\u001f\u0004\u003c\"\u0005\u0041\u0025\u0005\u0046\u0028\u0006\u004b\u002b\u0006\u0050\u002e\u0007\u0055\u0031\u0007\u005a\u0034\u0008\u005f\u0037\u0008\u0064\u0037\t\u0069\u0037\t\u006e"
                    .charAt((level - 1) * 3 + 0);
        } else {
            maxFrozen = 10;
            maxFreezeChance = 55;
        }
        Game.endLevelSetup();
        activeColumn = 3;
        activeRow = -1;
        lastActiveColumn = -1;
        lastActiveRow = -1;
    }

    private static void beginGame(int gameMode) {
        Game.gemsCleared = 0;
        labelIndex = nextRandom(statusBarSprites.length);
        textScrolling = false;
        Game.moveCount = 0;
        score = 0;
        Game.level = 0;
        lives = 2;
        if (Game.demoMode) Game.tutorialPanel = 0;
        Game.setState(4);
        startLevel(gameMode);

        if (gameMode == 3) {
            Game.level = 5;
        } else if (gameMode == 2) {
            // Resume at the first level whose solved bit is not set
            int s;
            int found = 0;
            if ((s = lowestSetBit(~(long) solvedBits0, 0)) >= 0 && s < 25) {
                found = s;
            } else if ((s = lowestSetBit(~(long) solvedBits1, 0)) >= 0 && s < 50) {
                found = 25 + s;
            } else if ((s = lowestSetBit(~(long) solvedBits2, 0)) >= 0 && s < 75) {
                found = 50 + s;
            } else if ((s = lowestSetBit(~(long) solvedBits3, 0)) >= 0 && s < 100) {
                found = 75 + s;
            }
            Game.level = found / 5;
            Game.subLevel = found % 5;

            if (isLevelDone(Game.level, Game.subLevel))
                wrapTextEntry(158, 212, getFontHeight(5) * 2, 5, false);

            cellBuffer[0] = -1;
            loadPuzzle(Game.level, Game.subLevel, false);
        }

        if (gameMode == 4) {
            endlessProgress = 0;
        }
        groupCount = 0;
    }

    // ==================== LEVEL DATA ======================
    // Each level record packs every mask word into three chars of 16 bits.
    static void loadPuzzle(int level, int subLevel, boolean forceStart) {
        String levelText = puzzlePacks[level];
        int levelDataIndex = 50 * subLevel;
        for (int i = 0; i < PLAIN_COLOR_COUNT; i++) {
            int adr = isLevelDone(level, subLevel) && !forceStart ? i * 3 + PLAIN_COLOR_COUNT * 3 + levelDataIndex : i * 3 + levelDataIndex;
            boardState[i] = levelText.charAt(adr);
            boardState[i] |= (long) levelText.charAt(adr + 1) << 16;
            boardState[i] |= (long) levelText.charAt(adr + 2) << 32;
        }
        for (int i = 0; i < PLAIN_COLOR_COUNT; i++) {
            int adr = i * 3 + PLAIN_COLOR_COUNT * 3 + levelDataIndex;
            slotStarts[i] = levelText.charAt(adr);
            slotStarts[i] |= (long) levelText.charAt(adr + 1) << 16;
            slotStarts[i] |= (long) levelText.charAt(adr + 2) << 32;
        }
        int adr = levelDataIndex + PUZZLE_BLOCK_OFFSET;
        blockCell = isLevelDone(level, subLevel) && !forceStart ? (short) levelText.charAt(adr + 1) : (short) levelText.charAt(adr);
        boardState[blockedSlot] = 0;
        targetBlockMask = 0;
        if (blockCell != -1) {
            boardState[blockedSlot] = 195L << blockCell;
            targetBlockCell = (short) levelText.charAt(adr + 1);
            targetBlockMask = 195L << targetBlockCell;
        } else targetBlockCell = -1;
    }

    static boolean isSolved() {
        for (int i = 0; i < PLAIN_COLOR_COUNT; i++) {
            if (boardState[i] != slotStarts[i]) return false;
        }
        if (boardState[blockedSlot] != targetBlockMask) return false;
        return true;
    }

    // Solved levels are kept as bits spread over four 25-bit words
    static void markSolved() {
        int i = Game.level * puzzlesPerPack + Game.subLevel;
        if (i < 25) solvedBits0 |= (1 << i);
        else if (i < 50) solvedBits1 |= (1 << (i - 25));
        else if (i < 75) solvedBits2 |= (1 << (i - 50));
        else solvedBits3 |= (1 << (i - 75));
    }

    static boolean isLevelDone(int level, int subLevel) {
        int i = level * puzzlesPerPack + subLevel;
        if (i < 25) {
            if ((solvedBits0 & (1 << i)) != 0) return true;
        } else if (i < 50) {
            if ((solvedBits1 & (1 << (i - 25))) != 0) return true;
        } else if (i < 75) {
            if ((solvedBits2 & (1 << (i - 50))) != 0) return true;
        } else {
            if ((solvedBits3 & (1 << (i - 75))) != 0) return true;
        }
        return false;
    }

    static boolean isRowComplete(int level) {
        int mask = 31 << (level * 5) % 25;
        if (level < 5) {
            if (bitCount(solvedBits0 & mask) >= 3) return true;
        } else if (level < 10) {
            if (bitCount(solvedBits1 & mask) >= 3) return true;
        } else if (level < 15) {
            if (bitCount(solvedBits2 & mask) >= 3) return true;
        } else {
            if (bitCount(solvedBits3 & mask) >= 3) return true;
        }
        return false;
    }

   static void updateAnimations() {
      updateCellEffects();
      pruneCellEffects(false);
      // ease the scroll offset back towards zero
      if (scoreLag < 0) {
         scoreLag += Math.min(-scoreLag, Math.max(-scoreLag / 5, 10));
      } else if (scoreLag > 0) {
         scoreLag -= Math.min(scoreLag, Math.max(scoreLag / 5, 10));
      }

      for (int cellIndex = 0; cellIndex < 36; cellIndex++) {
         if (gemFrameTick == 0) {
            gemFrames[cellIndex]++;
            stageTime |= 1L << cellIndex;
         }

         if (gemFrames[cellIndex] >= gemFrameCycle) {
            gemFrames[cellIndex] = 0;
         }

         if (shardFrames[cellIndex] != -2) {
            shardFrames[cellIndex]++;
            if (shardFrames[cellIndex] == 8) {
               shardFrames[cellIndex] = -2;
               shardColors[cellIndex] = -1;
            }
         }

         if (clearFlashFrames[cellIndex] != -2) {
            clearFlashFrames[cellIndex]++;
            if (clearFlashFrames[cellIndex] == 3) {
               shardFrames[cellIndex] = -1;
            }

            if (clearFlashFrames[cellIndex] == 4) {
               clearFlashFrames[cellIndex] = -2;
               clearFlashColors[cellIndex] = -1;
            }
         }
      }

      gemFrameTick = (gemFrameTick + 1) % 4;
   }

   private static void clearBoardState() {
      for (int layer = 0; layer < SLOT_END; layer++) {
         boardState[layer] = 0L;
      }

      groupCount = 0;
      blockCell = -1;
   }

   // Fills the given cells with random colours, backtracking so that no colour completes a line;
   // a full refill must also leave a move.
   static boolean fillRandom(long[] cells, long mask, boolean allowSpecial) {
      int retries = 0;
      int savedSelection = blockCell;
      boolean savedAborted = blockSpawned;
      long savedMarked = cells[blockedSlot];
      while (true) {
         int remaining = ALL_COLORS_MASK;
         int fresh = 1;
         int cell = 0;
         int placed = 0;
         int target;
         if (mask != -1L) {
            target = bitCount64(mask);
         } else {
            target = 36;
         }

         while (true) {
            long cellBit = 1L << cell;
            int included = (mask & cellBit) != 0L ? 1 : 0;
            int advanced = 0;
            if (included != 0) {
               while (remaining != 0) {
                  int color;
                  if (!Game.demoMode) {
                     int pick = nextRandom(bitCount(remaining));
                     int seen = -1;
                     for (color = 0; color < COLOR_COUNT && ((1 << color & remaining) == 0 || ++seen != pick); color++) {}
                  } else {
                     color = "\u0000\u0002\u0001\u0000\u0003\u0000\u0002\u0001\u0003\u0001\u0002\u0005\u0004\u0004\u0001\u0002\u0001\u0003\u0005\u0000\u0005\u0000\u0000\u0002\u0004\u0002\u0000\u0005\u0002\u0001\u0003\u0005\u0001\u0005\u0000\u0003\u0000\u0002\u0003\u0003\u0003\u0004".charAt(Game.demoStep * 3 + placed);
                  }

                  remaining &= ~(1 << color);
                  assignBits(cells, color, cellBit);
                  if (!Game.demoMode && (!isColorAllowed(cells, cell, color, mask, allowSpecial)
                        || placed == target - 1 && mask == -1L && !findMove(cells))) {
                     continue;
                  }

                  placed++;
                  setVariant(cellBit, SLOT_8 + nextRandom(5));
                  setStyle(cellBit, -1);
                  untriedColors[cell++] = remaining;
                  fresh = 1;
                  remaining = ALL_COLORS_MASK;
                  advanced = 1;
                  break;
               }
            } else if (fresh != 0) {
               untriedColors[cell++] = remaining;
               fresh = 1;
               remaining = ALL_COLORS_MASK;
               advanced = 1;
            }

            if (cell >= 36) {
               groupCount = 0;
               if (blocksAllowed && mask != -1L && blockCell < 0 && (Game.level > 1 || Game.mode == 4)) {
                  int freeSpecials = (1 << SPECIAL_COLOR) - 1;
                  for (int row = 0; row < 5; row++) {
                     int column = 0;
                     while (column < 5) {
                        // 2x2 square whose top-left cell is (row, column)
                        long square = 195L << row * 6 + column;
                        if ((mask & square) != square || animating) {
                           column++;
                           continue;
                        }

                        int squareCell = row * 6 + column;
                        if ('\0' < SPECIAL_COLOR) {
                           int special;
                           int specialBit;
                           do {
                              special = nextRandom(SPECIAL_COLOR);
                              specialBit = 1 << special;
                           } while ((freeSpecials & specialBit) == 0);

                           freeSpecials = ~specialBit;
                           spawnBlock(squareCell, special);
                           Game.specialAdded = true;
                        }
                        break;
                     }

                     if (blockSpawned) {
                        break;
                     }
                  }
               }

               if (shorterColumn >= 0) {
                  for (int index = 0; index < extraGemCount; index++) {
                     if (allowSpecial && bitCount64(cells[SPECIAL_COLOR]) < 3) {
                        extraGemColors[index] = nextRandom(COLOR_COUNT);
                     } else {
                        extraGemColors[index] = nextRandom(COLOR_COUNT - 1);
                     }
                  }
               }

               if (mask != -1L && (Game.mode == 4 || Game.level <= 1)) {
                  System.arraycopy(cells, 0, slotEnds, 0, slotEnds.length);
                  for (int index = 35; index >= 0; index--) {
                     applyGravity(slotEnds, index);
                  }

                  if (!blockSpawned && shorterColumn >= 0) {
                     for (int index = 0; index < extraGemCount; index++) {
                        assignBits(slotEnds, extraGemColors[index], 1L << shorterColumn + (extraGemCount - index - 1) * 6);
                     }
                  }

                  int previousSelection = blockCell;
                  blockCell = lowestSetBit(slotEnds[blockedSlot], 0);
                  if (!findMove(slotEnds)) {
                     if (retries++ > 10) {
                        mask = -1L;
                     }

                     blockCell = savedSelection;
                     blockSpawned = savedAborted;
                     cells[blockedSlot] = savedMarked;
                     break;
                  }

                  blockCell = previousSelection;
               }

               return true;
            }

            if (advanced == 0) {
               if (cell > 0) {
                  remaining = untriedColors[--cell];
                  placed -= (mask & 1L << cell) != 0L ? 1 : 0;
                  fresh = 0;
                  continue;
               }

               return false;
            }
         }
      }
   }

   // Rejects a colour that would line up with neighbouring cells of the same colour.
   private static boolean isColorAllowed(long[] cells, int cell, int color, long mask, boolean allowSpecial) {
      int row = cell / 6;
      int column = cell % 6;
      if (!allowSpecial) {
         if (color == SPECIAL_COLOR) {
            return false;
         }
      } else if (color == SPECIAL_COLOR && bitCount64(cells[SPECIAL_COLOR]) > 3) {
         return false;
      }

      if (row != 0 && column != 0) {
         long pattern = 66L << cell - 6 - 1;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }

         long diagonal = 65L << cell - 6 - 1;
         if ((mask & diagonal) == diagonal && (cells[color] & diagonal) == diagonal) {
            return false;
         }
      }

      if (row != 0) {
         long pattern = 3L << cell - 6;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }

         if (column != 0) {
            long left = 3L << cell - 6 - 1;
            if ((mask & left) == left && (cells[color] & left) == left) {
               return false;
            }
         }
      }

      if (column > 1) {
         long pattern = 3L << cell - 2;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }
      }

      if (row > 1) {
         long pattern = 65L << cell - 12;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }
      }

      return true;
   }

   // Moves the cell down by its drop count, swapping it with the cells below on every layer.
   static void applyGravity(long[] cells, int cell) {
      int drops;
      if (cellOffsets[cell] >= 0) {
         drops = cellOffsets[cell];
      } else {
         drops = 0;
      }

      if (drops > 0) {
         for (int step = 0; step < drops; step++) {
            int upper = cell + 6 * step;
            long upperBit = 1L << upper;
            long lowerBit = 1L << upper + 6;
            int upperColor = findOwner(upperBit, cells);
            int lowerColor = findOwner(lowerBit, cells);
            if (upperColor >= 0 && upperColor < COLOR_COUNT && lowerColor >= 0 && lowerColor < COLOR_COUNT) {
               cells[upperColor] &= ~upperBit;
               if (lowerColor >= 0) {
                  cells[lowerColor] &= ~lowerBit;
                  cells[lowerColor] |= upperBit;
               }

               cells[upperColor] |= lowerBit;
               if (upper < 30) {
                  int frame = gemFrames[upper];
                  gemFrames[upper] = gemFrames[upper + 6];
                  gemFrames[upper + 6] = frame;
               }

               for (int layer = COLOR_COUNT; layer < SLOT_END; layer++) {
                  long swapped = 0L;
                  if ((cells[layer] & upperBit) != 0L) {
                     swapped = lowerBit;
                  }

                  if ((cells[layer] & lowerBit) != 0L) {
                     swapped |= upperBit;
                  }

                  cells[layer] &= ~(upperBit | lowerBit);
                  cells[layer] |= swapped;
               }
            }
         }
      }
   }

   // Looks for a row shift first, then a column shift, that forms a group.
   static boolean findMove(long[] cells) {
      int found = 0;
      for (int row = 0; row < 6; row++) {
         System.arraycopy(cells, 0, slotStarts, 0, slotStarts.length);
         int shift = findRowMove(row, slotStarts, cells);
         found = shift >= 0 ? 1 : 0;
         if (found != 0) {
            targetRow = row;
            cursorRow = row;
            if ((shift & 0x100) != 0) {
               int start = lowestSetBit(cells[groupColors[0]], row * 6);
               shift -= 256;
               int end = start + shift;
               cursorCol = start % 6;
               targetCol = end % 6;
            } else {
               int start = lowestSetBit(groupMasks[0], row * 6);
               cursorCol = start % 6 + shift;
               targetCol = start % 6;
            }

            if (cursorCol >= 6) {
               cursorCol = (6 + cursorCol) % 6;
            }

            groupCount = 0;
            return true;
         }
      }

      if (found == 0) {
         for (int column = 0; column < 6; column++) {
            System.arraycopy(cells, 0, slotStarts, 0, slotStarts.length);
            int shift = findColumnMove(column, slotStarts, cells);
            int columnFound = shift >= 0 ? 1 : 0;
            if (columnFound != 0) {
               int end;
               if ((shift & 0x100) != 0) {
                  int start = lowestSetBit(cells[groupColors[0]] & colMask << column, 0);
                  end = lowestSetBit(groupMasks[0] & colMask << column, 0);
                  cursorRow = start / 6;
                  targetRow = end / 6;
               } else {
                  end = lowestSetBit(groupMasks[0] & colMask << column, 0);
                  cursorRow = end / 6 + shift;
               }

               if (cursorRow >= 6) {
                  cursorRow %= 6;
               }

               targetRow = end / 6;
               targetCol = column;
               cursorCol = column;
               groupCount = 0;
               return true;
            }
         }
      }

      groupCount = 0;
      return false;
   }

   static void handleSelect(boolean rowSelected) {
      if (rowSelected) {
         int offset = blockSideOfRow(activeRow, boardState);
         dragRow = activeRow;
         dragColumn = -1;
         pairedRow = offset != 0 ? dragRow + offset : -1;
         if ((Game.pressed & Game.KEY_LEFT) == 0 && !isKeyRepeating(Game.KEY_LEFT, 5)) {
            if ((Game.pressed & Game.KEY_RIGHT) != 0 || isKeyRepeating(Game.KEY_RIGHT, 5)) {
               moveDx = 5;
               Game.setState(9);
               setMenuState(0);
            }

            return;
         }

         moveDx = -5;
         Game.setState(9);
         setMenuState(0);
      } else {
         int offset = blockSideOfColumn(activeColumn, boardState);
         dragRow = -1;
         dragColumn = activeColumn;
         pairedColumn = offset != 0 ? dragColumn + offset : -1;
         if ((Game.pressed & Game.KEY_UP) != 0 || isKeyRepeating(Game.KEY_UP, 5)) {
            colDelta = -5;
            setMenuState(0);
            Game.setState(9);
            return;
         }

         if ((Game.pressed & Game.KEY_DOWN) != 0 || isKeyRepeating(Game.KEY_DOWN, 5)) {
            colDelta = 5;
            setMenuState(0);
            Game.setState(9);
         }
      }
   }

   static int findColumnMove(int column, long[] cells, long[] original) {
      if (isColumnFrozen(cells, column)) {
         return -1;
      }

      if (blockSideOfColumn(column, cells) == 0) {
         for (int steps = 1; steps < 7; steps++) {
            slideVertical(column, false, cells, false);
            if (groupCount > 0) {
               return steps;
            }
         }

         return -1;
      }

      int savedSelection = blockCell;
      int before = blockCell / 6;
      int after = 4 - blockCell / 6;
      int result = -1;
      if (before != 0) {
         result = tryColumnShift(column, cells, savedSelection, before, false);
      }

      if (result <= 0 && after != 0) {
         if (before != 0) {
            System.arraycopy(original, 0, cells, 0, cells.length);
         }

         result = tryColumnShift(column, cells, savedSelection, after, true);
      }

      blockCell = savedSelection;
      return result;
   }

   static int findRowMove(int row, long[] cells, long[] original) {
      if (isRowFrozen(cells, row)) {
         return -1;
      }

      if (blockSideOfRow(row, cells) == 0) {
         for (int steps = 1; steps < 7; steps++) {
            slide(row, false, cells, false);
            if (groupCount > 0) {
               return steps;
            }
         }

         return -1;
      }

      int savedSelection = blockCell;
      int before = blockCell % 6;
      int after = 4 - blockCell % 6;
      int result = -1;
      if (before != 0) {
         result = tryRowShift(row, cells, savedSelection, before, false);
      }

      if (result <= 0 && after != 0) {
         if (before != 0) {
            System.arraycopy(original, 0, cells, 0, cells.length);
         }

         result = tryRowShift(row, cells, savedSelection, after, true);
      }

      blockCell = savedSelection;
      return result;
   }

   // Returns the number of shifts that form a group in the row, plus 256 when found in the second direction.
   static int tryRowShift(int row, long[] cells, int savedSelection, int maxSteps, boolean backward) {
      if (isRowFrozen(cells, row)) {
         return -1;
      }

      if (backward) {
         blockCell = savedSelection;
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            slide(row, true, cells, false);
            if (groupCount > 0) {
               if (lowestSetBit(groupMasks[0], row * 6) / 6 == row) {
                  blockCell = savedSelection;
                  return steps + 256;
               }

               backward = false;
            }
         }
      }

      if (!backward) {
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            slide(row, false, cells, false);
            if (groupCount > 0 && lowestSetBit(groupMasks[0], row * 6) / 6 == row) {
               blockCell = savedSelection;
               return steps;
            }
         }
      }

      blockCell = savedSelection;
      return -1;
   }

   static int tryColumnShift(int column, long[] cells, int savedSelection, int maxSteps, boolean backward) {
      if (isColumnFrozen(cells, column)) {
         return -1;
      }

      if (backward) {
         blockCell = savedSelection;
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            slideVertical(column, true, cells, false);
            if (groupCount > 0) {
               if (lowestSetBit(groupMasks[0] & colMask << column, 0) % 6 == column) {
                  blockCell = savedSelection;
                  return steps + 256;
               }

               backward = false;
            }
         }
      }

      if (!backward) {
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            slideVertical(column, false, cells, false);
            if (groupCount > 0 && lowestSetBit(groupMasks[0] & colMask << column, 0) % 6 == column) {
               blockCell = savedSelection;
               return steps;
            }
         }
      }

      blockCell = savedSelection;
      return -1;
   }

   // Occasionally freezes a random free cell, at most twice per round.
   static boolean trySpawnFrozen(long[] cells) {
      if (skipNextFreeze) {
         skipNextFreeze = false;
         return false;
      }

      if (!Game.demoMode && Game.mode != 4 && Game.state != 3 && firstRun && maxFrozen != 0 && ringCells == 0L) {
         int frozenCount = countFrozen(cells);
         if (frozenCount >= maxFrozen) {
            return false;
         }

         if (Game.freezeChance > maxFreezeChance) {
            Game.freezeChance = maxFreezeChance;
         }

         Game.freezeChance -= 3 * frozenCount;
         if (nextRandom(100) <= Game.freezeChance) {
            int cell;
            for (cell = nextRandom(36); hasBits(1L << cell, blockedSlot, cells) || hasBits(1L << cell, frozenSlot, cells); cell = nextRandom(36)) {}

            if (firstRingSize == -1) {
               firstRingSize = canvasWidth;
            } else {
               if (secondRingSize != -1) {
                  return false;
               }

               secondRingSize = canvasWidth;
            }

            addBits(1L << cell, frozenSlot, cells);
            ringCells |= 1L << cell;
            return true;
         }

         return false;
      }

      return false;
   }

   private static int countFrozen(long[] cells) {
      return bitCount((int) cells[frozenSlot]) + bitCount((int) (cells[frozenSlot] >> 32));
   }

   private static void setVariant(long cellBits, int layer) {
      for (int variant = SLOT_8; variant < SLOT_13; variant++) {
         clearBits(cellBits, variant, boardState);
      }

      addBits(cellBits, layer, boardState);
   }

   static void setStyle(long cellBits, int layer) {
      if (cellBits == -1L) {
         return;
      }

      if (layer == -1) {
         layer = nextRandom(4) + SLOT_13;
      }

      clearBits(cellBits, SLOT_20, boardState);
      clearBits(cellBits, SLOT_13, boardState);
      clearBits(cellBits, SLOT_14, boardState);
      clearBits(cellBits, SLOT_15, boardState);
      clearBits(cellBits, SLOT_16, boardState);
      clearBits(cellBits, SLOT_17, boardState);
      addBits(cellBits, layer, boardState);
   }

   static void setStyleIn(long cellBits, int layer, long[] cells) {
      cells[SLOT_20] &= ~cellBits;
      cells[SLOT_13] &= ~cellBits;
      cells[SLOT_14] &= ~cellBits;
      cells[SLOT_15] &= ~cellBits;
      cells[SLOT_16] &= ~cellBits;
      cells[SLOT_17] &= ~cellBits;
      cells[layer] |= cellBits;
   }

   static boolean isColumnFrozen(long[] cells, int column) {
      int offset = blockSideOfColumn(column, cells);
      boolean frozenHere = readColumnBits(column, frozenSlot, cells) > 0L;
      boolean frozenAtTarget = !frozenHere && offset != 0 && readColumnBits(column + offset, frozenSlot, cells) > 0L;
      return frozenHere || frozenAtTarget;
   }

   static boolean isRowFrozen(long[] cells, int row) {
      int offset = blockSideOfRow(row, cells);
      boolean frozenHere = (cells[frozenSlot] & 63L << row * 6) > 0L;
      boolean frozenAtTarget = !frozenHere && offset != 0 && (cells[frozenSlot] & 63L << (row + offset) * 6) > 0L;
      return frozenHere || frozenAtTarget;
   }

   // Moves the popup up, down, left or right until it overlaps no other popup and stays on the board.
   private static boolean placePopup(int popup) {
      int attempt = 0;
      int x = popupLeft[popup];
      int y = popupTop[popup];
      int width = popupWidth[popup];
      int height = popupHeight[popup];
      int overlapping = 1;
      int right = boardX + 216;
      int bottom = boardY + 216;

      for (int pass = 0; overlapping != 0 && pass < 110; pass++) {
         overlapping = 0;

         for (int other = 0; other < popupLeft.length; other++) {
            if (popupAge[other] != -1 && other != popup) {
               int otherX = popupLeft[other];
               int otherY = popupTop[other] - popupAge[other];
               if ((otherX >= x && otherX <= x + width || x >= otherX && x <= otherX + popupWidth[other])
                     && (otherY >= y && otherY <= y + height || y >= otherY && y <= otherY + popupHeight[other])
                     || x < boardX || y < boardY || x + width > right || y + height > bottom) {
                  overlapping = 1;
                  attempt++;
                  x = popupLeft[popup];
                  y = popupTop[popup];
                  width = popupWidth[popup];
                  height = popupHeight[popup];
                  if (attempt == 1) {
                     y -= height + 6 + popupHeight[other];
                     break;
                  }

                  if (attempt == 2) {
                     y += height + 6 + popupHeight[other];
                     break;
                  }

                  if (attempt == 3) {
                     x -= width + 6 + popupWidth[other];
                     break;
                  }

                  if (attempt == 4) {
                     x += width + 6 + popupWidth[other];
                     break;
                  }

                  popupAge[popup] = -1;
                  return false;
               }
            }
         }
      }

      popupLeft[popup] = x;
      popupTop[popup] = y;
      popupWidth[popup] = width;
      popupHeight[popup] = height;
      return true;
   }

   private static void addPopup(int x, int y, int width, int height, int value) {
      for (int index = 0; index < popupLeft.length; index++) {
         if (popupAge[index] == -1) {
            popupLeft[index] = x;
            popupTop[index] = y;
            popupWidth[index] = width;
            popupHeight[index] = height;
            popupValue[index] = value;
            popupPlaced[index] = false;
            popupAge[index] = 0;
            return;
         }
      }
   }

    static void addGroupPopups() {
        if (animating) {
            for (int n = 0; n < popupLeft.length; n++) {
                popupLeft[n] = -1;
                popupPlaced[n] = false;
            }
        } else {
            if (groupCount > 0) {
                int anchorX = 0;
                int anchorY = 0;
                if (groupCount == 3) {
                    threeGroupsAtOnce = true;
                } else if (groupCount == 4) {
                    fourGroupsAtOnce = true;
                }
                for (int j = 0; j < groupCount; j++) {
                    int groupSize = bitCount64(groupMasks[j]);
                    int firstCell = lowestSetBit(groupMasks[j], 0);
                    int lastCell = highestSetBit(groupMasks[j]);
                    if (Game.groupBonus[j]) {
                        groupSize++;
                        Game.groupBonus[j] = false;
                    }
                    if ((boardState[blockedSlot] & groupMasks[j]) != 0) {
                        Game.lockedGroups++;
                        groupSize -= 3;
                        Game.lockedBreaks++;
                        Game.freezeChance = 0;
                    }
                    if ((boardState[specialSlot] & groupMasks[j]) != 0) {
                        Game.specialTiles += bitCount64(boardState[specialSlot] & groupMasks[j]);
                    }
                    actionTime += groupSize;
                    if (Game.mode == 4) {
                        endlessProgress += groupSize;
                    }
                    if (groupSize == 7) {
                        sevenGemGroup = true;
                    } else if (groupSize == 8) {
                        eightGemGroup = true;
                    }
                    boolean flag = false;
                    if (pairedRow != -1) {
                        if (flags2[j]) {
                            flag = true;
                        }
                    }
                    int dx = boardX + 18 + firstCell % 6 * 36;
                    int dy = boardY + 18 + firstCell / 6 * 36;
                    int sx = boardX + 18 + lastCell % 6 * 36;
                    int sy = boardY + 18 + lastCell / 6 * 36;
                    dx -= sx;
                    dy -= sy;
                    dx = Math.abs(dx / 2);
                    dy = Math.abs(dy / 2);
                    anchorX = dx + boardX + 18 + firstCell % 6 * 36;
                    anchorY = dy + boardY + 18 + firstCell / 6 * 36;
                    int digits = 2;
                    if (groupColors[j] >= 1000) {
                        digits = 4;
                    } else if (groupColors[j] >= 100) {
                        digits = 3;
                    }

                    addPopup(anchorX - bubbleWidth * digits / 2, anchorY, bubbleWidth * digits, bubbleHeight, groupColors[j]);
                    if (flag) {
                        Game.freezeChance = 0;
                        addPopup(anchorX - bubbleWidth * 3 / 2, anchorY, bubbleWidth * 3, bubbleHeight, 250);
                        addPopup(anchorX - transitionState / 2, anchorY, transitionState, hintHeight, -1000);
                    }
                    if (phase > 1) {
                        addPopup(anchorX - bubbleWidth * 2 / 2, anchorY, bubbleWidth * 2, bubbleHeight, phase * -1);
                        Game.freezeChance /= 1 << phase - 1;
                    }
                }
                if (groupCount > 1 && phase == 1) {
                    for (int j = 0; j < groupCount; j++) {
                        int firstCell = lowestSetBit(groupMasks[j], 0);
                        int lastCell = highestSetBit(groupMasks[j]);
                        int dx = boardX + firstCell % 6 * 36;
                        int dy = boardY + firstCell / 6 * 36;
                        int sx = boardX + lastCell % 6 * 36;
                        int sy = boardY + lastCell / 6 * 36;
                        dx -= sx;
                        dy -= sy;
                        dx = (dx / 2);
                        dy = (dy / 2);
                        groupMidX[j] = dx + boardX + firstCell % 6 * 36;
                        groupMidY[j] = dy + boardY + firstCell / 6 * 36;
                    }
                    // midpoint between the first and the last group
                    anchorX = groupMidX[0] + (groupMidX[groupCount - 1] - groupMidX[0]) / 2;
                    anchorY = groupMidY[0] + (groupMidY[groupCount - 1] - groupMidY[0]) / 2;
                    addPopup(anchorX - bubbleWidth * 3 / 2, anchorY, bubbleWidth * 3, bubbleHeight, 250);
                    addPopup(anchorX - transitionTime / 2, anchorY, transitionTime, hintHeight, -2000);
                }
            }
        }
    }

    static void clearPopups() {
        for (int n = 0; n < popupLeft.length; n++) {
            popupAge[n] = -1;
        }
    }

    static void resetBoard() {
        skipNextFreeze = true;
        animating = true;
        for (int i = 0; i < slotEnds.length; i++) {
            slotEnds[i] = 0;
        }

        fillRandom(slotEnds, -1, false);
        Game.setState(1, true);
        dragColumn = 0;
        newBoardFilled = false;
        filledRows = 0;
        boardState[blockedSlot] = 0;
        blockCell = -1;
        boardState[frozenSlot] = 0;
        boardState[specialSlot] = 0;
        Game.stage = 0;
    }

    static void fillRows() {
        if (Game.stage == 12) {
            if (filledRows < 6) {
                if (newBoardFrame % 6 == 0) {
                    for (int i = 6 * filledRows; i < 6 * (filledRows + 1); i++) {
                        int rowBase = i / 6;
                        int col = i % 6;
                        int row = rowBase + newBoardFrame % 6;
                        int owner = findOwner(1L << row * 6 + col, slotEnds);
                        // odd columns shift up, even columns shift down, wrapping around
                        if (col % 2 == 1) {
                            if (--row < 0) {
                                row = 5;
                            }
                        } else if (++row > 5) {
                            row = 0;
                        }
                        int newIndex = row * 6 + col;
                        assignBits(boardState, owner, 1L << newIndex);
                        shardColors[newIndex] = owner;
                        clearFlashColors[newIndex] = owner;
                    }
                    filledRows++;
                }
            } else {
                newBoardFilled = true;
            }
        }
    }

    static void addCellEffects(int count, int kind) {
        int fitCount = 0;
        boolean atEnd = false;
        int position = 0;
        int total = 0;
        int group = 1;
        short stride = cellBuffer[0];
        for (int n = 0; n < count; n++) {
            total += effectSizes[n];
        }
        // walk the chain of blocks to the end of the used part
        while (!atEnd && stride > 0 && position + stride * 8 < cellBuffer.length) {
            int next = position + (stride * 8 + 1);
            if ((stride = cellBuffer[next]) > 0 && group <= pendingCount) {
                position = next;
                atEnd = false;
            } else {
                if (group <= pendingCount) {
                    position = next;
                }
                atEnd = true;
            }
            group++;
        }
        if (position == -1) {
            position = 0;
        }
        if (cellBuffer.length - position > total * 8 + count) {
            pendingCount += count;
            writeCellEffects(position, count, kind);
        } else {
            int needed = 0;
            for (int n = 0; n < count; n++) {
                if (cellBuffer.length - position > (needed += effectSizes[n] * 8 + n + 1)) {
                    fitCount = n + 1;
                } else {
                    break;
                }
            }
            if (fitCount > 0) {
                pendingCount += fitCount;
                writeCellEffects(position, fitCount, kind);
            }
        }
    }

    private static void writeCellEffects(int position, int count, int kind) {
        int y = 0;
        int x = 0;
        int start = position;
        for (int n = 0; n < count; n++) {
            if (kind == 1) {
                int row = effectCells[n] / 6;
                int column = effectCells[n] % 6;
                x = boardX + column * 36;
                y = boardY + row * 36;
                if (effectCells[n] != blockCell) {
                    x += 9;
                    y += 18;
                } else {
                    x += 31;
                    y += 54;
                }
            } else if (kind == 3) {
                y = effectCells[n] % 1000;
                x = (effectCells[n] - y) / 1000;
            } else {
                x = 36 + 187 * (gemsCollected * 100 / gemGoal) / 100;
                y = 274 + nextRandom(8) - 8;
            }
            // block header: number of entries, then eight runs of that many shorts
            cellBuffer[start] = (short) effectSizes[n];
            int i;
            for (i = start + 1; i < start + effectSizes[n] * 8 + n + 1; i++) {
                if (i < start + 1 * effectSizes[n] + 1) {
                    if (kind == 1) {
                        cellBuffer[i] = (short) nextRandom(8);
                    } else if (kind == 3) {
                        cellBuffer[i] = 0;
                    } else {
                        cellBuffer[i] = 0;
                    }
                } else if (i < start + 2 * effectSizes[n] + 1) {
                    cellBuffer[i] = (short) x;
                } else if (i < start + 3 * effectSizes[n] + 1) {
                    cellBuffer[i] = (short) y;
                } else if (i < start + 4 * effectSizes[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = 3;
                    }
                } else if (i < start + 5 * effectSizes[n] + 1) {
                    if (kind == 1) {
                        cellBuffer[i] = 1;
                    } else {
                        cellBuffer[i] = 0;
                    }
                } else if (i < start + 6 * effectSizes[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = (short) x;
                    } else if (kind == 1) {
                        cellBuffer[i] = (short) (10 + nextRandom(10));
                    }
                } else if (i < start + 7 * effectSizes[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = (short) y;
                    } else if (kind == 1) {
                        cellBuffer[i] = (short) (-2 * (2 + nextRandom(2)));
                    }
                } else if (i < start + 8 * effectSizes[n] + 1) {
                    cellBuffer[i] = (short) kind;
                }
            }
            start = i - n;
        }
    }

    private static void updateCellEffects() {
        if (cellBuffer[0] > 0) {
            int start = 0;
            int group = 1;
            short len = cellBuffer[0];
            int pulseIndex = 0;
            // field k of an entry lies (k - 1) runs of len shorts after the entry's first slot
            for (int i = 1; i <= start + len + 1; i++) {
                if (i == start + len + 1) {
                    group++;
                    if ((start = i + len * 8 - len) + 1 >= cellBuffer.length && group > pendingCount) {
                        return;
                    }
                    if ((len = cellBuffer[start]) <= 0 || group > pendingCount) {
                        return;
                    }
                    i = start;
                } else if (cellBuffer[i] != -1) {
                    short x = cellBuffer[i + 2 * len - len];
                    short y = cellBuffer[i + 3 * len - len];
                    short hits = cellBuffer[i + 6 * len - len];
                    short delta = cellBuffer[i + 7 * len - len];
                    short accel = cellBuffer[i + 5 * len - len];
                    short type = cellBuffer[i + 8 * len - len];
                    short animCount = cellBuffer[i + 1 * len - len];
                    if (type == 1) {
                        if (animCount == 0) {
                            int stepX;
                            if (delta > 0) {
                                int limit;
                                if ((limit = Math.min(delta + accel, 25)) != 0) {
                                    int distanceX = Math.abs(100 * (10 - x));
                                    if (x < 10) {
                                        distanceX = -distanceX;
                                    }
                                    stepX = distanceX / (100 * (y - 280) / limit);
                                } else {
                                    stepX = 0;
                                }
                            } else {
                                stepX = cellBuffer[i + 6 * len - len] -= accel;
                            }
                            int dy;
                            if (stepX > 0) {
                                dy = cellBuffer[i + 7 * len - len] -= accel;
                            } else {
                                dy = Math.min(delta + accel, 25);
                                cellBuffer[i + 7 * len - len] = (short) dy;
                            }
                            cellBuffer[i + 3 * len - len] += dy;
                            cellBuffer[i + 5 * len - len] = (short) Math.min(accel + 1, 10);
                            cellBuffer[i + 2 * len - len] += stepX;
                            if (cellBuffer[i + 3 * len - len] >= 280 || cellBuffer[i + 2 * len - len] >= canvasWidth * 2
                                    || cellBuffer[i + 2 * len - len] < -canvasWidth) {
                                gemsCollected++;
                                if (gemsCollected >= gemGoal && Game.mode != 4) {
                                    Game.roundOver = !Game.demoMode;
                                    gemsCollected = gemGoal;
                                }
                                cellBuffer[i + 1 * len - len] = -1;
                            }
                        } else {
                            cellBuffer[i + 3 * len - len] += 2;
                            cellBuffer[i]--;
                        }
                    } else if (type == 3) {
                        short step = ++cellBuffer[i + 1 * len - len];
                        int px = hits + fixedToInt(fixedMul(pulseOffsets[pulseIndex], 1024 * (step * 8 + 18)));
                        int py = delta + fixedToInt(fixedMul(pulseOffsets[pulseIndex + 1], 1024 * (step * 8 + 18)));
                        cellBuffer[i + 2 * len - len] = (short) px;
                        cellBuffer[i + 3 * len - len] = (short) py;
                        if (step >= 12) {
                            cellBuffer[i + 1 * len - len] = -1;
                        }
                        pulseIndex += 2;
                    }
                }
            }
        }
    }

    private static void pruneCellEffects(boolean forced) {
        int start = 0;
        int finishedCount = 0;
        short len;
        if ((len = cellBuffer[0]) > 0) {
            for (int i = 1; i <= start + len + 1; i++) {
                if (cellBuffer[i + 1 * len - len] != -1) {
                    return;
                }
                if (forced || cellBuffer[i + 1 * len - len] == -1) {
                    finishedCount++;
                }
                if (finishedCount == len) {
                    // first block is finished: drop it and move the rest to the front
                    int next = start + len + 1 + len * 8 - len;
                    if (pendingCount != 1 && next < cellBuffer.length) {
                        if (cellBuffer[next] <= 0) {
                            cellBuffer[0] = -1;
                            pendingCount = 0;
                            return;
                        }
                        for (int k = next; k < cellBuffer.length; k++) {
                            cellBuffer[k - next] = cellBuffer[k];
                            cellBuffer[k] = -1;
                        }
                        pendingCount--;
                        return;
                    }
                    cellBuffer[0] = -1;
                    pendingCount = 0;
                    return;
                }
            }
        }
    }

    static void setCursor(int row, int column) {
        activeRow = row;
        activeColumn = column;
        if (blockSideOfColumn(activeColumn, boardState) != 0) {
            activeColumn = blockCell % 6;
        }
        if (blockSideOfRow(activeRow, boardState) != 0) {
            activeRow = blockCell / 6;
        }
    }

    static void initTiles() {
        for (int n = 0; n < 16; n++) {
            galleryMarkers[n] = -1;
        }
        for (int n = 0; n < "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length(); n++) {
            unlocked[n] = false;
            galleryOrder[n] = n;
        }
        for (int i = 0; i < 20; i++) {
            creatureGazes[i] = (short) nextRandom(5);
            creatureDrops[i] = 1;
        }
        unbindSoftKeys();
    }

    static boolean tickPhase() {
        boolean gameRuns = true;
        screenTicks++;
        if ((menuFlags & 1) != 0) {
            gameRuns = false;
        }
        switch (layoutMode) {
            case 4:
            case 9:
                frameIndex++;
                break;
            case 8:
            case 10:
                break;
            case 11: {
                int interval = getFontHeight(5);
                if (creditsScroll < 0) {
                    creditsScroll++;
                    frameIndex++;
                } else if (firstVisibleLine < lineCount - visibleLines) {
                    creditsScroll++;
                    if (creditsScroll >= interval) {
                        creditsScroll -= interval;
                        scroll(1);
                    }
                    frameIndex++;
                } else if (creditsScroll < textBoxHeight) {
                    creditsScroll++;
                    frameIndex++;
                } else {
                    setScreen(4);
                    boardVisible = false;
                    setMenuState(0);
                    frameIndex++;
                }
                break;
            }
            default:
                return gameRuns;
        }
        gameRuns = false;
        return gameRuns;
    }

    static boolean handleKeys() {
        int keys = Game.pressed;
        if ((Game.pressed & Game.KEY_SOFT_RIGHT) != 0 && isKeyBound(1, 1)) {
            if(layoutMode == 8 || layoutMode == 10 || layoutMode == 11 || layoutMode == 12) {
                setScreen(4);
            } else if ((menuFlags & 1) != 0 && menuScreen == 2) {
                setScreen(1);
            } else if(layoutMode != 4 && layoutMode !=9) {
                setScreen(0);
            } else {
                frameIndex = 0;
                for(int i = 0; i < 20; i++) {
                    creatureDrops[i] = 1;
                }

                setScreen(0);
            }

            setStage(67);
            boardVisible = false;
            setMenuState(0);
            return false;
        } else {
            if ((menuInputFlags & 1) != 0) {
                if ((keys & Game.KEY_FIRE) != 0) {
                    if (patternTarget < 0) {
                        patternTarget = menuCursor;
                    } else {
                        patternTarget = -1;
                    }

                    selectMenuItem();
                    return false;
                }

                if ((keys & Game.KEY_DOWN) != 0) {
                    menuCursor = (menuCursor + 1) % menuItemCount;
                    if (menuScreen == 1) {
                        menuTextWidth = layoutText(menuLabels[menuCursor + menuItemCount], 0, menuLabels[menuCursor + menuItemCount].length(), 145, 70, 5, true);
                    }

                    return false;
                }

                if ((keys & Game.KEY_UP) != 0) {
                    menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
                    if (menuScreen == 1) {
                        menuTextWidth = layoutText(menuLabels[menuCursor + menuItemCount], 0, menuLabels[menuCursor + menuItemCount].length(), 145, 70, 5, true);
                    }

                    return false;
                }

                if ((keys & (Game.KEY_LEFT | Game.KEY_RIGHT)) != 0) {
                    // With a single language the language option is hidden
                    boolean singleLanguage = "\u0000".length() <= 1? true : false;
                    int item = menuCursor;
                    if (singleLanguage) {
                        if (menuCursor >= 1) {
                            ++item;
                        }
                    }

                    if (menuScreen == 3) {
                        if (item == 0) {
                            setSoundEnabled(!isSoundEnabled());
                            menuMusicPlaying = isSoundEnabled();
                            if (menuMusicPlaying == false) {
                                controlSound(0, 1);
                            } else {
                                soundCommand(0, 0, 1);
                            }
                        } else if (!singleLanguage && item == 1) {
                            if ((keys & Game.KEY_LEFT) != 0) {
                                Game.language = (5 + Game.language - 1) % 5;
                            } else {
                                Game.language = (Game.language + 1) % 5;
                            }

                            Game.applyLanguage();
                            setScreen(3);
                            menuCursor = 1;
                        } else if (item == 2) {
                            Game.vibrationMode = Game.vibrationMode == 1 ? 0 : 1;
                        } else if (item == 3) {
                            Game.showHints = !Game.showHints;
                        }
                    }

                    return false;
                }

                if ((keys & Game.KEY_SOFT_LEFT) != 0) {
                    return true;
                }

                return false;
            } else if (layoutMode == 5) {
                if ((keys & Game.KEY_SOFT_RIGHT) != 0) {
                    setSoundEnabled(false);
                    unbindSoftKeys();
                    setScreen(0);
                    setMenuState(0);
                    return false;
                }

                if ((keys & Game.KEY_SOFT_LEFT) != 0) {
                    setSoundEnabled(true);
                    unbindSoftKeys();
                    setScreen(0);
                    setMenuState(0);
                    return false;
                }
            } else if (layoutMode == 4) {
                rightArrowPressed = false;
                leftArrowPressed = false;
                if ((keys & Game.KEY_FIRE) != 0) {
                    return false;
                }

                if ((keys & Game.KEY_RIGHT) != 0) {
                    ++galleryPosition;
                    if (galleryPosition == "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length()) {
                        galleryPosition = 0;
                    }

                    rightArrowPressed = true;
                    galleryTextWidth = wrapTextEntry("\u0069\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a".charAt(galleryOrder[galleryPosition]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
                    return false;
                }

                if ((keys & Game.KEY_LEFT) != 0) {
                    --galleryPosition;
                    if (galleryPosition == -1) {
                        galleryPosition = "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - 1;
                    }

                    leftArrowPressed = true;
                    galleryTextWidth = wrapTextEntry("\u0069\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a".charAt(galleryOrder[galleryPosition]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
                    return false;
                }
            } else if (layoutMode == 8) {
                if ((keys & Game.KEY_UP) != 0) {
                    scroll(-1);
                    return false;
                }

                if ((keys & Game.KEY_DOWN) != 0) {
                    scroll(1);
                    return false;
                }
            } else if (layoutMode == 13) {
                if ((keys & Game.KEY_DOWN) != 0) {
                    nameCharCode = (nameCharCode - 1 + 59) % 59;
                } else if ((keys & Game.KEY_UP) != 0) {
                    nameCharCode = (nameCharCode + 1) % 59;
                } else if ((keys & Game.KEY_LEFT) != 0) {
                    nameCursor = (nameCursor - 1 + 3) % 3;
                    nameCharCode = Game.playerName[nameCursor] - 32;
                } else if ((keys & Game.KEY_RIGHT) != 0) {
                    nameCursor = (nameCursor + 1) % 3;
                    nameCharCode = Game.playerName[nameCursor] - 32;
                } else if ((keys & Game.KEY_FIRE) != 0) {
                    nameCursor = (nameCursor + 1) % 3;
                    nameCharCode = Game.playerName[nameCursor] - 32;
                } else if ((keys & Game.KEY_SOFT_LEFT) != 0) {
                    unbindSoftKeys();
                    Game.storeHighScore();
                    Game.saveScores();
                    beginGame(1);
                    setMenuState(9);
                    bindSoftKey(1);
                    return false;
                }

                Game.playerName[nameCursor] = (char)(32 + nameCharCode);
            }

            return true;
        }
    }

    private static boolean isKeyRepeating(int mask, int period) {
        return Game.tick % period == period - 1 && (Game.held & mask) != 0;
    }

    static void setMenuState(int newLayoutMode) {
        screenTicks = 0;
        layoutMode = newLayoutMode;
        Game.overlayActive = true;
        if (layoutMode == 5) {
            wrapTextEntry(28, screenWidth - 4, screenCenterY, 4, false);
            unbindSoftKeys();
            bindSoftKey(8);
            bindSoftKey(9);
        } else if (layoutMode == 8) {
            wrapTextEntry(145, screenWidth - 4, screenHeight - 6 - getFontHeight(4) - softKeyBarHeight(), 5, true);
            scrollBarColor = 15921664;
        } else if (layoutMode == 10) {
            wrapTextEntry(83, screenWidth - 4, screenHeight - softKeyBarHeight() - 8 - getFontHeight(4) - 123, 5, false);
        } else if (layoutMode == 11) {
            int height = screenHeight - softKeyBarHeight() - 6 - 61;
            wrapTextEntry(143, screenWidth - 4, height, 5, false);
            creditsScroll = -height;
        } else{
            
            if (layoutMode == 13) {
                setStage(193);
                nameCharCode = 33;
                
                for(int i = 0; i < 3; i++) {
                    Game.playerName[i] = 'A';
                }
                
                unbindSoftKeys();
                bindSoftKey(11);
            } else if (layoutMode == 4) {
                setStage(97);
                buildOrder();
                galleryTextWidth = wrapTextEntry("\u0069\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u007a".charAt(galleryOrder[galleryPosition]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
            } else if (layoutMode == 9) {
                setStage(193);
                bindSoftKey(1);
            } else {
                Game.overlayActive = false;
            }
        }
    }

    private static boolean isOverlayScreen() {
        boolean overlay = (menuFlags & 1) != 0;
        if (layoutMode == 11 || layoutMode == 4 || layoutMode == 9 || layoutMode == 8 || layoutMode == 10) {
            overlay = true;
        }
        return overlay;
    }

    // Draws the cursor frame on the board and the arrows pointing at the target cell
    private static void drawSelection(Graphics graphics) {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.state != 3 && Game.state != 10) {
            long cell = cellBit(cursorCol, cursorRow);
            boolean selected = hasBits(cell, blockedSlot, boardState);
            int halfFrame = (selected ? imageWidth(102) << 1 : imageWidth(134)) >> 1;
            int fromX = selected ? blockCell % 6 * 36 + 36 : cursorCol * 36 + 18;
            int fromY = selected ? blockCell / 6 * 36 + 36 : cursorRow * 36 + 18;
            int toX = selected ? targetCol * 36 + 36 : targetCol * 36 + 18;
            int toY = selected ? targetRow * 36 + 36 : targetRow * 36 + 18;
            int x = boardX + fromX;
            int y = boardY + fromY;
            int targetX = boardX + toX;
            int targetY = boardY + toY;
            if (selected) {
                drawImage(graphics, 102, x, y, 40);
                drawImage(graphics, 103, x, y, 36);
                drawImage(graphics, 101, x, y, 24);
                drawImage(graphics, 104, x, y, 20);
            } else {
                drawImage(graphics, 134, x, y, 3);
            }
            if (cursorRow <= targetRow && cursorRow >= targetRow) {
                if (cursorCol < targetCol || cursorCol > targetCol) {
                    drawImage(graphics, 99, x + halfFrame, targetY, 6);
                    drawImage(graphics, 98, x - halfFrame + 1 - 1, targetY, 10);
                }
            } else {
                drawImage(graphics, 135, targetX, y - halfFrame, 33);
                drawImage(graphics, 136, targetX, y + halfFrame, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        if ((menuFlags & 1) != 0) {
            paintMenu(graphics);
            return;
        }
        if (layoutMode == 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawWrappedText(graphics, 2, screenCenterY, 2);
            return;
        }
        if (layoutMode != 9 && layoutMode != 13) {
            if (layoutMode == 4) {
                drawGallery(graphics);
                return;
            }
            if (layoutMode == 3) {
                if (Game.state != 12 && Game.state != 11) {
                    drawSelection(graphics);
                    return;
                }
            } else {
                if (layoutMode == 8) {
                    paintInstructions(graphics);
                    return;
                }
                if (layoutMode == 10) {
                    paintAbout(graphics);
                    return;
                }
                if (layoutMode == 11) {
                    paintCredits(graphics);
                }
            }
            return;
        }
        paintScores(graphics);
    }

    private static void drawPanel(Graphics graphics, int x, int y) {
        drawImage(graphics, 82, x, y, 3);
    }

    // Lists unlocked entries first, then the locked ones
    private static void buildOrder() {
        int count = 0;
        for (int i = 0; i < "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length(); i++) {
            if (unlocked[i]) {
                galleryOrder[count++] = i;
            }
        }
        for (int i = 0; i < "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length(); i++) {
            if (!unlocked[i]) {
                galleryOrder[count++] = i;
            }
        }
    }

    private static void drawGallery(Graphics graphics) {
        int item = galleryOrder[galleryPosition];
        int panelWidth = imageWidth(82);
        int panelHeight = imageHeight(82);
        drawBackground(graphics);
        if (unlocked[item]) {
            drawPanel(graphics, centerX, 85);
            for (int p = 0; p < 16; p += 4) {
                if (galleryMarkers[p + 2] < 0) {
                    galleryMarkers[p + 2] = 10 * (nextRandom(2) + 1);
                    galleryMarkers[p + 0] = nextRandom(panelWidth) - (panelWidth >> 1);
                    galleryMarkers[p + 1] = nextRandom(panelHeight);
                    galleryMarkers[p + 3] = 0;
                } else {
                    galleryMarkers[p + 3] = galleryMarkers[p + 2] / 3;
                    drawMarker(graphics, centerX + galleryMarkers[p + 0], 40 + galleryMarkers[p + 1], galleryMarkers[p + 3]);
                    galleryMarkers[p + 2]--;
                }
            }
        } else {
            drawImage(graphics, 108, centerX, 40, 17);
        }
        drawCreatures(graphics, 1, 9);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int arrowY = 40 + imageHeight(108) / 2 - imageHeight(156) / 2;
        if (rightArrowPressed) {
            drawImage(graphics, 157, centerX + screenWidth / 4, arrowY, 20);
        } else {
            drawImage(graphics, 79, centerX + screenWidth / 4, arrowY, 20);
        }
        if (leftArrowPressed) {
            drawImage(graphics, 156, centerX - screenWidth / 4, arrowY, 24);
        } else {
            drawImage(graphics, 78, centerX - screenWidth / 4, arrowY, 24);
        }
        drawImage(graphics, 150, 0, 0, 20);
        drawImage(graphics, 151, screenWidth, 0, 24);
        int textY = screenHeight / 16;
        drawText(graphics, "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".charAt(item), centerX, textY, 4, 2);
        textY += 115;
        drawWrappedText(graphics, centerX - (galleryTextWidth >> 1), textY, 2);
        int solved = Game.countUnlocked();
        int solvedLabelWidth = measureString(texts[84], 5);
        int solvedDigitsWidth;
        if (solved > 9) {
            solvedDigitsWidth = charWidth((char) (48 + solved / 10), 5) + charWidth((char) (48 + solved % 10), 5);
        } else {
            solvedDigitsWidth = charWidth((char) (48 + solved), 5);
        }
        int solvedLabelX = centerX - (solvedLabelWidth + solvedDigitsWidth >> 1);
        int solvedNumberX = solvedLabelX + solvedLabelWidth + charWidth(' ', 5);
        int solvedY = textY + screenHeight / 5;
        drawText(graphics, 84, solvedLabelX, solvedY, 5, 1);
        drawInt(graphics, solved, solvedNumberX, solvedY, 5);
        int remainingLabelWidth = measureString(texts[85], 5);
        int remainingDigitsWidth;
        if ("\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - solved > 9) {
            remainingDigitsWidth = charWidth((char) (48 + ("\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - solved) / 10), 5)
                    + charWidth((char) (48 + ("\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - solved) % 10), 5);
        } else {
            remainingDigitsWidth = charWidth((char) (48 + ("\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - solved)), 5);
        }
        int remainingLabelX = centerX - (remainingLabelWidth + remainingDigitsWidth >> 1);
        int remainingNumberX = remainingLabelX + remainingLabelWidth + charWidth(' ', 5);
        int remainingY = solvedY + getFontHeight(5);
        drawText(graphics, 85, remainingLabelX, remainingY, 5, 1);
        drawInt(graphics, "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".length() - solved, remainingNumberX, remainingY, 5);
    }

    private static void drawBackground(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += imageHeight(95)) {
            drawImage(graphics, 95, 0, y, 20);
        }
    }

    private static void drawStageInfo(Graphics graphics) {
        if (Game.unlockedItem < 0) {
            return;
        }
        drawDialog(graphics, false);
        drawText(graphics, 22, centerX, 65, 5, 2);
        drawPanel(graphics, centerX, 140);
        drawText(graphics, 23, centerX, 70 + getFontHeight(5), 5, 2);
        drawText(graphics, "\u0057\u0058\u0059\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u0064\u0065\u0066\u0067\u0068".charAt(Game.unlockedItem), centerX, 180, 5, 2);
    }

    // The dialog's frame reaches over the status bar: redraw the bars around it in this frame
    private static void prepareDialog() {
        needsRedraw = true;
    }

    private static void drawDialog(Graphics graphics, boolean withTitle) {
        prepareDialog();
        graphics.setClip(30, 60, 173, 167);
        drawBackground(graphics);
        graphics.setClip(0, 0, screenWidth, 212);
        drawSpriteList(graphics, "\u008b\u001b\u0039\u008b\u001b\u00e3");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteList(graphics, "\u0091\u001b\u0039\u0091\u00cb\u0039");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (withTitle) {
            drawText(graphics, 136, centerX, 65, 5, 2);
            drawWrappedText(graphics, 60, 90, 2);
        }
    }

    // Shutter animation over the board between levels, driven by Game.transitionState
    private static void drawBoardTransition(Graphics graphics) {
        int midY = boardY + halfBoardSize;
        int halfLine = getFontHeight(4) >> 1;
        boolean closed = false;
        int messageY = boardY + halfBoardSize - halfLine;
        if (Game.transitionState == 0) {
            return;
        }
        if (Game.transitionState == 1) {
            int shutter = transitionFrame * 10;
            graphics.setColor(254);
            if (244 - shutter > 27 + shutter) {
                graphics.fillRect(11, 27, 218, shutter);
                graphics.fillRect(11, 244 - shutter, 218, shutter);
                graphics.setClip(boardX, boardY, boardSize, boardSize);
                drawImage(graphics, 127, centerX, 244 - shutter, 24);
                drawImage(graphics, 127, centerX, 244 - shutter, 20);
                drawImage(graphics, 128, centerX, 27 + shutter, 40);
                drawImage(graphics, 128, centerX, 27 + shutter, 36);
            } else {
                graphics.fillRect(11, 27, 218, 218);
                drawImage(graphics, 127, centerX, midY, 24);
                drawImage(graphics, 127, centerX, midY, 20);
                drawImage(graphics, 128, centerX, midY, 40);
                drawImage(graphics, 128, centerX, midY, 36);
                closed = true;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.skipSummary) {
                drawLabelBar(graphics, 11, messageY);
            }
            if (!Game.skipSummary && transitionFrame >= 30) {
                Game.transitionState = 3;
                transitionFrame = 0;
            } else if (Game.skipSummary && closed) {
                Game.transitionState = 4;
                transitionFrame = 0;
            }
        } else if (Game.transitionState == 3) {
            graphics.setColor(254);
            graphics.fillRect(11, 27, 218, 218);
            drawImage(graphics, 127, centerX, midY, 24);
            drawImage(graphics, 127, centerX, midY, 20);
            drawImage(graphics, 128, centerX, midY, 40);
            drawImage(graphics, 128, centerX, midY, 36);
            drawLabelBar(graphics, 17, messageY - halfLine);
            graphics.setColor(16776960);
            drawInt(graphics, summaryPoints, centerX - (measureInt(summaryPoints, 4) >> 1), messageY + halfLine, 4);
            if (gemsCollected == -1 && transitionFrame == Game.SUMMARY_FRAMES) {
                transitionFrame = 0;
                Game.transitionState = 4;
            }
        } else if (Game.transitionState == 4) {
            graphics.setColor(254);
            graphics.fillRect(11, 27, 218, 218);
            drawImage(graphics, 127, centerX, midY, 24);
            drawImage(graphics, 127, centerX, midY, 20);
            drawImage(graphics, 128, centerX, midY, 40);
            drawImage(graphics, 128, centerX, midY, 36);
            drawLabelBar(graphics, 18, messageY);
            if (transitionFrame == 10) {
                transitionFrame = 0;
                Game.transitionState = 5;
            }
        } else if (Game.transitionState == 8) {
            drawLabelBar(graphics, 13, messageY);
        } else if (Game.transitionState == 7) {
            if (lives > 0) {
                int countY = 120 + getFontHeight(4) * 2 / 2;
                drawLabelBar(graphics, -1, 0);
                int textX = centerX;
                drawText(graphics, 14, textX, 120, 4, 2);
                drawText(graphics, 15, textX, countY, 4, 2);
                int countX = textX + (measureString(texts[15], 4) >> 1) + charWidth(' ', 4);
                drawInt(graphics, lives - 1, countX, countY, 4);
            } else {
                needsRedraw = true;
                drawLabelBar(graphics, 16, messageY);
                if (!textScrolling) {
                    textScrolling = true;
                }
            }
        } else if (Game.transitionState == 5) {
            int shutter = transitionFrame * 10;
            graphics.setColor(254);
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            graphics.fillRect(11, 27, 218, 110 - shutter);
            graphics.fillRect(11, midY + shutter, 218, 110);
            drawImage(graphics, 127, centerX, midY + shutter, 24);
            drawImage(graphics, 127, centerX, midY + shutter, 20);
            drawImage(graphics, 128, centerX, midY - shutter, 40);
            drawImage(graphics, 128, centerX, midY - shutter, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (transitionFrame == 28) {
                transitionFrame = 0;
                Game.setState(4);
                setMenuState(1);
            }
        } else if (Game.transitionState == 10) {
            drawLabelBar(graphics, 12, messageY);
        }
        transitionFrame++;
    }

    private static void drawCreatures(Graphics g, int startIndex, int endIndex) {
        boolean sectionFlash = (menuFlags & 1) != 0 && menuScreen == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (nextRandom(20) == 0) {
            blinkingCreature = startIndex + nextRandom(endIndex - startIndex) - 1;
            creatureGazes[blinkingCreature] = (short) nextRandom(5);
        } else {
            blinkingCreature = -1;
        }
        // Creatures are drawn from the last one back to the first
        for (int idx = endIndex - 1; idx >= startIndex - 1; idx--) {
            short bodyX = (short) "\u0004\u0110\u001e\u0110\u0038\u0110\u0052\u0110\u006c\u0110\u0086\u0110\u00a0\u0110\u00ba\u0110\u00d4\u0110\u0002\u0032\u0002\u005a\u0002\u0082\u0002\u00aa\u0002\u00d2\u00d6\u0032\u00d6\u005a\u00d6\u0082\u00d6\u00aa\u00d6\u00d2\u00d6\u00fa"
                    .charAt(idx * 2);
            int bodyY = Math.min((short) "\u0004\u0110\u001e\u0110\u0038\u0110\u0052\u0110\u006c\u0110\u0086\u0110\u00a0\u0110\u00ba\u0110\u00d4\u0110\u0002\u0032\u0002\u005a\u0002\u0082\u0002\u00aa\u0002\u00d2\u00d6\u0032\u00d6\u005a\u00d6\u0082\u00d6\u00aa\u00d6\u00d2\u00d6\u00fa"
                    .charAt(idx * 2 + 1),
                    (short) "\u0000\uffe2\u0002\uffe2\u0004\uffe2\u0006\uffe2\u0008\uffe2\n\uffe2\u000c\uffe2\u000e\uffe2\u0010\uffe2\u0012\uffe2\u0014\uffe2\u0016\uffe2\u0018\uffe2\u001a\uffe2\u001c\uffe2\u001e\uffe2\u0020\uffe2\"\uffe2\u0024\uffe2\u0026\uffe2"
                    .charAt(idx * 2 + 1) + creatureDrops[idx]);
            if ((short) "\u0000\uffe2\u0002\uffe2\u0004\uffe2\u0006\uffe2\u0008\uffe2\n\uffe2\u000c\uffe2\u000e\uffe2\u0010\uffe2\u0012\uffe2\u0014\uffe2\u0016\uffe2\u0018\uffe2\u001a\uffe2\u001c\uffe2\u001e\uffe2\u0020\uffe2\"\uffe2\u0024\uffe2\u0026\uffe2"
                    .charAt(idx * 2) < frameIndex && bodyY
                    < (short) "\u0004\u0110\u001e\u0110\u0038\u0110\u0052\u0110\u006c\u0110\u0086\u0110\u00a0\u0110\u00ba\u0110\u00d4\u0110\u0002\u0032\u0002\u005a\u0002\u0082\u0002\u00aa\u0002\u00d2\u00d6\u0032\u00d6\u005a\u00d6\u0082\u00d6\u00aa\u00d6\u00d2\u00d6\u00fa"
                    .charAt(idx * 2 + 1)) {
                creatureDrops[idx] += Math.min(creatureDrops[idx] + 1, 20);
            }
            g.setClip(bodyX, bodyY,
                    imageWidth("\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003"
                    .charAt(idx)),
                    imageHeight("\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003"
                    .charAt(idx)));
            drawImage(g,
                    (int) "\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003\u0000\u0001\u0002\u0003"
                    .charAt(idx), (int) bodyX, bodyY, 20);
            if (idx != blinkingCreature) {
                short eyeShape = (short) "\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003"
                        .charAt(idx * 2);
                short eyeFrameY = (short) "\u0000\u0000\u0000\u0008\u0000\u0010\u0000\u0000".charAt(eyeShape * 2 + 1);
                short eyeWidth = (short) "\u000e\u0008\u0012\u0008\u0016\u0008\u0004\u0004".charAt(eyeShape * 2);
                short eyeHeight = (short) "\u000e\u0008\u0012\u0008\u0016\u0008\u0004\u0004".charAt(eyeShape * 2 + 1);
                int eyeX = bodyX
                        + (short) "\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006"
                        .charAt(idx * 2);
                int eyeY = bodyY
                        + (short) "\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006"
                        .charAt(idx * 2 + 1);
                g.setClip(eyeX, eyeY, eyeWidth, eyeHeight);
                drawImage(g, sectionFlash ? 7 : 131, eyeX, eyeY - eyeFrameY, 20);
                short pupilShape = (short) "\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003"
                        .charAt(idx * 2 + 1);
                short pupilFrameY = (short) "\u0000\u0000\u0000\u0008\u0000\u0010\u0000\u0000".charAt(pupilShape * 2 + 1);
                short pupilWidth = (short) "\u000e\u0008\u0012\u0008\u0016\u0008\u0004\u0004".charAt(pupilShape * 2);
                short pupilHeight = (short) "\u000e\u0008\u0012\u0008\u0016\u0008\u0004\u0004".charAt(pupilShape * 2 + 1);
                int gazeIndex = eyeShape
                        * ("\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003"
                        .length() / animSpeed) + creatureGazes[idx] * 2;
                int leftPupilX = eyeX
                        + (short) "\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003"
                        .charAt(gazeIndex);
                int leftPupilY = eyeY
                        + (short) "\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003\u0003\u0002\u0002\u0002\u0004\u0002\u0003\u0001\u0003\u0003"
                        .charAt(gazeIndex + 1);
                g.setClip(leftPupilX, leftPupilY, pupilWidth, pupilHeight);
                drawImage(g, 17, leftPupilX, leftPupilY - pupilFrameY, 20);
                int rightPupilX = eyeX
                        + (short) "\u0007\u0002\u0006\u0002\u0008\u0002\u0007\u0001\u0007\u0003\u000b\u0002\n\u0002\u000c\u0002\u000b\u0001\u000b\u0003\u000f\u0002\u000e\u0002\u0010\u0002\u000f\u0001\u000f\u0003"
                        .charAt(gazeIndex);
                int rightPupilY = eyeY
                        + (short) "\u0007\u0002\u0006\u0002\u0008\u0002\u0007\u0001\u0007\u0003\u000b\u0002\n\u0002\u000c\u0002\u000b\u0001\u000b\u0003\u000f\u0002\u000e\u0002\u0010\u0002\u000f\u0001\u000f\u0003"
                        .charAt(gazeIndex + 1);
                g.setClip(rightPupilX, rightPupilY, pupilWidth, pupilHeight);
                drawImage(g, 17, rightPupilX, rightPupilY - pupilFrameY, 20);
            } else {
                "\u0000\u0000\u0000\u0008\u0000\u0010\u0000\u0000"
                        .charAt((short) "\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003\u0002\u0003\u0000\u0003\u0001\u0003"
                        .charAt(idx * 2) * 2 + 1);
                int eyeX = bodyX
                        + (short) "\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006"
                        .charAt(idx * 2);
                int eyeY = bodyY
                        + (short) "\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006\u0001\u0006\u0005\u0006\u0003\u0006"
                        .charAt(idx * 2 + 1);
                g.setClip(eyeX, eyeY, imageWidth(74), imageHeight(74));
                drawImage(g, 74, eyeX, eyeY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void resetTables() {
        repeatTimer = 0;
        repeatKey = 0;
        scoreY = repeatKey + 7;
        boardX = repeatTimer + 12;
        boardY = repeatKey + 28;
        for (int i = 0; i < 30; ++i) {
            markerCells[i] = -1;
            markerX[i] = -1;
            markerY[i] = -1;
            markerFrame[i] = -1;
        }
        for (int i = 0; i < 40; ++i) {
            sparkles[i] = -1;
        }
        for (int i = 0; i < 32; ++i) {
            queueY[i] = -1;
        }
        for (int i = 0; i < 16; ++i) {
            paletteColors[i] = -1;
        }
        int angleStep = fixedDiv(6432, 16384);
        int angle = 0;
        for (int j = 0; j < pulseOffsets.length; j += 2) {
            pulseOffsets[j + 0] = fixedCos(angle);
            pulseOffsets[j + 1] = fixedSin(angle);
            angle += angleStep;
        }
    }

    private static void initLayout() {
        cellPad = imageWidth(6);
        int cardFrameCount = imageHeight(66) / 36;
        gemFrameCycle = cardFrameCount * 2 - 2;
        lastGemFrame = gemFrameCycle / 2;
        hintHeight = getFontHeight(4);
        bubbleWidth = imageWidth(18) / popupGlyphCount;
        bubbleHeight = imageHeight(18) / 1;
    }

    private static void paintScene(Graphics g) {
        try {
            if (Game.started == false) {
                return;
            }
            if (!isOverlayScreen()) {
                paintBoard(g);
            }
            drawOverlay(g);
            if (Game.panelVisible) {
                sparkTimer = 0;
                drawInfoPanel(g);
            }
        } catch (Exception exc) {}
        return;
    }

    private static void paintBoard(Graphics g) {
        if (Game.state == 3) {
            if (needsRedraw == false) {
                needsRedraw = true;
            }
        }
        if (boardVisible == false)
            return;
        clearArea(g, boardX, boardY, boardSize, boardSize);
        offscreenGraphics = g;
        if (Game.state == 8) {
            paintSelection(offscreenGraphics);
            drawBoard(offscreenGraphics, Game.fallFrame + 1, boardX, boardY);
        } else {
            if (Game.state == 0) {
                return;
            }
            paintSelection(offscreenGraphics);
            if (outlinedGroups > 0 && phase < 2 && Game.state != 5)
                paintOrbs(g);
            paintCards(offscreenGraphics, boardX, boardY);
            drawMarkers(g);
        }
        if (Game.state != 8) {
            for (int i = 0; i < 36; i++) {
                long mask = 1L << i;
                if ((boardState[specialSlot] & mask) == 0L)
                    continue;
                int col = i % 6;
                int row = i / 6;
                int px = boardX + col * 36;
                int py = boardY + row * 36;
                int offsetX = 0;
                int offsetY = 0;
                if (dragColumn != col && pairedColumn != col) {
                    if (dragRow == row || pairedRow == row) {
                        offsetX = moveDx;
                        if (col == 5 && moveDx < 0) {
                            paintParticles(g, i - 5, px + offsetX + 36, py + offsetY);
                        } else if (col == 0 && moveDx > 0) {
                            paintParticles(g, i + 6 - 1, px - 36 + offsetX, py + offsetY);
                        }
                    }
                } else {
                    offsetY = colDelta;
                    if (row == 5 && colDelta < 0) {
                        paintParticles(g, i - 30, px + offsetX, py + offsetY + 36);
                    } else if (row == 0 && colDelta > 0) {
                        paintParticles(g, i + 30, px + offsetX, py - 36 + offsetY);
                    }
                }
                paintParticles(g, i, px + offsetX, py + offsetY);
            }
        }
        paintShards(g, -1);
        drawCellEffects(g);
        paintClearFlashes(g);
        if (Game.mode == 2 && Game.state != 12 && isLevelDone(Game.level, Game.subLevel) && !Game.bannerHidden) {
            g.setColor(32512);
            g.fillRect(boardX, boardY + halfBoardSize - getFontHeight(4) - 3, 216, getFontHeight(4) * 3 + 6);
            if (Game.state == 3) {
                drawText(g, 21, boardX + halfBoardSize, boardY + halfBoardSize - getFontHeight(4), 4, 2);
                drawWrappedText(g, boardX + 2, boardY + halfBoardSize, 2);
            } else {
                drawText(g, 157, boardX + halfBoardSize, boardY + halfBoardSize - getFontHeight(4), 4, 2);
                drawWrappedText(g, boardX + 2, boardY + halfBoardSize, 2);
            }
        }
        if (Game.mode != 2 && (Game.state == 3 || Game.state == 10)) {
            drawBoardTransition(g);
        }
        if (Game.state == 11) {
            drawStageInfo(g);
        } else if (Game.state == 12 && phase == 1) {
            drawDialog(g, true);
        }
        paintStatus(g);
        drawEffects(g);
        drawScoreBar(g);
        if (Game.state != 12 || phase != 1) {
            drawExplosions(g);
        }
        needsRedraw = false;
        if (Game.mode == 4) {
            drawEndlessIcons(g);
        }
        if (Game.state != 3 && Game.state != 0 && ringCells != 0L) {
            drawSelectionRings(g);
        }
    }

    // Each sprite takes three chars: sprite id, x, y
    private static void drawSpriteList(Graphics g, String buf) {
        for (int offset = 0; offset < buf.length(); offset += 3) {
            int sprite = (short) buf.charAt(offset);
            int x = (short) buf.charAt(offset + 1);
            int y = (short) buf.charAt(offset + 2);
            drawImage(g, sprite, x, y, 20);
        }
    }

    private static void drawGrid(Graphics g, int x, int y, int boxSize, int level, int subLevel) {
        int cellSize = boxSize + 1;
        int patternBase = PLAIN_COLOR_COUNT * 3;
        int gridSize = 6 * (boxSize + 1);
        int listOffset = subLevel * 50;
        String listBuf = puzzlePacks[level];
        int arXOff = 0;
        int arYOff = 0;
        int rectX = x - (gridSize >> 1) - 4 - 1;
        int rightX = x + (gridSize >> 1) - 4 + 1;
        int bigSize = (boxSize << 1) + 1;
        int centerY = y + (gridSize >> 1);
        g.setColor(15865875);
        g.fillRect(rectX, y, gridSize + 2 + 2, gridSize + 2 + 1);
        y += 2;
        g.setColor(0);
        g.fillRect(rectX + 2, y, gridSize + 1, gridSize);
        g.setClip(0, 0, screenWidth, screenHeight);
        short cornerCell = (short) listBuf.charAt(listOffset + PUZZLE_BLOCK_OFFSET) != -1 ? (short) listBuf.charAt(listOffset + PUZZLE_BLOCK_OFFSET + 1) : (short) -1;
        for (int color = 0; color < PLAIN_COLOR_COUNT; color++) {
            int off = color * 3 + patternBase + listOffset;
            long chunk = listBuf.charAt(off) | (long) listBuf.charAt(off + 1) << 16 | (long) listBuf.charAt(off + 2) << 32;
            int fg = gemColors[color];
            int bg = gemDarkColors[color];
            for (int i = 0; i < 36; i++) {
                int cx = rectX + 2 + 1 + i % 6 * cellSize;
                int cy = y + i / 6 * cellSize;
                boolean neighbour = cornerCell != -1 && (i == cornerCell + 1 || i == cornerCell + 6 || i == cornerCell + 6 + 1);
                if (i == cornerCell && (chunk & 1L << i) != 0L) {
                    g.setColor(bg);
                    g.fillRect(cx, cy, bigSize, bigSize);
                    g.setColor(fg);
                    g.fillRect(cx + 2, cy, bigSize - 3, bigSize);
                    g.fillRect(cx, cy + 2, bigSize, bigSize - 3);
                } else if (!neighbour && (chunk & 1L << i) != 0L) {
                    g.setColor(bg);
                    g.fillRect(cx, cy, boxSize, boxSize);
                    g.setColor(fg);
                    g.fillRect(cx + 1, cy, boxSize - 2, boxSize);
                    g.fillRect(cx, cy + 1, boxSize, boxSize - 2);
                }
            }
        }
        if (isLevelDone(level, subLevel) && (Game.browsing || Game.subLevel != subLevel)) {
            drawImage(g, 15, x, y + (gridSize >> 1), 3);
        }
        if (subLevel == Game.subLevel && Game.browsing) {
            // The arrows switch frame every other call
            if (repaintCount == 1) {
                arXOff = imageWidth(147) >> 1;
                arYOff = imageWidth(12) >> 1;
                repaintCount = 0;
            } else {
                repaintCount++;
            }
            if (subLevel != 0) {
                int arrowW = imageWidth(147);
                int arrowH = imageHeight(147);
                int half = arrowW >> 1;
                int ax = rectX - half;
                int ay = centerY - (arrowH >> 1);
                g.setClip(ax, ay, half, imageHeight(147));
                drawImage(g, 147, ax - arXOff, ay, 20);
            }
            if (subLevel != puzzlesPerPack - 1) {
                int arrowW = imageWidth(146);
                int arrowH = imageHeight(146);
                int half = arrowW >> 1;
                int ax = rightX;
                int ay = centerY - (arrowH >> 1);
                g.setClip(ax, ay, half, imageHeight(146));
                drawImage(g, 146, ax - arXOff, ay, 20);
            }
            if (isRowComplete(level) && level != packCount) {
                int arrowW = imageWidth(12);
                int arrowH = imageHeight(12);
                int half = arrowW >> 1;
                int ax = rectX + (rightX - rectX >> 1) - (half >> 1) + 1;
                int ay = y - arrowH;
                g.setClip(ax, ay, half, arrowH);
                drawImage(g, 12, ax - arYOff, ay, 20);
            }
            if (level != 0) {
                int arrowW = imageWidth(11);
                int arrowH = imageHeight(11);
                int half = arrowW >> 1;
                int ax = rectX + (rightX - rectX >> 1) - (half >> 1) + 1;
                int ay = y + gridSize;
                g.setClip(ax, ay, half, arrowH);
                drawImage(g, 11, ax - arYOff, ay, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
  
  private static void paintStatus(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if ((needsRedraw) || (Game.state == 3))
    {
      if (Game.mode != 2)
      {
        drawImage(g, (int) "\u0098".charAt(labelIndex), 0, 296, 20);
      }
      else
      {
        drawImage(g, (int) "\u0099".charAt(labelIndex), 0, 296, 20);
        drawImage(g, (int) "\u009a".charAt(labelIndex), 0, 296, 20);
      }
      if (Game.mode == 2)
      {
        drawSpriteList(g, puzzleStatusBarSprites[labelIndex]);
        drawSpriteList(g,
          "\u0094\u0023\u0110\u0094\u0023\u0119");
        for (int k = 0; k < puzzlesPerPack; k++)
        {
          if (Game.subLevel != k) {
            drawGrid(g, 40 + 40 * k, panelBottom, 3, Game.level, k);
          }
        }
        drawGrid(g, 40 + 40 * Game.subLevel, panelBottom, 5, Game.level, Game.subLevel);
      }
      else if (Game.mode == 4)
      {
        drawImage(g, (int) "\u009b".charAt(0), 0, 296, 20);
        drawSpriteList(g, statusBarSprites[0]);
        drawSpriteList(g,
          "\u0094\u0023\u0110\u0094\u0023\u0119");
      }
      else
      {
        drawSpriteList(g, statusBarSprites[labelIndex]);
        drawSpriteList(g,
          "\u0094\u0023\u0110\u0094\u0023\u0119");
        paintLives(g);
      }
    }
    if (sparkles[0] != -1) {
      drawSparkles(g);
    }
    if ((Game.timed) || (Game.mode == 4) || (Game.timed) || (Game.mode == 1) || (Game.mode == 3) || (Game.state == 10))
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((Game.timed) || (Game.level > 0))
      {
        int percent;
        if (Game.mode == 4)
        {
          // find the step that endlessProgress falls into; each step is 10 longer than the last
          int total = 0;
          int steps = 0;
          for (; total <= endlessProgress; total += 200 + 10 * steps) {
            steps++;
          }
          int previous = total - (200 + 10 * steps);
          steps--;
          percent = (endlessProgress - previous) * 100 / (200 + steps * 10);
        }
        else
        {
          percent = gemsCollected * 100 / gemGoal;
        }
        if (percent > 100) {
          percent = 100;
        }
        g.setColor(pulseColors[pulseFrame]);
        int barWidth = 187 * percent / 100;
        g.fillRect(36, 274, barWidth - 1, 7);
        g.drawLine(36 + barWidth - 1, 275, 36 + barWidth - 1, 279);
      }
      int frameY = pulseFrame * 22;
      g.clipRect(13, 266, 23, 22);
      drawImage(g, 19, 13, 266 - frameY, 20);
      if (Game.tick % 2 == 0) {
        pulseFrame--;
      }
      if (pulseFrame < 0) {
        pulseFrame = 7;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void clearArea(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
    g.setColor(0);
    g.fillRect(x, y, width, height);
  }
  
  private static void paintSelection(Graphics g)
  {
    needsRedraw |= animating;
    int x = needsRedraw ? 0 : boardX;
    int y = needsRedraw ? 0 : boardY;
    int width = needsRedraw ? screenWidth : boardSize;
    int height = needsRedraw ? screenHeight : boardSize;
    if (needsRedraw) {
      clearArea(g, x, y, width, height);
    }
    if ((!animating) && (!Game.overlayMode))
    {
      int column = activeColumn;
      int row = activeRow;
      if (Game.state == 9)
      {
        g.setColor(8323072);
        if (column > -1)
        {
          if (blockSideOfColumn(column, boardState) != 0) {
            g.fillRect(boardX + blockCell % 6 * 36 + 4, boardY, 64, 216);
          } else {
            g.fillRect(boardX + column * 36 + 4, boardY, 28, 216);
          }
        }
        else if (blockSideOfRow(row, boardState) != 0) {
          g.fillRect(boardX, boardY + blockCell / 6 * 36 + 4, 216, 64);
        } else {
          g.fillRect(boardX, boardY + row * 36 + 4, 216, 28);
        }
      }
      else if ((Game.state == 5) || (layoutMode == 1) || (layoutMode == 3))
      {
        if (frameVisible) {
          return;
        }
        g.setColor(pulseColors[pulseFrame]);
        if (column > -1)
        {
          if (blockSideOfColumn(column, boardState) != 0) {
            g.fillRect(boardX + blockCell % 6 * 36 + 4, boardY, 63, 216);
          } else {
            g.fillRect(boardX + column * 36 + 4, boardY, 27, 216);
          }
        }
        else if (blockSideOfRow(row, boardState) != 0) {
          g.fillRect(boardX, boardY + blockCell / 6 * 36 + 4, 216, 63);
        } else {
          g.fillRect(boardX, boardY + row * 36 + 4, 216, 27);
        }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }
  
  private static void paintParticles(Graphics g, int cell, int x, int y)
  {
    if (hasBits(1L << cell, resultSlot, boardState)) {
      y -= fadeLevel;
    }
    // five values per particle: x, y, ..., ..., frame
    for (int k = 0; k < 40; k += 5)
    {
      g.setClip(boardX, boardY, boardSize, boardSize);
      int frameX = queueY[k + 4] / 3 * 9;
      int px = x + 18 + queueY[k + 0];
      int py = y + 18 + queueY[k + 1];
      g.clipRect(px, py, 9, 9);
      drawImage(g, 32, px - frameX, py, 20);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintCards(Graphics g, int originX, int originY)
  {
    showCursor = true;
    g.setClip(originX, originY, boardSize, boardSize);
    for (int cell = 0; cell < 36; cell++)
    {
      long bit = 1L << cell;
      boolean locked = (boardState[blockedSlot] & bit) != 0L;
      if ((findOwner(bit, boardState) != -1) || (hasBits(bit, clearedSlot, boardState)))
      {
        int column = cell % 6;
        int row = cell / 6;
        int shiftX = 0;
        int shiftY = 0;
        int cellY = originY + row * 36;
        int cellX = originX + column * 36;
        if ((animating) || (dragColumn == column) || (pairedColumn == column))
        {
          shiftY = colDelta;
          if ((animating) && (column % 2 == 0)) {
            shiftY = -shiftY;
          }
          // cards sliding off one edge reappear at the opposite edge
          if ((row == 5) && (shiftY < 0))
          {
            int wrapped = cell - 30;
            if (cell - 6 == blockCell)
            {
              paintCellFrame(g, wrapped, cellX, shiftY + cellY + 36, -1, false);
              paintCellFrame(g, wrapped + 1, cellX + 36, shiftY + cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, wrapped, cellX, shiftY + cellY + 36, -1, locked);
            }
          }
          else if ((row == 0) && (shiftY > 0))
          {
            int wrapped = cell + 30;
            if (cell == blockCell)
            {
              paintCellFrame(g, wrapped, cellX, originY - 36 + shiftY, -1, false);
              paintCellFrame(g, wrapped + 1, cellX + 36, originY - 36 + shiftY, -1, false);
            }
            else
            {
              paintCellFrame(g, wrapped, cellX, originY - 36 + shiftY, -1, locked);
            }
          }
        }
        if ((dragRow == row) || (pairedRow == row))
        {
          shiftX = moveDx;
          if ((column == 5) && (moveDx < 0))
          {
            if (cell - 1 == blockCell)
            {
              paintCellFrame(g, cell - 5, shiftX + cellX + 36, cellY, -1, false);
              paintCellFrame(g, cell - 5 + 6, shiftX + cellX + 36, shiftY + cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, cell - 5, shiftX + cellX + 36, cellY, -1, locked);
            }
          }
          else if ((column == 0) && (moveDx > 0))
          {
            if (cell == blockCell)
            {
              paintCellFrame(g, cell + 6 - 1, originX - 36 + shiftX, cellY, -1, false);
              paintCellFrame(g, cell + 6 - 1 + 6, originX - 36 + shiftX, cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, cell + 6 - 1, originX - 36 + shiftX, cellY, -1, locked);
            }
          }
        }
        paintCard(g, cell, shiftX + cellX, shiftY + cellY, -1, locked);
      }
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }
  
  private static void paintLives(Graphics g)
  {
    int livesWidth = imageWidth(34) * lives;
    
    int startX = (canvasWidth - livesWidth) / 2;
    
    for (int k = 0; k < lives; k++)
    {
      if ((lostLifeFrame != -1) && ((lostLifeFrame == -1) || (k == lives - 1)))
      {
        if (lostLifeFrame != -1)
        {
          int sparkleHeight = "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * lostLifeFrame + 1);
          
          int height = sparkleHeight - imageHeight(34);
          int yOffset = 249 - height / 2;
          int yRise = "\u0000\u0000\u0000\u0012\u0000\u0024\u0000\u0036".charAt(2 * lostLifeFrame + 1);
          int sparkleWidth = "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * lostLifeFrame);
          
          g.setClip(startX - (cellPad - imageWidth(34)) / 2, yOffset, sparkleWidth, sparkleHeight);
          drawImage(g, 6, startX - (cellPad - imageWidth(34)) / 2, yOffset - yRise, 20);
          
          lostLifeFrame--;
        }
      }
      else {
        drawImage(g, 34, startX, 249, 20);
      }
      
      startX += imageWidth(34);
    }
  }
  
  private static void paintShards(Graphics g, int forIndex)
  {
    g.setClip(boardX, boardY, boardSize, boardSize);
    
    int iconWidth = imageWidth(35);
    int iconHeight = imageHeight(35) / 8;
    
    int x = boardX;
    int y = boardY;
    
    int insetX = 0;
    
    int start = 0;
    int end = 36;
    if (forIndex != -1)
    {
      start = forIndex;
      end = forIndex + 1;
    }
    
    for (int k = start; k < end; k++)
    {
      int nextY;
      if (shardFrames[k] > -1)
      {
        if ((nextY = shardFrames[k]) < 0) return;
        if (shardColors[k] == -1) return;
        nextY *= 4;
        
        int symbolIndex = "\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002c".charAt(shardColors[k]);
        if (shardFrames[k] > 6)
        {
          if (shardFrames[k] == 7) {
            insetX = 1;
          }
          else
          {
            insetX = 2;
          }
        }
        
        int baseX = x + k % 6 * 36;
        int baseY = y + k / 6 * 36;
        
        // seven shard copies at fixed spots inside the cell
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 3 + insetX, baseY + nextY + iconHeight, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 3, baseY, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 36 - 9 + insetX, baseY - 3 - iconHeight + nextY, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 9, baseY - 3, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 18 + insetX, baseY + nextY, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 18, baseY, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 14 + insetX, baseY + 17 + nextY + iconHeight, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 14, baseY + 17, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 36 - 15 + insetX, baseY + 23 - iconHeight + nextY, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 15, baseY + 23, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 7 + insetX, baseY + 36 - 7 + nextY, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 7, baseY + 36 - 7, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + insetX + 36 - 3, baseY + 36 - 11 + nextY + iconHeight * 2, iconWidth - insetX * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 3, baseY + 36 - 11, 20);
      }
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }
  
  private static void paintClearFlashes(Graphics g)
  {
    int flashFrame = 0;int width = 0;int height = 0;
    for (int n = 0; n < 36; n++)
    {
      if (clearFlashFrames[n] > -1)
      {
        if ((flashFrame = clearFlashFrames[n]) == -1) return;
        if (clearFlashColors[n] == -1) return;
        g.setClip(boardX, boardY, boardSize, boardSize);
        
        int symbolIndex = "\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f".charAt(clearFlashColors[n]);
        int yOffset = "\u0000\u0000\u0000\u0036\u0000\u006c\u0000\u00a2".charAt(2 * flashFrame + 1);
        width = "\u0036\u0036\u0036\u0036\u0036\u0036\u0036\u0036".charAt(2 * flashFrame);
        height = "\u0036\u0036\u0036\u0036\u0036\u0036\u0036\u0036".charAt(2 * flashFrame + 1);
        int x = boardX + n % 6 * 36 - 9;
        int y = boardY + n / 6 * 36 - (height - 36) / 2;
        g.clipRect(x, y, width, height);
        drawImage(g, symbolIndex, x, y - yOffset, 20);
      }
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }
  
  private static void paintCellFrame(Graphics g, int cell, int x, int y, int specialIndex, boolean highlight)
  {
    paintCard(g, cell, x, y, specialIndex, highlight);
  }
  
  private static void paintCard(Graphics g, int cell, int x, int y, int specialIndex, boolean highlight)
  {
    g.setClip(boardX, boardY, boardSize, boardSize);
    
    long cellBit = 1L << cell;
    int cardIndex;
    if ((cardIndex = findOwner(cellBit, boardState)) == -1) {
      return;
    }
    
    int yCutOff = 0;
    int cardW;
    if ((specialIndex < 0) && (highlight)) {
      cardW = 72;
    } else {
      cardW = 36;
    }
    
    if (!highlight)
    {
      yCutOff = gemFrames[cell];
      if (yCutOff > lastGemFrame) {
        yCutOff = gemFrameCycle - yCutOff;
      }
      yCutOff *= cardW;
    }
    
    if (cardIndex >= 0)
    {
      if ((specialIndex < 0) && (highlight))
      {
        if (cell == blockCell)
        {
          g.clipRect(x, y, cardW, cardW);
          drawImage(g, (int) "\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077".charAt(cardIndex), x, y, 20);
        }
      }
      else
      {
        if (specialIndex >= 0) {
          cardIndex = specialIndex;
        }
        g.clipRect(x, y, cardW, cardW);
        drawImage(g, (int) "CDEBFGHI\u0010".charAt(cardIndex), x, y - yCutOff, 20);
      }
      
      if (Game.overlayMode)
      {
        if (!highlight)
        {
          g.clipRect(x, y, cardW, cardW);
          x += 9;
          y += 18;
        }
        else if (showCursor)
        {
          g.clipRect(x, y, cardW, cardW);
          x += 28;
          y += 48;
          drawImage(g, (int) "\u0078\u0079\u007a\u007b\u007c\u007d\u0084\u0085\u0089".charAt(cardIndex), x, y, 20);
          showCursor = false;
        }
        
        if (!highlight)
        {
          drawImage(g, (int) "\u0078\u0079\u007a\u007b\u007c\u007d\u0084\u0085\u0089".charAt(cardIndex), x, y, 20);
        }
      }
    }
    
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintOrbs(Graphics g)
  {
    int orbSize = imageWidth(54);
    int halfWidth = orbSize >> 1;
    
    for (int n = 0; n < groupCount; n++)
    {
      int headStep;
      if ((headStep = rowFlags[n]) != -1)
      {
        int lastStep = (outlineLengths[n] / 2 - 1) * 3;
        
        int skipped = 0;
        int frame = 4;
        int topBoundry = lastStep + 5 - 1;
        if (headStep <= 5)
        {
          skipped = 5 - headStep;
        }
        else if (headStep > lastStep)
        {
          frame = topBoundry - headStep;
        }
        int count = frame - skipped + 1;
        
        if (headStep > lastStep) {
          headStep = lastStep;
        }
        int subStep = headStep % 3;
        
        for (int k = headStep; k >= headStep - count; k--)
        {
          int index = k / 3 * 2;
          int xOffset = 0;int yOffset = 0;
          if (topBoundry <= 0) return;
          // step direction follows the segment between two consecutive points
          if (groupOutlines[n][index + 2] == groupOutlines[n][index])
          {
            if (groupOutlines[n][index + 1] > groupOutlines[n][index + 3]) { yOffset = -18;
            } else {
              yOffset = 18;
            }
          }
          else if (groupOutlines[n][index] > groupOutlines[n][index + 2]) { xOffset = -18;
          } else {
            xOffset = 18;
          }
          g.setClip(boardX, boardY, boardSize, boardSize);
          g.clipRect(groupOutlines[n][index] - halfWidth + xOffset * subStep, groupOutlines[n][(index + 1)] - halfWidth + yOffset * subStep, orbSize, orbSize);
          
          drawImage(g, (int) "\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e".charAt(groupColors[n]), groupOutlines[n][index] - halfWidth + xOffset * subStep, groupOutlines[n][(index + 1)] - halfWidth + yOffset * subStep - frame-- * orbSize, 20);
          
          if (subStep == 0) subStep = 3;
          subStep--;
        }
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

   // Collects the exposed edges of every group's cells, then chains them
   // into one outline polygon per group in groupOutlines.
   private static void buildGroupOutlines() {
      for(int index = 0; index < groupCount; ++index) {
         int edgeCount = -1;
         outlinedGroups |= 1 << index;
         rowFlags[index] = 0;

         int rowIndex;
         int col;
         for(int cellIndex = 0; cellIndex < 36; ++cellIndex) {
            if ((groupMasks[index] & 1L << cellIndex) != 0L) {
               col = cellIndex % 6;
               rowIndex = cellIndex / 6;
               if (rowIndex == 0 || (groupMasks[index] & 1L << cellIndex - 6) == 0L) {
                  ++edgeCount;
                  edgeStarts[edgeCount] = boardX + col * 36;
                  edgeStarts[edgeCount + 1] = boardY + rowIndex * 36;
                  edgeEnds[edgeCount] = boardX + col * 36 + 36;
                  edgeEnds[edgeCount + 1] = boardY + rowIndex * 36;
                  ++edgeCount;
               }

               if (col == 0 || (groupMasks[index] & 1L << cellIndex - 1) == 0L) {
                  ++edgeCount;
                  edgeStarts[edgeCount] = boardX + col * 36;
                  edgeStarts[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  edgeEnds[edgeCount] = boardX + col * 36;
                  edgeEnds[edgeCount + 1] = boardY + rowIndex * 36;
                  ++edgeCount;
               }

               if (rowIndex == 5 || (groupMasks[index] & 1L << cellIndex + 6) == 0L) {
                  ++edgeCount;
                  edgeStarts[edgeCount] = boardX + col * 36 + 36;
                  edgeStarts[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  edgeEnds[edgeCount] = boardX + col * 36;
                  edgeEnds[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  ++edgeCount;
               }

               if (col == 5 || (groupMasks[index] & 1L << cellIndex + 1) == 0L) {
                  ++edgeCount;
                  edgeStarts[edgeCount] = boardX + col * 36 + 36;
                  edgeStarts[edgeCount + 1] = boardY + rowIndex * 36;
                  edgeEnds[edgeCount] = boardX + col * 36 + 36;
                  edgeEnds[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  ++edgeCount;
               }
            }
         }

         col = 0;
         rowIndex = col + 1;
         groupOutlines[index][col] = edgeStarts[0];
         col = rowIndex + 1;
         groupOutlines[index][rowIndex] = edgeStarts[0 + 1];
         rowIndex = col + 1;
         groupOutlines[index][col] = edgeEnds[0];
         col = rowIndex + 1;
         groupOutlines[index][rowIndex] = edgeEnds[0 + 1];

         for(rowIndex = 2; rowIndex != edgeCount + 2 + 1; rowIndex += 2) {
            for(int edge = 2; edge < edgeCount; edge += 2) {
               if (groupOutlines[index][rowIndex] == edgeStarts[edge] && groupOutlines[index][rowIndex + 1] == edgeStarts[edge + 1]) {
                  groupOutlines[index][col++] = edgeEnds[edge];
                  groupOutlines[index][col++] = edgeEnds[edge + 1];
               }
            }
         }

         if (rowIndex > fadeStep) {
            fadeStep = rowIndex;
         }

         outlineLengths[index] = rowIndex;
      }

   }

   private static void drawSelectionRings(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(boardX, boardY, boardSize, boardSize);
      int totalCount = countFrozen(boardState);
      int index = -1;
      int drawCount = 0;

      for(int cellIdx = 0; cellIdx < totalCount; ++cellIdx) {
         int px = boardX;
         int py = boardY;
         int diameter = 36;
         index = lowestSetBit(boardState[frozenSlot], index + 1);
         if (index == -1) {
            return;
         }

         py += index / 6 * 36;
         px += index % 6 * 36;
         if ((ringCells & 1L << index) != 0L) {
            ++drawCount;
            if (drawCount == 2 || firstRingSize == -1) {
               diameter = 36 + secondRingSize;
            } else if (drawCount == 1) {
               diameter = 36 + firstRingSize;
            }

            int inset = Math.max(diameter / 36, 4);
            graphics.setColor(8355711);
            graphics.drawArc(px, py, diameter, diameter, 0, 360);

            int i;
            for(i = 1; i <= inset; ++i) {
               graphics.setColor(15921906);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, 0, 360);
            }

            for(i = 1; i <= inset; ++i) {
               graphics.setColor(11382189);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, inset - i, 90 + inset - i * 3);
            }

            for(i = 1; i <= inset; ++i) {
               graphics.setColor(12237498);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, 190 + inset - i, 70 + inset - i * 4);
            }

            graphics.setColor(8355711);
            graphics.drawArc(px + inset + 1, py + inset + 1, diameter - inset * 2, diameter - inset * 2, 0, 360);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }

   }

   private static void drawMarkers(Graphics graphics) {
      int totalCount;
      if ((totalCount = countFrozen(boardState)) == 0) {
         return;
      }

      int cell = -1;

      for(int drawn = 0; drawn < totalCount; ++drawn) {
         graphics.setClip(boardX, boardY, boardSize, boardSize);
         int originX = boardX;
         int originY = boardY;
         if ((cell = lowestSetBit(boardState[frozenSlot], cell + 1)) == -1) {
            return;
         }

         int y = originY + cell / 6 * 36;
         int x = originX + cell % 6 * 36;
         if (Game.state == 9) {
            if (dragColumn != cell % 6 && pairedColumn != cell % 6) {
               if (dragRow == cell / 6 || pairedRow == cell / 6) {
                  x += moveDx;
               }
            } else {
               y += colDelta;
            }
         }

         if ((ringCells & 1L << cell) == 0L) {
            graphics.clipRect(x, y, imageWidth(126), imageHeight(126));
            drawImage(graphics, 126, x, y, 20);
         }

         boolean found = false;
         int slot = -1;

         for(int i = 0; i < 30; ++i) {
            if (markerCells[i] != -1 && markerCells[i] == cell) {
               found = true;
               slot = i;
               break;
            }
         }

         if (found) {
            if (markerFrame[slot] == 5) {
               markerCells[slot] = -1;
            } else {
               drawMarker(graphics, x + markerX[slot], y + markerY[slot], markerFrame[slot]);
               ++markerFrame[slot];
            }
         } else if (nextRandom(7) == 1) {
            for(int i = 0; i < 30; ++i) {
               if (markerCells[i] == -1) {
                  markerCells[i] = cell;
                  markerFrame[i] = 0;
                  int offset = nextRandom("\u0004\u0004\u0014\u0006\n\u0014\u0018\u0016".length() / 2) * 2;
                  markerX[i] = "\u0004\u0004\u0014\u0006\n\u0014\u0018\u0016".charAt(offset);
                  markerY[i] = "\u0004\u0004\u0014\u0006\n\u0014\u0018\u0016".charAt(offset + 1);
                  break;
               }
            }
         }
      }

      graphics.setClip(0, 0, canvasWidth, canvasHeight);
   }

   private static void drawBoard(Graphics graphics, int tick, int left, int top) {
      graphics.setClip(left, top, 216, 216);
      fallFinished = true;
      if (Game.fallSpeed == 0) {
         fallOffset = 0;
      }

      fallOffset += Game.fallSpeed;

      for(int cell = 0; cell < 36; ++cell) {
         long cellBit = 1L << cell;
         if (findOwner(cellBit, boardState) >= 0) {
            boolean selected = false;
            int column = cell % 6;
            int x = left + column * 36;
            if (blockCell == cell) {
               selected = true;
            } else if ((boardState[blockedSlot] & cellBit) != 0L) {
               continue;
            }

            int target;
            int offset;
            int y;
            if (cellOffsets[cell] >= 0) {
               if ((boardState[resultSlot] & 1L << cell) == 0L) {
                  target = cellOffsets[cell] * 36;
                  offset = fallOffset;
                  y = top + cell / 6 * 36 + Math.min(offset, target);
               } else {
                  target = cellOffsets[cell] * 36;
                  offset = -Game.riseOffset;
                  y = top + cell / 6 * 36 + Math.min(offset, target);
               }
            } else {
               // Negative entries pack the rows above the board in the high half
               // and the number of rows to fall in the low half.
               int rowsAbove = -cellOffsets[cell] >> 16;
               int fallRows = -cellOffsets[cell] & 0xffff;
               int delay = Math.min(20 * -rowsAbove + tick * 3, 0);
               if (blockSpawned && column == shorterColumn) {
                  target = (fallRows + extraGemCount) * 36;
                  offset = fallOffset + delay;
                  y = top - 36 * rowsAbove + Math.min(offset, target) - extraGemCount * 36;
               } else if ((boardState[resultSlot] & colMask << cell % 6) == 0L) {
                  target = fallRows * 36;
                  offset = fallOffset + delay;
                  y = top - 36 * rowsAbove + Math.min(fallOffset + delay, fallRows * 36);
               } else {
                  target = fallRows * 36;
                  offset = -Game.riseOffset - 20 * rowsAbove;
                  y = top - 36 * rowsAbove + Math.min(target, offset);
               }
            }

            if (offset < target) {
               fallFinished = false;
            }

            if (hasBits(1L << cell, resultSlot, boardState)) {
            }

            paintCard(graphics, cell, x, y, -1, selected);
            if (hasBits(cellBit, frozenSlot, boardState)) {
               graphics.setClip(left, top, 216, 216);
               graphics.clipRect(x, y, imageWidth(126), imageHeight(126));
               drawImage(graphics, 126, x, y, 20);
            }
         }
      }

      if (!blockSpawned && blockCell >= 0 && shorterColumn >= 0) {
         for(int i = 0; i < extraGemCount; ++i) {
            int x = left + shorterColumn * 36;
            int rowsAbove = extraGemCount - i + shorterCount;
            int fallRows = shorterCount + extraGemCount;
            int y = top - 36 * rowsAbove + Math.min(fallOffset, fallRows * 36);
            paintCellFrame(graphics, 6 * i + shorterColumn, x, y, extraGemColors[extraGemCount - i - 1], false);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawScoreBar(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (Game.mode == 2) {
         drawInt(graphics, Game.level + 1, 202, 8, 1);
         return;
      }

      if (Game.mode != 4 && !Game.overlayShown) {
         int level = Math.max(Game.level, 1);
         if (Game.mode != 3) {
            drawInt(graphics, level, 216 - 6, 260 - 10, 1);
         } else {
            drawInt(graphics, level - 4, 216 - 6, 260 - 10, 1);
         }
      }

      int points = score - scoreLag;
      int x = 216 - measureInt(points, 0);
      if (shownScore != points || needsRedraw) {
         graphics.setColor(0);
         graphics.fillRect(158, 4, 58, 17);
      }

      if (shownScore != points || needsRedraw) {
         drawInt(graphics, points, x, scoreY, 0);
      }

      shownScore = points;
      needsRedraw = false;
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static int drawNumber(Graphics graphics, int value, int x, int y, int font, int style) {
      int width = 0;
      if (value > 9) {
         width += drawNumber(graphics, value / 10, x + 0, y, font, style);
      }

      char glyph = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (CHAR_SET_SIZE / 1));
      drawChar(graphics, glyph, x + width, y, font);
      width += charWidth(glyph, font);
      return width;
   }

   private static void drawEffects(Graphics graphics) {
      if (!Game.overlayShown && Game.state != 3 && Game.state != 10) {
         int frameRow = 0;

         for(int i = 0; i < popupLeft.length; ++i) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            if (popupAge[i] != -1) {
               ++popupAge[i];
               int rise = popupAge[i] * -1;
               if (popupAge[i] == 20) {
                  popupAge[i] = -1;
               }

               if (!popupPlaced[i] && placePopup(i)) {
                  popupPlaced[i] = true;
               }

               if (popupPlaced[i]) {
                  frameRow = 0;
                  if (20 + rise <= 0) {
                     frameRow = 0 - (20 + rise) / 2;
                  }

                  if (popupValue[i] == -2000) {
                     int shift = frameRow * 16;
                     graphics.clipRect(popupLeft[i], popupTop[i] + rise, imageWidth(52), 16);
                     drawImage(graphics, 52, popupLeft[i], popupTop[i] + rise - shift, 20);
                  } else if (popupValue[i] == -1000) {
                     int shift = frameRow * 16;
                     graphics.clipRect(popupLeft[i], popupTop[i] + rise, imageWidth(138), 16);
                     drawImage(graphics, 138, popupLeft[i], popupTop[i] + rise - shift, 20);
                  } else if (popupValue[i] <= 0) {
                     graphics.clipRect(popupLeft[i] - 1, popupTop[i] + rise, bubbleWidth, bubbleHeight - -2);
                     drawImage(graphics, 18, popupLeft[i] - bubbleWidth * 10, popupTop[i] + rise - frameRow * bubbleHeight, 20);
                     graphics.setClip(boardX, boardY, boardSize, boardSize);
                     drawNumber(graphics, popupValue[i] * -1, popupLeft[i] + bubbleWidth, popupTop[i] + rise, 1, frameRow);
                  } else {
                     drawNumber(graphics, popupValue[i], popupLeft[i], popupTop[i] + rise, 1, frameRow);
                  }
               }
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   private static void drawSparkles(Graphics graphics) {
      graphics.setClip(boardX, boardY, boardSize, boardSize);
      if (sparkles[0] != -1) {
         for(int i = 0; i < sparkles.length; i += 4) {
            if (sparkles[i + 2] >= 0) {
               --sparkles[i + 2];
               ++sparkles[i + 3];
               int frame = sparkles[i + 3] % 4;
               char lift = "\u0000\u0000\u0000\u0012\u0000\u0024\u0000\u0036".charAt(2 * frame + 1);
               char clipWidth = "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * frame);
               char clipHeight = "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * frame + 1);
               graphics.clipRect(sparkles[i + 0] - (cellPad >> 1), sparkles[i + 1], clipWidth, clipHeight);
               drawImage(graphics, 6, sparkles[i + 0] - (cellPad >> 1), sparkles[i + 1] - lift, 20);
               graphics.setClip(boardX, boardY, boardSize, boardSize);
               graphics.clipRect(sparkles[i + 0] - (cellPad >> 1), sparkles[i + 1], clipWidth, clipHeight);
               drawImage(graphics, 6, sparkles[i + 0] - (cellPad >> 1), sparkles[i + 1] - lift, 20);
            } else {
               sparkles[i + 0] = -1;
               sparkles[i + 1] = -1;
               sparkles[i + 2] = -1;
               sparkles[i + 3] = -1;
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   static void addSparkle(int x, int y, int frames) {
      int slot = 0;
      while (sparkles[slot] >= 0) {
         slot += 4;
         if (slot >= sparkles.length) {
            return;
         }
      }

      sparkles[slot + 0] = x;
      sparkles[slot + 1] = y;
      sparkles[slot + 2] = frames;
      sparkles[slot + 3] = nextRandom(4);
   }

   private static void drawMarker(Graphics graphics, int x, int y, int frame) {
      int shift;
      if (frame == 3) {
         shift = 2;
      } else if (frame == 4) {
         shift = 4;
      } else {
         if (frame > 4) {
            return;
         }

         shift = 0;
      }

      graphics.setClip(boardX, boardY, boardSize, boardSize);
      graphics.clipRect(x, y, 9, 9);
      drawImage(graphics, 32, x - (frame - shift) * 9, y, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawInfoPanel(Graphics graphics) {
      if (Game.panelTitle >= 0) {
         int lineHeight = getFontHeight(5);
         int panelHeight;
         int top;
         if (Game.panelExtra < 0) {
            panelHeight = 2 * lineHeight + 4 * imageHeight(130) + imageHeight(43);
            panelHeight += 8;
         } else {
            panelHeight = 3 * lineHeight + 4;
            if (Game.panelFooter >= 0) {
               panelHeight += lineHeight;
            }

            panelHeight += 8;
         }

         top = boardY + boardSize / 2 - panelHeight / 2;
         drawRoundPanel(graphics, boardX, top, boardSize, panelHeight, 18);
         if (Game.panelExtra < 0 && Game.state == 4) {
            // Direction icons; a pressed key shows the icon's second frame
            int size = imageWidth(110) >> 1;
            int frameX = (Game.held & Game.KEY_LEFT) != 0 ? size + 1 : 0;
            int iconX = centerX - 2 * size;
            int iconY = screenCenterY - size / 2;
            graphics.setClip(iconX, iconY, size, imageHeight(110));
            drawImage(graphics, 110, iconX - frameX, iconY, 20);
            size = imageWidth(109) >> 1;
            frameX = (Game.held & Game.KEY_RIGHT) != 0 ? 0 : size;
            iconX = centerX + size;
            iconY = screenCenterY - size / 2;
            graphics.setClip(iconX, iconY, size, imageHeight(109));
            drawImage(graphics, 109, iconX - frameX, iconY, 20);
            size = imageWidth(130) >> 1;
            iconX = centerX - size / 2;
            iconY = screenCenterY + size;
            frameX = (Game.held & Game.KEY_DOWN) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, imageHeight(130));
            drawImage(graphics, 130, iconX - frameX, iconY, 20);
            size = imageWidth(129) >> 1;
            iconX = centerX - size / 2;
            iconY = screenCenterY - size * 2;
            frameX = (Game.held & Game.KEY_UP) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, imageHeight(129));
            drawImage(graphics, 129, iconX - frameX, iconY, 20);
            size = imageWidth(43) >> 1;
            iconX = centerX - size / 2;
            iconY = screenCenterY - size / 2;
            frameX = (Game.held & Game.KEY_FIRE) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, imageHeight(43));
            drawImage(graphics, 43, iconX - frameX, iconY, 20);
            top += 4;
         } else {
            top = boardY + boardSize / 2 - 3 * lineHeight / 2;
            if (Game.panelFooter >= 0) {
               top -= lineHeight / 2;
            }
         }

         int textX = centerX;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         drawText(graphics, Game.panelTitle, textX, top, 5, 2);
         drawText(graphics, Game.panelText, textX, top + lineHeight, 5, 2);
         if (Game.panelExtra >= 0) {
            drawText(graphics, Game.panelExtra, textX, top + 2 * lineHeight, 5, 2);
         }

         if (Game.panelFooter >= 0) {
            drawText(graphics, Game.panelFooter, textX, top + 3 * lineHeight, 5, 2);
         }

      }
   }

    // particles flying out of every cleared cell of the 6x6 board
    private static void drawExplosions(Graphics g) {
        if (explosionFrame >= 0) {
            int size = imageWidth(54);
            int half = size >> 1;
            int lift = (4 - explosionFrame / 3) * size;
            int originX = boardX + 18;
            int originY = boardY + 18;
            for (int cell = 0; cell < 36; cell++) {
                if ((1L << cell & Game.clearedCells) != 0L) {
                    int cx = originX + 36 * (cell % 6);
                    int cy = originY + 36 * (cell / 6);
                    for (int i = 0; i < 32; i += 2) {
                        g.setClip(boardX, boardY, boardSize, boardSize);
                        int px = cx + fixedToInt(fixedMul(pulseOffsets[i + 0], 1024 * ((explosionFrame << 1) + 18)));
                        int py = cy + fixedToInt(fixedMul(pulseOffsets[i + 1], 1024 * ((explosionFrame << 1) + 18)));
                        g.clipRect(px - half, py - half, size, size);
                        drawImage(g, (int) "\u0036\u0037\u0038\u0039\u003a".charAt((i >> 1) % 5), px - half, py - half - lift, 20);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawRoundPanel(Graphics g, int x, int y, int w, int h, int arc) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.setColor(0x000000);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1, arc, arc);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void loadLoaderImages() {
        try {
            backgroundImage = Image.createImage("/l.png");
            boardImage = Image.createImage(new String(new char[]{
                '/','l','1','.','p','n','g'}));
            frameImage = Image.createImage(new String(new char[]{
                '/','l','2','.','p','n','g'}));
            overlayImage = Image.createImage(new String(new char[]{
                '/','l','3','.','p','n','g'}));
        } catch (Exception e) {
        }
    }

    private static void freeLoaderImages() {
        backgroundImage = null;
        boardImage = null;
        frameImage = null;
        overlayImage = null;
    }

    private static void drawLoader(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int barW = canvasWidth * 80 / 100;
        int barY;
        if (backgroundImage != null) {
            int boxH = backgroundImage.getHeight() + 10 + 10;
            int boxY = (canvasHeight - boxH) / 2;
            int baseY = boxY + 110;
            int tY = baseY;
            int tY2 = baseY;
            drawImageIfPresent(g, backgroundImage, canvasWidth / 2, boxY, 17);
            barY = boxY + (boxH - 10);
            if (overlayImage != null || boardImage != null || frameImage != null) {
                int baseX = (canvasWidth - backgroundImage.getWidth()) / 2;
                int tX = baseX;
                int tX2 = baseX;
                // shift the small sprites depending on the load progress
                if (loadProgress < 15) {
                    tX -= 2;
                    tX2 -= 2;
                    tY += 2;
                    tY2 += 2;
                } else if (loadProgress >= 20) {
                    if (loadProgress < 35) {
                        tY += 2;
                        tY2 += 2;
                    } else if (loadProgress >= 55 && loadProgress < 80) {
                        tX += 2;
                        tX2 += 2;
                        tY += 2;
                        tY2 += 2;
                    }
                }
                boolean draw2 = (loadProgress % 10 == 0);
                if (!draw2) {
                    g.setClip(10 + baseX, baseY - 4, overlayImage.getWidth(), overlayImage.getHeight());
                    drawImageIfPresent(g, overlayImage, 10 + baseX, baseY - 4, 20);
                    g.setClip(14 + tX, tY, 6, 6);
                    drawImageIfPresent(g, boardImage, 14 + tX, tY - 24, 20);
                    g.setClip(23 + tX2, tY2, 6, 6);
                    drawImageIfPresent(g, boardImage, 23 + tX2, tY2 - 24, 20);
                } else {
                    g.setClip(14 + baseX - 4, baseY - 4, frameImage.getWidth(), frameImage.getHeight());
                    drawImageIfPresent(g, frameImage, 14 + baseX - 4, baseY - 4, 20);
                }
            }
        } else {
            barY = (canvasHeight - 10) / 2;
        }
        if (loadProgress > 0) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x888888);
            g.fillRoundRect((canvasWidth - barW) / 2 + 0, barY, barW, 10, 3, 3);
            drawGradientBar(g, (canvasWidth - barW) / 2, barY + 1, barW / 2, 7, 136, 136, 136, 238, 238, 238, false);
            drawGradientBar(g, (canvasWidth - barW) / 2 + barW / 2, barY + 1, barW / 2, 7, 238, 238, 238, 136, 136, 136, false);
            int progW = Math.min(loadProgress * (barW - 2) / 100, (barW - 2));
            g.setColor(0xCC0000);
            g.fillRoundRect((canvasWidth - barW) / 2 + 1, barY + 1, progW, 8, 3, 3);
        }
    }

    private static void endCountChange() {
        fading = false;
        needsRedraw = true;
    }

    private static void startCountChange() {
        sparkTimer++;
        fading = true;
    }

    // number of score steps reached; each step is 10 points longer than the one before
    static int countSegments() {
        int i = 0;
        for (int acc = 0; acc <= endlessProgress; acc += 200 + 10 * i) {
            i++;
        }
        i--;
        return i;
    }

    private static void drawEndlessIcons(Graphics g) {
        int t = countSegments() % ("\u0053\u0054\u0055\u0056\u0057".length() + 1);
        if (t == 0) {
            if (countSegments() > 0 && sparkTimer != 0) {
                boardLoaded = true;
            } else {
                sparkTimer = 0;
            }
        }
        if (t > sparkTimer) {
            startCountChange();
        }
        int drawCount = t;
        int iconsY = canvasHeight - 36;
        if (fading) {
            drawCount = t - 1;
        }
        if (boardLoaded) {
            drawCount = "\u0053\u0054\u0055\u0056\u0057".length();
        }
        for (int i = 0; i < drawCount; i++) {
            g.setClip(28 + i * 18, iconsY - 0, 12 * 3, 12 * 3);
            drawImage(g, (int) "\u0053\u0054\u0055\u0056\u0057".charAt(i), 28 + i * 18 - 1, iconsY - 0 - 1, 20);
        }
        if (fading) {
            endCountChange();
        }
        if (backgroundLoaded) {
            clearTimer();
        }
    }

    private static void clearTimer() {
        backgroundLoaded = false;
        needsRedraw = true;
    }

    // cellBuffer holds groups: a stride followed by per-cell fields laid out stride apart
    private static void drawCellEffects(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int start = 0;
        int group = 1;
        if (cellBuffer[0] > 0 && pendingCount > 0) {
            short stride = cellBuffer[0];
            for (int i = 1; i <= start + stride + 1; i++) {
                if (i + 1 < cellBuffer.length) {
                    if (i == start + stride + 1) {
                        group++;
                        start = i + stride * 8 - stride;
                        if (start + 1 >= cellBuffer.length || group > pendingCount) {
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        stride = cellBuffer[start];
                        if (stride <= 0 || group > pendingCount) {
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        i = start;
                    } else if (cellBuffer[i + 1 * stride - stride] != -1) {
                        g.setClip(boardX, boardY, boardSize, boardSize);
                        short frame = cellBuffer[i + 1 * stride - stride];
                        short kind = cellBuffer[i + 8 * stride - stride];
                        short x = cellBuffer[i + 2 * stride - stride];
                        short y = cellBuffer[i + 3 * stride - stride];
                        switch (kind) {
                            case 3:
                                {
                                    int step;
                                    if (frame < 3) {
                                        step = frame;
                                    } else if (frame >= 8) {
                                        step = 3 - (frame - 8);
                                    } else {
                                        step = 3;
                                    }
                                    char lift = "\u0000\u0000\u0000\u0012\u0000\u0024\u0000\u0036".charAt(2 * step + 1);
                                    g.clipRect(x, y,
                                            "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * step),
                                            "\u0012\u0012\u0012\u0012\u0012\u0012\u0012\u0012".charAt(2 * step + 1));
                                    drawImage(g, 6, x, y - lift, 20);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void setSoundEnabled(boolean on) { soundEnabled = on; }
    public static boolean isSoundEnabled()            { return soundEnabled; }

    public static void releaseSound() {
        controlSound(-1, 1);
        if (player != null) {
            player.close();
            player = null;
        }
    }

    private static void loadSounds(int filterBit, boolean includeAll) {
        try {
            DataInputStream dis = new DataInputStream(soundName.getClass().getResourceAsStream(soundName));
            int n = dis.readUnsignedByte();
            dis.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                int filter = dis.readInt();
                int[] targets = new int[dis.readUnsignedByte()];
                int type = dis.readUnsignedByte();
                int gapSize = dis.readUnsignedByte();
                for (int j = 0; j < targets.length; j++) {
                    targets[j] = dis.readUnsignedByte();
                    dis.skip(gapSize);
                }

                byte[] value = null;
                if (type == 2) {
                    // locator string
                    String url = dis.readUTF();
                    for (int j = 0; j < targets.length; j++) {
                        soundFiles[targets[j]] = url;
                    }
                } else {
                    // raw sound data
                    int len = dis.readUnsignedShort();
                    if (includeAll || (filter & (1 << filterBit)) != 0) {
                        value = new byte[len];
                        readFully(dis, value, 0, len);
                    } else {
                        dis.skip(len);
                    }
                }

                for (int j = 0; j < targets.length; j++) {
                    soundData[targets[j]] = value;
                }
            }
            dis.close();
        } catch (Exception e) {}
    }

    public static void controlSound(int id, int command) {
        soundCommand(id, command, 0);
    }

    public static void soundCommand(int id, int command, int flags) {
        switch (command) {
            case 0: {
                // start
                if (!soundEnabled) break;
                do {
                    if (id < 0 || id >= soundData.length) break;
                    try {
                        char kind = "\u0000\u0000".charAt(id);
                        if (kind != -1) {
                            controlSound(-1, 1);
                            soundLooping = (flags & 1) != 0;
                            ByteArrayInputStream bais = null;
                            if (soundData[id] == null) {
                                player = Manager.createPlayer(soundFiles[id]);
                            } else {
                                bais = new ByteArrayInputStream((byte[]) soundData[id]);
                                player = Manager.createPlayer(bais, soundTypes[kind]);
                            }
                            if (player != null) {
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(soundLooping ? -1 : 1);
                                player.start();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                        }
                        soundId = id;
                    } catch (Exception e) {
                    }
                } while (false);
                break;
            }
            case 1: {
                // release and forget the current track
                soundId = -1;
            }
            case 2: {
                // falls through from case 1
                try {
                    if (player != null) {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                    if (soundLooping) {
                        soundQueued = soundId; // a looping track can be resumed later
                    }
                    soundId = -1;
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                // resume pending
                if (soundEnabled) {
                    if (soundQueued != -1) {
                        if (soundLooping) {
                            soundCommand(soundQueued, 0, 1);
                        }
                        soundQueued = -1;
                    }
                } else {
                    controlSound(-1, 1);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawGradientBar(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, boolean vertical) {
        int steps = vertical ? h : w;
        int dr = 10000 * (r2 - r1) / steps;
        int dg = 10000 * (g2 - g1) / steps;
        int db = 10000 * (b2 - b1) / steps;
        int cr = 10000 * r1;
        int cg = 10000 * g1;
        int cb = 10000 * b1;
        for (int i = 0; i < steps; i++) {
            g.setColor(cr / 10000, cg / 10000, cb / 10000);
            if (vertical) {
                g.drawLine(x, y + i, x + w, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h);
            }
            cr += dr;
            cg += dg;
            cb += db;
        }
    }

    static void setSoftKeyBar(boolean shown, int style, int bgColor) {
        softKeyBarShown = shown;
        softKeyBarStyle = style;
        softKeyBarColor = bgColor;
        updateScreenSize();
    }

    private static void measureSoftKeyHeight() {
        softKeyHeight = getFontHeight(5);
    }

    private static int mapKeyToMask(int key) {
        int mask = 0;
        switch (key) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                mask = 0 | 1 << key - Canvas.KEY_NUM0;
                break;
            default:
                break;
        }
        if ((!soundPaused) || (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)) {
            boolean matchedDigit = false;
            for (int i = 0; i < "\ufffa\ufff9123456789".length(); i++) {
                if (key == (short) "\ufffa\ufff9123456789".charAt(i)) {
                    mask |= 1 << "\u0016\u0017\u0001\u000e\u0003\u000c\u0010\r\u0007\u000f\t".charAt(i);
                    matchedDigit = true;
                }
            }
            int action = 0;
            if (instance != null) {
                try {
                    action = instance.getGameAction(key);
                } catch (IllegalArgumentException iae) {
                }
            }
            if (!matchedDigit) {
                switch (action) {
                    case Canvas.UP:
                        mask |= Game.KEY_UP;
                        break;
                    case Canvas.LEFT:
                        mask |= Game.KEY_LEFT;
                        break;
                    case Canvas.RIGHT:
                        mask |= Game.KEY_RIGHT;
                        break;
                    case Canvas.DOWN:
                        mask |= Game.KEY_DOWN;
                        break;
                    case Canvas.FIRE:
                        mask |= Game.KEY_FIRE;
                        break;
                    default:
                        break;
                }
            }
        }
        // soft keys count only while a label is bound to them
        if ((mask & Game.KEY_SOFT_LEFT) != 0 && softKeyBindings[0] < 0) {
            mask &= ~Game.KEY_SOFT_LEFT;
        }
        if ((mask & Game.KEY_SOFT_RIGHT) != 0 && softKeyBindings[1] < 0) {
            mask &= ~Game.KEY_SOFT_RIGHT;
        }
        return mask;
    }

    private static void pressKey(int key) {
        clearKeyState();
        int mask = mapKeyToMask(key);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    static int takePressedKeys() {
        int pressed = pressedKeys;
        pressedKeys = 0;
        return pressed;
    }

    static int getHeldKeys() {
        return heldKeys;
    }
    
    private static void releaseKey(int key) {
        heldKeys &= ~mapKeyToMask(key);
    }

    static void setSoftKeyLabels(int[] textIds, int[] sides) {
        if (softKeyLabels == null || softKeyLabels.length != textIds.length) {
            softKeyLabels = new String[textIds.length];
        }
        softKeySides = sides;
        for (int i = 0; i < textIds.length; i++) {
            softKeyLabels[i] = texts[textIds[i]];
        }
        System.arraycopy(sides, 0, softKeySides, 0, softKeySides.length);
    }

    static void unbindSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyBindings[i] = -1;
        }
    }

    static void bindSoftKey(int index) {
        softKeyBindings[softKeySides[index]] = index;
    }

    private static void drawSoftKeys(Graphics g, int textColor, int style, int bgColor) {
        int bg = bgColor;
        int tc = textColor;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (bg >= 0) {
            if (style == 1) {
                g.setColor(bg);
                g.fillRect(0, canvasHeight - softKeyBarHeight(), canvasWidth, softKeyBarHeight());
            }
        }
        int k = softKeyBindings[0];
        if (k != -1) {
            String label = softKeyLabels[k];
            int dx = softKeyMargin;
            int boxY = canvasHeight - softKeyHeight - softKeyMargin;
            if (style == 3) {
                if (bg >= 0) {
                    int w = measureString(label, 5);
                    g.setColor(bg);
                    g.fillRect(dx, boxY, w + 2, softKeyHeight);
                }
            }
            g.setColor(tc);
            drawAlignedString(g, label, 0, label.length(), dx + 0, boxY, 5, 1);
        }
        k = softKeyBindings[1];
        if (k != -1) {
            String label = softKeyLabels[k];
            int dx = canvasWidth - 1 - softKeyMargin;
            int boxY = canvasHeight - softKeyHeight - softKeyMargin;
            if (style == 3) {
                if (bg >= 0) {
                    int w = measureString(label, 5);
                    g.setColor(bg);
                    g.fillRect(dx - 1 - w, boxY, w + 2, softKeyHeight);
                }
            }
            g.setColor(tc);
            drawAlignedString(g, label, 0, label.length(), dx, boxY, 5, 3);
        }
    }

    private static int softKeyBarHeight() {
        return softKeyBarShown ? softKeyHeight + softKeyMargin * 2 : 0;
    }

    private static void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    static boolean isKeyBound(int side, int label) {
        if (softKeyBindings[side] == label) return true;
        return false;
    }

    public static void init() {
        loadLoaderImages();
        initFonts();
        loadSounds(1, true);
        measureSoftKeyHeight();
        updateScreenSize();
    }

    public static void setStage(int groupMask) {
        if (loadedGroupMask != groupMask) {
            loadedGroupMask = groupMask;
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    images[i] = null;
                }
            }
            System.gc();
            clearTables();
            loadImages(groupMask, false);
            loadTables();
            initLayout();
            return;
        }
    }

    // paces the loading screen so that 100% takes at least five seconds
    private static void updateProgress(int percent) {
        if (loadProgress < 0 && percent >= 0) {
            loadStartTime = System.currentTimeMillis();
        }
        if (percent >= 0 && !canvasHidden) {
            loadProgress = percent;
            long now = System.currentTimeMillis();
            long waitTime = (1000 * 5) * percent / 100 - (now - loadStartTime);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                }
            }
            if (now - lastLoaderRepaint > 100) {
                instance.repaint();
                instance.serviceRepaints();
                lastLoaderRepaint = now;
            }
        }
        if (percent < 0) {
            loadProgress = 100;
            instance.repaint();
            instance.serviceRepaints();
            loadProgress = percent;
            freeLoaderImages();
        }
    }
    public static boolean saveRecord(String storeName, byte[] data, int offset, int length) {
        boolean ok = false;
        RecordStore rs = (RecordStore) cache.get(storeName);
        try {
            if (rs == null) {
                rs = RecordStore.openRecordStore(storeName, true);
                cache.put(storeName, rs);
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, offset, length);
            } else {
                rs.addRecord(data, offset, length);
            }
            ok = true;
        } catch (Exception ex) {}

        return ok;
    }

    public static boolean deleteRecord(String storeName) {
        boolean ok = false;

        try {
            RecordStore rs;
            if ((rs = (RecordStore) cache.get(storeName)) != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {}
            }
            cache.remove(storeName);
            RecordStore.deleteRecordStore(storeName);
            ok = true;
        } catch (Exception ex) {}

        return ok;
    }

    public static byte[] loadRecord(String storeName) {
        RecordStore rs = (RecordStore) cache.get(storeName);
        byte[] result = null;

        try {
            if (rs == null) {
                rs = RecordStore.openRecordStore(storeName, false);
                cache.put(storeName, rs);
            }
            result = rs.getRecord(1);
        } catch (Exception ex) {}

        return result;
    }

    public static void closeAllStores() {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            RecordStore rs = (RecordStore) cache.get(keys.nextElement());
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    private static boolean storeExists(String name) {
        boolean exists = false;
        try {
        	RecordStore.openRecordStore(name, false).closeRecordStore();
            exists = true;
        } catch (Exception ex) {}
        return exists;
    }

    /**
     * Reads from the stream until exactly {@code len} bytes are read or the stream
     * ends. Returns total bytes read, or -1 if nothing was read.
     */
    private static int readFully(InputStream is, byte[] buf, int off, int len) {
        int totalRead = 0;
        try {
            if (is == null || buf == null || len + off > buf.length) {
                return -1;
            }
            while (totalRead < len) {
                int n = is.read(buf, off + totalRead, len - totalRead);
                if (n <= 0) {
                    break;
                }
                totalRead += n;
            }
        } catch (Exception ex) {}
        return totalRead > 0 ? totalRead : -1;
    }

    /**
     * Generates a random integer in range [0..upper) from the given generator.
     */
    private static int nextBounded(int upper, Random rng) {
        return (rng.nextInt() & 0x7FFFFFFF) % upper;
    }

    static int nextRandom(int upper) {
        return nextBounded(upper, random);
    }

    /**
     * Loads images from the packed resource file. For each of the 159 images it
     * holds a 32-bit mask, a 16-bit data size and, if the size is not 0, another
     * 32-bit mask followed by the data. Data is read when loading is forced or a
     * mask matches; an image without data of its own reuses the last data read.
     * Reports the progress while loading.
     */
    private static void loadImages(int groupMask, boolean forceAll) {
        InputStream is = imageResource.getClass().getResourceAsStream(imageResource);
        DataInputStream dis = new DataInputStream(is);
        byte[] buf = null;
        int actualSize = 0;
        try {
            buf = new byte[6752];
            for (int i = 0; i < 159; i++) {
                int imageMask = dis.readInt();
                boolean shouldLoad = forceAll || (imageMask & groupMask) != 0;
                int dataSize = dis.readUnsignedShort();
                if (dataSize != 0) {
                    int dataMask = dis.readInt();
                    if (shouldLoad || (dataMask & groupMask) != 0) {
                        actualSize = dataSize;
                        readFully(dis, buf, 0, dataSize);
                    } else {
                        dis.skipBytes(dataSize);
                    }
                }
                if (shouldLoad && images[i] == null) {
                    loadImage(i, buf, 0, actualSize);
                    updateProgress(i * 100 / 159);
                }
            }
            dis.close();
        } catch (Exception ex) {}
        updateProgress(-1);
    }

    /**
     * Searches back to the start of the group containing index (marked
     * by '\0'), then forward through the group for a loaded image whose code
     * matches code outside the bits of variantMask.
     */
    private static int findImage(int index, int code, int variantMask) {
        while ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(index) != 0) {
            --index;
        }
        do {
            if (images[index] != null && ((code ^ "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(index)) & ~variantMask) == 0) {
                return index;
            }
            ++index;
        } while (index < "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".length() && "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(index) != 0);
        return -1;
    }

    /**
     * Loads the palette replacement tables: a table count, then for each table
     * an entry count followed by 6-byte entries (original RGB, replacement RGB).
     * The offset where each table begins is stored in tableData.
     */
    private static void loadTables() {
        InputStream is = imageResource.getClass().getResourceAsStream("");
        dataBuffer = new byte[1382];
        readFully(is, dataBuffer, 0, 1382);
        byte tableCount = dataBuffer[0];
        short offset = 1;
        tableData = new short[tableCount];
        for (int i = 0; i < tableCount; i++) {
            byte entryCount = dataBuffer[offset];
            tableData[i] = offset;
            offset += 1 + entryCount * 6;
        }
    }

    /** Releases parsed table data. */
    private static void clearTables() {
        dataBuffer = null;
        tableData = null;
    }

    /**
     * Transforms raw PNG data by flipping and palette swapping.
     * The mode parameter encodes: bit 0 = horizontal flip, bit 1 = vertical flip,
     * bit 2 = enable palette swap, bits 8+ = palette group index.
     * Processes IHDR for dimensions, PLTE for palette recolor, IDAT for flipping
     * the pixels, and rewrites the affected checksums.
     */
    private static byte[] transformPng(byte[] png, int offset, int length, int mode) {
        if (mode == 0) {
            return png;
        }
        int pngOff = offset;
        int outOff = 0;
        if (decodeBuffer == null) {
            decodeBuffer = new byte[6752];
            System.arraycopy(png, pngOff, decodeBuffer, 0, 8);
        }
        boolean flipH = (mode & 1) != 0;
        boolean flipV = (mode & 2) != 0;
        boolean swapColors = (mode & 4) != 0;
        int paletteGroup = mode >> 8;
        pngOff += 8;
        outOff += 8;
        int imgW = 0;
        int imgH = 0;
        byte bitDepth = 0;
        int pixelsPerByte = 0;
        int mask = 0;
        int rowBytes = 0;
        while (pngOff < offset + length - 8) {
            if (!swapColors && !flipH && !flipV) {
                System.arraycopy(png, pngOff, decodeBuffer, outOff, length - pngOff);
                break;
            }
            int blockSize = readBigEndianInt(png, pngOff, 4);
            int chunkType = readBigEndianInt(png, pngOff + 4, 4);
            System.arraycopy(png, pngOff, decodeBuffer, outOff, blockSize + 12);
            if (swapColors && chunkType == 0x504c5445) {
                int tableIdx = tableData[paletteGroup];
                int colorCount = dataBuffer[tableIdx++] & 0xFF;
                for (int i = 0; i < blockSize / 3; i++) {
                    byte r = decodeBuffer[outOff + 8 + i * 3];
                    byte g = decodeBuffer[outOff + 8 + i * 3 + 1];
                    byte b = decodeBuffer[outOff + 8 + i * 3 + 2];
                    int match = -1;
                    for (int j = 0; j < colorCount; j++) {
                        if (r == dataBuffer[tableIdx + j * 6] && g == dataBuffer[tableIdx + j * 6 + 1] && b == dataBuffer[tableIdx + j * 6 + 2]) {
                            match = j;
                            break;
                        }
                    }
                    int entryOff = tableIdx + 6 * match;
                    if (match != -1) {
                        System.arraycopy(dataBuffer, entryOff + 3, decodeBuffer, outOff + 8 + i * 3, 3);
                    }
                }
                int crc = crc32(decodeBuffer, outOff + 4, blockSize + 4);
                writeBigEndianInt(decodeBuffer, crc, outOff + blockSize + 8, 4);
                swapColors = false;
            } else if (flipH || flipV) {
                if (chunkType == 0x49484452) {
                    imgW = readBigEndianInt(png, pngOff + 8, 4);
                    imgH = readBigEndianInt(png, pngOff + 12, 4);
                    bitDepth = png[pngOff + 16];
                    pixelsPerByte = 8 / bitDepth;
                    mask = (1 << bitDepth) - 1;
                    rowBytes = imgW * bitDepth / 8 + 1;
                    if (imgW * bitDepth % 8 != 0) {
                        ++rowBytes;
                    }
                } else if (chunkType == 0x49444154) {
                    int rowStart = outOff + 15;
                    int xLimit;
                    int yLimit;
                    if (flipH) {
                        xLimit = imgW / 2 + imgW % 2;
                        yLimit = imgH;
                    } else {
                        xLimit = imgW;
                        yLimit = imgH / 2 + imgH % 2;
                    }
                    boolean isOdd = (flipH && flipV && imgW % 2 != 0) ? true : false;
                    for (int x = 0; x < xLimit; x++) {
                        if (isOdd && x == xLimit - 1) {
                            yLimit /= 2;
                        }
                        for (int y = 0; y < yLimit; y++) {
                            if (!isOdd || x != xLimit - 1 || y <= imgH / 2) {
                                int pixelByte = y * rowBytes + 1 + x / pixelsPerByte;
                                int pixelBit = x % pixelsPerByte;
                                int mirrorByte;
                                int mirrorBit;
                                if (flipH & flipV) {
                                    mirrorByte = (imgH - y - 1) * rowBytes + 1 + (imgW - x - 1) / pixelsPerByte;
                                    mirrorBit = (imgW - x - 1) % pixelsPerByte;
                                } else if (flipH) {
                                    mirrorByte = y * rowBytes + 1 + (imgW - x - 1) / pixelsPerByte;
                                    mirrorBit = (imgW - x - 1) % pixelsPerByte;
                                } else {
                                    mirrorByte = (imgH - y - 1) * rowBytes + 1 + x / pixelsPerByte;
                                    mirrorBit = x % pixelsPerByte;
                                }
                                int pixelShift = (pixelsPerByte - pixelBit - 1) * bitDepth;
                                int mirrorShift = (pixelsPerByte - mirrorBit - 1) * bitDepth;
                                int pixelIndex = pixelByte + rowStart;
                                int mirrorIndex = mirrorByte + rowStart;
                                int pixelValue = decodeBuffer[pixelIndex] >> pixelShift & mask;
                                int mirrorValue = decodeBuffer[mirrorIndex] >> mirrorShift & mask;
                                decodeBuffer[pixelIndex] &= ~(mask << pixelShift);
                                decodeBuffer[mirrorIndex] &= ~(mask << mirrorShift);
                                decodeBuffer[pixelIndex] |= mirrorValue << pixelShift;
                                decodeBuffer[mirrorIndex] |= pixelValue << mirrorShift;
                            }
                        }
                    }
                    int adler = adler32(decodeBuffer, rowStart, blockSize - 11);
                    writeBigEndianInt(decodeBuffer, adler, outOff + blockSize + 4, 4);
                    int crc = crc32(decodeBuffer, outOff + 4, blockSize + 4);
                    writeBigEndianInt(decodeBuffer, crc, outOff + blockSize + 8, 4);
                    flipH = false;
                    flipV = false;
                }
            }
            pngOff += blockSize + 12;
            outOff += blockSize + 12;
        }
        return decodeBuffer;
    }

    /** Reads an N-byte big-endian integer from the byte array. */
    public static final int readBigEndianInt(byte[] data, int offset, int bytes) {
        int result = 0;
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            result |= (data[offset + i] & 0xFF) << s - 8 * i;
        }
        return result;
    }

    /** Writes an N-byte big-endian integer into the byte array. */
    public static void writeBigEndianInt(byte[] data, int value, int offset, int bytes) {
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte) (value >> s - 8 * i & 0xFF);
        }
    }

    /** Reads an N-byte big-endian long from the byte array. */
    public static final long readBigEndianLong(byte[] data, int offset, int bytes) {
        long result = 0L;
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            result |= (data[offset + i] & 0xFFL) << s - 8 * i;
        }
        return result;
    }

    /** Writes an N-byte big-endian long into the byte array. */
    public static void writeBigEndianLong(byte[] data, long value, int offset, int bytes) {
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte) (value >> s - 8 * i & 0xFFL);
        }
    }

    /** Reads a little-endian char (u16) from two bytes. */
    public static char readLittleEndianChar(byte[] data, int offset) {
        return (char) ((data[offset] & 0xFF) + (data[offset + 1] << 8));
    }

    /** Writes a little-endian char (u16) into two bytes. */
    public static void writeLittleEndianChar(byte[] data, char value, int offset) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) (value >> 8 & 0xFF);
    }

    /**
     * Computes CRC32 using the polynomial 0xEDB88320 (used for PNG chunk CRC).
     */
    private static int crc32(byte[] data, int offset, int length) {
        if (lookupTable == null) {
            lookupTable = new int[256];
            for (int n = 0; n <= 255; ++n) {
                int c = n;
                for (int k = 8; k > 0; --k) {
                    if ((c & 1) == 1) {
                        c = c >>> 1 ^ 0xEDB88320;
                    } else {
                        c >>>= 1;
                    }
                }
                lookupTable[n] = c;
            }
        }
        int crc = -1;
        while (length-- != 0) {
            crc = crc >>> 8 ^ lookupTable[(crc ^ data[offset++]) & 0xFF];
        }
        return ~crc;
    }

    /** Adler-32 checksum used in PNG IDAT chunk. */
    private static int adler32(byte[] data, int offset, int length) {
        int s1 = 1;
        int s2 = 0;
        for (int end = offset + length; offset < end; s2 = (s1 + s2) % 65521) {
            s1 = (s1 + (data[offset++] & 0xFF)) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static int bitCount(int x) {
        int n = 0;
        if (x < 0) {
            ++n;
            x &= 2147483647;
        }
        while (x != 0) {
            x &= x - 1;
            ++n;
        }
        return n;
    }

    /** Returns the bit position of the lowest set bit in {@code bits} >= start. */
    static int lowestSetBit(long bits, int start) {
        bits >>= start;
        for (int pos = 0; bits != 0L; bits >>= 1, pos++) {
            if ((bits & 1L) == 1L) {
                return start + pos;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the highest set bit, or -1 if {@code bits} is 0.
     * Fills all bits below the highest one (x |= x >> n) and counts them.
     */
    static int highestSetBit(long bits) {
        if (bits == 0L) {
            return -1;
        }
        long v = bits;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return bitCount64((v |= v >> 32) >>> 1);
    }

    /**
     * Counts the number of bits set in a long, using a table-free divide-and-conquer
     * approach.
     */
    static int bitCount64(long v) {
        v -= v >>> 1 & 0x5555555555555555L;
        v = (v >>> 2 & 0x3333333333333333L) + (v & 0x3333333333333333L);
        return (int) ((v + (v >>> 4) & 0xF0F0F0F0F0F0F0FL) * 0x101010101010101L >>> 56);
    }

    // Draws a horizontal bar sized to the given text and the text on top of it.
    private static void drawLabelBar(Graphics g, int textId, int textY) {
        int width = screenWidth;
        int labelWidth;
        if (textId != -1) {
            labelWidth = measureSubstring(texts[textId], 0, texts[textId].length(), 4);
        } else {
            labelWidth = 100;
        }

        int capWidth = imageWidth(140);
        int capHeight = imageHeight(140);
        int top = boardY + halfBoardSize - (capHeight >> 1);
        int halfCap = capWidth / 2;
        int left = centerX - labelWidth / 2 - width / 20 - halfCap;
        int right = centerX + labelWidth / 2 + width / 20;
        int middleX = left + halfCap;
        int middleWidth = right - middleX + 1;

        g.setClip(middleX, top, middleWidth, capHeight);
        for (int x = middleX; x < middleX + middleWidth; x += imageWidth(9)) {
            drawImage(g, 9, x, top, 20);
        }

        g.setClip(left, top, halfCap, capHeight);
        drawImage(g, 140, left, top, 20);
        g.setClip(right, top, halfCap, capHeight);
        drawImage(g, 140, right - halfCap, top, 20);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (textId != -1) {
            drawText(g, textId, centerX, textY, 4, 2);
        }
    }

    static void setScreen(int type) {

        Game.inMenu = true;
        patternTarget = -1;
        if (!menuMusicPlaying) controlSound(1, 1);
        if (!menuMusicPlaying) {
            menuMusicPlaying = true;
            soundCommand(0, 0, 1);
        }
        System.currentTimeMillis();
        unbindSoftKeys();
        menuScreen = type;
        String itemTexts = null;

        if (menuScreen == 0) {
            itemTexts = "\u0020\u001d\u001e\u001f\u0021\"\u0023";
        } else if (menuScreen == 1) {
            itemTexts = "$%&'";
            subMenuKeys = "FGHI";
            bindSoftKey(1);
        } else if (menuScreen == 4) {
            itemTexts = "JKLM";
            bindSoftKey(1);
        } else if (menuScreen == 3) {
            itemTexts = "\u0038\u003b\u003f\u0042\u0045";
            bindSoftKey(1);
        } else if (menuScreen == 5 || menuScreen == 6 || menuScreen == 7) {
            itemTexts = "\u002a\u002b";
        } else if (menuScreen == 2) {
            itemTexts = "\u0028\u0029";
            bindSoftKey(1);
        }

        menuItemCount = itemTexts.length();

        // Positions from which entries of the key string are skipped.
        int[] skipFrom = {-1, -1};
        if (menuScreen == 0) {
            if (Game.mode < 1) {
                skipFrom[0] = 0;
                menuItemCount--;
            }
        } else if (menuScreen == 3 && "\u0000".length() <= 1) {
            skipFrom[0] = 1;
            menuItemCount--;
        }

        int skipped = 0;

        for (int i = 0; i < menuItemCount; i++) {
            if (skipFrom[1] >= 0 && i + 1 >= skipFrom[1]) {
                skipped = 2;
            } else if (skipFrom[0] >= 0 && i >= skipFrom[0]) {
                skipped = 1;
            }
            menuLabels[i] = texts[itemTexts.charAt(i + skipped)];
            if (menuScreen == 1) {
                menuLabels[i + menuItemCount] = texts[subMenuKeys.charAt(i + skipped)];
            }
        }

        getFontHeight(4);

        menuInputFlags |= 1;

        menuCursor = 0;

        menuFlags |= 1;

        if (menuScreen == 1) {
            menuTextWidth = layoutText(menuLabels[menuCursor + menuItemCount], 0, menuLabels[menuCursor + menuItemCount].length(),
                    145, 70, 5, true);
        }
    }

    private static void clearMenuFlags(int mask) {
        menuFlags &= ~mask;
        menuInputFlags = menuFlags;
    }

    private static void setMenuFlags(int mask) {
        menuFlags |= mask;
    }

    private static void selectMenuItem() {

        boolean closeMenu = true;
        // The quit menu also ends in the reset confirmation handling below.
        boolean confirmReset = false;
        switch (menuScreen) {
            case 0:
                if (menuLabels[menuCursor] == texts[29]) {
                    if (Game.mode > 0 && !Game.progressSaved) {
                        Game.saveGame();
                    }
                    setScreen(1);
                    closeMenu = false;
                } else if (menuLabels[menuCursor] == texts[34]) {
                    setScreen(4);
                    closeMenu = false;
                } else if (menuLabels[menuCursor] == texts[31]) {
                    unbindSoftKeys();
                    Game.reloadScores();
                    setMenuState(9);
                    bindSoftKey(1);
                    frameIndex = 0;

                    for (int i = 0; i < 20; ++i) {
                        creatureDrops[i] = 1;
                    }
                    closeMenu = true;
                } else if (menuLabels[menuCursor] == texts[33]) {
                    setScreen(3);
                    closeMenu = false;
                } else if (menuLabels[menuCursor] == texts[30]) {
                    unbindSoftKeys();
                    setMenuState(4);
                    bindSoftKey(1);
                    frameIndex = 0;

                    for (int i = 0; i < 20; ++i) {
                        creatureDrops[i] = 1;
                    }
                    closeMenu = true;
                } else if (menuLabels[menuCursor] == texts[35]) {
                    setScreen(5);
                    closeMenu = false;
                } else if (menuLabels[menuCursor] == texts[69]) {
                    setScreen(7);
                    closeMenu = false;
                } else if (menuLabels[menuCursor] == texts[32]) {
                    resumeGame();
                    closeMenu = true;
                } else {
                    closeMenu = false;
                }
                break;

            case 1:
                int chosenMode;
                if (menuLabels[menuCursor] == texts[36]) {
                    chosenMode = 1;
                    blocksAllowed = true;
                } else if (menuLabels[menuCursor] == texts[37]) {
                    chosenMode = 2;
                } else if (menuLabels[menuCursor] == texts[38]) {
                    chosenMode = 3;
                    blocksAllowed = true;
                } else {
                    chosenMode = 4;
                    blocksAllowed = true;
                }

                boolean saveExists = false;
                if (chosenMode != 2) {
                    String storeName = "game1";
                    if (chosenMode == 3) {
                        storeName = "game3";
                    } else if (chosenMode == 4) {
                        storeName = "game4";
                    }
                    saveExists = storeExists(storeName);
                }

                if (!saveExists) {
                    if (chosenMode == 2 || Game.continueAvailable) {
                        Game.pendingMode = 0;
                        Game.leaveTutorial(true);
                        startNewGame(chosenMode);
                    } else {
                        Game.pendingMode = chosenMode;
                        Game.startPendingGame(false);
                    }
                    closeMenu = true;
                } else {
                    Game.requestedMode = chosenMode;
                    setScreen(2);
                    closeMenu = false;
                }
                break;

            case 2:
                if (menuLabels[menuCursor] == texts[40]) {
                    Game.checkpoint = -1;
                    Game.mode = Game.requestedMode;
                    savedLayoutMode = 0;
                    Game.savedState = 4;
                    Game.savedStep = 0;
                    savedTransitionFrame = 0;
                    Game.loadGame();
                    resumeGame();
                    closeMenu = true;
                } else {
                    setScreen(6);
                    closeMenu = false;
                }
                break;

            case 3:
                if (menuLabels[menuCursor] == texts[69]) {
                    setScreen(7);
                }
                closeMenu = false;
                break;

            case 4:
                if (menuLabels[menuCursor] == texts[75]) {
                    closeMenu = true;
                    setMenuState(8);
                    break;
                } else if (menuLabels[menuCursor] == texts[77]) {
                    closeMenu = true;
                    setMenuState(10);
                    break;
                } else if (menuLabels[menuCursor] == texts[74]) {

                    if (Game.mode > 0) {
                        Game.saveGame();
                    }

                    if (Game.requestedMode == 0 || Game.mode == 0) {
                        Game.menuAfterTutorial = true;
                    }

                    Game.tutorialRequested = true;
                    Game.startPendingGame(false);

                    closeMenu = true;
                    break;
                } else {
                    setMenuState(11);
                    closeMenu = true;
                    break;
                }

            case 5:
                if (menuLabels[menuCursor] == texts[42]) {
                    Game.midlet.destroyApp(true);
                } else if (menuLabels[menuCursor] == texts[43]) {
                    setScreen(0);
                    closeMenu = false;
                }
                confirmReset = true;
                break;

            case 6:
                if (menuLabels[menuCursor] == texts[42]) {
                    if (Game.requestedMode == 2 || Game.continueAvailable) {
                        Game.leaveTutorial(true);
                        startNewGame(Game.requestedMode);
                    } else {
                        Game.pendingMode = Game.requestedMode;
                        Game.startPendingGame(false);
                    }

                    closeMenu = true;
                    break;
                } else if (menuLabels[menuCursor] == texts[43]) {
                    setScreen(2);
                    closeMenu = false;
                }

                break;

            case 7:
                confirmReset = true;
                break;

            default:
                break;
        }

        if (confirmReset) {
            if (menuLabels[menuCursor] == texts[42]) {
                Game.introPending = true;
                Game.tutorialPending = true;
                Game.hintsPending = true;
                Game.tipsPending = true;
                Game.storyPending = true;
                Game.endingPending = true;
                Game.progress = 0;

                Game.checkpoint = -1;
                Game.storyId = -1;
                Game.checkpoint = -1;
                Game.continueAvailable = false;
                setScreen(3);
                closeMenu = false;
            } else if (menuLabels[menuCursor] == texts[43]) {
                setScreen(3);
                closeMenu = false;
            }
        }

        if (closeMenu) {
            clearMenuFlags(1);
        }

    }

    private static void resumeGame() {
        Game.inMenu = false;
        needsRedraw = true;
        clearPopups();

        if (Game.mode != 2) {
            menuMusicPlaying = false;
            controlSound(0, 1);
            soundCommand(1, 0, 1);
        }

        if (Game.mode >= 1) {
            setMenuState(savedLayoutMode);
            Game.setState(Game.savedState);
            Game.transitionState = Game.savedStep;
            transitionFrame = savedTransitionFrame;

            if (Game.state <= 1) Game.setState(4);
            if (Game.state == 12) {
                Game.storyId = -1;
                Game.state = Game.previousState;
                Game.showGameScreen();
            }

            unbindSoftKeys();

            bindSoftKey(0);

            if (Game.mode == 2) {
                setStage(21);
                if (isLevelDone(Game.level, Game.subLevel)) {
                    if (Game.state != 3) {
                        wrapTextEntry(158, 212, getFontHeight(5) * 2, 5, false);
                    } else {
                        wrapTextEntry(156, 212, getFontHeight(5) * 2, 5, false);
                    }
                }
                Game.bannerHidden = false;
                bindSoftKey(7);
            } else {
                if (groupCount <= 0 && !findMove(boardState)) {
                    Game.setState(10);
                }
                setStage(13);
                bindSoftKey(2);
            }

            boardVisible = true;
        }
    }

    static void startNewGame(int newMode) {

        needsRedraw = true;
        Game.progressSaved = false;
        settling = false;

        Game.mode = newMode;
        beginGame(newMode);

        unbindSoftKeys();

        bindSoftKey(0);

        if (newMode == 2) {
            setStage(21);
            if (Game.storyPending) Game.showStory(Game.PUZZLE_STORY);
            bindSoftKey(3);
        } else {
            setStage(13);
            bindSoftKey(2);
            if (menuMusicPlaying) {
                controlSound(0, 1);
                menuMusicPlaying = false;
                soundCommand(1, 0, 1);
            }
        }

        Game.inMenu = false;

        boardVisible = true;

        setMenuState(1);
    }


    private static void paintMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        frameIndex++;

        drawCreatures(g, 10, 20);
        g.fillRect(28, 42, 184, 220);

        drawSpriteList(g, "\u008d\u0019\u0027\u008d\u0019\u0106\u008e\u0019\u0027\u008e\u00d4\u0027");

        int bannerWidth = imageWidth(149);
        drawImage(g, 149, (screenWidth - bannerWidth) / 2, 0, 20);

        g.setClip(0, 0, screenWidth, screenHeight);

        int lineHeight = getFontHeight(4);
        int midX = centerX;
        int bannerHeight = imageHeight(149);
        int y = bannerHeight;
        if (menuScreen == 3) {
            paintOptions(g);

        } else {
            y++;
            if (menuScreen == 5) {
                drawText(g, 24, midX, y, 4, 2);
                y += 2 * lineHeight;
            }

            if (menuScreen == 7) {
                wrapTextEntry(26, 138, 110, 4, false);
                drawWrappedText(g, midX - 69, bannerHeight + 2, 2);
                y += 4 * lineHeight;
            }

            if (menuScreen == 6) {
                wrapTextEntry(25, 138, 110, 4, false);
                drawWrappedText(g, midX - 69, bannerHeight + 2, 2);
                y += 4 * lineHeight;
            } else if (menuScreen == 2) {
                y += 2 * lineHeight;
            }

            for (int item = 0; item < menuItemCount; item++) {
                if (item == menuCursor) {
                    // Animated arrows on both sides of the selected entry.
                    int arrowSize = imageWidth(54);
                    int arrowY = y + (lineHeight - arrowSize) / 2;
                    int itemWidth = measureString(menuLabels[item], 4);
                    int leftArrowX = midX - itemWidth / 2 - arrowSize - arrowSize / 2;
                    g.setClip(leftArrowX, arrowY, arrowSize, arrowSize);
                    int arrowFrame;
                    int frameOffset;
                    if ((arrowFrame = 2 + screenTicks / 3 % 5) < 5) {
                        frameOffset = arrowFrame * arrowSize;
                    } else {
                        frameOffset = (10 - arrowFrame - 1) * arrowSize;
                    }
                    drawImage(g, "\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e".charAt(2), leftArrowX, arrowY - frameOffset, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int rightX = leftArrowX + (itemWidth + 2 * arrowSize);
                    g.setClip(rightX, arrowY, arrowSize, arrowSize);
                    drawImage(g, "\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e".charAt(2), rightX, arrowY - frameOffset, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                drawAlignedString(g, menuLabels[item], 0, menuLabels[item].length(), midX, y, 4, 2);

                y += lineHeight;
            }

            if (menuScreen == 1) {
                drawWrappedText(g, centerX - (menuTextWidth >> 1), canvasHeight / 3 * 2 - 45, 2);
            }
        }

        drawCreatures(g, 1, 9);
    }

    private static void paintOptions(Graphics g) {

        int lineHeight = getFontHeight(4);

        int midX = centerX;
        int y = imageHeight(149) + lineHeight / 2;

        for (int item = 0; item < menuItemCount; item++) {
            if (item == menuCursor) {
                int arrowSize = imageWidth(54);
                int arrowY = y + (lineHeight - arrowSize) / 2;
                int itemWidth = measureString(menuLabels[item], 4);
                int leftArrowX = midX - itemWidth / 2 - arrowSize - arrowSize / 2;
                g.setClip(leftArrowX, arrowY, arrowSize, arrowSize);
                int arrowFrame;
                int frameOffset;
                if ((arrowFrame = 2 + screenTicks / 3 % 5) < 5) {
                    frameOffset = arrowFrame * arrowSize;
                } else {
                    frameOffset = (10 - arrowFrame - 1) * imageWidth(54);
                }
                drawImage(g, "\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e".charAt(2), leftArrowX, arrowY - frameOffset, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                int rightX = leftArrowX + (itemWidth + 2 * arrowSize);
                g.setClip(rightX, arrowY, arrowSize, arrowSize);
                drawImage(g, "\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e".charAt(2), rightX, arrowY - frameOffset, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            drawAlignedString(g, menuLabels[item], 0, menuLabels[item].length(), midX, y, 4, 2);

            y += lineHeight;

            if (item == menuCursor) {
                // Current value of the selected option.
                String value = null;
                if (menuLabels[item] == texts[56]) {
                    value = texts[isSoundEnabled() ? 57 : 58];
                } else if (menuLabels[item] == texts[59]) {
                    value = texts["\u0001".charAt(Game.language)];
                } else if (menuLabels[item] == texts[63]) {
                    value = texts[Game.vibrationMode == 0 ? 64 : 65];
                } else if (menuLabels[item] == texts[66]) {
                    value = texts[!Game.showHints ? 68 : 67];
                }

                if (value != null) {
                    g.setColor(16777215);
                    drawAlignedString(g, value, 0, value.length(), midX, y, 2, 2);
                    int valueWidth = measureString(value, 2);
                    int arrowShift = screenTicks / 2 % 3;

                    for (int lineLength = 4; lineLength >= 0; --lineLength) {
                        int leftLineX = midX - valueWidth / 2 - arrowShift - 9 + lineLength;
                        int lineTop = y + (lineHeight - lineLength) / 2;
                        g.drawLine(leftLineX, lineTop, leftLineX, lineTop + lineLength);
                        int rightLineX = midX + valueWidth / 2 + arrowShift + 9 - lineLength;
                        g.drawLine(rightLineX, lineTop, rightLineX, lineTop + lineLength);
                    }

                    y += getFontHeight(2);
                }
            }
        }

    }

    private static void paintInstructions(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawText(g, 81, centerX, 2, 4, 2);
        drawWrappedText(g, 2, 4 + getFontHeight(4), 1);
    }


    private static void paintAbout(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int lineHeight = getFontHeight(4);
        int titleY = 153 - 2 * lineHeight;

        int vWidth = charWidth('v', 2);

        int titleWidth = measureString(texts[82], 4);
        drawText(g, 82, (screenWidth - titleWidth) / 2, titleY - 80, 4, 1);
        g.setColor(16776960);
        drawAlignedString(g, "v", 0, "v".length(), 1, 0, 2, 1);

        drawAlignedString(g, Game.version, 0, Game.version.length(), 1 + (vWidth + 1), 0, 2, 1);
        int bodyY = 6 + lineHeight + 123 - 2 * lineHeight + 30;
        bodyY -= 80;
        drawWrappedText(g, 2, bodyY, 2);
    }

    private static void paintCredits(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(0, 65, screenWidth, screenHeight - 65 - softKeyBarHeight());
        drawWrappedText(g, 2, 65 - creditsScroll, 2);
    }

    private static void paintScores(Graphics g) {
        int lineHeight = getFontHeight(5);
        g.setClip(0, 0, screenWidth, screenHeight);
        int spaceWidth = charWidth(' ', 5);
        drawBackground(g);
        drawCreatures(g, 1, 9);
        drawImage(g, 150, 0, 0, 20);
        drawImage(g, 151, screenWidth, 0, 24);
        drawText(g, 78, centerX, 16, 5, 2);

        int y = 34;
        if (layoutMode == 9) {
            // Rows slide in one after another.
            int slideDistance = canvasWidth / 2;
            int rowDelay = 0;
            int nameWidth = measureChars(Game.highScoreNames, 0, 3, 5) + spaceWidth;
            for (int i = Game.highScores.length - 1; i >= 0; i--) {
                int slideOffset = 0;
                int rowFrames;
                if ((rowFrames = screenTicks - rowDelay) > 0) {
                    if (rowFrames < slideInFrames) {
                        slideOffset = slideDistance - slideDistance / slideInFrames * rowFrames;
                    }
                    y += lineHeight;
                    drawInt(g, Game.highScores[i], centerX + 30 + slideOffset, y, 5);
                    drawChars(g, Game.highScoreNames, i * 3, 3, centerX - 30 - nameWidth - slideOffset, y, 5);
                    rowDelay += 5;
                }
            }
            return;
        }
        if (layoutMode == 13) {
            int titleY = 34 + lineHeight;
            drawText(g, 80, centerX, titleY, 5, 2);

            int rowY = titleY + (lineHeight + lineHeight);
            int nameWidth = measureChars(Game.highScoreNames, 0, 3, 5) + spaceWidth;
            int cursorX = centerX - nameWidth + measureChars(Game.highScoreNames, 0, nameCursor, 5);
            drawInt(g, Game.highScores[0], centerX, rowY, 5);
            drawChars(g, Game.highScoreNames, 0, 3, centerX - nameWidth, rowY, 5);

            int arrowWidth = imageWidth(22) >> 1;
            g.setClip(cursorX, rowY - imageHeight(22), arrowWidth, imageHeight(22));
            drawImage(g, 22, cursorX - arrowWidth, rowY - imageHeight(22), 20);

            g.setClip(cursorX, rowY + lineHeight, arrowWidth, imageHeight(22));
            drawImage(g, 22, cursorX, rowY + lineHeight, 20);
        }
    }

    static boolean markUnlocked(int id) {
        if (!unlocked[id]) {
            Game.unlockedMask |= 1 << id;
            for (int i = 0; i < popupLeft.length; i++) {
                popupAge[i] = -1;
            }
            unlocked[id] = true;
            return true;
        }
        return false;
    }
}
