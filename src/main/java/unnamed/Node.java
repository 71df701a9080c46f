/*
 * The node type held in a Waiter's head field.
 */
package unnamed;

public final class Node {
}
