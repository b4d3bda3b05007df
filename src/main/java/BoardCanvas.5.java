import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;

    static int screenHeight;
    static int centerX;
    static int budget;
    static int boardWidth;
    static int boardHeight;

    static boolean dirty = false;

    static int mode = 1;
    static int cursor = 0;
    static boolean exiting = false;
    static int backgroundColor = 0x00FFFFFF;

    static String currentText;
    static int contentSize;
    static int cursorX2;
    static int blinkTimer;
    static int bubbleCount;
    static int cursor2;

    static Font[] fonts;

    static int cursorY2;

    static final char emptyCell = (char) (BoardCanvas.baseSlot - 1);
    static final int boardWidth2 = BoardCanvas.baseSlot;
    static final int boardHeight2 = boardWidth2 + 1;
    static final int cellStartA = boardHeight2 + 1;
    static final int cellStartB = BoardCanvas.borderSlot + 1;
    static final int cornerSlot = cellStartB + 1;
    static final int fontTop = cornerSlot + 1;
    static final int cellHeight = BoardCanvas.fourteenSlot + 1;
    static final int blockedSlot = BoardCanvas.lockedSlot + 1;

    static final short[] cellBuffer = new short[400];

    static final int[] keyMasks = new int[36];
    static final int[] bitCounts = new int[36];
    static final long[] boardState = new long[BoardCanvas.boardLongCount];
    static final long[] bitsC = new long[BoardCanvas.boardLongCount];
    static final long[] bitsD = new long[BoardCanvas.boardLongCount];
    static final long[] groupMasks = new long[13];
    static final int[] pieceScores = new int[13];
    static final boolean[] flags2 = new boolean[13];

    static final int[] columnHeights = new int[30];
    static final boolean[] columnDirty = new boolean[30];
    static final int[] columnTargets = new int[30];
    static final int[] bottomSlot = new int[36];
    static final int[] cellPrevB = new int[36];

    static final int[] chainX = new int[36];
    static final int[] chainY = new int[36];
    static int selectedIndex = -1;
    static int keyCount = 0;
    static boolean bigCombo = false;
    static boolean extraCombo = false;
    static long bits = 0;
    static boolean firstHint2 = false;
    static boolean secondHint = false;
    static boolean animating = false;
    static int groupCount;
    static int dragColumn;
    static int lastPick = -1;
    static int phase = 1;

    static int animTick;

    static int elapsedTicks = 0;
    static int coins;
    static int cursorRow2 = -1;
    static int cursorCol2 = 3;
    static boolean loaded = false;
    static boolean boardFull = false;
    static int animFrame = 0;
    static int activeFlags;
    static final boolean[] doneFlags = new boolean["".length()];
    static final int[] keyHits = new int["".length()];
    static int frame;
    static int layoutMode = 1;
    static int gameState;
    static short[] cellOffsetX = new short[20];
    static short[] cellBounce = new short[20];
    static int frameIndex = 0;
    static final int[] colorCache = new int[16];
    static int boardX = 0;
    static int boardY = 0;
    static boolean dirty3;
    static int frameCounter = 0;
    static int hintWidth = 0;
    static int bonusWidth = 0;
    static int hintHeight = 0;
    static int bubbleWidth = 0;
    static int bubbleHeight = 0;
    static final int[] pulseOffsets = new int[32];
    private static Player player = null;

    static void drawActiveMarkers() {
        if (animating) {
            for (int n = 0; n < columnHeights.length; n++) {
                columnHeights[n] = -1;
                columnDirty[n] = false;
            }
        } else {
            if (groupCount > 0) {
                int prevHit = 0;
                int xFactor = 0;
                int xindex = 0;
                int yFactor = 0;
                int yindex = 0;
                if (groupCount == 3) {
                    firstHint2 = true;
                } else if (groupCount == 4) {
                    secondHint = true;
                }
                for (int j = 0; j < groupCount; j++) {
                    int widthFactor = bitCount64(groupMasks[j]);
                    int aBit = lowestSetBit(groupMasks[j], 0);
                    int bBit = lowestSetBit(groupMasks[j]);
                    if (Game.groupBonus[j]) {
                        widthFactor++;
                        Game.groupBonus[j] = false;
                    }
                    if ((boardState[blockedSlot] & groupMasks[j]) != 0) {
                        Game.lockedGroups++;
                        widthFactor -= 3;
                        Game.lockedBreaks++;
                        Game.bonus = 0;
                    }
                    if ((boardState[boardWidth2] & groupMasks[j]) != 0) {
                        Game.specialTiles += bitCount64(boardState[boardWidth2] & groupMasks[j]);
                    }
                    bits += widthFactor;
                    if (Game.gameMode == 4) {
                        frameCounter += widthFactor;
                    }
                    if (widthFactor == 7) {
                        bigCombo = true;
                    } else if (widthFactor == 8) {
                        extraCombo = true;
                    }
                    boolean flag = false;
                    if (lastPick != -1) {
                        if (flags2[j]) {
                            flag = true;
                        }
                    }
                    int dx = boardX + 18 + aBit % 6 * 36;
                    int dy = boardY + 18 + aBit / 6 * 36;
                    int sx = boardX + 18 + bBit % 6 * 36;
                    int sy = boardY + 18 + bBit / 6 * 36;
                    dx -= sx;
                    dy -= sy;
                    dx = Math.abs(dx / 2);
                    dy = Math.abs(dy / 2);
                    xFactor = dx + boardX + 18 + aBit % 6 * 36;
                    yFactor = dy + boardY + 18 + aBit / 6 * 36;
                    int textWidth = 2;
                    if (pieceScores[j] >= 1000) {
                        textWidth = 4;
                    } else if (pieceScores[j] >= 100) {
                        textWidth = 3;
                    }

                    addSprite(xFactor - bubbleWidth * textWidth / 2, yFactor, bubbleWidth * textWidth, bubbleHeight, pieceScores[j]);
                    if (flag) {
                        Game.bonus = 0;
                        addSprite(xFactor - bubbleWidth * 3 / 2, yFactor, bubbleWidth * 3, bubbleHeight, 250);
                        addSprite(xFactor - hintWidth / 2, yFactor, hintWidth, hintHeight, -1000);
                    }
                    if (phase > 1) {
                        addSprite(xFactor - bubbleWidth * 2 / 2, yFactor, bubbleWidth * 2, bubbleHeight, phase * -1);
                        Game.bonus /= 1 << phase - 1;
                    }
                }
                if (groupCount > 1 && phase == 1) {
                    for (int j = 0; j < groupCount; j++) {
                        int bit1 = lowestSetBit(groupMasks[j], 0);
                        int bit2 = lowestSetBit(groupMasks[j]);
                        int dx = boardX + bit1 % 6 * 36;
                        int dy = boardY + bit1 / 6 * 36;
                        int sx = boardX + bit2 % 6 * 36;
                        int sy = boardY + bit2 / 6 * 36;
                        dx -= sx;
                        dy -= sy;
                        dx = (dx / 2);
                        dy = (dy / 2);
                        chainX[j] = dx + boardX + bit1 % 6 * 36;
                        chainY[j] = dy + boardY + bit1 / 6 * 36;
                    }
                    // midpoint between the first and the last group
                    xFactor = chainX[0] + (chainX[groupCount - 1] - chainX[0]) / 2;
                    yFactor = chainY[0] + (chainY[groupCount - 1] - chainY[0]) / 2;
                    addSprite(xFactor - bubbleWidth * 3 / 2, yFactor, bubbleWidth * 3, bubbleHeight, 250);
                    addSprite(xFactor - bonusWidth / 2, yFactor, bonusWidth, hintHeight, -2000);
                }
            }
        }
    }

    static void clearTargets() {
        for (int n = 0; n < columnHeights.length; n++) {
            columnTargets[n] = -1;
        }
    }

    static void resetBoard() {
        loaded = true;
        animating = true;
        for (int i = 0; i < bitsD.length; i++) {
            bitsD[i] = 0;
        }

        solveSearch(bitsD, -1, false);
        Game.setLevel(1, true);
        dragColumn = 0;
        boardFull = false;
        animFrame = 0;
        boardState[blockedSlot] = 0;
        selectedIndex = -1;
        boardState[boardHeight2] = 0;
        boardState[boardWidth2] = 0;
        Game.stage = 0;
    }

    static void fillRows() {
        if (Game.stage == 12) {
            if (animFrame < 6) {
                if (animTick % 6 == 0) {
                    for (int i = 6 * animFrame; i < 6 * (animFrame + 1); i++) {
                        int rowBase = i / 6;
                        int col = i % 6;
                        int row = rowBase + animTick % 6;
                        int owner = findOwner(1L << row * 6 + col, bitsD);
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
                        cellPrevB[newIndex] = owner;
                        bottomSlot[newIndex] = owner;
                    }
                    animFrame++;
                }
            } else {
                boardFull = true;
            }
        }
    }

    static void placeBlock(int count, int kind) {
        int nullCount = 0;
        boolean flag = false;
        int position = 0;
        int offset = 0;
        int i = 1;
        short cellSize = cellBuffer[0];
        for (int n = 0; n < count; n++) {
            offset += bitCounts[n];
        }
        // walk the chain of blocks to the end of the used part
        while (!flag && cellSize > 0 && position + cellSize * 8 < cellBuffer.length) {
            int next = position + (cellSize * 8 + 1);
            if ((cellSize = cellBuffer[next]) > 0 && i <= keyCount) {
                position = next;
                flag = false;
            } else {
                if (i <= keyCount) {
                    position = next;
                }
                flag = true;
            }
            i++;
        }
        if (position == -1) {
            position = 0;
        }
        if (cellBuffer.length - position > offset * 8 + count) {
            keyCount += count;
            setCellValue(position, count, kind);
        } else {
            int pos = 0;
            for (int n = 0; n < count; n++) {
                if (position - cellBuffer.length >= (pos += bitCounts[n] * 8 + n + 1)) {
                    nullCount = n + 1;
                } else {
                    break;
                }
            }
            if (nullCount > 0) {
                keyCount += nullCount;
                setCellValue(position, nullCount, kind);
            }
        }
    }

    private static void setCellValue(int position, int count, int kind) {
        int rasterValue = 0;
        int integralValue = 0;
        int rawValue = position;
        for (int n = 0; n < count; n++) {
            if (kind == 1) {
                int columnHeightIndex = keyMasks[n] / 6;
                int height = keyMasks[n] % 6;
                integralValue = boardX + height * 36;
                rasterValue = boardY + columnHeightIndex * 36;
                if (keyMasks[n] != selectedIndex) {
                    integralValue += 9;
                    rasterValue += 18;
                } else {
                    integralValue += 31;
                    rasterValue += 54;
                }
            } else if (kind == 3) {
                rasterValue = keyMasks[n] % 1000;
                integralValue = (keyMasks[n] - rasterValue) / 1000;
            } else {
                int x = 36 + 187 * (elapsedTicks * 100 / coins) / 100;
                int y = 274 + nextRandom(8) - 8;
                integralValue = x;
                rasterValue = y;
            }
            // block header: number of entries, then eight runs of that many shorts
            cellBuffer[rawValue] = (short) bitCounts[n];
            int i;
            for (i = rawValue + 1; i < rawValue + bitCounts[n] * 8 + n + 1; i++) {
                if (i < rawValue + 1 * bitCounts[n] + 1) {
                    if (kind == 1) {
                        cellBuffer[i] = (short) nextRandom(8);
                    } else if (kind == 3) {
                        cellBuffer[i] = (short) 0;
                    } else {
                        cellBuffer[i] = (short) 0;
                    }
                } else if (i < rawValue + 2 * bitCounts[n] + 1) {
                    cellBuffer[i] = (short) integralValue;
                } else if (i < rawValue + 3 * bitCounts[n] + 1) {
                    cellBuffer[i] = (short) rasterValue;
                } else if (i < rawValue + 4 * bitCounts[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = 3;
                    }
                } else if (i < rawValue + 5 * bitCounts[n] + 1) {
                    if (kind == 1) {
                        cellBuffer[i] = 1;
                    } else {
                        cellBuffer[i] = 0;
                    }
                } else if (i < rawValue + 6 * bitCounts[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = (short) integralValue;
                    } else if (kind == 1) {
                        cellBuffer[i] = (short) (10 + nextRandom(10));
                    }
                } else if (i < rawValue + 7 * bitCounts[n] + 1) {
                    if (kind == 3) {
                        cellBuffer[i] = (short) rasterValue;
                    } else if (kind == 1) {
                        cellBuffer[i] = (short) (-2 * (2 + nextRandom(2)));
                    }
                } else if (i < rawValue + 8 * bitCounts[n] + 1) {
                    cellBuffer[i] = (short) kind;
                }
            }
            rawValue = i - n;
        }
    }

    private static void resetCounters() {
        if (cellBuffer[0] > 0) {
            int j = 0;
            int hitCount = 1;
            short len = cellBuffer[0];
            int pulseIndex = 0;
            // field k of an entry lies (k - 1) runs of len shorts after the entry's first slot
            for (int i = 1; i <= j + len + 1; i++) {
                if (i == j + len + 1) {
                    hitCount++;
                    if ((j = i + len * 8 - len) + 1 >= cellBuffer.length && hitCount > keyCount) {
                        return;
                    }
                    if ((len = cellBuffer[j]) <= 0 || hitCount > keyCount) {
                        return;
                    }
                    i = j;
                } else if (cellBuffer[i] != -1) {
                    short state = cellBuffer[i + 2 * len - len];
                    short size = cellBuffer[i + 3 * len - len];
                    short hits = cellBuffer[i + 6 * len - len];
                    short delta = cellBuffer[i + 7 * len - len];
                    short prevState = cellBuffer[i + 5 * len - len];
                    short type = cellBuffer[i + 8 * len - len];
                    short animCount = cellBuffer[i + 1 * len - len];
                    if (type == 1) {
                        if (animCount == 0) {
                            int by;
                            if (delta > 0) {
                                int limit;
                                if ((limit = Math.min(delta + prevState, 25)) != 0) {
                                    int dx2 = Math.abs(100 * (10 - state));
                                    if (state < 10) {
                                        dx2 = -dx2;
                                    }
                                    by = dx2 / (100 * (size - 280) / limit);
                                } else {
                                    by = 0;
                                }
                            } else {
                                by = cellBuffer[i + 6 * len - len] -= prevState;
                            }
                            int dy;
                            if (by > 0) {
                                dy = cellBuffer[i + 7 * len - len] -= prevState;
                            } else {
                                dy = Math.min(delta + prevState, 25);
                                cellBuffer[i + 7 * len - len] = (short) dy;
                            }
                            cellBuffer[i + 3 * len - len] += dy;
                            cellBuffer[i + 5 * len - len] = (short) Math.min(prevState + 1, 10);
                            cellBuffer[i + 2 * len - len] += by;
                            if (cellBuffer[i + 3 * len - len] >= 280 || cellBuffer[i + 2 * len - len] >= boardWidth * 2
                                    || cellBuffer[i + 2 * len - len] < -boardWidth) {
                                elapsedTicks++;
                                if (elapsedTicks >= coins && Game.gameMode != 4) {
                                    Game.roundOver = !Game.endless;
                                    elapsedTicks = coins;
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

    private static void pruneCells(boolean forced) {
        int start = 0;
        int goodIndex = 0;
        short len;
        if ((len = cellBuffer[0]) > 0) {
            for (int i = 1; i <= start + len + 1; i++) {
                if (cellBuffer[i + 1 * len - len] != -1) {
                    return;
                }
                if (forced || cellBuffer[i + 1 * len - len] == -1) {
                    goodIndex++;
                }
                if (goodIndex == len) {
                    // first block is finished: drop it and move the rest to the front
                    int next = start + len + 1 + len * 8 - len;
                    if (keyCount != 1 && next < cellBuffer.length) {
                        if (cellBuffer[next] <= 0) {
                            cellBuffer[0] = -1;
                            keyCount = 0;
                            return;
                        }
                        for (int k = next; k < cellBuffer.length; k++) {
                            cellBuffer[k - next] = cellBuffer[k];
                            cellBuffer[k] = -1;
                        }
                        keyCount--;
                        return;
                    }
                    cellBuffer[0] = -1;
                    keyCount = 0;
                    return;
                }
            }
        }
    }

    static void setCursor(int index, int offset) {
        cursorRow2 = index;
        cursorCol2 = offset;
        if (exitStep(cursorCol2, boardState) != 0) {
            cursorCol2 = selectedIndex % 6;
        }
        if (exitStepAlt(cursorRow2, boardState) != 0) {
            cursorRow2 = selectedIndex / 6;
        }
    }

    static void initTiles() {
        for (int n = 0; n < 16; n++) {
            colorCache[n] = -1;
        }
        for (int n = 0; n < "".length(); n++) {
            doneFlags[n] = false;
            keyHits[n] = n;
        }
        for (int i = 0; i < 20; i++) {
            cellOffsetX[i] = (short) nextRandom(5);
            cellBounce[i] = 1;
        }
        resetKeyStates();
    }

    static boolean tickPhase() {
        boolean flag = true;
        frame++;
        if ((activeFlags & 1) != 0) {
            flag = false;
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
                int interval = scrollInterval(5);
                if (gameState < 0) {
                    gameState++;
                    frameIndex++;
                } else if (cursorX2 < contentSize - blinkTimer) {
                    gameState++;
                    if (gameState >= interval) {
                        gameState -= interval;
                        scroll(1);
                    }
                    frameIndex++;
                } else if (gameState < cursor2) {
                    gameState++;
                    frameIndex++;
                } else {
                    setScreen(4);
                    dirty3 = false;
                    setMenuState(0);
                    frameIndex++;
                }
                break;
            }
            default:
                return flag;
        }
        flag = false;
        return flag;
    }

}
