import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int marginX;
    static int marginY;
    static boolean started = false;
    static int frameStep = 1;
    static int tickCounter = 0;
    static String lastMessage = "";
    static Image[] images = new Image[159];
    static String[] texts = new String[159];
    static int textColor = 16777215;
    static int animFrame;
    static int animTimer;
    static int scrollOffset;
    static int scrollMax;
    static int repeatDelay;
    static final int[] rowOffsets = {0, 32, 64};
    static String[] labels;
    static int[] colors;
    static int[] fontColors;
    // Flag indices into the per-cell bit sets
    static final int noFlag = "".length();
    static final int firstFlag = BoardCanvas.noFlag;
    static final int secondFlag = BoardCanvas.firstFlag + 1;
    static final int cellFlagNext = BoardCanvas.cellFlagBase + 1;
    static final int cellFlagLast = BoardCanvas.cellFlagNext + 1;
    static final int markFlagNext = BoardCanvas.markFlagBase + 1;
    static final int selectedFlag = BoardCanvas.selectFlagBase + 1;
    static final int[] stageValues = new int[5];
    static final int[] boardCells = new int[36];
    static final int[] directionValues = new int[4];
    static final long[] selectedCells = new long[BoardCanvas.flagCount];
    static final long[] lockedCells = new long[BoardCanvas.flagCount];
    static final long[] markedCells = new long[BoardCanvas.flagCount];
    static final long[] visitedCells = new long[BoardCanvas.flagCount];
    static final boolean[] levelFlags = new boolean[13];
    static final boolean[] stageFlags = new boolean[30];
    static boolean showIntro = true;
    static int selectedCell = -1;
    static boolean boardLocked = false;
    static int livesLeft = 2;
    static int scoreDelta = 0;
    static int levelScore = 0;
    static int cursorRow;
    static int cursorCol;
    static int targetRow;
    static int targetCol;
    static int overlayFlags;
    static boolean soundOn = false;
    static int menuFlags;
    static int menuPage;
    static boolean rightArrowActive = false;
    static boolean leftArrowActive = false;
    static final boolean[] unlocked = new boolean["".length()];
    static final int[] displayOrder = new int["".length()];
    static int galleryIndex = 0;
    static final String[] menuTexts = new String[32];
    static int menuItemCount;
    static int itemIndex;
    static int elapsedTicks;
    static boolean gameOverShown = false;
    static int layoutMode = 1;
    static int transitionTicks = 0;
    static int markedItem = -1;
    static int nameCharIndex = 0;
    static int nameCharCode = 0;
    static int creditsOffset;
    static short[] slotStates = new short[20];
    static int slotCursor = 0;
    // Four sparkles, each stored as x, y, life, size
    static final int[] sparkles = new int[16];
    static int captionWidth = 0;
    static int pageLines;
    static int boardX = 0;
    static int boardY = 0;
    static int boardHalf = 108;
    static int boardSize = 216;
    static boolean needsRedraw;
    static boolean restartPending = true;

    static boolean handleKeys() {
        int keys = Game.pressed;
        if ((Game.pressed & 8388608) != 0 && isKeyBound(1, 1)) {
            if(layoutMode == 8 || layoutMode == 10 || layoutMode == 11 || layoutMode == 12) {
                setScreen(4);
            } else if ((overlayFlags & 1) != 0 && menuPage == 2) {
                setScreen(1);
            } else if(layoutMode != 4 && layoutMode !=9) {
                setScreen(0);
            } else {
                slotCursor = 0;
                for(int i = 0; i < 20; i++) {
                    slotStates[i] = (short) 1;
                }

                setScreen(0);
            }

            setStage(67);
            needsRedraw = false;
            setMenuState(0);
            return false;
        } else {
            if ((menuFlags & 1) != 0) {
                if ((keys & 65536) != 0) {
                    if (markedItem < 0) {
                        markedItem = itemIndex;
                    } else {
                        markedItem = -1;
                    }

                    handleMenuInput();
                    return false;
                }

                if ((keys & 32768) != 0) {
                    itemIndex = (itemIndex + 1) % menuItemCount;
                    if (menuPage == 1) {
                        pageLines = layoutText(menuTexts[itemIndex + menuItemCount], 0, menuTexts[itemIndex + menuItemCount].length(), 145, 70, 5, true);
                    }

                    return false;
                }

                if ((keys & 16384) != 0) {
                    itemIndex = (itemIndex + menuItemCount - 1) % menuItemCount;
                    if (menuPage == 1) {
                        pageLines = layoutText(menuTexts[itemIndex + menuItemCount], 0, menuTexts[itemIndex + menuItemCount].length(), 145, 70, 5, true);
                    }

                    return false;
                }

                if ((keys & 12288) != 0) {
                    // With a single language the language option is hidden
                    boolean singleLanguage = "".length() <= 1? true : false;
                    int item = itemIndex;
                    if (singleLanguage) {
                        if (itemIndex >= 1) {
                            ++item;
                        }
                    }

                    if (menuPage == 3) {
                        if (item == 0) {
                            setSoundEnabled(!isSoundEnabled());
                            soundOn = isSoundEnabled();
                            if (soundOn == false) {
                                controlSound(0, 1);
                            } else {
                                soundCommand(0, 0, 1);
                            }
                        } else if (!singleLanguage && item == 1) {
                            if ((keys & 4096) != 0) {
                                Game.language = (5 + Game.language - 1) % 5;
                            } else {
                                Game.language = (Game.language + 1) % 5;
                            }

                            Game.setFont();
                            setScreen(3);
                            itemIndex = 1;
                        } else if (item == 2) {
                            Game.vibrationMode = Game.vibrationMode == 1 ? 0 : 1;
                        } else if (item == 3) {
                            Game.showHints = !Game.showHints;
                        }
                    }

                    return false;
                }

                if ((keys & 4194304) != 0) {
                    return true;
                }

                return false;
            } else if (layoutMode == 5) {
                if ((keys & 8388608) != 0) {
                    setSoundEnabled(false);
                    resetKeyStates();
                    setScreen(0);
                    setMenuState(0);
                    return false;
                }

                if ((keys & 4194304) != 0) {
                    setSoundEnabled(true);
                    resetKeyStates();
                    setScreen(0);
                    setMenuState(0);
                    return false;
                }
            } else if (layoutMode == 4) {
                rightArrowActive = false;
                leftArrowActive = false;
                if ((keys & 65536) != 0) {
                    return false;
                }

                if ((keys & 8192) != 0) {
                    ++galleryIndex;
                    if (galleryIndex == "".length()) {
                        galleryIndex = 0;
                    }

                    rightArrowActive = true;
                    captionWidth = wrapTextEntry("".charAt(displayOrder[galleryIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
                    return false;
                }

                if ((keys & 4096) != 0) {
                    --galleryIndex;
                    if (galleryIndex == -1) {
                        galleryIndex = "".length() - 1;
                    }

                    leftArrowActive = true;
                    captionWidth = wrapTextEntry("".charAt(displayOrder[galleryIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
                    return false;
                }
            } else if (layoutMode == 8) {
                if ((keys & 16384) != 0) {
                    scroll(-1);
                    return false;
                }

                if ((keys & 32768) != 0) {
                    scroll(1);
                    return false;
                }
            } else if (layoutMode == 13) {
                if ((keys & 32768) != 0) {
                    nameCharCode = (nameCharCode - 1 + 59) % 59;
                } else if ((keys & 16384) != 0) {
                    nameCharCode = (nameCharCode + 1) % 59;
                } else if ((keys & 4096) != 0) {
                    nameCharIndex = (nameCharIndex - 1 + 3) % 3;
                    nameCharCode = Game.playerName[nameCharIndex] - 32;
                } else if ((keys & 8192) != 0) {
                    nameCharIndex = (nameCharIndex + 1) % 3;
                    nameCharCode = Game.playerName[nameCharIndex] - 32;
                } else if ((keys & 65536) != 0) {
                    nameCharIndex = (nameCharIndex + 1) % 3;
                    nameCharCode = Game.playerName[nameCharIndex] - 32;
                } else if ((keys & 4194304) != 0) {
                    resetKeyStates();
                    Game.storeHighScore();
                    Game.saveRecords();
                    clearFlag(1);
                    setMenuState(9);
                    setFlag(1);
                    return false;
                }

                Game.playerName[nameCharIndex] = (char)(32 + nameCharCode);
            }

            return true;
        }
    }

    private static boolean isKeyRepeating(int mask, int period) {
        return Game.tick % period == period - 1 && (Game.held & mask) != 0;
    }

    static void setMenuState(int mode) {
        elapsedTicks = 0;
        layoutMode = mode;
        Game.overlayActive = true;
        if (layoutMode == 5) {
            wrapTextEntry(28, screenWidth - 4, centerY, 4, false);
            resetKeyStates();
            setFlag(8);
            setFlag(9);
        } else if (layoutMode == 8) {
            wrapTextEntry(145, screenWidth - 4, screenHeight - 6 - getFontHeight(4) - softKeyBarHeight(), 5, true);
            textColor = 15921664;
        } else if (layoutMode == 10) {
            wrapTextEntry(83, screenWidth - 4, screenHeight - softKeyBarHeight() - 8 - getFontHeight(4) - 123, 5, false);
        } else if (layoutMode == 11) {
            int height = screenHeight - softKeyBarHeight() - 6 - 61;
            wrapTextEntry(143, screenWidth - 4, height, 5, false);
            creditsOffset = -height;
        } else{
            
            if (layoutMode == 13) {
                setStage(193);
                nameCharCode = 33;
                
                for(int i = 0; i < 3; i++) {
                    Game.playerName[i] = 'A';
                }
                
                resetKeyStates();
                setFlag(11);
            } else if (layoutMode == 4) {
                setStage(97);
                buildOrder();
                captionWidth = wrapTextEntry("".charAt(displayOrder[galleryIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(4) - 123, 4, false);
            } else if (layoutMode == 9) {
                setStage(193);
                setFlag(1);
            } else {
                Game.overlayActive = false;
            }
        }
    }

    private static boolean isOverlayScreen() {
        boolean overlay = false | (overlayFlags & 1) != 0;
        if (layoutMode == 11 || layoutMode == 4 || layoutMode == 9 || layoutMode == 8 || layoutMode == 10) {
            overlay = true;
        }
        return overlay;
    }

    // Draws the cursor frame on the board and the arrows pointing at the target cell
    private static void drawSelection(Graphics graphics) {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.phase != 3 && Game.phase != 10) {
            long cell = cellKey(cursorCol, cursorRow);
            boolean selected = hasFlag(cell, selectedFlag, selectedCells);
            int halfFrame = (selected ? imageWidth(102) << 1 : imageWidth(134)) >> 1;
            int fromX = selected ? selectedCell % 6 * 36 + 36 : cursorCol * 36 + 18;
            int fromY = selected ? selectedCell / 6 * 36 + 36 : cursorRow * 36 + 18;
            int toX = selected ? targetCol * 36 + 36 : targetCol * 36 + 18;
            int toY = selected ? targetRow * 36 + 36 : targetRow * 36 + 18;
            int x = boardX + fromX;
            int y = boardY + fromY;
            int targetX = boardX + toX;
            int targetY = boardY + toY;
            if (selected) {
                drawImage(graphics, 102, x, y, 40);
                drawImage(graphics, 103, x, y, 36);
                drawImage(graphics, 101, x, y, 24);
                drawImage(graphics, 104, x, y, 20);
            } else {
                drawImage(graphics, 134, x, y, 3);
            }
            if (cursorRow <= targetRow && cursorRow >= targetRow) {
                if (cursorCol < targetCol || cursorCol > targetCol) {
                    drawImage(graphics, 99, x + halfFrame, targetY, 6);
                    drawImage(graphics, 98, x - halfFrame + 1 - 1, targetY, 10);
                }
            } else {
                drawImage(graphics, 135, targetX, y - halfFrame, 33);
                drawImage(graphics, 136, targetX, y + halfFrame, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        if ((overlayFlags & 1) != 0) {
            drawMenu(graphics);
            return;
        }
        if (layoutMode == 5) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawWrappedText(graphics, 2, centerY, 2);
            return;
        }
        if (layoutMode != 9 && layoutMode != 13) {
            if (layoutMode == 4) {
                drawGallery(graphics);
                return;
            }
            if (layoutMode == 3) {
                if (Game.phase != 12 && Game.phase != 11) {
                    drawSelection(graphics);
                    return;
                }
            } else {
                if (layoutMode == 8) {
                    drawTextPage(graphics);
                    return;
                }
                if (layoutMode == 10) {
                    drawHelp(graphics);
                    return;
                }
                if (layoutMode == 11) {
                    drawCredits(graphics);
                }
            }
            return;
        }
        drawNameEntry(graphics);
    }

    private static void drawPanel(Graphics graphics, int x, int y) {
        drawImage(graphics, 82, x, y, 3);
    }

    // Lists unlocked entries first, then the locked ones
    private static void buildOrder() {
        int count = 0;
        for (int i = 0; i < "".length(); i++) {
            if (unlocked[i]) {
                displayOrder[count++] = i;
            }
        }
        for (int i = 0; i < "".length(); i++) {
            if (!unlocked[i]) {
                displayOrder[count++] = i;
            }
        }
    }

    private static void drawGallery(Graphics graphics) {
        int item = displayOrder[galleryIndex];
        int panelWidth = imageWidth(82);
        int panelHeight = imageHeight(82);
        drawBackground(graphics);
        if (unlocked[item]) {
            drawPanel(graphics, centerX, 85);
            for (int p = 0; p < 16; p += 4) {
                if (sparkles[p + 2] < 0) {
                    sparkles[p + 2] = 10 * (randomInt(2) + 1);
                    sparkles[p + 0] = randomInt(panelWidth) - (panelWidth >> 1);
                    sparkles[p + 1] = randomInt(panelHeight);
                    sparkles[p + 3] = 0;
                } else {
                    sparkles[p + 3] = sparkles[p + 2] / 3;
                    drawSparkle(graphics, centerX + sparkles[p + 0], 40 + sparkles[p + 1], sparkles[p + 3]);
                    sparkles[p + 2]--;
                }
            }
        } else {
            drawImage(graphics, 108, centerX, 40, 17);
        }
        drawSoftKeys(graphics, 1, 9);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int arrowY = 40 + imageHeight(108) / 2 - imageHeight(156) / 2;
        if (rightArrowActive) {
            drawImage(graphics, 157, centerX + screenWidth / 4, arrowY, 20);
        } else {
            drawImage(graphics, 79, centerX + screenWidth / 4, arrowY, 20);
        }
        if (leftArrowActive) {
            drawImage(graphics, 156, centerX - screenWidth / 4, arrowY, 24);
        } else {
            drawImage(graphics, 78, centerX - screenWidth / 4, arrowY, 24);
        }
        drawImage(graphics, 150, 0, 0, 20);
        drawImage(graphics, 151, screenWidth, 0, 24);
        int textY = screenHeight / 16;
        drawText(graphics, "".charAt(item), centerX, textY, 4, 2);
        textY += 115;
        drawWrappedText(graphics, centerX - (captionWidth >> 1), textY, 2);
        int solved = Game.countSolved();
        int solvedLabelWidth = textWidth(texts[84], 5);
        int solvedDigitsWidth;
        if (solved > 9) {
            solvedDigitsWidth = charWidth((char) (48 + solved / 10), 5) + charWidth((char) (48 + solved % 10), 5);
        } else {
            solvedDigitsWidth = charWidth((char) (48 + solved), 5);
        }
        int solvedLabelX = centerX - (solvedLabelWidth + solvedDigitsWidth >> 1);
        int solvedNumberX = solvedLabelX + solvedLabelWidth + charWidth(' ', 5);
        int solvedY = textY + screenHeight / 5;
        drawText(graphics, 84, solvedLabelX, solvedY, 5, 1);
        drawNumber(graphics, solved, solvedNumberX, solvedY, 5);
        int remainingLabelWidth = textWidth(texts[85], 5);
        int remainingDigitsWidth;
        if ("".length() - solved > 9) {
            remainingDigitsWidth = charWidth((char) (48 + ("".length() - solved) / 10), 5)
                    + charWidth((char) (48 + ("".length() - solved) % 10), 5);
        } else {
            remainingDigitsWidth = charWidth((char) (48 + ("".length() - solved)), 5);
        }
        int remainingLabelX = centerX - (remainingLabelWidth + remainingDigitsWidth >> 1);
        int remainingNumberX = remainingLabelX + remainingLabelWidth + charWidth(' ', 5);
        int remainingY = solvedY + getFontHeight(5);
        drawText(graphics, 85, remainingLabelX, remainingY, 5, 1);
        drawNumber(graphics, "".length() - solved, remainingNumberX, remainingY, 5);
    }

    private static void drawBackground(Graphics graphics) {
        for (int y = 0; y < screenHeight; y += imageHeight(95)) {
            drawImage(graphics, 95, 0, y, 20);
        }
    }

    private static void drawStageInfo(Graphics graphics) {
        if (Game.stageIndex < 0) {
            return;
        }
        drawDialog(graphics, false);
        drawText(graphics, 22, centerX, 65, 5, 2);
        drawPanel(graphics, centerX, 140);
        drawText(graphics, 23, centerX, 70 + getFontHeight(5), 5, 2);
        drawText(graphics, "".charAt(Game.stageIndex), centerX, 180, 5, 2);
    }

    private static void drawDialog(Graphics graphics, boolean withTitle) {
        prepareDialog();
        graphics.setClip(30, 60, 173, 167);
        drawBackground(graphics);
        graphics.setClip(0, 0, screenWidth, 212);
        drawHeading(graphics, "");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawHeading(graphics, "");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (withTitle) {
            drawText(graphics, 136, centerX, 65, 5, 2);
            drawWrappedText(graphics, 60, 90, 2);
        }
    }

    // Shutter animation over the board between levels, driven by Game.transitionState
    private static void drawBoardTransition(Graphics graphics) {
        int midY = boardY + boardHalf;
        int halfLine = getFontHeight(4) >> 1;
        boolean closed = false;
        int messageY = boardY + boardHalf - halfLine;
        if (Game.transitionState == 0) {
            return;
        }
        if (Game.transitionState == 1) {
            int shutter = transitionTicks * 10;
            graphics.setColor(254);
            if (244 - shutter > 27 + shutter) {
                graphics.fillRect(11, 27, 218, shutter);
                graphics.fillRect(11, 244 - shutter, 218, shutter);
                graphics.setClip(boardX, boardY, boardSize, boardSize);
                drawImage(graphics, 127, centerX, 244 - shutter, 24);
                drawImage(graphics, 127, centerX, 244 - shutter, 20);
                drawImage(graphics, 128, centerX, 27 + shutter, 40);
                drawImage(graphics, 128, centerX, 27 + shutter, 36);
            } else {
                graphics.fillRect(11, 27, 218, 218);
                drawImage(graphics, 127, centerX, midY, 24);
                drawImage(graphics, 127, centerX, midY, 20);
                drawImage(graphics, 128, centerX, midY, 40);
                drawImage(graphics, 128, centerX, midY, 36);
                closed = true;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.skipSummary) {
                drawMessage(graphics, 11, messageY);
            }
            if (!Game.skipSummary && transitionTicks >= 30) {
                Game.transitionState = 3;
                transitionTicks = 0;
            } else if (Game.skipSummary && closed) {
                Game.transitionState = 4;
                transitionTicks = 0;
            }
        } else if (Game.transitionState == 3) {
            graphics.setColor(254);
            graphics.fillRect(11, 27, 218, 218);
            drawImage(graphics, 127, centerX, midY, 24);
            drawImage(graphics, 127, centerX, midY, 20);
            drawImage(graphics, 128, centerX, midY, 40);
            drawImage(graphics, 128, centerX, midY, 36);
            drawMessage(graphics, 17, messageY - halfLine);
            graphics.setColor(16776960);
            drawNumber(graphics, levelScore, centerX - (numberWidth(levelScore, 4) >> 1), messageY + halfLine, 4);
            if (scoreDelta == -1 && transitionTicks == 45) {
                transitionTicks = 0;
                Game.transitionState = 4;
            }
        } else if (Game.transitionState == 4) {
            graphics.setColor(254);
            graphics.fillRect(11, 27, 218, 218);
            drawImage(graphics, 127, centerX, midY, 24);
            drawImage(graphics, 127, centerX, midY, 20);
            drawImage(graphics, 128, centerX, midY, 40);
            drawImage(graphics, 128, centerX, midY, 36);
            drawMessage(graphics, 18, messageY);
            if (transitionTicks == 10) {
                transitionTicks = 0;
                Game.transitionState = 5;
            }
        } else if (Game.transitionState == 8) {
            drawMessage(graphics, 13, messageY);
        } else if (Game.transitionState == 7) {
            if (livesLeft > 0) {
                int countY = 120 + getFontHeight(4) * 2 / 2;
                drawMessage(graphics, -1, 0);
                int textX = centerX;
                drawText(graphics, 14, textX, 120, 4, 2);
                drawText(graphics, 15, textX, countY, 4, 2);
                int countX = textX + (textWidth(texts[15], 4) >> 1) + charWidth(' ', 4);
                drawNumber(graphics, livesLeft - 1, countX, countY, 4);
            } else {
                restartPending = true;
                drawMessage(graphics, 16, messageY);
                if (!gameOverShown) {
                    gameOverShown = true;
                }
            }
        } else if (Game.transitionState == 5) {
            int shutter = transitionTicks * 10;
            graphics.setColor(254);
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            graphics.fillRect(11, 27, 218, 110 - shutter);
            graphics.fillRect(11, midY + shutter, 218, 110);
            drawImage(graphics, 127, centerX, midY + shutter, 24);
            drawImage(graphics, 127, centerX, midY + shutter, 20);
            drawImage(graphics, 128, centerX, midY - shutter, 40);
            drawImage(graphics, 128, centerX, midY - shutter, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (transitionTicks == 28) {
                transitionTicks = 0;
                Game.setPhase(4);
                setMenuState(1);
            }
        } else if (Game.transitionState == 10) {
            drawMessage(graphics, 12, messageY);
        }
        transitionTicks++;
    }
}
