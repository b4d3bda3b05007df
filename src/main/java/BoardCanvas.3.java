import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenHeight;
    static int budget;
    static boolean dirty = false;
    static int mode = 1;
    static String lastMessage = "";
    static Image[] images = new Image[159];
    static String[] texts = new String[159];
    static int backgroundColor = 0xFFFFFF;
    static int contentSize;
    static int cursorX2;
    static int blinkTimer;
    static int bubbleCount;
    static final int[] alignFlags = new int[]{8, 0, 16};
    static Font defaultFont = Font.getDefaultFont();
    static int[] storedValues;
    static int storedValue;
    static final int baseSlot = "".length();
    static final int lastCharIndex = "".length() - 1;
    static final char emptyCell = (char) (baseSlot - 1);
    static final int boardWidth2 = baseSlot;
    static final int boardHeight2 = boardWidth2 + 1;
    static final int nextReservedSlot = reservedSlot + 1;
    // Mask word holding the cells of the 2x2 block
    static final int blockSlot = preBlockSlot + 1;
    // Mask word holding the cells of matched groups
    static final int matchSlot = blockSlot + 1;
    static final int boardLongCount = baseSlot + headerHeight;
    static final int stride = lastCharIndex * 3 * 2;
    final static short[] cellBuffer = new short[400];
    final static int[] bitCounts = new int[36];
    final static int[] flags3 = new int[4];
    final static long[] boardState = new long[boardLongCount];
    final static long[] bitsC = new long[boardLongCount];
    final static int[] cellOffsets2 = new int[36];
    final static long[] groupMasks = new long[13];
    final static int[] candidateIndex = new int[13];
    final static boolean[] flags2 = new boolean[13];
    final static int[] choiceBuffer = new int[10];
    final static int[] columnHeights = new int[30];
    final static int[] effectY = new int[30];
    final static int[] entityVx = new int[30];
    final static int[] entityVy = new int[30];
    final static boolean[] columnDirty = new boolean[30];
    final static int[] columnTargets = new int[30];
    final static int[] cellGroupA = new int[36];
    final static int[] bottomSlot = new int[36];
    final static int[] cellDelay = new int[36];
    final static int[] cellPrevB = new int[36];
    final static int[] cellOffsets = new int[36];
    static int lastInput = 0;
    static int hintBudget = 0;
    static int selectedIndex = -1;
    static boolean firstMoveMade = false;
    static int cursorIndex = -1;
    static boolean aborted = false;
    static int bestRow = -1;
    static int bestCount = -1;
    static int difficulty = 2;
    static boolean animating = false;
    static long frameTime = 0;
    static int groupCount, pendingMoves;
    static int phase = 1;
    static int score = 0;
    static int elapsedTicks = 0;
    static int coins;
    static int pressCount = 0;
    static int cursorRow2 = -1;
    static int cursorCol2 = 3;
    static int prevSelected = -1, prevDestination = -1, animTimer = 0;
    static String[] labelList;
    static int itemCount;
    static int flagA = 0, flagB = 0, flagC = 0, flagD = 0;
    static int currentTab = -1;
    static boolean debugMode = false;
    static final String[] emptyStrings = new String[]{""};
    static int labelIndex = 0;
    static int frameCounter = 0;
    static int boardHalfWidth;
    private static Player player = null;

    // Flood-fills cells of the same mask word; groups of three or more are recorded
    // and, when committing, marked in masks[matchSlot].
    static void collectGroups(long[] masks, boolean commit) {
        masks[matchSlot] = 0;
        if (Game.playMode == 2) return;
        long usedMask = 0, booked = 0, pendingCells = 0, totalMask = -1;
        groupCount = 0;
        for (int i = 0; i < 36; i++) {
            long cellMask = (1L << i);
            int itemIdx = findOwner(cellMask, masks);
            if (itemIdx >= 0 && itemIdx < masks.length) {
                totalMask = masks[itemIdx];
            }
            if ((booked & cellMask) != 0) continue;
            pendingMoves = 0;
            final int startIdx = i;
            int additions = 1;
            long current = cellMask;
            if ((cellMask & masks[blockSlot]) != 0) {
                if (selectedIndex == i) {
                    occupyBlock();
                    current = 195L << selectedIndex;
                } else continue;
            } else {
                push(startIdx);
            }
            while (pendingMoves > 0) {
                int idx2 = countFreeSlots();
                int row = idx2 / 6, col = idx2 % 6;
                if (col < 5 && (current & (1L << (idx2 + 1))) == 0L && (totalMask & (1L << (idx2 + 1))) != 0) {
                    final long next = 1L << (idx2 + 1);
                    if ((next & masks[blockSlot]) != 0) {
                        occupyBlock();
                        current |= 195L << selectedIndex;
                    } else {
                        push(idx2 + 1);
                        current |= next;
                    }
                    additions++;
                }
                if (row < 5 && (current & (1L << (idx2 + 6))) == 0L && (totalMask & (1L << (idx2 + 6))) != 0) {
                    final long next = 1L << (idx2 + 6);
                    if ((next & masks[blockSlot]) != 0) {
                        occupyBlock();
                        current |= 195L << selectedIndex;
                    } else {
                        push(idx2 + 6);
                        current |= next;
                    }
                    additions++;
                }
                if (col > 0 && (current & (1L << (idx2 - 1))) == 0L && (totalMask & (1L << (idx2 - 1))) != 0) {
                    final long next = 1L << (idx2 - 1);
                    if ((next & masks[blockSlot]) != 0) {
                        occupyBlock();
                        current |= 195L << selectedIndex;
                    } else {
                        push(idx2 - 1);
                        current |= next;
                    }
                    additions++;
                }
                if (row > 0 && (current & (1L << (idx2 - 6))) == 0L && (totalMask & (1L << (idx2 - 6))) != 0) {
                    final long next = 1L << (idx2 - 6);
                    if ((next & masks[blockSlot]) != 0) {
                        occupyBlock();
                        current |= 195L << selectedIndex;
                    } else {
                        push(idx2 - 6);
                        current |= next;
                    }
                    additions++;
                }
            }
            if (additions >= 3) {
                candidateIndex[groupCount] = itemIdx;
                groupMasks[groupCount++] = current;
            }
            booked |= current;
        }

        if (groupCount == 0) animTimer = 0;

        if (groupCount > 0 && commit && phase < 2) {
            buildRowPolygons();
            // Mark all group cells as matched
            for (int g = 0; g < groupCount; g++) {
                masks[matchSlot] |= groupMasks[g];
            }
            if (!firstMoveMade && phase == 1) {
                firstMoveMade = true;
            }
        }
    }

    private static void occupyBlock() {
        push(selectedIndex);
        push(selectedIndex + 1);
        push(selectedIndex + 6);
        push(selectedIndex + 6 + 1);
    }

    // Rebuilds the block mask from the free cells of the column pair at i2
    // and gives it the mask word i3 (random when out of range).
    private static void applyMove(int i2, int i3) {
        int blockedCount = 0, b = 0, cc;
        for (int l2 = cc = i2 % 6; l2 < 36; l2 += 6) {
            if (cellOffsets[l2] < 0) blockedCount++;
            if (cellOffsets[l2 + 1] < 0) b++;
        }
        bestRow = -1;
        bestCount = 0;
        if (b < blockedCount) {
            bestCount = blockedCount - b;
            bestRow = cc + 1;
        } else if (b > blockedCount) {
            bestCount = b - blockedCount;
            bestRow = cc;
        }
        int freeShiftCount = 0;
        int freeShiftCount2 = 0;
        selectedIndex = i2;
        boardState[blockSlot] = 0;
        for (int l3 = cc + 30; l3 >= 0; l3 -= 6) {
            if (cellOffsets[l3] < 0) {
                freeShiftCount++;
                if (cc == bestRow) {
                    if (freeShiftCount == 1) boardState[blockSlot] |= 1L << l3;
                    else if (freeShiftCount == 2) {
                        selectedIndex = l3;
                        boardState[blockSlot] |= 1L << l3;
                    }
                } else if (freeShiftCount == bestCount + 1) boardState[blockSlot] |= 1L << l3;
                else if (freeShiftCount == bestCount + 2) {
                    selectedIndex = l3;
                    boardState[blockSlot] |= 1L << l3;
                }
            }
            if (cellOffsets[l3 + 1] < 0) {
                freeShiftCount2++;
                if (cc == bestRow) {
                    if (freeShiftCount2 > bestCount && freeShiftCount2 < bestCount + 3)
                        boardState[blockSlot] |= 1L << l3 + 1;
                } else if (freeShiftCount2 < 3) {
                    boardState[blockSlot] |= 1L << l3 + 1;
                }
            }
        }
        if (i3 < 0 || i3 >= emptyCell) i3 = nextRandom(emptyCell);
        cursorIndex = i3;
        aborted = true;
        for (int l5 = 0; l5 < boardLongCount; l5++) {
            if (l5 != blockSlot) {
                boardState[l5] &= ~boardState[blockSlot];
            }
        }
        boardState[i3] |= boardState[blockSlot];
    }

    static int findOwner(long bit, long[] masks) {
        for (int w = 0; w < baseSlot; w++) {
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

    static boolean canPlace(long bit, int item, long[] masks) {
        return (masks[item] & bit) != 0;
    }

    static void clearBits(long value, int item, long[] masks) {
        masks[item] &= ~value;
    }

    static void assignBits(long[] masks, int item, long bit) {
        for (int w = 0; w < boardLongCount; w++) {
            masks[w] &= ~bit;
        }
        masks[item] |= bit;
    }

    // Helpers for 6-bit field at column `col` inside long[] elt
    private static long readField(int col, int elt, long[] masks) {
        return (masks[elt] >> (col * 6)) & 0x3FL;
    }

    private static void writeField(int col, int elt, long v, long[] masks) {
        int shift = col * 6;
        masks[elt] &= ~(0x3FL << shift);
        masks[elt] |= v << shift;
    }

    // Rotates the 6-bit field at `col` in every mask word; when the block lies there,
    // its neighbouring field is rotated along with it.
    static void slide(int col, boolean dir, long[] masks, boolean commit) {
        int exitX = 0;

        if (selectedIndex != -1 && exitStepAlt(col, masks) != 0) {
            int bx = selectedIndex % 6;
            if (dir) {
                if (bx >= 4) return;
                selectedIndex++;
            } else {
                if (bx <= 0) return;
                selectedIndex--;
            }
        }

        for (int k = 0; k < boardLongCount; k++) {
            long f = readField(col, k, masks);
            f = rotateBits(f, dir);
            writeField(col, k, f, masks);

            if ((readField(col, blockSlot, masks) & 63l) != 0) {
                if (col != 0) {
                    if (col == 5) {
                        writeField(col - 1, k, rotateBits(readField(col - 1, k, masks), dir), masks);
                        continue;
                    }
                    if ((readField(col - 1, blockSlot, masks) & 63l) != 0) {
                        writeField(col - 1, k, rotateBits(readField(col - 1, k, masks), dir), masks);
                        continue;
                    }
                }
                writeField(col + 1, k, rotateBits(readField(col + 1, k, masks), dir), masks);
            }
        }

        if (dir) {
            int start = col * 6, end = start + 6 - 1, v = cellOffsets2[end];
            for (int m = end; m > start; m--) cellOffsets2[m] = cellOffsets2[m - 1];
            cellOffsets2[start] = v;
        } else {
            int start = col * 6, end = start + 6 - 1, v = cellOffsets2[start];
            for (int m = start; m < end; m++) cellOffsets2[m] = cellOffsets2[m + 1];
            cellOffsets2[end] = v;
        }

        collectGroups(masks, commit);
    }

    private static long countBits(int col, int elt, long[] masks) {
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
        if (selectedIndex != -1 && exitStep(col, masks) != 0) {
            int by = selectedIndex / 6;
            if (dir) {
                if (by >= 4) return;
                selectedIndex += 6;
            } else {
                if (by <= 0) return;
                selectedIndex -= 6;
            }
        }

        for (int k = 0; k < boardLongCount; k++) {
            long f = countBits(col, k, masks);
            f = rotateBits(f, dir);
            writeColumnBits(col, k, f, masks);

            if ((countBits(col, blockSlot, masks) & 63l) != 0) {
                if (col != 0) {
                    if (col == 5) {
                        writeColumnBits(col - 1, k, rotateBits(countBits(col - 1, k, masks), dir), masks);
                        continue;
                    }
                    if ((countBits(col - 1, blockSlot, masks) & 63l) != 0) {
                        writeColumnBits(col - 1, k, rotateBits(countBits(col - 1, k, masks), dir), masks);
                        continue;
                    }
                }
                writeColumnBits(col + 1, k, rotateBits(countBits(col + 1, k, masks), dir), masks);
            }
        }

        if (dir) {
            int end = 30 + col, start = col, v = cellOffsets2[end];
            for (int m = end; m > start; m -= 6) cellOffsets2[m] = cellOffsets2[m - 6];
            cellOffsets2[start] = v;
        } else {
            int start = col, end = 30 + col, v = cellOffsets2[start];
            for (int m = start; m < end; m += 6) cellOffsets2[m] = cellOffsets2[m + 6];
            cellOffsets2[end] = v;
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
    static int exitStep(int col, long[] masks) {
        if (col < 0 || col >= 6) return 0;
        if ((countBits(col, blockSlot, masks) & 0x3F) != 0) {
            if (col == 0) {
                return +1;
            } else {
                if (col == 5) return -1;
                if ((countBits(col - 1, blockSlot, masks) & 0x3F) != 0) return -1;
                return +1;
            }
        }
        return 0;
    }

    static int exitStepAlt(int col, long[] masks) {
        if (col < 0 || col >= 6) return 0;
        if ((readField(col, blockSlot, masks) & 0x3F) != 0) {
            if (col == 0) {
                return +1;
            } else {
                if (col == 5) return -1;
                if ((readField(col - 1, blockSlot, masks) & 0x3F) != 0) return -1;
                return +1;
            }
        }
        return 0;
    }

    static void startLevel(int mode) {
        cellBuffer[0] = -1;
        Game.beginLevel();
        selectedIndex = -1;
        resetBoard2();
        if (mode != 2) {
            solveSearch(boardState, -1, false);
        }
        Game.level++;
        elapsedTicks = 0;
        pressCount = 0;
        coins = ""
                .charAt(Math.min(Game.level - 1,
                ""
                .length()) * 3 + 2);
        setFlag(4);
        for (int i = 0; i < 36; i++) {
            if (boardHalfWidth > 0) cellOffsets2[i] = nextRandom(boardHalfWidth);
            cellGroupA[i] = -2;
            cellDelay[i] = -2;
            cellPrevB[i] = -1;
            bottomSlot[i] = -1;
        }
        for (int i = 0; i < flags2.length; i++) flags2[i] = false;
        for (int i = 0; i < choiceBuffer.length; i++) choiceBuffer[i] = -1;
        for (int i = 0; i < 30; i++) {
            columnTargets[i] = -1;
            columnHeights[i] = -1;
            effectY[i] = -1;
            entityVx[i] = -1;
            entityVy[i] = -1;
            columnDirty[i] = false;
        }
        int level = Game.playMode == 3 ? Game.level + 5 : Game.level;
        if (level <= 20) {
            hintBudget = ""
                    .charAt((level - 1) * 3 + 1);
            lastInput = ""
                    .charAt((level - 1) * 3 + 0);
        } else {
            hintBudget = 10;
            lastInput = 55;
        }
        Game.endLevelSetup();
        cursorCol2 = 3;
        cursorRow2 = -1;
        prevDestination = -1;
        prevSelected = -1;
    }

    private static void restoreProgress(int mode) {
        Game.stepCounter = 0;
        labelIndex = nextRandom(emptyStrings.length);
        debugMode = false;
        Game.totalCounter = 0;
        score = 0;
        Game.level = 0;
        difficulty = 2;
        if (Game.clearOnRestart) Game.retainedValue = 0;
        Game.setState(4);
        startLevel(mode);

        if (mode == 3) {
            Game.level = 5;
        } else if (mode == 2) {
            // Resume at the first level whose solved bit is not set
            int s;
            int found = 0;
            if ((s = lowestSetBit(~(long) flagA, 0)) >= 0 && s < 25) {
                found = s;
            } else if ((s = lowestSetBit(~(long) flagB, 0)) >= 0 && s < 50) {
                found = 25 + s;
            } else if ((s = lowestSetBit(~(long) flagC, 0)) >= 0 && s < 75) {
                found = 50 + s;
            } else if ((s = lowestSetBit(~(long) flagD, 0)) >= 0 && s < 100) {
                found = 75 + s;
            }
            Game.level = found / 5;
            Game.subLevel = found % 5;

            if (isLevelDone(Game.level, Game.subLevel))
                wrapTextEntry(158, 212, getFontHeight(5) * 2, 5, false);

            cellBuffer[0] = -1;
            loadPuzzle(Game.level, Game.subLevel, false);
        }

        if (mode == 4) {
            frameCounter = 0;
        }
        groupCount = 0;
    }

    // ==================== LEVEL DATA ======================
    // Each level record packs every mask word into three chars of 16 bits.
    static void loadPuzzle(int level, int subLevel, boolean isNotDaily) {
        String level_text = labelList[level];
        int levelDataIndex = 50 * subLevel;
        for (int i = 0; i < lastCharIndex; i++) {
            int adr = isLevelDone(level, subLevel) && !isNotDaily ? i * 3 + lastCharIndex * 3 + levelDataIndex : i * 3 + levelDataIndex;
            boardState[i] = level_text.charAt(adr);
            boardState[i] |= (long) level_text.charAt(adr + 1) << 16;
            boardState[i] |= (long) level_text.charAt(adr + 2) << 32;
        }
        for (int i = 0; i < lastCharIndex; i++) {
            int adr = i * 3 + lastCharIndex * 3 + levelDataIndex;
            bitsC[i] = level_text.charAt(adr);
            bitsC[i] |= (long) level_text.charAt(adr + 1) << 16;
            bitsC[i] |= (long) level_text.charAt(adr + 2) << 32;
        }
        int adr = levelDataIndex + stride;
        selectedIndex = isLevelDone(level, subLevel) && !isNotDaily ? (short) level_text.charAt(adr + 1) : (short) level_text.charAt(adr);
        boardState[blockSlot] = 0;
        frameTime = 0;
        if (selectedIndex != -1) {
            boardState[blockSlot] = 195L << selectedIndex;
            currentTab = (short) level_text.charAt(adr + 1);
            frameTime = 195L << currentTab;
        } else currentTab = -1;
    }

    static boolean isSolved() {
        for (int i = 0; i < lastCharIndex; i++) {
            if (boardState[i] != bitsC[i]) return false;
        }
        if (boardState[blockSlot] != frameTime) return false;
        return true;
    }

    // Solved levels are kept as bits spread over four 25-bit words
    static void markSolved() {
        int i = Game.level * itemCount + Game.subLevel;
        if (i < 25) flagA |= (1 << i);
        else if (i < 50) flagB |= (1 << (i - 25));
        else if (i < 75) flagC |= (1 << (i - 50));
        else flagD |= (1 << (i - 75));
    }

    static boolean isLevelDone(int level, int subLevel) {
        int i = level * itemCount + subLevel;
        if (i < 25) {
            if ((flagA & (1 << i)) != 0) return true;
        } else if (i < 50) {
            if ((flagB & (1 << (i - 25))) != 0) return true;
        } else if (i < 75) {
            if ((flagC & (1 << (i - 50))) != 0) return true;
        } else {
            if ((flagD & (1 << (i - 75))) != 0) return true;
        }
        return false;
    }

    static boolean isRowComplete(int level) {
        int mask = 31 << (level * 5) % 25;
        if (level < 5) {
            if (bitCount(flagA & mask) >= 3) return true;
        } else if (level < 10) {
            if (bitCount(flagB & mask) >= 3) return true;
        } else if (level < 15) {
            if (bitCount(flagC & mask) >= 3) return true;
        } else {
            if (bitCount(flagD & mask) >= 3) return true;
        }
        return false;
    }
}
