/*
 * Marker interface that adds nothing beyond close() from Closeable.
 */
package unnamed;

import java.io.Closeable;

public interface ManagedCloseable extends Closeable {}
