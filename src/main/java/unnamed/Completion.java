/*
 * A Waiter's state; SENTINEL is the value that a completed state is swapped for.
 */
package unnamed;

public final class Completion {
    public static final Completion SENTINEL = new Completion();
}
