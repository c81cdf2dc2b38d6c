/*
 * Base for screen elements that callers paint and update, with a visible flag set by show and hide
 * and empty overridable hooks.
 */
package unnamed;

import javax.microedition.b.e;

public abstract class Drawable {
    public abstract boolean isFinished();
    public void onShow() {
    }

    public abstract void paint(e g);
    public abstract void update();

    public boolean visible = false;
    public void show() { visible = true; }
    public void hide() { visible = false; }

    public void setActive(boolean active) {
    }

    public void onEvent(int event) {
    }
}
