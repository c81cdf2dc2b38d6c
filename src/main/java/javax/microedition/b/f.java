/*
 * Wraps a BufferedImage, either a blank RGB one or one that ImageIO decodes from part of a byte
 * array, and a() hands out drawing graphics for it.
 */
package javax.microedition.b;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image: a new drawable one, or one decoded from PNG bytes.
 */
public class f {
    public BufferedImage a;

    private f(BufferedImage a) {
        this.a = a;
    }

    public static f a(int w, int h) {
        return new f(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
    }

    /**
     * A null result from ImageIO and an IOException both end in IllegalArgumentException.
     */
    public static f a(byte[] data, int off, int len) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data, off, len));
            if (img != null)
                return new f(img);
        } catch (IOException ex) {
        }
        throw new IllegalArgumentException("not an image");
    }

    public e a() {
        e g = new e(a.createGraphics());
        // The clip starts as the whole image, so e's clip getters have a rectangle to read.
        g.d(0, 0, c(), b());
        return g;
    }

    public int b() {
        return a.getHeight();
    }

    public int c() {
        return a.getWidth();
    }
}
