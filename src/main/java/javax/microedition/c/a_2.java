package javax.microedition.c;

/**
 * The application base: j() starts it through c(), a() destroys it through d().
 */
public abstract class a_2 {
    protected abstract void c();

    protected abstract void d();

    public final void j() throws b {
        c();
    }

    public final void a(boolean unconditional) throws b {
        d();
    }
}
