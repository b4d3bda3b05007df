import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int layoutX;
    static int layoutY;
    static int layoutWidth;
    static int layoutHeight;
    static boolean initialized = false;
    static int stepSize = 1;
    static int tickCount;
    static int menuIndex;
    static int menuCount;
    static final int[] fontSizes = {8, 0, 16};
    static Font defaultFont = Font.getDefaultFont();
    static int[] workBuffer;
    static int pointerX;
    static int pointerY;
    static final int patternCount = "".length() - 1;
    // Layer indices into boardState; qualified access keeps forward references legal
    static final int boardWidth2 = BoardCanvas.baseLayer;
    static final int pieceLayer = BoardCanvas.boardWidth2 + 1;
    static final int markLayer = BoardCanvas.pieceLayer + 1;
    static final int lockLayer = BoardCanvas.markLayer + 1;
    static final int bonusLayer = BoardCanvas.lockLayer + 1;
    static final int hintLayer = BoardCanvas.extraLayer + 1;
    static final int glowLayer = BoardCanvas.hintLayer + 1;
    static final int shadowLayer = BoardCanvas.effectLayer + 1;
    static final int frameLayer = BoardCanvas.shadowLayer + 1;
    static final int cornerOffset = BoardCanvas.patternCount * 3 * 2;
    static final long[] boardState = new long[BoardCanvas.layerCount];
    static final boolean[] keyFlags = new boolean[13];
    static final int[] cellAnimX = new int[36];
    static final int[] cellAnimY = new int[36];
    static int cursorIndex = 0;
    static int dragRow;
    static int dragColumn;
    static int hoverRow = -1;
    static int colTarget = -1;
    static int moveDx;
    static int colDelta;
    static int phase = 1;
    static long accumulator = 0L;
    static int animTimer = 0;
    static String[] labelList;
    static int itemCount;
    static int focusIndex;
    static int statusFlags;
    static int fadeB;
    static int frameDivisor = 3;
    static short[] cellOffsetX = new short[20];
    static short[] cellBounce = new short[20];
    static int bounceIndex = -1;
    static int frameIndex = 0;
    static int boardTop = 0;
    static int boardLeft = 0;
    static int scoreBarOffset;
    static int boardX = 0;
    static int boardY = 0;
    static int bgPhase = 0;
    static int halfBoard = 108;
    static int boardSize = 216;
    static final int[] colorsInner = {};
    static final int[] colorsOuter = {};
    static final int[] floatTexts = new int[40];
    static final int[] queueY = new int[40];
    static final int[] markerCells = new int[32];
    static final int[] markerX = new int[32];
    static final int[] markerY = new int[32];
    static final int[] markerFrame = new int[32];
    static boolean dirty3;
    static int selectedCell = 0;
    static int hintHeight = 0;
    static int bubbleWidth = 0;
    static int bubbleHeight = 0;
    static int hudRows = 11;
    static final int[] pulseOffsets = new int[32];
    static final int[] channelVol = new int[16];
    static int scoreBarHeight;
    static int cardSpacing;
    static boolean needsRedraw = true;
    static int arWays = 0;
    static Graphics currentGraphics;

    private static void drawTrack(Graphics g, int startIndex, int endIndex) {
        boolean sectionFlash = (statusFlags & 1) != 0 && fadeB == 5;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tw = 0;
        int th = 0;
        int bgX = 0;
        int bgY = 0;
        int w = 0;
        int h = 0;
        int tx = 0;
        int ty = 0;
        int bgw = 0;
        int bgh = 0;
        if (nextRandom(20) == 0) {
            bounceIndex = startIndex + nextRandom(startIndex - endIndex) - 1;
            cellOffsetX[bounceIndex] = (short) nextRandom(5);
        } else {
            bounceIndex = -1;
        }
        // Cells are drawn from the last one back to the first
        for (int idx = endIndex - 1; idx >= startIndex - 1; idx--) {
            short cellX = (short) ""
                    .charAt(idx * 2);
            int cellY = Math.min((short) ""
                    .charAt(idx * 2 + 1),
                    (short) ""
                    .charAt(idx * 2 + 1) + cellBounce[idx]);
            if ((short) ""
                    .charAt(idx * 2) < frameIndex && cellY
                    < (short) ""
                    .charAt(idx * 2 + 1)) {
                cellBounce[idx] += (short) Math.min(cellBounce[idx] + 1, 20);
            }
            g.setClip(cellX, cellY,
                    cellRow(""
                    .charAt(idx)),
                    cellColumn(""
                    .charAt(idx)));
            drawBox(g,
                    (int) ""
                    .charAt(idx), (int) cellX, cellY, 20);
            if (idx != bounceIndex) {
                short shadowSprite = (short) ""
                        .charAt(idx * 2);
                short shadowOffset = (short) "".charAt(shadowSprite * 2 + 1);
                short shadowWidth = (short) "".charAt(shadowSprite * 2);
                short shadowHeight = (short) "".charAt(shadowSprite * 2 + 1);
                int shadowX = cellX
                        + (short) ""
                        .charAt(idx * 2);
                int shadowY = cellY
                        + (short) ""
                        .charAt(idx * 2 + 1);
                g.setClip(shadowX, shadowY, shadowWidth, shadowHeight);
                drawBox(g, sectionFlash ? 7 : 131, shadowX, shadowY - shadowOffset, 20);
                short partSprite = (short) ""
                        .charAt(idx * 2 + 1);
                short partOffset = (short) "".charAt(partSprite * 2 + 1);
                short partWidth = (short) "".charAt(partSprite * 2);
                short partHeight = (short) "".charAt(partSprite * 2 + 1);
                int partIndex = shadowSprite
                        * (""
                        .length() / frameDivisor) + cellOffsetX[idx] * 2;
                int firstPartX = shadowX
                        + (short) ""
                        .charAt(partIndex);
                int firstPartY = shadowY
                        + (short) ""
                        .charAt(partIndex + 1);
                g.setClip(firstPartX, firstPartY, partWidth, partHeight);
                drawBox(g, 17, firstPartX, firstPartY - partOffset, 20);
                int secondPartX = shadowX
                        + (short) ""
                        .charAt(partIndex);
                int secondPartY = shadowY
                        + (short) ""
                        .charAt(partIndex + 1);
                g.setClip(secondPartX, secondPartY, partWidth, partHeight);
                drawBox(g, 17, secondPartX, secondPartY - partOffset, 20);
            } else {
                ""
                        .charAt((short) ""
                        .charAt(idx * 2) * 2 + 1);
                int shadowX = cellX
                        + (short) ""
                        .charAt(idx * 2);
                int shadowY = cellY
                        + (short) ""
                        .charAt(idx * 2 + 1);
                g.setClip(shadowX, shadowY, cellRow(74), cellColumn(74));
                drawBox(g, 74, shadowX, shadowY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void resetTables() {
        boardTop = 0;
        boardLeft = 0;
        bgPhase = boardLeft + 7;
        boardX = boardTop + 12;
        boardY = boardLeft + 28;
        for (int i = 0; i < 30; ++i) {
            markerCells[i] = -1;
            markerX[i] = -1;
            markerY[i] = -1;
            markerFrame[i] = -1;
        }
        for (int i = 0; i < 40; ++i) {
            floatTexts[i] = -1;
        }
        for (int i = 0; i < 32; ++i) {
            queueY[i] = -1;
        }
        for (int i = 0; i < 16; ++i) {
            channelVol[i] = -1;
        }
        int angleStep = countNeighbors(6432, 16384);
        int angle = 0;
        for (int j = 0; j < pulseOffsets.length; j += 2) {
            pulseOffsets[j + 0] = fixedCos(angle);
            pulseOffsets[j + 1] = fixedSin(angle);
            angle += angleStep;
        }
    }

    private static void initLayout() {
        scoreBarOffset = cellRow(6);
        int numberCardsWidth = cellColumn(66) / 36;
        scoreBarHeight = numberCardsWidth * 2 - 2;
        cardSpacing = scoreBarHeight / 2;
        hintHeight = getFontHeight(4);
        bubbleWidth = cellRow(18) / hudRows;
        bubbleHeight = cellColumn(18) / 1;
    }

    private static void paintScene(Graphics g) {
        try {
            if (Game.started == false) {
                return;
            }
            if (!isOverlayScreen()) {
                paintBoard(g);
            }
            drawScreen(g);
            if (Game.resultVisible) {
                selectedCell = 0;
                drawResultPanel(g);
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
        if (dirty3 == false)
            return;
        clearRect(g, boardX, boardY, boardSize, boardSize);
        currentGraphics = g;
        if (Game.state == 8) {
            paintSelection(currentGraphics);
            drawBoard(currentGraphics, Game.level + 1, boardX, boardY);
        } else {
            if (Game.state == 0) {
                return;
            }
            paintSelection(currentGraphics);
            if (animTimer > 0 && phase < 2 && Game.state != 5)
                paintDigits(g);
            drawBoardBackground(currentGraphics, boardX, boardY);
            drawMarkers(g);
        }
        if (Game.state != 8) {
            for (int i = 0; i < 36; i++) {
                long mask = 1L << i;
                if ((boardState[boardWidth2] & mask) == 0L)
                    continue;
                int col = i % 6;
                int row = i / 6;
                int px = boardX + col * 36;
                int py = boardY + row * 36;
                int offsetX = 0;
                int offsetY = 0;
                if (dragColumn != col && colTarget != col) {
                    if (dragRow == row || hoverRow == row) {
                        offsetX = moveDx;
                        if (col == 5 && moveDx < 0) {
                            paintSparks(g, i - 5, px + offsetX + 36, py + offsetY);
                        } else if (col == 0 && moveDx > 0) {
                            paintSparks(g, i + 6 - 1, px - 36 + offsetX, py + offsetY);
                        }
                    }
                } else {
                    offsetY = colDelta;
                    if (row == 5 && colDelta < 0) {
                        paintSparks(g, i - 30, px + offsetX, py + offsetY + 36);
                    } else if (row == 0 && colDelta > 0) {
                        paintSparks(g, i + 30, px + offsetX, py - 36 + offsetY);
                    }
                }
                paintSparks(g, i, px + offsetX, py + offsetY);
            }
        }
        paintCardSymbols(g, -1);
        drawBoard2(g);
        paintLabels(g);
        if (Game.mode == 2 && Game.state != 12 && isLevelDone(Game.packIndex, Game.levelIndex) && !Game.bannerHidden) {
            g.setColor(32512);
            g.fillRect(boardX, boardY + halfBoard - getFontHeight(4) - 3, 216, getFontHeight(4) * 3 + 6);
            if (Game.state == 3) {
                drawText(g, 21, boardX + halfBoard, boardY + halfBoard - getFontHeight(4), 4, 2);
                drawWrappedText(g, boardX + 2, boardY + halfBoard, 2);
            } else {
                drawText(g, 157, boardX + halfBoard, boardY + halfBoard - getFontHeight(4), 4, 2);
                drawWrappedText(g, boardX + 2, boardY + halfBoard, 2);
            }
        }
        if (Game.mode != 2 && (Game.state == 3 || Game.state == 10)) {
            drawTransition(g);
        }
        if (Game.state == 11) {
            drawOverlay(g);
        } else if (Game.state == 12 && phase == 1) {
            drawMenu(g, true);
        }
        paintStatus(g);
        drawEffects(g);
        drawScoreBar(g);
        if (Game.state != 12 || phase != 1) {
            drawTiles(g);
        }
        needsRedraw = false;
        if (Game.mode == 4) {
            drawLifeIcons(g);
        }
        if (Game.state != 3 && Game.state != 0 && accumulator != 0L) {
            drawSelectionRings(g);
        }
    }

    // Each sprite takes three chars: sprite id, x, y
    private static void drawSpriteList(Graphics g, String buf) {
        for (int offset = 0; offset < buf.length(); offset += 3) {
            int sprite = (short) buf.charAt(offset);
            int x = (short) buf.charAt(offset + 1);
            int y = (short) buf.charAt(offset + 2);
            drawBox(g, sprite, x, y, 20);
        }
    }

    private static void drawGrid(Graphics g, int x, int y, int boxSize, int lid, int state) {
        int cellSize = boxSize + 1;
        int patternBase = patternCount * 3;
        int listSize = 6 * (boxSize + 1);
        int listOffset = state * 50;
        String listBuf = labelList[lid];
        int arXOff = 0;
        int arYOff = 0;
        int rectX = x - (listSize >> 1) - 4 - 1;
        int rightX = x + (listSize >> 1) - 4 + 1;
        int bigSize = (boxSize << 1) + 1;
        int centerY = y + (listSize >> 1);
        g.setColor(15865875);
        g.fillRect(rectX, y, listSize + 2 + 2, listSize + 2 + 1);
        y += 2;
        g.setColor(0);
        g.fillRect(rectX + 2, y, listSize + 1, listSize);
        g.setClip(0, 0, screenWidth, screenHeight);
        short cornerCell = (short) listBuf.charAt(listOffset + cornerOffset) != -1 ? (short) listBuf.charAt(listOffset + cornerOffset + 1) : (short) -1;
        for (int m = 0; m < patternCount; m++) {
            int off = m * 3 + patternBase + listOffset;
            long chunk = listBuf.charAt(off) | (long) listBuf.charAt(off + 1) << 16 | (long) listBuf.charAt(off + 2) << 32;
            int fg = colorsInner[m];
            int bg = colorsOuter[m];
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
        if (isLevelDone(lid, state) && (Game.browsing || Game.levelIndex != state)) {
            drawBox(g, 15, x, y + (listSize >> 1), 3);
        }
        if (state == Game.levelIndex && Game.browsing) {
            // The arrows switch frame every other call
            if (arWays == 1) {
                arXOff = cellRow(147) >> 1;
                arYOff = cellRow(12) >> 1;
                arWays = 0;
            } else {
                arWays++;
            }
            if (state != 0) {
                int arrowW = cellRow(147);
                int arrowH = cellColumn(147);
                int half = arrowW >> 1;
                int ax = rectX - half;
                int ay = centerY - (arrowH >> 1);
                g.setClip(ax, ay, half, cellColumn(147));
                drawBox(g, 147, ax - arXOff, ay, 20);
            }
            if (state != itemCount - 1) {
                int arrowW = cellRow(146);
                int arrowH = cellColumn(146);
                int half = arrowW >> 1;
                int ax = rightX;
                int ay = centerY - (arrowH >> 1);
                g.setClip(ax, ay, half, cellColumn(146));
                drawBox(g, 146, ax - arXOff, ay, 20);
            }
            if (isRowComplete(lid) && lid != focusIndex) {
                int arrowW = cellRow(12);
                int arrowH = cellColumn(12);
                int half = arrowW >> 1;
                int ax = rectX + (rightX - rectX >> 1) - (half >> 1) + 1;
                int ay = y - arrowH;
                g.setClip(ax, ay, half, arrowH);
                drawBox(g, 12, ax - arYOff, ay, 20);
            }
            if (lid != 0) {
                int arrowW = cellRow(11);
                int arrowH = cellColumn(11);
                int half = arrowW >> 1;
                int ax = rectX + (rightX - rectX >> 1) - (half >> 1) + 1;
                int ay = y + listSize;
                g.setClip(ax, ay, half, arrowH);
                drawBox(g, 11, ax - arYOff, ay, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
