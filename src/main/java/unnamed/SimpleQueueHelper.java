package unnamed;

/**
 * Variant that relies entirely on the base class implementation.
 */
public final class SimpleQueueHelper extends ArrayMapUtils {
}
