/*
 * Reports whether system tracing is currently enabled, via android.os.Trace.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceUtil {
  public static boolean isTraceEnabled() {
    return Trace.isEnabled();
  }
}
