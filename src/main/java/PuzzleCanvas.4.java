/*
 * Keeps the state and rules of a 6x6 match puzzle. Each board layer is a long whose bit row*6+col
 * marks a cell. The row and column searches shift a line step by step on a layer array and read
 * matchCount and matches[] after each shiftRow or shiftColumn call; cursorCell is saved and
 * restored around those trial shifts. Matches feed spawnMatchBubbles, which scores them and places
 * floating number bubbles that updateBubbleLayout keeps apart. resetBoard prepares refillBoard,
 * which stepRefill then copies into board one row per call. addEffects, writeEffects and
 * updateEffects run a particle system packed into effectBuffer; arriving particles raise progress
 * toward progressTarget.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {

	static PuzzleCanvas instance;
	static int canvasLeft;
	static int canvasTop;
	static int canvasHeight;
	static int canvasWidth;
	static int canvasScale;
	static int level = 1;
	static int screen = 0;
	static boolean paused = false;
	static String imagePath = "/i";
	static Image[] images = new Image[138];
	static String[] texts = new String[160];
	static int textColor = 16777215;
	static int menuSelection;
	// Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
	static final int[] fontSizes = { 8, 0, 16 };
	static Font[] fonts;
	static int lineHeight;

	// Bitboard layer indices; each layer is a mask over the 6x6 grid
	static final int LAYER_STAR = PuzzleCanvas.LAYER_BASE;
	static final int LAYER_LOCK = PuzzleCanvas.LAYER_STAR + 1;
	static final int LAYER_AFTER_LOCK = PuzzleCanvas.LAYER_LOCK + 1;
	static final int LAYER_AFTER_MARKED = PuzzleCanvas.LAYER_MARKED + 1;
	static final int LAYER_BEFORE_TILES = PuzzleCanvas.LAYER_AFTER_MARKED + 1;
	static final int LAYER_TILE_FIRST = PuzzleCanvas.LAYER_BEFORE_TILES + 1;
	static final int LAYER_TILE_END = PuzzleCanvas.LAYER_TILE_LAST + 1;
	/**
	 * The five gem layers from here are consecutive, so randomInt(4) + LAYER_GEM_1 picks one of
	 * the first four.
	 */
	static final int LAYER_GEM_1 = PuzzleCanvas.LAYER_BEFORE_GEMS + 1;
	static final int LAYER_GEM_2 = PuzzleCanvas.LAYER_GEM_1 + 1;
	static final int LAYER_GEM_3 = PuzzleCanvas.LAYER_GEM_2 + 1;
	static final int LAYER_GEM_4 = PuzzleCanvas.LAYER_GEM_3 + 1;
	static final int LAYER_GEM_5 = PuzzleCanvas.LAYER_GEM_4 + 1;
	static final int LAYER_SKULL = PuzzleCanvas.LAYER_GEM_5 + 1;
	/**
	 * This gem layer follows LAYER_AFTER_SKULL rather than the other gems, so code that clears
	 * every gem type names it separately.
	 */
	static final int LAYER_GEM_6 = PuzzleCanvas.LAYER_AFTER_SKULL + 1;

	// Effect groups: a count n followed by eight blocks of n shorts each
	static final short[] effectBuffer = new short[400];
	/**
	 * Per-group inputs for writeEffects, indexed by group within one addEffects call: a cell index
	 * for kind 1, x * 1000 + y for kind 3.
	 */
	static final int[] effectSources = new int[36];
	static final int[] effectCounts = new int[36];
	static final int[] keyBuffer = new int[4];
	/**
	 * Live board: one 36-bit cell mask per layer; refillBoard has the same layout and is copied
	 * into board by stepRefill.
	 */
	static final long[] board = new long[PuzzleCanvas.LAYER_COUNT];
	static final long[] refillBoard = new long[PuzzleCanvas.LAYER_COUNT];
	/**
	 * Only the first matchCount entries are valid; matchPoints and matchHitsTarget run parallel to
	 * them by index.
	 */
	static final long[] matches = new long[13];
	static final int[] matchPoints = new int[13];
	static final boolean[] matchHitsTarget = new boolean[13];
	/**
	 * Thirty bubble slots in parallel arrays; bubbleState -1 marks a free slot, and otherwise its
	 * value is subtracted from bubbleY in overlap tests.
	 */
	static final int[] bubbleX = new int[30];
	static final int[] bubbleY = new int[30];
	static final int[] bubbleW = new int[30];
	static final int[] bubbleH = new int[30];
	static final int[] bubbleKind = new int[30];
	static final boolean[] bubbleDone = new boolean[30];
	static final int[] bubbleState = new int[30];
	static final int[] cellTypes = new int[36];
	static final int[] cellTypesShown = new int[36];
	static final int[] matchCenterX = new int[36];
	static final int[] matchCenterY = new int[36];
	static int lockChanceCap = 0;
	static int maxLocks = 0;
	static boolean locksEnabled = true;
	static int cursorCell = -1;
	static int effectGroupCount = 0;
	static boolean matchedSeven = false;
	static boolean matchedEight = false;
	static long score = 0L;
	static boolean tripleMatch = false;
	static boolean quadMatch = false;
	static boolean resetting = false;
	/**
	 * Shifted left by the column index and ANDed with matches[0] to keep only matched cells of
	 * that column.
	 */
	static long columnMask = 0L;
	static int matchCount;
	static int moveCount;
	static int targetIndex = -1;
	static int comboLevel = 1;
	/**
	 * Each of the two marks records canvasWidth when a lock is placed; once both are set
	 * tryAddLock places no more.
	 */
	static int firstLockMark = -1;
	static int secondLockMark = -1;
	/**
	 * Cells locked by the last successful tryAddLock; a lock is only added while this is zero.
	 */
	static long newLocks = 0L;
	static int refillTick;
	static int progress = 0;
	/**
	 * Must be nonzero wherever writeEffects builds progress-bar particles, since it divides by it.
	 */
	static int progressTarget;
	static boolean skipLockOnce = false;
	static int refillRow = 0;
	static int boardX = 0;
	static int boardY = 0;
	static int challengeScore;
	static int bonusLabelWidth;
	static int multiLabelWidth;
	static int labelHeight;
	static int digitWidth;
	static int digitHeight;
	/**
	 * Pairs of fixed-point direction components, consumed two per kind-3 particle in
	 * updateEffects.
	 */
	static final int[] burstVectors;
	private static Player player;

	/**
	 * Returns how many single shifts of the column first produce a match, or -1 if none or the
	 * column is locked. The layers are shifted in place. With a nonzero column offset the search
	 * is bounded by the cursor row: firstSteps forward, then secondSteps in reverse (flagged by
	 * +256). For example, cursorCell 14 (row 2) gives 2 and 2.
	 */
	static int findColumnMatch(int column, long[] layers, long[] backup) {
		if (columnLocked(layers, column)) {
			return -1;
		}
		if (columnOffset(column, layers) == 0) {
			// Six shifts of a six-cell column return it to its start, so no more are tried.
			for (int step = 1; step < 7; step++) {
				shiftColumn(column, false, layers, false);
				if (matchCount > 0) {
					return step;
				}
			}
			return -1;
		}
		int savedCursor = cursorCell;
		int firstSteps = cursorCell / 6;
		int secondSteps = 4 - cursorCell / 6;
		int result = -1;
		if (firstSteps != 0) {
			result = tryShiftColumn(column, layers, savedCursor, firstSteps, false);
		}
		if (result <= 0 && secondSteps != 0) {
			if (firstSteps != 0) {
				// The forward attempt left its shifts applied, so layers are restored from backup
				// before the reverse attempt starts from the same position.
				System.arraycopy(backup, 0, layers, 0, layers.length);
			}
			result = tryShiftColumn(column, layers, savedCursor, secondSteps, true);
		}
		cursorCell = savedCursor;
		return result;
	}

	/**
	 * Row counterpart of findColumnMatch; here the cursor column (cursorCell % 6) bounds the
	 * forward steps.
	 */
	static int findRowMatch(int row, long[] layers, long[] backup) {
		if (rowLocked(layers, row)) {
			return -1;
		}
		if (rowOffset(row, layers) == 0) {
			for (int step = 1; step < 7; step++) {
				shiftRow(row, false, layers, false);
				if (matchCount > 0) {
					return step;
				}
			}
			return -1;
		}
		int savedCursor = cursorCell;
		int firstSteps = cursorCell % 6;
		int secondSteps = 4 - cursorCell % 6;
		int result = -1;
		if (firstSteps != 0) {
			result = tryShiftRow(row, layers, savedCursor, firstSteps, false);
		}
		if (result <= 0 && secondSteps != 0) {
			if (firstSteps != 0) {
				System.arraycopy(backup, 0, layers, 0, layers.length);
			}
			result = tryShiftRow(row, layers, savedCursor, secondSteps, true);
		}
		cursorCell = savedCursor;
		return result;
	}

	/**
	 * Shifts the row up to steps times and returns the step count of the first match lying in this
	 * row. A reverse hit returns step + 256; for example, a hit on the second reverse shift gives
	 * 258.
	 */
	static int tryShiftRow(int row, long[] layers, int savedCursor, int steps, boolean reverse) {
		if (rowLocked(layers, row)) {
			return -1;
		}
		if (reverse) {
			cursorCell = savedCursor;
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, true, layers, false);
				if (matchCount > 0) {
					// The first matched cell at or after the row's first cell (row 2 starts at
					// cell 12) must lie in this row; a match elsewhere does not count.
					if (findNextSetBit(matches[0], row * 6) / 6 == row) {
						cursorCell = savedCursor;
						return step + 256;
					}
					// A match outside the row ends the reverse search and falls into the forward
					// loop, which continues from the already shifted layers.
					reverse = false;
				}
			}
		}
		if (!reverse) {
			for (int step = 1; step < steps + 1; step++) {
				shiftRow(row, false, layers, false);
				if (matchCount > 0 && findNextSetBit(matches[0], row * 6) / 6 == row) {
					cursorCell = savedCursor;
					return step;
				}
			}
		}
		cursorCell = savedCursor;
		return -1;
	}

	/**
	 * Column counterpart of tryShiftRow; the match must include a cell of this column.
	 */
	static int tryShiftColumn(int column, long[] layers, int savedCursor, int steps, boolean reverse) {
		if (columnLocked(layers, column)) {
			return -1;
		}
		if (reverse) {
			cursorCell = savedCursor;
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(column, true, layers, false);
				if (matchCount > 0) {
					if (findNextSetBit(matches[0] & columnMask << column, 0) % 6 == column) {
						cursorCell = savedCursor;
						return step + 256;
					}
					reverse = false;
				}
			}
		}
		if (!reverse) {
			for (int step = 1; step < steps + 1; step++) {
				shiftColumn(column, false, layers, false);
				if (matchCount > 0 && findNextSetBit(matches[0] & columnMask << column, 0) % 6 == column) {
					cursorCell = savedCursor;
					return step;
				}
			}
		}
		cursorCell = savedCursor;
		return -1;
	}

	/**
	 * Possibly places one lock on a random free cell and returns true if it did. The call right
	 * after resetBoard is consumed by skipLockOnce. Locks are skipped in practice mode, mode 4,
	 * phase 3, when locks are disabled or maxLocks is 0, or while newLocks from an earlier
	 * placement remains.
	 */
	static boolean tryAddLock(long[] layers) {
		if (skipLockOnce) {
			skipLockOnce = false;
			return false;
		}
		if (!Game.practiceMode && Game.mode != 4 && Game.phase != 3 && locksEnabled && maxLocks != 0
				&& newLocks == 0L) {
			int lockCount;
			if ((lockCount = countLocks(layers)) >= maxLocks) {
				return false;
			}
			// Game.lockChance is clamped to the cap and then lowered by 3 per existing lock, and
			// both changes persist. For example, a cap of 30 with two locks leaves 24, so
			// randomInt(100) must be at most 24.
			if (Game.lockChance > lockChanceCap) {
				Game.lockChance = lockChanceCap;
			}
			Game.lockChance -= 3 * lockCount;
			if (randomInt(100) <= Game.lockChance) {
				int cell;
				// Redraws until a cell without a skull or a lock turns up.
				for (cell = randomInt(36); inLayer(1L << cell, LAYER_SKULL, layers)
						|| inLayer(1L << cell, LAYER_LOCK, layers); cell = randomInt(36)) {
				}
				// The first lock records the first mark and the second records the second. With
				// both set, the method returns false, even though lockChance was already reduced.
				if (firstLockMark == -1) {
					firstLockMark = canvasWidth;
				} else {
					if (secondLockMark != -1) {
						return false;
					}
					secondLockMark = canvasWidth;
				}
				addToLayer(1L << cell, LAYER_LOCK, layers);
				newLocks |= 1L << cell;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The 36 cell bits are split into the low 32 and the bits from 32 up, so countIntBits can
	 * count each int half.
	 */
	private static int countLocks(long[] layers) {
		return countIntBits((int) layers[LAYER_LOCK]) + countIntBits((int) (layers[LAYER_LOCK] >> 32));
	}

	/**
	 * Removes the cells from every tile layer in [LAYER_TILE_FIRST, LAYER_TILE_END) before adding
	 * them to the given layer, so they end up in that one tile layer alone.
	 */
	private static void setTile(long cells, int tile) {
		for (int layer = LAYER_TILE_FIRST; layer < LAYER_TILE_END; layer++) {
			removeFromLayer(cells, layer, board);
		}
		addToLayer(cells, tile, board);
	}

	// A gem of -1 picks one of the first four gem types at random
	static void setGemType(long cells, int gem) {
		// A mask with every bit set leaves board unchanged.
		if (cells == -1L) {
			return;
		}
		if (gem == -1) {
			gem = randomInt(4) + LAYER_GEM_1;
		}
		// Clearing all six gem layers first leaves each cell holding only the new gem.
		removeFromLayer(cells, LAYER_GEM_6, board);
		removeFromLayer(cells, LAYER_GEM_1, board);
		removeFromLayer(cells, LAYER_GEM_2, board);
		removeFromLayer(cells, LAYER_GEM_3, board);
		removeFromLayer(cells, LAYER_GEM_4, board);
		removeFromLayer(cells, LAYER_GEM_5, board);
		addToLayer(cells, gem, board);
	}

	/**
	 * Same gem replacement on any layer array with direct bit operations; gem must be a layer
	 * index, since it has no random case.
	 */
	static void setGemTypeIn(long cells, int gem, long[] layers) {
		layers[LAYER_GEM_6] &= ~cells;
		layers[LAYER_GEM_1] &= ~cells;
		layers[LAYER_GEM_2] &= ~cells;
		layers[LAYER_GEM_3] &= ~cells;
		layers[LAYER_GEM_4] &= ~cells;
		layers[LAYER_GEM_5] &= ~cells;
		layers[gem] |= cells;
	}

	/**
	 * A column counts as locked if it holds a lock, or if its offset is nonzero and the column at
	 * column + offset holds one. For example, column 1 with offset 2 also checks column 3.
	 */
	static boolean columnLocked(long[] layers, int column) {
		int offset = columnOffset(column, layers);
		int lockedHere;
		int lockedAtOffset = (lockedHere = columnBits(column, LAYER_LOCK, layers) > 0L ? 1 : 0) == 0 && offset != 0
				&& columnBits(column + offset, LAYER_LOCK, layers) > 0L ? 1 : 0;
		if (lockedHere == 0 && lockedAtOffset == 0) {
			return false;
		}
		return true;
	}

	static boolean rowLocked(long[] layers, int row) {
		int offset = rowOffset(row, layers);
		int lockedHere;
		// 63L << row * 6 selects the row's six bits; row 2 covers bits 12 to 17.
		int lockedAtOffset = (lockedHere = (layers[LAYER_LOCK] & 63L << row * 6) > 0L ? 1 : 0) == 0 && offset != 0
				&& (layers[LAYER_LOCK] & 63L << (row + offset) * 6) > 0L ? 1 : 0;
		if (lockedHere == 0 && lockedAtOffset == 0) {
			return false;
		}
		return true;
	}

	// Moves bubble i around until it overlaps no other bubble and stays on the board
	private static boolean updateBubbleLayout(int i) {
		int c = 0;

		int xx = bubbleX[i];
		int yy = bubbleY[i];
		int ww = bubbleW[i];
		int hh = bubbleH[i];
		boolean retry = true;
		// 156 is six cells of 26 pixels.
		int right = boardX + 156;
		int bottom = boardY + 156;
		for (int k = 0; retry && k < 110; k++) {
			retry = false;
			for (int j = 0; j < bubbleX.length; j++) {
				if (bubbleState[j] != -1) {
					if (j != i) {
						int xx2 = bubbleX[j];
						int yy2 = bubbleY[j] - bubbleState[j];
						if ((((xx2 >= xx && xx2 <= (xx + ww)) || (xx >= xx2 && xx <= (xx2 + bubbleW[j]))) && (((yy2 >= yy && yy2 <= (yy + hh)) || (yy >= yy2 && yy <= (yy2 + bubbleH[j])))))
								|| (xx < boardX
										|| yy < boardY
										|| (xx + ww) > right || (yy + hh) > bottom)) {
							retry = true;
							c++;
							xx = bubbleX[i];
							yy = bubbleY[i];
							ww = bubbleW[i];
							hh = bubbleH[i];
							// Each candidate is measured from the original position, not from the
							// previous candidate.
							if (c == 1)
								yy = yy - hh - 6 - bubbleH[j];
							else if (c == 2)
								yy = yy + hh + 6 + bubbleH[j];
							else if (c == 3)
								xx = xx - ww - 6 - bubbleW[j];
							else if (c == 4)
								xx = xx + ww + 6 + bubbleW[j];
							else {
								bubbleState[i] = -1;
								return false;
							}
							break;
						}
					}
				}
			}
		}
		// The accepted position is written back so later layouts test against it.
		bubbleX[i] = xx;
		bubbleY[i] = yy;
		bubbleW[i] = ww;
		bubbleH[i] = hh;
		return true;
	}

	/**
	 * Fills the first free slot and marks it live with state 0; when all 30 are taken the bubble
	 * is dropped.
	 */
	private static void addBubble(int xx, int yy, int ww, int hh, int kind) {
		for (int i = 0; i < bubbleX.length; i++) {
			if (bubbleState[i] == -1) {
				bubbleX[i] = xx;
				bubbleY[i] = yy;
				bubbleW[i] = ww;
				bubbleH[i] = hh;
				bubbleKind[i] = kind;
				bubbleDone[i] = false;
				bubbleState[i] = 0;
				return;
			}
		}
	}

	static void spawnMatchBubbles() {
		// On reset only positions and done flags are cleared; slot states are left as they are.
		if (resetting) {
			for (int i = 0; i < bubbleX.length; i++) {
				bubbleX[i] = -1;
				bubbleDone[i] = false;
			}
			return;
		}
		if (matchCount > 0) {
			if (matchCount == 3) {
				tripleMatch = true;
			} else if (matchCount == 4) {
				quadMatch = true;
			}
			for (int n = 0; n < matchCount; n++) {
				// Points are the match's cell count, plus 1 for a bonus match, minus 3 if it
				// touches a skull; a five-cell skull match scores 2.
				int points = bitCount(matches[n]);
				int firstCell = findNextSetBit(matches[n], 0);
				int lastCell = lastSetBit(matches[n]);
				if (Game.bonusMatches[n]) {
					points++;
					Game.bonusMatches[n] = false;
				}
				if ((board[LAYER_SKULL] & matches[n]) != 0L) {
					Game.skullMatches++;
					points -= 3;
					Game.skullsCleared++;
					Game.lockChance = 0;
				}
				if ((board[LAYER_STAR] & matches[n]) != 0L) {
					Game.starsCollected += bitCount(board[LAYER_STAR] & matches[n]);
				}
				score += (long) points;
				if (Game.mode == 4) {
					challengeScore += points;
				}
				if (points == 7) {
					matchedSeven = true;
				} else if (points == 8) {
					matchedEight = true;
				}
				boolean hitTarget;
				if (targetIndex != -1 && matchHitsTarget[n]) {
					hitTarget = true;
				} else {
					hitTarget = false;
				}
				// Adding 13 (half a cell) gives cell centres. Cells 12 to 14 give startX = boardX
				// + 13 and endX = boardX + 65, so the centre is boardX + 39. The abs handles
				// firstCell always being the lower index.
				int startX = boardX + 13 + firstCell % 6 * 26;
				int startY = boardY + 13 + firstCell / 6 * 26;
				int endX = boardX + 13 + lastCell % 6 * 26;
				int endY = boardY + 13 + lastCell / 6 * 26;
				int dx = startX - endX;
				int dy = startY - endY;
				int centerX = startX + Math.abs(dx / 2);
				int centerY = startY + Math.abs(dy / 2);
				// Bubble width follows the shown number: under 100 uses two digits, 100 to 999
				// three, 1000 and up four.
				int digits = 2;
				if (matchPoints[n] >= 1000) {
					digits = 4;
				} else if (matchPoints[n] >= 100) {
					digits = 3;
				}
				addBubble(centerX - digitWidth * digits / 2, centerY, digitWidth * digits, digitHeight, matchPoints[n]);
				// A match on the target adds a 250 bubble plus the -1000 label bubble and zeroes
				// lockChance.
				if (hitTarget) {
					Game.lockChance = 0;
					int bubbleLeft = centerX;
					int bubbleTop = centerY;
					int width = digitWidth * 3;
					addBubble(bubbleLeft - width / 2, bubbleTop, width, digitHeight, 250);
					addBubble(bubbleLeft - bonusLabelWidth / 2, bubbleTop, bonusLabelWidth, labelHeight, -1000);
				}
				// The combo bubble carries -comboLevel, and lockChance is divided by 2^(comboLevel
				// - 1); combo 3 divides it by 4.
				if (comboLevel > 1) {
					int width = digitWidth * 2;
					addBubble(centerX - width / 2, centerY, width, digitHeight, comboLevel * -1);
					Game.lockChance /= 1 << comboLevel - 1;
				}
			}
			// Several matches on the first combo level get a 250 bubble and the -2000 label,
			// placed halfway between the first and last match. These centres omit the +13 and use
			// signed halves.
			if (matchCount > 1 && comboLevel == 1) {
				for (int n = 0; n < matchCount; n++) {
					int firstCell = findNextSetBit(matches[n], 0);
					int lastCell = lastSetBit(matches[n]);
					int startX = boardX + firstCell % 6 * 26;
					int startY = boardY + firstCell / 6 * 26;
					int endX = boardX + lastCell % 6 * 26;
					int endY = boardY + lastCell / 6 * 26;
					int dx = startX - endX;
					int dy = startY - endY;
					int centerX = startX + dx / 2;
					int centerY = startY + dy / 2;
					matchCenterX[n] = centerX;
					matchCenterY[n] = centerY;
				}
				int centerX = matchCenterX[0] + (matchCenterX[matchCount - 1] - matchCenterX[0]) / 2;
				int centerY = matchCenterY[0] + (matchCenterY[matchCount - 1] - matchCenterY[0]) / 2;
				addBubble(centerX - digitWidth * 3 / 2, centerY, digitWidth * 3, digitHeight, 250);
				addBubble(centerX - multiLabelWidth / 2, centerY, multiLabelWidth, labelHeight, -2000);
			}
		}
	}

	static void clearBubbles() {
		for (int i = 0; i < bubbleX.length; i++) {
			bubbleState[i] = -1;
		}
	}

	/**
	 * Clears skulls, locks and stars on board directly and fills refillBoard for stepRefill. It
	 * resets the move and refill counters and sets skipLockOnce so the next tryAddLock places no
	 * lock.
	 */
	static void resetBoard() {
		skipLockOnce = true;
		resetting = true;
		for (int i = 0; i < refillBoard.length; i++) {
			refillBoard[i] = 0L;
		}
		fillBoard(refillBoard, -1L, false);
		Game.setState(1, true);
		moveCount = 0;
		refillRow = 0;
		board[LAYER_SKULL] = 0L;
		cursorCell = -1;
		board[LAYER_LOCK] = 0L;
		board[LAYER_STAR] = 0L;
		Game.refillStage = 0;
	}

	static void stepRefill() {
		// Acts only when Game.refillStage is 8 and refillTick is a multiple of 6, copying one row
		// per such call until all six rows are done.
		if (Game.refillStage == 8 && refillRow < 6 && refillTick % 6 == 0) {
			for (int cell = 6 * refillRow; cell < 6 * (refillRow + 1); cell++) {
				int row = cell / 6;
				int col = cell % 6;
				// refillTick % 6 is 0 here, so the gem is read from the same cell of refillBoard.
				int targetRow = row + refillTick % 6;
				int gem = gemTypeAt(1L << targetRow * 6 + col, refillBoard);
				// odd columns scroll up, even columns scroll down
				if (col % 2 == 1) {
					if (--targetRow < 0) {
						targetRow = 5;
					}
				} else if (++targetRow > 5) {
					targetRow = 0;
				}
				int target = targetRow * 6 + col;
				setGem(board, gem, 1L << target);
				cellTypesShown[target] = gem;
				cellTypes[target] = gem;
			}
			refillRow++;
		}
	}

	/**
	 * Skips over live groups, each of which is a header plus 8 shorts per particle, to find where
	 * new groups go. It then writes all count groups if they fit, or as many leading groups as
	 * fit, or none.
	 */
	static void addEffects(int count, int kind) {
		boolean found = false;
		int offset = 0;
		int particles = 0;
		int group = 1;
		short groupSize = effectBuffer[0];
		int fitting = 0;
		for (int n = 0; n < count; n++) {
			particles += effectCounts[n];
		}
		// Steps from header to header while the next header is positive and the group number is
		// within effectGroupCount. With one live group of 5 at offset 0, the next header is at 41,
		// and that becomes the append offset.
		while (!found && groupSize > 0 && offset + groupSize * 8 < effectBuffer.length) {
			int next = offset + (groupSize * 8 + 1);
			if ((groupSize = effectBuffer[next]) > 0 && group <= effectGroupCount) {
				offset = next;
				found = false;
			} else {
				if (group <= effectGroupCount) {
					offset = next;
				}
				found = true;
			}
			group++;
		}
		if (offset == -1) {
			offset = 0;
		}
		// Room is 8 shorts per particle plus one header per group; two groups of 10 need 162.
		if (effectBuffer.length - offset > particles * 8 + count) {
			effectGroupCount += count;
			writeEffects(offset, count, kind);
			return;
		}
		int used = 0;
		// Uses the same per-group length as the write loop in writeEffects.
		for (int n = 0; n < count && (used += effectCounts[n] * 8 + n + 1) < effectBuffer.length - offset; n++) {
			fitting++;
		}
		if (fitting > 0) {
			effectGroupCount += fitting;
			writeEffects(offset, fitting, kind);
			return;
		}
	}

	/**
	 * Writes count groups from start. Blocks per particle: 1 timer, 2 x, 3 y, 4 kind 3 sets it to
	 * 3, 5 speed, 6 dataX, 7 dataY, 8 kind.
	 */
	private static void writeEffects(int start, int count, int kind) {
		int pos = start;
		for (int n = 0; n < count; n++) {
			int x;
			int y;
			if (kind == 1) {
				int row = effectSources[n] / 6;
				int col = effectSources[n] % 6;
				x = boardX + col * 26;
				y = boardY + row * 26;
				if (effectSources[n] != cursorCell) {
					x += 7;
					y += 13;
				} else {
					x += 21;
					y += 39;
				}
			} else if (kind == 3) {
				// source packed as x * 1000 + y
				y = effectSources[n] % 1000;
				// For example, 45123 unpacks to x 45 and y 123.
				x = (effectSources[n] - y) / 1000;
			} else {
				// Places the particle along a bar from x 31 to 155 by percentage; progress 5 of 20
				// gives 62. y falls in 188 to 193.
				x = 31 + 124 * (progress * 100 / progressTarget) / 100;
				y = 194 + randomInt(6) - 6;
			}
			effectBuffer[pos] = (short) effectCounts[n];
			int k;
			for (k = pos + 1; k < pos + effectCounts[n] * 8 + n + 1; k++) {
				if (k < pos + effectCounts[n] * 1 + 1) {
					if (kind == 1) {
						effectBuffer[k] = (short) randomInt(8);
					} else if (kind == 3) {
						effectBuffer[k] = 0;
					} else {
						effectBuffer[k] = 0;
					}
				} else if (k < pos + effectCounts[n] * 2 + 1) {
					effectBuffer[k] = (short) x;
				} else if (k < pos + effectCounts[n] * 3 + 1) {
					effectBuffer[k] = (short) y;
				} else if (k < pos + effectCounts[n] * 4 + 1) {
					if (kind == 3) {
						effectBuffer[k] = 3;
					}
				} else if (k < pos + effectCounts[n] * 5 + 1) {
					if (kind == 1) {
						effectBuffer[k] = 1;
					} else {
						effectBuffer[k] = 0;
					}
				} else if (k < pos + effectCounts[n] * 6 + 1) {
					if (kind == 3) {
						effectBuffer[k] = (short) x;
					} else if (kind == 1) {
						effectBuffer[k] = (short) (10 + randomInt(10));
					}
				} else if (k < pos + effectCounts[n] * 7 + 1) {
					if (kind == 3) {
						effectBuffer[k] = (short) y;
					} else if (kind == 1) {
						// Gives -4 or -6, an initial upward velocity.
						effectBuffer[k] = (short) -(2 * (2 + randomInt(2)));
					}
				} else if (k < pos + effectCounts[n] * 8 + 1) {
					effectBuffer[k] = (short) kind;
				}
			}
			// k ended 8 * count + n + 1 past pos, so subtracting n puts pos right after this
			// group's header and 8 * count shorts.
			pos = k - n;
		}
	}

	/**
	 * Walks the live groups. k indexes a particle's timer slot, and block b of that particle is at
	 * k + (b - 1) * size. Particles whose timer is -1 are skipped.
	 */
	private static void updateEffects() {
		if (effectBuffer[0] > 0) {
			int groupStart = 0;
			int group = 1;
			short size = effectBuffer[0];
			int vector = 0;
			for (int k = 1; k <= groupStart + size + 1; k++) {
				if (k == groupStart + size + 1) {
					group++;
					// The next header lies at groupStart + 1 + 8 * size; the walk stops at a
					// non-positive header or past effectGroupCount.
					if ((groupStart = k + size * 8 - size) + 1 >= effectBuffer.length && group > effectGroupCount) {
						return;
					}
					if ((size = effectBuffer[groupStart]) <= 0 || group > effectGroupCount) {
						return;
					}
					// The loop's k++ then moves to the first timer of the new group.
					k = groupStart;
				} else if (effectBuffer[k] != -1) {
					short x = effectBuffer[k + 2 * size - size];
					short y = effectBuffer[k + 3 * size - size];
					short dataX = effectBuffer[k + 6 * size - size];
					short dataY = effectBuffer[k + 7 * size - size];
					short speed = effectBuffer[k + 5 * size - size];
					short kind = effectBuffer[k + 8 * size - size];
					short timer = effectBuffer[k + 1 * size - size];
					if (kind == 1) {
						// With a zero timer the particle flies; a positive timer instead drifts it
						// down 2 pixels per frame while the timer counts down.
						if (timer == 0) {
							int stepX;
							// When falling, stepX is about (x - 15) * steps / (y - 190), which
							// steers x toward 15 as y approaches 190.
							if (dataY > 0) {
								int steps;
								if ((steps = Math.min(dataY + speed, 25)) != 0) {
									int distance = Math.abs(100 * (15 - x));
									if (x < 15) {
										distance = -distance;
									}
									stepX = distance / (100 * (y - 190) / steps);
								} else {
									stepX = 0;
								}
							} else {
								// While rising, dataX shrinks by the growing speed. Starting from
								// dataX 14 and speed 1, the particle moves right and up until
								// stepX drops to 0, then falls at up to 25 per frame.
								stepX = effectBuffer[k + 6 * size - size] -= speed;
							}
							int stepY;
							if (stepX > 0) {
								stepY = effectBuffer[k + 7 * size - size] -= speed;
							} else {
								stepY = Math.min(dataY + speed, 25);
								effectBuffer[k + 7 * size - size] = (short) stepY;
							}
							effectBuffer[k + 3 * size - size] += stepY;
							int nextSpeed = Math.min(speed + 1, 10);
							effectBuffer[k + 5 * size - size] = (short) nextSpeed;
							effectBuffer[k + 2 * size - size] += stepX;
							// Reaching y 190 or leaving the horizontal range counts as an arrival
							// and frees the particle. Reaching progressTarget outside mode 4 sets
							// levelComplete, except in practice mode.
							if (effectBuffer[k + 3 * size - size] >= 190
									|| effectBuffer[k + 2 * size - size] >= canvasWidth * 2
									|| effectBuffer[k + 2 * size - size] < -canvasWidth) {
								progress++;
								if (progress >= progressTarget && Game.mode != 4) {
									Game.levelComplete = !Game.practiceMode;
									progress = progressTarget;
								}
								effectBuffer[k + 1 * size - size] = -1;
							}
						} else {
							effectBuffer[k + 3 * size - size] += 2;
							effectBuffer[k]--;
						}
					} else if (kind == 3) {
						short frame = ++effectBuffer[k + 1 * size - size];
						// The radius grows by 8 per frame from 21 at frame 1 along this particle's
						// direction pair, and the particle ends at frame 12.
						int newX = dataX + fromFixed(fixedMul(burstVectors[vector], 1024 * (frame * 8 + 13)));
						int newY = dataY + fromFixed(fixedMul(burstVectors[vector + 1], 1024 * (frame * 8 + 13)));
						effectBuffer[k + 2 * size - size] = (short) newX;
						effectBuffer[k + 3 * size - size] = (short) newY;
						if (frame >= 12) {
							effectBuffer[k + 1 * size - size] = -1;
						}
						// vector is not reset between groups, so each live kind-3 particle uses
						// the next pair.
						vector += 2;
					}
				}
			}
		}
	}

}
