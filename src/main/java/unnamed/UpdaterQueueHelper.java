/*
 * Implements ArrayMapUtils' field operations on Waiter objects with AtomicReferenceFieldUpdaters,
 * one for each field it touches. k and l write next and thread with lazySet, an ordered write that
 * other threads may see later. c, d and e are compare-and-set operations. They retry only while
 * the field still holds the expected value and return false once another thread has changed it.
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
    public final void k(Waiter refClass, Waiter newNode) {
        // lazySet skips the full fence, so readers may see the new link later.
        this.nextUpdater.lazySet(refClass, newNode);
    }

    @Override
    public final void l(Waiter refClass, Thread thread) {
        this.threadUpdater.lazySet(refClass, thread);
    }

    @Override
    public final boolean c(Waiter refClass, Completion completion) {
        boolean swapped;
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.stateUpdater;
            swapped = false;
            // The expected completion is swapped for Completion.SENTINEL.
            if (atomicReferenceFieldUpdater.compareAndSet(refClass, completion, Completion.SENTINEL)) {
                swapped = true;
                break;
            }
        } while (atomicReferenceFieldUpdater.get(refClass) == completion);
        return swapped;
    }

    @Override
    public final boolean d(Waiter refClass, Object expected, Object update) {
        boolean swapped;
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.resultUpdater;
            swapped = false;
            // The result field changes only if it still holds expected.
            if (atomicReferenceFieldUpdater.compareAndSet(refClass, expected, update)) {
                swapped = true;
                break;
            }
        } while (atomicReferenceFieldUpdater.get(refClass) == expected);
        return swapped;
    }

    @Override
    public final boolean e(Waiter refClass, Node expectedNode, Node newNode) {
        boolean swapped;
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.headUpdater;
            swapped = false;
            // The head node is replaced only while it is still expectedNode.
            if (atomicReferenceFieldUpdater.compareAndSet(refClass, expectedNode, newNode)) {
                swapped = true;
                break;
            }
        } while (atomicReferenceFieldUpdater.get(refClass) == expectedNode);
        return swapped;
    }

}
