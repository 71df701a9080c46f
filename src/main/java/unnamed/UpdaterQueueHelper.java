/*
 * Implements ArrayMapUtils' field operations on Waiter objects with AtomicReferenceFieldUpdaters,
 * one for each field it touches. setNext and setThread write with lazySet, an ordered write that
 * other threads may see later. casState, casResult and casHead are compare-and-set operations.
 * They retry only while the field still holds the expected value and return false once another
 * thread has changed it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A utility class for performing atomic updates on Waiter and Node objects.
 */
public final class UpdaterQueueHelper extends ArrayMapUtils {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater headUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater resultUpdater;

    public UpdaterQueueHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater headUpdater, AtomicReferenceFieldUpdater stateUpdater, AtomicReferenceFieldUpdater resultUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.headUpdater = headUpdater;
        this.stateUpdater = stateUpdater;
        this.resultUpdater = resultUpdater;
    }

    @Override
    public final void setNext(Waiter waiter, Waiter newNode) {
        // lazySet skips the full fence, so readers may see the new link later.
        this.nextUpdater.lazySet(waiter, newNode);
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }

    @Override
    public final boolean casState(Waiter waiter, Completion completion) {
        do {
            // The expected completion is swapped for Completion.SENTINEL.
            if (this.stateUpdater.compareAndSet(waiter, completion, Completion.SENTINEL)) {
                return true;
            }
        } while (this.stateUpdater.get(waiter) == completion);
        return false;
    }

    @Override
    public final boolean casResult(Waiter waiter, Object expected, Object update) {
        do {
            // The result field changes only if it still holds expected.
            if (this.resultUpdater.compareAndSet(waiter, expected, update)) {
                return true;
            }
        } while (this.resultUpdater.get(waiter) == expected);
        return false;
    }

    @Override
    public final boolean casHead(Waiter waiter, Node expectedNode, Node newNode) {
        do {
            // The head node is replaced only while it is still expectedNode.
            if (this.headUpdater.compareAndSet(waiter, expectedNode, newNode)) {
                return true;
            }
        } while (this.headUpdater.get(waiter) == expectedNode);
        return false;
    }

}
