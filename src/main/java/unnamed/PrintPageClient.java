/*
 * Loads a page in a print WebView through the inherited main-page request handling, then starts an
 * Android print job from its content.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import app.raldania.viewer.MainActivity;

/** Setelah halaman selesai dimuat, kirim isinya ke PrintManager sebagai
 *  dokumen cetak; tanpa judul dipakai "Email". */
public final class PrintPageClient extends AssetWebViewClient {

    public final MainActivity activity;
    public final String printTitle;

    public PrintPageClient(MainActivity activity, String printTitle) {
        // Marker 1 gives the print WebView the same asset and API serving as the main page.
        super(activity, (byte) 1);
        this.activity = activity;
        this.printTitle = printTitle;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        String title = printTitle == null || printTitle.isEmpty() ? "Email" : printTitle;
        printManager.print(title, view.createPrintDocumentAdapter(title),
                new PrintAttributes.Builder().build());
    }
}
