/*
 * Plays moves in a started game whose frames the test runs itself, and checks scoring, refills,
 * falling blocks, lives and level ends. Each test writes a board into BoardCanvas.boardState, one
 * bit mask per colour over 36 cells in rows of six. It then slides a line with stepKey and calls
 * Game.frame through stepUntil until the state it waits for is reached: 4 for SETTLED, 8 for
 * FALLING.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    static final InGame.Condition SETTLED = new InGame.Condition() {
        boolean met() {
            return Game.state == 4;
        }
    };

    static final InGame.Condition FALLING = new InGame.Condition() {
        boolean met() {
            return Game.state == 8;
        }
    };

    /** A board without groups where sliding row 0 to the right joins three gems of colour 5. */
    static void setMatchingBoard() {
        // Worked case: the checkered base has no group, and cells 0, 7 and 13 get colour 5; a
        // right slide of row 0 moves cell 0 to cell 1, so cells 1, 7 and 13 make a column of
        // three.
        setBlockBoard(-1, 1L | 1L << 7 | 1L << 13, 0);
        BoardCanvas.setCursor(0, -1);
    }

    static void assertEveryCellHasOneColour() {
        for (int cell = 0; cell < 36; cell++) {
            int colours = 0;
            for (int layer = 0; layer < BoardCanvas.COLOR_COUNT; layer++) {
                if ((BoardCanvas.boardState[layer] & 1L << cell) != 0) {
                    colours++;
                }
            }
            assertEquals("cell " + cell, 1, colours);
        }
    }

    @Test
    public void aSlideThatMatchesScoresRefillsTheBoardAndReachingTheGoalStartsTheNextLevel() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "matchAndFinishTheLevel");
    }

    static void matchAndFinishTheLevel() throws InterruptedException {
        InGame.startGame(36);
        assertEquals(1, Game.mode);
        assertEquals(1, Game.level);
        setMatchingBoard();
        // With 42 of 45 gems collected, the three gems of the slide reach the level's goal.
        BoardCanvas.gemGoal = 45;
        BoardCanvas.gemsCollected = 42;
        InGame.stepKey(-4);
        assertEquals(9, Game.state);
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                return Game.state == 4 || Game.state == 3;
            }
        }, 400);
        assertTrue(BoardCanvas.score >= 30);
        assertEquals(0, BoardCanvas.groupCount);
        assertEveryCellHasOneColour();
        // The one-element array lets the anonymous condition record whether state 3 showed at any
        // frame, including the current one, before level 2 settles.
        final boolean[] shutter = {Game.state == 3};
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                shutter[0] |= Game.state == 3;
                return Game.level == 2 && Game.state == 4;
            }
        }, 600);
        assertTrue(shutter[0]);
        assertFalse(Game.roundOver);
        assertEveryCellHasOneColour();
    }

    @Test
    public void aSlideThatMakesTwoGroupsAtOnceScoresTheBonusAndOneGroupDoesNot() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "bonusForGroups");
    }

    static void bonusForGroups() throws InterruptedException {
        InGame.startGame(36);
        setMatchingBoard();
        InGame.stepKey(-4);
        InGame.stepUntil(FALLING, 100);
        assertEquals(3 * 10, BoardCanvas.score);
        InGame.stepUntil(SETTLED, 400);
        setMatchingBoard();
        // Cells 3, 10 and 16 become colour 4, so the same right slide moves cell 3 to cell 4 and
        // column 4 gets three of colour 4 while column 1 gets its three of colour 5.
        long gems = 1L << 3 | 1L << 10 | 1L << 16;
        for (int layer = 0; layer < BoardCanvas.COLOR_COUNT; layer++) {
            BoardCanvas.boardState[layer] &= ~gems;
        }
        BoardCanvas.boardState[4] |= gems;
        int before = BoardCanvas.score;
        InGame.stepKey(-4);
        InGame.stepUntil(FALLING, 100);
        // Two groups from one slide give 6 gems at 10 points plus 250, where the single group
        // above gave only 30.
        assertEquals(before + 6 * 10 + 250, BoardCanvas.score);
    }

    @Test
    public void theBlockFallsWhenGemsUnderItBurstAndThenScoresInAGroup() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "blockFallsIntoAGroup");
    }

    /** A board where no two neighbours share a colour, but for the given gems of colours 5 and 6, with a 2x2
     *  block of colour 6 at the given cell (none if it is -1). */
    static void setBlockBoard(int blockCell, long fives, long sixes) {
        long[] board = BoardCanvas.boardState;
        for (int i = 0; i < board.length; i++) {
            board[i] = 0;
        }
        // 195 has bits 0, 1, 6 and 7, so the shifted mask covers the cell, the one to its right
        // and the two below them; 195L << 15 covers 15, 16, 21 and 22.
        long block = blockCell >= 0 ? 195L << blockCell : 0;
        for (int cell = 0; cell < 36; cell++) {
            // Across a row the value steps by 2 and down a column by 1, modulo 4, so neighbours
            // differ; cell 0 gets 0, cell 1 gets 2, cell 6 gets 1.
            int colour = (cell / 6 + 2 * (cell % 6)) % 4;
            if (((block | sixes) & 1L << cell) != 0) {
                colour = 6;
            } else if ((fives & 1L << cell) != 0) {
                colour = 5;
            }
            board[colour] |= 1L << cell;
        }
        board[BoardCanvas.blockedSlot] = block;
        BoardCanvas.blockCell = blockCell;
    }

    /** A 2x2 block at cells 15-16/21-22; sliding row 5 left bursts the three gems under it, and the block
     *  lands beside the two gems of its colour at cells 25 and 26. */
    static void blockFallsIntoAGroup() throws InterruptedException {
        InGame.startGame(36);
        long[] board = BoardCanvas.boardState;
        setBlockBoard(15, 1L << 30 | 1L << 34 | 1L << 35, 1L << 25 | 1L << 26);
        BoardCanvas.setCursor(5, -1);
        // Sliding row 5 left moves the gems of cells 34, 35 and 30 to 33, 34 and 35, a row of
        // three of colour 5.
        InGame.stepKey(-3);
        InGame.stepUntil(SETTLED, 800);
        // The group the block joins counts six cells, its own four and cells 25 and 26, hence the
        // 6 in the bound.
        assertTrue(BoardCanvas.score >= 3 * 10 + 6 * 10 * 2);
        assertEquals(-1, BoardCanvas.blockCell);
        assertEquals(0, board[BoardCanvas.blockedSlot]);
        assertEveryCellHasOneColour();
    }

    @Test
    public void aBlockThatSinksFurtherOnOneSideHasTheRefillsNewGemsAboveThatSide() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "blockSinksFurtherOnOneSide");
    }

    /** A 2x2 block at cells 3-4/9-10, after an earlier block of the game; sliding row 4 left bursts the three
     *  gems under its left half only, so both halves sink three rows and three new gems top column 4. */
    static void blockSinksFurtherOnOneSide() throws InterruptedException {
        InGame.startGame(36);
        long[] board = BoardCanvas.boardState;
        BoardCanvas.blockSpawned = true;
        setBlockBoard(3, 1L << 15 | 1L << 21 | 1L << 28, 0);
        BoardCanvas.setCursor(4, -1);
        // Sliding row 4 left moves cell 28 to 27, so cells 15, 21 and 27 make a column of three in
        // column 3, under the block's left half only.
        InGame.stepKey(-3);
        InGame.stepUntil(FALLING, 100);
        assertEquals(4, BoardCanvas.shorterColumn);
        assertEquals(3, BoardCanvas.extraGemCount);
        // New colours that make no group: of column 3 (drawn at the burst cells) and of column 4
        BoardCanvas.assignBits(board, 4, 1L << 15);
        BoardCanvas.assignBits(board, 7, 1L << 21);
        BoardCanvas.assignBits(board, 4, 1L << 27);
        // These are the colours of the three new gems; the loop below expects quads[2] at row 0
        // and quads[0] at row 2 of column 4.
        int[] quads = {5, 4, 7};
        System.arraycopy(quads, 0, BoardCanvas.extraGemColors, 0, quads.length);
        InGame.stepUntil(SETTLED, 400);
        for (int row = 0; row < 3; row++) {
            assertEquals("row " + row, quads[2 - row], BoardCanvas.findOwner(1L << row * 6 + 4, board));
        }
        // From cell 3 the block sank three rows of six to cell 21, and board[6] equals its mask,
        // so no other cell has colour 6.
        assertEquals(21, BoardCanvas.blockCell);
        assertEquals(195L << 21, board[BoardCanvas.blockedSlot]);
        assertEquals(195L << 21, board[6]);
        assertEveryCellHasOneColour();
    }

    @Test
    public void aSlideWithoutAGroupStaysWhereItWasSlid() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "slideWithoutGroup");
    }

    static void slideWithoutGroup() throws InterruptedException {
        InGame.startGame(36);
        setMatchingBoard();
        long[] before = (long[]) BoardCanvas.boardState.clone();
        InGame.stepKey(-3);
        InGame.stepUntil(SETTLED, 100);
        for (int cell = 0; cell < 36; cell++) {
            // A slide without a group is kept: in row 0 each cell takes the colour from its right
            // and cell 5 takes that of cell 0, while other rows are unchanged.
            int from = cell / 6 == 0 ? (cell + 1) % 6 : cell;
            assertEquals(BoardCanvas.findOwner(1L << from, before), BoardCanvas.findOwner(1L << cell, BoardCanvas.boardState));
        }
        assertEquals(0, BoardCanvas.score);
    }

    @Test
    public void noMoveLeftCostsALifeAndTheLastOneEndsTheGame() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PlayTest.class, "loseLives");
    }

    static void setBoardWithoutMove() {
        long[] board = BoardCanvas.boardState;
        for (int i = 0; i < board.length; i++) {
            board[i] = 0;
        }
        for (int cell = 0; cell < 36; cell++) {
            board[(cell / 6 + cell % 6) % 8] |= 1L << cell;
        }
        BoardCanvas.blockCell = -1;
    }

    static void loseLives() throws InterruptedException {
        InGame.startGame(36);
        assertEquals(2, BoardCanvas.lives);
        setBoardWithoutMove();
        assertFalse(BoardCanvas.findMove(BoardCanvas.boardState));
        // settle on a board without a move goes to state 10, and the frames after it settle with
        // one life fewer and a board that has a move.
        Game.settle();
        assertEquals(10, Game.state);
        InGame.stepUntil(SETTLED, 400);
        assertEquals(1, BoardCanvas.lives);
        assertTrue(BoardCanvas.findMove(BoardCanvas.boardState));
        // With no life left, the same case ends the game and returns to main menu screen 0 in mode
        // 0.
        BoardCanvas.lives = 0;
        BoardCanvas.score = 0;
        setBoardWithoutMove();
        Game.settle();
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                return Game.mode == 0;
            }
        }, 400);
        assertEquals(0, BoardCanvas.menuScreen);
        assertTrue(Game.inMenu);
    }
}
