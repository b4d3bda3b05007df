import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas
  extends GameCanvas
{
  static BoardCanvas instance;
  
  static final int[] flags3 = new int[4];
  
  static final long[] boardState = new long[((BoardCanvas)null).boardLongCount];
  
  static final int[] cellOffsets2 = new int[36];
  
  static final int[] candidateIndex = new int[13];
  
  static final int[] heights = new int[12];
  
  static final int[] rowFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  
  static final int[] bottomSlot = new int[36];
  
  static final int[] cellGroupA = new int[36];
  
  static final int[] cellDelay = new int[36];
  
  static final int[] cellPrevB = new int[36];
  
  static int lastInput = 0;
  
  static int selectedIndex = -1;
  
  static int difficulty = 2;
  static boolean animating = false;
  
  static int groupCount;
  static int dragRow;
  static int dragColumn;
  static int hoverRow = -1;
  static int colTarget = -1;
  
  static int moveDx;
  
  static int colDelta;
  
  static boolean hidden;
  
  static int elapsedTicks = 0;
  static int coins;
  static int cursorRow2 = -1;
  static int cursorCol2 = 3;
  static int itemCount;
  static int layoutMode = 1;
  static boolean drawText = true;
  static int cellPad;
  static int boardX = 0;
  
  static int boardY = 0;
  
  static int boardSize = 216;
  static final int[] emptyIntsE = {};
  static final int[][] lookupTables = new int[12][64];
  
  static final int[] floatTexts = new int[40];
  
  static final int[] queueY = new int[40];
  static final String[] emptyStrings = { "" };
  static final String[] fontNamesB = { "" };
  static int labelIndex = 0;
  static int frameCounter = 0;
  
  static int cursorBlink = 0;
  static int blinkPhase = 7;
  static int activeChannel = -1;
  public static int bottomY = ((BoardCanvas)null).boardY + ((BoardCanvas)null).boardSize + 35;
  
  static int boardHalfWidth;
  
  static int boardHalfHeight;
  
  static boolean needsRedraw = true;
  
  private static void paintStatus(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if ((needsRedraw) || (Game.state == 3))
    {
      if (Game.mode != 2)
      {
        drawImage(g, (int) "".charAt(labelIndex), 0, 296, 20);
      }
      else
      {
        drawImage(g, (int) "".charAt(labelIndex), 0, 296, 20);
        drawImage(g, (int) "".charAt(labelIndex), 0, 296, 20);
      }
      if (Game.mode == 2)
      {
        paintText(g, fontNamesB[labelIndex]);
        paintText(g,
          "");
        for (int k = 0; k < itemCount; k++)
        {
          if (Game.currentPlayer != k) {
            paintPlayerMarker(g, 40 + 40 * k, bottomY, 3, Game.round, k);
          }
        }
        paintPlayerMarker(g, 40 + 40 * Game.currentPlayer, bottomY, 5, Game.round, Game.currentPlayer);
      }
      else if (Game.mode == 4)
      {
        int index = 0;
        drawImage(g, (int) "".charAt(0), 0, 296, 20);
        paintText(g, emptyStrings[0]);
        paintText(g,
          "");
      }
      else
      {
        paintText(g, emptyStrings[labelIndex]);
        paintText(g,
          "");
        paintMessage(g);
      }
    }
    if (floatTexts[0] != -1) {
      paintFloatTexts(g);
    }
    if ((Game.timed) || (Game.mode == 4) || (Game.timed) || (Game.mode == 1) || (Game.mode == 3) || (Game.state == 10))
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((Game.timed) || (Game.round > 0))
      {
        int percent;
        if (Game.mode == 4)
        {
          // find the step that frameCounter falls into; each step is 10 longer than the last
          int total = 0;
          int steps = 0;
          for (; total <= frameCounter; total += 200 + 10 * steps) {
            steps++;
          }
          int previous = total - (200 + 10 * steps);
          steps--;
          percent = (frameCounter - previous) * 100 / (200 + steps * 10);
        }
        else
        {
          percent = elapsedTicks * 100 / coins;
        }
        if (percent > 100) {
          percent = 100;
        }
        g.setColor(emptyIntsE[blinkPhase]);
        int barWidth = 187 * percent / 100;
        g.fillRect(36, 274, barWidth - 1, 7);
        g.drawLine(36 + barWidth - 1, 275, 36 + barWidth - 1, 279);
      }
      int frameY = blinkPhase * 22;
      g.clipRect(13, 266, 23, 22);
      drawImage(g, 19, 13, 266 - frameY, 20);
      if (Game.tick % 2 == 0) {
        blinkPhase--;
      }
      if (blinkPhase < 0) {
        blinkPhase = 7;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void clearArea(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
    g.setColor(0);
    g.fillRect(x, y, width, height);
  }
  
  private static void paintSelection(Graphics g)
  {
    needsRedraw |= animating;
    int x = needsRedraw ? 0 : boardX;
    int y = needsRedraw ? 0 : boardY;
    int width = needsRedraw ? screenWidth : boardSize;
    int height = needsRedraw ? screenHeight : boardSize;
    if (needsRedraw) {
      clearArea(g, x, y, width, height);
    }
    if ((!animating) && (!Game.overlayMode))
    {
      int column = cursorCol2;
      int row = cursorRow2;
      if (Game.state == 9)
      {
        g.setColor(8323072);
        if (column > -1)
        {
          if (columnSpan(column, boardState) != 0) {
            g.fillRect(boardX + selectedIndex % 6 * 36 + 4, boardY, 64, 216);
          } else {
            g.fillRect(boardX + column * 36 + 4, boardY, 28, 216);
          }
        }
        else if (rowSpan(row, boardState) != 0) {
          g.fillRect(boardX, boardY + selectedIndex / 6 * 36 + 4, 216, 64);
        } else {
          g.fillRect(boardX, boardY + row * 36 + 4, 216, 28);
        }
      }
      else if ((Game.state == 5) || (layoutMode == 1) || (layoutMode == 3))
      {
        if (hidden) {
          return;
        }
        g.setColor(emptyIntsE[blinkPhase]);
        if (column > -1)
        {
          if (columnSpan(column, boardState) != 0) {
            g.fillRect(boardX + selectedIndex % 6 * 36 + 4, boardY, 63, 216);
          } else {
            g.fillRect(boardX + column * 36 + 4, boardY, 27, 216);
          }
        }
        else if (rowSpan(row, boardState) != 0) {
          g.fillRect(boardX, boardY + selectedIndex / 6 * 36 + 4, 216, 63);
        } else {
          g.fillRect(boardX, boardY + row * 36 + 4, 216, 27);
        }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }
  
  private static void paintParticles(Graphics g, int cell, int x, int y)
  {
    if (hasBit(1L << cell, resultSlot, boardState)) {
      y -= cursorBlink;
    }
    // five values per particle: x, y, ..., ..., frame
    for (int k = 0; k < 40; k += 5)
    {
      g.setClip(boardX, boardY, boardSize, boardSize);
      int frameX = queueY[k + 4] / 3 * 9;
      int px = x + 18 + queueY[k + 0];
      int py = y + 18 + queueY[k + 1];
      g.clipRect(px, py, 9, 9);
      drawImage(g, 32, px - frameX, py, 20);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintBoard(Graphics g, int originX, int originY)
  {
    drawText = true;
    g.setClip(originX, originY, boardSize, boardSize);
    for (int cell = 0; cell < 36; cell++)
    {
      long bit = 1L << cell;
      boolean locked = (boardState[blockedSlot] & bit) != 0L;
      if ((findOwner(bit, boardState) != -1) || (hasBit(bit, cellStartA, boardState)))
      {
        int column = cell % 6;
        int row = cell / 6;
        int shiftX = 0;
        int shiftY = 0;
        int offsetX = column * 36;
        int cellY = originY + row * 36;
        int cellX = originX + offsetX;
        if ((animating) || (dragColumn == column) || (colTarget == column))
        {
          shiftY = colDelta;
          if ((animating) && (column % 2 == 0)) {
            shiftY = -shiftY;
          }
          // cards sliding off one edge reappear at the opposite edge
          if ((row == 5) && (shiftY < 0))
          {
            int wrapped = cell - 30;
            if (cell - 6 == selectedIndex)
            {
              paintCellFrame(g, wrapped, cellX, shiftY + cellY + 36, -1, false);
              paintCellFrame(g, wrapped + 1, cellX + 36, shiftY + cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, wrapped, cellX, shiftY + cellY + 36, -1, locked);
            }
          }
          else if ((row == 0) && (shiftY > 0))
          {
            int wrapped = cell + 30;
            if (cell == selectedIndex)
            {
              paintCellFrame(g, wrapped, cellX, originY - 36 + shiftY, -1, false);
              paintCellFrame(g, wrapped + 1, cellX + 36, originY - 36 + shiftY, -1, false);
            }
            else
            {
              paintCellFrame(g, wrapped, cellX, originY - 36 + shiftY, -1, locked);
            }
          }
        }
        if ((dragRow == row) || (hoverRow == row))
        {
          shiftX = moveDx;
          if ((column == 5) && (moveDx < 0))
          {
            if (cell - 1 == selectedIndex)
            {
              paintCellFrame(g, cell - 5, shiftX + cellX + 36, cellY, -1, false);
              paintCellFrame(g, cell - 5 + 6, shiftX + cellX + 36, shiftY + cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, cell - 5, shiftX + cellX + 36, cellY, -1, locked);
            }
          }
          else if ((column == 0) && (moveDx > 0))
          {
            if (cell == selectedIndex)
            {
              paintCellFrame(g, cell + 6 - 1, originX - 36 + shiftX, cellY, -1, false);
              paintCellFrame(g, cell + 6 - 1 + 6, originX - 36 + shiftX, cellY + 36, -1, false);
            }
            else
            {
              paintCellFrame(g, cell + 6 - 1, originX - 36 + shiftX, cellY, -1, locked);
            }
          }
        }
        paintCard(g, cell, shiftX + cellX, shiftY + cellY, -1, locked);
      }
    }
    g.setClip(0, 0, boardWidth, boardHeight);
  }
  
  private static void paintMessage(Graphics g)
  {
    int messageWidth = cellRow(34) * difficulty;
    
    int startX = (boardWidth - messageWidth) / 2;
    
    for (int k = 0; k < difficulty; k++)
    {
      if ((activeChannel != -1) && ((activeChannel == -1) || (k == difficulty - 1)))
      {
        if (activeChannel != -1)
        {
          int lineY = "".charAt(2 * activeChannel + 1);
          
          int height = lineY - cellColumn(34);
          int yOffset = 249 - height / 2;
          int yRise = "".charAt(2 * activeChannel + 1);
          int charWidth = "".charAt(2 * activeChannel);
          
          g.setClip(startX - (cellPad - cellRow(34)) / 2, yOffset, charWidth, lineY);
          drawImage(g, 6, startX - (cellPad - cellRow(34)) / 2, yOffset - yRise, 20);
          
          activeChannel--;
        }
      }
      else {
        drawImage(g, 34, startX, 249, 20);
      }
      
      startX += cellRow(34);
    }
  }
  
  private static void paintCardSymbols(Graphics g, int forIndex)
  {
    g.setClip(boardX, boardY, boardSize, boardSize);
    
    int iconWidth = cellRow(35);
    int iconHeight = cellColumn(35) / 8;
    
    int x = boardX;
    int y = boardY;
    
    int xOffset = 0;
    int yOffset = 0;
    
    int start = 0;
    int end = 36;
    if (forIndex != -1)
    {
      start = forIndex;
      end = forIndex + 1;
    }
    
    for (int k = start; k < end; k++)
    {
      int nextY;
      if (cellDelay[k] > -1)
      {
        if ((nextY = cellDelay[k]) < 0) return;
        if (cellPrevB[k] == -1) return;
        nextY *= 4;
        
        int symbolIndex = "".charAt(cellPrevB[k]);
        if (cellDelay[k] > 6)
        {
          if (cellDelay[k] == 7) {
            yOffset = 1;
          }
          else
          {
            yOffset = 2;
          }
        }
        
        int baseX = x + k % 6 * 36;
        int baseY = y + k / 6 * 36;
        
        // seven symbol copies at fixed spots inside the cell
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 3 + yOffset, baseY + nextY + iconHeight, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 3, baseY, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 36 - 9 + yOffset, baseY - 3 - iconHeight + nextY, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 9, baseY - 3, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 18 + yOffset, baseY + nextY, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 18, baseY, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 14 + yOffset, baseY + 17 + nextY + iconHeight, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 14, baseY + 17, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 36 - 15 + yOffset, baseY + 23 - iconHeight + nextY, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 15, baseY + 23, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + 7 + yOffset, baseY + 36 - 7 + nextY, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 7, baseY + 36 - 7, 20);
        
        g.setClip(boardX, boardY, boardSize, boardSize);
        g.clipRect(baseX + yOffset + 36 - 3, baseY + 36 - 11 + nextY + iconHeight * 2, iconWidth - yOffset * 2, iconHeight);
        drawImage(g, symbolIndex, baseX + 36 - 3, baseY + 36 - 11, 20);
      }
    }
    g.setClip(0, 0, boardWidth, boardHeight);
  }
  
  private static void paintLabels(Graphics g)
  {
    int k = 0;int m = 0;int width = 0;int height = 0;
    for (int n = 0; n < 36; n++)
    {
      if (bottomSlot[n] > -1)
      {
        if ((m = bottomSlot[n]) == -1) return;
        if (cellGroupA[n] == -1) return;
        g.setClip(boardX, boardY, boardSize, boardSize);
        
        int symbolIndex = "".charAt(cellGroupA[n]);
        int yOffset = "".charAt(2 * m + 1);
        width = "".charAt(2 * m);
        height = "".charAt(2 * m + 1);
        int x = boardX + n % 6 * 36 - 9;
        int y = boardY + n / 6 * 36 - (height - 36) / 2;
        g.clipRect(x, y, width, height);
        drawImage(g, symbolIndex, x, y - yOffset, 20);
      }
    }
    g.setClip(0, 0, boardWidth, boardHeight);
  }
  
  private static void paintCellFrame(Graphics g, int noCardIndex, int x, int y, int specialIndex, boolean highlight)
  {
    paintCard(g, noCardIndex, x, y, specialIndex, highlight);
  }
  
  private static void paintCard(Graphics g, int noCardIndex, int x, int y, int specialIndex, boolean highlight)
  {
    g.setClip(boardX, boardY, boardSize, boardSize);
    
    long cellBit = 1L << noCardIndex;
    int cardIndex;
    if ((cardIndex = findOwner(cellBit, boardState)) == -1) {
      return;
    }
    
    int yCutOff = 0;
    int cardW;
    if ((specialIndex < 0) && (highlight)) {
      cardW = 72;
    } else {
      cardW = 36;
    }
    
    if (!highlight)
    {
      yCutOff = cellOffsets2[noCardIndex];
      if (yCutOff > boardHalfHeight) {
        yCutOff = boardHalfWidth - yCutOff;
      }
      yCutOff *= cardW;
    }
    
    if (cardIndex >= 0)
    {
      if ((specialIndex < 0) && (highlight))
      {
        if (noCardIndex == selectedIndex)
        {
          g.clipRect(x, y, cardW, cardW);
          drawImage(g, (int) "".charAt(cardIndex), x, y, 20);
        }
      }
      else
      {
        if (specialIndex >= 0) {
          cardIndex = specialIndex;
        }
        g.clipRect(x, y, cardW, cardW);
        drawImage(g, (int) "".charAt(cardIndex), x, y - yCutOff, 20);
      }
      
      if (Game.overlayMode)
      {
        if (!highlight)
        {
          g.clipRect(x, y, cardW, cardW);
          x += 9;
          y += 18;
        }
        else if (drawText)
        {
          g.clipRect(x, y, cardW, cardW);
          x += 28;
          y += 48;
          drawImage(g, (int) "".charAt(cardIndex), x, y, 20);
          drawText = false;
        }
        
        if (!highlight)
        {
          drawImage(g, (int) "".charAt(cardIndex), x, y, 20);
        }
      }
    }
    
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintDigits(Graphics g)
  {
    int digitWidth = cellRow(54);
    int halfWidth = digitWidth >> 1;
    
    for (int n = 0; n < groupCount; n++)
    {
      int v;
      if ((v = rowFlags[n]) != -1)
      {
        int m = (heights[n] / 2 - 1) * 3;
        
        int skipped = 0;
        int frame = 4;
        int topBoundry = m + 5 - 1;
        if (v <= 5)
        {
          skipped = 5 - v;
        }
        else if (v > m)
        {
          frame = topBoundry - v;
        }
        int count = frame - skipped + 1;
        
        if (v > m) {
          v = m;
        }
        int z = v % 3;
        
        for (int k = v; k >= v - count; k--)
        {
          int index = k / 3 * 2;
          int xOffset = 0;int yOffset = 0;
          if (topBoundry <= 0) return;
          // step direction follows the segment between two consecutive points
          if (lookupTables[n][index + 2] == lookupTables[n][index])
          {
            if (lookupTables[n][index + 1] > lookupTables[n][index + 3]) { yOffset = -18;
            } else {
              yOffset = 18;
            }
          }
          else if (lookupTables[n][index] > lookupTables[n][index + 2]) { xOffset = -18;
          } else {
            xOffset = 18;
          }
          g.setClip(boardX, boardY, boardSize, boardSize);
          g.clipRect(lookupTables[n][index] - halfWidth + xOffset * z, lookupTables[n][(index + 1)] - halfWidth + yOffset * z, digitWidth, digitWidth);
          
          drawImage(g, (int) "".charAt(candidateIndex[n]), lookupTables[n][index] - halfWidth + xOffset * z, lookupTables[n][(index + 1)] - halfWidth + yOffset * z - frame-- * digitWidth, 20);
          
          if (z == 0) z = 3;
          z--;
        }
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  static int screenWidth;
  
  static int screenHeight;
  
  static int centerX;
  
  static int budget;
  
  static int boardWidth;
  
  static int boardHeight;
  
  static Image[] images = new Image[159];
  
  static int bubbleCount;
  
  static int cursor2;
  
  static int cursorX3;
  
  static int cursorY2;
  
  static final int baseSlot = "".length();
  static final int lastCharIndex = "".length() - 1;
  static final int boardWidth2 = ((BoardCanvas)null).baseSlot;
  static final int cellStartA = ((BoardCanvas)null).boardHeight2 + 1;
  static final int cellStartB = ((BoardCanvas)null).borderSlot + 1;
  static final int blockedSlot = ((BoardCanvas)null).lockedSlot + 1;
  static final int resultSlot = ((BoardCanvas)null).columnSlot + 1;
}
