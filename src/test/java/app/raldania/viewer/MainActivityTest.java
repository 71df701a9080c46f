/*
 * Runs MainActivity under Robolectric and checks one job of the activity per test: the start-up
 * cache wipe and asset serving, opening an archive sent by another app, printing, outside links
 * and popups, back handling, app info, window insets, teardown and profile installation. Tests
 * that look at work the activity queues call settle or idleMainLooper before asserting, because
 * that work runs on the activity's executor and then posts to the main looper. The LoadingWebView
 * and RecordingPrintManager shadows are switched on only for printMessage, through its Config
 * annotation.
 */
package app.raldania.viewer;

import static app.raldania.viewer.Harness.archive;
import static app.raldania.viewer.Harness.bridge;
import static app.raldania.viewer.Harness.get;
import static app.raldania.viewer.Harness.lastJs;
import static app.raldania.viewer.Harness.request;
import static app.raldania.viewer.Harness.settle;
import static app.raldania.viewer.Harness.start;
import static app.raldania.viewer.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.WindowOnBackInvokedDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import io.requery.android.database.sqlite.SQLiteDatabase;

/** One test a job, for the jobs that the activity itself starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test its own fresh directory for archives, removed after the test, so files never
     * leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startUp() throws Exception {
        // The stale file is planted before the activity exists, so the wipe has to come from the
        // activity's own start-up.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lampiran/1/lama.pdf");
        stale.getParentFile().mkdirs();
        Files.writeString(stale.toPath(), "x");
        MainActivity a = start();
        // The wipe runs on the executor, so without settle the directory could still be there when
        // checked.
        settle(a);
        // The parent of the parent is the lampiran directory itself, so the whole tree must be
        // gone, not just the file.
        assertFalse(stale.getParentFile().getParentFile().exists());
        assertEquals(Harness.HOST + "/static/index.html", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("text/html", get(a, "/static/index.html").getMimeType());
        assertEquals(200, get(a, "/static/index.html").getStatusCode());
        // A path that climbs out of /static with .. gets 404 rather than any packaged file.
        assertEquals(404, get(a, "/static/../AndroidManifest.xml").getStatusCode());
        // The same path on any host other than HOST is refused with 403.
        assertEquals(403, get(a, "https://contoh.id/static/index.html").getStatusCode());
    }

    @Test
    public void openFileSentByAnotherApp() throws Exception {
        File sent = archive(tmp.newFile("kiriman.raldania"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))).setup().get();
        settle(a);
        // Until the page reports it has finished loading, the sent file is not imported at all.
        assertTrue(a.archiveStore.loadItems().isEmpty()); // waits for the page
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, Harness.HOST + "/static/index.html");
        settle(a);
        String id = a.archiveStore.loadItems().get(0).id;
        // Once imported, the page is told to open the archive by its new store id, with the id
        // quoted as a JS string.
        assertEquals("window.App && App.openArchiveId(" + JSONObject.quote(id) + ")", lastJs(a));

        File bad = tmp.newFile("rusak.raldania");
        Files.writeString(bad.toPath(), "bukan arsip");
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));
        settle(a);
        // A file that is not an archive is reported in a toast that starts with its file name.
        assertEquals("rusak.raldania: File ini bukan arsip email Raldania.", ShadowToast.getTextOfLatestToast());
    }

    /** Lets a WebView's loads finish, as a real one does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            // The plain ShadowWebView fires no client callbacks for loaded data, so without this
            // line code waiting for the page to finish loading would never go on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
        }
    }

    /** Records the print jobs started, as the system print service would receive them. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String title;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; the null job is enough because the test reads nothing
            // else.
            title = name;
            return null;
        }
    }

    @Test
    @Config(shadows = {LoadingWebView.class, RecordingPrintManager.class})
    public void printMessage() throws Exception {
        MainActivity a = start();
        // The bridge answers at once with ok; the print job itself starts only once the main
        // looper runs.
        assertEquals("{\"ok\":true}", bridge(a).print("<p>Halo</p>", "Invoice Maret"));
        ShadowLooper.idleMainLooper();
        assertEquals("Invoice Maret", RecordingPrintManager.title);
        // An empty title falls back to the name Email.
        bridge(a).print("<p>Halo</p>", "");
        ShadowLooper.idleMainLooper();
        assertEquals("Email", RecordingPrintManager.title);
    }

    @Test
    public void linksOut() throws Exception {
        MainActivity a = start();
        bridge(a).openExternal("https://contoh.id/a");
        ShadowLooper.idleMainLooper();
        assertEquals("https://contoh.id/a", shadowOf(a).getNextStartedActivity().getDataString());
        // A javascript: link is dropped without starting any activity.
        bridge(a).openExternal("javascript:alert(1)");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());

        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // Pages on the app's own host stay in the WebView; the mailto link is handed to another
        // app and reported as handled.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request(Harness.HOST + "/static/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("mailto:budi@contoh.id")));
        assertEquals("mailto:budi@contoh.id", shadowOf(a).getNextStartedActivity().getDataString());

        // A popup request gets a new WebView through the transport; its first navigation goes out
        // to another app and the popup is destroyed.
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(a.webView).getWebChromeClient().onCreateWindow(a.webView, false, true, window));
        WebView popup = transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("http://contoh.id/b")));
        assertEquals("http://contoh.id/b", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        // Makes startActivity fail when no activity resolves the intent, so the failure toast can
        // be checked.
        shadowOf(a.getApplication()).checkActivities(true);
        bridge(a).openExternal("https://contoh.id/c");
        ShadowLooper.idleMainLooper();
        assertEquals("Tidak ada aplikasi untuk membuka tautan ini.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void back() {
        // Stands for the manifest's android:enableOnBackInvokedCallback, which API 29's
        // framework-res (what Debian's aapt links against) cannot name.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity a = start();
        WindowOnBackInvokedDispatcher dispatcher =
                a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The back callback asks the page first; the WebView callback then receives the page's
        // answer.
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals("window.App ? App.back() : false", lastJs(a));
        // A true answer means the page handled back itself, so the activity stays.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        // A false answer means the page had nothing to go back to, so the activity finishes.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void appInfo() throws Exception {
        JSONObject info = new JSONObject(bridge(start()).appInfo());
        assertEquals("Raldania", info.getString("name"));
        assertEquals("1.0", info.getString("version"));
        assertEquals("android", info.getString("platform"));
        assertEquals(".raldania", info.getString("ext"));
    }

    @Test
    public void insets() {
        MainActivity a = start();
        View root = (View) a.webView.getParent();
        // A 24 px status bar and a 48 px navigation bar must turn into the root view's top and
        // bottom padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void closeOnDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        String box = Harness.add(a, archive(tmp.newFile("kantor.raldania")));
        // Requesting the archive's info is what opens its database and puts it in the databases
        // map.
        text(a, "/api/info?box=" + box);
        SQLiteDatabase db = a.archiveStore.databases.get(box);
        // Destroying the activity must close every open database, empty the map and shut the
        // executor down.
        controller.pause().stop().destroy();
        assertTrue(a.archiveStore.databases.isEmpty());
        assertFalse(db.isOpen());
        assertTrue(a.executor.isShutdown());
    }

    @Test
    public void profileInstall() throws Exception {
        start();
        // Advancing the main looper clock by 6 s lets the delayed second step run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // mode 0 posts mode 1 within 5-6 s
        // Polls up to 100 times at 50 ms, about 5 s of real time, until the Raldania tag has a log
        // entry.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Raldania").isEmpty(); i++) Thread.sleep(50);
        assertTrue(ShadowLog.getLogsForTag("Raldania").get(0).msg.startsWith("profile result "));
    }
}
