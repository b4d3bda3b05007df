/*
 * Each test restarts the emulator, runs one static scenario of this class inside the game by name,
 * then restarts again and reads fields back with Emulator.read. The scenarios drive play through
 * InGame and assert directly on static fields of Game and BoardCanvas. The second restart is what
 * shows that a value was stored rather than just held in memory, so the read-back checks must come
 * after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavesTest {

    @Test
    public void aGameLeftForAnotherIsSavedAndContinuesAlsoAfterARestart() throws Throwable {
        Emulator.restart();
        // The string must name a static method of this class, so renaming a scenario breaks this
        // call without a compile error.
        Emulator.inGame(SavesTest.class, "playAndLeave");
        Object score = Emulator.read("BoardCanvas", "score");
        // Score and board are read after the scenario ends, so they are the values from the
        // reopened save, and they must survive the restart below.
        long[] board = (long[]) Emulator.read("BoardCanvas", "boardState");
        Emulator.restart();
        Emulator.inGame(SavesTest.class, "continueTheSavedGame");
        assertEquals(score, Emulator.read("BoardCanvas", "score"));
        assertArrayEquals(board, (long[]) Emulator.read("BoardCanvas", "boardState"));
    }

    static void playAndLeave() throws Exception {
        InGame.startGame(36);
        PlayTest.setMatchingBoard();
        InGame.stepKey(-4);
        InGame.stepUntil(PlayTest.SETTLED, 400);
        InGame.stepKey(-6);
        assertEquals(0, BoardCanvas.menuScreen);
        int score = BoardCanvas.score;
        // The clone keeps the snapshot fixed while play continues on the live array.
        long[] board = (long[]) BoardCanvas.boardState.clone();
        InGame.choose(29);
        assertTrue(Game.progressSaved);
        InGame.choose(36);
        assertEquals(2, BoardCanvas.menuScreen);
        InGame.reopenSavedGame(1);
        InGame.choose(40);
        // Mode 1 is the same index that SAVE_STORE + 1 is built from in loseWithAHighScore.
        assertEquals(1, Game.mode);
        assertEquals(score, BoardCanvas.score);
        assertArrayEquals(board, BoardCanvas.boardState);
    }

    static void continueTheSavedGame() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.choose(29);
        InGame.choose(36);
        assertEquals(2, BoardCanvas.menuScreen);
        InGame.choose(40);
        assertEquals(1, Game.mode);
        assertEquals(4, Game.state);
    }

    @Test
    public void aLostGameWithAHighEnoughScoreTakesANameKeptInTheTable() throws Throwable {
        Emulator.restart();
        Emulator.inGame(SavesTest.class, "loseWithAHighScore");
        Emulator.restart();
        int[] scores = (int[]) Emulator.read("Game", "highScores");
        char[] names = (char[]) Emulator.read("Game", "highScoreNames");
        // The new entry is expected in the last slot. Names take three chars per entry, so the
        // last three chars of highScoreNames belong to it.
        assertEquals(12345, scores[scores.length - 1]);
        assertEquals("BAA", new String(names, names.length - 3, 3));
    }

    static void loseWithAHighScore() throws InterruptedException {
        InGame.startGame(36);
        // Saving first gives the lost game a store, which losing is expected to delete.
        Game.saveGame();
        // With no lives, a score of 12345 and a board without a move, settling ends the game;
        // stepUntil then waits up to 400 steps for layout 13.
        BoardCanvas.lives = 0;
        BoardCanvas.score = 12345;
        PlayTest.setBoardWithoutMove();
        Game.settle();
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                return BoardCanvas.layoutMode == 13;
            }
        }, 400);
        assertEquals(0, Game.mode);
        InGame.stepKey(-1);
        InGame.stepKey(-6);
        assertEquals(9, BoardCanvas.layoutMode);
        assertEquals(12345, Game.highScores[Game.highScores.length - 1]);
        // the lost game's store was deleted: the next game of its mode is saved anew
        Game.mode = 1;
        Game.saveGame();
        assertNotNull(BoardCanvas.loadRecord(Game.SAVE_STORE + 1));
    }

    @Test
    public void anItemUnlockedInPlayIsNamedThenCountedInTheGalleryAlsoAfterARestart() throws Throwable {
        Emulator.restart();
        Emulator.inGame(SavesTest.class, "unlock");
        Emulator.restart();
        assertEquals(Integer.valueOf(1), Emulator.read("Game", "unlockedMask"));
        assertEquals(Boolean.TRUE, ((boolean[]) Emulator.read("BoardCanvas", "unlocked"))[0]);
    }

    static void unlock() throws InterruptedException {
        InGame.startGame(36);
        // Clearing both unlock records makes item 0 the only unlock, so the mask becomes 1 (bit 0)
        // and countUnlocked returns 1.
        Game.unlockedMask = 0;
        BoardCanvas.unlocked[0] = false;
        BoardCanvas.threeGroupsAtOnce = true;
        Game.settle();
        assertEquals(11, Game.state);
        assertEquals(0, Game.unlockedItem);
        InGame.stepKey(-5);
        assertEquals(4, Game.state);
        assertEquals(1, Game.countUnlocked());
    }
}
