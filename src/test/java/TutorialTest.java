/*
 * Tests of the tutorial, which runs with Game.demoMode set. The scenarios reach it from the menu
 * or from a running game and step frames until tutorialPanel shows the wanted panel. They check
 * three things: a key the tutorial has not asked for leaves the board alone; leaving the tutorial
 * hands back the game that was running; and the first-run intro flag persists across restarts. The
 * scenario helpers build on one another: pauseTheTutorialAndPickNormal starts with
 * startTheTutorialFromTheGame, and makeTheAskedMoves carries the panels from 0 to 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TutorialTest {

    /**
     * The condition needs state 4 as well as the panel index, so it only matches when the game is
     * back in state 4 on that panel. It gives up after 400 steps.
     */
    static void stepUntilPanel(final int step) {
        InGame.stepUntil(new InGame.Condition() {
            boolean met() {
                return Game.state == 4 && Game.tutorialPanel == step;
            }
        }, 400);
    }

    @Test
    public void theTutorialIsPlayedThroughToItsEnd() throws Throwable {
        Emulator.restart();
        Emulator.inGame(TutorialTest.class, "playTheTutorial");
    }

    static void playTheTutorial() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.choose(34);
        InGame.choose(74);
        // The tutorial is awaited with waitFor before takeOverFrames; from then on the scenario
        // uses the stepping helpers.
        InGame.waitFor(new InGame.Condition() {
            boolean met() {
                return Game.demoMode && Game.state == 4;
            }
        });
        InGame.takeOverFrames();
        assertTrue(Game.panelVisible);
        long[] before = (long[]) BoardCanvas.boardState.clone();
        // On panel 0, key -1 is not the one asked for. The board stays equal to the snapshot and
        // the panel stays at 0.
        InGame.stepKey(-1);
        InGame.stepUntil(PlayTest.SETTLED, 100);
        assertArrayEquals(before, BoardCanvas.boardState);
        assertEquals(0, Game.tutorialPanel);
        InGame.stepKey(-6);
        assertTrue(Game.inMenu);
        assertFalse(Game.panelVisible);
        InGame.choose(32);
        assertTrue(Game.panelVisible);
        makeTheAskedMoves();
        // A score above zero shows that the asked moves made matches.
        assertTrue(BoardCanvas.score > 0);
        InGame.stepKey(-5);
        assertFalse(Game.demoMode);
        assertFalse(Game.panelVisible);
        assertTrue(Game.inMenu);
        assertEquals(0, BoardCanvas.menuScreen);
    }

    /** From the tutorial's first panel: Down; fire and Left, up to its last panel. */
    static void makeTheAskedMoves() {
        // Each asked key is followed by a wait, so the next key is only sent once the tutorial has
        // moved to the next panel.
        InGame.stepKey(-2);
        stepUntilPanel(1);
        InGame.stepKey(-5);
        InGame.stepKey(-3);
        stepUntilPanel(2);
    }

    @Test
    public void aNewGamePickedFromTheMenuInTheTutorialIsPlayedAsNormal() throws Throwable {
        Emulator.restart();
        Emulator.inGame(TutorialTest.class, "startANewGameFromTheTutorial");
    }

    /** From a running game: More › Tutorial. */
    static void startTheTutorialFromTheGame() throws InterruptedException {
        InGame.stepKey(-6);
        InGame.choose(34);
        InGame.choose(74);
        stepUntilPanel(0);
        assertTrue(Game.demoMode);
    }

    /** From a running game: More › Tutorial, then the menu in the tutorial and Play › Normal. */
    static void pauseTheTutorialAndPickNormal() throws InterruptedException {
        startTheTutorialFromTheGame();
        InGame.stepKey(-6);
        InGame.choose(29);
        InGame.choose(36);
    }

    static void startANewGameFromTheTutorial() throws InterruptedException {
        InGame.startGame(36);
        pauseTheTutorialAndPickNormal();
        // After Normal is picked from the tutorial's menu, demo mode is off and panelTitle is -1,
        // so no panel is shown. A move on a matching board then changes it as in ordinary play.
        InGame.choose(41);
        InGame.choose(42);
        InGame.stepUntil(PlayTest.SETTLED, 400);
        assertFalse(Game.demoMode);
        assertEquals(-1, Game.panelTitle);
        PlayTest.setMatchingBoard();
        long[] before = (long[]) BoardCanvas.boardState.clone();
        InGame.stepKey(-3);
        InGame.stepUntil(PlayTest.SETTLED, 100);
        assertFalse(Arrays.equals(before, BoardCanvas.boardState));
    }

    @Test
    public void theGameLeftForTheTutorialIsTheOneThatContinues() throws Throwable {
        Emulator.restart();
        Emulator.inGame(TutorialTest.class, "continueTheGameLeftForTheTutorial");
    }

    static void continueTheGameLeftForTheTutorial() throws Exception {
        // The game is played once and settled, so the score and board saved below differ from a
        // fresh start.
        InGame.startGame(36);
        PlayTest.setMatchingBoard();
        InGame.stepKey(-4);
        InGame.stepUntil(PlayTest.SETTLED, 400);
        int score = BoardCanvas.score;
        long[] board = (long[]) BoardCanvas.boardState.clone();
        // a game begun without a save, as one continued below, is the one that the tutorial returns to
        playTheTutorialAndContinue(score, board);
        pauseTheTutorialAndPickNormal();
        // The game that was left for the tutorial is reopened, and it must still hold the same
        // score and board.
        InGame.reopenSavedGame(1);
        InGame.choose(40);
        assertFalse(Game.demoMode);
        assertEquals(score, BoardCanvas.score);
        assertArrayEquals(board, BoardCanvas.boardState);
        // The board settles before the tutorial is entered a second time, this time from the
        // reopened game.
        InGame.stepUntil(PlayTest.SETTLED, 100);
        playTheTutorialAndContinue(score, board);
    }

    /** From a running game: More › Tutorial to its end; the menu's Continue then resumes that game. */
    static void playTheTutorialAndContinue(int score, long[] board) throws InterruptedException {
        startTheTutorialFromTheGame();
        makeTheAskedMoves();
        InGame.stepKey(-5);
        assertTrue(Game.inMenu);
        // Continue from the menu after the tutorial must restore exactly the score and board given
        // by the caller.
        InGame.choose(32);
        assertEquals(score, BoardCanvas.score);
        assertArrayEquals(board, BoardCanvas.boardState);
    }

    @Test
    public void aShownFirstRunMessageStaysClearedAfterARestartUntilProgressIsReset() throws Throwable {
        Emulator.restart();
        Emulator.inGame(TutorialTest.class, "firstGameShowsTheIntro");
        Emulator.restart();
        // After the intro was shown once, introPending stays false across a restart. Only
        // resetProgress turns it back to true.
        assertEquals(Boolean.FALSE, Emulator.read("Game", "introPending"));
        Emulator.inGame(TutorialTest.class, "resetProgress");
        Emulator.restart();
        assertEquals(Boolean.TRUE, Emulator.read("Game", "introPending"));
    }

    static void firstGameShowsTheIntro() throws InterruptedException {
        InGame.answerSoundPrompt();
        // Clearing the tutorial and continue flags while setting introPending makes starting a
        // game lead to state 12, the intro, rather than to another path.
        Game.introPending = true;
        Game.tutorialPending = false;
        Game.continueAvailable = false;
        InGame.choose(29);
        InGame.choose(36);
        InGame.waitFor(new InGame.Condition() {
            boolean met() {
                return Game.state == 12;
            }
        });
        assertFalse(Game.introPending);
        // Dismissing the intro returns the game to state 4.
        InGame.press(-5);
        assertEquals(4, Game.state);
    }

    static void resetProgress() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.choose(33);
        InGame.choose(69);
        InGame.choose(42);
        // Two frames run after the last choice before the scenario returns and the test restarts
        // the emulator.
        InGame.frames(2);
    }
}
