/*
 * Supplies a bare WebView for each new-window request so the pop-up never renders pages itself.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.raldania.viewer.MainActivity;

/** Menangani permintaan jendela baru dengan WebView sementara yang
 *  meneruskan navigasinya keluar lewat AssetWebViewClient (marker 0). */
public final class WindowChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public WindowChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog,
                                  boolean userGesture, Message window) {
        WebView popup = new WebView(activity);
        // Marker 0 makes this WebView forward its first navigation and then destroy itself.
        popup.setWebViewClient(new AssetWebViewClient(this, (byte)0));
        ((WebView.WebViewTransport) window.obj).setWebView(popup);
        // sendToTarget completes the transport handshake; returning true reports that a window was
        // provided.
        window.sendToTarget();
        return true;
    }
}
