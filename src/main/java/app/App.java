/*
 * Holds the game's global state and shared helpers as static members: integer maths and random
 * numbers, music playback, a fixed-layout settings record, line loading with word wrap, a scrolled
 * text view, digit drawing, screen layout and one-shot tutorial boxes. c() is the start-up entry:
 * it loads texts, fonts and saved settings once, then hands gameView to StreamUtil, and d() joins
 * StreamUtil's thread. drawText does nothing until initText has set up lines, and releaseText
 * clears them. loadTutorial, drawTutorial and closeTutorial share tutorialOpen and tutorialLines.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.b.c;
import javax.microedition.b.e;
import javax.microedition.b.f;
import javax.microedition.c.a_2;

import unnamed.BitmapFont;
import unnamed.GameView;
import unnamed.StreamUtil;

public class App extends a_2 {
    private static Random random = new Random(System.currentTimeMillis());
    public static Object musicPlayer = null;
    public static String currentSong = null;
    public static boolean busy;
    public static GameView gameView;
    public static GameView rawCache;
    public static int pauseMs;
    public static byte flags;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static byte volume;
    public static int scale;
    public static int level;
    public static int score;
    public static int coins;
    public static int stars;
    public static String[] texts;
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmall;
    public static int frame;
    public static short lineCount = 0;
    private static short[] lineOffsets = null;
    public static String[] lines = null;
    private static BitmapFont font;
    private static int textWidth;
    public static int textHeight;
    private static int scrollY;
    private static f frameBufA = null;
    private static e bufA = null;
    private static f frameBufB = null;
    private static e bufB = null;
    public static boolean layoutDone;
    public static int screenW;
    public static int screenH;
    public static int viewW;
    public static int viewH;
    public static int halfViewW;
    public static int halfViewH;
    public static int offsetX;
    public static int offsetY;
    public static boolean tutorialOpen = false;
    public static int tutorialMask = 0;
    private static String[] tutorialLines = null;
    public static App instance;

    public App() {
        instance = this;
        busy = false;
        flags = 1;
        musicOn = true;
        sfxOn = true;
        volume = 50;
        pauseMs = 5000;
        scale = 1;
        level = 1;
        score = 0;
        coins = 0;
        stars = 0;
        frame = 0;
        layoutDone = false;
    }

    public static int sign(int n) {
        if (n < 0)
            return -1;
        else if (n > 0)
            return 1;
        else
            return 0;
    }

    /**
     * Keeps v within the bounds whichever order they come in. When min is above max the roles
     * swap: clamp(12, 10, 0) gives 10, clamp(-3, 10, 0) gives 0 and clamp(5, 10, 0) gives 5.
     */
    public static int clamp(int v, int min, int max) {
        if (min <= max) {
            if (v < min)
                return min;
            else if (v > max)
                return max;
            return v;
        }
        if (v < max)
            return max;
        else if (v > min)
            return min;
        return v;
    }

    /**
     * Moves v by step toward target without passing it. stepToward(7, 10, 5) would reach 12, so 10
     * is returned, and stepToward(10, 3, 4) gives 6.
     */
    public static int stepToward(int v, int target, int step) {
        if (v == target)
            return v;
        if (v < target) {
            v += step;
            if (v > target)
                return target;
            return v;
        }
        v -= step;
        if (v < target)
            return target;
        return v;
    }

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit, so the result lies in 0..n-1; n must be
     * positive, as zero throws ArithmeticException.
     */
    public static int randomBelow(int n) {
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    /**
     * Returns a value in a..b inclusive, e.g. randomRange(3, 5) picks from 3, 4 and 5; b must not
     * be below a.
     */
    public static int randomRange(int a, int b) {
        return a + (random.nextInt() & Integer.MAX_VALUE) % (b - a + 1);
    }

    /**
     * Returns early while flags is 0 or the same song is already set, so repeated calls do not
     * restart the tune. Otherwise the old player is closed before the new one is made. The volume
     * parameter hides the static field.
     */
    public static final void playMusic(String name, int volume) {
        if (flags == 0 || name.equals(currentSong))
            return;
        stopMusic();
        currentSong = name;
        musicPlayer = StreamUtil.instance.createPlayer(name, "audio/midi");
        StreamUtil.setLoopCount(musicPlayer, -1);
        StreamUtil.setVolume(musicPlayer, volume);
    }

    public static final void stopMusic() {
        if (musicPlayer == null)
            return;
        currentSong = null;
        StreamUtil.closePlayer(musicPlayer);
        musicPlayer = null;
    }

    /**
     * Packs eight ints into 32 bytes at offsets 0 to 28, the same layout c() reads back, so both
     * must change together. The first int holds flags plus 4 for musicOn and 8 for sfxOn; c()
     * keeps only its low two bits as flags. For example, flags 1 with music on and sound off is
     * stored as 5.
     */
    public static void saveSettings() {
        byte[] data = new byte[32];
        int flag = flags;
        if (musicOn)
            flag |= 4;
        if (sfxOn)
            flag |= 8;
        StreamUtil.writeInt(flag, data, 0);
        StreamUtil.writeInt(volume, data, 4);
        StreamUtil.writeInt(pauseMs, data, 8);
        StreamUtil.writeInt(scale, data, 12);
        StreamUtil.writeInt(level, data, 16);
        StreamUtil.writeInt(score, data, 20);
        StreamUtil.writeInt(coins, data, 24);
        StreamUtil.writeInt(stars, data, 28);
        StreamUtil.saveRecord("PLOPBIKINI", new byte[][] { data });
    }

    /**
     * A second call returns at once because StreamUtil.instance is already set. A saved record
     * replaces the constructor defaults, and only its first entry is read.
     */
    public final void c() {
        if (StreamUtil.instance != null)
            return;
        StreamUtil.init(this);
        StreamUtil.instance.frameTime = 62L;
        texts = loadLines("/texts.txt", null, 0);
        fontSmall = new BitmapFont("/fnt.f");
        fontLarge = new BitmapFont("/fntg.f");
        gameView = new GameView();
        rawCache = new GameView('\0');
        byte[][] records = StreamUtil.loadRecord("PLOPBIKINI");
        if (records != null) {
            byte[] data = records[0];
            int v = StreamUtil.readInt(data, 0);
            flags = (byte) (v & 3);
            musicOn = (v & 4) != 0;
            sfxOn = (v & 8) != 0;
            volume = (byte) StreamUtil.readInt(data, 4);
            pauseMs = StreamUtil.readInt(data, 8);
            scale = StreamUtil.readInt(data, 12);
            level = StreamUtil.readInt(data, 16);
            score = StreamUtil.readInt(data, 20);
            coins = StreamUtil.readInt(data, 24);
            stars = StreamUtil.readInt(data, 28);
        }
        random.setSeed(System.currentTimeMillis());
        StreamUtil.instance.setScreen(gameView);
    }

    /**
     * Calls setRunning(false) and then waits for StreamUtil's thread to end; an exception while
     * joining is ignored.
     */
    public final void d() {
        StreamUtil.instance.setRunning(false);
        try {
            if (StreamUtil.instance.thread.isAlive())
                StreamUtil.instance.thread.join();
        } catch (Exception ex) {
        }
    }

    /**
     * Width 0 turns wrapping off, and font may then be null.
     */
    public static String[] loadLines(String path, BitmapFont font, int width) {
        return readLines(StreamUtil.instance.getClass().getResourceAsStream(path), font, width);
    }

    /**
     * Returns null when the stream is missing or a read error other than end of file occurs; at
     * end of file the last, possibly empty, line is added.
     */
    private static String[] readLines(InputStream stream, BitmapFont font, int width) {
        int pos = 0;
        char[] buf = new char[256];
        Vector vec = new Vector();
        String[] lines = null;
        int lastBreak = 0;
        int lineWidth = 0;
        boolean utf16 = false;
        if (stream != null) {
            DataInputStream in = new DataInputStream(stream);
            char ch = ' ';
            try {
                int b = in.readByte() & 255;
                // A first byte of 254 switches to two-byte chars read with readChar after skipping
                // one byte. Any other first byte is itself the first char.
                if (b == 254) {
                    in.readByte();
                    utf16 = true;
                    ch = in.readChar();
                } else {
                    ch = (char) b;
                }
            } catch (Exception ex) {
            }
            try {
                boolean advance;
                while (true) {
                    advance = true;
                    buf[pos] = ch;
                    // lastBreak 0 means no break point, so a space at the very start of a line
                    // never counts as one.
                    if (ch == ' ' || ch == '\n')
                        lastBreak = pos;
                    int charWidth = width != 0 ? font.getCharAdvance(ch) : 0;
                    // With width 0 every char measures 0, so only a newline ends a line. Otherwise
                    // the char that would push lineWidth past width ends the line, which is cut
                    // hard at that char when no break point exists.
                    if (ch != '\n' && lineWidth + charWidth <= width) {
                        lineWidth += charWidth;
                        pos++;
                    } else {
                        if (lastBreak == 0)
                            lastBreak = pos;
                        vec.addElement(new String(buf, 0, lastBreak));
                        // The chars after the break point move to the front and their widths are
                        // summed again, and the space at lastBreak is dropped. With "ab cd" and
                        // then "e" overflowing, "ab" is emitted and "cd" starts the next line.
                        if (width != 0 && lastBreak < pos) {
                            lineWidth = 0;
                            int src = lastBreak + 1;
                            int dst = 0;
                            for (; src < pos; src++, dst++) {
                                buf[dst] = buf[src];
                                lineWidth += font.getCharAdvance(buf[dst]);
                            }
                            pos = dst;
                        } else {
                            pos = 0;
                            lineWidth = 0;
                        }
                        lastBreak = 0;
                        // An overflowing char is not consumed, so it is tried again on the new
                        // line; a newline is consumed.
                        advance = ch == '\n';
                    }
                    if (advance) {
                        ch = utf16 ? in.readChar() : (char) (in.readByte() & 255);
                    }
                }
            } catch (EOFException eof) {
                vec.addElement(new String(buf, 0, pos));
                lines = new String[vec.size()];
                vec.copyInto(lines);
            } catch (IOException ex) {
            }
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        vec.removeAllElements();
        return lines;
    }

    /**
     * lineOffsets centres each line in maxWidth, e.g. a 100-pixel line in 180 starts at 40. The
     * array is reused when it is long enough.
     */
    public static void initText(BitmapFont font, String[] lines, int maxWidth, int maxHeight) {
        App.font = font;
        // This value never equals a real textTop, so the first drawText redraws the whole view.
        scrollY = Integer.MAX_VALUE;
        textWidth = maxWidth;
        textHeight = maxHeight;
        App.lines = lines;
        lineCount = (short) lines.length;
        if (lineOffsets == null || lineOffsets.length < lines.length)
            lineOffsets = new short[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lineOffsets[i] = (short) (maxWidth - App.font.getStringWidth(App.lines[i]) >> 1);
        }
    }

    /**
     * lineCount 0 turns drawText into a no-op. The nulled buffers are allocated again on the next
     * redraw.
     */
    public static void releaseText() {
        if (lineCount == 0)
            return;
        font = null;
        for (int i = 0; i < lineCount; i++)
            lines[i] = null;
        lines = null;
        frameBufB = null;
        frameBufA = null;
        bufB = null;
        bufA = null;
        lineCount = 0;
    }

    /**
     * textTop is the y of the first line in the view. The image is redrawn only when it changes,
     * and the two buffers swap roles after each redraw.
     */
    public static void drawText(e gfx, int x, int y, int textTop, int color) {
        if (lineCount == 0)
            return;
        if (textTop != scrollY) {
            if (frameBufA == null) {
                frameBufA = f.a(textWidth, textHeight);
                bufA = frameBufA.a();
                frameBufB = f.a(textWidth, textHeight);
                bufB = frameBufB.a();
            }
            // shift the old image by the scroll delta and redraw only the uncovered rows
            int dy = Math.min(Math.abs(scrollY - textTop), textHeight);
            int y0;
            int y1;
            if (textTop < scrollY) {
                y0 = -textTop + textHeight - 1;
                y1 = y0 - dy + 1;
            } else {
                y1 = -textTop;
                y0 = y1 + dy - 1;
            }
            // font.posX serves as the line height here and for lineY below. Clamping keeps the
            // indices valid when the band lies past either end of the text.
            int firstLine = y1 / font.posX;
            int lastLine = y0 / font.posX;
            firstLine = clamp(firstLine, 0, lineCount - 1);
            lastLine = clamp(lastLine, 0, lineCount - 1);
            // The shift uses the old scrollY, so it must come before the update.
            bufB.a(frameBufA, 0, textTop - scrollY, 0);
            scrollY = textTop;
            bufB.a(color);
            bufB.c(0, y1 + textTop, textWidth, y0 - y1 + 1);
            int lineY = textTop + font.posX * firstLine;
            for (int i = firstLine; i <= lastLine; i++) {
                font.drawString(bufB, lines[i], lineOffsets[i], lineY, 0);
                lineY += font.posX;
            }
            // frameBufA now holds the finished image, which is drawn below and shifted by the next
            // redraw.
            f tmpImg = frameBufA;
            frameBufA = frameBufB;
            frameBufB = tmpImg;
            e tmpBuf = bufA;
            bufA = bufB;
            bufB = tmpBuf;
        }
        gfx.a(frameBufA, x, y, 0);
    }

    /**
     * Digits are taken least significant first and padded with zeros. 407 with digits 4 shows
     * 0407, and 12345 with digits 3 shows 345. Cells are one pixel apart, and digitH is a tenth of
     * numImg's height.
     */
    public static void drawNumber(e gfx, int value, int digits, int left, int top, f numImg) {
        int clipX = gfx.c();
        int clipY = gfx.d();
        int clipW = gfx.b();
        int clipH = gfx.a();
        int digitW = numImg.c();
        int digitH = numImg.b() / 10;
        // digits are drawn right to left; the image holds 0-9 stacked vertically
        for (int x = left + (digitW + 1) * (digits - 1); digits-- > 0; x -= digitW + 1) {
            int digit = value % 10;
            gfx.a(x, top, digitW, digitH);
            // Shifting the image up by digit * digitH brings that digit's row to top.
            gfx.a(numImg, x, top - digit * digitH, 0);
            gfx.d(clipX, clipY, clipW, clipH);
            value /= 10;
        }
    }

    /**
     * The view is capped at 240 by 320 and centred: a 320 by 480 screen gives offsetX 40 and
     * offsetY 80. The subtraction binds before >> 1. With viewW 240, the 210-wide board gets
     * boardX 15.
     */
    public static final void computeLayout() {
        screenW = c.i();
        screenH = c.h();
        viewW = Math.min(screenW, 240);
        viewH = Math.min(screenH, 320);
        halfViewW = viewW >> 1;
        halfViewH = viewH >> 1;
        offsetX = screenW - viewW >> 1;
        offsetY = screenH - viewH >> 1;
        GameView.boardX = viewW - 210 >> 1;
        GameView.boardY = 69;
        layoutDone = true;
    }

    /**
     * area picks the rectangle given to gfx.d: 1 is the screen, 2 is the view and 3 is the 210 by
     * 210 board. mode picks the offset given to gfx.a: none, the view corner or the board corner.
     * Other values skip that step.
     */
    public static final void drawArea(e gfx, int mode, int area) {
        gfx.a(-gfx.e(), -gfx.f());
        switch (area) {
        case 1:
            gfx.d(0, 0, screenW, screenH);
            break;
        case 2:
            gfx.d(offsetX, offsetY, viewW, viewH);
            break;
        case 3:
            gfx.d(offsetX + GameView.boardX, offsetY + GameView.boardY, 210, 210);
            break;
        }
        switch (mode) {
        case 1:
            return;
        case 2:
            gfx.a(offsetX, offsetY);
            return;
        case 3:
            gfx.a(offsetX + GameView.boardX, offsetY + GameView.boardY);
            return;
        }
    }

    /**
     * Each n opens at most once because its bit in tutorialMask stays set, which limits n to
     * 0..31. Returns false when a tutorial is already open.
     */
    public static boolean loadTutorial(int n) {
        if (tutorialOpen)
            return false;
        if ((tutorialMask & 1 << n) != 0)
            return false;
        System.gc();
        tutorialLines = loadLines("/tut" + n, fontSmall, 185);
        tutorialMask |= 1 << n;
        tutorialOpen = true;
        return true;
    }

    public static void closeTutorial() {
        tutorialOpen = false;
    }

    public static void drawTutorial(e gfx) {
        if (tutorialOpen) {
            // The box is 10 pixels taller than its lines and centred in a height of 210.
            int h = 10 + tutorialLines.length * fontSmall.posX;
            int yPos = 210 - h >> 1;
            gfx.a(0);
            gfx.c(10, yPos, 190, h);
            gfx.a(0xFFFFFF);
            gfx.b(10, yPos, 190, h);
            yPos += 5;
            for (int i = 0; i < tutorialLines.length; i++) {
                fontSmall.drawString(gfx, tutorialLines[i], 105, yPos, 1);
                yPos += fontSmall.posX;
            }
            return;
        }
        // After closeTutorial, the next call drops the loaded lines.
        if (tutorialLines != null) {
            for (int i = 0; i < tutorialLines.length; i++)
                tutorialLines[i] = null;
            tutorialLines = null;
        }
    }
}
