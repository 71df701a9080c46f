/*
 * Small checks shared by other classes: warn logs a warning, and checkIndex throws for an index
 * out of range, as an array would.
 */
package unnamed;

import android.util.Log;

public final class IndexChecks {
    public static void warn(String message, Object value) {
        Log.w("Raldania", message + value);
    }

    public static void checkIndex(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }
}
