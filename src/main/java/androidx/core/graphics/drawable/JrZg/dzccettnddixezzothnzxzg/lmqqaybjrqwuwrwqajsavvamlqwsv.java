/*
 * Declares a final class that holds only six public static int constants with fixed values, and
 * has no methods or state.
 */
package androidx.core.graphics.drawable.JrZg.dzccettnddixezzothnzxzg;

public final class lmqqaybjrqwuwrwqajsavvamlqwsv {

    public static final int JCECAQZVLL = -535174626;
    public static final int RTOJXFJKXL = 336489197;
    public static final int TSNCBOOBRK = 1487496541;
    public static final int WVZAFIVKHZ = -353028281;
    public static final int XRGLBKBJXD = -1387345197;
    public static final int XYVPOWKFXG = -1128518480;
}
