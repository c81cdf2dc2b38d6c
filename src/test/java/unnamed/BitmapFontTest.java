/*
 * Tests BitmapFont as a text font, as a sheet of anchored frames, and as a pooled animation whose
 * position is kept shifted left by 8. Pixels are compared on fresh black f images.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.b.f;

import org.junit.Test;

public class BitmapFontTest {
    /**
     * Leftmost non-black x in row y, or -1 if the row is dark.
     */
    private static int firstLit(f img, int y) {
        for (int x = 0; x < img.c(); x++)
            if ((img.a.getRGB(x, y) & 0xffffff) != 0)
                return x;
        return -1;
    }

    /**
     * Pixels of text drawn at (x, 0) into a 60 by 8 image.
     */
    private static int[] drawn(BitmapFont font, String text, int x, int align) {
        f img = f.a(60, 8);
        font.drawString(img.a(), text, x, 0, align);
        return img.a.getRGB(0, 0, 60, 8, null, 0, 60);
    }

    @Test
    public void fontMeasuresSkipsAccentsAndAligns() {
        BitmapFont font = new BitmapFont("/fnt.f");
        // advance 6, glyph width 5: the last glyph counts its width
        assertEquals(11, font.getStringWidth("ab"));
        assertEquals(11, font.getStringWidth("a^b"));
        // '~' takes no advance.
        assertEquals(0, font.getCharAdvance('~'));
        // A grave accent or é between two letters draws nothing and moves nothing.
        assertArrayEquals(drawn(font, "ab", 0, 0), drawn(font, "a`b", 0, 0));
        assertArrayEquals(drawn(font, "ab", 0, 0), drawn(font, "a\u00e9b", 0, 0));
        // codes above 255 are masked to one byte, as when measured
        assertArrayEquals(drawn(font, "aa", 0, 0), drawn(font, "a\u0161", 0, 0));
        f img = f.a(60, 8);
        // With x = 30, align 1 puts the first lit pixel at 25 and align 2 further left, at 20.
        font.drawString(img.a(), "ab", 30, 0, 1);
        assertEquals(25, firstLit(img, 1));
        img = f.a(60, 8);
        font.drawString(img.a(), "ab", 30, 0, 2);
        assertEquals(20, firstLit(img, 1));
    }

    @Test
    public void sheetLoadsSharedFramesAndDrawsAtTheAnchor() throws Exception {
        BitmapFont sheet = new BitmapFont().load("/sheet");
        assertEquals(2, sheet.frames.length);
        f img = f.a(8, 8);
        // frame 0: 2x2, anchor (1, 1), its top-right pixel transparent
        sheet.drawFrame(img.a(), 0, 3, 3, 0);
        assertEquals(0xff0000, img.a.getRGB(2, 2) & 0xffffff);
        assertEquals(0, img.a.getRGB(3, 2) & 0xffffff);
        assertEquals(0xff0000, img.a.getRGB(3, 3) & 0xffffff);
        // frame 1: the bottom-right pixel of frame 0's image
        sheet.drawFrame(img.a(), 1, 6, 6, 0);
        // Frame 2 lies past the sheet's two frames and draws nothing: 3 pixels from frame 0 plus 1
        // from frame 1 make 4.
        sheet.drawFrame(img.a(), 2, 0, 0, 0);
        int lit = 0;
        for (int p : img.a.getRGB(0, 0, 8, 8, null, 0, 8))
            lit += (p & 0xffffff) != 0 ? 1 : 0;
        assertEquals(4, lit);
        assertEquals(0xff0000, img.a.getRGB(6, 6) & 0xffffff);
        sheet.dispose();
        // dispose drops the frames.
        assertNull(sheet.frames);
    }

    @Test
    public void animationsAdvanceLoopEndAndMove() throws Exception {
        BitmapFont[] pool = BitmapFont.createArray(3);
        // acquire fills free slots from the end, 2 then 1 then 0, and gives -1 once the pool is
        // full.
        assertEquals(2, BitmapFont.acquire(pool, 0, 0, 0, new byte[] { 4, 5, 6 }, 2, 1));
        assertEquals(1, BitmapFont.acquire(pool, 0, 5, 5, new byte[] { 1 }, 1, -1));
        assertEquals(0, BitmapFont.acquire(pool, 0, 0, 0, new byte[] { 0 }, 0, 0));
        assertEquals(-1, BitmapFont.acquire(pool, 0, 0, 0, new byte[] { 0 }, 0, 0));
        int[] frames = new int[7];
        for (int i = 0; i < 7; i++) {
            BitmapFont.updateAll(pool);
            frames[i] = pool[2].currentFrame;
        }
        // pool[2] shows 4 once, then holds 5 and 6 for two updates each, then turns back to 5.
        assertArrayEquals(new int[] { 4, 5, 5, 6, 6, 5, 5 }, frames);
        // The single-frame entry started with -1 has ended and freed its slot.
        assertNull(pool[1].data);
        // Slot 0 is freed by hand, so drawAll leaves it out.
        pool[0].data = null;

        BitmapFont sheet = new BitmapFont().load("/sheet");
        // Restarted at (5, 5) on frame 1, which lights the pixel there.
        pool[1].start(5, 5, new byte[] { 1 }, 0, 0);
        f img = f.a(8, 8);
        BitmapFont.drawAll(img.a(), pool, sheet);
        assertEquals(0xff0000, img.a.getRGB(5, 5) & 0xffffff);
        // pool[2] shows frame 5, out of the sheet's range; free pool[0] would put frame 0 at (0, 0)
        assertEquals(0, img.a.getRGB(0, 0) & 0xffffff);

        BitmapFont moving = new BitmapFont(3, 4, new byte[] { 0 }, 0, 0);
        assertArrayEquals(new int[] { 3 << 8, 4 << 8 }, new int[] { moving.posX, moving.posY });
        moving.setTarget(103, 54, 10);
        moving.step();
        // Heading from (3, 4) toward (103, 54), x moves the full 10 and y, with half as far to go,
        // moves 5.
        assertArrayEquals(new int[] { 13 << 8, 9 << 8 }, new int[] { moving.posX, moving.posY });
        moving.setTarget(20, 9, 10);
        moving.step();
        // A target nearer than the speed is reached exactly, not overshot.
        assertArrayEquals(new int[] { 20 << 8, 9 << 8 }, new int[] { moving.posX, moving.posY });
        assertFalse(new BitmapFont(0, 0, new byte[] { 0 }, 1, -1).step());
    }
}
