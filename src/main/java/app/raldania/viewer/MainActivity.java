/*
 * Hosts a WebView that loads a local web page and connects it to native file handling through a
 * JavaScript bridge named RaldaniaAndroid. Document opening and export run on one single-thread
 * executor, and their outcome returns to the page through resolveJs. A JavaScript request to pick
 * or export a file stores its callback id and related data in the pending fields. It then starts a
 * system activity, and onActivityResult reads and clears that state for request codes 11 and 12.
 * onDestroy closes every open archive before shutting down the executor and the WebView.
 */
package app.raldania.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.ActivityActionTask;
import unnamed.AssetWebViewClient;
import unnamed.ArchiveManager;
import unnamed.ArchiveWebHandler;
import unnamed.AttachmentRecord;
import unnamed.BackCompat;
import unnamed.BackPressHandler;
import unnamed.DeferredTask;
import unnamed.DocumentTask;
import unnamed.FileExportTask;
import unnamed.FinishOnFalseCallback;
import unnamed.InsetsListener;
import unnamed.JsBridge;
import unnamed.WindowChromeClient;

/**
 * MainActivity serves as the primary entry point for the Raldania Viewer.
 * It hosts a WebView that loads the Raldania web interface and manages
 * the overall lifecycle of the hybrid application.
 */
public class MainActivity extends Activity {

    public WebView webView;
    /**
     * One thread runs the cache cleanup, document and export tasks strictly in the order they are
     * queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ArchiveManager archiveStore;
    public ArchiveWebHandler mailApi;
    public Uri launchUri;
    /**
     * The pending fields carry a request from its start to onActivityResult: code 11 uses the
     * callback id and archive id, code 12 uses the callback id, export record and box id.
     */
    public String pendingCallbackId;
    public String pendingArchiveId;
    public AttachmentRecord pendingExportRequest;
    public String pendingExportBox;

    /**
     * Called when the activity is starting.
     * Initializes the WebView, bridge, and loads the local app assets.
     * @param b If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied.
     */
    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        archiveStore = new ArchiveManager(this);
        // The store must exist first, because mailApi and the JsBridge both take the
        // same instance.
        mailApi = new ArchiveWebHandler(archiveStore);
        File c = new File(getCacheDir(), "lampiran");
        // Mode 3 reaches DeferredTask's default branch, which deletes the cache subfolder
        // "lampiran" off the UI thread, and it is queued before any document task can be.
        executor.execute(new DeferredTask(c, (byte)3));
        new DeferredTask(new ProfileInstallerInitializer(), getApplicationContext()).run();
        webView = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access stay off because the page is loaded from an https asset URL
        // rather than a file path.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Page scripts call native code through the name "RaldaniaAndroid", so changing that name
        // breaks them.
        webView.addJavascriptInterface(new JsBridge(this, archiveStore, mailApi), "RaldaniaAndroid");
        webView.setWebViewClient(new AssetWebViewClient(this, (byte)1));
        webView.setWebChromeClient(new WindowChromeClient(this));
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 back gestures go to BackPressHandler, which is why onBackPressed only
            // evaluates JavaScript on older versions.
            BackCompat.registerCallback(getOnBackInvokedDispatcher(), new BackPressHandler(this));
        }
        Intent i = getIntent();
        // Only an ACTION_VIEW intent with data sets launchUri, and any other launch leaves it
        // null; it is stored here, not opened.
        launchUri = i != null && Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null ? i.getData() : null;
        webView.loadUrl("https://appassets.androidplatform.net/static/index.html");
    }

    /**
     * Invoked when a file picker intent returns a result.
     * @param r The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param s The integer result code returned by the child activity through its setResult().
     * @param d An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override public final void onActivityResult(int r, int s, Intent d) {
        super.onActivityResult(r, s, d);
        String callback = pendingCallbackId;
        // The callback id is cleared before branching, so a later result can never resolve the
        // same callback twice.
        pendingCallbackId = null;
        // A cancelled picker or a result with no data gives a null URI.
        Uri u = s == RESULT_OK && d != null ? d.getData() : null;
        if (r == 11) {
            String archiveId = pendingArchiveId;
            pendingArchiveId = null;
            if (u == null) {
                // With no archive id a cancel resolves as an empty result with no added items and
                // no errors; with an archive id it resolves as {"cancel":true}.
                resolveJs(callback, archiveId == null ? "{\"added\":[],\"errors\":[]}" : "{\"cancel\":true}");
                return;
            }
            executor.execute(new DocumentTask(this, u, archiveId, callback));
            return;
        }
        if (r == 12) {
            AttachmentRecord item = pendingExportRequest;
            String box = pendingExportBox;
            pendingExportRequest = null;
            // Export is cancelled when no target URI came back or no record is pending.
            if (u == null || item == null) {
                resolveJs(callback, "{\"cancel\":true}");
                return;
            }
            executor.execute(new FileExportTask(this, box, item, u, callback));
        }
    }

    /**
     * Intercepts the back button to allow the web app to handle its own navigation first.
     */
    @Override public final void onBackPressed() {
        if (Build.VERSION.SDK_INT >= 33) {
            super.onBackPressed();
        } else {
            // The page's App.back() decides first; its result goes to FinishOnFalseCallback, and
            // "false" is returned when window.App is undefined.
            webView.evaluateJavascript("window.App ? App.back() : false", new FinishOnFalseCallback(this));
        }
    }

    /**
     * Called when a new intent is delivered to the activity (e.g., opening a file from another app).
     * @param intent The new intent that was started for the activity.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri u = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null ? intent.getData() : null;
        // A file delivered to a running activity is opened at once with no archive id and no
        // callback, so no page request is resolved for it.
        if (u != null) executor.execute(new DocumentTask(this, u, null, null));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     * Closes every open archive and shuts down the executor.
     */
    @Override public final void onDestroy() {
        synchronized (archiveStore) {
            // The keys are copied under the registry lock, so closeDatabase can change databases
            // without disturbing the loop.
            for (String key : new ArrayList<>(archiveStore.databases.keySet())) {
                archiveStore.closeDatabase(key);
            }
        }
        // shutdown lets queued tasks finish but rejects new ones.
        executor.shutdown();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Request code 11 must match the branch in onActivityResult; requestId is the page's callback
     * id and archiveId the archive whose file is replaced, or null for a new one.
     */
    public final void pickFile(String requestId, String archiveId) {
        pendingCallbackId = requestId;
        pendingArchiveId = archiveId;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream", "application/x-sqlite3", "application/vnd.sqlite3", "*/*"});
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(i, 11);
        } catch (ActivityNotFoundException e) {
            // With no picker installed, the page receives an error result at once instead of
            // waiting for onActivityResult.
            resolveJs(requestId, JsBridge.errorJson("Pemilih file tidak tersedia di HP ini."));
        }
    }

    public final void openExternalLink(String l) {
        if (l == null) return;
        String lower = l.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(l)));
            } catch (ActivityNotFoundException e) {
                runOnUiThread(new ActivityActionTask(this, "Tidak ada aplikasi untuk membuka tautan ini.", (byte)0));
            }
        }
    }

    public final boolean canHandleMimeType(String m) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A placeholder content URI under this package's ".files" authority is paired with MIME
        // type m; the result is true when at least one installed activity can view that type.
        i.setDataAndType(Uri.parse("content://" + getPackageName() + ".files/x"), m);
        return !getPackageManager().queryIntentActivities(i, 0).isEmpty();
    }

    /**
     * Children are deleted depth-first, because a directory can only be deleted once it is empty.
     * listFiles returns null for a plain file, which ends the recursion, and the delete results
     * are not checked.
     */
    public static void deleteRecursively(File p) {
        File[] children = p.listFiles();
        if (children != null) for (File child : children) {
            deleteRecursively(child);
        }
        p.delete();
    }

    public final void resolveJs(String callbackId, String json) {
        if (callbackId == null) return;
        // Both arguments are passed as quoted strings: callback "7" with json {"cancel":true}
        // becomes __raldaniaResolve("7","{\"cancel\":true}"). The window check skips the call if the
        // page has not defined the function.
        String s = "window.__raldaniaResolve && __raldaniaResolve(" + JSONObject.quote(callbackId) + "," + JSONObject.quote(json) + ")";
        // Posted to the UI thread because executor tasks also call this method.
        runOnUiThread(new ActivityActionTask(this, s, (byte)1));
    }
}
