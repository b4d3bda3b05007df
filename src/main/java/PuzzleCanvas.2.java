/*
 * Holds the shared static state of a 6x6 tile puzzle together with a bitmap and system-font text
 * renderer. The board lives in bitFlags as one 36-bit cell mask per slot, and setExclusiveBits and
 * setSelection keep each cell in a single type slot. solvePlacement flood-fills same-slot cells
 * into groups of three or more (flagBits2, groupSlots). applyRules reads those groups to widen
 * matched gem cells into cleared cells in bitFlags[PAGE_PREV] and marks the cells above them in
 * bitFlags[cellSizeH]. computeLayout then turns the cleared mask into per-cell counts in
 * cellCounts and a step count, and setSelection places a 2x2 block. loadFontData must run before
 * any measuring or drawing call, because those index the arrays it allocates.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas
{
    static PuzzleCanvas instance;
    static int screenWidth2;
    static int screenHeight;
    static int centerX;

    static int cellSize;

    static boolean initialized = false;

    static int fontScale = 1;

    static String currentText = "/i";

    /**
     * Lookup tables for the font records in loadFontData: bit n of a size, style or face byte
     * selects entry n of the matching table.
     */
    static final int[] anchors = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    static final int[] flagBits = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED };
    static final int[] colOffsets = { Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };

    static Font defaultFont = Font.getDefaultFont();

    /**
     * System fonts, reached by font index minus drawCount.
     */
    static Font[] fonts;
    /**
     * Three chars per glyph: its x and y in the font image, then its width.
     */
    static String[] glyphMetrics;
    /**
     * Pairs of chars giving first and last code of each run of glyphs, in the order the glyphs are
     * stored in glyphMetrics.
     */
    static String[] glyphRanges;
    static int[] imageIds;
    static int[] glyphHeights;
    /**
     * Colour for each system font; drawChar leaves the current colour alone when the value is
     * negative.
     */
    static int[] coords;
    /**
     * When set, the font is looked up in upper case.
     */
    static boolean[] optionFlags;
    /**
     * Number of bitmap fonts; font indices below this are bitmap fonts, the rest are system fonts.
     */
    static int drawCount;
    static int fontCount;

    /**
     * Number of piece-type slots at the start of bitFlags; findBitIndex searches only these, and
     * it is set by the string's length.
     */
    static final int charCount = " !\"\u001f#$%&u".length();
    static final int maxCharIndex = " !\"\u001f#$%&u".length() - 1;
    /**
     * setSelection accepts kinds only from 0 up to but not including this, and draws a random kind
     * otherwise.
     */
    static final char blockLimit = (char)(charCount - 1);
    /**
     * First slot after the type slots; applyRules reads its mask as the gem cells.
     */
    static final int PAGE_BASE = charCount;
    static final int PAGE_PREV = PuzzleCanvas.PAGE_NEXT + 1;
    static final int labelBitIndex = PuzzleCanvas.blockMaskSlot + 1;
    static final int lastColumn = PuzzleCanvas.extraBit + 1;
    static final int PAGE_LAST = PuzzleCanvas.PAGE_EXIT + 1;
    static final int matchedSlot = PAGE_LAST + 1;
    static final int cellSizeH = PuzzleCanvas.stateOffset + 1;
    /**
     * Total slot count: the type slots plus the extra masks that follow them.
     */
    static final int stateLength = charCount + PuzzleCanvas.extraSlotCount;
    static final int[] pendingSlots = new int[5];
    static final short[] cellStates = new short[400];
    // one 36-bit mask of the 6x6 board per slot; bit index = row * 6 + column
    static final long[] bitFlags = new long[stateLength];
    /**
     * Up to 13 groups found by solvePlacement: the cell mask in flagBits2 and the type slot in
     * groupSlots, at the same index.
     */
    static final long[] flagBits2 = new long[13];
    static final int[] groupSlots = new int[13];
    static final int[] bubbleState = new int[30];
    static final int[] gridCodeA = new int[36];
    static final int[] gridCodeB = new int[36];
    static final int[] flashKind = new int[36];
    /**
     * Work stack for solvePlacement's flood fill, driven by stackTop; pushStack does no bounds
     * check.
     */
    static final int[] stack = new int[36];
    /**
     * Per-cell counts built by computeLayout: a count of 0 or more for a kept cell, or a negative
     * packed value for a cleared cell.
     */
    static final int[] cellCounts = new int[36];
    /**
     * Top-left cell of the 2x2 block, or -1 when there is none; the block's cells are
     * bitFlags[PAGE_LAST].
     */
    static int selectedCell = -1;
    static boolean hasMerged = false;
    static int lastSlot = -1;
    static boolean selectionActive = false;
    /**
     * Column whose counts are raised so that both columns under the block line up, and the size of
     * that raise; -1 and 0 mean neither column is raised.
     */
    static int dragColumn = -1;
    static int extraCount = -1;
    static int dragBase = -1;
    static long randomSeed = 0L;
    static int groupCount;
    static int stackTop;
    static int maxCount;
    static int levelSteps;
    static int chainLevel = 1;
    static int comboCount = 0;
    /**
     * Gem cells that applyRules last marked as cleared.
     */
    static long brx;

    private static Player musicPlayer;

    /**
     * Fixed-point product with 10 fractional bits, taken in long so the product cannot overflow;
     * for example mulFixed(2048, 512) gives 1024, which is 2.0 times 0.5 equals 1.0.
     */
    private static int mulFixed(int a, int b)
    {
        return (int)(((long)a * (long)b) >> 10);
    }

    /**
     * Fixed-point quotient with 10 fractional bits; divFixed(1024, 2048) gives (1024 << 20) / 2048
     * >> 10 = 512, that is 0.5.
     */
    private static int divFixed(int dst, int src)
    {
        return (int)((((long)dst << 20) / (long)src) >> 10);
    }

    // fixed-point sine with 10 fractional bits; 1608 is a quarter turn
    private static int sinFixed(int angle)
    {
        // sin(-x) = -sin(x), so negative angles are mirrored and the sign is restored at the end.
        int sign = 1;
        if(angle < 0)
        {
            angle = -angle;
            sign = -1;
        }
        // Folds the angle into the first quarter turn using half-turn (3216) and full-turn (6432)
        // symmetry; for example 2000 becomes 1216 with a positive sign, and 4000 becomes 784 with
        // a negative sign.
        int quadrantSign = 1;
        if(angle > 1608 && angle <= 3216)
        {
            angle = 3216 - angle;
        } else
        if(angle > 3216 && angle <= 4824)
        {
            angle -= 3216;
            quadrantSign = -1;
        } else
        if(angle > 4824)
        {
            angle = 6432 - angle;
            quadrantSign = -1;
        }
        // Evaluates angle * (1024 + square * (7 * square - 170)) in fixed point; for 1608 the
        // square is 2525, t is -153, target is 646, and the result is 1014, just under 1.0.
        int square = mulFixed(angle, angle);
        int t = mulFixed(7, square);
        t -= 170;
        int target = mulFixed(t, square);
        target += 1024;
        return sign * quadrantSign * mulFixed(target, angle);
    }

    private static int cosFixed(int angle)
    {
        // Cosine is sine shifted by a quarter turn, so cosFixed(0) equals sinFixed(1608), which is
        // 1014.
        return sinFixed(1608 - angle);
    }

    // "/f" holds the bitmap fonts followed by the system font definitions
    private static void loadFontData()
    {
        try
        {
            Runtime.getRuntime().gc();
            InputStream is = "/f".getClass().getResourceAsStream("/f");
            DataInputStream dis = new DataInputStream(is);
            // First a byte count of bitmap fonts; each record then holds an image id, a glyph
            // height, an upper-case flag and two UTF strings (metrics, then ranges).
            drawCount = dis.readByte() & 0xff;
            if(drawCount > 0)
            {
                glyphMetrics = new String[drawCount];
                glyphRanges = new String[drawCount];
                glyphHeights = new int[drawCount];
                optionFlags = new boolean[drawCount];
                imageIds = new int[drawCount];
                for(int i = 0; i < drawCount; i++)
                {
                    imageIds[i] = 0xffff & dis.readShort();
                    glyphHeights[i] = 0xff & dis.readByte();
                    optionFlags[i] = (0xff & dis.readByte()) != 0;
                    glyphMetrics[i] = dis.readUTF();
                    glyphRanges[i] = dis.readUTF();
                }

            }
            // Then a byte count of system fonts; each record holds size, style and face bytes and
            // then an int colour.
            fontCount = dis.readByte() & 0xff;
            if(fontCount > 0)
            {
                fonts = new Font[fontCount];
                coords = new int[fontCount];
                for(int i = 0; i < fontCount; i++)
                {
                    // The lowest set bit wins, and size stays 0 if no bit among the first three is
                    // set.
                    byte sizeIndex = dis.readByte();
                    int size = 0;
                    for(int idx = 0; idx < anchors.length; idx++)
                        if((sizeIndex & 1 << idx) != 0)
                        {
                            size = anchors[idx];
                            break;
                        }

                    int style = 0;
                    // Style bits combine, so bold and underlined can both apply.
                    byte styleBits = dis.readByte();
                    for(int idx = 0; idx < flagBits.length; idx++)
                        if((styleBits & 1 << idx) != 0)
                            style |= flagBits[idx];

                    int face = 0;
                    // As with size, the lowest set bit picks the face.
                    byte faceBits = dis.readByte();
                    for(int idx = 0; idx < colOffsets.length; idx++)
                        if((faceBits & 1 << idx) != 0)
                        {
                            face = colOffsets[idx];
                            break;
                        }

                    coords[i] = dis.readInt();
                    fonts[i] = Font.getFont(face, style, size);
                }

            }
            dis.close();
            Runtime.getRuntime().gc();
        }
        catch(Exception ex) { }
    }

    // returns the offset of the glyph's three metric chars, or -1 if the font lacks the char
    private static int findGlyphIndex(char ch, int fontIndex)
    {
        if(optionFlags[fontIndex] && ch != '\u00df')
            ch = Character.toUpperCase(ch);
        int offset = 0;
        String ranges;
        int len = (ranges = glyphRanges[fontIndex]).length();
        for(int i = 0; i < len; i += 2)
        {
            char cursor = ranges.charAt(i);
            char last = ranges.charAt(i + 1);
            if(ch >= cursor && ch <= last)
                return (offset + ch - cursor) * 3;
            offset += last - cursor + 1;
        }
        return -1;
    }

    /**
     * Height of one line: taken from the font data for bitmap fonts, otherwise the system font's
     * height.
     */
    private static int getGlyphHeight(int fontIndex)
    {
        if(fontIndex < drawCount)
            return glyphHeights[fontIndex];
        else
            return fonts[fontIndex - drawCount].getHeight();
    }

    /**
     * The width is the third metric char read as a number; chars missing from a bitmap font are
     * measured with the default font, matching how drawChar draws them.
     */
    private static int getCharWidth(char ch, int fontIndex)
    {
        if(fontIndex < drawCount)
        {
            int dataIdx;
            if((dataIdx = findGlyphIndex(ch, fontIndex)) >= 0)
                return glyphMetrics[fontIndex].charAt(dataIdx + 2);
            else
                return defaultFont.charWidth(ch);
        } else
        {
            return fonts[fontIndex - drawCount].charWidth(ch);
        }
    }

    /**
     * The width is the plain sum of char widths, which is exactly how far drawChars advances for
     * the same chars.
     */
    private static int measureChars(char chars[], int start, int count, int fontIndex)
    {
        int width = 0;
        int end = start + count;
        for(int i = start; i < end; i++)
            width += getCharWidth(chars[i], fontIndex);

        return width;
    }

    static int measureString(final String text, final int fontIndex)
    {
        int width = 0;
        int len = text.length();
        for(int i = 0; i < len; i++)
            width += getCharWidth(text.charAt(i), fontIndex);

        return width;
    }

    /**
     * Same sum as measureChars, over count chars of a String starting at start.
     */
    private static int measureSubstring(final String text, int start, int count, final int fontIndex)
    {
        int width = 0;
        int end = start + count;
        for(int i = start; i < end; i++)
            width += getCharWidth(text.charAt(i), fontIndex);

        return width;
    }

    /**
     * Draws one char with its top-left corner at x, y and returns its advance width, using the
     * same rules as getCharWidth so measured and drawn widths agree.
     */
    private static int drawChar(Graphics g, char ch, int x, int y, int fontIndex)
    {
        int charWidth = 0;
        if(fontIndex < drawCount)
        {
            int dataIdx;
            if((dataIdx = findGlyphIndex(ch, fontIndex)) >= 0)
            {
                charWidth = glyphMetrics[fontIndex].charAt(dataIdx + 2);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // Narrows the clip to the glyph's box, so only this glyph's part of the shared
                // font image shows; the old clip is saved first and restored after the draw.
                g.clipRect(x, y, charWidth, getGlyphHeight(fontIndex));
                // Moves the image by the glyph's position within it, so the glyph lands exactly at
                // x, y.
                drawSpriteAt(g, imageIds[fontIndex], x - glyphMetrics[fontIndex].charAt(dataIdx + 0), y - glyphMetrics[fontIndex].charAt(dataIdx + 1), Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else
            {
                g.setFont(defaultFont);
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
                charWidth = defaultFont.charWidth(ch);
            }
        } else
        {
            Font font;
            g.setFont(font = fonts[fontIndex - drawCount]);
            // A negative stored colour leaves the Graphics colour unchanged.
            if(coords[fontIndex - drawCount] >= 0)
                g.setColor(coords[fontIndex - drawCount]);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            charWidth = font.charWidth(ch);
        }
        return charWidth;
    }

    /**
     * Each char starts where the previous one ended; the return value equals measureChars over the
     * same range.
     */
    private static int drawChars(Graphics g, char chars[], int start, int count, int x, int y, int fontIndex)
    {
        int totalWidth = 0;
        int end = start + count;
        for(int i = start; i < end; i++)
            totalWidth += drawChar(g, chars[i], x + totalWidth, y, fontIndex);

        return totalWidth;
    }

    private static int drawString(Graphics g, final String text, int start, int count, int x, int y, int fontIndex)
    {
        int totalWidth = 0;
        int end = start + count;
        for(int i = start; i < end; i++)
            totalWidth += drawChar(g, text.charAt(i), x + totalWidth, y, fontIndex);

        return totalWidth;
    }

    /**
     * Writes -1 into cellStates[0] and into every entry of pendingSlots and bubbleState.
     */
    static void resetState()
    {
        cellStates[0] = -1;
        for(int idx = 0; idx < pendingSlots.length; idx++)
            pendingSlots[idx] = -1;

        for(int idx = 0; idx < bubbleState.length; idx++)
            bubbleState[idx] = -1;

    }

    /**
     * Turns the cleared-cell mask into per-cell counts in cellCounts, records the largest as
     * maxCount, derives levelSteps from it and sets Game.state to 2. Higher bit indices lie lower
     * in a column, and kept cells count the cleared cells below them.
     */
    static void computeLayout()
    {
        long brdPlr1 = bitFlags[PAGE_PREV];
        maxCount = 0;
        extraCount = 0;
        dragColumn = -1;
        for(int i = 0; i < cellCounts.length; i++)
            cellCounts[i] = 0;

        // For each cleared cell, records its type slot in gridCodeB and flashKind, and adds one to
        // every kept cell above it in the same column.
        for(int i = 0; i < cellCounts.length; i++)
        {
            long bit = 1L << i;
            if((brdPlr1 & bit) != 0)
            {
                int k = findBitIndex(bit, bitFlags);
                gridCodeA[i] = -1;
                gridCodeB[i] = k;
                flashKind[i] = k;
                cellCounts[i] = -1;
                if(i >= 6)
                {
                    for(int j = i - 6; j >= 0; j -= 6)
                        if((brdPlr1 & 1L << j) == 0)
                        {
                            cellCounts[j]++;
                            if(cellCounts[j] > maxCount)
                                maxCount = cellCounts[j];
                        }

                }
            }
        }

        // cleared cells store -(cleared cells below << 16 | cleared cells in the column)
        for(int i = 0; i < cellCounts.length; i++)
            if(cellCounts[i] < 0)
            {
                // Worked example: with the column 0 cells at rows 2 and 4 cleared, cell 12 stores
                // -(2 | 2 << 16) and cell 24 stores -(2 | 1 << 16); the counted value includes the
                // cell itself.
                int typeCount = 1;
                int inityCount = 0;
                for(int k = i % 6; k < i % 6 + cellCounts.length; k += 6)
                {
                    if(cellCounts[k] < 0)
                    {
                        if(k > i)
                            typeCount++;
                        inityCount++;
                    }
                }

                cellCounts[i] = -(inityCount | typeCount << 16);
                if(inityCount > maxCount)
                    maxCount = inityCount;
            }

        // Runs only when the 2x2 block has no cleared cells and some cell under either of its
        // columns has moved or been cleared.
        if((brdPlr1 & bitFlags[PAGE_LAST]) == 0 && selectedCell >= 0 && (cellCounts[selectedCell] != 0 || cellCounts[selectedCell + 1] != 0))
        {
            int lastCount = 0;
            int lastTypeCount = 0;
            // Starts two rows under the block's top-left cell, which is the row just below the
            // block, and counts cleared cells in its left and right columns.
            for(int i = selectedCell + 12; i < cellCounts.length; i += 6)
            {
                if(cellCounts[i] < 0)
                    lastCount++;
                if(cellCounts[i + 1] < 0)
                    lastTypeCount++;
            }

            // For example, 3 cleared cells under the left column and 1 under the right give
            // dragColumn as the right column, extraCount 2 and dragBase 1.
            if(lastCount > lastTypeCount)
            {
                dragColumn = selectedCell % 6 + 1;
                extraCount = lastCount - lastTypeCount;
                dragBase = lastTypeCount;
            } else
            if(lastTypeCount > lastCount)
            {
                dragColumn = selectedCell % 6;
                extraCount = lastTypeCount - lastCount;
                dragBase = lastCount;
            } else
            {
                dragColumn = -1;
                extraCount = 0;
                dragBase = 0;
            }
            if(dragColumn >= 0)
            {
                int yCount = 0;
                // Adds extraCount to every cell of that column, whether kept or cleared, and keeps
                // the packed below-count for cleared cells.
                for(int i = dragColumn; i < cellCounts.length; i += 6)
                {
                    if(cellCounts[i] >= 0)
                    {
                        cellCounts[i] += extraCount;
                        yCount = cellCounts[i];
                    } else
                    {
                        int typeCount = -cellCounts[i] >> 16;
                        yCount = -cellCounts[i] & 0xffff;
                        yCount += extraCount;
                        cellCounts[i] = -(yCount | typeCount << 16);
                    }

                    if(yCount > maxCount)
                        maxCount = yCount;
                }
            }
        }
        // Splits maxCount * 26 into steps of 2, 4, 6 and so on, capped at 14; for maxCount 1, 26
        // drops to 24, 20, 14 and then 6, giving 4 steps.
        int iters = 0;
        int itersLim = 2;
        int remaining = maxCount * 26;
        while(remaining > itersLim)
        {
            remaining -= itersLim;
            if(itersLim < 14)
                itersLim += 2;
            iters++;
        }

        levelSteps = iters;
        Game.state = 2;
    }

    /**
     * Takes the matched groups from solvePlacement and works out which cells are cleared. Each
     * matched gem clears a pattern of cells chosen by whether it sits in a corner, on the border
     * or inside. Unmatched gems caught in a pattern join the work set, so the clearing spreads
     * from gem to gem.
     */
    static void applyRules()
    {
        brx = 0L;
        long gems1 = 0L;
        long brdMove = 0L;
        long gemsCur;
        // With no gems, or no gem in any group, brx stays 0 and nothing else changes.
        if((gemsCur = bitFlags[PAGE_BASE]) == 0L)
            return;
        for(int i = 0; i < groupCount; i++)
            gems1 |= gemsCur & flagBits2[i];

        if(gems1 == 0L)
            return;
        // Gems not yet matched; they become active only when a cleared pattern reaches them.
        long gems2 = gemsCur & ~gems1;
        // 0xfe186187f marks the border cells of the 6x6 board, 0x840000021 its four corners
        long borderGems = 0xfe186187fL & gems1;
        long innerGems = ~0xfe186187fL & gems1;
        long cornerGems = borderGems & 0x840000021L;
        // Each pass applies the patterns of every active gem still in gems1, not just the current
        // bit; ORing the same mask again changes nothing, so the result does not depend on order.
        for(int i = findNextSetBit(gems1, 0); i != -1; i = findNextSetBit(gems1, 0))
        {
            long bit = 1L << i;
            if((gems1 & bit) != 0)
            {
                if(cornerGems != 0)
                {
                    if((cornerGems & 1L) != 0)
                    {
                        long xx = 0xC2L;
                        brdMove |= xx;
                        // A gem reached by this pattern joins gems1 and will be expanded on a
                        // later pass.
                        gems1 |= gems2 & xx;
                    }
                    if((cornerGems & 0x40000000L) != 0)
                    {
                        long xx = 0x83000000L;
                        brdMove |= xx;
                        gems1 |= gems2 & xx;
                    }
                    if((cornerGems & 0x20L) != 0)
                    {
                        long xx = 0xC10L;
                        brdMove |= xx;
                        gems1 |= gems2 & xx;
                    }
                    if((cornerGems & 0x800000000L) != 0)
                    {
                        long xx = 0x430000000L;
                        brdMove |= xx;
                        gems1 |= gems2 & xx;
                    }
                }
                if(borderGems != 0)
                {
                    long xx1 = borderGems & 0x1EL;
                    long xy1 = borderGems & 0x780000000L;
                    long bb10 = borderGems & 0x1041040L;
                    long bb01 = borderGems & 0x20820800L;
                    if(xx1 != 0)
                        for(int ii = 1; ii < 5; ii++)
                            if((xx1 & 1L << ii) != 0L)
                            {
                                // Each pattern mask is shifted by the same amount as the gem's
                                // cell, so one shape serves every position along that edge or
                                // inside the board.
                                long xx = 453L << ii - 1;
                                brdMove |= xx;
                                gems1 |= gems2 & xx;
                            }

                    if(xy1 != 0)
                        for(int ii = 1; ii < 5; ii++)
                            if((xy1 & 1L << ii + 30) != 0L)
                            {
                                long xx = 5486149632L << ii - 1;
                                brdMove |= xx;
                                gems1 |= gems2 & xx;
                            }

                    if(bb10 != 0)
                        for(int ii = 6; ii < 25; ii += 6)
                            if((bb10 & 1L << ii) != 0L)
                            {
                                long xx = 12419L << ii - 6;
                                brdMove |= xx;
                                gems1 |= gems2 & xx;
                            }

                    if(bb01 != 0)
                        for(int ii = 11; ii < 30; ii += 6)
                            if((bb01 & 1L << ii) != 0L)
                            {
                                long xx = 197680L << ii - 11;
                                brdMove |= xx;
                                gems1 |= gems2 & xx;
                            }

                }
                if(innerGems != 0)
                {
                    for(int ii = findNextSetBit(innerGems, 0); ii != -1; ii = findNextSetBit(innerGems, ii + 1))
                    {
                        long yy = 28999L << ii - 7;
                        brdMove |= yy;
                        gems1 |= gems2 & yy;
                    }

                }
            }
            // The handled bit is also removed from gems2, so a later pattern cannot add it to
            // gems1 again, and the loop ends once findNextSetBit returns -1.
            gems1 &= ~bit;
            if((bit & gems2) > 0)
                gems2 &= ~bit;
            // Border, corner and inner sets are worked out again from the shrunken gems1.
            cornerGems = (borderGems = 0xfe186187fL & gems1) & 0x840000021L;
            innerGems = ~0xfe186187fL & gems1;
        }
        // The 2x2 block is cleared whole if any one of its cells is reached.
        if((brdMove & bitFlags[PAGE_LAST]) != 0)
            brdMove |= bitFlags[PAGE_LAST];
        // Adds cleared cells into the PAGE_PREV mask, keeping only the 36 board bits.
        bitFlags[PAGE_PREV] |= brdMove & 0xfffffffffL;
        brx = gemsCur & bitFlags[PAGE_PREV];
        // bitFlags[cellSizeH] is rebuilt from scratch, one column at a time, from the rows of that
        // column that are cleared.
        bitFlags[cellSizeH] = 0;
        for(int x1 = 0; x1 < 6; x1++)
        {
            long ylq = 0L;
            for(int y1 = 0; y1 < 6; y1++)
                if((brdMove & bitAt(x1, y1)) > 0)
                    ylq += 1L << y1;

            if(ylq != 0)
            {
                // rows above the lowest cleared cell of this column that are not cleared themselves
                long zBoard;
                // Spreads the lowest cleared cell's bit down to every lower bit; with rows 2 and 4
                // cleared (ylq 010100), zBoard becomes 011111, the uncleared rows are 101011, and
                // writeRowMask gets rows 0, 1 and 3.
                zBoard = ylq | ylq >> 1;
                zBoard |= zBoard >> 2;
                zBoard |= zBoard >> 4;
                zBoard |= zBoard >> 8;
                zBoard |= zBoard >> 16;
                zBoard |= zBoard >> 32;
                writeRowMask(x1, cellSizeH, (0xffffffffffffffc0L ^ ~ylq) & zBoard, bitFlags);
            }
        }
        // If cells of the 2x2 block are among those above a gap, the rows above those block cells
        // are added as well.
        if((gemsCur = bitFlags[PAGE_LAST] & bitFlags[cellSizeH]) != 0)
        {
            for(int x1 = 0; x1 < 6; x1++)
            {
                long ylq = 0L;
                for(int y1 = 0; y1 < 6; y1++)
                    if((gemsCur & bitAt(x1, y1)) > 0)
                        ylq += 1L << y1;

                if(ylq != 0)
                {
                    long zBoard;
                    zBoard = ylq | ylq >> 1;
                    zBoard |= zBoard >> 2;
                    zBoard |= zBoard >> 4;
                    zBoard |= zBoard >> 8;
                    zBoard |= zBoard >> 16;
                    zBoard |= zBoard >> 32;
                    writeRowMask(x1, cellSizeH, (0xffffffffffffffc0L ^ ~ylq) & zBoard, bitFlags);
                }
            }

        }
    }

    /**
     * Pushes onto the work stack; solvePlacement sets stackTop to 0 before each group.
     */
    private static void pushStack(final int value)
    {
        stack[stackTop++] = value;
    }

    private static int popStack()
    {
        return stack[--stackTop];
    }

    /**
     * Finds connected groups of cells that share a type slot, joining horizontal and vertical
     * neighbours only. The 2x2 block always joins a group as one member. Groups of three or more
     * go into flagBits2 and groupSlots, and lCounter makes sure each cell is visited only once.
     */
    static void solvePlacement(final long brd[], final boolean fullFlag)
    {
        brd[matchedSlot] = 0;
        long lCounter = 0;
        long bl = -1;
        groupCount = 0;
        for(int i = 0; i < 36; i++)
        {
            long vBit = 1L << i;
            int typeIndex;
            // bl is the mask of cell i's type slot and is what neighbours must match.
            if((typeIndex = findBitIndex(vBit, brd)) >= 0 && typeIndex < brd.length)
                bl = brd[typeIndex];
            if((lCounter & vBit) == 0)
            {
                stackTop = 0;
                int groupSize = 1;
                long group;
                // 195 covers the 2x2 block at selectedCell, which always joins a group as a whole
                if((vBit & brd[PAGE_LAST]) != 0)
                {
                    // A block cell starts a group only from the block's top-left cell, so the
                    // block is seeded once as four cells but counted as size 1.
                    if(selectedCell != i) continue;
                    pushSelection();
                    group = 195L << selectedCell;
                } else
                {
                    pushStack(i);
                    group = vBit;
                }
                // Depth-first search that checks right, down, left and up, in that order, with
                // bounds checks on column and row. For example, three same-slot cells 0, 1 and 2
                // grow the group to size 3 and are recorded.
                while(stackTop > 0)
                {
                    int cell = popStack();
                    int row = cell / 6;
                    int col = cell % 6;
                    if(col < 5)
                    {
                        long mask = 1L << cell + 1;
                        if((group & mask) == 0 && (bl & mask) != 0)
                            if((mask & brd[PAGE_LAST]) != 0)
                            {
                                // Reaching any block cell pushes all four of its cells but adds
                                // only 1 to groupSize; the group test that comes first stops the
                                // block from being added twice.
                                pushSelection();
                                group |= 195L << selectedCell;
                                groupSize++;
                            } else
                            {
                                pushStack(cell + 1);
                                group |= mask;
                                groupSize++;
                            }
                    }
                    if(row < 5)
                    {
                        long mask = 1L << cell + 6;
                        if((group & mask) == 0 && (bl & mask) != 0)
                            if((mask & brd[PAGE_LAST]) != 0)
                            {
                                pushSelection();
                                group |= 195L << selectedCell;
                                groupSize++;
                            } else
                            {
                                pushStack(cell + 6);
                                group |= mask;
                                groupSize++;
                            }
                    }
                    if(col > 0)
                    {
                        long mask = 1L << cell - 1;
                        if((group & mask) == 0 && (bl & mask) != 0)
                            if((mask & brd[PAGE_LAST]) != 0)
                            {
                                pushSelection();
                                group |= 195L << selectedCell;
                                groupSize++;
                            } else
                            {
                                pushStack(cell - 1);
                                group |= mask;
                                groupSize++;
                            }
                    }
                    if(row > 0)
                    {
                        long mask = 1L << cell - 6;
                        if((group & mask) == 0 && (bl & mask) != 0)
                            if((mask & brd[PAGE_LAST]) != 0)
                            {
                                pushSelection();
                                group |= 195L << selectedCell;
                                groupSize++;
                            } else
                            {
                                pushStack(cell - 6);
                                group |= mask;
                                groupSize++;
                            }
                    }
                }
                if(groupSize >= 3)
                {
                    groupSlots[groupCount] = typeIndex;
                    flagBits2[groupCount++] = group;
                }
                // Every cell reached, including those of small groups, is marked as visited so
                // that later starts skip it.
                lCounter |= group;
            }
        }
        // comboCount goes back to 0 only when no group is found at all.
        if(groupCount == 0)
            comboCount = 0;
        // brd[matchedSlot] is cleared on entry and filled only here, when fullFlag is set and
        // chainLevel is below 2.
        if(groupCount > 0 && fullFlag && chainLevel < 2)
        {
            buildPaths();
            for(int i = 0; i < groupCount; i++)
                brd[matchedSlot] |= flagBits2[i];

            if(!hasMerged && chainLevel == 1)
                hasMerged = true;
        }
    }

    /**
     * Pushes the four cells of the 2x2 block: top-left, top-right and the two below them.
     */
    private static void pushSelection()
    {
        pushStack(selectedCell);
        pushStack(selectedCell + 1);
        pushStack(selectedCell + 6);
        pushStack(selectedCell + 6 + 1);
    }

    /**
     * Places the 2x2 block at index's column pair, on cleared cells (negative cellCounts), and
     * gives it type kind. It counts cleared cells in both columns and picks cells from the bottom
     * up; the column with more of them skips its lowest extraCount. selectedCell ends up on the
     * upper left cell chosen.
     */
    private static void setSelection(int index, int kind)
    {
        int blockCount = 0;
        int lastCount = 0;
        int i;
        int col = i = index % 6;
        while(i < 36)
        {
            if(cellCounts[i] < 0)
                blockCount++;
            if(cellCounts[i + 1] < 0)
                lastCount++;
            i += 6;
        }
        dragColumn = -1;
        extraCount = 0;
        // The column with fewer cleared cells becomes dragColumn, and extraCount is the
        // difference; equal counts leave -1 and 0.
        if(lastCount < blockCount)
        {
            extraCount = blockCount - lastCount;
            dragColumn = col + 1;
        } else
        if(lastCount > blockCount)
        {
            extraCount = lastCount - blockCount;
            dragColumn = col;
        }
        int counter = 0;
        lastCount = 0;
        selectedCell = index;
        bitFlags[PAGE_LAST] = 0;
        // Walks from the bottom row (col + 30) up to row 0, counting cleared cells in each column
        // separately.
        i = col + 30;
        while(i >= 0)
        {
            if(cellCounts[i] < 0)
            {
                counter++;
                // In the left column the first two qualifying cleared cells are taken, the second
                // being the top-left of the block; in the column that has more cleared cells, the
                // lowest extraCount are skipped.
                if(col == dragColumn)
                {
                    if(counter == 1)
                        bitFlags[PAGE_LAST] |= 1L << i;
                    else
                    if(counter == 2)
                    {
                        selectedCell = i;
                        bitFlags[PAGE_LAST] |= 1L << i;
                    }
                } else
                if(counter == extraCount + 1)
                    bitFlags[PAGE_LAST] |= 1L << i;
                else
                if(counter == extraCount + 2)
                {
                    selectedCell = i;
                    bitFlags[PAGE_LAST] |= 1L << i;
                }
            }
            if(cellCounts[i + 1] < 0)
            {
                lastCount++;
                if(col != dragColumn)
                {
                    if(lastCount < 3)
                        bitFlags[PAGE_LAST] |= 1L << i + 1;
                } else
                if(lastCount > extraCount && lastCount < extraCount + 3)
                    bitFlags[PAGE_LAST] |= 1L << i + 1;
            }
            i -= 6;
        }
        // Any kind outside 0 up to blockLimit, such as -1, is replaced by a random one.
        if(kind < 0 || kind >= blockLimit)
            kind = randomInt(blockLimit);
        lastSlot = kind;
        selectionActive = true;
        // Removes the block's cells from every other slot and then adds them to kind, so each cell
        // stays in just one slot.
        for(i = 0; i < stateLength; i++)
        {
            if(i == PAGE_LAST) continue;
            bitFlags[i] &= ~bitFlags[PAGE_LAST];
        }
        bitFlags[kind] |= bitFlags[PAGE_LAST];
    }

    /**
     * Gives the first type slot whose mask holds the bit, or -1; slots from charCount onward are
     * never searched.
     */
    static int findBitIndex(long bit, final long brd[])
    {
        for(int i = 0; i < charCount; i++)
            if((brd[i] & bit) != 0)
                return i;
        return -1;
    }

    /**
     * Bit for column x and row y, matching the row * 6 + column layout; bitAt(2, 1) is 1L << 8.
     */
    private static long bitAt(int x, int y)
    {
        return 1L << y * 6 + x;
    }

    static void setBits(long set, int dst, final long src[])
    {
        src[dst] |= set;
    }

    static boolean hasBits(long set, int dst, final long src[])
    {
        if((src[dst] & set) != 0)
            return true;
        else
            return false;
    }

    static void clearBits(long clear, int dst, final long src[])
    {
        src[dst] &= ~clear;
    }

    /**
     * Removes the cells from all stateLength slots, then sets them only in dst, so afterwards no
     * other slot holds them.
     */
    static void setExclusiveBits(final long src[], int dst, long set)
    {
        for(int i = 0; i < stateLength; i++)
            src[i] &= ~set;

        src[dst] |= set;
    }

}
