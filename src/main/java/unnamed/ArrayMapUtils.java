/*
 * Shared helpers. The statics serve HashArrayMap: the shared empty arrays, a binary search over
 * the sorted hashes and a null-safe equals. installProfile hands the app's baseline profile to
 * androidx.profileinstaller. The instance methods swap a Waiter's fields (next, thread, state,
 * result, head); this base does it under the waiter's lock, and UpdaterQueueHelper
 * overrides them with atomic field updaters.
 */
package unnamed;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

public class ArrayMapUtils {
    public static final int[] EMPTY_HASHES = new int[0];
    public static final Object[] EMPTY_KEY_VALUES = new Object[0];
    /** Runs each task at once on the calling thread. */
    public static final Executor DIRECT_EXECUTOR = Runnable::run;

    /**
     * Searches the first count hashes, which are sorted ascending; returns an index holding hash,
     * or the complement of the slot where it would be inserted.
     */
    public static int binarySearch(int[] hashes, int count, int hash) {
        int lo = 0;
        int hi = count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int value = hashes[mid];
            if (value < hash) {
                lo = mid + 1;
            } else if (value > hash) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Writes the profile through ProfileInstaller, which reports to callback; forceWrite is the
     * flag that writeProfile always leaves off.
     */
    public static void installProfile(Context context, ProfileResultCallback callback,
            Executor executor, boolean forceWrite) {
        ProfileInstaller.writeProfile(context, executor, callback);
    }

    /** Sets waiter's next link. */
    public void setNext(Waiter waiter, Waiter next) {
        synchronized (waiter) {
            waiter.next = next;
        }
    }

    /** Sets waiter's thread. */
    public void setThread(Waiter waiter, Thread thread) {
        synchronized (waiter) {
            waiter.thread = thread;
        }
    }

    /** Swaps the state for Completion.SENTINEL while it is still expected. */
    public boolean casState(Waiter waiter, Completion expected) {
        synchronized (waiter) {
            if (waiter.state != expected) return false;
            waiter.state = Completion.SENTINEL;
            return true;
        }
    }

    /** Sets the result to update while it is still expected. */
    public boolean casResult(Waiter waiter, Object expected, Object update) {
        synchronized (waiter) {
            if (waiter.result != expected) return false;
            waiter.result = update;
            return true;
        }
    }

    /** Sets the head to update while it is still expected. */
    public boolean casHead(Waiter waiter, Node expected, Node update) {
        synchronized (waiter) {
            if (waiter.head != expected) return false;
            waiter.head = update;
            return true;
        }
    }
}
