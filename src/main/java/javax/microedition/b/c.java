package javax.microedition.b;

import com.telbelia.j2em.Settings;

/**
 * Base of every screen. i() and h() give the screen width and height.
 */
public abstract class c {
    public static int i() {
        return Settings.width;
    }

    public static int h() {
        return Settings.height;
    }
}
