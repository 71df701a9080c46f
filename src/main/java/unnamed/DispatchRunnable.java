/*
 * Carries a message code and a payload to run later, then hands both to the owner Dispatcher's
 * handler.dispatch.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final byte what;
    public final Object payload;
    public final Dispatcher owner;

    public DispatchRunnable(Dispatcher dispatcher, int what, Object payload) {
        this.owner = dispatcher;
        // Narrowed to a byte, so codes above 127 wrap, e.g. 200 becomes -56.
        this.what = (byte) what;
        this.payload = payload;
    }

    @Override
    public final void run() {
        this.owner.handler.dispatch(this.what, this.payload);
    }
}
