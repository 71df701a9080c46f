/*
 * The fields that ArrayMapUtils and UpdaterQueueHelper swap; volatile, as
 * AtomicReferenceFieldUpdater requires.
 */
package unnamed;

public final class Waiter {
    public volatile Thread thread;
    public volatile Waiter next;
    public volatile Node head;
    public volatile Completion state;
    public volatile Object result;
}
