/*
 * Draws a puzzle game's screens on a MIDP GameCanvas and drives its menus. The screens are a timed
 * transition in which two panels close and reopen over the board, a label bar across the board's
 * middle, menu pages with a cursor, and intro, header and scrolling pause text. State is kept in
 * static fields shared with Game. Game.phase selects what paintPhase draws, and frameTimer paces
 * each phase until the code moves Game.phase on. setMenu fills menuLabels for a page,
 * handleSelection acts on the label under menuCursor, and resumeGame or loadSave leave the menus
 * for play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {

	static PuzzleCanvas instance;

	static int screenWidth;

	static int screenHeight;

	static int centerX;

	static int screenHeight2;

	static int fontScale = 1;

	static int lastKeys = 0x0;

	static boolean paused = false;

	static boolean needsRedraw = false;

	/**
	 * Text table indexed by label id. handleSelection compares menu entries against these exact
	 * String objects by reference, so menuLabels must hold the same instances, never equal copies.
	 */
	static String[] labels = new String[160];

	static int colorWhite = 0xffffff;

	static int lineCount2;

	static int firstLine;

	static int cursorStep;

	static int columnCount;

	static final int[] colOffsets = new int[] { 0x0, 0x20, 0x40 };

	static String[] glyphRanges;

	static int[] glyphHeights;

	static int drawCount;

	static int fontCount;

	final static int PAGE_SAVE = PAGE_PREV + 1;

	final static int PAGE_LOAD = PAGE_SAVE + 1;

	final static int PAGE_OPTIONS = PAGE_LOAD + 1;

	final static int PAGE_EXIT = PAGE_ABOUT + 1;

	final static int fifthSlot = fourthSlot + 1;

	final static int[] charWidths = new int[36];

	final static int[] buttonStates = new int[4];

	final static long[] bitFlags = new long[stateLength];

	final static long[] lockedPages = new long[stateLength];

	final static long[] flagBits2 = new long[13];

	static boolean animating = true;

	static int selectedCell = -1;

	static int moveCount = 0;

	static boolean loadPending = false;

	static int lineCount = 2;

	static int groupCount;

	static int clearedCount = 0;

	static int clearCounter = 0;

	static boolean checkPairs = true;

	static int highlightRows = -1;

	static int highlightCols = -1;

	/**
	 * Repaint bit set: setMenu sets bit 1, and clearDirty removes it when handleSelection closes a
	 * menu.
	 */
	static int dirtyMask;

	static boolean menuBuilt = false;

	/**
	 * Mirror of dirtyMask: clearDirty overwrites it with dirtyMask, and setMenu ORs bit 1 into
	 * both.
	 */
	static int dirtyMaskCopy;

	/**
	 * Page id last passed to setMenu; handleSelection and the paint methods branch on it.
	 */
	static int menuId;

	/**
	 * The first itemCount slots hold item labels and the next itemCount slots hold the matching
	 * descriptions, so 32 slots fit at most 16 items.
	 */
	static final String[] menuLabels = new String[32];

	static int itemCount = 0;

	static int menuCursor;

	static int animTick = 0;

	static boolean helpShown = false;

	static int savedStep = -1;

	/**
	 * Frame count within the current Game.phase: paintPhase adds one after each call (except in
	 * phase 0) and zeroes it at each phase change it makes.
	 */
	static int frameTimer = 0;

	static int savedFrame = 0;

	static int nextMenu = -1;

	static int animCounter;

	static String pendingText = null;

	/**
	 * Returned by wrapText in setMenu; the paint methods subtract half of it from centerX, so it
	 * is used as the wrapped text's width.
	 */
	static int resultCode;

	static boolean inPrompt = false;

	static boolean clearBackground = true;

	static int boardX = 0;

	static int boardY = 0;

	/**
	 * Half of boardSize, so boardY + panelHeight is the board's middle row, where the two panels
	 * meet.
	 */
	static int panelHeight = 78;

	static int boardSize = 156;

	static boolean animating2;

	static boolean barDirty;

	/**
	 * Draws the transition for the current Game.phase and advances the phase when frameTimer
	 * reaches that phase's length. Phase 1 closes the panels, phases 3 and 4 hold them shut, and
	 * phase 5 opens them. Phases 7, 8 and 10 only show a label bar.
	 */
	private static void paintPhase(Graphics g) {
		int panelY = boardY + panelHeight;
		// Half the height of font 3, used to place text above and below the middle row.
		int barHeight = getGlyphHeight(3) >> 1;
		boolean closed = false;
		int fillerY = boardY + panelHeight - barHeight;
		// Returns before the frameTimer increment at the end, so phase 0 does not count frames.
		if (Game.phase == 0) {
			return;
		}
		if (Game.phase == 1) {
			int sparkleRadius = 0;
			// The panels move 10 px per frame, the top one from y 20 and the bottom one from y
			// 177. At frameTimer 7 the offset is 70 and 107 > 90, so they are still moving. At
			// frameTimer 8 the test is 97 > 100, which fails, so the whole square is filled and
			// closed is set.
			int offset = frameTimer * 10;
			g.setColor(0xfe);
			if (177 - offset > 20 + offset) {
				g.fillRect(9, 20, 158, offset);
				g.fillRect(9, 177 - offset, 158, offset);
				// Clipping to the board keeps the moving sprites from drawing outside it.
				g.setClip(boardX, boardY, boardSize, boardSize);
				drawSpriteAt(g, 120, centerX, 177 - offset, 24);
				drawSpriteAt(g, 120, centerX, 177 - offset, 20);
				drawSpriteAt(g, 121, centerX, 20 + offset, 40);
				drawSpriteAt(g, 121, centerX, 20 + offset, 36);
			} else {
				g.fillRect(9, 20, 158, 158);
				drawSpriteAt(g, 120, centerX, panelY, 24);
				drawSpriteAt(g, 120, centerX, panelY, 20);
				drawSpriteAt(g, 121, centerX, panelY, 40);
				drawSpriteAt(g, 121, centerX, panelY, 36);
				closed = true;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (Game.skipIntro || inPrompt) {
				;
			} else {
				paintLabelBar(g, 11, fillerY);
			}
			// In normal play the phase switches to 3 once frameTimer reaches 10. With skipIntro or
			// inPrompt it waits for the panels to close, then goes to phase 4, or to phase 5 with
			// every bitFlags bit set.
			if (Game.skipIntro || frameTimer < 10 || inPrompt) {
				if ((Game.skipIntro || inPrompt) && closed) {
					if (!inPrompt) {
						Game.phase = 4;
					} else {
						Game.phase = 5;
						fillFlags(bitFlags, -1L, false);
					}
					frameTimer = 0;
				}
			} else {
				Game.phase = 3;
				frameTimer = 0;
			}
		} else if (Game.phase == 3) {
			g.setColor(0xfe);
			g.fillRect(9, 20, 158, 158);
			drawSpriteAt(g, 120, centerX, panelY, 24);
			drawSpriteAt(g, 120, centerX, panelY, 20);
			drawSpriteAt(g, 121, centerX, panelY, 40);
			drawSpriteAt(g, 121, centerX, panelY, 36);
			paintLabelBar(g, 17, fillerY - barHeight);
			g.setColor(0xffff00);
			// Centers clearCounter by shifting left half its measured width in font 3.
			drawNumber(g, clearCounter, centerX - (measureNumber(clearCounter, 3) >> 1), fillerY + barHeight, 3);
			// Leaves phase 3 only when clearedCount is -1 on exactly frame 45. Otherwise the
			// closed panels stay on screen.
			if (clearedCount == -1 && frameTimer == 45) {
				frameTimer = 0;
				Game.phase = 4;
			}
		} else if (Game.phase == 4) {
			g.setColor(0xfe);
			g.fillRect(9, 20, 158, 158);
			if (!inPrompt) {
				drawSpriteAt(g, 120, centerX, panelY, 24);
				drawSpriteAt(g, 120, centerX, panelY, 20);
				drawSpriteAt(g, 121, centerX, panelY, 40);
				drawSpriteAt(g, 121, centerX, panelY, 36);
				paintLabelBar(g, 18, fillerY);
			}
			// Phase 4 lasts 10 frames before the panels start opening.
			if (frameTimer == 10) {
				frameTimer = 0;
				Game.phase = 5;
			}
		} else if (Game.phase == 8) {
			paintLabelBar(g, 13, fillerY);
		} else if (Game.phase == 7) {
			// With lines left it shows labels 14 and 15, and after label 15 it draws lineCount -
			// 1, one space width to the right.
			if (lineCount > 0) {
				int y2 = 85 + (getGlyphHeight(3) * 2 / 2);
				paintLabelBar(g, -1, 0);
				int cx = centerX;
				drawStringIdAligned(g, 14, cx, 85, 3, 2);
				drawStringIdAligned(g, 15, cx, y2, 3, 2);
				int numberX = cx + (measureString(labels[15], 3) >> 1) + getCharWidth(' ', 3);
				drawNumber(g, lineCount - 1, numberX, y2, 3);
			} else {
				barDirty = true;
				paintLabelBar(g, 16, fillerY);
				if (!helpShown) {
					helpShown = true;
				}
			}
		} else if (Game.phase == 5) {
			int sparkleRadius = 0;
			// Opening mirrors closing: the top fill shrinks by offset and the bottom fill starts
			// offset below the middle row.
			int offset = frameTimer * 10;
			g.setColor(0xfe);
			g.setClip(boardX, boardY, boardSize, boardSize);
			g.fillRect(9, 20, 158, 76 - offset);
			g.fillRect(9, panelY + offset, 158, 76);
			drawSpriteAt(g, 120, centerX, panelY + offset, 24);
			drawSpriteAt(g, 120, centerX, panelY + offset, 20);
			drawSpriteAt(g, 121, centerX, panelY - offset, 40);
			drawSpriteAt(g, 121, centerX, panelY - offset, 36);
			g.setClip(0, 0, screenWidth, screenHeight);
			// After 28 frames, play resumes in state 4 on screen 1 and any prompt is cleared.
			if (frameTimer == 28) {
				frameTimer = 0;
				Game.setState(4);
				setScreen(1);
				if (inPrompt) {
					inPrompt = false;
				}
			}
		} else if (Game.phase == 10) {
			paintLabelBar(g, 12, fillerY);
		}
		++frameTimer;
	}

	/**
	 * Draws a horizontal bar centered on the board's middle row, wide enough for the label, and
	 * then draws the label at the caller's y. labelId -1 draws only the bar, with a fixed width of
	 * 80.
	 */
	private static void paintLabelBar(Graphics g, int labelId, int y) {
		int screenW = screenWidth;
		int labelWidth;
		if (labelId != -1) {
			labelWidth = measureSubstring(labels[labelId], 0, labels[labelId].length(), 3);
		} else {
			labelWidth = 80;
		}

		int barWidth = getImageWidth(44);
		int barHeight = getImageHeight(44);
		int barY = boardY + panelHeight;
		barY -= barHeight >> 1;
		int sprW = barWidth / 2;
		// The bar reaches screenW/20 beyond each side of the label, plus half an end cap. For
		// example, with centerX 88, screen width 176, labelWidth 60 and image 44 20 wide: barLeft
		// = 88-30-8-10 = 40, barRight = 126, tileLeft = 50 and tileWidth = 77.
		int barLeft = centerX - (labelWidth / 2) - ((screenW / 20)) - sprW;
		int barRight = centerX + (labelWidth / 2) + ((screenW / 20));
		int tileLeft = barLeft + sprW;
		int tileWidth = (barRight - tileLeft) + 1;
		g.setClip(tileLeft, barY, tileWidth, barHeight);
		// Repeats image 82 across the middle; the clip cuts the last tile at the bar's edge.
		for (int tileX = tileLeft; tileX < tileLeft + tileWidth; tileX += getImageWidth(82)) {
			drawSpriteAt(g, 82, tileX, barY, 20);
		}

		// The left cap shows only the left half of image 44.
		g.setClip(barLeft, barY, sprW, barHeight);
		drawSpriteAt(g, 44, barLeft, barY, 20);
		g.setClip(barRight, barY, sprW, barHeight);
		// The image is drawn sprW to the left, so the clip shows only its right half as the right
		// cap.
		drawSpriteAt(g, 44, barRight - sprW, barY, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (labelId != -1) {
			drawStringIdAligned(g, labelId, centerX, y, 3, 2);
		}
	}

	/**
	 * Builds menu page page: sets the item and description key strings, fills menuLabels, resets
	 * the cursor and marks bit 1 dirty. Sound setup runs only on the first call after menuBuilt
	 * was cleared.
	 */
	static void setMenu(int page) {
		Game.inMenu = true;
		nextMenu = -1;
		if (!menuBuilt) {
			setSoundCommand(1, 1);
		}

		if (!menuBuilt) {
			menuBuilt = true;
			controlSound(0, 0, 1);
		}

		System.currentTimeMillis();
		resetKeyMap();
		menuId = page;
		// each char of these key strings is an index into labels
		String itemKeys = null;
		if (menuId == 0) {
			itemKeys = "";
			pendingText = "EFGHIJK";
		} else if (menuId == 1) {
			itemKeys = "";
			pendingText = "";
			mapKey(1);
		} else if (menuId == 4) {
			itemKeys = "XYZ[";
			pendingText = "PQRS";
			mapKey(1);
		} else if (menuId == 3) {
			itemKeys = "";
			pendingText = "";
			mapKey(1);
		} else if (menuId != 5 && menuId != 6 && menuId != 7) {
			if (menuId == 2) {
				itemKeys = "";
				mapKey(1);
			}
		} else {
			itemKeys = "";
		}

		itemCount = itemKeys.length();
		// Item indices from which entries are skipped. Once i passes a skip index, shift stays
		// set, so later items read one key further on. For example, on page 3 with n keys,
		// itemCount becomes n-1 and items read keys 0, 2, 3 and so on.
		int[] skipFrom = { -1, -1 };
		if (menuId == 0) {
			// On page 0 the first item is dropped while Game.gameMode is below 1.
			if (Game.gameMode < 1) {
				skipFrom[0] = 0;
				--itemCount;
			}
		} else if (menuId == 3 && "".length() <= 1) {
			skipFrom[0] = 1;
			--itemCount;
		}

		int shift = 0;
		for (int i = 0; i < itemCount; ++i) {
			if (skipFrom[1] >= 0 && i + 1 >= skipFrom[1]) {
				shift = 2;
			} else if (skipFrom[0] >= 0 && i >= skipFrom[0]) {
				shift = 1;
			}

			menuLabels[i] = labels[itemKeys.charAt(i + shift)];
			// The description for item i goes to slot i + itemCount, where the paint code and
			// wrapText look for it.
			menuLabels[i + itemCount] = labels[pendingText.charAt(i + shift)];
		}

		getGlyphHeight(3);
		dirtyMaskCopy |= 1;
		menuCursor = 0;
		dirtyMask |= 1;
		// Pages 2, 5, 6 and 7 show their own header text instead of a wrapped item description.
		if (menuId != 5 && menuId != 7 && menuId != 6 && menuId != 2) {
			resultCode = wrapText(menuLabels[menuCursor + itemCount], 0,
					menuLabels[menuCursor + itemCount].length(), 110, 70, 5, true);
		}
	}

	/**
	 * Also copies the new mask into dirtyMaskCopy, so the two stay equal after a clear.
	 */
	private static void clearDirty(int flags) {
		dirtyMask &= ~flags;
		dirtyMaskCopy = dirtyMask;
	}

	private static void markDirty(int flags) {
		dirtyMask |= flags;
	}

	/**
	 * Acts on the item under menuCursor, matching it by reference against labels entries. When
	 * closeMenu ends true, dirty bit 1 is cleared.
	 */
	private static void handleSelection() {
		boolean closeMenu = true;
		// break selection skips the shared confirmation code at the end of this block. A plain
		// break (cases 5 and 7) leaves only the switch, so that code still runs.
		selection:
		{
			switch (menuId) {
			case 0:
				if (menuLabels[menuCursor] == labels[28]) {
					// Progress is saved before leaving to page 1, but only in a running game that
					// has not saved yet.
					if (Game.gameMode > 0 && !Game.progressSaved) {
						Game.saveProgress();
					}
					setMenu(1);
					closeMenu = false;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[33]) {
					setMenu(4);
					closeMenu = false;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[30]) {
					resetKeyMap();
					Game.prepareScreen();
					setScreen(9);
					mapKey(1);
					closeMenu = true;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[32]) {
					setMenu(3);
					closeMenu = false;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[29]) {
					resetKeyMap();
					setScreen(4);
					mapKey(1);
					closeMenu = true;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[34]) {
					setMenu(5);
					closeMenu = false;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[68]) {
					setMenu(7);
					closeMenu = false;
					break selection;
				}
				if (menuLabels[menuCursor] == labels[31]) {
					resumeGame();
					closeMenu = true;
					break selection;
				}
				closeMenu = false;
				break selection;
			case 1: {
				int mode;
				if (menuLabels[menuCursor] == labels[35]) {
					mode = 1;
					checkPairs = true;
				} else if (menuLabels[menuCursor] == labels[37]) {
					mode = 3;
					checkPairs = true;
				} else {
					mode = 4;
					checkPairs = true;
				}

				// Without a saved game for the mode, play starts at once, or the mode is parked in
				// pendingMode until loading finishes. With a saved game, page 2 asks what to do.
				if (!Game.hasSavedGame(mode)) {
					if (!Game.dataLoaded) {
						Game.pendingMode = mode;
						Game.startLoading(false);
					} else {
						Game.pendingMode = 0;
						loadSave(mode);
					}
					closeMenu = true;
					break selection;
				}

				Game.selectedMode = mode;
				setMenu(2);
				closeMenu = false;
				break selection;
			}
			case 2:
				// Label 39 starts fresh: it clears the saved step, slot, state, phase and frame so
				// that resumeGame rebuilds from state 4.
				if (menuLabels[menuCursor] == labels[39]) {
					Game.savedSlot = -1;
					Game.gameMode = Game.selectedMode;
					savedStep = 0;
					Game.savedState = 4;
					Game.savedPhase = 0;
					savedFrame = 0;
					Game.resetProgress();
					resumeGame();
					closeMenu = true;
					break selection;
				}

				setMenu(6);
				closeMenu = false;
				break selection;
			case 3:
				if (menuLabels[menuCursor] == labels[68]) {
					setMenu(7);
				}

				closeMenu = false;
				break selection;
			case 4:
				if (menuLabels[menuCursor] == labels[89]) {
					closeMenu = true;
					setScreen(8);
					break selection;
				}
				if (menuLabels[menuCursor] == labels[91]) {
					closeMenu = true;
					setScreen(10);
					break selection;
				}
				// Saves any running game and then requests a reload. newGameFlag is set when no
				// mode has been chosen or played.
				if (menuLabels[menuCursor] == labels[88]) {
					if (Game.gameMode > 0) {
						Game.saveProgress();
					}

					if (Game.selectedMode == 0 || Game.gameMode == 0) {
						Game.newGameFlag = true;
					}

					Game.reloadRequested = true;
					Game.startLoading(false);
					closeMenu = true;
					break selection;
				}
				setScreen(11);
				closeMenu = true;
				break selection;
			case 5:
				if (menuLabels[menuCursor] == labels[41]) {
					// The plain break then falls through to the confirmation code below.
					Game.midlet.destroyApp(true);
					break;
				}

				if (menuLabels[menuCursor] == labels[42]) {
					setMenu(0);
					closeMenu = false;
				}
				break;
			case 6:
				if (menuLabels[menuCursor] == labels[41]) {
					if (!Game.dataLoaded) {
						Game.pendingMode = Game.selectedMode;
						Game.startLoading(false);
					} else {
						loadSave(Game.selectedMode);
					}
					closeMenu = true;
					break selection;
				}

				if (menuLabels[menuCursor] == labels[42]) {
					setMenu(2);
					closeMenu = false;
				}
				break selection;
			case 7:
				break;
			default:
				break selection;
			}

			// confirmation answers of pages 5 and 7
			if (menuLabels[menuCursor] == labels[41]) {
				// The confirming answer re-arms every first-run flag, drops saved progress and
				// marks the data unloaded before returning to page 3.
				Game.firstRunIntro = true;
				Game.firstRunTips = true;
				Game.firstRunHints = true;
				Game.firstRunTutorial = true;
				Game.progressCount = 0;
				Game.savedSlot = -1;
				Game.pendingEvent = -1;
				Game.savedSlot = -1;
				Game.dataLoaded = false;
				setMenu(3);
				closeMenu = false;
			} else if (menuLabels[menuCursor] == labels[42]) {
				setMenu(3);
				closeMenu = false;
			}
		}

		if (closeMenu) {
			clearDirty(1);
		}
	}

	/**
	 * Leaves the menus and, only when a game is running (gameMode at least 1), restores the saved
	 * screen, state, phase and frame.
	 */
	private static void resumeGame() {
		Game.inMenu = false;
		barDirty = true;
		highlightCols = -1;
		highlightRows = -1;
		clearBubbleStates();
		menuBuilt = false;
		setSoundCommand(0, 1);
		controlSound(1, 0, 1);
		if (Game.gameMode >= 1) {
			setScreen(savedStep);
			Game.setState(Game.savedState);
			Game.phase = Game.savedPhase;
			frameTimer = savedFrame;
			// A saved state of 1 or lower is not resumable, so play restarts from state 4.
			if (Game.currentState <= 1) {
				Game.setState(4);
			}

			// State 12 is replaced by previousState, with restoreState, and any pending event is
			// dropped.
			if (Game.currentState == 12) {
				Game.pendingEvent = -1;
				Game.currentState = Game.previousState;
				Game.restoreState();
			}

			resetKeyMap();
			mapKey(0);
			// With no groups left and a failed placement check, the game moves to state 10.
			if (groupCount <= 0 && !checkPlacement(bitFlags)) {
				Game.setState(10);
			}

			mapKey(2);
			animating2 = true;
		}
	}

	/**
	 * Starts a round in the given mode and switches straight to screen 1. The menu sound is
	 * switched back only if a menu had started it.
	 */
	static void loadSave(int slotIndex) {
		barDirty = true;
		highlightCols = -1;
		highlightRows = -1;
		Game.progressSaved = false;
		loadPending = false;
		Game.gameMode = slotIndex;
		startRound(slotIndex);
		resetKeyMap();
		mapKey(0);
		mapKey(2);
		if (menuBuilt) {
			setSoundCommand(0, 1);
			menuBuilt = false;
			controlSound(1, 0, 1);
		}

		Game.inMenu = false;
		animating2 = true;
		setScreen(1);
	}

	/**
	 * Paints the current menu page: the background, the header image, the items with arrows around
	 * the selected one, and the selected item's description. Page 3 is painted by paintItems.
	 */
	private static void paintMenu(Graphics g) {
		boolean headerDone = true;
		if (clearBackground) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Uses the current color, which is black only when clearBackground has just set it.
		g.fillRect(24, 24, 128, 153);
		drawGlyphString(g, "");
		int headerW = getImageWidth(3);
		drawSpriteAt(g, 3, (screenWidth - headerW) / 2, 0, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		int rowH = getGlyphHeight(3);
		int cx = centerX;
		int menuTop;
		int yPos = menuTop = getImageHeight(3);
		if (menuId == 3) {
			paintItems(g);
		} else {
			yPos += 1;

			if (menuId == 5) {
				drawStringIdAligned(g, 23, cx, yPos, 3, 2);
				yPos += 2 * rowH;
				// Pages with their own header text clear headerDone, so no item description is
				// drawn under them.
				headerDone = false;
			}

			if (menuId == 7) {
				layoutText(25, 96, 76, 3, false);
				drawWrappedLines(g, cx - 48, menuTop + 2, 2);
				yPos += 4 * rowH;
				headerDone = false;
			}

			if (menuId == 6) {
				layoutText(24, 96, 76, 3, false);
				drawWrappedLines(g, cx - 48, menuTop + 2, 2);
				yPos += 4 * rowH;
				headerDone = false;
			} else if (menuId == 2) {
				yPos += 2 * rowH;
				headerDone = false;
			}

			for (int i = 0; i < itemCount; ++i) {
				if (i == menuCursor) {
					int arrowSize = getImageWidth(125);
					int arrowY = yPos + (rowH - arrowSize) / 2;
					int labelW = measureString(menuLabels[i], 3);
					// The arrows sit half an arrow width outside the label on each side. For
					// labelW 40, arrowSize 8 and cx 88, the left arrow is at 56 and the right at
					// 56+40+16 = 112.
					int arrowX = cx - labelW / 2 - arrowSize - arrowSize / 2;
					g.setClip(arrowX, arrowY, arrowSize, arrowSize);
					// Drawing the image four arrow sizes higher makes the clip window show a lower
					// part of the sprite.
					int frameOffset = 4 * getImageWidth(125);
					drawSpriteAt(g, (int) "".charAt(2), arrowX, arrowY - frameOffset, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
					arrowX += labelW + 2 * arrowSize;
					g.setClip(arrowX, arrowY, arrowSize, arrowSize);
					drawSpriteAt(g, (int) "".charAt(2), arrowX, arrowY - frameOffset, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}

				drawAlignedString(g, menuLabels[i], 0, menuLabels[i].length(), cx, yPos, 3, 2);
				yPos += rowH;
			}

			if (headerDone) {
				if (menuId != 1 && menuId != 4) {
					drawWrappedLines(g, centerX - (resultCode >> 1), 130, 2);
				} else {
					drawWrappedLines(g, centerX - (resultCode >> 1), 110, 2);
				}
			}
		}

		// A screen 220 high places the footer sprite 12 px above the bottom edge; otherwise it is
		// placed 7 px below it.
		if (screenHeight == 220) {
			drawSpriteAt(g, 123, 0, screenHeight - 12, 36);
		} else {
			drawSpriteAt(g, 123, 0, screenHeight + 7, 36);
		}
	}

	/**
	 * Paints the options page. Under the selected item it adds that item's current value in font
	 * 6, framed by arrow heads that wobble.
	 */
	private static void paintItems(Graphics g) {
		int rowH = getGlyphHeight(3);
		int cx = centerX;
		int yPos = getImageHeight(3) - 3;

		for (int i = 0; i < itemCount; ++i) {
			if (i == menuCursor) {
				int arrowSize = getImageWidth(125);
				int arrowY = yPos + (rowH - arrowSize) / 2;
				int labelW = measureString(menuLabels[i], 3);
				int arrowX = cx - labelW / 2 - arrowSize - arrowSize / 2;
				g.setClip(arrowX, arrowY, arrowSize, arrowSize);
				int frameOffset = 4 * arrowSize;
				drawSpriteAt(g, (int) "".charAt(2), arrowX, arrowY - frameOffset, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
				arrowX += labelW + 2 * arrowSize;
				g.setClip(arrowX, arrowY, arrowSize, arrowSize);
				drawSpriteAt(g, (int) "".charAt(2), arrowX, arrowY - frameOffset, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			drawAlignedString(g, menuLabels[i], 0, menuLabels[i].length(), cx, yPos, 3, 2);
			yPos += rowH;
			if (i == menuCursor) {
				String valueText = null;
				if (menuLabels[i] == labels[55]) {
					valueText = isSoundEnabled() ? labels[56] : labels[57];
				} else if (menuLabels[i] == labels[58]) {
					valueText = labels["".charAt(Game.speedIndex)];
				} else if (menuLabels[i] == labels[62]) {
					valueText = labels[Game.controlSetting == 0 ? 63 : 64];
				} else if (menuLabels[i] == labels[65]) {
					valueText = labels[!Game.altSetting ? 67 : 66];
				}

				if (valueText != null) {
					g.setColor(0xffffff);
					drawAlignedString(g, valueText, 0, valueText.length(), cx, yPos, 6, 2);
					int valueW = measureString(valueText, 6);
					// Cycles 0, 1, 2 and changes every second animTick, nudging both arrow heads
					// outward.
					int wobble = animTick / 2 % 3;

					// small arrow heads on both sides of the value
					for (int size = 4; size >= 0; --size) {
						// size runs from 4 down to 0, so the tallest line sits 5 px from the value
						// and each shorter line steps 1 px further out, forming heads that point
						// away from the value.
						int leftX = cx - valueW / 2 - wobble - 9 + size;
						int lineTop = yPos + (rowH - size) / 2 + 5;
						g.drawLine(leftX, lineTop, leftX, lineTop + size);
						int rightX = cx + valueW / 2 + wobble + 9 - size;
						g.drawLine(rightX, lineTop, rightX, lineTop + size);
					}

					// The value takes an extra row, which pushes the later items down.
					yPos += getGlyphHeight(6);
				}
			}
		}

		drawWrappedLines(g, centerX - (resultCode >> 1), 125, 2);
	}

	/**
	 * Clears the screen, shows title label 95 at the top and then the wrapped text starting one
	 * row below it.
	 */
	private static void paintIntro(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawStringIdAligned(g, 95, centerX, 2, 3, 2);
		drawWrappedLines(g, 2, 4 + getGlyphHeight(3), 1);
	}

	/**
	 * Clears the screen, shows label 96 and the version text at the top and the wrapped text from
	 * the third row down.
	 */
	private static void paintHeader(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawSpriteAt(g, 123, 0, screenHeight, 36);
		int rowH = getGlyphHeight(3);
		int vWidth = getCharWidth('v', 6);
		int titleW = measureString(labels[96], 3);
		drawStringIdAligned(g, 96, (screenWidth - titleW) / 2, rowH, 3, 1);
		g.setColor(0xffff00);
		drawAlignedString(g, "", 0, "".length(), 3, 0, 6, 1);
		drawAlignedString(g, Game.versionText, 0, Game.versionText.length(), 3 + (vWidth + 1), 0, 6, 1);
		drawWrappedLines(g, 2, rowH * 3, 2);
	}

	/**
	 * Clears the screen and shows the wrapped text scrolled up by animCounter pixels, clipped
	 * above the label area so it never covers the bottom sprite.
	 */
	private static void paintPause(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight - 0 - getLabelAreaHeight());
		drawWrappedLines(g, 2, 0 - animCounter, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawSpriteAt(g, 123, 0, screenHeight, 36);
	}
}
