/*
 * Runs the game's screens: a per-tick state step, key dispatch for menus, the letter picker, name
 * entry and scrolling text, and drawing for the 6×6 board cursor, the letter picker and framed
 * panels. All state is held in static fields. `handleInput` and `setScreen` change `screenMode`,
 * `menuCursor` and the flags, and then `stepState` and `drawScreen` act on the current mode. Bit 0
 * of `dirtyMask` sends drawing to the menu, and bit 0 of `dirtyMaskCopy` sends input to it.
 * `clearBackground` is set by any key press and cleared after a one-shot redraw, so static screens
 * are repainted only after input.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int cellSize;
    static int offsetX;
    static int offsetY;
    static boolean initialized = false;
    static int level = 1;
    static int score = 0;
    static boolean paused = false;
    static boolean exitRequested = false;
    static String statusText = "";
    /**
     * Sprites and text strings are looked up by numeric id; for example, `labels[98]` and
     * `labels[99]` are the captions in the letter picker.
     */
    static Image[] images = new Image[138];
    static String[] labels = new String[160];
    /**
     * Starts as RGB white (0xFFFFFF); `setScreen` replaces it when mode 8 is entered.
     */
    static int colorWhite = 16777215;
    static String titleText;
    static int lineCount2;
    static int firstLine;
    static int dropTimer;
    static int visibleLines;
    static int columnCount;
    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED
    static final int[] fontStyles = {0, 1, 2, 4};
    // Font.SIZE_MEDIUM, SIZE_SMALL, SIZE_LARGE
    static final int[] fontSizes = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static String[] textLines;
    static String[] lineBuffer;
    static int[] lineOffsets;
    static final int SLOT_FIRST = SLOT_BASE;
    static final int SLOT_SECOND = SLOT_FIRST + 1;
    static final int SLOT_THIRD = SLOT_SECOND + 1;
    static final int SLOT_FOURTH = SLOT_THIRD + 1;
    static final int SLOT_FIFTH = SLOT_FOURTH + 1;
    static final int MARK_NEXT = MARK_BASE + 1;
    static final int FLAG_NEXT = FLAG_BASE + 1;
    /**
     * Slot 0 holds a count `n`, and the entries after it form the chain that `collapseChain`
     * checks and shifts.
     */
    static final short[] cellStates = new short[400];
    /**
     * 36 entries, one per cell of the 6×6 board that `drawBoard` lays out.
     */
    static final int[] boardCells = new int[36];
    static final long[] bitFlags = new long[BOARD_WORDS];
    static final long[] markFlags = new long[BOARD_WORDS];
    static final long[] lockFlags = new long[BOARD_WORDS];
    static final long[] rowFlags = new long[13];
    /**
     * Board cell index, or -1 for none; `/ 6` gives the row and `% 6` the column, so cell 14 is
     * row 2, column 2.
     */
    static int selectedCell = -1;
    static int moveCount = 0;
    static boolean clearing = false;
    static int hoverRow;
    static int hoverCol;
    static int dragRow = -1;
    static int dragCol = -1;
    static boolean hasLast;
    static int cursorRow;
    static int cursorCol;
    static int rotRow;
    static int rotCol;
    static int leftIndex = -1;
    static int moveCol = 3;
    static int highlightRows = -1;
    static int highlightCols = -1;
    /**
     * Bit 0 marks the menu overlay: `drawScreen` then draws the menu, `stepState` returns false,
     * and `isInteractionLocked` reports true.
     */
    static int dirtyMask;
    static boolean menuBuilt = false;
    /**
     * Bit 0 routes `handleInput` to the menu key handling.
     */
    static int dirtyMaskCopy;
    static int menuId;
    static boolean hasOverlay = false;
    static boolean needsRedraw = false;
    /**
     * Sized by the length of the letter string (18), so there is one unlocked flag and one order
     * slot per letter.
     */
    static final boolean[] unlockedLevels = new boolean["efghijklmnopqrstuv".length()];
    static final int[] letterOrder = new int["efghijklmnopqrstuv".length()];
    static int letterIndex = 0;
    /**
     * Entries from `itemCount` onward hold the text that is wrapped for the item under the cursor,
     * at index `menuCursor + itemCount`.
     */
    static final String[] menuLabels = new String[32];
    static int itemCount;
    static int menuCursor;
    static int animTick;
    static int screenMode = 1;
    /**
     * -1 means no pending choice; the select key toggles between -1 and the cursor position.
     */
    static int nextMenu = -1;
    static int bonusValue = 0;
    /**
     * In name entry, this is the current character's offset from the space character (0..58); 33
     * gives 'A'.
     */
    static int colorValue = 0;
    static int animCounter;
    static final int[] glyphBuffer = new int[16];
    static int textWidth = 0;
    static int resultCode;
    /**
     * Set by any key press; screens that draw once clear it after drawing.
     */
    static boolean clearBackground = true;
    static int boardX = 0;
    static int boardY = 0;
    /**
     * Six 26-pixel cells per side.
     */
    static int boardSize = 156;
    static boolean animating2;

    /**
     * Checks whether the `n` entries after the count in slot 0 are all -1, and if so drops that
     * block. Any entry that is not -1 ends the method with no change. Once `n` entries have been
     * checked, `next` works out to `8n + 1`; for `n = 2` it checks slots 1 and 2 and then looks at
     * slot 17.
     */
    private static void collapseChain(boolean force) {
        int base = 0;
        int cleared = 0;
        short lead;
        if ((lead = cellStates[0]) > 0) {
            for (int pos = 1; pos <= 0 + lead + 1; pos++) {
                if (cellStates[pos + 1 * lead - lead] != -1) {
                    return;
                }
                if (force || cellStates[pos + 1 * lead - lead] == -1) {
                    cleared++;
                }
                if (cleared == lead) {
                    int next = 0 + lead + 1 + lead * 8 - lead;
                    // When `moveCount` is 1 or `next` is past the array, the chain is emptied:
                    // slot 0 becomes -1 and `moveCount` becomes 0.
                    if (moveCount != 1 && next < cellStates.length) {
                        // A non-positive count at `next` means no further block follows, so the
                        // chain is emptied in the same way.
                        if (cellStates[next] <= 0) {
                            cellStates[0] = -1;
                            moveCount = 0;
                            return;
                        }
                        // shift the remaining entries to the front
                        for (int src = next; src < cellStates.length; src++) {
                            // The copy runs forward because each destination lies below its
                            // source, so no source value is overwritten before it is read; each
                            // vacated slot is filled with -1.
                            cellStates[src - next] = cellStates[src];
                            cellStates[src] = -1;
                        }
                        moveCount--;
                        return;
                    }
                    cellStates[0] = -1;
                    moveCount = 0;
                    return;
                }
            }
        }
    }

    /**
     * Builds bitmasks of highlighted rows and columns, one bit per board line. While `clearing` is
     * set, both masks are set to -1 so that every bit is on.
     */
    static void updateMoveMasks() {
        if (clearing) {
            highlightRows = -1;
            highlightCols = -1;
            return;
        }
        if (leftIndex >= 0) {
            highlightRows |= 1 << leftIndex;
        }
        if (moveCol >= 0) {
            highlightCols |= 1 << moveCol;
        }
        // During a drag, both the drag origin and the hover position are marked.
        if (hasLast) {
            if (hoverRow >= 0) {
                highlightRows |= (1 << dragRow) | (1 << hoverRow);
            }
            if (hoverCol >= 0) {
                highlightCols |= (1 << dragCol) | (1 << hoverCol);
            }
        }
        if (selectedCell >= 0) {
            // `3 << r` covers row `r` and the row below it. For `selectedCell` 14 this is rows 2
            // and 3, giving a mask of 12. The pair is filled in only when one of its two bits is
            // already set.
            int rowPair = 3 << (selectedCell / 6);
            int colPair = 3 << (selectedCell % 6);
            if ((rowPair & highlightRows) != 0) {
                highlightRows |= rowPair;
            }
            if ((colPair & highlightCols) != 0) {
                highlightCols |= colPair;
            }
        }
    }

    /**
     * Resets both masks and stores the requested row and column. When `leftKick` or `rightKick`
     * reports a nonzero result against `bitFlags`, that coordinate falls back to the column or row
     * of `selectedCell`.
     */
    static void setMove(int row, int col) {
        highlightCols = -1;
        highlightRows = -1;
        leftIndex = row;
        moveCol = col;
        if (leftKick(moveCol, bitFlags) != 0) {
            moveCol = selectedCell % 6;
        }
        if (rightKick(leftIndex, bitFlags) != 0) {
            leftIndex = selectedCell / 6;
        }
    }

    /**
     * Resets the glyph buffer to -1, marks every letter as locked, puts the letter order back to
     * identity (0, 1, 2, …), and resets the key map.
     */
    static void resetTables() {
        for (int idx = 0; idx < 16; idx++) {
            glyphBuffer[idx] = -1;
        }
        for (int idx = 0; idx < "efghijklmnopqrstuv".length(); idx++) {
            unlockedLevels[idx] = false;
            letterOrder[idx] = idx;
        }
        resetKeyMap();
    }

    /**
     * Advances one tick and returns true only in modes not listed in the switch while the menu
     * overlay bit is clear. Modes 4 and 9 run the shared tail and return false, and modes 8 and 10
     * return false at once.
     */
    static boolean stepState() {
        boolean z = true;
        animTick++;
        if ((dirtyMask & 1) != 0) {
            z = false;
        }
        switch (screenMode) {
            case 4:
            case 9:
                break;
            case 8:
            case 10:
                return false;
            case 11:
                {
                    int lineHeight = getGlyphHeight(7);
                    // A negative counter is the start delay set by `setScreen(11)`; it counts up
                    // to zero before any scrolling starts.
                    if (animCounter < 0) {
                        animCounter++;
                        break;
                    }
                    // Scrolls one line each time the counter passes one line height while lines
                    // remain, keeping the remainder. With a height of 12, the text scrolls once
                    // every 12 ticks.
                    if (firstLine < lineCount2 - dropTimer) {
                        animCounter++;
                        if (animCounter >= lineHeight) {
                            animCounter -= lineHeight;
                            scrollBy(1);
                        }
                        break;
                    }
                    // After the last line, waits until the counter reaches `columnCount`, then
                    // returns to menu 4 on screen 0.
                    if (animCounter < columnCount) {
                        animCounter++;
                        break;
                    }
                    setMenu(4);
                    animating2 = false;
                    setScreen(0);
                    break;
                }
            default:
                return z;
        }
        z = false;
        return z;
    }

    /**
     * Handles one frame of key presses by bit. Bits 14 and 15 move up and down, bits 12 and 13
     * move sideways, bit 16 selects, and bits 22 and 23 are the two soft keys. It returns true
     * only when bit 23 is pressed in a menu, or when no branch returns early.
     */
    static boolean handleInput() {
        int pressed;
        if ((pressed = Game.keysPressed) != 0) {
            // Any press forces the next one-shot redraw in `drawScreen`.
            clearBackground = true;
        }
        // Backing out returns modes 8, 10, 11 and 12 to menu 4. Other modes return to menu 1 when
        // the overlay is up on menu 2, and to menu 0 otherwise.
        if ((Game.keysPressed & 4194304) != 0 && isKeyMapped(0, 1)) {
            if (screenMode != 8 && screenMode != 10 && screenMode != 11 && screenMode != 12) {
                if ((dirtyMask & 1) != 0 && menuId == 2) {
                    setMenu(1);
                } else if (screenMode != 4 && screenMode != 9) {
                    setMenu(0);
                } else {
                    setMenu(0);
                }
            } else {
                setMenu(4);
            }
            animating2 = false;
            setScreen(0);
            return false;
        }
        if ((dirtyMaskCopy & 1) != 0) {
            // Select toggles `nextMenu` between -1 and the current cursor before `handleSelection`
            // acts on it.
            if ((pressed & 65536) != 0) {
                if (nextMenu < 0) {
                    nextMenu = menuCursor;
                } else {
                    nextMenu = -1;
                }
                handleSelection();
                return false;
            }
            if ((pressed & 32768) != 0) {
                // Wraps forward; with 4 items, position 3 goes to 0. `itemCount` must be nonzero
                // here.
                menuCursor = (menuCursor + 1) % itemCount;
                if (menuId != 5 && menuId != 7 && menuId != 6 && menuId != 2) {
                    // Menus 2, 5, 6 and 7 skip rewrapping the per-item text.
                    resultCode = wrapText(menuLabels[menuCursor + itemCount], 0, menuLabels[menuCursor + itemCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((pressed & 16384) != 0) {
                // Adding `itemCount` before subtracting keeps the operand non-negative; with 4
                // items, position 0 goes to 3.
                menuCursor = ((menuCursor + itemCount) - 1) % itemCount;
                if (menuId != 5 && menuId != 7 && menuId != 6 && menuId != 2) {
                    resultCode = wrapText(menuLabels[menuCursor + itemCount], 0, menuLabels[menuCursor + itemCount].length(), 110, 70, 5, true);
                }
                return false;
            }
            if ((pressed & 12288) != 0) {
                boolean singleChoice = "".length() <= 1;
                int option = menuCursor;
                if (singleChoice && menuCursor >= 1) {
                    option++;
                }
                if (menuId == 3) {
                    if (option == 0) {
                        setSoundEnabled(!isSoundEnabled());
                        // `menuBuilt` mirrors the new sound state and picks whether a sound
                        // command or a sound control call follows.
                        menuBuilt = isSoundEnabled();
                        if (!menuBuilt) {
                            setSoundCommand(0, 1);
                        } else {
                            controlSound(0, 0, 1);
                        }
                    } else if (!singleChoice && option == 1) {
                        if ((pressed & 4096) != 0) {
                            // Bit 12 steps back through the five settings; adding 5 first makes 0
                            // go to 4 rather than to -1.
                            Game.settingIndex = (5 + Game.settingIndex - 1) % 5;
                        } else {
                            Game.settingIndex = (Game.settingIndex + 1) % 5;
                        }
                        Game.applySetting();
                        // Menu 3 is rebuilt so the new setting shows, then the cursor is put back
                        // on row 1 and its text is rewrapped.
                        setMenu(3);
                        menuCursor = 1;
                        resultCode = wrapText(menuLabels[menuCursor + itemCount], 0, menuLabels[menuCursor + itemCount].length(), 110, 70, 5, true);
                    } else if (option == 2) {
                        Game.optionMode = Game.optionMode == 1 ? 0 : 1;
                    } else if (option == 3) {
                        Game.optionEnabled = !Game.optionEnabled;
                    }
                }
                return false;
            }
            if ((pressed & 8388608) != 0) {
                return true;
            }
            return false;
        }
        // Both soft keys end mode 5 and differ only in the sound state they store.
        if (screenMode == 5) {
            if ((pressed & 4194304) != 0) {
                setSoundEnabled(false);
                resetKeyMap();
                setMenu(0);
                setScreen(0);
                return false;
            } else if ((pressed & 8388608) != 0) {
                setSoundEnabled(true);
                resetKeyMap();
                setMenu(0);
                setScreen(0);
                return false;
            }
        } else if (screenMode == 4) {
            // Both arrow highlights are cleared on each press; the key that moved the picker sets
            // one again so `drawLetterPicker` colours that arrow.
            hasOverlay = false;
            needsRedraw = false;
            if ((pressed & 65536) != 0) {
                return false;
            }
            if ((pressed & 8192) != 0) {
                letterIndex++;
                // Letter positions wrap around all 18 letters in both directions.
                if (letterIndex == "efghijklmnopqrstuv".length()) {
                    letterIndex = 0;
                }
                hasOverlay = true;
                textWidth = layoutChar("".charAt(letterOrder[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getGlyphHeight(3) - 95, 3, false);
                return false;
            } else if ((pressed & 4096) != 0) {
                letterIndex--;
                if (letterIndex == -1) {
                    letterIndex = "efghijklmnopqrstuv".length() - 1;
                }
                needsRedraw = true;
                textWidth = layoutChar("".charAt(letterOrder[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getGlyphHeight(3) - 95, 3, false);
                return false;
            }
        } else if (screenMode == 8) {
            if ((pressed & 16384) != 0) {
                int offset = 0;
                scrollBy(-1);
                return false;
            } else if ((pressed & 32768) != 0) {
                int offset = 0;
                scrollBy(1);
                return false;
            }
        } else if (screenMode == 13) {
            if ((pressed & 32768) != 0) {
                colorValue = (colorValue - 1 + 59) % 59;
            } else if ((pressed & 16384) != 0) {
                colorValue = (colorValue + 1) % 59;
            } else if ((pressed & 4096) != 0) {
                bonusValue = (bonusValue - 1 + 3) % 3;
                colorValue = Game.nameChars[bonusValue] - 32;
            } else if ((pressed & 8192) != 0) {
                bonusValue = (bonusValue + 1) % 3;
                colorValue = Game.nameChars[bonusValue] - 32;
            } else if ((pressed & 65536) != 0) {
                bonusValue = (bonusValue + 1) % 3;
                colorValue = Game.nameChars[bonusValue] - 32;
            } else if ((pressed & 8388608) != 0) {
                resetKeyMap();
                Game.commitName();
                Game.finishRound();
                startRound(1);
                setScreen(9);
                mapKey(1);
                return false;
            }
            // Writes the edited character back after any key; offset 33 stores 'A' (32 + 33 = 65).
            Game.nameChars[bonusValue] = (char) (32 + colorValue);
        }
        return true;
    }

    /**
     * True on the last frame of each period while any key in `mask` is held; with period 4 that is
     * frames 3, 7, 11 and so on.
     */
    private static boolean isBlinkFrame(int mask, int period) {
        return Game.frameCount % period == period - 1 && (Game.keysHeld & mask) != 0;
    }

    /**
     * Switches mode and does that mode's one-time setup: text layout, key mapping and counters.
     * `overlayActive` stays set for the modes listed here and is cleared for all others.
     */
    static void setScreen(int mode) {
        animTick = 0;
        screenMode = mode;
        Game.overlayActive = true;
        if (screenMode == 5) {
            layoutText(27, screenWidth - 4, cellSize, 3, false);
            resetKeyMap();
            mapKey(8);
            mapKey(9);
        } else if (screenMode == 8) {
            layoutText(159, screenWidth - 4, screenHeight - 6 - getGlyphHeight(3) - getLabelAreaHeight(), 5, true);
            colorWhite = 15921664;
        } else if (screenMode == 10) {
            layoutText(97, screenWidth - 4, screenHeight - getLabelAreaHeight() - 8 - getGlyphHeight(3) - 95, 5, false);
        } else if (screenMode == 11) {
            // The space above the label area, less fixed margins, is also used as the initial
            // negative counter. This gives a delay of that many ticks before `stepState` starts
            // scrolling.
            int top = ((screenHeight - getLabelAreaHeight()) - 6) - 47;
            layoutText(157, screenWidth - 4, top, 7, false);
            animCounter = -top;
        } else if (screenMode == 13) {
            // Starts name entry with every slot at 'A' and the edit value set to 'A'.
            colorValue = 33;
            for (int idx = 0; idx < 3; idx++) {
                Game.nameChars[idx] = 'A';
            }
            resetKeyMap();
            mapKey(11);
        } else if (screenMode == 4) {
            // Unlocked letters are moved ahead of locked ones before the picker is shown.
            rebuildLetterOrder();
            textWidth = layoutChar("".charAt(letterOrder[letterIndex]), screenWidth - 2,
                    screenHeight - 14 - getGlyphHeight(3) - 95, 3, false);
        } else if (screenMode == 9) {
            mapKey(1);
        } else {
            Game.overlayActive = false;
        }
    }

    /**
     * True while the menu overlay bit is set or the current mode is 4, 8, 9, 10 or 11.
     */
    private static boolean isInteractionLocked() {
        return false | ((dirtyMask & 1) != 0) | ((screenMode == 11 || screenMode == 4 || screenMode == 9 || screenMode == 8) || screenMode == 10);
    }

    /**
     * Draws the cursor and direction arrows on the 6×6 board, whose cells are 26 pixels, clipped
     * to the board. Nothing is drawn in game states 3 and 10.
     */
    private static void drawBoard(Graphics graphics) {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.gameState != 3 && Game.gameState != 10) {
            long cell = cellBit(cursorCol, cursorRow);
            boolean isInsideMove = testBit(cell, FLAG_NEXT, bitFlags);
            // Inside a move the marker is two copies of sprite 63 wide, so `half` equals one
            // sprite width.
            int markerSize = isInsideMove ? getImageWidth(63) << 1 : getImageWidth(96);
            int half = markerSize >> 1;
            // A move marker sits on the corner after the selected cell (`col * 26 + 26`); for
            // `selectedCell` 14 that is x = 78. A plain cursor is centred on its cell: column 2
            // gives 2 * 26 + 13 = 65.
            int dx = isInsideMove ? selectedCell % 6 * 26 + 26 : cursorCol * 26 + 13;
            int dy = isInsideMove ? selectedCell / 6 * 26 + 26 : cursorRow * 26 + 13;
            int dx2 = isInsideMove ? rotCol * 26 + 26 : rotCol * 26 + 13;
            int dy2 = isInsideMove ? rotRow * 26 + 26 : rotRow * 26 + 13;
            int markX = boardX + dx;
            int markY = boardY + dy;
            int targetX = boardX + dx2;
            int targetY = boardY + dy2;
            // A move marker is four sprites grouped around one point; a plain cursor is a single
            // sprite.
            if (isInsideMove) {
                drawSpriteAt(graphics, 63, markX, markY, 40);
                drawSpriteAt(graphics, 64, markX, markY, 36);
                drawSpriteAt(graphics, 62, markX, markY, 24);
                drawSpriteAt(graphics, 65, markX, markY, 20);
            } else {
                drawSpriteAt(graphics, 96, markX, markY, 3);
            }
            // The two comparisons together test `cursorRow == rotRow`.
            if (cursorRow <= rotRow && cursorRow >= rotRow) {
                // same row: horizontal arrows
                if (cursorCol < rotCol || cursorCol > rotCol) {
                    int arrowX = markX + half;
                    int spare = 0;
                    drawSpriteAt(graphics, 90, arrowX, targetY, 6);
                    drawSpriteAt(graphics, 89, markX - half + 1 - 1, targetY, 10);
                }
            } else {
                // different row: vertical arrows
                int spare = 0;
                drawSpriteAt(graphics, 118, targetX, markY - half + 1, 33);
                drawSpriteAt(graphics, 119, targetX, markY + half, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Chooses what to draw from the overlay bit and `screenMode`. Menu, letter picker and info
     * screen draw only when `clearBackground` is set, and then clear it. Modes 5, 9, 13, 10 and 11
     * draw on every call. Mode 3 draws the board unless the game state is 11 or 12.
     */
    private static void drawScreen(Graphics graphics) {
        if ((dirtyMask & 1) != 0) {
            if (clearBackground) {
                drawMenu(graphics);
                clearBackground = false;
                return;
            }
        } else {
            if (screenMode == 5) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(graphics, 2, cellSize, 2);
                return;
            }
            if (screenMode == 9 || screenMode == 13) {
                drawSidePanel(graphics);
                return;
            }
            if (screenMode == 4) {
                if (clearBackground) {
                    drawLetterPicker(graphics);
                    clearBackground = false;
                    return;
                }
            } else if (screenMode == 3) {
                if (Game.gameState != 12 && Game.gameState != 11) {
                    drawBoard(graphics);
                    return;
                }
            } else if (screenMode == 8) {
                if (clearBackground) {
                    drawInfoScreen(graphics);
                    clearBackground = false;
                    return;
                }
            } else {
                if (screenMode == 10) {
                    drawMessageScreen(graphics);
                    return;
                }
                if (screenMode == 11) {
                    drawScrollingScreen(graphics);
                }
            }
        }
    }

    private static void drawIcon(Graphics graphics, int x, int y) {
        drawSpriteAt(graphics, 4, x, y, 3);
    }

    /**
     * Stable partition: unlocked letter indices first, then locked ones, each group in ascending
     * order. With only 2 and 5 unlocked, the order is 2, 5, 0, 1, 3, 4, 6 and so on.
     */
    private static void rebuildLetterOrder() {
        int count = 0;
        for (int idx = 0; idx < "efghijklmnopqrstuv".length(); idx++) {
            if (unlockedLevels[idx]) {
                letterOrder[count++] = idx;
            }
        }
        for (int idx = 0; idx < "efghijklmnopqrstuv".length(); idx++) {
            if (!unlockedLevels[idx]) {
                letterOrder[count++] = idx;
            }
        }
    }

    /**
     * Draws the letter picker: tiled background, a lock or unlocked icon, side arrows, the
     * selected letter, and two centred lines with the solved count and the remaining count.
     */
    private static void drawLetterPicker(Graphics graphics) {
        int unlocked = letterOrder[letterIndex];
        getImageWidth(4);
        getImageHeight(4);
        drawTiles(graphics);
        if (unlockedLevels[unlocked]) {
            drawIcon(graphics, centerX, 85);
        } else {
            drawSpriteAt(graphics, 6, centerX, 40, 17);
        }
        drawSpriteAt(graphics, 123, 0, screenHeight, 36);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int imageHeight2 = (40 + (getImageHeight(6) / 2)) - 7;
        if (hasOverlay) {
            // Dark red (0x800000) marks the arrow whose key was just pressed; the other arrow
            // stays bright red (0xFF0000).
            drawTriangle(graphics, centerX + (screenWidth / 4), imageHeight2, 2, 16, 8388608);
        } else {
            drawTriangle(graphics, centerX + (screenWidth / 4), imageHeight2, 2, 16, 16711680);
        }
        if (needsRedraw) {
            drawTriangle(graphics, centerX - (screenWidth / 4), imageHeight2, 1, 16, 8388608);
        } else {
            drawTriangle(graphics, centerX - (screenWidth / 4), imageHeight2, 1, 16, 16711680);
        }
        drawSpriteAt(graphics, 113, 0, 0, 20);
        drawSpriteAt(graphics, 114, screenWidth, 0, 24);
        int letterY = screenHeight / 16;
        drawChar(graphics, "efghijklmnopqrstuv".charAt(unlocked), centerX, letterY, 3, 2);
        int itemY = letterY + 90;
        drawSprite(graphics, centerX - (textWidth >> 1), itemY, 2);
        int completed = Game.countSolved();
        int unlockedWidth = measureString(labels[98], 5);
        int countWidth;
        // Two-digit counts are measured one digit at a time by adding each digit to '0' (48); 12
        // measures '1' and '2'.
        if (completed > 9) {
            countWidth = getCharWidth((char) (48 + completed / 10), 5) + getCharWidth((char) (48 + completed % 10), 5);
        } else {
            countWidth = getCharWidth((char) (48 + completed), 5);
        }
        // The label and number are centred as one unit, and the number starts one space width
        // after the label.
        int unlockedTextX = centerX - ((unlockedWidth + countWidth) >> 1);
        int countX = unlockedTextX + unlockedWidth + getCharWidth(' ', 5);
        int currentTextY = itemY + (screenHeight / 6);
        drawText(graphics, 98, unlockedTextX, currentTextY, 5, 1);
        drawNumber(graphics, completed, countX, currentTextY, 5);
        int missingWidth = measureString(labels[99], 5);
        int missingNumberWidth;
        // The remaining count is the 18 letters minus those solved, and is measured the same way.
        if ("efghijklmnopqrstuv".length() - completed > 9) {
            missingNumberWidth = getCharWidth((char) (48 + ("efghijklmnopqrstuv".length() - completed) / 10), 5)
                    + getCharWidth((char) (48 + ("efghijklmnopqrstuv".length() - completed) % 10), 5);
        } else {
            missingNumberWidth = getCharWidth((char) (48 + ("efghijklmnopqrstuv".length() - completed)), 5);
        }
        int missingTextX = centerX - ((missingWidth + missingNumberWidth) >> 1);
        int missingCountX = missingTextX + missingWidth + getCharWidth(' ', 5);
        // The second line sits one glyph height below the first.
        int missingTextY = currentTextY + getGlyphHeight(5);
        drawText(graphics, 99, missingTextX, missingTextY, 5, 1);
        drawNumber(graphics, "efghijklmnopqrstuv".length() - completed, missingCountX, missingTextY, 5);
    }

    /**
     * Fills a column of sprite 93 from the top down, stepping by its height until the screen
     * height is reached.
     */
    private static void drawTiles(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += getImageHeight(93)) {
            drawSpriteAt(graphics, 93, 0, y, 20);
        }
    }

    /**
     * Draws the solved-letter panel over a frame with no title; it does nothing while
     * `Game.solvedLetter` is negative.
     */
    private static void drawSolvedLetter(Graphics graphics) {
        if (Game.solvedLetter < 0) {
            return;
        }
        drawFrame(graphics, false);
        drawText(graphics, 21, centerX, 45, 5, 2);
        drawIcon(graphics, centerX, 98);
        drawText(graphics, 22, centerX, 48 + getGlyphHeight(5), 5, 2);
        drawChar(graphics, "efghijklmnopqrstuv".charAt(Game.solvedLetter), centerX, 114, 5, 2);
    }

    /**
     * Redraws the panel background only when `clearBackground` is set. In game states 3 and 10 the
     * flag is left set, so the frame is redrawn on every call.
     */
    private static void drawFrame(Graphics graphics, boolean withTitle) {
        if (clearBackground) {
            if (Game.gameState != 3 && Game.gameState != 10) {
                clearBackground = false;
            }
            prepareFrame();
            // Tiles fill only the inner panel rectangle.
            graphics.setClip(27, 39, 122, 120);
            drawTiles(graphics);
            graphics.setClip(0, 0, screenWidth, 150);
            drawTextBlock(graphics,
                    "");
            // The clip is reset to the full screen after each restricted drawing step so later
            // drawing is not cut off.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTextBlock(graphics,
                    "");
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The title text and sprite are drawn only when requested; `drawSolvedLetter` passes
            // false.
            if (withTitle) {
                drawText(graphics, 150, centerX, 45, 5, 2);
                drawSprite(graphics, 44, 57, 2);
            }
        }
    }
}
