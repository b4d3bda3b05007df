/*
 * A full-screen MIDP game canvas for a puzzle game, with nearly all state held in static fields
 * shared by every method. The platform drives it through paint, key callbacks and hide/show
 * notifications. paint clears the screen after a resume and then draws either the game frame or a
 * loading screen. Label strings are loaded from UTF resources into one table. A word-wrapper
 * splits a label into packed line entries in shared statics, which the line drawer and the
 * scroller then read, so wrapText must run before drawWrappedLines or scrollBy.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The constructor stores the one live canvas in instance; the rest of the state is static, so
 * every method works on the same fields.
 */
public final class PuzzleCanvas extends GameCanvas {

    /**
     * Set by the constructor so that static code can reach the canvas object.
     */
    static PuzzleCanvas instance;

    /**
     * screenWidth and screenHeight are the usable area, derived from screenWidth2/screenHeight2 in
     * updateScreenSize.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * centerX and cellSize hold half the usable width and height, rounded up by updateScreenSize.
     */
    static int centerX;
    static int cellSize;
    /**
     * Full logical size, fixed at 176x204 by the constructor before the usable area is derived.
     */
    static int screenWidth2;
    static int screenHeight2;
    /**
     * When set while fontScale is 1, updateScreenSize takes the label area's height off
     * screenHeight, and paint draws the labels after the frame.
     */
    static boolean hasOverlay = false;
    static int fontScale = 1;
    static int lastKeys = 0;
    /**
     * hideNotify sets paused and showNotify clears it; needsRedraw makes the next paint clear the
     * whole screen to black.
     */
    static boolean paused = false;
    static boolean needsRedraw = false;
    static String currentText = "";
    /**
     * Sprite slots filled by loadImage; several slots may point at the same Image object.
     */
    static Image[] images = new Image[138];
    /**
     * Slots 0-9 hold resource names loaded once, and slots 10-159 hold the strings of the resource
     * last chosen by drawStringById.
     */
    static String[] labels = new String[160];
    static int colorWhite = 0xffffff;
    /**
     * Wrap state written by wrapText and read by drawWrappedLines and scrollBy: the text, the
     * number of wrapped lines, the first visible line, the visible line count, the box width and
     * the box height.
     */
    static String currentTextBuffer;
    static int lineCount2;
    static int firstLine;
    static int dropTimer;
    static int cursorStep;
    static int columnCount;
    private static int wrapWidth;
    private static int lineHeight;
    /**
     * Each entry packs one wrapped line as start << 16 | length, so starts and lengths must fit in
     * 16 bits and a text can wrap to at most 128 lines.
     */
    private static int[] wrapBuffer = new int[128];
    private static boolean enabledFlag;
    private static int wrapMaxWidth;

    /**
     * Turns the sprite's flag character, XORed with mirror, into a Sprite transform: bit 1 gives 2
     * (mirror), bit 2 XORs in 1 and bit 8 XORs in 5. For example, flags 3 give 2 ^ 1 = 3, a
     * 180-degree rotation.
     */
    private static void drawSprite(Graphics graphics, int index, int x, int y, int anchor, int mirror) {
        // XOR lets a caller flip a flag that the sprite already has, not just set it.
        int flags = mirror ^ "".charAt(index);
        int transform = 0;
        if ((flags & 1) != 0) {
            transform = 2;
        }
        if ((flags & 2) != 0) {
            transform ^= 1;
        }
        if ((flags & 8) != 0) {
            transform ^= 5;
        }

        // A slot that is still empty draws nothing instead of failing.
        if (images[index] != null) {
            int width = images[index].getWidth();
            int height = images[index].getHeight();
            graphics.drawRegion(images[index], 0, 0, width, height, transform, x, y, anchor);
        }
    }

    /**
     * Draws the sprite with only its own flags, since mirror is 0.
     */
    private static void drawSpriteAt(Graphics graphics, int index, int x, int y, int anchor) {
        drawSprite(graphics, index, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Builds the Image for a slot, or shares one already built. The slot's character gives the
     * flag bits in mask (bits 0xb) and the lookup key in the remaining bits.
     */
    private static void loadImage(int index, byte[] data, int offset, int length) {

        char ch;
        int mask = (ch = "".charAt(index)) & 0xb;
        // XOR with the masked bits clears them, so the key is the character without its flag bits;
        // e.g. 0x1B gives mask 0x0B and key 0x10.
        int key = ((ch & 0xffff) ^ mask);

        int found;
        // A result of -1 means no loaded slot matches this key, so the data must be unpacked here.
        if ((found = findImageIndex(index, key, 11)) == -1) {
            byte[] unpacked = unpackImage(data, offset, length, key);
            images[index] = Image.createImage(unpacked, 0, length);
            // Empty slots before this one share the same image
            while (mask != 0 && images[--index] == null) {
                images[index] = images[index + 1];
                mask = "".charAt(index) & 0xb;
            }

        } else {
            // Shares the existing Image object rather than decoding the data again.
            images[index] = images[found];
        }
    }

    /**
     * Returns 0 for an empty slot, so layout code can measure before images are loaded.
     */
    private static int getImageWidth(int index) {
        if (images[index] != null) {
            return images[index].getWidth();
        }

        return 0;
    }

    private static int getImageHeight(int index) {
        if (images[index] != null) {
            return images[index].getHeight();
        }

        return 0;
    }

    /**
     * Runs on every repaint. A paint that arrives while paused calls showNotify itself, which
     * clears paused and sets needsRedraw, so that same paint then clears the screen.
     */
    public final void paint(Graphics graphics) {
        if (paused) {
            showNotify();
        }
        if (needsRedraw && !paused) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The screen was just wiped, so the bar must be drawn again.
            barDirty = true;
            needsRedraw = false;
        }

        // A negative activeScreen means the game frame is drawn, but only once Game.loaded is set;
        // any other value shows the loading screen.
        if (activeScreen < 0) {
            if (Game.loaded) {
                paintFrame(graphics);
                if (hasOverlay) {
                    drawLabels(graphics, 0xffffff, fontScale, lastKeys);
                }
            }
        } else {
            drawLoading(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        registerKeyPress(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        registerKeyRelease(keyCode);
    }

    public PuzzleCanvas() {
        // false leaves key events switched on, so keyPressed and keyReleased are called.
        super(false);
        instance = this;
        this.setFullScreenMode(true);
        screenWidth2 = 176;
        screenHeight2 = 204;
        updateScreenSize();
    }

    /**
     * Derives the usable area from the logical size. For 176x204 with no overlay this gives
     * centerX 88 and cellSize 102; the `& 1` term rounds odd sizes up, so 175 would give 88.
     */
    private static void updateScreenSize() {
        screenWidth = screenWidth2;
        screenHeight = screenHeight2;
        if (hasOverlay && fontScale == 1) {
            screenHeight -= getLabelAreaHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        cellSize = (screenHeight >> 1) + (screenHeight & 1);
    }

    /**
     * Called when the canvas leaves the screen: sends sound command 2, marks the game paused and
     * pauses the application.
     */
    protected final void hideNotify() {
        setSoundCommand(-1, 2);
        paused = true;
        Game.instance.pauseApp();
    }

    /**
     * Called when the canvas is shown again: restores full-screen mode, sends sound command 3 and
     * resets keys before clearing paused. needsRedraw forces the next paint to clear the screen.
     */
    protected final void showNotify() {
        this.setFullScreenMode(true);
        setSoundCommand(-1, 3);
        resetKeys();
        paused = false;
        needsRedraw = true;
    }

    private static void resetState2() {
        loadFontData();
    }

    /**
     * On the first call, loads the 10 resource names into slots 0-9. It then uses the id's
     * character to pick one of those names and loads 150 strings from that resource into slots
     * 10-159, replacing the previous set.
     */
    static void drawStringById(int id) {
        if (labels[0] == null) {
            loadStrings("", 0, 10);
        }

        loadStrings("" + labels["".charAt(id)], 10, 150);
    }

    /**
     * Reads count UTF strings in order into labels[start..]. Any exception ends the read silently,
     * so slots read before the failure keep their new values and later slots keep their old ones.
     */
    private static void loadStrings(String name, int start, int count) {
        try {
            InputStream resourceAsStream = name.getClass().getResourceAsStream(name);
            DataInputStream stream = new DataInputStream(resourceAsStream);

            for (int _id = 0; _id < count; ++_id) {
                labels[start + _id] = stream.readUTF();
            }

            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the whole label at index and returns the usable line width.
     */
    static int layoutText(int index, int boxWidth, int boxHeight, int fontIndex, boolean wrap) {
        return wrapText(labels[index], 0, labels[index].length(), boxWidth, boxHeight, fontIndex, wrap);
    }

    /**
     * Splits text[start, start+length) into lines no wider than the usable width and writes them
     * to wrapBuffer. It breaks after the last whole word where it can, and mid-word only when a
     * single word is too wide. Example, width 20 with 4-pixel glyphs: "ab cd ef" overflows at 'e',
     * so it emits "ab cd" (start 0, length 5) and then "ef" (start 6).
     */
    private static int wrapText(String text, int start, int length, int boxWidth, int boxHeight, int fontIndex, boolean wrap) {
        char marker = '\0';
        // charAt(0) requires a non-empty text. An '@' prefix supplies a second break character and
        // is skipped when wrapping.
        if (text.charAt(0) == '@') {
            // A leading '@' is followed by an extra line-break character
            marker = text.charAt(1);
            start += 2;
            length -= 2;
        }

        currentTextBuffer = text;
        cursorStep = boxWidth;

        columnCount = boxHeight;
        wrapWidth = fontIndex;
        lineHeight = getGlyphHeight(fontIndex);
        lineCount2 = 0;
        firstLine = 0;

        // Visible line count is the box height divided by the glyph height, e.g. 60 / 12 = 5, so
        // the font's glyph height must be non-zero.
        dropTimer = columnCount / lineHeight;

        wrapMaxWidth = cursorStep;
        enabledFlag = wrap;

        if (wrap) {
            // leave room for the scroll bar
            wrapMaxWidth -= 7;
        }

        // The previous-space index marks where the last complete word ended, the next-space index
        // marks where the current word begins, and the last-character width is the width of the
        // current word so far.
        int _currentLineWidth = 0;
        int currentLineStart = start;
        int _previousSpaceBeforeWordInLine = start;
        int _nextSpaceBeforeWordInLine = start;
        int _lastCharacterWidth = 0;
        int lastSpace = start;

        int end = start + length;

        for (int idx = start; idx < end; idx++) {
            char currentChar;

            // The break character itself is not part of either line, which is why the next line
            // starts at idx + 1.
            if (isNewline(currentChar = text.charAt(idx)) || currentChar == marker) {
                wrapBuffer[lineCount2++] = currentLineStart << 16 | (idx - currentLineStart);
                currentLineStart = idx + 1;
                _currentLineWidth = 0;
                _nextSpaceBeforeWordInLine = idx + 1;
                _lastCharacterWidth = 0;
            } else {
                int cw;
                _currentLineWidth += (cw = getCharWidth(currentChar, fontIndex));

                if (isSpace(currentChar)) {
                    // Only a space that follows a non-space moves the break point, so a run of
                    // spaces ends the line at its first space.
                    if (lastSpace < idx - 1) {
                        _previousSpaceBeforeWordInLine = idx;
                    }
                    _nextSpaceBeforeWordInLine = idx + 1;
                    _lastCharacterWidth = 0;
                    lastSpace = idx;
                } else {
                    // Only a non-space can trigger a break; trailing spaces may run past the width
                    // without starting a new line.
                    if (_currentLineWidth > wrapMaxWidth) {  // start from new line
                        // A word boundary exists in this line: end the line at the previous word
                        // and carry the current word's width onto the new line.
                        if (_nextSpaceBeforeWordInLine > currentLineStart) {
                            wrapBuffer[lineCount2++] = currentLineStart << 16 | (_previousSpaceBeforeWordInLine - currentLineStart);
                            currentLineStart = _nextSpaceBeforeWordInLine;
                            _currentLineWidth = 0;
                            _currentLineWidth += _lastCharacterWidth;
                            _currentLineWidth += cw;
                        } else {
                            // A single word is wider than the line, so it is cut just before this
                            // character.
                            wrapBuffer[lineCount2++] = currentLineStart << 16 | (idx - currentLineStart);
                            currentLineStart = idx;
                            _currentLineWidth = 0;
                            _currentLineWidth += cw;
                            _nextSpaceBeforeWordInLine = idx;
                            _lastCharacterWidth = 0;
                            _lastCharacterWidth += cw;
                        }
                    } else {
                        _lastCharacterWidth += cw;
                    }
                }
            }
        }

        // Emits the final line when it has content that no break character closed.
        if (_currentLineWidth > 0) {
            wrapBuffer[lineCount2++] = currentLineStart << 16 | (end - currentLineStart);
        }

        // Short texts show only as many lines as they have, which keeps drawWrappedLines from
        // reading past lineCount2.
        if (lineCount2 < dropTimer) {
            dropTimer = lineCount2;
        }
        return wrapMaxWidth;
    }

    private static final boolean isSpace(char ch) {
        if (ch != ' ' && ch != '\t') {
            return false;
        }

        return true;
    }

    private static boolean isNewline(char ch) {
        if (ch == '\n') {
            return true;
        }

        return false;
    }

    /**
     * Draws the visible lines firstLine to firstLine + dropTimer - 1, each one line height lower.
     * For align 2 or 3, x is moved to the middle or right edge of the usable width. Empty entries,
     * such as blank lines, are not drawn but still take up their row.
     */
    private static void drawWrappedLines(Graphics graphics, int x, int y, int align) {
        if (lineCount2 > 0) {
            int lineY = y;
            int lineX = x;

            if (align == 2) { // CENTER
                lineX += wrapMaxWidth / 2;
            } else if (align == 3) {  // RIGHT
                lineX += wrapMaxWidth;
            }

            int firstIdx = firstLine;
            int lastIdx = firstLine + dropTimer;
            int segStart;
            int segLen;  // length of row to extract

            while (firstIdx < lastIdx) {
                segStart = wrapBuffer[firstIdx] >> 16 & 0xffff;

                if ((segLen = wrapBuffer[firstIdx] & 0xffff) > 0) {
                    drawAlignedString(graphics, currentTextBuffer, segStart, segLen, lineX, lineY, wrapWidth, align);
                }

                lineY += lineHeight;
                ++firstIdx;
            }

            // The scroll bar appears only for wrapped texts that have more lines than fit in the
            // box.
            if (enabledFlag && dropTimer < lineCount2) {
                graphics.setColor(colorWhite);

                int scrollX = x + wrapMaxWidth + 1;
                // Paint vertical scroller
                for (int tick = 0; tick < 5; tick++) {
                    graphics.drawLine(scrollX + 2 - tick / 2, y + 1 + tick,
                            scrollX + 2 + tick / 2, y + 1 + tick);
                    graphics.drawLine(scrollX + 2 - tick / 2, y + columnCount - 1 - tick,
                            scrollX + 2 + tick / 2, y + columnCount - 1 - tick);
                }

                // Example: height 60, 20 lines, 5 visible gives barH 46 and a thumb 11 pixels
                // tall. At firstLine 15 it sits at y + 7 + 15 * 35 / 15 = y + 42. The guard above
                // keeps lineCount2 - dropTimer positive.
                int barH = columnCount - 10 - 4;
                int min = Math.min(dropTimer * barH / lineCount2, columnCount);
                graphics.fillRect(scrollX, y + 5 + 2 + firstLine * (barH - min) / (lineCount2 - dropTimer),
                        5, min);
            }
        }
    }

    /**
     * Keeps firstLine within 0 to lineCount2 - dropTimer; with 20 lines and 5 visible, a scroll
     * past the end stops at 15.
     */
    private static void scrollBy(int delta) {
        if (delta < 0) {
            firstLine = Math.max(0, firstLine + delta);
        } else {
            firstLine = Math.min(lineCount2 - dropTimer, firstLine + delta);
        }
    }

    /**
     * Draws the number most significant digit first, by recursing on value / 10 before drawing
     * value % 10, and returns the total width. For example, -42 draws '-', then '4', then '2'.
     */
    private static int drawNumber(Graphics graphics, int value, int x, int y, int font) {
        int width = 0;

        if (value < 0) {
            drawChar(graphics, '-', x, y, font);
            width += getCharWidth('-', font);
            value = -value;
        }

        if (value > 9) {
            width += drawNumber(graphics, value / 10, x + width, y, font);
        }

        char digit = (char) ('0' + (value % 10));
        drawChar(graphics, digit, x + width, y, font);
        width += getCharWidth(digit, font);

        return width;
    }

    /**
     * Measures in the same order as drawNumber, so both must use the same glyph widths for aligned
     * numbers to line up.
     */
    private static int measureNumber(int value, int font) {
        int width = 0;

        if (value < 0) {
            width += getCharWidth('-', font);
            value = -value;
        }

        if (value > 9) {
            width += measureNumber(value / 10, font);
        }

        width += getCharWidth((char) ('0' + value % 10), font);

        return width;
    }

    /**
     * The label at id must already be loaded, since its length is read directly.
     */
    private static void drawStringIdAligned(Graphics graphics, int id, int x, int y, int font, int align) {
        String text = labels[id];
        drawAlignedString(graphics, text, 0, text.length(), x, y, font, align);
    }

    /**
     * x is the anchor point: align 2 centres the substring on it, align 3 ends the substring
     * there, and any other value draws to its right.
     */
    private static void drawAlignedString(Graphics graphics, String text, int start, int length, int x, int y, int font, int align) {
        if (align == 2) { // CENTER
            x -= measureSubstring(text, start, length, font) / 2;
        } else if (align == 3) { // RIGHT
            x -= measureSubstring(text, start, length, font);
        }

        drawString(graphics, text, start, length, x, y, font);
    }

    /**
     * Converts a value with 10 fraction bits to an int, rounding toward zero. For example, -1536
     * becomes -1, whereas a plain -1536 >> 10 would give -2.
     */
    private static int fixedToInt(int value) {
        return value >= 0 ? value >> 10 : -(-value >> 10);
    }

    static final int[] anchors = new int[]{8, 0, 16};

    static final int[] flagBits = new int[]{0, 1, 2, 4};

    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] glyphMetrics;

    static String[] glyphRanges;

    static int[] imageIds;
    static int[] glyphHeights;
    static int[] coords;
    static boolean[] optionFlags;
    static final int[] colOffsets = new int[]{0, 32, 64};

    static int drawCount;
    static int fontCount;

    static final int charCount = "".length();

    static final int maxCharIndex = "".length() - 1;
    static final char blockLimit = (char) (charCount - 1);

    /**
     * Consecutive slot indices placed after the charCount per-character slots. fifthSlot is
     * charCount + 26, so there are 27 extra slots.
     */
    static final int PAGE_BASE = charCount;
    static final int PAGE_NEXT = PAGE_BASE + 1;
    static final int PAGE_PREV = PAGE_NEXT + 1;
    static final int PAGE_SAVE = PAGE_PREV + 1;
    static final int PAGE_LOAD = PAGE_SAVE + 1;
    static final int cellSizeD = PAGE_LOAD + 1;
    static final int indexY = cellSizeD + 1;
    static final int PAGE_EXIT = indexY + 1;
    static final int indexA = PAGE_EXIT + 1;
    static final int indexB = indexA + 1;
    static final int indexC = indexB + 1;
    static final int indexD = indexC + 1;
    static final int frameLimit = indexD + 1;
    static final int slotH = frameLimit + 1;
    static final int blockMaskSlot = slotH + 1;
    static final int slotJ = blockMaskSlot + 1;
    static final int indexI = slotJ + 1;
    static final int indexJ = indexI + 1;
    static final int PAGE_LAST = indexJ + 1;
    static final int indexL = PAGE_LAST + 1;
    static final int lastColumn = indexL + 1;
    static final int cellSizeH = lastColumn + 1;
    static final int indexO = cellSizeH + 1;
    static final int indexP = indexO + 1;
    static final int indexQ = indexP + 1;
    static final int indexR = indexQ + 1;
    static final int fifthSlot = indexR + 1;
    static final int extraSlotCount = -charCount + fifthSlot + 1;
    /**
     * The size of the per-slot long arrays below, so they can be indexed both by character index
     * and by the named slots.
     */
    static final int stateLength = charCount + extraSlotCount;
    static final int[] scratchInts = new int[5];
    static final short[] cellStates = new short[400];

    static final int[] keyBitTable = new int[36];

    static final int[] charWidths = new int[36];
    static final int[] buttonStates = new int[4];
    /**
     * Sets the low charCount bits; for example, a count of 5 would give 31.
     */
    static final int fullMask = (1 << charCount) - 1;
    static final long[] bitFlags = new long[stateLength];
    static final long[] lockedPages = new long[stateLength];
    static final long[] rowMasks = new long[stateLength];
    static final long[] boardBits = new long[stateLength];
    static final int[] columnOffsets = new int[36];
    static final long[] flagBits2 = new long[13];
    static final int[] groupSlots = new int[13];
    static final int[] moveScores = new int[13];
    static final boolean[] layerVisible = new boolean[13];
    static final int[] pieceSlots = new int[10];
    static final int[] bubbleX = new int[30];
    static final int[] bubbleY = new int[30];
    static final int[] bubbleW = new int[30];
    static final int[] bubbleH = new int[30];
    static final int[] bubbleKind = new int[30];
    static final boolean[] bubbleDone = new boolean[30];
    static final int[] bubbleState = new int[30];
    static final int[] pathLength = new int[12];
    static final int[] pathStep = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] gridCodeA = new int[36];
    static final int[] gridCodeB = new int[36];
    static final int[] dropFlash = new int[36];
    static final int[] flashKind = new int[36];
    static final int[] stack = new int[36];
    static final int[] stackIndex = new int[36];
    static final int[] cellCounts = new int[36];
    static final int[] hitX = new int[36];
    static final int[] hitY = new int[36];
    static int maxCoinsCap = 0;
    static int selectedIndex = 0;
    static boolean animating = true;
    static int selectedCell = -1;
    static int moveCount = 0;
    static boolean hasMerged = false;
    static int lastSlot = -1;
    static boolean abortFlag = false;
    static int dragColumn = -1;
    static int extraCount = -1;
    static int dragBase = -1;
    static boolean dragFlag = false;
    static boolean clearFlag = false;
    static boolean hasSevenMatch = false;
    static boolean hasEightMatch = false;
    static boolean loadPending = false;
    static long randomSeed = 0L;
    static boolean threeChain = false;
    static boolean fourChain = false;
    static int lineCount = 2;
    static boolean clearing = false;
    static long cellMask = 0L;
    static int groupCount;
    static int stackTop;
    static int hoverRow;
    static int hoverCol;
    static int dragRow = -1;
    static int dragCol = -1;
    static int dragOffsetX;
    static int dragOffsetY;
    static int animX;
    static int animY;
    static int maxCount;
    static int levelSteps;
    static int lastSelected = -1;
    static int lastIndex = -1;
    static int prevIndex = -1;
    static int chainLevel = 1;
    static int firstSlot = -1;
    static int ringSizeB = -1;
    static long elapsedMs = 0L;
    static int tickCounter;
    static int frameCount;
    static int phaseA;
    static int phaseB;
    static boolean menuOpen;
    static boolean isHeld;
    static int scoreShown = 0;
    static int scoreTarget;
    static int clearedCount = 0;
    static int maxProgress;
    static int clearCounter = 0;
    static int cursorRow;
    static int cursorCol;
    static int rotRow;
    static int rotCol;
    static boolean checkPairs = true;
    static int frame;
    static int leftIndex = -1;
    static int moveCol = 3;
    static int tmpRow = -1;
    static int tmpCol = -1;
    static int comboCount = 0;
    static int animPhase = 0;
    static long changedMask;
    static boolean resetPending = false;
    static int rowIndex = 0;
    static long frameMask = 0L;
    static int highlightRows = -1;
    static int highlightCols = -1;
    static int dirtyMask;
    static boolean menuBuilt = false;
    static int dirtyMaskCopy;
    static int menuId;
    static boolean nextHovered = false;
    static boolean prevHovered = false;
    /**
     * Both arrays have one entry for each of the 18 letters in the string.
     */
    static final boolean[] unlockedLevels = new boolean["efghijklmnopqrstuv".length()];
    static final int[] letterOrder = new int["efghijklmnopqrstuv".length()];
    static int letterIndex = 0;
    static final String[] menuLabels = new String[32];
    static int itemCount;
    static int menuCursor;
    static int animTick;
    static boolean helpShown = false;
    static int screenMode = 1;
    static int savedStep = -1;
    static final int[] emptyA = new int[0];
    static final int[] emptyB = new int[0];
    static int frameTimer = 0;
    static int savedFrame = 0;
    static int nextMenu = -1;
    static int bonusValue = 0;
    static int colorValue = 0;
    static int animCounter;
    static String pendingText = null;
    static final int[] cellOwner = new int[16];
    static int textWidth = 0;
    static int resultCode;
    static boolean inPrompt = false;
    static boolean clearBackground = true;
    static int wrapCount = 10;
    static int originX = 0;
    static int originY = 0;
    /**
     * Counts the 44 characters of the symbol string.
     */
    static final int symbolCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static int labelWidth;
    static int boardX = 0;
    static int boardY = 0;
    static int barY = 0;
    static int panelHeight = 78;
    static int boardSize = 156;
    static final int[] palette = new int[]{};
    static final int[][] lookupTable = new int[12][64];
    static final int[] particleFlags = new int[40];
    static final int[] particles = new int[40];
    static final String[] messages = new String[]{""};
    static int messageIndex = 0;
    static final int[] markSlots = new int[32];
    static final int[] markX = new int[32];
    static final int[] colAnim = new int[32];
    static final int[] colAnimOld = new int[32];
    static boolean animating2;
    static int menuItem = 0;
    static int selectedIndex2 = 0;
    static int touchX = 0;
    static int bounceOffset = 0;
    static int maxPathLength = 0;
    static int barColorIndex = 7;
    static int bonusW = 0;
    static int bonusBigW = 0;
    static int bonusH = 0;
    static int barUnit = 0;
    static int barHeight = 0;
    static int lineScale = 11;
    static final int[] edgeXs = new int[128];
    static final int[] edgeYs = new int[128];
    static final int[] offsetTable = new int[32];
    static int slideOffset = 0;
    static final int[] spriteIndex = new int[16];
    static int blinkIndex = -1;
    static Image logoImage = null;
    static boolean needsReset = false;
    static int frameRange;
    static int slideThreshold;
    static boolean barDirty = true;
    static int barWidth;
    static int barHeight2;
    /**
     * An off-screen board image 156 pixels square, created when the class loads. Its size is fixed
     * from then on, so later changes to boardSize do not resize it.
     */
    static final Image boardImage = Image.createImage(boardSize, boardSize);
    /**
     * Graphics for drawing into the off-screen board image before it is copied to the screen.
     */
    static final Graphics backGraphics = boardImage.getGraphics();
    static boolean boardSettled;
    static int lastBarValue = -1;
    private static boolean soundEnabled = true;
    private static Player musicPlayer = null;
    private static String[] soundFiles = new String[2];
    private static Object[] soundCache = new Object[2];
    private static String recordPrefix = "";
    private static final String[] buttonLabels = new String[]{"", "", "", "", ""};
    private static boolean isPlaying = false;
    private static int currentSound = -1;
    private static int lastScreen = -1;
    private static int heldKeys = 0;
    private static int menuTop = 0;
    private static boolean menuDirty = false;
    private static int labelPadding = 0;
    static String[] extraTexts;
    static int[] extraValues;
    static int[] valuePair = new int[2];
    static int screenParam;
    /**
     * -1 makes paint draw the game frame; any non-negative value makes it draw the loading screen.
     */
    static int activeScreen = -1;
    static long lastTime = 0L;
    static long currentTime;
    /**
     * One generator shared by all code that needs random values.
     */
    static final Random random = new Random();
    static byte[] dataBytes;
    static short[] dataShorts;
    private static int[] workBuffer;
    static byte[] extraBytes;
}
