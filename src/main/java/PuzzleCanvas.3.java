/*
 * Keeps a 6x6 puzzle board as bit masks: each slot is a long with one bit per cell at index
 * row*6+col, color slots come first and extra slots for per-cell flags follow. Row and column
 * shifts rotate one line's six bits in every slot, drag a locked neighbouring line along, and
 * rotate the matching per-cell animation phases in columnOffsets before rescanning groups.
 * solvePlacement fills cells with colors by randomized backtracking, using canPlaceAt to refuse
 * colors that complete a line or square, and checkPlacement to demand that a move exists, which
 * also records cursor and rotation coordinates. resetGame and startRound reset the shared static
 * state before a level, and tick advances score easing and per-cell timers once per frame.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {

	static PuzzleCanvas instance;
	static int screenHeight;
	static int centerX;
	static int cellSize;
	static int screenWidth2;

	static boolean hasOverlay = false;

	static int fontScale = 1;
	static int lastKeys = 0;
	static int backColor = 0xFFFFFF;
	static int lineCount2;
	static int dropTimer;
	static String[] glyphMetrics;
	static int[] imageIds;
	
	static int drawCount;
	/**
	 * Number of color slots, and so also the index of the first non-color slot in a state array.
	 */
	static final int colorCount = "".length();
	/**
	 * Last color index; canPlaceAt and solvePlacement treat this color as a limited block color.
	 */
	static final char blockLimit = (char) (colorCount - 1);
	static final int specialSlotNext = PuzzleCanvas.specialSlot + 1;
	static final int specialSlotLast = specialSlotNext + 1;
	static final int effectSlot = PuzzleCanvas.effectSlotBase + 1;
	static final int lockSlot = PuzzleCanvas.lockSlotBase + 1;
	static final int markSlot = PuzzleCanvas.markSlotBase + 1;
	/**
	 * Slot count of a state array: colors at 0..colorCount-1, per-cell flag slots after them.
	 */
	static final int stateLength = colorCount + PuzzleCanvas.extraSlotCount;
	static final short[] cellStates = new short[400];
	static final int[] charWidths = new int[36];
	static final int[] dropColors = new int[4];
	/**
	 * One bit per color; solvePlacement starts each cell with this as its set of untried colors.
	 */
	static final int fullMask = (1 << colorCount) - 1;
	static final long[] bitFlags = new long[stateLength];
	static final long[] lockedPages = new long[stateLength];
	static final long[] rowMasks = new long[stateLength];
	/**
	 * Per-cell animation phase; shifts and slideSlots move it with its cell so each piece keeps
	 * its phase, and tick advances it every fourth frame, wrapping at frameRange.
	 */
	static final int[] columnOffsets = new int[36];
	static final long[] flagBits2 = new long[13];
	static final int[] groupSlots = new int[13];
	static final boolean[] layerVisible = new boolean[13];
	static final int[] pieceSlots = new int[10];
	static final int[] bubbleX = new int[30];
	static final int[] bubbleY = new int[30];
	static final int[] bubbleW = new int[30];
	static final int[] bubbleH = new int[30];
	static final boolean[] bubbleDone = new boolean[30];
	static final int[] bubbleState = new int[30];
	/**
	 * Per-cell timer, -2 when idle; tick counts it up, starts dropFlash at 3 and returns to idle
	 * at 4.
	 */
	static final int[] gridCodeA = new int[36];
	static final int[] gridCodeB = new int[36];
	/**
	 * Per-cell flash timer, -2 when idle; tick counts it up and clears it with flashKind at 8.
	 */
	static final int[] dropFlash = new int[36];
	static final int[] flashKind = new int[36];
	/**
	 * Backtracking stack for solvePlacement: the colors a filled cell has not tried yet.
	 */
	static final int[] stackIndex = new int[36];
	static final int[] cellCounts = new int[36];
	static int maxCoinsCap = 0;
	static int selectedIndex = 0;
	/**
	 * Board index of the selected cell, or -1 for none; shifts move it with a locked line.
	 */
	static int selectedCell = -1;
	static boolean abortFlag = false;
	static int dragColumn = -1;
	static int extraCount = -1;
	static long randomSeed = 0;
	static int lineCount = 2;
	static boolean clearing = false;
	static long cellMask = 0;
	static int groupCount;
	static int hoverRow;
	static int hoverCol;
	static int dragRow = -1;
	static int dragCol = -1;
	static int dragOffsetX;
	static int dragOffsetY;
	static int scoreShown = 0;
	static int scoreTarget;
	static int clearedCount = 0;
	static int maxProgress;
	static int clearCounter = 0;
	static int cursorRow;
	static int cursorCol;
	static int rotRow;
	static int rotCol;
	static boolean checkPairs = true;
	static int frame;
	static int leftIndex = -1;
	static int moveCol = 3;
	static int tmpRow = -1;
	static int tmpCol = -1;
	static long frameMask = 0;
	static int highlightCols = -1;
	static boolean helpShown = false;
	static boolean inPrompt = false;
	static final String[] messages;
	static int messageIndex;
	static int menuItem;
	static int frameRange;
	private static Player player;

	// a row holds six cells, six bits of a slot mask
	private static long readCell(int index, int slotStart, long[] content) {
		return (content[slotStart] >> (index * 6)) & 0x3F;
	}

	/**
	 * Clears the row's six bits before ORing, so value must fit in six bits or it spills into the
	 * next row.
	 */
	private static void writeCell(int index, int slotStart, long value, long[] content) {
		int shift = index * 6;
		content[slotStart] &= ~(0x3FL << shift);
		content[slotStart] |= value << shift;
	}

	/**
	 * Circular rotation inside six bits; right on 33 (100001b) gives ((66 & 63) | 1) = 3, left
	 * gives (16 | 32) = 48, so value must be below 64.
	 */
	private static long rotateBits(long value, boolean right) {
		return right
			? ((value << 1) & 0x3F) | (value >> 5)
			: (value >> 1) | ((value << 5) & 0x3F);
	}

	static void shiftRow(int row, boolean right, long[] board, boolean clear) {
		// With a selection and a locked row, the selection follows one column: a right shift is
		// refused when its column is 4 or 5, a left shift when it is 0, and a refusal leaves the
		// board untouched.
		if (selectedCell != -1 && rightKick(row, board) != 0) {
			int offset = selectedCell % 6;
			if (right) {
				if (offset >= 4) {
					return;
				}
				++selectedCell;
			} else {
				if (offset <= 0) {
					return;
				}
				--selectedCell;
			}
		}
		// Every slot rotates, and a locked row also rotates its partner row by the same rule as
		// rightKick; the lock test reads after rotation, which keeps a nonzero mask nonzero, so
		// the result does not change.
		for (int i = 0; i < stateLength; i++) {
			writeCell(row, i, rotateBits(readCell(row, i, board), right), board);
			if ((readCell(row, lockSlot, board) & 0x3FL) != 0) {
				if (row != 0) {
					if (row == 5) {
						writeCell(row - 1, i, rotateBits(readCell(row - 1, i, board), right), board);
					} else if ((readCell(row - 1, lockSlot, board) & 0x3FL) != 0) {
						writeCell(row - 1, i, rotateBits(readCell(row - 1, i, board), right), board);
					} else {
						writeCell(row + 1, i, rotateBits(readCell(row + 1, i, board), right), board);
					}
				} else {
					writeCell(row + 1, i, rotateBits(readCell(row + 1, i, board), right), board);
				}
			}
		}
		// Phases rotate with the cells; a right shift of row 1 moves columnOffsets[11] to 6 and
		// shifts 6..10 up by one.
		if (right) {
			int start = row * 6;
			int end = start + 6 - 1;
			int temp = columnOffsets[end];
			for (int i = end; i > start; i--) {
				columnOffsets[i] = columnOffsets[i - 1];
			}
			columnOffsets[start] = temp;
		} else {
			int start = row * 6;
			int end = start + 6 - 1;
			int temp = columnOffsets[start];
			for (int i = start; i < end; i++) {
				columnOffsets[i] = columnOffsets[i + 1];
			}
			columnOffsets[end] = temp;
		}
		scanGroups(board, clear);
	}

	/**
	 * Builds a six-bit value whose bit i is set when the slot has any bit of bitAt(col, i), so the
	 * column can reuse rotateBits.
	 */
	private static long readRowMask(int col, int slotStart, long[] content) {
		long packedRow = 0;
		for (int i = 0; i < 6; i++) {
			long packed = content[slotStart] & bitAt(col, i);
			if (packed > 0) {
				packedRow += 1L << i;
			}
		}
		return packedRow;
	}

	/**
	 * Clears all six cells of the column first, then sets only those whose bit is set in
	 * packedRow.
	 */
	private static void writeRowMask(int col, int slotStart, long packedRow, long[] content) {
		for (int i = 0; i < 6; i++) {
			clearBits(bitAt(col, i), slotStart, content);
		}
		for (int i = 0; i < 6; i++) {
			if ((packedRow & (1 << i)) > 0) {
				setBits(bitAt(col, i), slotStart, content);
			}
		}
	}

	static void shiftColumn(int col, boolean dir, long[] content, boolean fromUser) {
		// The selection follows a locked column by a whole row: true (toward higher rows) is
		// refused at rows 4 and 5, false at row 0.
		if (selectedCell != -1 && leftKick(col, content) != 0) {
			int offset = selectedCell / 6;
			if (dir) {
				if (offset >= 4) {
					return;
				}
				selectedCell += 6;
			} else {
				if (offset <= 0) {
					return;
				}
				selectedCell -= 6;
			}
		}
		for (int i = 0; i < stateLength; i++) {
			writeRowMask(col, i, rotateBits(readRowMask(col, i, content), dir), content);
			if ((readRowMask(col, lockSlot, content) & 0x3FL) != 0) {
				if (col != 0) {
					if (col == 5) {
						writeRowMask(col - 1, i, rotateBits(readRowMask(col - 1, i, content), dir), content);
					} else if ((readRowMask(col - 1, lockSlot, content) & 0x3FL) != 0) {
						writeRowMask(col - 1, i, rotateBits(readRowMask(col - 1, i, content), dir), content);
					} else {
						writeRowMask(col + 1, i, rotateBits(readRowMask(col + 1, i, content), dir), content);
					}
				} else {
					writeRowMask(col + 1, i, rotateBits(readRowMask(col + 1, i, content), dir), content);
				}
			}
		}
		// Phases rotate down the column at col, col+6, ..., col+30; for col 2 with dir true,
		// columnOffsets[32] moves to 2.
		if (dir) {
			int end = 30 + col;
			int start = col;
			int temp = columnOffsets[end];
			int i = end;
			for (i = end; i > start; i -= 6) {
				columnOffsets[i] = columnOffsets[i - 6];
			}
			columnOffsets[i] = temp;
		} else {
			int start = col;
			int end = 30 + col;
			int temp = columnOffsets[start];
			int i = start;
			for (i = start; i < end; i += 6) {
				columnOffsets[i] = columnOffsets[i + 6];
			}
			columnOffsets[i] = temp;
		}
		// No group scan while clearing is set.
		if (!clearing) {
			scanGroups(content, fromUser);
		}
	}

	/**
	 * Names the row dragged along with a locked row: +1 below, -1 above, 0 when the row is
	 * unlocked or outside 0..5; row 0 takes +1, row 5 takes -1, others take the row above when it
	 * is locked too.
	 */
	static int rightKick(int row, long[] monsterEffect) {
		if (row < 0 || row >= 6) {
			return 0;
		}
		int offScreen = 0;
		if ((readCell(row, lockSlot, monsterEffect) & 0x3FL) != 0) {
			if (row == 0) {
				return 1;
			} else if (row == 5) {
				return -1;
			} else if ((readCell(row - 1, lockSlot, monsterEffect) & 0x3FL) != 0) {
				return -1;
			} else {
				return 1;
			}
		}
		return offScreen;
	}

	/**
	 * Same rule as rightKick, applied to columns through readRowMask.
	 */
	static int leftKick(int col, long[] monsterEffect) {
		if (col < 0 || col >= 6) {
			return 0;
		}
		int onScreen = 0;
		if ((readRowMask(col, lockSlot, monsterEffect) & 0x3FL) != 0) {
			if (col == 0) {
				return 1;
			} else if (col == 5) {
				return -1;
			} else if ((readRowMask(col - 1, lockSlot, monsterEffect) & 0x3FL) != 0) {
				return -1;
			} else {
				return 1;
			}
		}
		return onScreen;
	}

	static void resetGame() {
		cellStates[0] = (short) 0xFFFF;
		Game.prepareLevel();
		selectedCell = -1;
		clearBoard();
		// Fills all 36 cells (mask -1L), which skips the bomb and simulation steps and requires
		// checkPlacement to succeed on the last cell.
		solvePlacement(bitFlags, -1L, false);
		// The level increments after the fill, so the lookups below use the new level.
		++Game.level;
		clearedCount = 0;
		clearCounter = 0;
		// Table holds three entries per level; the level index is clamped by the table length.
		maxProgress = ""
			.charAt(Math.min(Game.level - 1, "".length()) * 3 + 2);
		markDirty(4);
		// Each cell gets a random phase when frameRange is positive, and every timer goes idle.
		for (int i = 0; i < 36; i++) {
			if (frameRange > 0) {
				columnOffsets[i] = randomInt(frameRange);
			}
			gridCodeA[i] = -2;
			dropFlash[i] = -2;
			gridCodeB[i] = flashKind[i] = -1;
		}
		for (int i = 0; i < layerVisible.length; i++) {
			layerVisible[i] = false;
		}
		for (int i = 0; i < pieceSlots.length; i++) {
			pieceSlots[i] = -1;
		}
		for (int i = 0; i < 30; i++) {
			bubbleState[i] = bubbleX[i] = bubbleY[i] = bubbleW[i] = bubbleH[i] = -1;
			bubbleDone[i] = false;
		}
		int stage;
		// Mode 3 reads the table five stages ahead; past stage 20 fixed values 10 and 55 apply.
		if (Game.mode == 3) {
			stage = Game.level + 5;
		} else {
			stage = Game.level;
		}
		if (stage <= 20) {
			selectedIndex = ""
				.charAt((stage - 1) * 3 + 1);
			maxCoinsCap = ""
				.charAt((stage - 1) * 3 + 0);
		} else {
			selectedIndex = 10;
			maxCoinsCap = 55;
		}
		// Runs after the level values above are set.
		Game.initLevel();
		moveCol = 3;
		leftIndex = -1;
		updateMoveMasks();
		tmpCol = -1;
		tmpRow = -1;
	}

	/**
	 * Clears score, moves and level before resetGame, which raises level to 1; menu code 3 then
	 * sets level 5 after that board was built.
	 */
	private static void startRound(int menuCode) {
		Game.score = 0;
		messageIndex = randomInt(messages.length);
		helpShown = false;
		Game.moveCount = 0;
		scoreShown = 0;
		Game.level = 0;
		lineCount = 2;
		if (Game.tutorial) {
			Game.tutorialStep = 0;
		}
		Game.playSound(4);
		resetGame();
		if (menuCode == 3) {
			Game.level = 5;
		}
		if (menuCode == 4) {
			menuItem = 0;
		}
		groupCount = 0;
	}

	/**
	 * Score easing and cell timers run each call; phases only move on every fourth call.
	 */
	static void tick() {
		updateBubbles();
		collapseChain(false);
		// scoreTarget moves toward zero by a fifth, at least 10, without passing zero: 100 becomes
		// 80, 30 becomes 20, -7 becomes 0.
		if (scoreTarget < 0) {
			scoreTarget += Math.min(-scoreTarget, Math.max(-scoreTarget / 5, 10));
		} else if (scoreTarget > 0) {
			scoreTarget -= Math.min(scoreTarget, Math.max(scoreTarget / 5, 10));
		}
		for (int i = 0; i < 36; i++) {
			// On frame 0 every phase advances and frameMask marks all 36 cells.
			if (frame == 0) {
				columnOffsets[i]++;
				frameMask |= 1L << i;
			}
			if (columnOffsets[i] >= frameRange) {
				columnOffsets[i] = 0;
			}
			if (dropFlash[i] != -2) {
				++dropFlash[i];
				if (dropFlash[i] == 8) {
					dropFlash[i] = -2;
					flashKind[i] = -1;
				}
			}
			if (gridCodeA[i] != -2) {
				++gridCodeA[i];
				if (gridCodeA[i] == 3) {
					dropFlash[i] = -1;
				}
				if (gridCodeA[i] == 4) {
					gridCodeA[i] = -2;
					gridCodeB[i] = -1;
				}
			}
		}
		frame = (frame + 1) % 4;
	}

	private static void clearBoard() {
		// Only the state slots and selection are cleared; timers and phases stay.
		for (int i = 0; i < stateLength; i++) {
			bitFlags[i] = 0;
		}
		groupCount = 0;
		selectedCell = -1;
	}

	/**
	 * Returns true once all 36 cells are processed and false when cell 0 runs out of colors;
	 * enabledMask -1L fills every cell, and protect lets the block color in, limited by
	 * canPlaceAt.
	 */
	static boolean solvePlacement(long[] state, long enabledMask, boolean protect) {
		if (inPrompt) {
			for (int i = 0; i < bubbleX.length; i++) {
				bubbleX[i] = bubbleY[i] = bubbleW[i] = bubbleH[i] = bubbleState[i] = -1;
				bubbleDone[i] = false;
			}
		}
		int retryCount = 0;
		// Saved so a failed simulation can restore them before retrying.
		int savedSelected = selectedCell;
		boolean savedAbort = abortFlag;
		long savedState = state[lockSlot];
		// highlightCols gains bit i when enabledMask overlaps cellMask shifted by i.
		for (int i = 0; i < 6; i++) {
			int colMask = 1 << i;
			long colBits = cellMask << i;
			if ((enabledMask & colBits) != 0) {
				highlightCols |= colMask;
			}
		}
		updateMoveMasks();
		// A failed simulation breaks to here and restarts from cell 0; after more than ten
		// failures enabledMask becomes -1L, which fills every cell and skips the simulation.
		while (true) {
			int availableMask = fullMask;
			boolean canRetry = true;
			int cellIndex = 0;
			int placedCount = 0;
			int targetCount;
			if (enabledMask != -1L) {
				targetCount = bitCountLong(enabledMask);
			} else {
				targetCount = 36;
			}
			// backtracking fill: each cell keeps the colors it has not tried yet on a stack
			while (true) {
				long bitMask = 1L << cellIndex;
				boolean shouldPlace = (enabledMask & bitMask) != 0;
				boolean success = false;
				if (shouldPlace) {
					while (availableMask != 0) {
						int colorIndex;
						if (!Game.tutorial) {
							// Picks a uniform random untried color: the loop stops at the
							// target-th set bit, so availableMask 1011b with target 2 gives color
							// 3.
							int target = randomInt(bitCount(availableMask));
							int seen = -1;
							// pick the target-th color still available
							for (colorIndex = 0; colorIndex < colorCount
								&& ((1 << colorIndex & availableMask) == 0 || ++seen != target); colorIndex++) {
							}
						} else {
							// The tutorial takes fixed colors, three per tutorial level, and skips
							// the checks.
							colorIndex = ""
								.charAt(Game.tutorialLevel * 3 + placedCount);
						}
						// The color leaves the untried set before the test, so backtracking never
						// retries it.
						availableMask &= ~(1 << colorIndex);
						setExclusiveBits(state, colorIndex, bitMask);
						boolean valid = true;
						// The last cell of a full fill also needs checkPlacement to find a move.
						valid &= Game.tutorial ||
							(canPlaceAt(state, cellIndex, colorIndex, enabledMask,
								protect) &&
								(placedCount != targetCount - 1
									|| enabledMask != -1L
									|| checkPlacement(state)));
						if (valid) {
							placedCount++;
							applyMaskToBoard(bitMask, effectSlot +
								randomInt(5));
							placeMask(bitMask, -1);
							success = true;
							// Pushes this cell's untried colors and starts the next cell with all
							// colors.
							stackIndex[cellIndex++] = availableMask;
							availableMask = fullMask;
							canRetry = true;
							break;
						}
					}
				} else if (canRetry) {
					stackIndex[cellIndex++] = availableMask;
					availableMask = fullMask;
					success = true;
					canRetry = true;
				}
				if (cellIndex >= 36) {
					groupCount = 0;
					// With these conditions, each row r scans left to right for the first fully
					// enabled 2x2 square and places one bomb there; abortFlag stops scanning
					// further rows.
					if (checkPairs && enabledMask != -1L &&
						selectedCell < 0 &&
						(Game.level > 1 || Game.mode == 4)) {
						int colorMask = (1 << blockLimit) - 1;
						for (int r = 0; r < 5; r++) {
							int c = 0;
							while (c < 5) {
								// bits 0, 1, 6 and 7: a 2x2 square of cells
								long pairMask = 195L << r * 6 + c;
								if ((enabledMask & pairMask) != pairMask ||
									clearing) {
									c++;
									continue;
								}
								int pairCell = r * 6 + c;
								if ('\0' < blockLimit) {
									int colorIndex;
									int colorBit;
									do {
										colorIndex = randomInt(blockLimit);
										colorBit = 1 << colorIndex;
									} while ((colorMask & colorBit) == 0);
									// Only the color just used is excluded from the next pick.
									colorMask = ~colorBit;
									setSelection(pairCell, colorIndex);
									Game.bombPlaced = true;
								}
								break;
							}
							if (abortFlag) {
								break;
							}
						}
					}
					// Block color only with protect and fewer than three block cells on the board,
					// otherwise a color below it.
					if (dragColumn >= 0) {
						for (int i = 0; i < extraCount; i++) {
							if (protect &&
								bitCountLong(state[blockLimit]) < 3) {
								dropColors[i] = randomInt(colorCount);
							} else {
								dropColors[i] = randomInt(colorCount - 1);
							}
						}
					}
					// Simulates on a copy: slideSlots runs from cell 35 down, drop colors go into
					// dragColumn from row extraCount-1 up to row 0 (extraCount 3, column 2 gives
					// bits 14, 8, 2), and a move must exist.
					if (enabledMask != -1L &&
						(Game.mode == 4 || Game.level <= 1)) {
						System.arraycopy(state, 0, rowMasks, 0,
							rowMasks.length);
						for (int i = 35; i >= 0; i--) {
							slideSlots(rowMasks, i);
						}
						if (!abortFlag && dragColumn >= 0) {
							for (int i = 0; i < extraCount; i++) {
								int bitIndex = dragColumn +
									(extraCount - i - 1) * 6;
								setExclusiveBits(rowMasks, dropColors[i],
									1L << bitIndex);
							}
						}
						// checkPlacement sees the first lock cell as the selection; the old
						// selection returns on success.
						int savedY = selectedCell;
						selectedCell = findNextSetBit(rowMasks[lockSlot], 0);
						if (!checkPlacement(rowMasks)) {
							if (retryCount++ > 10) {
								enabledMask = -1L;
							}
							selectedCell = savedSelected;
							abortFlag = savedAbort;
							state[lockSlot] = savedState;
							break;
						}
						selectedCell = savedY;
					}
					return true;
				}
				// Backs up one cell, restores its untried colors and uncounts it if it was placed.
				if (!success) {
					if (cellIndex > 0) {
						cellIndex--;
						availableMask = stackIndex[cellIndex];
						placedCount -= (enabledMask & 1L << cellIndex) != 0 ? 1 : 0;
						canRetry = false;
					} else {
						return false;
					}
				}
			}
		}
	}

	// false when the color would line up with already placed cells of the same color
	private static boolean canPlaceAt(long[] mask, int index, int colorIndex,
		long enabledMask, boolean protect) {
		// Only cells above and to the left are tested, and every cell of a pattern must be
		// enabled; the block color is refused without protect and, with protect, once more than
		// three cells hold it.
		int row = index / 6;
		int col = index % 6;
		if (!protect) {
			if (colorIndex == blockLimit) {
				return false;
			}
		} else if (colorIndex == blockLimit &&
			bitCountLong(mask[blockLimit]) > 3) {
			return false;
		}
		// Refuses a cell completing three of a 2x2 square: above with left, above-left with left.
		if (row != 0 && col != 0) {
			long aboveLeftMask = 2 + 64;
			aboveLeftMask <<= (index - 6 - 1);
			if ((enabledMask & aboveLeftMask) == aboveLeftMask &&
				(mask[colorIndex] & aboveLeftMask) == aboveLeftMask) {
				return false;
			}
			aboveLeftMask = 1 + 64;
			aboveLeftMask <<= (index - 6 - 1);
			if ((enabledMask & aboveLeftMask) == aboveLeftMask &&
				(mask[colorIndex] & aboveLeftMask) == aboveLeftMask) {
				return false;
			}
		}
		// More square triples: above with the cell after it, and above-left with above.
		if (row != 0) {
			long verticalMask = 2 + 1;
			verticalMask <<= index - 6;
			if ((enabledMask & verticalMask) == verticalMask &&
				(mask[colorIndex] & verticalMask) == verticalMask) {
				return false;
			}
			if (col != 0) {
				verticalMask = 2 + 1;
				verticalMask <<= index - 6 - 1;
				if ((enabledMask & verticalMask) == verticalMask &&
					(mask[colorIndex] & verticalMask) == verticalMask) {
					return false;
				}
			}
		}
		// Refuses a horizontal run of three with the two cells to the left.
		if (col > 1) {
			long horizontalMask = 2 + 1;
			horizontalMask <<= index - 2;
			if ((enabledMask & horizontalMask) == horizontalMask &&
				(mask[colorIndex] & horizontalMask) == horizontalMask) {
				return false;
			}
		}
		// Refuses a vertical run of three with the two cells above.
		if (row > 1) {
			long verticalMask = 1 + 64;
			verticalMask <<= index - 12;
			if ((enabledMask & verticalMask) == verticalMask &&
				(mask[colorIndex] & verticalMask) == verticalMask) {
				return false;
			}
		}
		return true;
	}

	static void slideSlots(long[] mask, int column) {
		// Negative counts act as zero; each pass swaps row r with row r+1, so the top cell sinks
		// count rows while the cells below rise one.
		int count = cellCounts[column] >= 0 ?
			cellCounts[column] : 0;
		if (count > 0) {
			for (int r = 0; r < count; r++) {
				int fromIndex = column + r * 6;
				long fromMask = 1L << fromIndex;
				long toMask = 1L << (fromIndex + 6);
				int fromColor = colorAt(fromMask, mask);
				int toColor = colorAt(toMask, mask);
				// Only swaps when both cells hold a color; colors, phase and every flag slot are
				// exchanged.
				if (fromColor >= 0 && fromColor < colorCount &&
					toColor >= 0 && toColor < colorCount) {
					mask[fromColor] &= ~fromMask;
					if (toColor >= 0) {
						mask[toColor] &= ~toMask;
						mask[toColor] |= fromMask;
					}
					mask[fromColor] |= toMask;
					if (fromIndex < 5 * 6) {
						int tmp = columnOffsets[fromIndex];
						columnOffsets[fromIndex] = columnOffsets[fromIndex + 6];
						columnOffsets[fromIndex + 6] = tmp;
					}
					for (int s = colorCount; s < stateLength; s++) {
						long tmp = 0;
						if ((mask[s] & fromMask) != 0) {
							tmp |= toMask;
						}
						if ((mask[s] & toMask) != 0) {
							tmp |= fromMask;
						}
						mask[s] &= ~(fromMask | toMask);
						mask[s] |= tmp;
					}
				}
			}
		}
	}

	static boolean checkPlacement(long[] state) {
		int score = 0;
		boolean valid = false;
		for (int i = 0; i < 6; i++) {
			// Every try starts from a fresh copy of the board in lockedPages; a negative score
			// means no move.
			System.arraycopy(state, 0, lockedPages, 0, lockedPages.length);
			score = findBestMoveByColumn(i, lockedPages, state);
			valid = score >= 0;
			if (valid) {
				rotRow = i;
				cursorRow = i;
				// Bit 0x100 means the offset counts from groupSlots[0]'s cell, else from
				// flagBits2[0]; 0x102 from cell 14 gives cursorCol 2 and rotCol 4.
				if ((score & 0x100) != 0) {
					int prevCol = findNextSetBit(
						state[groupSlots[0]],
						i * 6);
					score -= 0x100;
					int newCol = prevCol + score;
					cursorCol = prevCol % 6;
					rotCol = newCol % 6;
				} else {
					int prevCol = findNextSetBit(
						flagBits2[0],
						i * 6);
					cursorCol = prevCol % 6 + score;
					rotCol = prevCol % 6;
				}
				// Wraps the column; 7 becomes 1.
				if (cursorCol >= 6) {
					cursorCol = (cursorCol + 6) % 6;
				}
				groupCount = 0;
				return true;
			}
		}
		// Column moves are tried only when no row move exists; groupCount resets on every exit.
		if (valid != true) {
			for (int i = 0; i < 6; i++) {
				System.arraycopy(state, 0, lockedPages, 0, lockedPages.length);
				score = findBestMoveByRow(i, lockedPages, state);
				valid = score >= 0;
				if (valid) {
					int prevRow;
					if ((score & 0x100) != 0) {
						cursorRow = findNextSetBit(
							state[groupSlots[0]] &
								(cellMask << i),
							0) /
							6;
						prevRow = findNextSetBit(
							flagBits2[0] &
								(cellMask << i),
							0);
					} else {
						prevRow = findNextSetBit(
							flagBits2[0] &
								(cellMask << i),
							0);
						cursorRow = prevRow / 6 + score;
					}
					if (cursorRow >= 6) {
						cursorRow = cursorRow % 6;
					}
					rotRow = prevRow / 6;
					rotCol = i;
					cursorCol = i;
					groupCount = 0;
					return true;
				}
			}
		}
		groupCount = 0;
		return false;
	}

	/**
	 * true handles the row at leftIndex and left/right keys, false the column at moveCol and
	 * up/down keys; dragRow or dragCol names the partner line that moves along, or -1.
	 */
	static void scanRowsOrHandle(boolean doScan) {
		if (doScan) {
			int kick = rightKick(leftIndex, bitFlags);
			hoverRow = leftIndex;
			hoverCol = -1;
			dragRow = kick != 0 ? hoverRow + kick : -1;
			if ((Game.keys & 0x1000) != 0 ||
				isBlinkFrame(0x1000, 5)) {
				dragOffsetX = -5;
				Game.playSound(9);
				setScreen(0);
			} else if ((Game.keys & 0x2000) != 0 ||
				isBlinkFrame(0x2000, 5)) {
				dragOffsetX = 5;
				Game.playSound(9);
				setScreen(0);
			}
		} else {
			int kick = leftKick(moveCol, bitFlags);
			hoverRow = -1;
			hoverCol = moveCol;
			dragCol = kick != 0 ? hoverCol + kick : -1;
			if ((Game.keys & 0x4000) != 0 ||
				isBlinkFrame(0x4000, 5)) {
				dragOffsetY = -5;
				setScreen(0);
				Game.playSound(9);
			} else if ((Game.keys & 0x8000) != 0 ||
				isBlinkFrame(0x8000, 5)) {
				dragOffsetY = 5;
				setScreen(0);
				Game.playSound(9);
			}
		}
	}

}
