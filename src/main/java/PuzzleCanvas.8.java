/*
 * Draws pieces of a six-by-six tile puzzle screen and handles its keys and music: a framed message
 * box with optional direction and fire icons, particle bursts over flagged board cells, a loading
 * screen with a progress bar, a growing progress strip, sprite records from a packed short array,
 * and soft-key labels along the bottom edge. All members are static and share screen and board
 * geometry, the key bit layout, and the soft-key tables. keyToBits produces the same bit values
 * (0x1000 left, 0x2000 right, 0x4000 up, 0x8000 down, 0x10000 fire) that drawKeyHints tests in
 * Game.keyState. setLabels and mapKey fill fileNames and counters, which drawLabels renders and
 * keyToBits consults. loadSounds fills soundFiles and soundCache once, and controlSound then
 * creates, loops, stops or resumes the single musicPlayer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member is static; the one instance is kept only so keyToBits can ask the canvas for game
 * actions.
 */
public final class PuzzleCanvas extends GameCanvas {
    /**
     * While this is null, keyToBits skips the game-action lookup, so D-pad keys map to no bits.
     */
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int screenWidth2;
    static int screenHeight2;
    /**
     * hasOverlay decides whether getLabelAreaHeight reserves a strip for soft-key labels; setMenu
     * writes all three of these fields.
     */
    static boolean hasOverlay = false;
    static int fontScale = 1;
    static int lastKeys = 0;
    static String[] texts = new String[160];
    static int miscValue;
    static int auxValue;
    static int spareValue;
    static int extraValue;
    private static boolean enabledFlag;
    static final int[] colOffsets = {0, 32, 64};
    static String[] textLines;
    static int[] indexTable;
    static int markerX;
    static int markerY;
    static final int charCount = "".length();
    static final char lastChar = (char) (charCount - 1);
    static final int SECOND_STATE = FIRST_STATE + 1;
    static final int THIRD_STATE = SECOND_STATE + 1;
    static final int FOURTH_STATE = THIRD_STATE + 1;
    static final int FIFTH_STATE = FOURTH_STATE + 1;
    static final int SECOND_MODE = FIRST_MODE + 1;
    static final int THIRD_MODE = SECOND_MODE + 1;
    static final int SECOND_ACTION = FIRST_ACTION + 1;
    static final int THIRD_ACTION = SECOND_ACTION + 1;
    static final int FOURTH_ACTION = THIRD_ACTION + 1;
    static final int FIFTH_ACTION = FOURTH_ACTION + 1;
    static final int SECOND_EVENT = FIRST_EVENT + 1;
    /**
     * Read by drawCommands as back-to-back records, each a size header followed by eight columns
     * of size entries; index 0 holds the first record's header.
     */
    static final short[] cellStates = new short[400];
    static final int[] keyBitTable = new int[36];
    static final long[] rowMasks = new long[stateLength];
    static final long[] flagBits = new long[13];
    static final boolean[] layerVisible = new boolean[13];
    /**
     * Upper bound on how many cellStates records drawCommands draws; zero draws none.
     */
    static int effectCount = 0;
    /**
     * A negative value turns off drawKeyPad; zero or more sets both the burst radius and the
     * sprite frame.
     */
    static int animPhase = 0;
    static int boardX = 0;
    static int boardY = 0;
    /**
     * 156 is six cells of 26 pixels, matching the 26-pixel stride and 13-pixel half-cell offset
     * used in drawKeyPad.
     */
    static int boardSize = 156;
    static int progressValue;
    static int selectedIndex2;
    /**
     * Read in x,y pairs, 16 pairs per burst, as unit directions that mulFixed scales outward in
     * drawKeyPad.
     */
    static final int[] offsetTable;
    static Image logoImage;
    static boolean needsReset;
    /**
     * Raised whenever drawBar changes selectedIndex2, so a redraw can be noticed.
     */
    static boolean barDirty;
    static int barWidth;
    static int barHeight2;
    private static boolean soundEnabled;
    private static Player musicPlayer;
    private static String[] soundFiles;
    private static Object[] soundCache;
    private static String soundResource;
    private static final String[] buttonLabels;
    private static boolean isPlaying;
    private static int currentSound;
    /**
     * Holds the looping track that subcommand 2 stopped, so subcommand 3 can restart it; -1 means
     * nothing to resume.
     */
    private static int lastScreen;
    /**
     * heldKeys tracks keys currently down; menuTop gathers presses until takePressedKeys clears
     * it, so each press is reported once.
     */
    private static int heldKeys;
    private static int menuTop;
    private static boolean menuDirty;
    private static int labelPadding;
    static String[] fileNames;
    static int[] keyToLabel;
    /**
     * counters[0] is the label index shown on the left soft key and counters[1] the right one; -1
     * means no label.
     */
    static int[] counters;
    static int labelHeight;
    static int activeScreen;

    /**
     * Frame choice by value: 3 shifts the strip by (3-2)*7 = 7 pixels (frame 1), 4 shifts by 0
     * (frame 0), and 0 to 2 use frames 0 to 2 directly; values above 4 draw nothing.
     */
    private static void drawSmallIcon(Graphics graphics, int x, int y, int value) {
        int start = 0;
        int frameShift;
        if (value == 3) {
            frameShift = 2;
        } else if (value == 4) {
            frameShift = 4;
        } else {
            if (value > 4) {
                return;
            }
            frameShift = 0;
        }
        // setClip to the board followed by clipRect intersects the two, so an icon hanging past
        // the board edge is cut there.
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        graphics.clipRect(x, y, 7, 7);
        drawSpriteAt(graphics, 39, x - (value - frameShift) * 7, y, 20);
        // Restores the full-screen clip so later drawing is not limited to this 7x7 cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a black framed box centred on the board holding two to four text lines by string id;
     * any negative id means that line is absent, and nothing is drawn when the first id is
     * negative.
     */
    private static void drawKeyHints(Graphics graphics) {
        if (Game.firstLineText >= 0) {
            int lineHeight = getGlyphHeight(5);
            int boxHeight;
            if (Game.thirdLineText < 0) {
                // Without a third line, the box makes room for two text lines plus the icon cross,
                // which is four down-icon heights tall plus the fire icon.
                boxHeight = 2 * lineHeight + 4 * getImageHeight(92) + getImageHeight(61);
            } else {
                // Text-only case, e.g. lineHeight 10 gives 3*10+4 = 34, then +10 with a fourth
                // line, then +8 below, for 52.
                boxHeight = 3 * lineHeight + 4;
                if (Game.fourthLineText >= 0) {
                    boxHeight += lineHeight;
                }
            }
            boxHeight += 8;
            // Centres the box vertically on the board; textY starts as the box top.
            int textY = boardY + boardSize / 2 - boxHeight / 2;
            drawRoundRectFrame(graphics, boardX, textY, boardSize, boxHeight, 13);
            if (Game.thirdLineText < 0 && Game.state == 4) {
                // Direction and fire icons; each sprite switches frame while its key is held
                int leftWidth = getImageWidth(53) >> 1;
                int leftFrame;
                if ((Game.keyState & 0x1000) != 0) {
                    leftFrame = leftWidth;
                } else {
                    leftFrame = 0;
                }
                // The arrows sit in a cross around the screen centre: left two frame widths left,
                // right one frame right, up two above, down one below, and fire in the middle.
                int leftX = centerX - 2 * leftWidth;
                int leftY = centerY - leftWidth / 2;
                graphics.setClip(leftX, leftY, leftWidth, getImageHeight(53));
                drawSpriteAt(graphics, 53, leftX - leftFrame, leftY, 20);
                int rightWidth = getImageWidth(52) >> 1;
                int rightFrame;
                if ((Game.keyState & 0x2000) != 0) {
                    rightFrame = 0;
                } else {
                    rightFrame = rightWidth + 1;
                }
                int rightX = centerX + rightWidth;
                int rightY = centerY - rightWidth / 2;
                graphics.setClip(rightX, rightY, rightWidth, getImageHeight(52));
                drawSpriteAt(graphics, 52, rightX - rightFrame, rightY, 20);
                int downWidth = getImageWidth(92) >> 1;
                int downX = centerX - downWidth / 2;
                int downY = centerY + downWidth;
                int downFrame;
                if ((Game.keyState & 0x8000) != 0) {
                    downFrame = downWidth + 1;
                } else {
                    downFrame = 0;
                }
                graphics.setClip(downX, downY, downWidth, getImageHeight(92));
                drawSpriteAt(graphics, 92, downX - downFrame, downY, 20);
                int upWidth = getImageWidth(91) >> 1;
                int upX = centerX - upWidth / 2;
                int upY = centerY - upWidth * 2;
                int upFrame;
                if ((Game.keyState & 0x4000) != 0) {
                    upFrame = upWidth + 1;
                } else {
                    upFrame = 0;
                }
                graphics.setClip(upX, upY, upWidth, getImageHeight(91));
                drawSpriteAt(graphics, 91, upX - upFrame, upY, 20);
                int fireWidth = getImageWidth(61) >> 1;
                int fireX = centerX - fireWidth / 2;
                int fireY = centerY - fireWidth / 2;
                int fireFrame;
                if ((Game.keyState & 0x10000) != 0) {
                    fireFrame = fireWidth;
                } else {
                    fireFrame = 0;
                }
                graphics.setClip(fireX, fireY, fireWidth, getImageHeight(61));
                drawSpriteAt(graphics, 61, fireX - fireFrame, fireY, 20);
                // Text lines then start 4 pixels below the box top.
                textY += 4;
            } else {
                // Without icons, the three-line text block is centred on the board, and a fourth
                // line lifts it by half a line.
                textY = boardY + boardSize / 2 - 3 * lineHeight / 2;
                if (Game.fourthLineText >= 0) {
                    textY -= lineHeight / 2;
                }
            }
            int textX = centerX;
            // Icon drawing leaves a narrow clip, so it is reset before the text is drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawStringIdAligned(graphics, Game.firstLineText, textX, textY, 5, 2);
            drawStringIdAligned(graphics, Game.secondLineText, textX, textY + lineHeight, 5, 2);
            if (Game.thirdLineText >= 0) {
                drawStringIdAligned(graphics, Game.thirdLineText, textX, textY + 2 * lineHeight, 5, 2);
            }
            if (Game.fourthLineText >= 0) {
                drawStringIdAligned(graphics, Game.fourthLineText, textX, textY + 3 * lineHeight, 5, 2);
            }
        }
    }

    private static void drawTriangle(Graphics graphics, int cx, int cy,
                                     int direction, int height, int color) {
        if (color >= 0) {
            graphics.setColor(color);
        }

        for (int i = 0; i < height / 2; i++) {
            int yStart, yEnd, xStart, xEnd;

            switch (direction) {
                // Vertical lines at cx-i run from cy+i to cy+height-i, so the base sits at cx and
                // the tip points left.
                case 1: // Left pointing triangle
                    yStart = cy + i;
                    yEnd = cy + i + height - 2 * i;
                    graphics.drawLine(cx - i, yStart, cx - i, yEnd);
                    break;

                case 2: // Right pointing triangle
                    yStart = cy + i;
                    yEnd = cy + i + height - 2 * i;
                    graphics.drawLine(cx + i, yStart, cx + i, yEnd);
                    break;

                case 3: // Up pointing triangle
                    xStart = cx + i;
                    xEnd = cx + i + height - 2 * i;
                    graphics.drawLine(xStart, cy - i, xEnd, cy - i);
                    break;

                // Direction 4 and every value not handled above draw the downward shape.
                default: // Down pointing triangle
                    xStart = cx + i;
                    xEnd = cx + i + height - 2 * i;
                    graphics.drawLine(xStart, cy + i, xEnd, cy + i);
                    break;
            }
        }
    }

    /**
     * For each of the 36 board cells whose bit is set in Game.boardLoadMask, draws 16 particles
     * pushed out from the cell centre by a distance that grows with animPhase.
     */
    private static void drawKeyPad(Graphics graphics) {
        if (animPhase >= 0) {
            int size = getImageWidth(125);
            int half = size >> 1;
            // The frame row drops by one image every 3 phases, e.g. animPhase 0 to 2 uses row 4
            // and 12 to 14 uses row 0.
            int frameOffset = (4 - animPhase / 3) * size;
            int offsetX = 0;
            int offsetY = 0;
            int startX = boardX + 13;
            int startY = boardY + 13;
            for (int i = 0; i < 36; i++) {
                if ((1L << i & Game.boardLoadMask) != 0L) {
                    // i%6 is the column and i/6 the row, e.g. i = 14 gives column 2, row 2, and a
                    // centre 52 pixels right of and below the first cell's centre.
                    int tx = startX + 26 * (i % 6);
                    int ty = startY + 26 * (i / 6);
                    for (int j = 0; j < 32; j += 2) {
                        // clipRect only narrows the clip, so the clip is reset to the board before
                        // each particle.
                        graphics.setClip(boardX, boardY, boardSize, boardSize);
                        // The scale 1024*(2*animPhase+13) grows the radius by two units per phase
                        // from a starting value of 13.
                        int px = tx + fixedToInt(mulFixed(offsetTable[j + 0], 1024 * ((animPhase << 1) + 13)));
                        int py = ty + fixedToInt(mulFixed(offsetTable[j + 1], 1024 * ((animPhase << 1) + 13)));
                        graphics.clipRect(px - half, py - half, size, size);
                        drawSpriteAt(graphics, "".charAt((j >> 1) % 5), px - half,
                                py - half - frameOffset, 20);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // ─── UI GEOMETRY ─────────────────────────────────────

    private static void drawRoundRectFrame(Graphics graphics, int x, int y, int w, int h, int r) {
        // The caller's clip is saved here and restored at the end, so drawing the frame leaves it
        // unchanged.
        int move2 = graphics.getClipX();
        int y0 = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height2 = graphics.getClipHeight();

        graphics.setClip(x, y, w, h);
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, w, h, r, r);
        graphics.setColor(0xFFFFFF);
        // The white outline is inset 2 pixels; the extra -1 is there because drawRoundRect covers
        // width+1 by height+1 pixels.
        graphics.drawRoundRect((x + 2), (y + 2), ((w - (2 * 2)) - 1), ((h - (2 * 2)) - 1), r, r);

        graphics.setClip(move2, y0, width, height2);
    }

    /**
     * Failures are swallowed, so an image that cannot load leaves logoImage null and drawLoading
     * centres the bar alone.
     */
    private static void loadImages() {
        try {
            logoImage = Image.createImage("");
            Image.createImage("");
            Image.createImage("");
            Image.createImage("");
        } catch (Exception e) {
        }
    }

    private static void clearLogo() {
        // With no logo, drawLoading falls back to a bar centred on the screen.
        logoImage = null;
    }

    private static void drawLoading(Graphics g) {
        // Full black background
        g.setClip(0, 0, screenWidth2, screenHeight2);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth2, screenHeight2);

        // The bar spans 80% of the width, e.g. 240 pixels gives a 192-pixel bar starting at x =
        // 24.
        int barWidth = (screenWidth2 * 80) / 100;
        int barHeight = 10;
        int yOffset;

        if (logoImage != null) {
            final int LOGO_PADDING = 10;
            // Calculate total content height (logo + padding + bar)
            int contentHeight = logoImage.getHeight() + LOGO_PADDING + barHeight;
            // Center content vertically
            int startY = (screenHeight2 - contentHeight) / 2;

            // Draw logo centered
            drawImageIfPresent(g, logoImage, screenWidth2 / 2, startY, Graphics.TOP | Graphics.HCENTER);

            // Set bar position below logo
            yOffset = startY + (contentHeight - barHeight);
        } else {
            // Center bar vertically if no logo
            yOffset = (screenHeight2 - barHeight) / 2;
        }

        // Progress bar - only shown once loading has started
        if (activeScreen > 0) {
            // Logo drawing may have changed the clip, so it is reset before the bar.
            g.setClip(0, 0, screenWidth2, screenHeight2);

            // Bar background (gray)
            g.setColor(0x888888);
            // The grey base is followed by two gradients that brighten from 136 to 238 towards the
            // middle and then darken again.
            g.fillRoundRect(((screenWidth2 - barWidth) / 2), yOffset, barWidth, barHeight, 3, 3);
            // Left half brightens towards the middle, right half darkens again

            drawGradientBar(g, (screenWidth2 - barWidth) / 2, yOffset + 1, barWidth / 2, 7, 136, 136, 136, 238, 238, 238, false);

            // The right half starts where the left half ends, one half-width past the bar's left
            // edge.
            drawGradientBar(g, ((screenWidth2 - barWidth) / 2) + (barWidth / 2), yOffset + 1, barWidth / 2, 7, 238, 238, 238, 136, 136, 136, false);

            // Progress fill - ensure it never exceeds bar bounds
            int fillWidth = Math.min((activeScreen * (barWidth - 2)) / 100, barWidth - 2);
            // The red fill treats activeScreen as a percentage, e.g. 50 of a 192-pixel bar gives
            // 50*190/100 = 95 pixels; Math.min caps values over 100.
            g.setColor(0xCC0000);
            g.fillRoundRect((((screenWidth2 - barWidth) / 2) + 1), yOffset + 1, fillWidth, barHeight - 2, 3, 3);
        }

    }

    /**
     * Counts the thresholds progressValue has reached, where page n adds 200+10n: totals of 210,
     * 430, 660 and so on. Example: 209 gives 0, 210 gives 1, 430 gives 2; a negative value gives
     * -1.
     */
    static int getPageCount() {

        int cx = 0, readPage = 0;

        while (cx <= progressValue) {
            readPage++;
            cx += 200 + 10 * readPage;
        }

        return readPage - 1;

    }

    /**
     * selectedIndex2 only grows until graphAnimX becomes 0, which resets it; the clip width shows
     * that many barWidth segments of sprite 43 at a fixed spot.
     */
    private static void drawBar(Graphics graphics) {
        int graphAnimX;
        if ((graphAnimX = getPageCount() % (1 + "".length())) == 0) {

            if (getPageCount() > 0 && selectedIndex2 != 0)
                needsReset = true;
            else selectedIndex2 = 0;
        }

        if (graphAnimX == 0) {
            selectedIndex2 = 0;
            barDirty = true;
        }

        // Raising the index marks the bar dirty, so each new segment is noticed.
        if (graphAnimX > selectedIndex2) {
            selectedIndex2 = graphAnimX;
            barDirty = true;
        }

        // Example: selectedIndex2 3 and barWidth 10 show 30 pixels of the strip, and 0 shows
        // nothing.
        graphics.setClip(34, 181, barWidth * selectedIndex2, barHeight2);
        drawSpriteAt(graphics, 43, 34, 181, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Walks the records in cellStates and draws each entry whose kind is 3; the caller's clip is
     * restored on every exit.
     */
    private static void drawCommands(Graphics g) {
        // Save original clip region
        int originalClipX = g.getClipX(), originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth(), originalClipHeight = g.getClipHeight();

        // index, spriteIndex and the header positions begin at zero; col counts records from 1.
        int index = 0, spriteIndex = 0, start = 0, col = 1;

        if (cellStates[0] > 0 && effectCount > 0) {
            short size = cellStates[0];

            // start and size change inside the loop, so the bound is recomputed each pass to
            // follow the current record.
            for (int i = 1; i <= start + size + 1; i++) {
                if (i + 1 < cellStates.length) {
                    // Reached the end of a record: move on to the next one
                    if (i == start + size + 1) {
                        col++;
                        // Each record spans one header plus 8*size entries. Example: size 4 at
                        // start 0 puts pieceType at 1 to 4, x at 5 to 8, y at 9 to 12, kind at 29
                        // to 32 and the next header at 33.
                        if ((start = i + size * 8 - size) + 1 >= cellStates.length || col > effectCount) {
                            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                            return;
                        }
                        // A header of zero or less, or going past effectCount records, ends the
                        // walk.
                        if ((size = cellStates[start]) <= 0 || col > effectCount) {
                            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                            return;
                        }
                        // The for loop's i++ then moves to the first entry after the new header.
                        i = start;
                    } else if (cellStates[i + 1 * size - size] != -1) {
                        g.setClip(boardX, boardY, boardSize, boardSize);

                        short pieceType = cellStates[i + 1 * size - size];
                        short gridX = cellStates[i + 8 * size - size];
                        short pixelX = cellStates[i + 2 * size - size];
                        short pixelY = cellStates[i + 3 * size - size];

                        switch (gridX) {
                            case 3: {
                                // Frame by pieceType: 0 to 2 map to themselves, 3 to 8 give 3, and
                                // 9, 10, 11 count down to 2, 1, 0.
                                int frame;
                                if (pieceType < 3) {
                                    frame = pieceType;
                                } else if (pieceType >= 8) {
                                    frame = 3 - (pieceType - 8);
                                } else {
                                    frame = 3;
                                }
                                // Each frame's width and height come in pairs from a packed table;
                                // the clip cuts out one frame and the sprite is raised by the
                                // frame height so that frame lands at the entry's position.
                                char frameHeight = "".charAt(2 * frame + 1);
                                g.clipRect(pixelX, pixelY, "".charAt(2 * frame),
                                        "".charAt(2 * frame + 1));
                                drawSpriteAt(g, 124, pixelX, pixelY - frameHeight, 20);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    // ─── SOUND / AUDIO MANAGEMENT ─────────────────────────

    public static void setSoundEnabled(boolean enabled) {
        // Only a flag: subcommand 0 refuses to start sound while it is false, and subcommand 3
        // stops playback.
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void shutdownSound() {
        // Subcommand 1 stops the track and clears any track to resume before the player is
        // released.
        setSoundCommand(-1, 1);
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Reads a sound index: a count byte, a skipped short, then entries of an int level mask, an id
     * count, a content type and an id stride. Type 2 carries a UTF locator, and any other type
     * carries a length-prefixed byte block. soundFiles and soundCache must already be sized for
     * every id. Any read failure is swallowed, and entries read before it stay loaded.
     */
    private static void loadSounds(int levelNumber, boolean performValidation) {
        try {
            DataInputStream dis;
            int count = (dis = new DataInputStream(soundResource.getClass().getResourceAsStream(soundResource))).readUnsignedByte();
            dis.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int loadMask = dis.readInt();
                int numIDs = dis.readUnsignedByte();

                int[] ids = new int[numIDs];
                int contentType = dis.readUnsignedByte();
                int idLen = dis.readUnsignedByte();

                for (int j = 0; j < ids.length; j++) {
                    ids[j] = dis.readUnsignedByte();
                    // Each id is followed by idLen filler bytes that are skipped.
                    dis.skip(idLen);
                }
                byte[] Joke = null;

                if (contentType == 2) {
                    String lines = dis.readUTF();
                    for (int k = 0; k < ids.length; k++)
                        soundFiles[ids[k]] = lines;
                } else {
                    int size = dis.readUnsignedShort();
                    // Bytes load when validation is on or the level's bit is set in the mask, e.g.
                    // level 1 tests mask bit 2; otherwise they are skipped and the cache slot
                    // stays null.
                    if (!performValidation && (loadMask & (1 << levelNumber)) == 0)
                        dis.skip(size);
                    else {
                        Joke = new byte[size];
                        readFully(dis, Joke, 0, size);
                    }
                }

                // Every id in the entry shares the same array; for locator entries Joke is null,
                // which tells controlSound to play from soundFiles instead.
                for (int slot = 0; slot < ids.length; slot++)
                    soundCache[ids[slot]] = Joke;
            }
            dis.close();
        } catch (Exception exception) {
        }
    }

    public static void setSoundCommand(int command, int flags) {
        controlSound(command, flags, 0);
    }

    /**
     * subCommand 0 starts sound command, looping when bit 0 of loop is set; 1 stops and forgets; 2
     * stops but remembers a looping track; 3 resumes a remembered track.
     */
    public static void controlSound(int command, int subCommand, int loop) {
        switch (subCommand) {
            case 0:

                if (!soundEnabled || command < 0 || command >= soundCache.length)
                    return;
                try {
                    char oldCommand;
                    if ((oldCommand = "".charAt(command)) != -1) {
                        // Any current player is released first, so only one musicPlayer ever
                        // exists.
                        setSoundCommand(-1, 1);
                        isPlaying = (loop & 1) != 0;

                        ByteArrayInputStream bais = null;

                        // Cached bytes play through a stream whose content type comes from
                        // buttonLabels via the per-sound code; a null cache entry plays the
                        // locator string.
                        if (soundCache[command] == null)
                            musicPlayer = Manager.createPlayer(soundFiles[command]);
                        else
                            musicPlayer = Manager.createPlayer(
                                    bais = new ByteArrayInputStream((byte[]) soundCache[command]),
                                    buttonLabels[oldCommand]);

                        if (musicPlayer != null) {
                            musicPlayer.realize();
                            musicPlayer.prefetch();
                            // A loop count of -1 repeats without end; 1 plays once.
                            if (isPlaying) musicPlayer.setLoopCount(-1);
                            else musicPlayer.setLoopCount(1);
                            musicPlayer.start();
                        }

                        if (bais != null) bais.close();
                    }
                    currentSound = command;
                } catch (Exception exception) {
                }
                break;

            // Case 1 falls through into case 2 with currentSound already -1, so a looping track
            // also records lastScreen as -1 and cannot be resumed.
            case 1:
                currentSound = -1;

            case 2:
                try {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    if (isPlaying) lastScreen = currentSound;
                    currentSound = -1;
                } catch (Exception exception) {
                }
                break;

            case 3:
                if (soundEnabled) {
                    if (lastScreen != -1) {
                        // Restarting calls subcommand 0, which stops any player first; lastScreen
                        // is then cleared so a later resume does nothing.
                        if (isPlaying)
                            controlSound(lastScreen, 0, 1);
                        lastScreen = -1;
                    }
                } else
                    setSoundCommand(-1, 1);
                break;
        }
    }

    /**
     * Steps colour from (r1,g1,b1) to (r2,g2,b2) in integers scaled by 10000 to keep fractional
     * steps. Example: 136 to 238 over 96 steps adds 10625, about 1.06 per line. true draws
     * horizontal rows down the height, false draws vertical lines across the length; the step
     * count must not be zero.
     */
    private static void drawGradientBar(Graphics graphics, int x, int y, int length, int height, int r1, int g1, int b1, int r2, int g2, int b2, boolean useFixedPoint) {
        int steps;
        int step;
        int deltaR;
        int deltaG;
        int deltaB;

        if (useFixedPoint)
            steps = height;
        else
            steps = length;

        int currentR = r1;
        int currentG = g1;
        int currentB = b1;

        deltaG = (((r2 - r1) * 10000) / steps);
        deltaB = (((g2 - g1) * 10000) / steps);
        deltaR = (((b2 - b1) * 10000) / steps);

        currentR *= 10000;
        currentG *= 10000;
        currentB *= 10000;

        for (step = 0; step < steps; step++) {
            graphics.setColor((currentR / 10000), (currentG / 10000), (currentB / 10000));
            // drawLine includes both end points, so each line is height+1 (or length+1) pixels
            // long.
            if (!useFixedPoint)
                graphics.drawLine((x + step), y, (x + step), (y + height));
            else
                graphics.drawLine(x, (y + step), (x + length), (y + step));
            currentR += deltaG;
            currentG += deltaB;
            currentB += deltaR;
        }
    }

    static void setMenu(boolean flag, int item, int keyCode) {
        hasOverlay = flag;
        fontScale = item;
        lastKeys = keyCode;
        // Screen size is recomputed at once because the new overlay setting changes how much room
        // the labels take.
        updateScreenSize();
    }

    private static void measureLabelHeight() {
        // Caches the font-0 line height; drawLabels and getLabelAreaHeight depend on it, so this
        // must run first.
        labelHeight = getGlyphHeight(0);
    }

    // ─── KEY CODE → BITMASK ───────────────────────────────

    /**
     * Maps a key code to the internal key bit mask.
     * Handles number keys, '*', '#' and game actions.
     */
    private static int keyToBits(int kc) {
        // Digits map to bits 0 to 9, e.g. '5' gives 32; '*' gives 1024 and '#' gives 2048.
        int move2 = 0;

        switch (kc) {
            case '#':
                move2 = 2048;
                break;
            case '*':
                move2 = 1024;
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                move2 = 1 << (kc - '0');
                break;
            default:
                break;
        }

        // When menuDirty is set, digit keys skip the extra lookups below and keep only their digit
        // bit.
        if (!menuDirty || kc < '0' || kc > '9') {
            boolean menu = false;

            // A table of extra key codes: each match ORs in its own bit and blocks the game-action
            // fallback.
            for (int h = 0; h < "".length(); h++)
                if (kc == (short) "".charAt(h)) {
                    move2 |= 1 << "".charAt(h);
                    menu = true;
                }

            // fall back to game-action detection for D-pad keys
            int keyCode = 0;
            if (instance != null)
                try {
                    // getGameAction throws IllegalArgumentException for invalid codes; that is
                    // caught and leaves keyCode 0, which adds no bit.
                    keyCode = instance.getGameAction(kc);
                } catch (IllegalArgumentException e) {
                }

            if (!menu) {
                switch (keyCode) {
                    case Canvas.UP:
                        move2 |= 0x4000;
                        break;
                    case Canvas.LEFT:
                        move2 |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        move2 |= 0x2000;
                        break;
                    case Canvas.DOWN:
                        move2 |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        move2 |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }

        // Soft key bits only count while a label is assigned to them
        if ((move2 & 0x400000) != 0 && counters[0] < 0)
            move2 &= ~0x400000;
        if ((move2 & 0x800000) != 0 && counters[1] < 0)
            move2 &= ~0x800000;
        return move2;
    }

    private static void registerKeyPress(int keyCode) {
        int bits = keyToBits(keyCode);
        // The same bits go to both masks: presses wait in menuTop for one take, and holds last
        // until release.
        menuTop |= bits;
        heldKeys |= bits;
    }

    static int takePressedKeys() {
        int val = menuTop;
        // Clearing on read means each press is handed out once.
        menuTop = 0;
        return val;
    }

    static int getHeldKeys() { return heldKeys; }

    private static void registerKeyRelease(int keyCode) {
        // Clears every bit the key maps to, so releasing one key also clears a bit it shares with
        // a key still held.
        heldKeys &= ~keyToBits(keyCode);
    }

    static void setLabels(int[] jokes, int[] jokeFlags) {
        // The name array is reused when the length matches; each entry of jokes must be a valid
        // index into texts.
        if(fileNames == null || fileNames.length != jokes.length)
            fileNames = new String[jokes.length];
        keyToLabel = jokeFlags;

        for (int stage = 0; stage < jokes.length; stage++)
            fileNames[stage] = texts[jokes[stage]];

        System.arraycopy(jokeFlags, 0, keyToLabel, 0, keyToLabel.length);
    }

    static void resetKeyMap() {
        // Marks both soft keys as having no label.
        for (int i = 0; i < 2; i++)
            counters[i] = -1;
    }

    static void mapKey(int s) {
        // keyToLabel[s] picks the soft key that shows label s: 0 for left, 1 for right, as
        // drawLabels reads them.
        counters[keyToLabel[s]] = s;
    }

    private static void drawLabels(Graphics g, int nodeColor, int drawIndex, int color) {
        // Undoing any translation places the labels in screen coordinates whatever the caller left
        // set.
        g.translate(-(g.getTranslateX()), -(g.getTranslateY()));
        g.setClip(0, 0, screenWidth2, screenHeight2);

        // Mode 1 fills the label strip behind both labels; mode 3 instead highlights a box behind
        // each label.
        if (color > -1 && drawIndex == 1) {
            g.setColor(color);
            g.fillRect(0, (screenHeight2 - getLabelAreaHeight()), screenWidth2, getLabelAreaHeight());
        }

        int id;

        if ((id = counters[0]) != -1) {
            String label = fileNames[id];
            int byteOffset = 0;

            int Joke = labelPadding;
            // Labels sit padding above the bottom, e.g. height 320, labelHeight 16, padding 2
            // gives y = 302.
            int nodes = (screenHeight2 - labelHeight - labelPadding);

            // Highlight if selected
            if (drawIndex == 3 && color >= 0) {
                int fw = measureString(label, 0);
                int fh = (labelHeight);
                g.setColor(color);
                g.fillRect(Joke, nodes, fw + 2, fh);
            }
            // Render label string
            g.setColor(nodeColor);
            drawAlignedString(g, label, 0, label.length(), Joke, nodes, 0, 1);
        }

        if ((id = counters[1]) != -1) {
            String label = fileNames[id];
            // The right label is anchored at its right end, so its highlight spans from x-1-width
            // to x+1.
            int Joke = screenWidth2 - 1 - labelPadding;
            int nodes = (screenHeight2 - labelHeight - labelPadding);

            // Highlight
            if (drawIndex == 3 && color >= 0) {
                int fw = measureString(label, 0);
                g.setColor(color);
                g.fillRect(Joke - 1 - fw, nodes, fw + 2, labelHeight);
            }

            // Render
            g.setColor(nodeColor);
            drawAlignedString(g, label, 0, label.length(), Joke, nodes, 0, 3);
        }
    }

    private static int getLabelAreaHeight() {
        // Label height plus padding above and below, e.g. 16 + 2*2 = 20; without the overlay it is
        // 0, so the strip fill in drawLabels covers nothing.
        return ((hasOverlay) ? labelHeight + labelPadding * 2 : 0);
    }

    private static void resetKeys() {
        // Clears held and pending keys so no press or hold carries over.
        heldKeys = 0;
        menuTop = 0;
    }

    static boolean isKeyMapped(int idx, int id) {
        return counters[idx] == id;
    }

    public static void initialize() {
        loadImages();
        resetState2();
        // Validation is on, so every clip's bytes are kept whatever its level mask says.
        loadSounds(1, true);
        loadPalette();
        loadImages(0, true);
        // Label height is measured before the screen size and layout are worked out.
        measureLabelHeight();
        updateScreenSize();
        initLayout();
    }
}
