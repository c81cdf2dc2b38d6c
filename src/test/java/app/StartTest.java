/*
 * Starts the game with no record and polls up to 100 times, 50 ms apart, until pixel (20, 75)
 * turns non-black, which shows the board was drawn. The defaults of level 1 and volume 50 must
 * then hold, and stop must have ended the loop thread by the time it returns.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telbelia.j2em.Emulator;

import unnamed.StreamUtil;

public class StartTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void startRendersTheBoardWithTheDefaultsAndStopEndsTheLoop() throws Exception {
        Emulator emulator = Emulator.getInstance();
        emulator.setResourcePattern(new File(dir.getRoot(), "%s.rms").getPath());
        emulator.start("app.App");
        for (int i = 0; i < 100 && (emulator.getImage().getRGB(20, 75) & 0xffffff) == 0; i++)
            Thread.sleep(50);
        assertNotEquals(0, emulator.getImage().getRGB(20, 75) & 0xffffff);
        // no record: the defaults stay
        assertEquals(1, App.level);
        assertEquals(50, App.volume);
        Thread loop = StreamUtil.instance.thread;
        emulator.stop();
        assertFalse(loop.isAlive());
    }
}
