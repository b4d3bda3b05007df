import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's headless device starts it. The emulator loads the game with a
 * class loader of its own, so test code that uses Game and BoardCanvas runs there: inGame runs a
 * static method of a test class on that loader's copy of the class. Such classes use no lambdas.
 */
final class Emulator {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "Game", "--propertiesjad", "Game.jad"});
            awaitGame();
        }
    }

    /** Ends the running game if it still runs and starts the MIDlet again, as a player would. */
    static void restart() throws Throwable {
        start();
        if (current() != null && current().getClass().getName().equals("Game")
                && !Boolean.TRUE.equals(read("Game", "destroyed"))) {
            inGame(InGame.class, "quit");
        }
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        awaitGame();
    }

    private static void awaitGame() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!(current() != null && current().getClass().getName().equals("Game")
                && Boolean.TRUE.equals(read("Game", "started")))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
    }

    static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Runs a static method of the given test class inside the running game. */
    static void inGame(Class<?> testClass, String method) throws Throwable {
        start();
        Method body = current().getClass().getClassLoader().loadClass(testClass.getName())
                .getDeclaredMethod(method);
        body.setAccessible(true);
        try {
            body.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Reads a static field of a class of the running game. */
    static Object read(String className, String field) throws Exception {
        Field f = current().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
