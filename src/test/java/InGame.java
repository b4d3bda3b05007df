import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Steps that tests take inside the running game (see Emulator). */
final class InGame {

    /** A condition that a test waits for. */
    abstract static class Condition {
        abstract boolean met();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game has run the given number of frames. */
    static void frames(int count) throws InterruptedException {
        final int tick = Game.tick + count;
        waitFor(new Condition() {
            boolean met() {
                return Game.tick >= tick || !Game.running;
            }
        });
    }

    /** Presses and releases a key as the phone does, and lets the game take it in a frame. */
    static void press(int keyCode) throws InterruptedException {
        BoardCanvas.instance.keyPressed(keyCode);
        frames(2);
        BoardCanvas.instance.keyReleased(keyCode);
    }

    /** Waits for the sound prompt of a fresh start and answers it, which opens the main menu. */
    static void answerSoundPrompt() throws InterruptedException {
        waitFor(new Condition() {
            boolean met() {
                return Game.started && BoardCanvas.layoutMode == 5;
            }
        });
        press(-6);
    }

    /** Moves the highlight of the open menu to the entry with the given text and picks it. */
    static void choose(int textId) throws InterruptedException {
        for (int i = 0; i < BoardCanvas.menuItemCount && BoardCanvas.menuLabels[BoardCanvas.menuCursor]
                != BoardCanvas.texts[textId]; i++) {
            key(-2);
        }
        if (BoardCanvas.menuLabels[BoardCanvas.menuCursor] != BoardCanvas.texts[textId]) {
            throw new AssertionError("no menu entry " + BoardCanvas.texts[textId]);
        }
        key(-5);
    }

    /** A key press on the game's own thread, or in a frame of the test's once it drives them. */
    static void key(int keyCode) throws InterruptedException {
        if (Game.running) {
            press(keyCode);
        } else {
            stepKey(keyCode);
        }
    }

    /** The emulator's memory record stores hand out one object per store, so the menu's check that a saved game is
     *  there closes the game's own reference to it too; the window's file stores, as a phone's, keep it open. */
    static void reopenSavedGame(int mode) throws RecordStoreException {
        RecordStore.openRecordStore(Game.SAVE_STORE + mode, false);
    }

    static void quit() {
        Game.midlet.destroyApp(true);
    }

    /** Stops the game's own thread, so that the test drives the frames. */
    static void takeOverFrames() throws InterruptedException {
        Game.running = false;
        int tick;
        do {
            tick = Game.tick;
            Thread.sleep(3 * Game.FRAME_MILLIS);
        } while (tick != Game.tick);
    }

    /** Runs frames until the condition holds; fails after the given number of frames. */
    static void stepUntil(Condition condition, int frames) {
        for (int i = 0; i < frames && !condition.met(); i++) {
            Game.frame();
        }
        if (!condition.met()) {
            throw new AssertionError("not reached in " + frames + " frames");
        }
    }

    /** Presses a key for one frame, as the canvas takes it from the phone. */
    static void stepKey(int keyCode) {
        BoardCanvas.instance.keyPressed(keyCode);
        Game.frame();
        BoardCanvas.instance.keyReleased(keyCode);
    }

    /** Starts a new game of the given mode from the main menu, past the first-run messages, and takes over its frames. */
    static void startGame(int modeText) throws InterruptedException {
        answerSoundPrompt();
        BoardCanvas.deleteRecord(Game.SAVE_STORE + (modeText - 35));
        Game.tutorialPending = false;
        Game.introPending = false;
        choose(29);
        choose(modeText);
        waitFor(new Condition() {
            boolean met() {
                return Game.state == 4 && !Game.inMenu;
            }
        });
        takeOverFrames();
    }

}
