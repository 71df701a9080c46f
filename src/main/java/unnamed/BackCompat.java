/*
 * Registers the back handler with the window's OnBackInvokedDispatcher (API 33 and later).
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public final class BackCompat {
    public static void registerCallback(OnBackInvokedDispatcher dispatcher, BackPressHandler handler) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, handler);
    }
}
