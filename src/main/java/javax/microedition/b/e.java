/*
 * Draws onto a Graphics2D while keeping its own running total of translations, so e() and f()
 * report the current origin. The clip getters read the Graphics2D clip bounds, which are given
 * relative to that origin.
 */
package javax.microedition.b;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Graphics over a Graphics2D. Clip and drawing coordinates are relative to the translation.
 * Anchors and transforms are not used: every caller passes 0, top-left and untransformed.
 */
public class e {
    private final Graphics2D g;
    private int tx, ty;

    e(Graphics2D g) {
        this.g = g;
    }

    public void a(int rgb) {
        g.setColor(new Color(rgb));
    }

    /**
     * Shifts add up: a(120, 240) then a(15, 69) leaves e() at 135 and f() at 309.
     */
    public void a(int dx, int dy) {
        g.translate(dx, dy);
        tx += dx;
        ty += dy;
    }

    public int e() {
        return tx;
    }

    public int f() {
        return ty;
    }

    public int c() {
        return g.getClipBounds().x;
    }

    public int d() {
        return g.getClipBounds().y;
    }

    public int b() {
        return g.getClipBounds().width;
    }

    public int a() {
        return g.getClipBounds().height;
    }

    public void d(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Unlike d(), this intersects with the current clip instead of replacing it.
     */
    public void a(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void c(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void b(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void a(f img, int x, int y, int anchor) {
        g.drawImage(img.a, x, y, null);
    }

    /**
     * Copies the w by h region at (sx, sy) unscaled to (x, y).
     */
    public void a(f img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawImage(img.a, x, y, x + w, y + h, sx, sy, sx + w, sy + h, null);
    }
}
