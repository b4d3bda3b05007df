import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {

    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int budget;
    static int boardWidth;
    static int boardHeight;
    static boolean dirty = false;
    static int mode = 1;
    static int modeOption = 0;
    static boolean exiting = false;
    static boolean needsRepaint = false;
    static String statusText = "";

    // Bild-Cache
    static Image[] images = new Image[159];
    static String[] texts = new String[159];
    static int backgroundColor = 16777215;

    // Rich Text Layout Engine
    static String currentText;
    static int contentSize;
    static int cursorX2;
    static int blinkTimer;
    static int bubbleCount;
    static int cursor2;
    private static int fontStyle;
    private static int lineSpacing;
    private static int[] lineRanges = new int[128];
    private static boolean scrollEnabled;
    private static int wrapWidth;

    static final int[] alignAnchors = {8, 0, 16};
    static final int[] fontStyleFlags = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] styleNames;
    static String[] styleLabels;
    static int[] styleColors;
    static int[] styleWidths;
    static int[] styleHeights;
    static boolean[] styleEnabled;
    static int styleCount;
    static int activeStyle;

    // Fortlaufende Indizes
    static final int INDEX_BASE = "".length();
    static final int INDEX_NONE = "".length() - 1;
    static final char NO_CHAR = (char) (INDEX_BASE - 1);
    static final int SLOT_0 = INDEX_BASE;
    static final int SLOT_1 = SLOT_0 + 1;
    static final int SLOT_2 = SLOT_1 + 1;
    static final int SLOT_3 = SLOT_2 + 1;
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
    static final int SLOT_18 = SLOT_17 + 1;
    static final int SLOT_19 = SLOT_18 + 1;
    static final int SLOT_20 = SLOT_19 + 1;
    static final int SLOT_21 = SLOT_20 + 1;
    static final int SLOT_22 = SLOT_21 + 1;
    static final int SLOT_23 = SLOT_22 + 1;
    static final int SLOT_24 = SLOT_23 + 1;
    static final int SLOT_25 = SLOT_24 + 1;
    static final int SLOT_26 = SLOT_25 + 1;
    static final int SLOT_COUNT = SLOT_26 + 1 - INDEX_BASE;
    static final int SLOT_END = INDEX_BASE + SLOT_COUNT;
    static final int SLOT_BACK_STEP = INDEX_NONE * 3 * 2;

    static final int[] counters = new int[5];
    static final short[] cellData = new short[400];
    static final int[] cellX = new int[36];
    static final int[] cellY = new int[36];
    static final int[] quadValues = new int[4];
    static final int SLOT_MASK = (1 << INDEX_BASE) - 1;
    static final long[] slotTimes = new long[SLOT_END];
    static final long[] slotStarts = new long[SLOT_END];
    static final long[] slotEnds = new long[SLOT_END];
    static final long[] slotDurations = new long[SLOT_END];
    static final int[] cellState = new int[36];
    static final long[] effectTimes = new long[13];
    static final int[] effectX = new int[13];
    static final int[] effectY = new int[13];
    static final boolean[] effectActive = new boolean[13];
    static final int[] digitValues = new int[10];
    static final int[] particleX = new int[30];
    static final int[] particleY = new int[30];
    static final int[] particleDx = new int[30];
    static final int[] particleDy = new int[30];
    static final int[] particleLife = new int[30];
    static final boolean[] particleActive = new boolean[30];
    static final int[] particleType = new int[30];
    static final int[] rowValues = new int[12];
    static final int[] rowDefaults = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] tileX = new int[36];
    static final int[] tileY = new int[36];
    static final int[] tileTargetX = new int[36];
    static final int[] tileTargetY = new int[36];
    static final int[] tileType = new int[36];
    static final int[] tileState = new int[36];
    static final int[] tileTimer = new int[36];
    static final int[] tileFrame = new int[36];
    static final int[] tileScore = new int[36];
    static int selection = 0;
    static int hoverIndex = 0;
    static boolean firstRun = true;
    static int pendingIndex = -1;
    static int pendingCount = 0;
    static boolean pendingActive = false;
    static int lastIndex = -1;
    static boolean locked = false;
    static int markStart = -1;
    static int markEnd = -1;
    static int markTarget = -1;
    static boolean dragging = false;
    static boolean swapping = false;
    static boolean falling = false;
    static boolean matching = false;
    static boolean settling = false;
    static long actionTime = 0L;
    static boolean hintShown = false;
    static boolean hintPending = false;
    static int speed = 2;
    static boolean bonusActive = false;
    static long startTime = 0L;
    static long elapsedTime = 0L;
    static int cursorX;
    static int cursorY;
    static int targetX;
    static int targetY;
    static int firstCell = -1;
    static int secondCell = -1;
    static int offsetX;
    static int offsetY;
    static int scrollX;
    static int scrollY;
    static int viewWidth;
    static int viewHeight;
    static int menuIndex = -1;
    static int menuTop = -1;
    static int menuTarget = -1;
    static int menuStep = 1;
    static int dialogId = -1;
    static int dialogResult = -1;
    static long dialogTime = 0L;
    static int frameX;
    static int frameY;
    static int frameWidth;
    static int frameHeight;
    static boolean frameVisible;
    static boolean frameModal;
    static int score = 0;
    static int highScore;
    static int level = 0;
    static int levelTarget;
    static int moves = 0;
    static int bonus;
    static int combo;
    static int maxCombo;
    static int timeLeft;
    static boolean soundOn = true;
    static int volume;
    static int currentTrack = -1;
    static int lives = 3;
    static int nextTrack = -1;
    static int lastTrack = -1;
    static int tick = 0;
    static int frame = 0;
    static long lastTick;
    static boolean gameOverShown = false;
    static boolean levelDone = false;
    static int stage = 0;
    static long stageTime = 0L;
    static String[] menuItems;
    static int menuCount;
    static int menuSelected;
    static int shakeX = 0;
    static int shakeY = 0;
    static int shakeTime = 0;
    static int shakePower = 0;
    static int popupId = -1;
    static int popupTimer;
    static boolean popupVisible = false;
    static int popupX;
    static int popupY;
    static boolean tutorialActive = false;
    static boolean tutorialDone = false;
    static final boolean[] achievementFlags = new boolean["".length()];
    static final int[] achievementValues = new int["".length()];
    static int achievementCount = 0;
    static final String[] nameTable = new String[32];
    static int textX;
    static int textY;
    static int textWidth;
    static boolean textScrolling = false;
    static int textSpeed = 1;
    static int textLine = -1;
    static final int[] patternRows = {};
    static final int[] patternCols = {};
    static int patternIndex = 0;
    static int patternStep = 0;
    static int patternTarget = -1;
    static int animFrame = 0;
    static int animTimer = 0;
    static int animCount;
    static int animSpeed = 3;
    static short[] historyFrom = new short[20];
    static short[] historyTo = new short[20];
    static int historyTop = -1;
    static int historyCount = 0;
    static String lastMessage = null;
    static final int[] keyCodes = new int[16];
    static int keyCount = 0;
    static int keyRepeat;
    static int repeatDelay = 10;
    static int repeatTimer = 0;
    static int repeatKey = 0;
    static final int CHAR_SET_SIZE = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static boolean showCursor = true;
    static int cursorBlink;
    static int layoutX = 0;
    static int layoutY = 0;
    static int layoutOffset = 0;
    static int panelWidth = 108;
    static int panelHeight = 216;
    static final int[] levelRows = {};
    static final int[] levelCols = {};
    static final int[] levelTypes = {};
    static final int[][] levelGrid = new int[12][64];
    static final int[] starX = new int[40];
    static final int[] starY = new int[40];
    static final String[] creditLines = {""};
    static final String[] helpLines = {""};
    static int helpPage = 0;
    static final int[] sparkX = new int[32];
    static final int[] sparkY = new int[32];
    static final int[] sparkDx = new int[32];
    static final int[] sparkDy = new int[32];
    static boolean sparksOn;
    static int sparkCount = 0;
    static int sparkTimer = 0;
    static int sparkColor;
    static int fadeLevel = 0;
    static int fadeStep = 0;
    static int fadeMax = 7;
    static int fadeColor = 24576;
    static boolean fading = false;
    static int transitionState = 0;
    static int transitionTime = 0;
    static int transitionFrom = 0;
    static int transitionTo = 0;
    static int transitionStep = 0;
    static int transitionLength = 11;
    static final int[] pixelBuffer = new int[128];
    static final int[] rowBuffer = new int[128];
    static final int[] columnBuffer = new int[32];
    static int bufferSize = 0;
    static final int[] paletteColors = new int[16];
    static int paletteIndex = -1;
    static Image backgroundImage = null;
    static Image boardImage = null;
    static Image frameImage = null;
    static Image overlayImage = null;
    static boolean backgroundLoaded = false;
    static boolean boardLoaded = false;
    public static int panelBottom = layoutY + panelHeight + 35;
    static int panelLeft;
    static int panelRight;
    static boolean fullRepaint = true;
    static int repaintCount = 0;
    static Graphics offscreenGraphics;
    static boolean offscreenReady;
    static int loadingStep = -1;
    private static boolean soundEnabled = true;
    private static Player player = null;
    private static String[] soundFiles = new String[2];
    private static Object[] soundData = new Object[2];
    private static String soundName = "";
    private static final String[] soundTypes = {"", "", "", "", ""};
    private static boolean soundPlaying;
    private static int soundId = -1;
    private static int soundQueued = -1;
    private static int soundLoops = 0;
    private static int soundVolume = 0;
    private static boolean soundPaused = false;
    private static int soundTimer = 0;
    static String[] resourceNames;
    static int[] resourceSizes;
    static int[] resourceOffsets = new int[2];
    static int resourceCount;
    private static int resourceIndex;
    static int overlayMode;
    static long timerStart;
    static long timerEnd;
    static Hashtable cache;
    static final Random random;
    static byte[] dataBuffer;
    static short[] tableData;
    private static int[] lookupTable;
    static byte[] decodeBuffer;

    static {
        int[] pair = {2, 4};
        resourceIndex = 0;
        overlayMode = -1;
        timerStart = 0L;
        cache = new Hashtable<>(5);
        random = new Random();
    }

    private static void drawImage(Graphics g, int index, int x, int y, int anchor, int flags) {
        int bits = flags
                ^ ""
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
        int shareBits = (info = ""
                .charAt(index)) & 0xb;
        int key = info & 0xffff ^ shareBits;
        int shared;
        if ((shared = findSharedImage(index, key, 11)) == -1) {
            byte[] bytes = decodeImage(data, offset, length, key);
            images[index] = Image.createImage(bytes, 0, length);
            // Vorgänger, die dasselbe Bild teilen, mit belegen
            for (; shareBits != 0 && images[--index] == null; shareBits = ""
                    .charAt(index) & 0xb) {
                images[index] = images[index + 1];
            }
        } else {
            images[index] = images[shared];
        }
    }

    private static int cellRow(int idx) {
        if (images[idx] != null) {
            return images[idx].getWidth();
        }
        return 0;
    }

    private static int cellColumn(int idx) {
        if (images[idx] != null) {
            return images[idx].getHeight();
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (exiting) {
            showNotify();
        }
        if (needsRepaint && !exiting) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fullRepaint = true;
            needsRepaint = false;
        }
        if (overlayMode < 0) {
            if (Game.started) {
                paintScreen(g);
                if (dirty) {
                    paintSoftKeys(g, 16777215, mode, modeOption);
                    return;
                }
            }
        } else {
            paintOverlay(g);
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
        boardWidth = getWidth();
        boardHeight = getHeight();
        updateScreenSize();
    }

    private static void updateScreenSize() {
        screenWidth = boardWidth;
        screenHeight = boardHeight;
        if (dirty && mode == 1) {
            screenHeight -= softKeyBarHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        budget = (screenHeight >> 1) + (screenHeight & 1);
    }

    protected final void hideNotify() {
        controlSound(-1, 2);
        exiting = true;
        Game.midlet.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        controlSound(-1, 3);
        clearKeyState();
        exiting = false;
        needsRepaint = true;
    }

    private static void verifyClass() {
        loadClasses();
    }

    static void loadTextBlock(int i) {
        if (texts[0] == null) {
            drawLabel("", 0, 10);
        }
        drawLabel(new StringBuffer().append("").append(texts["".charAt(i)]).toString(), 10, 149);
    }

    /**
     * Liest count UTF-Strings aus der Ressource file ab Index from in texts ein.
     */
    private static void drawLabel(String file, int from, int count) {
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

    static int layoutTextBlock(int index, int width, int height, int style, boolean scrollable) {
        return layoutText(texts[index], 0, texts[index].length(), width, height, style, scrollable);
    }

    /**
     * Bricht den Text in Zeilen um und legt Start und Länge jeder Zeile in lineRanges ab.
     */
    private static int layoutText(String text, int startIndex, int levelCount, int alignment, int boxHeight, int anchor, boolean scrollable) {
        char CS = '\0';
        if (text.charAt(0) == '@') {
            CS = text.charAt(1);
            startIndex += 2;
            levelCount -= 2;
        }
        currentText = text;
        bubbleCount = alignment;
        cursor2 = boxHeight;
        fontStyle = anchor;
        lineSpacing = getFontHeight(anchor);
        contentSize = 0;
        cursorX2 = 0;
        blinkTimer = cursor2 / lineSpacing;
        wrapWidth = bubbleCount;
        scrollEnabled = scrollable;
        if (scrollable) {
            // Platz für die Scrollleiste
            wrapWidth -= 7;
        }

        int lineW = 0;
        int lineI = startIndex;
        int breakIndex = startIndex;
        int breakWidth = 0;
        int endIndex = startIndex + levelCount;
        int lastLimit = startIndex;
        int lastSpace = startIndex;

        for (int i = startIndex; i < endIndex; i++) {
            char c;
            if (!isDigitChar(c = text.charAt(i)) && c != CS) {
                int CX = charWidth(c, anchor);
                int sum = lineW + CX;

                if (isSpace(c)) {
                    if (lastSpace < i - 1) {
                        lastLimit = i;
                    }
                    breakIndex = i + 1;
                    breakWidth = 0;
                    lastSpace = i;
                    lineW = sum;
                } else if (sum > wrapWidth) {
                    if (breakIndex > lineI) {
                        lineRanges[contentSize++] = lineI << 16 | lastLimit - lineI;
                        lineI = breakIndex;
                        lineW = breakWidth + CX;
                    } else {
                        lineRanges[contentSize++] = lineI << 16 | i - lineI;
                        lineI = i;
                        lineW = CX;
                        breakIndex = i;
                        breakWidth = CX;
                    }
                } else {
                    lineW = sum;
                    breakWidth += CX;
                }
            } else {
                lineRanges[contentSize++] = lineI << 16 | i - lineI;
                lineI = i + 1;
                lineW = 0;
                breakIndex = i + 1;
                breakWidth = 0;
            }
        }

        if (lineW > 0) {
            lineRanges[contentSize++] = lineI << 16 | endIndex - lineI;
        }

        if (contentSize < blinkTimer) {
            blinkTimer = contentSize;
        }

        return wrapWidth;
    }

    private static final boolean isSpace(char c) {
        if (c != ' ' && c != '\t') {
            return false;
        }
        return true;
    }

    private static boolean isDigitChar(char c) {
        if (c == '\n') {
            return true;
        }
        return false;
    }

    private static void drawWrappedText(Graphics g, int x, int y, int alignment) {
        if (contentSize > 0) {
            int drawY = y;
            int drawX = x;

            if (alignment == 2) {
                drawX += wrapWidth / 2;
            } else if (alignment == 3) {
                drawX += wrapWidth;
            }

            for (int i = cursorX2; i < cursorX2 + blinkTimer; i++) {
                int lineI = lineRanges[i] >> 16 & 0xFFFF;
                int len = lineRanges[i] & 0xFFFF;
                if (len > 0) {
                    drawAlignedString(g, currentText, lineI, len, drawX, drawY, fontStyle, alignment);
                }
                drawY += lineSpacing;
            }

            // Scrollpfeile und Scrollbalken
            if (scrollEnabled && blinkTimer < contentSize) {
                g.setColor(backgroundColor);
                int barX = x + wrapWidth + 1;
                int arrowSize = 5;

                for (int i = 0; i < arrowSize; i++) {
                    g.drawLine(barX + arrowSize / 2 - i / 2, y + 1 + i, barX + arrowSize / 2 + i / 2, y + 1 + i);
                    g.drawLine(barX + arrowSize / 2 - i / 2, y + cursor2 - 1 - i, barX + arrowSize / 2 + i / 2, y + cursor2 - 1 - i);
                }
                int barY = y + arrowSize + 2;
                int barHeight = cursor2 - arrowSize * 2 - 4;
                int thumbHeight = Math.min(blinkTimer * barHeight / contentSize, cursor2);
                g.fillRect(barX, barY + cursorX2 * (barHeight - thumbHeight) / (contentSize - blinkTimer), arrowSize, thumbHeight);
            }
        }
    }

}
