package javax.microedition.b;

/**
 * The game canvas: paints with b and takes keys and the pointer. Key codes follow the phone's:
 * digits are their characters, the arrows, fire and the soft keys are negative.
 */
public abstract class a_2 extends c {
    /**
     * Same order as the host keys in KeyHandler: 0-9, up, down, left, right, fire, left soft,
     * right soft, star, pound.
     */
    public static int[] g = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35 };
    private static final String[] names = new String[] { "NUM0", "NUM1", "NUM2", "NUM3", "NUM4", "NUM5", "NUM6", "NUM7", "NUM8", "NUM9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "STAR", "POUND" };

    /**
     * The code for a key name, or 0 for a name that is not listed.
     */
    public static int c(String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return g[i];
        return 0;
    }

    public abstract void b(e g);

    public void e(int key) {
    }

    public void f(int key) {
    }

    public void g() {
    }

    public void c() {
    }

    // pointer pressed, released and dragged
    public void a(int x, int y) {
    }

    public void d(int x, int y) {
    }

    public void j(int x, int y) {
    }
}
