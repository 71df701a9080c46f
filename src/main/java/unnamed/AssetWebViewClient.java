/*
 * Serves the main WebView from the virtual host appassets.androidplatform.net. Requests under
 * /api/ are answered from archive SQLite databases through ArchiveWebHandler, requests under
 * /static/ come from the bundled web/ assets, and every other host is refused. With marker 0 the
 * same class backs the throwaway pop-up WebViews made by WindowChromeClient, whose navigations go
 * to openExternalLink. On the main page, a finished load also starts the pending launchUri
 * document task.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.raldania.viewer.MainActivity;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;

/** WebViewClient dengan dua peran menurut marker: 1 untuk halaman utama
 *  (melayani assets/web/ dan API arsip lewat host aset), 0 untuk jendela
 *  pop-up yang navigasinya diteruskan keluar. */
public class AssetWebViewClient extends WebViewClient {

    /**
     * MainActivity when marker is 1, WindowChromeClient when marker is 0; a mismatched pair makes
     * the casts below throw ClassCastException.
     */
    public final Object owner;

    public AssetWebViewClient(Object owner, byte marker) {
        this.marker = marker;
        this.owner = owner;
    }
    /**
     * Only 0 and 1 are passed in shown code; interception and onPageFinished act only for 1, while
     * URL overriding treats every non-zero value as the main page.
     */
    public final byte marker;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        switch (marker) {
            case 1: {
                MainActivity ctx = (MainActivity) owner;
                Uri uri = request.getUrl();
                // Any request to another host, including subresources, gets an empty 403, so the
                // main page cannot pull remote content.
                if (!"appassets.androidplatform.net".equals(uri.getHost()))
                    return ArchiveWebHandler.buildResponse(403, "text/plain",
                            new byte[0], null);
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (path.startsWith("/api/")) {
                    ArchiveWebHandler api = ctx.mailApi;
                    // The box query parameter chooses which archive database each endpoint opens;
                    // it is null when absent.
                    String box = uri.getQueryParameter("box");
                    try {
                        // Fixed endpoints are tried before the id-bearing patterns, and the first
                        // match wins.
                        if (path.equals("/api/mailboxes"))
                            return api.listArchives();
                        if (path.equals("/api/info"))
                            return ArchiveWebHandler.archiveInfo(api.openDatabase(box));
                        if (path.equals("/api/folders"))
                            return ArchiveWebHandler.folders(api.openDatabase(box));
                        if (path.equals("/api/messages"))
                            return ArchiveWebHandler.messages(api.openDatabase(box), uri);
                        if (path.equals("/api/ping"))
                            return ArchiveWebHandler.json(200, "{\"ok\":true}");
                        Matcher m = ArchiveWebHandler.ROUTE_MESSAGE.matcher(path);
                        // Long.parseLong reads the captured id; a value it rejects throws
                        // NumberFormatException, reported below as a 500.
                        if (m.matches())
                            return ArchiveWebHandler.messageDetail(api.openDatabase(box),
                                    Long.parseLong(m.group(1)));
                        m = ArchiveWebHandler.ROUTE_BODY.matcher(path);
                        if (m.matches()) {
                            SQLiteDatabase db = api.openDatabase(box);
                            return ArchiveWebHandler.messageBody(
                                    Long.parseLong(m.group(1)), db, box);
                        }
                        m = ArchiveWebHandler.ROUTE_HEADERS.matcher(path);
                        if (m.matches()) {
                            SQLiteDatabase db = api.openDatabase(box);
                            String headers = ArchiveWebHandler.readBodyColumn(
                                    Long.parseLong(m.group(1)), db, "headers");
                            // A message with no stored headers is served as an empty 200 text body
                            // rather than an error.
                            return ArchiveWebHandler.buildResponse(200, "text/plain",
                                    (headers != null ? headers : "")
                                            .getBytes(StandardCharsets.UTF_8), null);
                        }
                        m = ArchiveWebHandler.ROUTE_ATTACHMENT.matcher(path);
                        if (m.matches()) {
                            SQLiteDatabase db = api.openDatabase(box);
                            long id = Long.parseLong(m.group(1));
                            // The mere presence of dl, even with an empty value, switches the
                            // response to a download.
                            boolean download = uri.getQueryParameter("dl") != null;
                            return ArchiveWebHandler.attachmentResponse(db,
                                    ArchiveWebHandler.queryAttachment(db, "a.id=?",
                                            new Object[]{id}), download);
                        }
                        m = ArchiveWebHandler.ROUTE_CID.matcher(path);
                        if (m.matches()) {
                            // getPath has already percent-decoded the name, e.g. "logo%20a.png" is
                            // "logo a.png" here, so it is used as it stands.
                            String name = m.group(2);
                            SQLiteDatabase db = api.openDatabase(box);
                            return ArchiveWebHandler.serveCid(
                                    Long.parseLong(m.group(1)), db, name);
                        }
                    } catch (IOException e) {
                        // An IOException, such as one from opening the box database, maps to 404
                        // "no-archive"; other runtime failures, including SQL errors, become 500
                        // with the exception message.
                        return ArchiveWebHandler.errorResponse(404, "no-archive");
                    } catch (RuntimeException e) {
                        return ArchiveWebHandler.errorResponse(500, "db: " + e.getMessage());
                    }
                    // An /api/ path that matched no endpoint.
                    return ArchiveWebHandler.errorResponse(404, "not found");
                }
                if (path.startsWith("/static/")) {
                    // Strips the 8-char "/static/" prefix, so "/static/app.js" opens assets
                    // web/app.js and is typed text/javascript.
                    String asset = path.substring(8);
                    // Tolak path yang mencoba keluar dari folder web/
                    if (asset.contains(".."))
                        return ArchiveWebHandler.buildResponse(404, "text/plain",
                                new byte[0], null);
                    try {
                        // The stream is passed to the response unclosed, for the WebView to read.
                        InputStream in = ctx.getAssets().open("web/" + asset);
                        String mime;
                        if (asset.endsWith(".html"))
                            mime = "text/html";
                        else if (asset.endsWith(".js"))
                            mime = "text/javascript";
                        else if (asset.endsWith(".css"))
                            mime = "text/css";
                        else if (asset.endsWith(".svg"))
                            mime = "image/svg+xml";
                        else if (asset.endsWith(".ttf"))
                            mime = "font/ttf";
                        else if (asset.endsWith(".png"))
                            mime = "image/png";
                        else
                            mime = "application/octet-stream";
                        HashMap<String, String> headers = new HashMap<>();
                        // no-cache makes the WebView revalidate assets instead of reusing stored
                        // copies.
                        headers.put("Cache-Control", "no-cache");
                        return new WebResourceResponse(mime,
                                mime.startsWith("text/") ? "utf-8" : null, 200,
                                "OK", headers, in);
                    } catch (IOException e) {
                        return ArchiveWebHandler.buildResponse(404, "text/plain",
                                new byte[0], null);
                    }
                }
                return ArchiveWebHandler.buildResponse(404, "text/plain",
                        new byte[0], null);
            }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (marker) {
            case 1:
                MainActivity ctx = (MainActivity) owner;
                Uri pending = ctx.launchUri;
                if (pending != null) {
                    // Cleared before the task is submitted, so a later page load does not open the
                    // same document again.
                    ctx.launchUri = null;
                    // DocumentTask runs on the activity executor, off the UI thread, and starts
                    // only after the page has finished loading.
                    ctx.executor.execute(new DocumentTask(ctx,
                            pending, null, null));
                }
                break;
            default:
                super.onPageFinished(view, url);
                break;
        }
    }

    // Jendela pop-up (marker 0) selalu diteruskan keluar lalu dihancurkan;
    // selain itu hanya halaman host aset yang dimuat di WebView, sisanya
    // dibuka di luar.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view,
                                            WebResourceRequest request) {
        switch (marker) {
            case 0:
                ((WindowChromeClient) owner).activity
                        .openExternalLink(request.getUrl().toString());
                view.destroy();
                // Returning true stops the pop-up WebView from loading the URL itself.
                return true;
            default:
                Uri uri = request.getUrl();
                boolean self =
                        "appassets.androidplatform.net".equals(
                                uri.getHost());
                if (!self)
                    ((MainActivity) owner).openExternalLink(uri.toString());
                // true cancels the load here after handing the URL out; asset-host URLs return
                // false and load normally.
                return !self;
        }
    }
}
