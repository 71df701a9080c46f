/*
 * Holds the handler that DispatchRunnable hands its message code and payload to; the handler
 * delivers them as a Message to its callback on its looper's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class Dispatcher {
    public final MessageHandler handler;

    public Dispatcher(Looper looper, Handler.Callback callback) {
        this.handler = new MessageHandler(looper, callback);
    }

    public static final class MessageHandler extends Handler {
        public MessageHandler(Looper looper, Handler.Callback callback) {
            super(looper, callback);
        }

        public void dispatch(int what, Object payload) {
            dispatchMessage(obtainMessage(what, payload));
        }
    }
}
