/*
 * Tests App's text, number, layout and tutorial drawing and its small maths helpers, after one
 * start and stop of the emulator has loaded the fonts and texts. Most checks draw into a fresh f
 * and compare pixels, where an unlit pixel reads black because a new RGB image starts at zero.
 */
package app;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.microedition.b.e;
import javax.microedition.b.f;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telbelia.j2em.Emulator;

import unnamed.GameView;

/**
 * The game's drawing and text helpers, on the fonts and resources that a started game loads.
 */
public class AppTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Starting leaves App's static fonts, texts and tutorial state in place, and stopping ends the
     * game loop so the tests can call App directly. Records go to the temporary folder.
     */
    @BeforeClass
    public static void startAndStop() {
        Emulator.getInstance().setResourcePattern(new File(dir.getRoot(), "%s.rms").getPath());
        Emulator.getInstance().start("app.App");
        Emulator.getInstance().stop();
    }

    private static int[] pixels(f img) {
        return img.a.getRGB(0, 0, img.c(), img.b(), null, 0, img.c());
    }

    @Test
    public void loadLinesSplitsWrapsAndCuts() {
        // With no font and width 0, the two lines come back unwrapped.
        assertArrayEquals(new String[] { "LEVEL", "SCORE" }, App.loadLines("/texts.txt", null, 0));
        // 6 pixels a character: 5 fit in 30
        String[] wrapped = { "aa", "bbb", "cc", "abcde", "fghij" };
        assertArrayEquals(wrapped, App.loadLines("/wrap.txt", App.fontSmall, 30));
        assertArrayEquals(wrapped, App.loadLines("/wrap16.txt", App.fontSmall, 30));
        // A missing resource gives null.
        assertNull(App.loadLines("/none.txt", null, 0));
    }

    @Test
    public void drawTextCentresLinesScrollsAndReleases() {
        f target = f.a(60, 16);
        App.initText(App.fontSmall, new String[] { "ab", "abcd" }, 60, 16);
        App.drawText(target.a(), 0, 0, 0, 0);
        // widths 11 and 23: offsets 24 and 18, glyphs one row below each line's top
        assertEquals(0, target.a.getRGB(23, 1) & 0xffffff);
        assertEquals(0xffffff, target.a.getRGB(24, 1) & 0xffffff);
        assertEquals(0, target.a.getRGB(17, 9) & 0xffffff);
        assertEquals(0xffffff, target.a.getRGB(18, 9) & 0xffffff);
        // Redrawing the already used target at an offset must match a fresh image drawn only at
        // that offset, so drawText leaves nothing of the earlier draw.
        for (int offset : new int[] { -3, -1 }) {
            App.drawText(target.a(), 0, 0, offset, 0);
            App.releaseText();
            f fresh = f.a(60, 16);
            App.initText(App.fontSmall, new String[] { "ab", "abcd" }, 60, 16);
            App.drawText(fresh.a(), 0, 0, offset, 0);
            assertArrayEquals(pixels(fresh), pixels(target));
        }
        App.releaseText();
        f empty = f.a(60, 16);
        // After releaseText, drawText paints nothing.
        App.drawText(empty.a(), 0, 0, 0, 0);
        assertArrayEquals(new int[60 * 16], Arrays.stream(pixels(empty)).map(p -> p & 0xffffff).toArray());
    }

    @Test
    public void drawNumberPlacesPaddedDigitsFromLeftAndTop() {
        // Digit d is a 5 by 7 cell at row d * 7, coloured 0x101010 * (d + 1).
        f digits = f.a(5, 70);
        e dg = digits.a();
        for (int d = 0; d < 10; d++) {
            dg.a(0x101010 * (d + 1));
            dg.c(0, d * 7, 5, 7);
        }
        f target = f.a(30, 12);
        // 42 is padded to four digits, 0042, drawn from (3, 2) in cells 6 apart. For example, x =
        // 21 falls in cell 3, the 2, so it reads 0x303030.
        App.drawNumber(target.a(), 42, 4, 3, 2, digits);
        int[] shown = { 0, 0, 4, 2 };
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 12; y++) {
                int cell = (x - 3) / 6;
                boolean inCell = x >= 3 && cell < 4 && (x - 3) % 6 < 5 && y >= 2 && y < 9;
                assertEquals(x + "," + y, inCell ? 0x101010 * (shown[cell] + 1) : 0, target.a.getRGB(x, y) & 0xffffff);
            }
    }

    @Test
    public void layoutFollowsTheScreenSizeAndAreasSetClipAndOrigin() {
        Emulator.getInstance().setSize(480, 800);
        BufferedImage screen = Emulator.getInstance().getImage();
        assertEquals(480, screen.getWidth());
        assertEquals(800, screen.getHeight());
        assertEquals(0, screen.getRGB(479, 799) & 0xffffff);
        // 120 and 240 centre the 240 by 320 area, which area 0 clips to, on the 480 by 800 screen.
        App.computeLayout();
        assertEquals(120, App.offsetX);
        assertEquals(240, App.offsetY);
        assertEquals(15, GameView.boardX);
        e g = f.a(480, 800).a();
        // The first argument picks the origin and the second the clip: here the origin of area 2
        // and the board's clip at (15, 69) relative to it.
        App.drawArea(g, 2, 3);
        assertArrayEquals(new int[] { 120, 240, 15, 69, 210, 210 }, new int[] { g.e(), g.f(), g.c(), g.d(), g.b(), g.a() });
        App.drawArea(g, 3, 1);
        // Origin 135, 309 is 120 + 15 and 240 + 69, and the clip is the whole screen measured from
        // that origin.
        assertArrayEquals(new int[] { 135, 309, -135, -309, 480, 800 }, new int[] { g.e(), g.f(), g.c(), g.d(), g.b(), g.a() });
        App.drawArea(g, 2, 2);
        // Area 0 brings the origin back to 0, 0, so each call sets an absolute origin even though
        // e only adds translations.
        App.drawArea(g, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 120, 240, 240, 320 }, new int[] { g.e(), g.f(), g.c(), g.d(), g.b(), g.a() });
    }

    @Test
    public void tutorialsOpenOnceAndOneAtATime() throws Exception {
        // the started game has opened tutorial 0
        assertTrue(App.tutorialOpen);
        // Only one tutorial at a time: 5 is refused while 0 is open.
        assertFalse(App.loadTutorial(5));
        App.closeTutorial();
        // Once shown, 0 is refused, while 5 has not been shown yet and opens.
        assertFalse(App.loadTutorial(0));
        assertTrue(App.loadTutorial(5));
        App.closeTutorial();
        // Clearing the mask makes 0 showable again.
        App.tutorialMask = 0;
        assertTrue(App.loadTutorial(0));
        f board = f.a(210, 210);
        App.drawTutorial(board.a());
        // two lines at a pitch of 8: h 26, top (210 - 26) / 2 = 92
        assertEquals(0xffffff, board.a.getRGB(10, 92) & 0xffffff);
        // Rows 92 and 118 are lit and rows 91 and 119 dark, so the box spans rows 92 to 118.
        assertEquals(0xffffff, board.a.getRGB(200, 118) & 0xffffff);
        assertEquals(0, board.a.getRGB(10, 91) & 0xffffff);
        assertEquals(0, board.a.getRGB(10, 119) & 0xffffff);
        App.closeTutorial();
        f after = f.a(210, 210);
        // A closed tutorial draws nothing and has its lines released.
        App.drawTutorial(after.a());
        assertArrayEquals(pixels(f.a(210, 210)), pixels(after));
        java.lang.reflect.Field lines = App.class.getDeclaredField("tutorialLines");
        lines.setAccessible(true);
        assertNull(lines.get(null));
    }

    @Test
    public void helpers() {
        // clamp accepts its bounds in either order.
        assertEquals(0, App.clamp(-3, 10, 0));
        assertEquals(10, App.clamp(12, 10, 0));
        assertEquals(5, App.clamp(5, 10, 0));
        assertEquals(0, App.clamp(-3, 0, 10));
        assertEquals(10, App.clamp(12, 0, 10));
        // stepToward moves at most the step and stops on the target rather than passing it.
        assertEquals(10, App.stepToward(7, 10, 5));
        assertEquals(7, App.stepToward(10, 7, 5));
        assertEquals(3, App.stepToward(0, 10, 3));
        boolean[] seen = new boolean[3];
        // The 300 draws must stay within 3 to 5 and hit each of those values.
        for (int i = 0; i < 300; i++) {
            int r = App.randomRange(3, 5);
            assertTrue(r >= 3 && r <= 5);
            seen[r - 3] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true }, seen);
        assertEquals(-1, App.sign(-5));
        assertEquals(0, App.sign(0));
        assertEquals(1, App.sign(5));
    }
}
