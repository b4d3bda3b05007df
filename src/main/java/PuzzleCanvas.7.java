/*
 * Static drawing routines for a 6x6 grid puzzle board with 26-pixel cells. Board contents live in
 * long bitmasks with one bit per cell (bit = row * 6 + column), spread across the pages of
 * bitFlags and flagBits2, plus per-cell and per-slot int arrays. drawBoard paints falling and
 * sliding cells through drawCellImage, and the other painters layer marks, rings, path hints,
 * rising popups, sparkles and the status numbers on top. buildPaths must run before drawPathHints,
 * because it fills lookupTable and pathLength with each group's outline. Most painters clip to the
 * board rectangle and reset the clip to the full screen before returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Keeps all state in static fields, so every helper is static and reads the same board without an
 * instance.
 */
public final class PuzzleCanvas extends GameCanvas {
	static PuzzleCanvas instance;
	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int cellSize;
	static int screenWidth2;
	static int screenHeight2;
	static boolean paused = false;
	static String currentText = "";
	static Image[] images = new Image[138];
	static int dropTimer;
	static int cursorStep;
	static boolean[] optionFlags;
	static int currentItem;
	static final int maxCharIndex = "".length() - 1;
	static final int PAGE_BASE = PuzzleCanvas.charCount;
	static final int PAGE_NEXT = PuzzleCanvas.PAGE_BASE + 1;
	static final int PAGE_PREV = PuzzleCanvas.PAGE_NEXT + 1;
	static final int PAGE_SAVE = PuzzleCanvas.PAGE_PREV + 1;
	static final int PAGE_LOAD = PuzzleCanvas.PAGE_SAVE + 1;
	static final int cellSizeD = PuzzleCanvas.PAGE_LOAD + 1;
	static final int PAGE_EXIT = PuzzleCanvas.indexY + 1;
	static final int cellSizeH = PuzzleCanvas.slotH + 1;
	static final int PAGE_LAST = PuzzleCanvas.indexJ + 1;
	static final int blockMaskSlot = PuzzleCanvas.lastColumn + 1;
	/**
	 * Sprite overrides for the extra cells stacked above dragBase in the drag column, read in
	 * reverse order by drawBoard.
	 */
	static final int[] buttonStates = new int[4];
	/**
	 * One 36-bit cell mask per page index; PAGE_NEXT marks cells that get the overlay, ring and
	 * mark effects, PAGE_LAST hides unselected cells, and blockMaskSlot makes cells fall by
	 * Game.fallOffset instead of slideOffset.
	 */
	static final long[] bitFlags = new long[PuzzleCanvas.stateLength];
	/**
	 * Per-cell slide counter; drawCellImage folds it about slideThreshold so the cell moves out
	 * and back.
	 */
	static final int[] columnOffsets = new int[36];
	/**
	 * Cell mask for each group, which buildPaths turns into an outline.
	 */
	static final long[] flagBits2 = new long[13];
	static final int[] groupSlots = new int[13];
	/**
	 * Popup pool of 30 slots; bubbleState is -1 when a slot is free and counts frames while it
	 * rises.
	 */
	static final int[] bubbleX = new int[30];
	static final int[] bubbleY = new int[30];
	static final int[] bubbleKind = new int[30];
	static final boolean[] bubbleDone = new boolean[30];
	static final int[] bubbleState = new int[30];
	static final int[] pathLength = new int[12];
	/**
	 * Per-group hint frame; -1 means no hint is animated for that group.
	 */
	static final int[] pathStep = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final int[] gridCodeA = new int[36];
	static final int[] gridCodeB = new int[36];
	/**
	 * Fall distance in rows when non-negative; a negative value packs two 16-bit row counts,
	 * unpacked in drawBoard.
	 */
	static final int[] cellCounts = new int[36];
	static int selectedIndex = 0;
	/**
	 * -1 means no cell is selected.
	 */
	static int selectedCell = -1;
	static boolean abortFlag = false;
	static int dragColumn = -1;
	static int extraCount = -1;
	static int dragBase = -1;
	static long randomSeed = 0l;
	static long cellMask = 0l;
	static int groupCount;
	static int hoverRow;
	static int hoverCol;
	static int dragRow = -1;
	static int dragCol = -1;
	static int dragOffsetX;
	static int dragOffsetY;
	static int firstSlot = -1;
	static int ringSizeB = -1;
	/**
	 * Used as a cell bitmask: a set bit makes drawRingHighlights draw a ring and stops drawMarks
	 * from drawing sprite 5 there.
	 */
	static long elapsedMs = 0l;
	static int scoreShown = 0;
	static int scoreTarget;
	static int comboCount = 0;
	/**
	 * 44 characters; set 0 in drawNumber selects the first ten, the digits.
	 */
	static final int symbolCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
	static int labelWidth;
	static int boardX = 0;
	static int boardY = 0;
	static int barY = 0;
	static int boardSize = 156;
	/**
	 * Per group, the outline corners flattened as x,y pairs in walking order.
	 */
	static final int[][] lookupTable;
	/**
	 * Sparkle pool with four ints per sparkle; an x below zero marks a free slot.
	 */
	static final int[] particleFlags;
	/**
	 * Mark animations, 30 slots: the cell index or -1, an x and y offset, and a frame counter that
	 * ends at 5.
	 */
	static final int[] markSlots;
	static final int[] markX;
	static final int[] colAnim;
	static final int[] colAnimOld;
	static int maxPathLength;
	static int barUnit;
	static int barHeight;
	/**
	 * Scratch for buildPaths: edgeXs holds each edge's start point and edgeYs its end point, at
	 * the same even index.
	 */
	static final int[] edgeXs;
	static final int[] edgeYs;
	/**
	 * Grows by Game.fallSpeed every drawBoard call and caps each cell's fall at its limit.
	 */
	static int slideOffset;
	static int frameRange;
	static int slideThreshold;
	static boolean barDirty;
	static boolean boardSettled;
	static int lastBarValue;
	private static Player player;

	/**
	 * For each cell with a non-negative gridCodeA, picks a sprite and a frame size by character
	 * lookups, shifts x left by 4 and centres the frame vertically on the 26-pixel row, then draws
	 * through a clip of that size. A gridCodeB of -1 ends the whole pass early, skipping the clip
	 * reset.
	 */
	private static void drawTileLabels(Graphics graphics) {
		int cellSizeC = 0;
		int cellSizeB = 0;
		int radius = 0;
		int counterClockwise = 0;
		for (int i = 0; i < 36; i++) {
			if (gridCodeA[i] <= -1) {
				continue;
			}
			int d = gridCodeA[i];
			if (d == -1) {
				return;
			}
			if (gridCodeB[i] == -1) {
				return;
			}
			graphics.setClip(boardX, boardY, boardSize, boardSize);
			char c = "".charAt(gridCodeB[i]);
			int l = "".charAt(2 * d + 1);
			int l3 = "".charAt(2 * d);
			int l5 = "".charAt(2 * d + 1);
			// Example: cell 8 is column 2, row 1, so x = boardX + 52 - 4 = boardX + 48.
			int iii = boardX + i % 6 * 26 - 4;
			int jjj = boardY + i / 6 * 26 - (l5 - 26) / 2;
			graphics.clipRect(iii, jjj, l3, l5);
			drawSpriteAt(graphics, c, iii, jjj - l, 20);
		}

		graphics.setClip(0, 0, screenWidth2, screenHeight2);
	}

	/**
	 * Forwards its arguments in the same order, so the fourth argument becomes drawCellImage's
	 * pixel y and the fifth its sprite override.
	 */
	private static void drawCell(Graphics graphics, int x, int row, int y, int column, boolean column1) {
		drawCellImage(graphics, x, row, y, column, column1);
	}

	/**
	 * Arguments by position: cell index, pixel x, pixel y, sprite override (a negative value keeps
	 * the sprite found from bitFlags), and the selected flag. A cell whose bit is in no page of
	 * bitFlags is not drawn.
	 */
	private static void drawCellImage(Graphics graphics, int x, int row, int column, int y, boolean column1) {
		graphics.setClip(boardX, boardY, boardSize, boardSize);
		int b = 0;
		if ((b = findBitIndex(1l << x, bitFlags)) == -1) {
			return;
		}
		int alphaxx = 0;
		// a selected cell is drawn at double size
		int regionSize = (y < 0) && column1 ? 52 : 26;
		// Unselected cells slide; with frameRange 10 and slideThreshold 5, a counter of 7 folds to
		// 3 and lifts the sprite 78 pixels inside its clip.
		if (!column1) {
			alphaxx = columnOffsets[x];
			if (alphaxx > slideThreshold) {
				alphaxx = frameRange - alphaxx;
			}
			alphaxx *= regionSize;
		}
		if (b >= 0) {
			// The selected cell is drawn only when x matches selectedCell, and it never slides.
			if ((y < 0) && column1) {
				if (x == selectedCell) {
					graphics.clipRect(row, column, regionSize, regionSize);
					drawSpriteAt(graphics, "".charAt(b), row, column, 20);
				}
			} else {
				if (y >= 0) {
					b = y;
				}
				graphics.clipRect(row, column, regionSize, regionSize);
				drawSpriteAt(graphics, "".charAt(b), row, column - alphaxx, 20);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each group hint shows a short run of sprite frames crawling along the outline that
	 * buildPaths stored. Every 26-pixel edge is split into three 13-pixel steps, so a path of n
	 * points has (n - 1) * 3 steps, held in fes.
	 */
	private static void drawPathHints(Graphics graphics) {
		final int imgW = getImageWidth(125);
		final int halfImgW = imgW >> 1;
		for (int i = 0; i < groupCount; ++i) {
			int cur;
			if ((cur = pathStep[i]) != -1) {
				int fes = (pathLength[i] / 2 - 1) * 3;
				int fs = 0;
				int fe = 4;
				int fi = fes + 5 - 1;
				// clip the visible frames at the start and the end of the path
				if (cur <= 5) {
					fs = 5 - cur;
				} else if (cur > fes) {
					fe = fi - cur;
				}
				int frl = fe - fs + 1;
				if (cur > fes) {
					cur = fes;
				}
				// curIndex runs 2, 1, 0 within an edge and wraps back to 2 for the previous edge,
				// matching p / 3 as the edge index.
				int curIndex = cur % 3;
				for (int p = cur; p >= cur - frl; --p, --curIndex) {
					int a = p / 3 * 2;
					int stepX = 0;
					int stepY = 0;
					if (fi <= 0) {
						return;
					}
					// Equal x at both ends means a vertical edge; the sign of the step follows
					// which end is lower.
					if (lookupTable[i][a + 2] == lookupTable[i][a]) {
						if (lookupTable[i][a + 1] > lookupTable[i][a + 3]) {
							stepY = -13;
						} else {
							stepY = 13;
						}
					} else if (lookupTable[i][a] > lookupTable[i][a + 2]) {
						stepX = -13;
					} else {
						stepX = 13;
					}

					graphics.setClip(boardX, boardY, boardSize, boardSize);
					graphics.clipRect(lookupTable[i][a] - halfImgW + stepX * curIndex,
							lookupTable[i][a + 1] - halfImgW + stepY * curIndex, imgW, imgW);
					// Shifting the sprite up by fe image heights inside an imgW square clip shows
					// frame fe of a vertical strip, so each position along the run shows a
					// different frame.
					drawSpriteAt(graphics, "".charAt(groupSlots[i]),
							lookupTable[i][a] - halfImgW + stepX * curIndex,
							lookupTable[i][a + 1] - halfImgW + stepY * curIndex - fe-- * imgW, 20);

					if (curIndex == 0) {
						curIndex = 3;
					}
				}
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * For each group, marks the group in comboCount, restarts its hint at step 0, and collects
	 * every cell side that borders the board edge or a cell outside the group. Each side is stored
	 * as a directed edge: top left-to-right, right downward, bottom right-to-left, left upward.
	 * This gives one turning direction around the group, so the edges chain end to start.
	 */
	private static void buildPaths() {
		for (int i = 0; i < groupCount; ++i) {
			int count = -1;
			comboCount |= 1 << i;
			pathStep[i] = 0;
			for (int j = 0; j < 36; ++j) {
				if ((flagBits2[i] & 1l << j) == 0l) {
					continue;
				}
				final int col = j % 6;
				final int row = j / 6;
				// up
				if ((row == 0) || ((flagBits2[i] & 1l << j - 6) == 0l)) {
					edgeXs[++count] = boardX + col * 26;
					edgeXs[count + 1] = boardY + row * 26;
					edgeYs[count] = boardX + col * 26 + 26;
					edgeYs[count + 1] = boardY + row * 26;
					// count ends on the index of the last y written, which is twice the edge count
					// minus 1.
					++count;
				}
				// left
				if ((col == 0) || ((flagBits2[i] & 1l << j - 1) == 0l)) {
					edgeXs[++count] = boardX + col * 26;
					edgeXs[count + 1] = boardY + row * 26 + 26;
					edgeYs[count] = boardX + col * 26;
					edgeYs[count + 1] = boardY + row * 26;
					++count;
				}
				// down
				if ((row == 5) || ((flagBits2[i] & 1l << j + 6) == 0l)) {
					edgeXs[++count] = boardX + col * 26 + 26;
					edgeXs[count + 1] = boardY + row * 26 + 26;
					edgeYs[count] = boardX + col * 26;
					edgeYs[count + 1] = boardY + row * 26 + 26;
					++count;
				}
				// right
				if ((col == 5) || ((flagBits2[i] & 1l << j + 1) == 0l)) {
					edgeXs[++count] = boardX + col * 26 + 26;
					edgeXs[count + 1] = boardY + row * 26;
					edgeYs[count] = boardX + col * 26 + 26;
					edgeYs[count + 1] = boardY + row * 26 + 26;
					++count;
				}
			}
			// Chaining starts from edge 0 and repeatedly appends the end of the edge whose start
			// matches the current point. The loop stops after edges + 1 points, the closing corner
			// included. Example: a lone cell gives 4 edges, count 7, and stops at first = 10, so
			// pathLength is 10, or five points.
			int second = 0;
			lookupTable[i][second++] = edgeXs[0];
			lookupTable[i][second++] = edgeXs[1];
			lookupTable[i][second++] = edgeYs[0];
			lookupTable[i][second++] = edgeYs[1];
			int first = 2;
			while (first != count + 3) {
				for (int p = 2; p < count; p += 2) {
					if ((lookupTable[i][first] == edgeXs[p])
							&& (lookupTable[i][first + 1] == edgeXs[p + 1])) {
						lookupTable[i][second++] = edgeYs[p];
						lookupTable[i][second++] = edgeYs[p + 1];
					}
				}
				first += 2;
			}
			if (first > maxPathLength) {
				maxPathLength = first;
			}
			pathLength[i] = first;
		}
	}

	/**
	 * Draws a shaded ring over each PAGE_NEXT cell whose elapsedMs bit is set, restoring the
	 * caller's clip after each ring.
	 */
	private static void drawRingHighlights(Graphics graphics) {
		// draw ring around selected
		final int tmpClipX = graphics.getClipX();
		final int tmpClipY = graphics.getClipY();
		final int tmpClipW = graphics.getClipWidth();
		final int tmpClipH = graphics.getClipHeight();
		graphics.setClip(boardX, boardY, boardSize, boardSize);
		int maxCells = countLocks(bitFlags);
		int curCell = -1;
		for (int i = 0, f = 0; i < maxCells; ++i) {
			final int x = boardX;
			final int y = boardY;
			int s = 26;
			if ((curCell = findNextSetBit(bitFlags[PAGE_NEXT], curCell + 1)) == -1) {
				return;
			}
			final int ay = y + curCell / 6 * 26;
			final int ax = x + curCell % 6 * 26;
			if ((elapsedMs & 1l << curCell) == 0l) {
				continue;
			}
			// The first ring drawn grows by firstSlot and the second by ringSizeB. When firstSlot
			// is -1, every ring uses ringSizeB.
			if (++f != 2 && firstSlot != -1) {
				if (f == 1) {
					s = 26 + firstSlot;
				}
			} else {
				s = 26 + ringSizeB;
			}
			// The ring band is s / 26 arcs thick, and never fewer than 4.
			final int maxStep = Math.max(s / 26, 4);

			graphics.setColor(0x7f7f7f);
			graphics.drawArc(ax, ay, s, s, 0, 360);
			for (int in = 1; in <= maxStep; ++in) {
				graphics.setColor(0xf2f2f2);
				graphics.drawArc(ax + in, ay + in, s - in * 2, s - in * 2, 0, 360);
			}

			for (int in = 1; in <= maxStep; ++in) {
				graphics.setColor(0xadadad);
				graphics.drawArc(ax + in, ay + in, s - in * 2, s - in * 2, maxStep - in, 90 + maxStep
						- in * 3);
			}

			for (int in = 1; in <= maxStep; ++in) {
				graphics.setColor(0xbababa);
				graphics.drawArc(ax + in, ay + in, s - in * 2, s - in * 2, 190 + maxStep - in, 70
						+ maxStep - in * 4);
			}

			graphics.setColor(0x7f7f7f);
			graphics.drawArc(ax + maxStep + 1, ay + maxStep + 1, s - maxStep * 2, s - maxStep * 2,
					0, 360);

			graphics.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
		}
	}

	/**
	 * For each PAGE_NEXT cell, draws sprite 5 unless a ring covers the cell, then runs a small
	 * mark animation there. The overlay keeps pace with a drag.
	 */
	private static void drawMarks(Graphics graphics) {
		byte alphabet = (byte) 5;

		final int max = countLocks(bitFlags);
		if (max == 0) {
			return;
		}

		int curBit = -1;
		for (int i = 0; i < max; ++i) {
			graphics.setClip(boardX, boardY, boardSize, boardSize);
			final int x = boardX;
			final int y = boardY;
			if ((curBit = findNextSetBit(bitFlags[PAGE_NEXT], curBit + 1)) == -1) {
				return;
			}
			int dy = y + curBit / 6 * 26;
			int dx = x + curBit % 6 * 26;
			// In state 9, cells in the hovered or dragged column follow the vertical drag offset,
			// and cells in those rows follow the horizontal one.
			if (Game.state == 9) {
				if ((hoverCol != (curBit % 6)) && (dragCol != (curBit % 6))) {
					if ((hoverRow == (curBit / 6)) || (dragRow == (curBit / 6))) {
						dx += dragOffsetX;
					}
				} else {
					dy += dragOffsetY;
				}
			}

			if ((elapsedMs & 1l << curBit) == 0l) {
				graphics.clipRect(dx, dy, getImageWidth(alphabet), getImageHeight(alphabet));
				drawSpriteAt(graphics, alphabet, dx, dy, 20);
			}
			boolean foundOne = false;
			int markF = -1;
			for (int f = 0; f < 30; ++f) {
				if ((markSlots[f] != -1) && (markSlots[f] == curBit)) {
					foundOne = true;
					markF = f;
					break;
				}
			}

			// A running mark draws one frame per call and frees its slot once five frames have
			// been shown. Otherwise a new mark starts when randomInt(7) returns 1, in the first
			// free slot, with an offset pair chosen by character lookup; if all 30 slots are busy,
			// none starts.
			if (foundOne) {
				if (colAnimOld[markF] == 5) {
					markSlots[markF] = -1;
				} else {
					drawSoftKey(graphics, dx + markX[markF], dy + colAnim[markF],
							colAnimOld[markF]);
					++colAnimOld[markF];
				}
			} else if (randomInt(7) == 1) {
				for (int f = 0; f < 30; ++f) {
					if (markSlots[f] == -1) {
						markSlots[f] = curBit;
						colAnimOld[f] = 0;
						int m = randomInt("".length() / 2) * 2;
						markX[f] = "".charAt(m);
						colAnim[f] = "".charAt(m + 1);
						break;
					}
				}
			}
		}

		graphics.setClip(0, 0, screenWidth2, screenHeight2);
	}

	/**
	 * The y argument acts as a time factor for delaying falls, and the boardX and boardY
	 * parameters hide the static fields of the same names. boardSettled stays true only if no cell
	 * is still short of its fall limit.
	 */
	private static void drawBoard(Graphics graphics, int y, int boardX, int boardY) {
		graphics.setClip(boardX, boardY, 156, 156);
		boardSettled = true;
		// A fallSpeed of 2 resets the slide, so the offset restarts from 2 on that frame.
		if (Game.fallSpeed == 2) {
			slideOffset = 0;
		}
		slideOffset += Game.fallSpeed;
		for (int i = 0; i < 36; ++i) {
			final long p = 1l << i;
			if (findBitIndex(p, bitFlags) < 0) {
				continue;
			}
			boolean etmp = false;
			final int cx = i % 6;
			final int _y = boardX + cx * 26;
			if (selectedCell == i) {
				etmp = true;
			} else if ((bitFlags[PAGE_LAST] & p) != 0l) {
				continue;
			}
			int limit;
			int tmp2;
			int touchx;
			// A non-negative count drops the cell by at most count * 26 pixels.
			if (cellCounts[i] >= 0) {
				limit = cellCounts[i] * 26;
				tmp2 = ((bitFlags[blockMaskSlot] & (1l << i)) == 0l) ? slideOffset : -Game.fallOffset;
				touchx = boardY + i / 6 * 26 + Math.min(tmp2, limit);
			} else {
				// upper 16 bits: rows to fall from above, lower 16 bits: target rows
				final int screeni = -cellCounts[i] >> 16;
				final int scrb = -cellCounts[i] & 0xffff;
				// Each row above the board delays the start by 20 pixels, and y recovers 3 pixels
				// per unit, capped at no delay.
				final int xx = Math.min(20 * -screeni + y * 3, 0);
				// While aborting, the drag column falls extraCount rows further and starts that
				// much higher.
				if (abortFlag && (cx == dragColumn)) {
					limit = (scrb + extraCount) * 26;
					tmp2 = slideOffset + xx;
					touchx = boardY - 26 * screeni + Math.min(tmp2, limit) - extraCount * 26;
				} else if ((bitFlags[blockMaskSlot] & (cellMask << (i % 6))) == 0l) {
					limit = scrb * 26;
					tmp2 = slideOffset + xx;
					touchx = boardY - 26 * screeni + Math.min(slideOffset + xx, scrb * 26);
				} else {
					limit = scrb * 26;
					tmp2 = -Game.fallOffset - 20 * screeni;
					touchx = boardY - 26 * screeni + Math.min(limit, tmp2);
				}
			}
			if (tmp2 < limit) {
				boardSettled = false;
			}
			if (hasBits(1l << i, blockMaskSlot, bitFlags)) {
			}
			drawCellImage(graphics, i, _y, touchx, -1, etmp);
			if (hasBits(p, PAGE_NEXT, bitFlags)) {
				graphics.setClip(boardX, boardY, 156, 156);
				graphics.clipRect(_y, touchx, getImageWidth(5), getImageHeight(5));
				drawSpriteAt(graphics, 5, _y, touchx, 20);
			}
		}

		// While a drag column is active, draws extraCount cells stacked above dragBase, falling
		// with slideOffset and using the buttonStates sprites.
		if (!abortFlag && (selectedCell >= 0) && (dragColumn >= 0)) {
			for (int i = 0; i < extraCount; ++i) {
				final int _y = boardX + dragColumn * 26;
				final int touchredX = extraCount - i + dragBase;
				final int b = dragBase + extraCount;

				int touchx = boardY - 26 * touchredX + Math.min(slideOffset, b * 26);
				drawCell(graphics, (6 * i) + dragColumn, _y, touchx, buttonStates[extraCount - i
						- 1], false);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows the level, reduced by 4 in mode 3 and hidden in mode 4 or while the HUD is hidden.
	 * Also shows scoreShown minus scoreTarget, right-aligned to x = 155 and redrawn only when the
	 * value changes or barDirty is set.
	 */
	private static void drawStatusBar(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if ((Game.mode != 4) && !Game.hudHidden) {
			int tmp = Math.max(Game.level, 1);
			if (Game.mode != 3) {
				drawAlignedNumber(graphics, tmp, 160, 186, 4);
			} else {
				drawAlignedNumber(graphics, tmp - 4, 160, 186, 4);
			}
		}
		final int leftOff = scoreShown - scoreTarget;
		final int fontSize = 2;
		final int bx = 155 - measureNumber(leftOff, fontSize);
		// Clears the 50x10 number area first so a shorter number leaves no old digits behind.
		if ((lastBarValue != leftOff) || barDirty) {
			graphics.setColor(0);
			graphics.fillRect(105, 6, 50, 10);
		}
		if ((lastBarValue != leftOff) || barDirty) {
			drawAlignedNumber(graphics, leftOff, bx, barY, fontSize);
		}
		lastBarValue = leftOff;

		barDirty = false;

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Recurses on n / 10 first, so digits draw from most significant to least, each placed after
	 * the width already used. Returns the total width; for 305 that is the width of '3', then '0',
	 * then '5'. n must not be negative, because n % 10 would then index before the string.
	 */
	private static int drawNumber(Graphics graphics, int n, int x, int y, int alpha, int set) {
		int offset = 0;
		if (n > 9) {
			offset += drawNumber(graphics, n / 10, x + offset, y, alpha, set);
		}
		final char c = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ["
				.charAt(n % 10 + (set * (symbolCount / 1)));
		drawSpriteAt(graphics, c, x + offset, y, alpha);
		offset += getCharWidth(c, alpha);
		return offset;
	}

	private static void drawPopups(Graphics graphics) {
		if (Game.hudHidden || (Game.state == 3) || (Game.state == 10)) {
			return;
		}

		// Each active popup rises one pixel per frame. It is freed after its 20th frame, though it
		// still draws on that frame.
		for (int i = 0; i < bubbleX.length; ++i) {
			graphics.setClip(boardX, boardY, boardSize, boardSize);
			if (bubbleState[i] != -1) {
				bubbleState[i]++;
				final int dy = bubbleState[i] * -1;
				if (bubbleState[i] == 20) {
					bubbleState[i] = -1;
				}
				// A popup stays hidden until separateBubble first reports true for it, and then
				// stays visible.
				if (!bubbleDone[i] && separateBubble(i)) {
					bubbleDone[i] = true;
				}
				if (bubbleDone[i]) {
					// -2000 and -1000 select fixed sprites. Other values of zero or below draw one
					// barUnit-wide frame of sprite 0 followed by the negated number, and positive
					// values draw the number alone.
					if (bubbleKind[i] == -2000) {
						graphics.clipRect(bubbleX[i], bubbleY[i] + dy, getImageWidth(84), 12);
						drawSpriteAt(graphics, 84, bubbleX[i], bubbleY[i] + dy, 20);
					} else if (bubbleKind[i] == -1000) {
						graphics.clipRect(bubbleX[i], bubbleY[i] + dy, getImageWidth(50), 12);
						drawSpriteAt(graphics, 50, bubbleX[i], bubbleY[i] + dy, 20);
					} else if (bubbleKind[i] <= 0) {
						final int alpha = 4;
						graphics.clipRect(bubbleX[i] - 1, bubbleY[i] + dy, barUnit, barHeight + 2);
						drawSpriteAt(graphics, 0, bubbleX[i] - barUnit * 10, bubbleY[i] + dy, 20);

						graphics.setClip(boardX, boardY, boardSize, boardSize);
						drawNumber(graphics, bubbleKind[i] * -1, bubbleX[i] + barUnit, bubbleY[i]
								+ dy, alpha, 0);
					} else {
						drawNumber(graphics, bubbleKind[i], bubbleX[i], bubbleY[i] + dy, 4, 0);
					}
				}
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSparkles(Graphics graphics) {
		graphics.setClip(boardX, boardY, boardSize, boardSize);
		if (particleFlags[0] == -1) {
			return;
		}
		// each sparkle takes four slots: x, y, remaining frames, frame counter
		for (int i = 0; i < particleFlags.length; i += 4) {
			// A sparkle whose remaining count has gone negative is freed. Otherwise it steps its
			// frame counter through four frames, with sizes found by character lookup.
			if (particleFlags[i + 2] < 0) {
				particleFlags[i + 0] = -1;
				particleFlags[i + 1] = -1;
				particleFlags[i + 2] = -1;
				particleFlags[i + 3] = -1;
			} else {
				particleFlags[i + 2]--;
				particleFlags[i + 3]++;
				int tmp = particleFlags[i + 3] % 4;
				int h;
				h = ("".charAt(2 * tmp + 1));
				final int w = ("".charAt(2 * tmp));
				final int l = ("".charAt(2 * tmp + 1));
				graphics.clipRect(particleFlags[i + 0] - (labelWidth >> 1), particleFlags[i + 1],
						w, l);
				drawSpriteAt(graphics, 124, particleFlags[i + 0] - (labelWidth >> 1),
						particleFlags[i + 1] - h, 20);

				graphics.setClip(boardX, boardY, boardSize, boardSize);
				graphics.clipRect(particleFlags[i + 0] - (labelWidth >> 1), particleFlags[i + 1],
						w, l);

				drawSpriteAt(graphics, 124, particleFlags[i + 0] - (labelWidth >> 1),
						particleFlags[i + 1] - h, 20);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Claims the first free four-int slot and drops the sparkle when every slot is in use. The
	 * frame counter starts at randomInt(4), so sparkles are out of step with one another.
	 */
	static void addSparkle(int x, int y, int i) {
		int p = 0;
		while (particleFlags[p] >= 0) {
			if ((p += 4) >= particleFlags.length) {
				return;
			}
		}
		particleFlags[p + 0] = x;
		particleFlags[p + 1] = y;
		particleFlags[p + 2] = i;
		particleFlags[p + 3] = randomInt(4);
	}
}
