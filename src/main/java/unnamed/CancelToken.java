/*
 * Holds a canceled flag and a single listener, guarded by the token's own monitor. throwIfCanceled
 * turns the flag into CanceledException. setCancelListener runs a newly set listener at once when
 * the token is already canceled.
 */
package unnamed;

public final class CancelToken {
    public boolean canceled;
    public CancelListener cancelListener;
    public boolean inProgress;

    public final void setCancelListener(CancelListener listener) {
        synchronized (this) {
            // Wait until a running cancel callback has finished
            while (inProgress) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if (cancelListener == listener) {
                return;
            }
            cancelListener = listener;
            if (!canceled || listener == null) {
                return;
            }
        }
        // Invoked after the monitor is released, so the listener runs without holding the token's
        // lock.
        listener.onCancel();
    }

    public final void throwIfCanceled() {
        boolean isCancelled;
        synchronized (this) {
            isCancelled = canceled;
        }
        if (isCancelled) {
            throw new CanceledException();
        }
    }
}
