/*
 * Drives a started game through the emulator's key handler: keys first close the tutorial, then
 * the right soft key writes the record and ends both the game and its loop.
 */
package app;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telbelia.j2em.Emulator;
import com.telbelia.j2em.FrameListener;
import com.telbelia.j2em.KeyHandler;

import unnamed.GameView;
import unnamed.StreamUtil;

public class KeysTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds the KEY_PRESSED event by hand and passes it straight to the handler, with no window
     * shown.
     */
    private static void press(KeyHandler keys, int code) {
        keys.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void keysCloseTheTutorialThenTheRightSoftKeySavesAndEnds() throws Exception {
        Emulator emulator = Emulator.getInstance();
        File record = new File(dir.getRoot(), "PLOPBIKINI.rms");
        emulator.setResourcePattern(new File(dir.getRoot(), "%s.rms").getPath());
        CountDownLatch finished = new CountDownLatch(1);
        emulator.setCallback(new FrameListener() {
            public void onFrame() {
            }

            public void onFinish() {
                finished.countDown();
            }
        });
        emulator.start("app.App");
        KeyHandler keys = emulator.getKeys();
        assertTrue(App.tutorialOpen);
        press(keys, KeyEvent.VK_ESCAPE);
        assertFalse(App.tutorialOpen);
        // A is not the right soft key, so within 300 ms nothing finishes and no record is written.
        press(keys, KeyEvent.VK_A);
        assertFalse(finished.await(300, TimeUnit.MILLISECONDS));
        assertFalse(record.exists());
        // With the tutorial closed, Escape now ends the game, so it reaches GameView as -7.
        press(keys, KeyEvent.VK_ESCAPE);
        assertTrue(finished.await(2, TimeUnit.SECONDS));
        assertTrue(record.exists());
        StreamUtil.instance.thread.join(2000);
        assertFalse(StreamUtil.instance.thread.isAlive());

        record.delete();
        // After Q is bound to SOFT2, Q has the same effect on a fresh GameView, and the assertions
        // follow the key press with no wait.
        keys.bind("Q", "SOFT2");
        GameView view = new GameView();
        StreamUtil.instance.setScreen(view);
        press(keys, KeyEvent.VK_Q);
        assertTrue(view.isFinished());
        assertTrue(record.exists());
    }
}
