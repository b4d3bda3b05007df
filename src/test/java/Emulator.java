import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside the game as MicroEmulator's headless device starts it: the emulator loads the
 * game with its own class loader, so each test method runs on that loader's copy of the test class
 * and sees the running Game and BoardCanvas. Test classes loaded there must not use lambdas.
 */
public final class Emulator extends BlockJUnit4ClassRunner {

    private static ClassLoader gameLoader;

    public Emulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** A condition that a test waits for. */
    abstract static class Condition {
        abstract boolean met();
    }

    static synchronized ClassLoader start() throws InterruptedException {
        if (gameLoader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "Game"});
            long end = System.currentTimeMillis() + 30000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return gameLoader;
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Class<?> copy = start().loadClass(getTestClass().getName());
                Method body = copy.getDeclaredMethod(method.getName());
                try {
                    body.invoke(copy.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key as the phone does, and lets the game take it in a frame. */
    static void press(int keyCode) throws InterruptedException {
        final int tick = Game.tick;
        BoardCanvas.instance.keyPressed(keyCode);
        waitFor(new Condition() {
            boolean met() {
                return Game.tick > tick + 1;
            }
        });
        BoardCanvas.instance.keyReleased(keyCode);
    }
}
