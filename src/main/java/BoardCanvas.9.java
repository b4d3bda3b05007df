import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class BoardCanvas extends GameCanvas {
   static BoardCanvas instance;
   static int screenWidth;
   static int screenHeight;
   static int centerX;
   static int budget;
   static int boardWidth;
   static int boardHeight;
   static boolean dirty = false;
   static boolean needsRepaint = false;
   static Image[] images = new Image[159];
   static int bubbleCount;
   static int cursor2;
   static Font[] fonts;
   static int cursorY2;
   // Indices into boardState, each slot holding one 36-cell bit mask
   static final int boardHeight2 = boardSlotBase + 1;
   static final int cellStartA = boardHeight2 + 1;
   static final int flagSlot = cellStartA + 1;
   static final int borderSlot = flagSlot + 1;
   static final int cellStartB = borderSlot + 1;
   static final int cornerSlot = cellStartB + 1;
   static final int bgHeight = cornerSlot + 1;
   static final int fourteenSlot = boardSlotMid + 1;
   static final int lockedSlot = boardSlotHigh + 1;
   static final int blockedSlot = lockedSlot + 1;
   static final int nineteenSlot = blockedSlot + 1;
   static final int columnSlot = nineteenSlot + 1;
   static final int resultSlot = columnSlot + 1;
   static final int resultSlot2 = resultSlot + 1;
   static final short[] cellBuffer = new short[400];
   static final int[] flags3 = new int[4];
   static final long[] boardState = new long[boardLongCount];
   static final long[] groupMasks = new long[13];
   static final boolean[] flags2 = new boolean[13];
   static final int[] columnHeights = new int[30];
   static final int[] effectY = new int[30];
   static final int[] effectValue = new int[30];
   static final boolean[] columnDirty = new boolean[30];
   static final int[] columnTargets = new int[30];
   static final int[] heights = new int[12];
   static final int[] rowFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] cellOffsets = new int[36];
   static int selectedIndex = -1;
   static boolean aborted = false;
   static int bestRow = -1;
   static int bestCount = -1;
   static int dragOffset = -1;
   static long colMask = 0L;
   static int groupCount;
   static int dragRow;
   static int dragColumn;
   static int hoverRow = -1;
   static int colTarget = -1;
   static int moveDx;
   static int colDelta;
   static int firstHint = -1;
   static int hoverY = -1;
   static long accumulator = 0L;
   static int score = 0;
   static int lives;
   static int animTimer = 0;
   static final int glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
   static int cellPad;
   static int boardX = 0;
   static int boardY = 0;
   static int bgPhase = 0;
   static int boardSize = 216;
   static final int[][] lookupTables = new int[12][64];
   // Groups of four: x, y, remaining frames, animation frame
   static final int[] floatTexts = new int[40];
   static final int[] markerCells = new int[32];
   static final int[] markerX = new int[32];
   static final int[] markerY = new int[32];
   static final int[] markerFrame = new int[32];
   static int cursorFrame = 0;
   static int bubbleWidth = 0;
   static int bubbleHeight = 0;
   static final int[] edgeX = new int[128];
   static final int[] edgeY = new int[128];
   static int slideOffset = 0;
   static boolean needsRedraw = true;
   static boolean allFits;
   static int lastHover = -1;
   private static Player player = null;

   // Collects the exposed edges of every group's cells, then chains them
   // into one outline polygon per group in lookupTables.
   private static void buildRowPolygons() {
      for(int index = 0; index < groupCount; ++index) {
         int edgeCount = -1;
         animTimer |= 1 << index;
         rowFlags[index] = 0;

         int rowIndex;
         int col;
         for(int cellIndex = 0; cellIndex < 36; ++cellIndex) {
            if ((groupMasks[index] & 1L << cellIndex) != 0L) {
               col = cellIndex % 6;
               rowIndex = cellIndex / 6;
               if (rowIndex == 0 || (groupMasks[index] & 1L << cellIndex - 6) == 0L) {
                  ++edgeCount;
                  edgeX[edgeCount] = boardX + col * 36;
                  edgeX[edgeCount + 1] = boardY + rowIndex * 36;
                  edgeY[edgeCount] = boardX + col * 36 + 36;
                  edgeY[edgeCount + 1] = boardY + rowIndex * 36;
                  ++edgeCount;
               }

               if (col == 0 || (groupMasks[index] & 1L << cellIndex - 1) == 0L) {
                  ++edgeCount;
                  edgeX[edgeCount] = boardX + col * 36;
                  edgeX[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  edgeY[edgeCount] = boardX + col * 36;
                  edgeY[edgeCount + 1] = boardY + rowIndex * 36;
                  ++edgeCount;
               }

               if (rowIndex == 5 || (groupMasks[index] & 1L << cellIndex + 6) == 0L) {
                  ++edgeCount;
                  edgeX[edgeCount] = boardX + col * 36 + 36;
                  edgeX[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  edgeY[edgeCount] = boardX + col * 36;
                  edgeY[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  ++edgeCount;
               }

               if (col == 5 || (groupMasks[index] & 1L << cellIndex + 1) == 0L) {
                  ++edgeCount;
                  edgeX[edgeCount] = boardX + col * 36 + 36;
                  edgeX[edgeCount + 1] = boardY + rowIndex * 36;
                  edgeY[edgeCount] = boardX + col * 36 + 36;
                  edgeY[edgeCount + 1] = boardY + rowIndex * 36 + 36;
                  ++edgeCount;
               }
            }
         }

         col = 0;
         rowIndex = col + 1;
         lookupTables[index][col] = edgeX[0];
         col = rowIndex + 1;
         lookupTables[index][rowIndex] = edgeX[0 + 1];
         rowIndex = col + 1;
         lookupTables[index][col] = edgeY[0];
         col = rowIndex + 1;
         lookupTables[index][rowIndex] = edgeY[0 + 1];

         for(rowIndex = 2; rowIndex != edgeCount + 2 + 1; rowIndex += 2) {
            for(int edge = 2; edge < edgeCount; edge += 2) {
               if (lookupTables[index][rowIndex] == edgeX[edge] && lookupTables[index][rowIndex + 1] == edgeX[edge + 1]) {
                  lookupTables[index][col++] = edgeY[edge];
                  lookupTables[index][col++] = edgeY[edge + 1];
               }
            }
         }

         if (rowIndex > cursorFrame) {
            cursorFrame = rowIndex;
         }

         heights[index] = rowIndex;
      }

   }

   private static void drawSelectionRings(Graphics graphics) {
      int x = graphics.getClipX();
      int y = graphics.getClipY();
      int widthND = graphics.getClipWidth();
      int heightND = graphics.getClipHeight();
      graphics.setClip(boardX, boardY, boardSize, boardSize);
      int totalCount = countSetBits(boardState);
      int index = -1;
      int drawCount = 0;

      for(int cellIdx = 0; cellIdx < totalCount; ++cellIdx) {
         int px = boardX;
         int py = boardY;
         int diameter = 36;
         index = lowestSetBit(boardState[boardHeight2], index + 1);
         if (index == -1) {
            return;
         }

         py += index / 6 * 36;
         px += index % 6 * 36;
         if ((accumulator & 1L << index) != 0L) {
            ++drawCount;
            if (drawCount == 2 || firstHint == -1) {
               diameter = 36 + hoverY;
            } else if (drawCount == 1) {
               diameter = 36 + firstHint;
            }

            int inset = Math.max(diameter / 36, 4);
            graphics.setColor(8355711);
            graphics.drawArc(px, py, diameter, diameter, 0, 360);

            int i;
            for(i = 1; i <= inset; ++i) {
               graphics.setColor(15921906);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, 0, 360);
            }

            for(i = 1; i <= inset; ++i) {
               graphics.setColor(11382189);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, inset - i, 90 + inset - i * 3);
            }

            for(i = 1; i <= inset; ++i) {
               graphics.setColor(12237498);
               graphics.drawArc(px + i, py + i, diameter - i * 2, diameter - i * 2, 190 + inset - i, 70 + inset - i * 4);
            }

            graphics.setColor(8355711);
            graphics.drawArc(px + inset + 1, py + inset + 1, diameter - inset * 2, diameter - inset * 2, 0, 360);
            graphics.setClip(x, y, widthND, heightND);
         }
      }

   }

   private static void drawMarkers(Graphics graphics) {
      int totalCount;
      if ((totalCount = countSetBits(boardState)) == 0) {
         return;
      }

      int cell = -1;

      for(int drawn = 0; drawn < totalCount; ++drawn) {
         graphics.setClip(boardX, boardY, boardSize, boardSize);
         int originX = boardX;
         int originY = boardY;
         if ((cell = lowestSetBit(boardState[boardHeight2], cell + 1)) == -1) {
            return;
         }

         int y = originY + cell / 6 * 36;
         int x = originX + cell % 6 * 36;
         if (Game.state == 9) {
            if (dragColumn != cell % 6 && colTarget != cell % 6) {
               if (dragRow == cell / 6 || hoverRow == cell / 6) {
                  x += moveDx;
               }
            } else {
               y += colDelta;
            }
         }

         if ((accumulator & 1L << cell) == 0L) {
            graphics.clipRect(x, y, cellRow(126), cellColumn(126));
            drawBox(graphics, 126, x, y, 20);
         }

         boolean found = false;
         int slot = -1;

         for(int i = 0; i < 30; ++i) {
            if (markerCells[i] != -1 && markerCells[i] == cell) {
               found = true;
               slot = i;
               break;
            }
         }

         if (found) {
            if (markerFrame[slot] == 5) {
               markerCells[slot] = -1;
            } else {
               drawMarker(graphics, x + markerX[slot], y + markerY[slot], markerFrame[slot]);
               ++markerFrame[slot];
            }
         } else if (nextRandom(7) == 1) {
            for(int i = 0; i < 30; ++i) {
               if (markerCells[i] == -1) {
                  markerCells[i] = cell;
                  markerFrame[i] = 0;
                  int offset = nextRandom("".length() / 2) * 2;
                  markerX[i] = "".charAt(offset);
                  markerY[i] = "".charAt(offset + 1);
                  break;
               }
            }
         }
      }

      graphics.setClip(0, 0, boardWidth, boardHeight);
   }

   private static void drawBoard(Graphics graphics, int tick, int left, int top) {
      graphics.setClip(left, top, 216, 216);
      allFits = true;
      if (Game.fallStep == 0) {
         slideOffset = 0;
      }

      slideOffset += Game.fallStep;

      for(int cell = 0; cell < 36; ++cell) {
         long cellBit = 1L << cell;
         int owner;
         if ((owner = findOwner(cellBit, boardState)) >= 0) {
            boolean selected = false;
            int column = cell % 6;
            int x = left + column * 36;
            if (selectedIndex == cell) {
               selected = true;
            } else if ((boardState[blockedSlot] & cellBit) != 0L) {
               continue;
            }

            int target;
            int offset;
            int y;
            if (cellOffsets[cell] >= 0) {
               if ((boardState[resultSlot] & 1L << cell) == 0L) {
                  target = cellOffsets[cell] * 36;
                  offset = slideOffset;
                  y = top + cell / 6 * 36 + Math.min(offset, target);
               } else {
                  target = cellOffsets[cell] * 36;
                  offset = -Game.riseOffset;
                  y = top + cell / 6 * 36 + Math.min(offset, target);
               }
            } else {
               // Negative entries pack the rows above the board in the high half
               // and the number of rows to fall in the low half.
               int rowsAbove = -cellOffsets[cell] >> 16;
               int fallRows = -cellOffsets[cell] & 0xffff;
               int delay = Math.min(20 * -rowsAbove + tick * 3, 0);
               if (aborted && column == bestRow) {
                  target = (fallRows + bestCount) * 36;
                  offset = slideOffset + delay;
                  y = top - 36 * rowsAbove + Math.min(offset, target) - bestCount * 36;
               } else if ((boardState[resultSlot] & colMask << cell % 6) == 0L) {
                  target = fallRows * 36;
                  offset = slideOffset + delay;
                  y = top - 36 * rowsAbove + Math.min(slideOffset + delay, fallRows * 36);
               } else {
                  target = fallRows * 36;
                  offset = -Game.riseOffset - 20 * rowsAbove;
                  y = top - 36 * rowsAbove + Math.min(target, offset);
               }
            }

            if (offset < target) {
               allFits = false;
            }

            if (canPlace(1L << cell, resultSlot, boardState)) {
            }

            paintCard(graphics, cell, x, y, -1, selected);
            if (canPlace(cellBit, boardHeight2, boardState)) {
               graphics.setClip(left, top, 216, 216);
               graphics.clipRect(x, y, cellRow(126), cellColumn(126));
               drawBox(graphics, 126, x, y, 20);
            }
         }
      }

      if (!aborted && selectedIndex >= 0 && bestRow >= 0) {
         for(int i = 0; i < bestCount; ++i) {
            int x = left + bestRow * 36;
            int rowsAbove = bestCount - i + dragOffset;
            int fallRows = dragOffset + bestCount;
            int y = top - 36 * rowsAbove + Math.min(slideOffset, fallRows * 36);
            paintCellFrame(graphics, 6 * i + bestRow, x, y, flags3[bestCount - i - 1], false);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawScoreBar(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (Game.mode == 2) {
         drawInt(graphics, Game.level + 1, 202, 8, 1);
         return;
      }

      if (Game.mode != 4 && !Game.overlayShown) {
         int level = Math.max(Game.level, 1);
         int pad = 0;
         if (Game.mode != 3) {
            drawInt(graphics, level, 216 - 6, 260 - 10, 1);
         } else {
            drawInt(graphics, level - 4, 216 - 6, 260 - 10, 1);
         }
      }

      int points = score - lives;
      int x = 216 - measureInt(points, 0);
      if (lastHover != points || needsRedraw) {
         graphics.setColor(0);
         graphics.fillRect(158, 4, 58, 17);
      }

      if (lastHover != points || needsRedraw) {
         drawInt(graphics, points, x, bgPhase, 0);
      }

      lastHover = points;
      needsRedraw = false;
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static int drawNumber(Graphics graphics, int value, int x, int y, int font, int style) {
      int width = 0;
      if (value > 9) {
         int prefixWidth = drawNumber(graphics, value / 10, x + 0, y, font, style);
         width += prefixWidth;
         width += 0;
      }

      char glyph = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (glyphCount / 1));
      drawChar(graphics, glyph, x + width, y, font);
      width += charIndex(glyph, font);
      return width;
   }

   private static void drawEffects(Graphics graphics) {
      if (!Game.overlayShown && Game.state != 3 && Game.state != 10) {
         int frameRow = 0;

         for(int i = 0; i < columnHeights.length; ++i) {
            graphics.setClip(boardX, boardY, boardSize, boardSize);
            if (columnTargets[i] != -1) {
               ++columnTargets[i];
               int rise = columnTargets[i] * -1;
               if (columnTargets[i] == 20) {
                  columnTargets[i] = -1;
               }

               if (!columnDirty[i] && relaxSpritePosition(i)) {
                  columnDirty[i] = true;
               }

               if (columnDirty[i]) {
                  frameRow = 0;
                  if (20 + rise <= 0) {
                     frameRow = 0 - (20 + rise) / 2;
                  }

                  if (effectValue[i] == -2000) {
                     int shift = frameRow * 16;
                     graphics.clipRect(columnHeights[i], effectY[i] + rise, cellRow(52), 16);
                     drawBox(graphics, 52, columnHeights[i], effectY[i] + rise - shift, 20);
                  } else if (effectValue[i] == -1000) {
                     int shift = frameRow * 16;
                     graphics.clipRect(columnHeights[i], effectY[i] + rise, cellRow(138), 16);
                     drawBox(graphics, 138, columnHeights[i], effectY[i] + rise - shift, 20);
                  } else if (effectValue[i] <= 0) {
                     graphics.clipRect(columnHeights[i] - 1, effectY[i] + rise, bubbleWidth, bubbleHeight - -2);
                     drawBox(graphics, 18, columnHeights[i] - bubbleWidth * 10, effectY[i] + rise - frameRow * bubbleHeight, 20);
                     graphics.setClip(boardX, boardY, boardSize, boardSize);
                     drawNumber(graphics, effectValue[i] * -1, columnHeights[i] + bubbleWidth, effectY[i] + rise, 1, frameRow);
                  } else {
                     drawNumber(graphics, effectValue[i], columnHeights[i], effectY[i] + rise, 1, frameRow);
                  }
               }
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   private static void drawFloatTexts(Graphics graphics) {
      graphics.setClip(boardX, boardY, boardSize, boardSize);
      if (floatTexts[0] != -1) {
         int left = 0;
         int top = 0;
         int width = 0;
         int height = 0;

         for(int i = 0; i < floatTexts.length; i += 4) {
            if (floatTexts[i + 2] >= 0) {
               --floatTexts[i + 2];
               ++floatTexts[i + 3];
               int frame = floatTexts[i + 3] % 4;
               char lift = "".charAt(2 * frame + 1);
               char clipWidth = "".charAt(2 * frame);
               char clipHeight = "".charAt(2 * frame + 1);
               graphics.clipRect(floatTexts[i + 0] - (cellPad >> 1), floatTexts[i + 1], clipWidth, clipHeight);
               drawBox(graphics, 6, floatTexts[i + 0] - (cellPad >> 1), floatTexts[i + 1] - lift, 20);
               graphics.setClip(boardX, boardY, boardSize, boardSize);
               graphics.clipRect(floatTexts[i + 0] - (cellPad >> 1), floatTexts[i + 1], clipWidth, clipHeight);
               drawBox(graphics, 6, floatTexts[i + 0] - (cellPad >> 1), floatTexts[i + 1] - lift, 20);
            } else {
               floatTexts[i + 0] = -1;
               floatTexts[i + 1] = -1;
               floatTexts[i + 2] = -1;
               floatTexts[i + 3] = -1;
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   static void addFloatText(int x, int y, int frames) {
      int slot = 0;
      while (floatTexts[slot] >= 0) {
         slot += 4;
         if (slot >= floatTexts.length) {
            return;
         }
      }

      floatTexts[slot + 0] = x;
      floatTexts[slot + 1] = y;
      floatTexts[slot + 2] = frames;
      floatTexts[slot + 3] = nextRandom(4);
   }

   private static void drawMarker(Graphics graphics, int x, int y, int frame) {
      int base = 0;
      int shift;
      if (frame == 3) {
         shift = 2;
      } else if (frame == 4) {
         shift = 4;
      } else {
         if (frame > 4) {
            return;
         }

         shift = 0;
      }

      graphics.setClip(boardX, boardY, boardSize, boardSize);
      graphics.clipRect(x, y, 9, 9);
      drawBox(graphics, 32, x - (frame - shift) * 9, y, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawResultPanel(Graphics graphics) {
      if (Game.panelTitle >= 0) {
         int lineHeight = getFontHeight(5);
         int panelHeight;
         int top;
         if (Game.panelExtra < 0) {
            panelHeight = 2 * lineHeight + 4 * cellColumn(130) + cellColumn(43);
            panelHeight += 8;
         } else {
            panelHeight = 3 * lineHeight + 4;
            if (Game.panelFooter >= 0) {
               panelHeight += lineHeight;
            }

            panelHeight += 8;
         }

         top = boardY + boardSize / 2 - panelHeight / 2;
         drawRoundedPanel(graphics, boardX, top, boardSize, panelHeight, 18);
         if (Game.panelExtra < 0 && Game.state == 4) {
            // Direction icons; a pressed key shows the icon's second frame
            int size = cellRow(110) >> 1;
            int frameX = (Game.keyState & 4096) != 0 ? size + 1 : 0;
            int iconX = centerX - 2 * size;
            int iconY = budget - size / 2;
            graphics.setClip(iconX, iconY, size, cellColumn(110));
            drawBox(graphics, 110, iconX - frameX, iconY, 20);
            size = cellRow(109) >> 1;
            frameX = (Game.keyState & 8192) != 0 ? 0 : size;
            iconX = centerX + size;
            iconY = budget - size / 2;
            graphics.setClip(iconX, iconY, size, cellColumn(109));
            drawBox(graphics, 109, iconX - frameX, iconY, 20);
            size = cellRow(130) >> 1;
            iconX = centerX - size / 2;
            iconY = budget + size;
            frameX = (Game.keyState & 32768) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, cellColumn(130));
            drawBox(graphics, 130, iconX - frameX, iconY, 20);
            size = cellRow(129) >> 1;
            iconX = centerX - size / 2;
            iconY = budget - size * 2;
            frameX = (Game.keyState & 16384) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, cellColumn(129));
            drawBox(graphics, 129, iconX - frameX, iconY, 20);
            size = cellRow(43) >> 1;
            iconX = centerX - size / 2;
            iconY = budget - size / 2;
            frameX = (Game.keyState & 65536) != 0 ? size : 0;
            graphics.setClip(iconX, iconY, size, cellColumn(43));
            drawBox(graphics, 43, iconX - frameX, iconY, 20);
            top += 4;
         } else {
            top = boardY + boardSize / 2 - 3 * lineHeight / 2;
            if (Game.panelFooter >= 0) {
               top -= lineHeight / 2;
            }
         }

         int textX = centerX;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         drawText(graphics, Game.panelTitle, textX, top, 5, 2);
         drawText(graphics, Game.panelText, textX, top + lineHeight, 5, 2);
         if (Game.panelExtra >= 0) {
            drawText(graphics, Game.panelExtra, textX, top + 2 * lineHeight, 5, 2);
         }

         if (Game.panelFooter >= 0) {
            drawText(graphics, Game.panelFooter, textX, top + 3 * lineHeight, 5, 2);
         }

      }
   }
}
