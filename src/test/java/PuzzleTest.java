/*
 * Checks puzzle mode. Solving the first puzzle must mark bit 0 of solvedBits0 and keep the mark
 * across a restart, and each of the 100 puzzles must be solvable by slides. A board is compared by
 * key, a string of its eight colour masks, since arrays in a HashSet compare by identity. The pack
 * check searches up to three slides from the start and up to three from the target and passes when
 * the two sets share a board, which proves a solution of at most six slides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PuzzleTest {

    @Test
    public void solvingAPuzzleMarksItSolvedAndTheMarkIsKept() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PuzzleTest.class, "solveTheFirstPuzzle");
        assertEquals(1, ((Integer) Emulator.read("BoardCanvas", "solvedBits0")).intValue() & 1);
        Emulator.restart();
        assertEquals(1, ((Integer) Emulator.read("BoardCanvas", "solvedBits0")).intValue() & 1);
    }

    static void solveTheFirstPuzzle() throws InterruptedException {
        InGame.answerSoundPrompt();
        Game.storyPending = true;
        BoardCanvas.solvedBits0 = 0;
        InGame.choose(29);
        InGame.choose(37);
        InGame.waitFor(new InGame.Condition() {
            boolean met() {
                return Game.mode == 2 && !Game.inMenu;
            }
        });
        InGame.takeOverFrames();
        // With storyPending set, entering the mode shows state 12 first and clears the flag; the
        // pick key then opens pack 0, puzzle 0 in state 4.
        assertEquals(12, Game.state);
        assertFalse(Game.storyPending);
        InGame.stepKey(-5);
        assertEquals(4, Game.state);
        assertEquals(0, Game.level);
        assertEquals(0, Game.subLevel);
        int[] move = oneSlideSolution();
        // setCursor takes a row or a column, with -1 for the other; forward maps to -4 on a row
        // and -2 on a column, backward to -3 and -1.
        BoardCanvas.setCursor(move[0] == 1 ? move[1] : -1, move[0] == 1 ? -1 : move[1]);
        InGame.stepKey(move[0] == 1 ? (move[2] == 1 ? -4 : -3) : (move[2] == 1 ? -2 : -1));
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                return Game.state == 3;
            }
        }, 100);
        // State 3 follows the solving slide; the pick key then goes on to sub-level 1.
        assertTrue(BoardCanvas.isLevelDone(0, 0));
        InGame.stepKey(-5);
        assertEquals(1, Game.subLevel);
        assertEquals(4, Game.state);
    }

    /** The slide (row 1 or column 0, line, forward 1) that turns the open puzzle into its target. */
    static int[] oneSlideSolution() {
        for (int row = 0; row < 2; row++) {
            for (int line = 0; line < 6; line++) {
                for (int forward = 0; forward < 2; forward++) {
                    long[] board = (long[]) BoardCanvas.boardState.clone();
                    slide(board, row, line, forward);
                    // A slide is the solution when every colour mask then matches slotStarts.
                    if (key(board).equals(key(BoardCanvas.slotStarts))) {
                        return new int[] {row, line, forward};
                    }
                }
            }
        }
        throw new AssertionError("the first puzzle takes more than one slide");
    }

    static void slide(long[] board, int row, int line, int forward) {
        if (row == 1) {
            BoardCanvas.slide(line, forward == 1, board, false);
        } else {
            BoardCanvas.slideVertical(line, forward == 1, board, false);
        }
    }

    static String key(long[] board) {
        StringBuffer key = new StringBuffer();
        for (int colour = 0; colour < 8; colour++) {
            key.append(board[colour]).append(',');
        }
        return key.toString();
    }

    @Test
    public void everyPackHoldsFivePuzzlesEachSolvableBySlides() throws Throwable {
        Emulator.restart();
        Emulator.inGame(PuzzleTest.class, "packs");
    }

    /** Boards reachable from the given one in up to three slides. */
    static Set<String> reachable(long[] start) {
        Set<String> seen = new HashSet<String>();
        Set<long[]> frontier = new HashSet<long[]>();
        frontier.add(start);
        seen.add(key(start));
        for (int depth = 0; depth < 3; depth++) {
            Set<long[]> next = new HashSet<long[]>();
            for (long[] board : frontier) {
                for (int move = 0; move < 24; move++) {
                    long[] moved = (long[]) board.clone();
                    // Each of the 24 moves picks the orientation by move / 12, the line by move /
                    // 2 % 6 and the direction by move % 2; move 13 is a forward slide of row 0.
                    slide(moved, move / 12, move / 2 % 6, move % 2);
                    // Only boards whose key is new join the next frontier, so each layout is
                    // expanded once.
                    if (seen.add(key(moved))) {
                        next.add(moved);
                    }
                }
            }
            frontier = next;
        }
        return seen;
    }

    static void packs() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.takeOverFrames();
        Game.mode = 2;
        assertEquals(20, BoardCanvas.packCount);
        assertEquals(5, BoardCanvas.puzzlesPerPack);
        BoardCanvas.solvedBits0 = BoardCanvas.solvedBits1 = BoardCanvas.solvedBits2 = BoardCanvas.solvedBits3 = 0;
        // The loops cover packs 0 to 19 and puzzles 0 to 4, the counts asserted above.
        for (int pack = 0; pack < 20; pack++) {
            for (int puzzle = 0; puzzle < 5; puzzle++) {
                BoardCanvas.loadPuzzle(pack, puzzle, false);
                long[] start = (long[]) BoardCanvas.boardState.clone();
                long[] target = (long[]) BoardCanvas.slotStarts.clone();
                target[BoardCanvas.blockedSlot] = BoardCanvas.targetBlockMask;
                // No puzzle may load already solved.
                assertFalse(BoardCanvas.isSolved());
                Set<String> fromStart = reachable(start);
                boolean met = false;
                for (String board : reachable(target)) {
                    met |= fromStart.contains(board);
                }
                assertTrue("pack " + pack + " puzzle " + puzzle, met);
            }
        }
    }
}
