import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameStartTest {

    @Test
    public void theEmulatorStartsTheGameOnItsCanvas() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Game"});
        long end = System.currentTimeMillis() + 20000;
        while ((Game.midlet == null || Display.getDisplay(Game.midlet).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Display.getDisplay(Game.midlet).getCurrent() instanceof BoardCanvas);
    }
}
