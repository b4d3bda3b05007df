import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

    static MainCanvas instance;

    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int viewWidth;
    static int viewHeight;

    static boolean busy = false;
    static int renderMode = 1;
    static int renderPhase = 0;
    static String statusText = "";
    static Image[] images = new Image[159];
    static String[] contentText = new String[159];
    static int textColor = 16777215;
    static int inputState;
    static int inputLatch;
    static int inputRepeat;
    static int inputX;
    static int inputY;
    static final int[] alignments = {8, 0, 16};
    static final int[] bitValues = {0, 1, 2, 4};
    static int[] workValues;
    static int cursor;

    static final int ZERO_OFFSET = "".length();
    // Qualified access keeps these valid whatever the order of the declarations they build on.
    static final int SECOND_SLOT = MainCanvas.FIRST_SLOT + 1;
    static final int THIRD_SLOT = MainCanvas.SECOND_SLOT + 1;
    static final int BLOCK_NEXT = MainCanvas.BLOCK_START + 1;
    static final int SECTION_END = MainCanvas.SECTION_START + 1 - MainCanvas.ZERO_OFFSET;

    static final int[] counters = new int[5];
    static final int[] slotValues = new int[36];
    static final long[] boardRows = new long[MainCanvas.ROW_COUNT];
    static final long[] backupRows = new long[MainCanvas.ROW_COUNT];
    static final long[] targetRows = new long[MainCanvas.ROW_COUNT];
    static final long[] rowHistory = new long[13];
    static final int[] achievementValues = new int[30];
    static final boolean[] achievementShown = new boolean[30];
    static final int[] achievementTimers = new int[30];
    static final int[] slotTargets = new int[36];
    static int pendingScore = 0;
    static boolean soundEnabled = true;
    static int comboCount = 0;
    static boolean softKeysHidden = false;
    static int selectedIndex = -1;
    static boolean gameStarted = false;
    static int groupCount;
    static boolean freshStart = true;
    static int menuFlags;
    static boolean menuMusicPlaying = false;
    static int repaintFlags;
    static int menuType;
    static final boolean[] unlocked = new boolean["".length()];
    static final String[] menuItems = new String[32];
    static int menuItemCount;
    static int menuSelection;
    static int animTick;
    static int screenState = 1;
    static int savedScreenState = -1;
    static int levelTimer = 0;
    static int savedLevelTimer = 0;
    static int pressedItem = -1;
    static int nameCursor = 0;
    static int scrollY;
    static short[] cellStates = new short[20];
    static int frameCount = 0;
    static String subMenuKeys = null;
    static int hintWidth;
    static int slideFrames = 10;
    static int barOffset = 0;
    static int barY = 108;
    static boolean layoutDirty;
    static boolean fullRedraw = true;

    // Draws a horizontal bar sized to the given text and the text on top of it.
    private static void drawLabelBar(Graphics paramGraphics, int textId, int textY) {
        int width = screenWidth;
        int labelWidth;
        if (textId != -1) {
            labelWidth = measureSubstring(contentText[textId], 0, contentText[textId].length(), 4);
        } else {
            labelWidth = 100;
        }

        int capWidth = cellRow(140);
        int capHeight = cellColumn(140);
        int top = barOffset + barY - (capHeight >> 1);
        int halfCap = capWidth / 2;
        int left = centerX - labelWidth / 2 - width / 20 - halfCap;
        int right = centerX + labelWidth / 2 + width / 20;
        int middleX = left + halfCap;
        int middleWidth = right - middleX + 1;

        paramGraphics.setClip(middleX, top, middleWidth, capHeight);
        for (int x = middleX; x < middleX + middleWidth; x += cellRow(9)) {
            drawBox(paramGraphics, 9, x, top, 20);
        }

        paramGraphics.setClip(left, top, halfCap, capHeight);
        drawBox(paramGraphics, 140, left, top, 20);
        paramGraphics.setClip(right, top, halfCap, capHeight);
        drawBox(paramGraphics, 140, right - halfCap, top, 20);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (textId != -1) {
            drawText(paramGraphics, textId, centerX, textY, 4, 2);
        }
    }

    static void openMenu(int type) {

        Game.inMenu = true;
        pressedItem = -1;
        if (!menuMusicPlaying) controlSound(1, 1);
        if (!menuMusicPlaying) {
            menuMusicPlaying = true;
            soundCommand(0, 0, 1);
        }
        System.currentTimeMillis();
        resetKeyStates();
        menuType = type;
        String str = null;

        if (menuType == 0) {
            str = "";
        } else if (menuType == 1) {
            str = "$%&'";
            subMenuKeys = "FGHI";
            bindSoftKey(1);
        } else if (menuType == 4) {
            str = "JKLM";
            bindSoftKey(1);
        } else if (menuType == 3) {
            str = "";
            bindSoftKey(1);
        } else if (menuType == 5 || menuType == 6 || menuType == 7) {
            str = "";
        } else if (menuType == 2) {
            str = "";
            bindSoftKey(1);
        }

        menuItemCount = str.length();

        // Positions from which entries of the key string are skipped.
        int[] arrayOfInt = {-1, -1};
        if (menuType == 0) {
            if (Game.playMode < 1) {
                arrayOfInt[0] = 0;
                menuItemCount--;
            }
        } else if (menuType == 3 && "".length() <= 1) {
            arrayOfInt[0] = 1;
            menuItemCount--;
        }

        int arrayIndex = 0;

        for (int i = 0; i < menuItemCount; i++) {
            if (arrayOfInt[1] >= 0 && i + 1 >= arrayOfInt[1]) {
                arrayIndex = 2;
            } else if (arrayOfInt[0] >= 0 && i >= arrayOfInt[0]) {
                arrayIndex = 1;
            }
            menuItems[i] = contentText[str.charAt(i + arrayIndex)];
            if (menuType == 1) {
                menuItems[i + menuItemCount] = contentText[subMenuKeys.charAt(i + arrayIndex)];
            }
        }

        getFontHeight(4);

        repaintFlags |= 1;

        menuSelection = 0;

        menuFlags |= 1;

        if (menuType == 1) {
            hintWidth = layoutText(menuItems[menuSelection + menuItemCount], 0, menuItems[menuSelection + menuItemCount].length(),
                    145, 70, 5, true);
        }
    }

    private static void clearMenuFlags(int mask) {
        menuFlags &= ~mask;
        repaintFlags = menuFlags;
    }

    private static void setMenuFlags(int mask) {
        menuFlags |= mask;
    }

    private static void selectMenuItem() {

        boolean flag = true;
        // The quit menu also ends in the reset confirmation handling below.
        boolean confirmReset = false;
        switch (menuType) {
            case 0:
                if (menuItems[menuSelection] == contentText[29]) {
                    if (Game.playMode > 0 && !Game.progressSaved) {
                        Game.saveGame();
                    }
                    openMenu(1);
                    flag = false;
                } else if (menuItems[menuSelection] == contentText[34]) {
                    openMenu(4);
                    flag = false;
                } else if (menuItems[menuSelection] == contentText[31]) {
                    resetKeyStates();
                    Game.resetSelection();
                    setMenuState(9);
                    bindSoftKey(1);
                    frameCount = 0;

                    for (int i1 = 0; i1 < 20; ++i1) {
                        cellStates[i1] = 1;
                    }
                    flag = true;
                } else if (menuItems[menuSelection] == contentText[33]) {
                    openMenu(3);
                    flag = false;
                } else if (menuItems[menuSelection] == contentText[30]) {
                    resetKeyStates();
                    setMenuState(4);
                    bindSoftKey(1);
                    frameCount = 0;

                    for (int i2 = 0; i2 < 20; ++i2) {
                        cellStates[i2] = 1;
                    }
                    flag = true;
                } else if (menuItems[menuSelection] == contentText[35]) {
                    openMenu(5);
                    flag = false;
                } else if (menuItems[menuSelection] == contentText[69]) {
                    openMenu(7);
                    flag = false;
                } else if (menuItems[menuSelection] == contentText[32]) {
                    resumeGame();
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case 1:
                int i3;
                if (menuItems[menuSelection] == contentText[36]) {
                    i3 = 1;
                    freshStart = true;
                } else if (menuItems[menuSelection] == contentText[37]) {
                    i3 = 2;
                } else if (menuItems[menuSelection] == contentText[38]) {
                    i3 = 3;
                    freshStart = true;
                } else {
                    i3 = 4;
                    freshStart = true;
                }

                boolean flag1 = false;
                if (i3 != 2) {
                    String storeName = "";
                    if (i3 == 3) {
                        storeName = "";
                    } else if (i3 == 4) {
                        storeName = "";
                    }
                    flag1 = storeExists(storeName);
                }

                if (!flag1) {
                    if (i3 == 2 || Game.continueAvailable) {
                        Game.pendingMode = 0;
                        startLevel2(i3);
                    } else {
                        Game.pendingMode = i3;
                        Game.startLoading(false);
                    }
                    flag = true;
                } else {
                    Game.requestedMode = i3;
                    openMenu(2);
                    flag = false;
                }
                break;

            case 2:
                if (menuItems[menuSelection] == contentText[40]) {
                    Game.checkpoint = -1;
                    Game.playMode = Game.requestedMode;
                    savedScreenState = 0;
                    Game.savedState = 4;
                    Game.savedStep = 0;
                    savedLevelTimer = 0;
                    Game.resetLevel();
                    resumeGame();
                    flag = true;
                } else {
                    openMenu(6);
                    flag = false;
                }
                break;

            case 3:
                if (menuItems[menuSelection] == contentText[69]) {
                    openMenu(7);
                }
                flag = false;
                break;

            case 4:
                if (menuItems[menuSelection] == contentText[75]) {
                    flag = true;
                    setMenuState(8);
                    break;
                } else if (menuItems[menuSelection] == contentText[77]) {
                    flag = true;
                    setMenuState(10);
                    break;
                } else if (menuItems[menuSelection] == contentText[74]) {

                    if (Game.playMode > 0) {
                        Game.saveGame();
                    }

                    if (Game.requestedMode == 0 || Game.playMode == 0) {
                        Game.resetRequested = true;
                    }

                    Game.loadRequested = true;
                    Game.startLoading(false);

                    flag = true;
                    break;
                } else {
                    setMenuState(11);
                    flag = true;
                    break;
                }

            case 5:
                if (menuItems[menuSelection] == contentText[42]) {
                    Game.midlet.destroyApp(true);
                } else if (menuItems[menuSelection] == contentText[43]) {
                    openMenu(0);
                    flag = false;
                }
                confirmReset = true;
                break;

            case 6:
                if (menuItems[menuSelection] == contentText[42]) {
                    if (Game.requestedMode == 2 || Game.continueAvailable) {
                        startLevel2(Game.requestedMode);
                    } else {
                        Game.pendingMode = Game.requestedMode;
                        Game.startLoading(false);
                    }

                    flag = true;
                    break;
                } else if (menuItems[menuSelection] == contentText[43]) {
                    openMenu(2);
                    flag = false;
                }

                break;

            case 7:
                confirmReset = true;
                break;

            default:
                break;
        }

        if (confirmReset) {
            if (menuItems[menuSelection] == contentText[42]) {
                Game.introPending = true;
                Game.tutorialPending = true;
                Game.hintsPending = true;
                Game.tipsPending = true;
                Game.storyPending = true;
                Game.endingPending = true;
                Game.progress = 0;

                Game.checkpoint = -1;
                Game.lastLevel = -1;
                Game.checkpoint = -1;
                Game.continueAvailable = false;
                openMenu(3);
                flag = false;
            } else if (menuItems[menuSelection] == contentText[43]) {
                openMenu(3);
                flag = false;
            }
        }

        if (flag) {
            clearMenuFlags(1);
        }

    }

    private static void resumeGame() {
        Game.inMenu = false;
        fullRedraw = true;
        clearTargets();

        if (Game.playMode != 2) {
            menuMusicPlaying = false;
            controlSound(0, 1);
            soundCommand(1, 0, 1);
        }

        if (Game.playMode >= 1) {
            setMenuState(savedScreenState);
            Game.setState(Game.savedState);
            Game.step = Game.savedStep;
            levelTimer = savedLevelTimer;

            if (Game.state <= 1) Game.setState(4);
            if (Game.state == 12) {
                Game.lastLevel = -1;
                Game.state = Game.previousState;
                Game.reloadLevel();
            }

            resetKeyStates();

            bindSoftKey(0);

            if (Game.playMode == 2) {
                setStage(21);
                if (isLevelDone(Game.level, Game.chapter)) {
                    if (Game.state != 3) {
                        wrapTextEntry(158, 212, getFontHeight(5) * 2, 5, false);
                    } else {
                        wrapTextEntry(156, 212, getFontHeight(5) * 2, 5, false);
                    }
                }
                Game.pauseRequested = false;
                bindSoftKey(7);
            } else {
                if (groupCount <= 0 && !canApplyFirstMove(boardRows)) {
                    Game.setState(10);
                }
                setStage(13);
                bindSoftKey(2);
            }

            layoutDirty = true;
        }
    }

    static void startLevel2(int paramInt) {

        fullRedraw = true;
        Game.progressSaved = false;
        gameStarted = false;

        Game.playMode = paramInt;
        restoreProgress(paramInt);

        resetKeyStates();

        bindSoftKey(0);

        if (paramInt == 2) {
            setStage(21);
            if (Game.storyPending) Game.showStory(6);
            bindSoftKey(3);
        } else {
            setStage(13);
            bindSoftKey(2);
            if (menuMusicPlaying) {
                controlSound(0, 1);
                menuMusicPlaying = false;
                soundCommand(1, 0, 1);
            }
        }

        Game.inMenu = false;

        layoutDirty = true;

        setMenuState(1);
    }


    private static void paintMenu(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

        frameCount++;

        drawTrack(paramGraphics, 10, 20);
        paramGraphics.fillRect(28, 42, 184, 220);

        drawCaption(paramGraphics, "");

        int bangWidth = cellRow(149);
        drawBox(paramGraphics, 149, (screenWidth - bangWidth) / 2, 0, 20);

        paramGraphics.setClip(0, 0, screenWidth, screenHeight);

        int subTitleHeight = getFontHeight(4);
        int sb1 = centerX;
        int sTitleHeight = cellColumn(149);
        int d1 = sTitleHeight;
        if (menuType == 3) {
            paintOptions(paramGraphics);

        } else {
            d1++;
            if (menuType == 5) {
                drawText(paramGraphics, 24, sb1, d1, 4, 2);
                d1 += 2 * subTitleHeight;
            }

            if (menuType == 7) {
                wrapTextEntry(26, 138, 110, 4, false);
                drawWrappedText(paramGraphics, sb1 - 69, sTitleHeight + 2, 2);
                d1 += 4 * subTitleHeight;
            }

            if (menuType == 6) {
                wrapTextEntry(25, 138, 110, 4, false);
                drawWrappedText(paramGraphics, sb1 - 69, sTitleHeight + 2, 2);
                d1 += 4 * subTitleHeight;
            } else if (menuType == 2) {
                d1 += 2 * subTitleHeight;
            }

            for (int j1 = 0; j1 < menuItemCount; j1++) {
                if (j1 == menuSelection) {
                    // Animated arrows on both sides of the selected entry.
                    int k1 = cellRow(54);
                    int i7 = d1 + (subTitleHeight - k1) / 2;
                    int i11 = measureString(menuItems[j1], 4);
                    int i3 = sb1 - i11 / 2 - k1 - k1 / 2;
                    paramGraphics.setClip(i3, i7, k1, k1);
                    int i21;
                    int frameOffset;
                    if ((i21 = 2 + animTick / 3 % 5) < 5) {
                        frameOffset = i21 * k1;
                    } else {
                        frameOffset = (10 - i21 - 1) * k1;
                    }
                    drawBox(paramGraphics, "".charAt(2), i3, i7 - frameOffset, 20);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                    int rightX = i3 + (i11 + 2 * k1);
                    paramGraphics.setClip(rightX, i7, k1, k1);
                    drawBox(paramGraphics, "".charAt(2), rightX, i7 - frameOffset, 20);
                    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
                }

                drawAlignedString(paramGraphics, menuItems[j1], 0, menuItems[j1].length(), sb1, d1, 4, 2);

                d1 += subTitleHeight;
            }

            if (menuType == 1) {
                drawWrappedText(paramGraphics, centerX - (hintWidth >> 1), viewHeight / 3 * 2 - 45, 2);
            }
        }

        drawTrack(paramGraphics, 1, 9);
    }

    private static void paintOptions(Graphics g) {

        int bangHeight = getFontHeight(4);

        int sb1 = centerX;
        int d1 = cellColumn(149) + bangHeight / 2;

        for (int j1 = 0; j1 < menuItemCount; j1++) {
            if (j1 == menuSelection) {
                int k1 = cellRow(54);
                int i7 = d1 + (bangHeight - k1) / 2;
                int i11 = measureString(menuItems[j1], 4);
                int i3 = sb1 - i11 / 2 - k1 - k1 / 2;
                g.setClip(i3, i7, k1, k1);
                int i21;
                int frameOffset;
                if ((i21 = 2 + animTick / 3 % 5) < 5) {
                    frameOffset = i21 * k1;
                } else {
                    frameOffset = (10 - i21 - 1) * cellRow(54);
                }
                drawBox(g, "".charAt(2), i3, i7 - frameOffset, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                int rightX = i3 + (i11 + 2 * k1);
                g.setClip(rightX, i7, k1, k1);
                drawBox(g, "".charAt(2), rightX, i7 - frameOffset, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            drawAlignedString(g, menuItems[j1], 0, menuItems[j1].length(), sb1, d1, 4, 2);

            d1 += bangHeight;

            if (j1 == menuSelection) {
                // Current value of the selected option.
                String s1 = null;
                if (menuItems[j1] == contentText[56]) {
                    s1 = contentText[isSoundEnabled() ? 57 : 58];
                } else if (menuItems[j1] == contentText[59]) {
                    s1 = contentText["".charAt(Game.difficulty)];
                } else if (menuItems[j1] == contentText[63]) {
                    s1 = contentText[Game.vibration == 0 ? 64 : 65];
                } else if (menuItems[j1] == contentText[66]) {
                    s1 = contentText[!Game.backlight ? 68 : 67];
                }

                if (s1 != null) {
                    g.setColor(16777215);
                    drawAlignedString(g, s1, 0, s1.length(), sb1, d1, 2, 2);
                    int i14 = measureString(s1, 2);
                    int i15 = animTick / 2 % 3;

                    for (int i9 = 4; i9 >= 0; --i9) {
                        int i10 = sb1 - i14 / 2 - i15 - 9 + i9;
                        int i19 = d1 + (bangHeight - i9) / 2;
                        g.drawLine(i10, i19, i10, i19 + i9);
                        int i12 = sb1 + i14 / 2 + i15 + 9 - i9;
                        g.drawLine(i12, i19, i12, i19 + i9);
                    }

                    d1 += getFontHeight(2);
                }
            }
        }

    }

    private static void paintSplash(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawText(paramGraphics, 81, centerX, 2, 4, 2);
        drawWrappedText(paramGraphics, 2, 4 + getFontHeight(4), 1);
    }


    private static void paintAbout(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int bangHeight = getFontHeight(4);
        int titleY = 153 - 2 * bangHeight;

        int p = charIndex('v', 2);

        int b1 = measureString(contentText[82], 4);
        drawText(g, 82, (screenWidth - b1) / 2, titleY - 80, 4, 1);
        g.setColor(16776960);
        drawAlignedString(g, "", 0, "".length(), 1, 0, 2, 1);

        int o = 1;

        drawAlignedString(g, Game.version, 0, Game.version.length(), o + (p + 1), 0, 2, 1);
        int sTitleHeight = 6 + bangHeight + 123 - 2 * bangHeight + 30;
        sTitleHeight -= 80;
        drawWrappedText(g, 2, sTitleHeight, 2);
    }

    private static void paintBlank(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip(0, 65, screenWidth, screenHeight - 65 - softKeyBarHeight());
        drawWrappedText(g, 2, 65 - scrollY, 2);
    }

    private static void paintScores(Graphics paramGraphics) {
        int sTitleHeight = getFontHeight(5);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        int sTitlePadding = charIndex(' ', 5);
        drawBackground(paramGraphics);
        drawTrack(paramGraphics, 1, 9);
        drawBox(paramGraphics, 150, 0, 0, 20);
        drawBox(paramGraphics, 151, screenWidth, 0, 24);
        drawText(paramGraphics, 78, centerX, 16, 5, 2);

        int i1 = 34;
        if (screenState == 9) {
            // Rows slide in one after another.
            int d1 = viewWidth / 2;
            int l1 = 0;
            int b1 = measureChars(Game.highScoreNames, 0, 3, 5) + sTitlePadding;
            for (int i = Game.highScores.length - 1; i >= 0; i--) {
                int n1 = 0;
                int a1;
                if ((a1 = animTick - l1) > 0) {
                    if (a1 < slideFrames) {
                        n1 = d1 - d1 / slideFrames * a1;
                    }
                    i1 += sTitleHeight;
                    drawInt(paramGraphics, Game.highScores[i], centerX + 30 + n1, i1, 5);
                    drawChars(paramGraphics, Game.highScoreNames, i * 3, 3, centerX - 30 - b1 - n1, i1, 5);
                    l1 += 5;
                }
            }
            return;
        }
        if (screenState == 13) {
            int titleY = 34 + sTitleHeight;
            drawText(paramGraphics, 80, centerX, titleY, 5, 2);

            int rowY = titleY + (sTitleHeight + sTitleHeight);
            int j1 = measureChars(Game.highScoreNames, 0, 3, 5) + sTitlePadding;
            int k = centerX - j1 + measureChars(Game.highScoreNames, 0, nameCursor, 5);
            drawInt(paramGraphics, Game.highScores[0], centerX, rowY, 5);
            drawChars(paramGraphics, Game.highScoreNames, 0, 3, centerX - j1, rowY, 5);

            int c1 = cellRow(22) >> 1;
            paramGraphics.setClip(k, rowY - cellColumn(22), c1, cellColumn(22));
            drawBox(paramGraphics, 22, k - c1, rowY - cellColumn(22), 20);

            paramGraphics.setClip(k, rowY + sTitleHeight, c1, cellColumn(22));
            drawBox(paramGraphics, 22, k, rowY + sTitleHeight, 20);
        }
    }

    static boolean markUnlocked(int id) {
        if (!unlocked[id]) {
            Game.unlockedMask |= 1 << id;
            for (int i = 0; i < achievementValues.length; i++) {
                achievementTimers[i] = -1;
            }
            unlocked[id] = true;
            return true;
        }
        return false;
    }

}
