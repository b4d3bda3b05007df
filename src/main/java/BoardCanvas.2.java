import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {

    static BoardCanvas instance;

    static int currentScreen;

    static int nextScreen;

    static int viewWidth;

    static int viewHeight;

    static int frameCount;

    static int menuState;

    static String[] texts = new String[159];

    static int subMode = 0;

    static int mode = 1;
    static boolean dirty = false;

    static String lastMessage = "/i";

    static int textColor = 16777215;

    // Clamps the scroll offset to [0, contentSize - blinkTimer]
    private static void scroll(int delta) {
        if (delta < 0) {
            cursorX2 = Math.max(0, cursorX2 + delta);
            return;
        }
        cursorX2 = Math.min(contentSize - blinkTimer, cursorX2 + delta);
    }

    static int contentSize;

    static int cursorX2;

    static int blinkTimer;

    // Font sizes selected by the bits of the size byte in /f
    static final int[] alignFlags = {8, 0, 16};

    // Font styles combined from the bits of the style byte in /f
    static final int[] flagMasks = {0, 1, 2, 4};

    // Font faces selected by the bits of the face byte in /f
    static final int[] anchorOffsets = {0, 32, 64};

    static Font defaultFont = Font.getDefaultFont();

    static Font[] systemFonts;

    // Three chars per glyph: source x, source y and width
    static String[] glyphData;

    // Pairs of first and last character of each glyph range
    static String[] charRanges;

    static int[] fontImages;

    static int[] fontHeights;

    static int[] fontColors;

    static boolean[] upperCaseOnly;

    static int bitmapFontCount;

    static int systemFontCount;

    // Draws an integer in the given font; returns its width
    private static int drawInt(Graphics graphics, int value, int x, int y, int fontIndex) {
        int width = 0;

        if (value < 0) {
            drawChar(graphics, '-', x, y, fontIndex);
            width = 0 + charWidth('-', fontIndex);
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
            width = 0 + charWidth('-', fontIndex);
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
        int odd = 0;
        int even = fixedMul(7, square);
        even -= 170;
        int series = fixedMul(even, square);
        series += 1024;
        odd = fixedMul(series, angle);
        return sign * parity * odd;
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
                charRanges = new String[bitmapCount];
                fontHeights = new int[bitmapCount];
                upperCaseOnly = new boolean[bitmapCount];
                fontImages = new int[bitmapCount];
                for (int i = 0; i < bitmapCount; i++) {
                    fontImages[i] = 0xffff & stream.readShort();
                    fontHeights[i] = 0xff & stream.readByte();
                    upperCaseOnly[i] = (0xff & stream.readByte()) != 0;
                    glyphData[i] = stream.readUTF();
                    charRanges[i] = stream.readUTF();
                }
            }
            // Next comes a count of system fonts, each stored as size, style and face bytes
            // followed by an int colour.
            int systemCount = stream.readByte() & 0xff;
            systemFontCount = systemCount;
            if (systemCount > 0) {
                systemFonts = new Font[systemCount];
                fontColors = new int[systemFontCount];
                for (int i = 0; i < systemCount; i++) {
                    byte sizeBits = stream.readByte();
                    int size = 0;
                    // Only the first set bit counts. If no bit is set, size stays 0, which is
                    // Font.SIZE_MEDIUM.
                    for (int bit = 0; bit < alignFlags.length; bit++) {
                        if ((sizeBits & 1 << bit) != 0) {
                            size = alignFlags[bit];
                            break;
                        }
                    }
                    int style = 0;
                    byte styleBits = stream.readByte();
                    // Style bits are combined, so bold and italic can be set together.
                    for (int bit = 0; bit < flagMasks.length; bit++) {
                        if ((styleBits & 1 << bit) != 0) {
                            style |= flagMasks[bit];
                        }
                    }
                    int face = 0;
                    byte faceBits = stream.readByte();
                    // Only the first set bit counts. If no bit is set, face stays 0, which is
                    // Font.FACE_SYSTEM.
                    for (int bit = 0; bit < anchorOffsets.length; bit++) {
                        if ((faceBits & 1 << bit) != 0) {
                            face = anchorOffsets[bit];
                            break;
                        }
                    }
                    fontColors[i] = stream.readInt();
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
        if (upperCaseOnly[fontIndex] && ch != '\u00df') {
            ch = Character.toUpperCase(ch);
        }
        String ranges = charRanges[fontIndex];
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

    static int fontHeight(int fontIndex) {
        // Font indices below bitmapFontCount select a bitmap font. The rest select
        // systemFonts[fontIndex - bitmapFontCount].
        if (fontIndex < bitmapFontCount) {
            return fontHeights[fontIndex];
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

    static int stringWidth(String text, int fontIndex) {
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
                graphics.clipRect(x, y, width, fontHeights[fontIndex]);
                // Anchor 20 is TOP | LEFT. The image is shifted so that the glyph's source x and y
                // land at x, y.
                drawImage(graphics, fontImages[fontIndex], x - glyphData[fontIndex].charAt(glyph),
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
            if (fontColors[systemIndex] >= 0) {
                graphics.setColor(fontColors[systemIndex]);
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

    static final int lastCharIndex = "CDEBFGHI\u0010".length() - 1;

    static final int hitSlot = BoardCanvas.hitSlotBase;

    static final int cellStartA = BoardCanvas.boardSlotBase + 1;

    static final int cellHeight = BoardCanvas.cellHeightBase + 1;

    static final int blockedSlot = BoardCanvas.blockedSlotBase + 1;

    static final int resultSlot = BoardCanvas.resultSlotBase + 1;

    static final int[] keyStates = new int[5];

    static final short[] cellBuffer = new short[400];

    static final long[] boardState = new long[BoardCanvas.slotCount];

    static final long[] groupMasks = new long[13];

    static final int[] columnTargets = new int[30];

    static final int[] cellGroupA = new int[36];

    static final int[] bottomSlot = new int[36];

    static final int[] cellPrevB = new int[36];

    static final int[] moveStack = new int[36];

    static final int[] cellOffsets = new int[36];

    static int selectedIndex = -1;

    static int bestRow = -1;

    static int bestCount = -1;

    static int dragOffset = -1;

    static int groupCount;

    static int pendingMoves;

    static int maxCount;

    static int iterations;

    static long clearedCells;

    static String[] labelList;

    static int itemCount;

    static int labelCount;

    private static Player player = null;

    static void loadMessages() {
        cellBuffer[0] = -1;

        for (int i = 0; i < 5; i++) {
            keyStates[i] = -1;
        }

        for (int i = 0; i < columnTargets.length; i++) {
            columnTargets[i] = -1;
        }

        InputStream resource = lastMessage.getClass().getResourceAsStream("/mb");
        DataInputStream stream = new DataInputStream(resource);
        try {
            labelCount = stream.readShort();
            labelList = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labelList[i] = stream.readUTF();

                // itemCount is taken from the first label at least 50 chars long, as its length /
                // 50. Shorter labels leave it at 0.
                if (itemCount == 0) itemCount = labelList[i].length() / 50;
            }
            // A missing or truncated /mb is ignored and may leave labelList partly filled.
            resource.close();
        } catch (Exception ignored) {
        }
    }

    static void computeLayout() {
        long boardBits = boardState[cellStartA];

        maxCount = 0;
        bestCount = 0;
        bestRow = -1;

        for (int i = 0; i < cellOffsets.length; i++)
            cellOffsets[i] = 0;

        // Mark occupied cells and count the empty cells above them
        for (int cellIndex = 0; cellIndex < 36; cellIndex++) {
            long mask = 1L << cellIndex;
            if ((boardBits & mask) != 0L) {
                int owner = findOwner(mask, boardState);

                cellGroupA[cellIndex] = -1;
                bottomSlot[cellIndex] = owner;
                cellPrevB[cellIndex] = owner;
                cellOffsets[cellIndex] = -1;

                // Every empty cell with a lower index in the same column counts this occupied
                // cell. An empty cell therefore ends up with the number of occupied cells after
                // it.
                if (cellIndex >= 6) {
                    for (int step = cellIndex - 6; step >= 0; step -= 6) {
                        if ((boardBits & (1L << step)) == 0L) {
                            cellOffsets[step]++;
                            if (cellOffsets[step] > maxCount) {
                                maxCount = cellOffsets[step];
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
                int bestTarget = 1;

                for (int k = col; k < col + 36; k += 6) {
                    if (cellOffsets[k] < 0) {
                        if (k > i) {
                            bestTarget++;
                        }

                        value++;
                    }
                }

                // The rank is 1 plus the number of occupied cells with a higher index in the
                // column. Example: in a column of three occupied cells, the lowest-index one
                // stores -(3 << 16 | 3) = -196611.
                cellOffsets[i] = -(bestTarget << 16 | value);
                if (value > maxCount) maxCount = value;
            }
        }

        // clipped is true when no occupied cell is blocked; only then is the selection balanced.
        boolean clipped = (boardBits & boardState[blockedSlot]) == 0L;

        // Balance the two columns below the selection
        if (clipped && selectedIndex >= 0 && (cellOffsets[selectedIndex] != 0 || cellOffsets[selectedIndex + 1] != 0)) {
            int leftCount = 0;
            int rightCount = 0;

            for (int k = selectedIndex + 12; k < 36; k += 6) {
                if (cellOffsets[k] < 0) {
                    leftCount++;
                }

                if (cellOffsets[k + 1] < 0) {
                    rightCount++;
                }
            }

            if (leftCount > rightCount) {
                // bestRow receives a column index, the index of the shorter column, and dragOffset
                // keeps the shorter count.
                bestRow = selectedIndex % 6 + 1;
                bestCount = leftCount - rightCount;
                dragOffset = rightCount;
            } else if (rightCount > leftCount) {
                bestRow = selectedIndex % 6;
                bestCount = rightCount - leftCount;
                dragOffset = leftCount;
            } else {
                bestRow = -1;
                bestCount = 0;
                dragOffset = 0;
            }

            // Add the difference to every cell of the shorter column
            if (bestRow >= 0) {
                for (int k = bestRow; k < 36; k += 6) {
                    int value;

                    // Empty cells hold a plain count. Occupied cells keep their rank, and only
                    // their low 16 bits grow.
                    if (cellOffsets[k] >= 0) {
                        cellOffsets[k] += bestCount;
                        value = cellOffsets[k];
                    } else {
                        int rank = -cellOffsets[k] >> 16;
                        value = (-cellOffsets[k] & 0xFFFF) + bestCount;
                        cellOffsets[k] = -(rank << 16 | value);
                    }

                    if (value > maxCount) {
                        maxCount = value;
                    }
                }
            }
        }

        int tickCountMax = maxCount * 36;

        // Count the steps, growing by one up to 14, that cover maxCount * 36
        int step = 0;
        int steps = 0;
        // Example: maxCount 1 gives 36, which is covered by steps 0 through 8, so iterations is 9.
        // A maxCount of 0 gives 0 iterations.
        while (tickCountMax > step) {
            tickCountMax -= step;

            if (step < 14) step++;
            steps++;
        }

        iterations = steps;
        Game.layoutStep = 0;
    }

    // Spreads the hit cells to their neighbours and marks the columns that have to fall
    static void propagateMasks() {
        // Reset first so that an early return leaves clearedCells at 0.
        clearedCells = 0L;

        long activeCells = 0L;
        long caveBits = 0L;
        long hitGroupMask = boardState[hitSlot];

        if (hitGroupMask == 0L)
            return;

        for (int g = 0; g < groupCount; g++) {
            activeCells |= hitGroupMask & groupMasks[g];
        }

        if (activeCells == 0L)
            return;

        // Walls are hit cells that belong to no group. They spread only once a neighbour reaches
        // them, which makes the spread cascade.
        long walls = hitGroupMask & ~activeCells;

        // Border cells of the 6x6 board
        long fixedMask = 0xfe186187fL & activeCells;

        long remainder = ~0xfe186187fL & activeCells;

        // Corner cells
        long sign = fixedMask & 0x840000021L;

        // The lowest active bit is taken afresh on each pass because cells can join activeCells
        // during a pass. Only wall cells are ever added, and a wall leaves walls once it is
        // processed, so each cell is handled at most once and the loop ends.
        for (int bit = nextSetBit(activeCells, 0);
             bit != -1;
             bit = nextSetBit(activeCells, 0)) {
            long mask = 1L << bit;

            if ((activeCells & mask) != 0L) {
                if (sign != 0L) {
                    if ((sign & 1L) != 0L) {
                        caveBits |= 0xC2L;
                        activeCells |= walls & 0xC2L;
                    }

                    if ((sign & 0x40000000L) != 0L) {
                        caveBits |= 0x83000000L;
                        activeCells |= walls & 0x83000000L;
                    }

                    if ((sign & 0x20L) != 0L) {
                        caveBits |= 0xC10L;
                        activeCells |= walls & 0xC10L;
                    }

                    if ((sign & 0x800000000L) != 0L) {
                        caveBits |= 0x430000000L;
                        activeCells |= walls & 0x430000000L;
                    }
                }

                // Edge cells without the corners
                if (fixedMask != 0L) {
                    long leftMask = fixedMask & 0x1eL;
                    long rightMask = fixedMask & 0x780000000L;
                    long topMask = fixedMask & 0x1041040L;
                    long bottomMask = fixedMask & 0x20820800L;

                    if (leftMask != 0L) {
                        for (int r = 1; r < 5; r++) {
                            if ((leftMask & (1L << r)) != 0L) {
                                long neighbor = 453L << (r - 1);
                                caveBits |= neighbor;
                                activeCells |= walls & neighbor;
                            }
                        }
                    }

                    if (rightMask != 0L) {
                        for (int r = 1; r < 5; r++) {
                            if ((rightMask & (1L << (r + 30))) != 0L) {
                                long neighbor = 5486149632L << (r - 1);
                                caveBits |= neighbor;
                                activeCells |= walls & neighbor;
                            }
                        }
                    }

                    if (topMask != 0L) {
                        for (int c = 6; c < 25; c += 6) {
                            if ((topMask & (1L << c)) != 0L) {
                                long neighbor = 12419L << (c - 6);
                                caveBits |= neighbor;
                                activeCells |= walls & neighbor;
                            }
                        }
                    }

                    if (bottomMask != 0L) {
                        for (int c = 11; c < 30; c += 6) {
                            if ((bottomMask & (1L << c)) != 0L) {
                                long neighbor = 197680L << (c - 11);
                                caveBits |= neighbor;
                                activeCells |= walls & neighbor;
                            }
                        }
                    }
                }

                // Inner cells
                if (remainder != 0L) {
                    for (int b = nextSetBit(remainder, 0);
                         b != -1;
                         b = nextSetBit(remainder, b + 1)) {
                        // Inner cells have index 7 or more, so this shift is never negative.
                        long neighbor = 28999L << (b - 7);
                        caveBits |= neighbor;
                        activeCells |= walls & neighbor;
                    }
                }
            }

            activeCells &= ~mask;

            if ((mask & walls) > 0L) {
                walls &= ~mask;
            }

            fixedMask = 0xfe186187fL & activeCells;
            sign = fixedMask & 0x840000021L;
            remainder = ~0xfe186187fL & activeCells;
        }

        // Touching any blocked cell pulls in the whole blocked set.
        if ((caveBits & boardState[blockedSlot]) != 0L)
            caveBits |= boardState[blockedSlot];

        // Neighbour masks shifted from high cells reach past bit 35, so only the 36 board bits are
        // kept.
        boardState[cellStartA] |= caveBits & 0xFFFFFFFFFL;

        clearedCells = hitGroupMask & boardState[cellStartA];

        boardState[resultSlot] = 0L;

        for (int column = 0; column < 6; column++) {
            long loseMask = 0L;

            for (int row = 0; row < 6; row++) {
                if ((caveBits & cellBit(column, row)) > 0L) {
                    loseMask += 1L << row;
                }
            }

            if (loseMask != 0L) {
                // Set every bit below the highest one
                long mask = loseMask;
                mask |= mask >> 1;
                mask |= mask >> 2;
                mask |= mask >> 4;
                mask |= mask >> 8;
                mask |= mask >> 16;
                mask |= mask >> 32;

                // loseMask holds one bit per row. ANDing its inverted low six bits with the
                // smeared mask keeps the unmarked rows below the highest marked one. Example: rows
                // 2 and 4 marked give loseMask 010100, mask 011111 and falling 001011, which is
                // rows 0, 1 and 3.
                long falling = (0xffffffffffffffc0L ^ ~loseMask) & mask;
                writeColumnBits(column, resultSlot, falling, boardState);
            }
        }

        long hitBoard = boardState[blockedSlot] & boardState[resultSlot];

        if (hitBoard != 0L) {
            for (int column = 0; column < 6; column++) {
                long loseMask = 0L;

                for (int row = 0; row < 6; row++) {
                    if ((hitBoard & cellBit(column, row)) > 0L) {
                        loseMask += 1L << row;
                    }
                }

                if (loseMask != 0L) {
                    long mask = loseMask;
                    mask |= mask >> 1;
                    mask |= mask >> 2;
                    mask |= mask >> 4;
                    mask |= mask >> 8;
                    mask |= mask >> 16;
                    mask |= mask >> 32;

                    // The same falling rows are computed here, but only for cells that are both
                    // blocked and in the result slot.
                    long falling = (0xffffffffffffffc0L ^ ~loseMask) & mask;
                    writeColumnBits(column, resultSlot, falling, boardState);
                }
            }
        }
    }

    private static void push(int i) {
        // There is no bounds check here. moveStack holds at most 36 entries, and popping an empty
        // stack throws ArrayIndexOutOfBoundsException.
        moveStack[pendingMoves++] = i;
    }

    private static int pop() {
        return moveStack[--pendingMoves];
    }
}
