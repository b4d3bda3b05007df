/*
 * Drives the main menu of a restarted game with its keys and checks what is kept after another
 * restart. Each test runs a static method inside the game through Emulator.inGame, then reads Game
 * fields from outside with Emulator.read. A second Emulator.restart between the two reads shows
 * which changes were stored, not just held in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void optionsChangedInTheMenuAreReadBackAtTheNextStart() throws Throwable {
        Emulator.restart();
        Emulator.inGame(MenuTest.class, "switchVibrationAndHints");
        // The flipped values are read from outside the game, so the asserts after the restart
        // compare what was stored with what the menu set.
        boolean vibration = Integer.valueOf(1).equals(Emulator.read("Game", "vibrationMode"));
        boolean hints = Boolean.TRUE.equals(Emulator.read("Game", "showHints"));
        Emulator.restart();
        assertEquals(vibration, Integer.valueOf(1).equals(Emulator.read("Game", "vibrationMode")));
        assertEquals(hints, Boolean.TRUE.equals(Emulator.read("Game", "showHints")));
    }

    static void switchVibrationAndHints() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.choose(33);
        int vibration = Game.vibrationMode;
        boolean hints = Game.showHints;
        // The three presses below flip both options, as the asserts check; vibrationMode moves
        // between 0 and 1, hence 1 - vibration.
        InGame.choose(63);
        InGame.press(-4);
        InGame.press(-2);
        InGame.press(-4);
        assertEquals(1 - vibration, Game.vibrationMode);
        assertEquals(!hints, Game.showHints);
        InGame.frames(2);
    }

    @Test
    public void resetProgressSetsTheFirstRunFlagsAgainOnlyWhenConfirmed() throws Throwable {
        Emulator.restart();
        Emulator.inGame(MenuTest.class, "resetProgress");
        Emulator.restart();
        assertEquals(Boolean.TRUE, Emulator.read("Game", "tutorialPending"));
        assertEquals(Boolean.FALSE, Emulator.read("Game", "continueAvailable"));
    }

    static void resetProgress() throws InterruptedException {
        InGame.answerSoundPrompt();
        Game.introPending = false;
        Game.tutorialPending = false;
        Game.storyPending = false;
        Game.continueAvailable = true;
        Game.progress = 7;
        InGame.choose(33);
        InGame.choose(69);
        // Picking entry 43 keeps every flag as set above and returns to menu screen 3; only entry
        // 42, picked below, resets them.
        InGame.choose(43);
        assertFalse(Game.tutorialPending);
        assertTrue(Game.continueAvailable);
        assertEquals(3, BoardCanvas.menuScreen);
        InGame.choose(69);
        InGame.choose(42);
        assertTrue(Game.introPending && Game.tutorialPending && Game.storyPending);
        assertFalse(Game.continueAvailable);
        assertEquals(0, Game.progress);
        assertEquals(-1, Game.checkpoint);
        assertEquals(3, BoardCanvas.menuScreen);
        InGame.frames(2);
    }

    @Test
    public void exitAskedAndConfirmedEndsTheMidlet() throws Throwable {
        Emulator.restart();
        Emulator.inGame(MenuTest.class, "exit");
        // Confirming the exit leaves no Game instance as the emulator's current MIDlet.
        assertFalse(Emulator.current() instanceof Game);
    }

    static void exit() throws InterruptedException {
        InGame.answerSoundPrompt();
        InGame.choose(35);
        assertEquals(5, BoardCanvas.menuScreen);
        InGame.choose(42);
        assertFalse(Game.running);
    }
}
