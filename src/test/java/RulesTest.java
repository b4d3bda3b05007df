/*
 * Checks the board rules straight on BoardCanvas methods while the test holds the frames: groups,
 * line and block slides, random refills, burst effects, frozen gems and level settings. Boards are
 * arrays SLOT_END long in which bit n of layer c means that cell n, at row n / 6 and column n % 6,
 * holds colour c. stopFrames brings each test to the main menu, stops the game's thread and clears
 * the block, so no frame runs beside the calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board rules that play rests on, run on the canvas of a started game whose frames are stopped. */
public class RulesTest {

    static long[] board(int[] colours) {
        long[] board = new long[BoardCanvas.SLOT_END];
        for (int cell = 0; cell < 36; cell++) {
            board[colours[cell]] |= 1L << cell;
        }
        return board;
    }

    /** No two neighbours share a colour. */
    static int[] checkered() {
        int[] colours = new int[36];
        for (int cell = 0; cell < 36; cell++) {
            // Worked case: cell 0 gets 0, cell 1 gets 2 and cell 6 gets 1; across a row the value
            // steps by 2 and down a column by 1, modulo 4, so neighbours differ.
            colours[cell] = (cell / 6 + 2 * (cell % 6)) % 4;
        }
        return colours;
    }

    static void stopFrames() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.takeOverFrames();
        BoardCanvas.blockCell = -1;
        BoardCanvas.phase = 1;
    }

    @Test
    public void groupsAreThreeOrMoreConnectedGemsOfOneColour() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "groups");
    }

    static void groups() throws InterruptedException {
        stopFrames();
        int[] colours = checkered();
        // Cells 0, 1 and 7 form an L of colour 5 and count as a group; cells 20 and 26, only two
        // of colour 6, do not.
        colours[0] = 5;
        colours[1] = 5;
        colours[7] = 5;
        colours[20] = 6;
        colours[26] = 6;
        long[] board = board(colours);
        BoardCanvas.collectGroups(board, false);
        assertEquals(1, BoardCanvas.groupCount);
        assertEquals(1L | 1L << 1 | 1L << 7, BoardCanvas.groupMasks[0]);
        assertEquals(5, BoardCanvas.groupColors[0]);
        BoardCanvas.collectGroups(board(checkered()), false);
        assertEquals(0, BoardCanvas.groupCount);
        // In mode 2, which the puzzle test reaches from the menu, the same L gives no group.
        Game.mode = 2;
        BoardCanvas.collectGroups(board, false);
        assertEquals(0, BoardCanvas.groupCount);
    }

    @Test
    public void slidesRotateALineAndCarryTheBlockWithTheLineBesideIt() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "slides");
    }

    static void slides() throws InterruptedException {
        stopFrames();
        int[] colours = checkered();
        long[] board = board(colours);
        // A forward slide of row 0 moves each gem one cell right and wraps cell 5 to cell 0; row 1
        // stays.
        BoardCanvas.slide(0, true, board, false);
        assertEquals(colours[5], BoardCanvas.findOwner(1L, board));
        assertEquals(colours[0], BoardCanvas.findOwner(1L << 1, board));
        assertEquals(colours[6], BoardCanvas.findOwner(1L << 6, board));
        // A backward slide of column 2 moves it up: cell 32 at the bottom takes the top gem, which
        // the row slide brought there from cell 1, and cell 8 takes that of cell 14.
        BoardCanvas.slideVertical(2, false, board, false);
        assertEquals(colours[1], BoardCanvas.findOwner(1L << 32, board));
        assertEquals(colours[14], BoardCanvas.findOwner(1L << 8, board));

        board = board(colours);
        board[BoardCanvas.blockedSlot] = 195L << 7;
        BoardCanvas.blockCell = 7;
        BoardCanvas.slide(1, true, board, false);
        assertEquals(8, BoardCanvas.blockCell);
        assertEquals(195L << 8, board[BoardCanvas.blockedSlot]);
        // Sliding row 1 moves the block over cells 7, 8, 13 and 14 one cell right and carries row
        // 2 with it, so cell 13 takes the colour of cell 12.
        assertEquals(colours[12], BoardCanvas.findOwner(1L << 13, board));
        BoardCanvas.slide(1, true, board, false);
        BoardCanvas.slide(1, true, board, false);
        assertEquals(10, BoardCanvas.blockCell);
        // At cell 10 the block's right column is column 5; a slide of row 2 then leaves blockCell
        // and the mask where they were.
        BoardCanvas.slide(2, true, board, false);
        assertEquals(10, BoardCanvas.blockCell);
        assertEquals(195L << 10, board[BoardCanvas.blockedSlot]);
    }

    @Test
    public void aRefillHasNoGroupAndLeavesAMove() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "refills");
    }

    static void refills() throws InterruptedException {
        stopFrames();
        Game.level = 1;
        Game.mode = 1;
        for (int round = 0; round < 20; round++) {
            long[] board = new long[BoardCanvas.SLOT_END];
            // With the mask -1L, every bit set, the checks below expect each cell to get exactly
            // one colour, no group and at least one move, over 20 random fills.
            assertTrue(BoardCanvas.fillRandom(board, -1L, false));
            for (int cell = 0; cell < 36; cell++) {
                int owners = 0;
                for (int colour = 0; colour < BoardCanvas.COLOR_COUNT; colour++) {
                    owners += (int) (board[colour] >> cell & 1);
                }
                assertEquals(1, owners);
            }
            BoardCanvas.collectGroups(board, false);
            assertEquals(0, BoardCanvas.groupCount);
            assertTrue(BoardCanvas.findMove(board));
        }
    }

    @Test
    public void burstEffectsTakeTheRoomLeftInTheirBuffer() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "effects");
    }

    static void effects() throws InterruptedException {
        stopFrames();
        java.util.Arrays.fill(BoardCanvas.cellBuffer, (short) 0);
        BoardCanvas.cellBuffer[0] = 45;
        BoardCanvas.pendingCount = 1;
        for (int n = 0; n < 5; n++) {
            BoardCanvas.effectCells[n] = n;
            BoardCanvas.effectSizes[n] = 1;
        }
        // 39 shorts are left after the block of 45 effects: three of the five bursts fit
        BoardCanvas.addCellEffects(5, 1);
        // pendingCount goes from 1 to 4, one for each of the three bursts that fit.
        assertEquals(4, BoardCanvas.pendingCount);
        assertEquals(1, BoardCanvas.cellBuffer[361]);
        assertEquals(1, BoardCanvas.cellBuffer[379]);
        assertEquals(0, BoardCanvas.cellBuffer[388]);
    }

    @Test
    public void frozenGemsAppearUpToTheLevelsLimitAndNeverInEndlessMode() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "frozen");
    }

    static int spawn(long[] board, int tries) {
        int spawned = 0;
        for (int i = 0; i < tries; i++) {
            Game.freezeChance = 100;
            BoardCanvas.ringCells = 0;
            BoardCanvas.firstRingSize = -1;
            BoardCanvas.secondRingSize = -1;
            if (BoardCanvas.trySpawnFrozen(board)) {
                spawned++;
            }
        }
        return spawned;
    }

    static void frozen() throws InterruptedException {
        stopFrames();
        Game.mode = 1;
        Game.state = 4;
        BoardCanvas.skipNextFreeze = false;
        BoardCanvas.maxFreezeChance = 100;
        long[] board = board(checkered());
        BoardCanvas.maxFrozen = 0;
        // maxFrozen caps the frozen gems: 0 lets none of ten tries spawn, 2 lets exactly two, both
        // in the frozen slot.
        assertEquals(0, spawn(board, 10));
        BoardCanvas.maxFrozen = 2;
        assertEquals(2, spawn(board, 10));
        assertEquals(2, Long.bitCount(board[BoardCanvas.frozenSlot]));
        // The row of the lowest frozen cell, its bit index / 6, must report as frozen.
        assertTrue(BoardCanvas.isRowFrozen(board, Long.numberOfTrailingZeros(board[BoardCanvas.frozenSlot]) / 6));
        board = board(checkered());
        // Mode 4 spawns none even at full chance; back in mode 1, skipNextFreeze costs one of the
        // two tries.
        Game.mode = 4;
        assertEquals(0, spawn(board, 10));
        Game.mode = 1;
        BoardCanvas.skipNextFreeze = true;
        assertEquals(1, spawn(board, 2));
    }

    @Test
    public void everyLevelHasAGoalAndLaterLevelsAreHarder() throws Throwable {
        Emulator.restart();
        Emulator.inGame(RulesTest.class, "levels");
    }

    static void levels() throws InterruptedException {
        stopFrames();
        Game.mode = 1;
        int coins = 0;
        int limit = 0;
        int chance = 0;
        for (int level = 1; level <= 22; level++) {
            // startLevel moves Game.level one up, so setting level - 1 opens each level from 1 to
            // 22 in turn.
            Game.level = level - 1;
            BoardCanvas.startLevel(1);
            assertEquals(level, Game.level);
            // Each level's goal, frozen limit and freeze chance must be at least the previous
            // level's, with the limit at most 10 and the chance at most 55.
            assertTrue(BoardCanvas.gemGoal >= Math.max(coins, 1));
            assertTrue(BoardCanvas.maxFrozen >= limit && BoardCanvas.maxFrozen <= 10);
            assertTrue(BoardCanvas.maxFreezeChance >= chance && BoardCanvas.maxFreezeChance <= 55);
            coins = BoardCanvas.gemGoal;
            limit = BoardCanvas.maxFrozen;
            chance = BoardCanvas.maxFreezeChance;
        }
        assertFalse(Game.roundOver);
    }
}
