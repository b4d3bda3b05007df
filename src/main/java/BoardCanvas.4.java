import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
   static BoardCanvas instance;
   static int screenWidth;
   static int screenHeight;
   static int gameState;
   static int tickCount;
   static boolean started = false;
   static Image[] images = new Image[159];
   static int backgroundColor = 16777215;
   static int offsetX;
   static int offsetY;
   static Font[] fonts;
   static String[] texts;
   static int[] values;
   static boolean[] flags;
   static int currentItem;
   // The board is a stack of 36-bit layers (bit = row * 6 + column): one layer per colour, then the others.
   static final int COLOR_COUNT = "".length();
   static final char SPECIAL_COLOR = (char) (COLOR_COUNT - 1);
   static final int FROZEN_LAYER = BoardCanvas.LAYER_BEFORE_FROZEN + 1;
   static final int LAYER_AFTER_FROZEN = FROZEN_LAYER + 1;
   static final int VARIANT_LAYER_FIRST = BoardCanvas.LAYER_BEFORE_VARIANTS + 1;
   static final int VARIANT_LAYER_END = BoardCanvas.VARIANT_LAYER_LAST + 1;
   static final int STYLE_LAYER_FIRST = BoardCanvas.LAYER_BEFORE_STYLES + 1;
   static final int STYLE_LAYER_2 = STYLE_LAYER_FIRST + 1;
   static final int STYLE_LAYER_3 = STYLE_LAYER_2 + 1;
   static final int STYLE_LAYER_4 = STYLE_LAYER_3 + 1;
   static final int STYLE_LAYER_5 = STYLE_LAYER_4 + 1;
   static final int MARKED_LAYER = STYLE_LAYER_5 + 1;
   static final int STYLE_LAYER_EXTRA = BoardCanvas.LAYER_BEFORE_EXTRA + 1;
   static final int LAYER_AFTER_EXTRA = STYLE_LAYER_EXTRA + 1;
   static final int LAYER_COUNT = COLOR_COUNT + BoardCanvas.NON_COLOR_LAYER_COUNT;
   static final int[] cellValues = new int[36];
   static final int[] pendingColors = new int[4];
   static final int ALL_COLORS_MASK = (1 << COLOR_COUNT) - 1;
   static final long[] board = new long[LAYER_COUNT];
   static final long[] scratchBoard = new long[LAYER_COUNT];
   static final long[] previewBoard = new long[LAYER_COUNT];
   static final int[] cellFrames = new int[36];
   static final long[] foundMasks = new long[13];
   static final int[] foundColors = new int[13];
   static final boolean[] foundFlags = new boolean[13];
   static final int[] popupX = new int[30];
   static final int[] popupY = new int[30];
   static final int[] popupWidth = new int[30];
   static final int[] popupHeight = new int[30];
   static final int[] popupValue = new int[30];
   static final boolean[] popupShown = new boolean[30];
   static final int[] popupAge = new int[30];
   static final int[] clearStep = new int[36];
   static final int[] clearValue = new int[36];
   static final int[] fadeStep = new int[36];
   static final int[] fadeValue = new int[36];
   static final int[] remainingColorsStack = new int[36];
   static final int[] dropCounts = new int[36];
   static int maxFreezeChance = 0;
   static int freezeLimit = 0;
   static boolean freezeEnabled = true;
   static int selectedIndex = -1;
   static boolean aborted = false;
   static int bestRow = -1;
   static int bestCount = -1;
   static boolean animating = false;
   static long colMask = 0L;
   static int groupCount;
   static int dragRow;
   static int dragColumn;
   static int hoverRow = -1;
   static int colTarget = -1;
   static int moveDx;
   static int colDelta;
   static int firstFreezeTick = -1;
   static int secondFreezeTick = -1;
   static long frozenCells = 0L;
   static int scrollOffset;
   static int cursorRow;
   static int cursorCol;
   static int targetRow;
   static int targetCol;
   static boolean specialsEnabled = true;
   static int frameStep;
   static int selectedRow = -1;
   static int selectedColumn = 3;
   static boolean skipFreeze = false;
   static long dirtyCells = 0L;
   static int boardX = 0;
   static int boardY = 0;
   static int frameCount;
   private static Player player = null;

   static void wipe() {
      advanceAnimations();
      pruneCells(false);
      // ease the scroll offset back towards zero
      if (scrollOffset < 0) {
         scrollOffset += Math.min(-scrollOffset, Math.max(-scrollOffset / 5, 10));
      } else if (scrollOffset > 0) {
         scrollOffset -= Math.min(scrollOffset, Math.max(scrollOffset / 5, 10));
      }

      for (int cellIndex = 0; cellIndex < 36; cellIndex++) {
         if (frameStep == 0) {
            cellFrames[cellIndex]++;
            dirtyCells |= 1L << cellIndex;
         }

         if (cellFrames[cellIndex] >= frameCount) {
            cellFrames[cellIndex] = 0;
         }

         if (fadeStep[cellIndex] != -2) {
            fadeStep[cellIndex]++;
            if (fadeStep[cellIndex] == 8) {
               fadeStep[cellIndex] = -2;
               fadeValue[cellIndex] = -1;
            }
         }

         if (clearStep[cellIndex] != -2) {
            clearStep[cellIndex]++;
            if (clearStep[cellIndex] == 3) {
               fadeStep[cellIndex] = -1;
            }

            if (clearStep[cellIndex] == 4) {
               clearStep[cellIndex] = -2;
               clearValue[cellIndex] = -1;
            }
         }
      }

      frameStep = (frameStep + 1) % 4;
   }

   private static void resetBoard2() {
      for (int layer = 0; layer < LAYER_COUNT; layer++) {
         board[layer] = 0L;
      }

      groupCount = 0;
      selectedIndex = -1;
   }

   // Fills the given cells with random colours, backtracking so that no colour completes a line;
   // a full refill must also leave a move.
   static boolean solveSearch(long[] cells, long mask, boolean allowSpecial) {
      int retries = 0;
      int savedSelection = selectedIndex;
      boolean savedAborted = aborted;
      long savedMarked = cells[MARKED_LAYER];
      while (true) {
         int remaining = ALL_COLORS_MASK;
         int fresh = 1;
         int cell = 0;
         int placed = 0;
         int target;
         if (mask != -1L) {
            target = cellCount(mask);
         } else {
            target = 36;
         }

         while (true) {
            long cellBit = 1L << cell;
            int included = (mask & cellBit) != 0L ? 1 : 0;
            int advanced = 0;
            if (included != 0) {
               while (remaining != 0) {
                  int color;
                  if (!Game.demoMode) {
                     int pick = nextRandom(bitCount(remaining));
                     int seen = -1;
                     for (color = 0; color < COLOR_COUNT && ((1 << color & remaining) == 0 || ++seen != pick); color++) {}
                  } else {
                     color = "".charAt(Game.demoStep * 3 + placed);
                  }

                  remaining &= ~(1 << color);
                  setCellColor(cells, color, cellBit);
                  if (!Game.demoMode && (!isColorAllowed(cells, cell, color, mask, allowSpecial)
                        || placed == target - 1 && mask == -1L && !findMove(cells))) {
                     continue;
                  }

                  placed++;
                  setVariant(cellBit, VARIANT_LAYER_FIRST + nextRandom(5));
                  setStyle(cellBit, -1);
                  remainingColorsStack[cell++] = remaining;
                  fresh = 1;
                  remaining = ALL_COLORS_MASK;
                  advanced = 1;
                  break;
               }
            } else if (fresh != 0) {
               remainingColorsStack[cell++] = remaining;
               fresh = 1;
               remaining = ALL_COLORS_MASK;
               advanced = 1;
            }

            if (cell >= 36) {
               groupCount = 0;
               if (specialsEnabled && mask != -1L && selectedIndex < 0 && (Game.level > 1 || Game.mode == 4)) {
                  int freeSpecials = (1 << SPECIAL_COLOR) - 1;
                  for (int row = 0; row < 5; row++) {
                     int column = 0;
                     while (column < 5) {
                        // 2x2 square whose top-left cell is (row, column)
                        long square = 195L << row * 6 + column;
                        if ((mask & square) != square || animating) {
                           column++;
                           continue;
                        }

                        int squareCell = row * 6 + column;
                        if ('\0' < SPECIAL_COLOR) {
                           int special;
                           int specialBit;
                           do {
                              special = nextRandom(SPECIAL_COLOR);
                              specialBit = 1 << special;
                           } while ((freeSpecials & specialBit) == 0);

                           freeSpecials = ~specialBit;
                           placeSpecial(squareCell, special);
                           Game.specialAdded = true;
                        }
                        break;
                     }

                     if (aborted) {
                        break;
                     }
                  }
               }

               if (bestRow >= 0) {
                  for (int index = 0; index < bestCount; index++) {
                     if (allowSpecial && cellCount(cells[SPECIAL_COLOR]) < 3) {
                        pendingColors[index] = nextRandom(COLOR_COUNT);
                     } else {
                        pendingColors[index] = nextRandom(COLOR_COUNT - 1);
                     }
                  }
               }

               if (mask != -1L && (Game.mode == 4 || Game.level <= 1)) {
                  System.arraycopy(cells, 0, previewBoard, 0, previewBoard.length);
                  for (int index = 35; index >= 0; index--) {
                     applyGravity(previewBoard, index);
                  }

                  if (!aborted && bestRow >= 0) {
                     for (int index = 0; index < bestCount; index++) {
                        setCellColor(previewBoard, pendingColors[index], 1L << bestRow + (bestCount - index - 1) * 6);
                     }
                  }

                  int previousSelection = selectedIndex;
                  selectedIndex = lowestSetBit(previewBoard[MARKED_LAYER], 0);
                  if (!findMove(previewBoard)) {
                     if (retries++ > 10) {
                        mask = -1L;
                     }

                     selectedIndex = savedSelection;
                     aborted = savedAborted;
                     cells[MARKED_LAYER] = savedMarked;
                     break;
                  }

                  selectedIndex = previousSelection;
               }

               return true;
            }

            if (advanced == 0) {
               if (cell > 0) {
                  remaining = remainingColorsStack[--cell];
                  fresh = 0;
                  continue;
               }

               return false;
            }
         }
      }
   }

   // Rejects a colour that would line up with neighbouring cells of the same colour.
   private static boolean isColorAllowed(long[] cells, int cell, int color, long mask, boolean allowSpecial) {
      int row = cell / 6;
      int column = cell % 6;
      if (!allowSpecial) {
         if (color == SPECIAL_COLOR) {
            return false;
         }
      } else if (color == SPECIAL_COLOR && cellCount(cells[SPECIAL_COLOR]) > 3) {
         return false;
      }

      if (row != 0 && column != 0) {
         long pattern = 66L << cell - 6 - 1;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }

         long diagonal = 65L << cell - 6 - 1;
         if ((mask & diagonal) == diagonal && (cells[color] & diagonal) == diagonal) {
            return false;
         }
      }

      if (row != 0) {
         long pattern = 3L << cell - 6;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }

         if (column != 0) {
            long left = 3L << cell - 6 - 1;
            if ((mask & left) == left && (cells[color] & left) == left) {
               return false;
            }
         }
      }

      if (column > 1) {
         long pattern = 3L << cell - 2;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }
      }

      if (row > 1) {
         long pattern = 65L << cell - 12;
         if ((mask & pattern) == pattern && (cells[color] & pattern) == pattern) {
            return false;
         }
      }

      return true;
   }

   // Moves the cell down by its drop count, swapping it with the cells below on every layer.
   static void applyGravity(long[] cells, int cell) {
      int drops;
      if (dropCounts[cell] >= 0) {
         drops = dropCounts[cell];
      } else {
         drops = 0;
      }

      if (drops > 0) {
         for (int step = 0; step < drops; step++) {
            int upper = cell + 6 * step;
            long upperBit = 1L << upper;
            long lowerBit = 1L << upper + 6;
            int upperColor = colorAt(upperBit, cells);
            int lowerColor = colorAt(lowerBit, cells);
            if (upperColor >= 0 && upperColor < COLOR_COUNT && lowerColor >= 0 && lowerColor < COLOR_COUNT) {
               cells[upperColor] &= ~upperBit;
               if (lowerColor >= 0) {
                  cells[lowerColor] &= ~lowerBit;
                  cells[lowerColor] |= upperBit;
               }

               cells[upperColor] |= lowerBit;
               if (upper < 30) {
                  int frame = cellFrames[upper];
                  cellFrames[upper] = cellFrames[upper + 6];
                  cellFrames[upper + 6] = frame;
               }

               for (int layer = COLOR_COUNT; layer < LAYER_COUNT; layer++) {
                  long swapped = 0L;
                  if ((cells[layer] & upperBit) != 0L) {
                     swapped = 0L | lowerBit;
                  }

                  if ((cells[layer] & lowerBit) != 0L) {
                     swapped |= upperBit;
                  }

                  cells[layer] &= ~(upperBit | lowerBit);
                  cells[layer] |= swapped;
               }
            }
         }
      }
   }

   // Looks for a row shift first, then a column shift, that forms a group.
   static boolean findMove(long[] cells) {
      int found = 0;
      for (int row = 0; row < 6; row++) {
         System.arraycopy(cells, 0, scratchBoard, 0, scratchBoard.length);
         int shift = findRowMove(row, scratchBoard, cells);
         found = shift >= 0 ? 1 : 0;
         if (found != 0) {
            targetRow = row;
            cursorRow = row;
            if ((shift & 0x100) != 0) {
               int start = lowestSetBit(cells[foundColors[0]], row * 6);
               shift -= 256;
               int end = start + shift;
               cursorCol = start % 6;
               targetCol = end % 6;
            } else {
               int start = lowestSetBit(foundMasks[0], row * 6);
               cursorCol = start % 6 + shift;
               targetCol = start % 6;
            }

            if (cursorCol >= 6) {
               cursorCol = (6 + cursorCol) % 6;
            }

            groupCount = 0;
            return true;
         }
      }

      if (found == 0) {
         for (int column = 0; column < 6; column++) {
            System.arraycopy(cells, 0, scratchBoard, 0, scratchBoard.length);
            int shift = findColumnMove(column, scratchBoard, cells);
            int columnFound = shift >= 0 ? 1 : 0;
            if (columnFound != 0) {
               int end;
               if ((shift & 0x100) != 0) {
                  int start = lowestSetBit(cells[foundColors[0]] & colMask << column, 0);
                  end = lowestSetBit(foundMasks[0] & colMask << column, 0);
                  cursorRow = start / 6;
                  targetRow = end / 6;
               } else {
                  end = lowestSetBit(foundMasks[0] & colMask << column, 0);
                  cursorRow = end / 6 + shift;
               }

               if (cursorRow >= 6) {
                  cursorRow %= 6;
               }

               targetRow = end / 6;
               targetCol = column;
               cursorCol = column;
               groupCount = 0;
               return true;
            }
         }
      }

      groupCount = 0;
      return false;
   }

   static void handleSelect(boolean rowSelected) {
      if (rowSelected) {
         int offset = rowOffset(selectedRow, board);
         dragRow = selectedRow;
         dragColumn = -1;
         hoverRow = offset != 0 ? dragRow + offset : -1;
         if ((Game.keyStates & 0x1000) == 0 && !isPointerKey(4096, 5)) {
            if ((Game.keyStates & 0x2000) != 0 || isPointerKey(8192, 5)) {
               moveDx = 5;
               Game.setMenuState(9);
               selectMenuItem(0);
            }

            return;
         }

         moveDx = -5;
         Game.setMenuState(9);
         selectMenuItem(0);
      } else {
         int offset = columnOffset(selectedColumn, board);
         dragRow = -1;
         dragColumn = selectedColumn;
         colTarget = offset != 0 ? dragColumn + offset : -1;
         if ((Game.keyStates & 0x4000) != 0 || isPointerKey(16384, 5)) {
            colDelta = -5;
            selectMenuItem(0);
            Game.setMenuState(9);
            return;
         }

         if ((Game.keyStates & 0x8000) != 0 || isPointerKey(32768, 5)) {
            colDelta = 5;
            selectMenuItem(0);
            Game.setMenuState(9);
         }
      }
   }

   static int findColumnMove(int column, long[] cells, long[] original) {
      if (isColumnFrozen(cells, column)) {
         return -1;
      }

      if (columnOffset(column, cells) == 0) {
         for (int steps = 1; steps < 7; steps++) {
            shiftColumn(column, false, cells, false);
            if (groupCount > 0) {
               return steps;
            }
         }

         return -1;
      }

      int savedSelection = selectedIndex;
      int before = selectedIndex / 6;
      int after = 4 - selectedIndex / 6;
      int result = -1;
      if (before != 0) {
         result = tryColumnShift(column, cells, savedSelection, before, false);
      }

      if (result <= 0 && after != 0) {
         if (before != 0) {
            System.arraycopy(original, 0, cells, 0, cells.length);
         }

         result = tryColumnShift(column, cells, savedSelection, after, true);
      }

      selectedIndex = savedSelection;
      return result;
   }

   static int findRowMove(int row, long[] cells, long[] original) {
      if (isRowFrozen(cells, row)) {
         return -1;
      }

      if (rowOffset(row, cells) == 0) {
         for (int steps = 1; steps < 7; steps++) {
            shiftRow(row, false, cells, false);
            if (groupCount > 0) {
               return steps;
            }
         }

         return -1;
      }

      int savedSelection = selectedIndex;
      int before = selectedIndex % 6;
      int after = 4 - selectedIndex % 6;
      int result = -1;
      if (before != 0) {
         result = tryRowShift(row, cells, savedSelection, before, false);
      }

      if (result <= 0 && after != 0) {
         if (before != 0) {
            System.arraycopy(original, 0, cells, 0, cells.length);
         }

         result = tryRowShift(row, cells, savedSelection, after, true);
      }

      selectedIndex = savedSelection;
      return result;
   }

   // Returns the number of shifts that form a group in the row, plus 256 when found in the second direction.
   static int tryRowShift(int row, long[] cells, int selection, int maxSteps, boolean backward) {
      if (isRowFrozen(cells, row)) {
         return -1;
      }

      if (backward) {
         selectedIndex = selection;
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            shiftRow(row, true, cells, false);
            if (groupCount > 0) {
               if (lowestSetBit(foundMasks[0], row * 6) / 6 == row) {
                  selectedIndex = selection;
                  return steps + 256;
               }

               backward = false;
            }
         }
      }

      if (!backward) {
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            shiftRow(row, false, cells, false);
            if (groupCount > 0 && lowestSetBit(foundMasks[0], row * 6) / 6 == row) {
               selectedIndex = selection;
               return steps;
            }
         }
      }

      selectedIndex = selection;
      return -1;
   }

   static int tryColumnShift(int column, long[] cells, int selection, int maxSteps, boolean backward) {
      if (isColumnFrozen(cells, column)) {
         return -1;
      }

      if (backward) {
         selectedIndex = selection;
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            shiftColumn(column, true, cells, false);
            if (groupCount > 0) {
               if (lowestSetBit(foundMasks[0] & colMask << column, 0) % 6 == column) {
                  selectedIndex = selection;
                  return steps + 256;
               }

               backward = false;
            }
         }
      }

      if (!backward) {
         for (int steps = 1; steps < maxSteps + 1; steps++) {
            shiftColumn(column, false, cells, false);
            if (groupCount > 0 && lowestSetBit(foundMasks[0] & colMask << column, 0) % 6 == column) {
               selectedIndex = selection;
               return steps;
            }
         }
      }

      selectedIndex = selection;
      return -1;
   }

   // Occasionally freezes a random free cell, at most twice per round.
   static boolean trySpawnFrozen(long[] cells) {
      if (skipFreeze) {
         skipFreeze = false;
         return false;
      }

      if (!Game.demoMode && Game.mode != 4 && Game.subMode != 3 && freezeEnabled && freezeLimit != 0 && frozenCells == 0L) {
         int frozenCount = countFrozen(cells);
         if (frozenCount >= freezeLimit) {
            return false;
         }

         if (Game.freezeChance > maxFreezeChance) {
            Game.freezeChance = maxFreezeChance;
         }

         Game.freezeChance -= 3 * frozenCount;
         if (nextRandom(100) <= Game.freezeChance) {
            int cell;
            for (cell = nextRandom(36); isInLayer(1L << cell, MARKED_LAYER, cells) || isInLayer(1L << cell, FROZEN_LAYER, cells); cell = nextRandom(36)) {}

            if (firstFreezeTick == -1) {
               firstFreezeTick = tickCount;
            } else {
               if (secondFreezeTick != -1) {
                  return false;
               }

               secondFreezeTick = tickCount;
            }

            addToLayer(1L << cell, FROZEN_LAYER, cells);
            frozenCells |= 1L << cell;
            return true;
         }

         return false;
      }

      return false;
   }

   private static int countFrozen(long[] cells) {
      return bitCount((int) cells[FROZEN_LAYER]) + bitCount((int) (cells[FROZEN_LAYER] >> 32));
   }

   private static void setVariant(long cellBits, int layer) {
      for (int variant = VARIANT_LAYER_FIRST; variant < VARIANT_LAYER_END; variant++) {
         removeFromLayer(cellBits, variant, board);
      }

      addToLayer(cellBits, layer, board);
   }

   static void setStyle(long cellBits, int layer) {
      if (cellBits == -1L) {
         return;
      }

      if (layer == -1) {
         layer = nextRandom(4) + STYLE_LAYER_FIRST;
      }

      removeFromLayer(cellBits, STYLE_LAYER_EXTRA, board);
      removeFromLayer(cellBits, STYLE_LAYER_FIRST, board);
      removeFromLayer(cellBits, STYLE_LAYER_2, board);
      removeFromLayer(cellBits, STYLE_LAYER_3, board);
      removeFromLayer(cellBits, STYLE_LAYER_4, board);
      removeFromLayer(cellBits, STYLE_LAYER_5, board);
      addToLayer(cellBits, layer, board);
   }

   static void setStyleIn(long cellBits, int layer, long[] cells) {
      cells[STYLE_LAYER_EXTRA] &= ~cellBits;
      cells[STYLE_LAYER_FIRST] &= ~cellBits;
      cells[STYLE_LAYER_2] &= ~cellBits;
      cells[STYLE_LAYER_3] &= ~cellBits;
      cells[STYLE_LAYER_4] &= ~cellBits;
      cells[STYLE_LAYER_5] &= ~cellBits;
      cells[layer] |= cellBits;
   }

   static boolean isColumnFrozen(long[] cells, int column) {
      int offset = columnOffset(column, cells);
      boolean frozenHere = columnBits(column, FROZEN_LAYER, cells) > 0L;
      boolean frozenAtTarget = !frozenHere && offset != 0 && columnBits(column + offset, FROZEN_LAYER, cells) > 0L;
      return frozenHere || frozenAtTarget;
   }

   static boolean isRowFrozen(long[] cells, int row) {
      int offset = rowOffset(row, cells);
      boolean frozenHere = (cells[FROZEN_LAYER] & 63L << row * 6) > 0L;
      boolean frozenAtTarget = !frozenHere && offset != 0 && (cells[FROZEN_LAYER] & 63L << (row + offset) * 6) > 0L;
      return frozenHere || frozenAtTarget;
   }

   // Moves the popup up, down, left or right until it overlaps no other popup and stays on the board.
   private static boolean placePopup(int popup) {
      int attempt = 0;
      int x = popupX[popup];
      int y = popupY[popup];
      int width = popupWidth[popup];
      int height = popupHeight[popup];
      int overlapping = 1;
      int right = boardX + 216;
      int bottom = boardY + 216;

      for (int pass = 0; overlapping != 0 && pass < 110; pass++) {
         overlapping = 0;

         for (int other = 0; other < popupX.length; other++) {
            if (popupAge[other] != -1 && other != popup) {
               int otherX = popupX[other];
               int otherY = popupY[other] - popupAge[other];
               if ((otherX >= x && otherX <= x + width || x >= otherX && x <= otherX + popupWidth[other])
                     && (otherY >= y && otherY <= y + height || y >= otherY && y <= otherY + popupHeight[other])
                     || x < boardX || y < boardY || x + width > right || y + height > bottom) {
                  overlapping = 1;
                  attempt++;
                  x = popupX[popup];
                  y = popupY[popup];
                  width = popupWidth[popup];
                  height = popupHeight[popup];
                  if (attempt == 1) {
                     y -= height + 6 + popupHeight[other];
                     break;
                  }

                  if (attempt == 2) {
                     y += height + 6 + popupHeight[other];
                     break;
                  }

                  if (attempt == 3) {
                     x -= width + 6 + popupWidth[other];
                     break;
                  }

                  if (attempt == 4) {
                     x += width + 6 + popupWidth[other];
                     break;
                  }

                  popupAge[popup] = -1;
                  return false;
               }
            }
         }
      }

      popupX[popup] = x;
      popupY[popup] = y;
      popupWidth[popup] = width;
      popupHeight[popup] = height;
      return true;
   }

   private static void addPopup(int x, int y, int width, int height, int value) {
      for (int index = 0; index < popupX.length; index++) {
         if (popupAge[index] == -1) {
            popupX[index] = x;
            popupY[index] = y;
            popupWidth[index] = width;
            popupHeight[index] = height;
            popupValue[index] = value;
            popupShown[index] = false;
            popupAge[index] = 0;
            return;
         }
      }
   }
}
