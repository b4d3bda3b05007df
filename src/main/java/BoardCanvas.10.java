import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas
{
    static BoardCanvas  instance;

    static int      scr_w, scr_h, scr_cx;
    static int      budget, board_w, board_h;

    static boolean      dirty = false;
    static int          mode    = 1;
    static int          cursor  = 0;
    static boolean      exiting = false;

    static Image[] gImgs    = new Image[159];
    static String[]     texts   = new String[159];
    static int          blinkTimer;
    static int          bubbleCount;
    static int          cursor2;
    private static boolean      scrollEnabled;
    static final int[] anchorOffsets    = { 0, 32, 64 };
    static String[] fontNames;
    static int[]    fontColors;
    static int          cursorX3;
    static int          cursorY2;

    static final int firstSlot = "".length();
    static final int cornerSlot = baseSlot + 1;
    static final int twelveSlot = cornerSlot + 1;
    static final int fontTop = twelveSlot + 1;
    static final int eightSlot = fontTop + 1;
    static final int fontBottom = eightSlot + 1;
    static final int cursorX = fontBottom + 1;
    static final int lineHeight = cursorY + 1;
    static final int fourteenSlot = lineHeight + 1;
    static final int cellHeight = fourteenSlot + 1;
    static final int cellWidth = cellHeight + 1;

    static final int[]  keyStates  = new int[5];
    static final short[] cellBuffer = new short[400];
    static final int[]    keyMasks = new int[36];
    static final long[] boardState = new long[boardLongCount];
    static final long[] bitsB = new long[boardLongCount];
    static final boolean[] columnDirty = new boolean[30];
    static boolean hintsEnabled = true;
    static int effectGroups = 0;
    static boolean boardActive = false;
    static long frameTime    = 0L;
    static int burstFrame = 0;
    static int boardX = 0;
    static int boardY = 0;
    static int boardSize    = 216;
    static int score = 0;
    static int drawnCount = 0;
    static boolean countChanged = false;
    static final int[] burstOffsets = new int[32];

    static Image        imageLoading    = null;
    static Image        imageSmall    = null;
    static Image        hudImage    = null;
    static Image        fontImage   = null;
    static boolean clearPending = false;
    static boolean allShown = false;
    static boolean needsRedraw = true;
    private static boolean soundEnabled = true;

    private static Player player = null;

    private static String[] resultNames = new String[2];
    private static Object[] resultSizes = new Object[2];

    private static String bufferText ="";
    private static final String[] blankLines={"audio/midi", "","", "audio/amr", "audio/wav"};

    // whether the current track loops
    private static boolean inGame;
    private static int sndPlaying = -1;
    private static int sndPending = -1;
    private static int     keyMask2=0;
    private static int     keyMask1=0;
    private static boolean keyMapping=false;
    private static int     softKeyMargin = 0;

    static String[] menuLabels;
    static int[]    keyOrder;
    static int[]    softKeyIndex = new int[2];
    static int softKeyHeight;
    private static int          connectionState;
    static int progress;
    static long lastRepaint;
    static long recordScore;

    // particles flying out of every cleared cell of the 6x6 board
    private static void drawExplosions(Graphics g) {
        if (burstFrame >= 0) {
            int size = imageHeight(54);
            int half = size >> 1;
            int lift = (4 - burstFrame / 3) * size;
            int originX = boardX + 18;
            int originY = boardY + 18;
            for (int cell = 0; cell < 36; cell++) {
                if ((1L << cell & Game.clearedCells) != 0L) {
                    int cx = originX + 36 * (cell % 6);
                    int cy = originY + 36 * (cell / 6);
                    for (int i = 0; i < 32; i += 2) {
                        g.setClip(boardX, boardY, boardSize, boardSize);
                        int px = cx + fixedToInt(fixedMul(burstOffsets[i + 0], 1024 * ((burstFrame << 1) + 18)));
                        int py = cy + fixedToInt(fixedMul(burstOffsets[i + 1], 1024 * ((burstFrame << 1) + 18)));
                        g.clipRect(px - half, py - half, size, size);
                        drawBox(g, (int) "".charAt((i >> 1) % 5), px - half, py - half - lift, 20);
                    }
                }
            }
            g.setClip(0, 0, scr_w, scr_h);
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

    private static void loadHud() {
        try {
            Image img = Image.createImage("/l.png");
            imageLoading = img;
            imageSmall = Image.createImage(new String(new char[]{
                '/','l','1','.','p','n','g'}));
            hudImage = Image.createImage(new String(new char[]{
                '/','l','2','.','p','n','g'}));
            fontImage = Image.createImage(new String(new char[]{
                '/','l','3','.','p','n','g'}));
        } catch (Exception e) {
        }
    }

    private static void freeHud() {
        imageLoading = null;
        imageSmall = null;
        hudImage = null;
        fontImage = null;
    }

    private static void drawLoader(Graphics g) {
        g.setClip(0, 0, board_w, board_h);
        g.setColor(0x000000);
        g.fillRect(0, 0, board_w, board_h);
        int barW = board_w * 80 / 100;
        int barY;
        if (imageLoading != null) {
            int boxH = imageLoading.getHeight() + 10 + 10;
            int boxY = (board_h - boxH) / 2;
            int baseY = boxY + 110;
            int tY = baseY;
            int tY2 = baseY;
            drawImageIfPresent(g, imageLoading, board_w / 2, boxY, 17);
            barY = boxY + (boxH - 10);
            if (fontImage != null || imageSmall != null || hudImage != null) {
                int baseX = (board_w - imageLoading.getWidth()) / 2;
                int tX = baseX;
                int tX2 = baseX;
                // shift the small sprites depending on the load progress
                if (progress < 15) {
                    tX -= 2;
                    tX2 -= 2;
                    tY += 2;
                    tY2 += 2;
                } else if (progress >= 20) {
                    if (progress < 35) {
                        tY += 2;
                        tY2 += 2;
                    } else if (progress >= 55 && progress < 80) {
                        tX += 2;
                        tX2 += 2;
                        tY += 2;
                        tY2 += 2;
                    }
                }
                boolean draw2 = (progress % 10 == 0);
                if (!draw2) {
                    g.setClip(10 + baseX, baseY - 4, fontImage.getWidth(), fontImage.getHeight());
                    drawImageIfPresent(g, fontImage, 10 + baseX, baseY - 4, 20);
                    g.setClip(14 + tX, tY, 6, 6);
                    drawImageIfPresent(g, imageSmall, 14 + tX, tY - 24, 20);
                    g.setClip(23 + tX2, tY2, 6, 6);
                    drawImageIfPresent(g, imageSmall, 23 + tX2, tY2 - 24, 20);
                } else {
                    g.setClip(14 + baseX - 4, baseY - 4, hudImage.getWidth(), hudImage.getHeight());
                    drawImageIfPresent(g, hudImage, 14 + baseX - 4, baseY - 4, 20);
                }
            }
        } else {
            barY = (board_h - 10) / 2;
        }
        if (progress > 0) {
            g.setClip(0, 0, board_w, board_h);
            g.setColor(0x888888);
            g.fillRoundRect((board_w - barW) / 2 + 0, barY, barW, 10, 3, 3);
            drawGradientBar(g, (board_w - barW) / 2, barY + 1, barW / 2, 7, 136, 136, 136, 238, 238, 238, false);
            drawGradientBar(g, (board_w - barW) / 2 + barW / 2, barY + 1, barW / 2, 7, 238, 238, 238, 136, 136, 136, false);
            int progW = Math.min(progress * (barW - 2) / 100, (barW - 2));
            g.setColor(0xCC0000);
            g.fillRoundRect((board_w - barW) / 2 + 1, barY + 1, progW, 8, 3, 3);
        }
    }

    private static void endCountChange() {
        countChanged = false;
        needsRedraw = true;
    }

    private static void startCountChange() {
        drawnCount++;
        countChanged = true;
    }

    // number of score steps reached; each step is 10 points longer than the one before
    static int countSegments() {
        int i = 0;
        for (int acc = 0; acc <= score; acc += 200 + 10 * i) {
            i++;
        }
        i--;
        return i;
    }

    private static void drawMusicBars(Graphics g) {
        int t = countSegments() % ("".length() + 1);
        if (t == 0) {
            if (countSegments() > 0 && drawnCount != 0) {
                allShown = true;
            } else {
                drawnCount = 0;
            }
        }
        if (t > drawnCount) {
            startCountChange();
        }
        int drawCount = t;
        int musicX = board_h - 36;
        if (countChanged) {
            drawCount = t - 1;
        }
        if (allShown) {
            drawCount = "".length();
        }
        for (int i = 0; i < drawCount; i++) {
            g.setClip(28 + i * 18, musicX - 0, 12 * 3, 12 * 3);
            drawBox(g, (int) "".charAt(i), 28 + i * 18 - 1, musicX - 0 - 1, 20);
        }
        if (countChanged) {
            endCountChange();
        }
        if (clearPending) {
            clearTimer();
        }
    }

    private static void clearTimer() {
        clearPending = false;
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
        if (cellBuffer[0] > 0 && effectGroups > 0) {
            short stride = cellBuffer[0];
            for (int i = 1; i <= start + stride + 1; i++) {
                if (i + 1 < cellBuffer.length) {
                    if (i == start + stride + 1) {
                        group++;
                        start = i + stride * 8 - stride;
                        if (start + 1 >= cellBuffer.length || group > effectGroups) {
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        stride = cellBuffer[start];
                        if (stride <= 0 || group > effectGroups) {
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
                                    char height = "".charAt(2 * step + 1);
                                    g.clipRect(x, y,
                                            "".charAt(2 * step),
                                            "".charAt(2 * step + 1));
                                    drawBox(g, 6, x, y - height, 20);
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

    private static void loadSounds(int filterString, boolean includeAll) {
        try {
            DataInputStream dis = new DataInputStream(bufferText.getClass().getResourceAsStream(bufferText));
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
                        resultNames[targets[j]] = url;
                    }
                } else {
                    // raw sound data
                    int len = dis.readUnsignedShort();
                    if (includeAll || (filter & (1 << filterString)) != 0) {
                        value = new byte[len];
                        readFully(dis, value, 0, len);
                    } else {
                        dis.skip(len);
                    }
                }

                for (int j = 0; j < targets.length; j++) {
                    resultSizes[targets[j]] = value;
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
                    if (id < 0 || id >= resultSizes.length) break;
                    try {
                        char kind = "".charAt(id);
                        if (kind != -1) {
                            controlSound(-1, 1);
                            inGame = (flags & 1) != 0;
                            ByteArrayInputStream bais = null;
                            if (resultSizes[id] == null) {
                                player = Manager.createPlayer(resultNames[id]);
                            } else {
                                bais = new ByteArrayInputStream((byte[]) resultSizes[id]);
                                player = Manager.createPlayer(bais, blankLines[kind]);
                            }
                            if (player != null) {
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(inGame ? -1 : 1);
                                player.start();
                            }
                            if (bais != null) {
                                bais.close();
                            }
                        }
                        sndPlaying = id;
                    } catch (Exception e) {
                    }
                } while (false);
                break;
            }
            case 1: {
                // release and forget the current track
                sndPlaying = -1;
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
                    if (inGame) {
                        sndPending = sndPlaying; // a looping track can be resumed later
                    }
                    sndPlaying = -1;
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                // resume pending
                if (soundEnabled) {
                    if (sndPending != -1) {
                        if (inGame) {
                            soundCommand(sndPending, 0, 1);
                        }
                        sndPending = -1;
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

    static void patchArcBox(boolean shown, int newMode, int newCursor) {
        dirty = shown;
        mode = newMode;
        cursor = newCursor;
        updateScreenSize();
    }

    private static void measureSoftKeyHeight() {
        softKeyHeight = getFontHeight(5);
    }

    private static int mapKeyToMask(int key) {
        int mask = 0;
        switch (key) {
            case 35:
                mask = 2048;
                break;
            case 42:
                mask = 1024;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                mask = 0 | 1 << key - 48;
                break;
            default:
                break;
        }
        if ((!keyMapping) || (key < 48 || key > 57)) {
            boolean matchedDigit = false;
            for (int i = 0; i < "\ufffa\ufff9123456789".length(); i++) {
                if (key == (short) "\ufffa\ufff9123456789".charAt(i)) {
                    mask |= 1 << "".charAt(i);
                    matchedDigit = true;
                }
            }
            int action = 0;
            if (instance != null) {
                try {
                    action = ((Canvas) instance).getGameAction(key);
                } catch (IllegalArgumentException iae) {
                }
            }
            if (!matchedDigit) {
                switch (action) {
                    case 1:
                        mask |= 0x4000;
                        break;
                    case 2:
                        mask |= 0x1000;
                        break;
                    case 5:
                        mask |= 0x2000;
                        break;
                    case 6:
                        mask |= 0x8000;
                        break;
                    case 8:
                        mask |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }
        // soft keys count only while a label is bound to them
        if ((mask & 0x400000) != 0 && softKeyIndex[0] < 0) {
            mask &= ~0x400000;
        }
        if ((mask & 0x800000) != 0 && softKeyIndex[1] < 0) {
            mask &= ~0x800000;
        }
        return mask;
    }

    private static void pressKey(int key) {
        clearKeyState();
        int mask = mapKeyToMask(key);
        keyMask1 |= mask;
        keyMask2 |= mask;
    }

    static int takePressedKeys() {
        int pressed = keyMask1;
        keyMask1 = 0;
        return pressed;
    }

    static int getHeldKeys() {
        return keyMask2;
    }
    
    private static void releaseKey(int key) {
        keyMask2 &= ~mapKeyToMask(key);
    }

    static void setMenuItems(int[] items, int[] keys) {
        if (menuLabels == null || menuLabels.length != items.length) {
            menuLabels = new String[items.length];
        }
        keyOrder = keys;
        for (int i = 0; i < items.length; i++) {
            menuLabels[i] = texts[items[i]];
        }
        System.arraycopy(keys, 0, keyOrder, 0, keyOrder.length);
    }

    static void resetKeyStates() {
        for (int i = 0; i < 2; i++) {
            softKeyIndex[i] = -1;
        }
    }

    static void bindSoftKey(int index) {
        softKeyIndex[keyOrder[index]] = index;
    }

    private static void drawSoftKeys(Graphics g, int textColor, int style, int bgColor) {
        int bg = bgColor;
        int tc = textColor;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, board_w, board_h);
        if (bg >= 0) {
            if (style == 1) {
                g.setColor(bg);
                g.fillRect(0, board_h - softKeyBarHeight(), board_w, softKeyBarHeight());
            }
        }
        int k = softKeyIndex[0];
        if (k != -1) {
            String label = menuLabels[k];
            int dx = softKeyMargin;
            int boxY = board_h - softKeyHeight - softKeyMargin;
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
        k = softKeyIndex[1];
        if (k != -1) {
            String label = menuLabels[k];
            int dx = board_w - 1 - softKeyMargin;
            int boxY = board_h - softKeyHeight - softKeyMargin;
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
        return dirty ? softKeyHeight + softKeyMargin * 2 : 0;
    }

    private static void clearKeyState() {
        keyMask2 = 0;
        keyMask1 = 0;
    }

    static boolean isKeyBound(int index, int callbackIndex) {
        if (softKeyIndex[index] == callbackIndex) return true;
        return false;
    }

    public static void init() {
        loadHud();
        reset();
        loadSounds(1, true);
        measureSoftKeyHeight();
        updateScreenSize();
    }

    public static void setStage(int stage) {
        if (connectionState != stage) {
            connectionState = stage;
            if (gImgs != null) {
                for (int i = 0; i < gImgs.length; i++) {
                    gImgs[i] = null;
                }
            }
            System.gc();
            freeLoadResources();
            loadData(stage, false);
            loadStageResources();
            startStage();
            return;
        }
    }

    // paces the loading screen so that 100% takes at least five seconds
    private static void updateProgress(int percent) {
        if (progress < 0 && percent >= 0) {
            recordScore = System.currentTimeMillis();
        }
        if (percent >= 0 && !exiting) {
            progress = percent;
            long now = System.currentTimeMillis();
            long waitTime = (1000 * 5) * percent / 100 - (now - recordScore);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                }
            }
            if (now - lastRepaint > 100) {
                ((Canvas) instance).repaint();
                ((Canvas) instance).serviceRepaints();
                lastRepaint = now;
            }
        }
        if (percent < 0) {
            progress = 100;
            ((Canvas) instance).repaint();
            ((Canvas) instance).serviceRepaints();
            progress = percent;
            freeHud();
        }
    }
}
