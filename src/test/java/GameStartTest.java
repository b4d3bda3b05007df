/*
 * Checks a fresh start of the game in the emulator. Each test restarts the MIDlet and then runs
 * one of this class's static methods through Emulator.inGame, so its assertions see Game and
 * BoardCanvas as the emulator's class loader holds them, not as the test's own loader does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theEmulatorStartsTheGameOnItsCanvas() throws Throwable {
        Emulator.restart();
        Emulator.inGame(GameStartTest.class, "theCanvasIsCurrent");
    }

    static void theCanvasIsCurrent() {
        assertTrue(Display.getDisplay(Game.midlet).getCurrent() instanceof BoardCanvas);
    }

    @Test
    public void startUpReachesTheMainMenuWithEveryResourceLoaded() throws Throwable {
        Emulator.restart();
        Emulator.inGame(GameStartTest.class, "everyResourceIsLoadedInTheMainMenu");
    }

    static void everyResourceIsLoadedInTheMainMenu() throws InterruptedException {
        // Answering the sound prompt is what opens the main menu, so the texts, menu fields and
        // images are checked only after it.
        InGame.answerSoundPrompt();
        for (int i = 0; i < BoardCanvas.texts.length; i++) {
            assertNotNull("text " + i, BoardCanvas.texts[i]);
        }
        assertEquals(0, BoardCanvas.menuScreen);
        assertEquals(1, BoardCanvas.menuFlags & 1);
        assertEquals(6, BoardCanvas.menuItemCount);
        assertEquals(BoardCanvas.texts[29], BoardCanvas.menuLabels[0]);
        for (int i = 0; i < BoardCanvas.images.length; i++) {
            assertNotNull("image " + i, BoardCanvas.images[i]);
        }
    }
}
