package app.raldania.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import unnamed.JsBridge;

/**
 * What the tests share: small archives with the tables and columns the viewer reads, the running
 * activity, requests through its own WebViewClient, and the page's side of the bridge.
 */
final class Harness {
    static final String HOST = "https://appassets.androidplatform.net";

    /** The layout the viewer reads, as the README describes it. */
    static final String[] SCHEMA = {
        "CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)",
        "CREATE TABLE folders(id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT, kind TEXT, sort INTEGER)",
        "CREATE TABLE messages(id INTEGER PRIMARY KEY, folder_id INTEGER, subject TEXT, sender_name TEXT,"
                + " sender_email TEXT, to_text TEXT, cc_text TEXT, date INTEGER, attach_count INTEGER,"
                + " importance INTEGER, preview TEXT)",
        "CREATE VIRTUAL TABLE messages_fts USING fts5(subject, sender, body)",
        "CREATE TABLE bodies(id INTEGER PRIMARY KEY, body_html TEXT, body_text TEXT, headers TEXT)",
        "CREATE TABLE attachments(id INTEGER PRIMARY KEY, message_id INTEGER, name TEXT, mime TEXT,"
                + " size INTEGER, inline INTEGER, content_id TEXT, blob_id INTEGER)",
        "CREATE TABLE blobs(id INTEGER PRIMARY KEY, size INTEGER, data BLOB)",
    };

    /** Three messages in two folders: 1 with HTML and four attachments, 2 plain text, 3 undated. */
    static final String[] ROWS = {
        "INSERT INTO meta VALUES ('label', 'Kantor'), ('account', 'budi@contoh.id')",
        "INSERT INTO folders VALUES (1, NULL, 'Kotak Masuk', 'inbox', 1), (2, 1, 'Arsip', 'folder', 2)",
        "INSERT INTO messages VALUES (1, 1, 'Invoice Maret', 'Sari', 'sari@contoh.id', 'budi@contoh.id', '',"
                + " 1000, 3, 1, 'Terlampir'), (2, 1, 'Rapat pagi', 'Andi', 'andi@contoh.id', '', '',"
                + " 2000, 0, NULL, 'Besok'), (3, 2, 'Balasan invoice', 'Budi', '', '', '', 0, 0, NULL, '')",
        "INSERT INTO messages_fts(rowid, subject, sender, body) VALUES (1, 'Invoice Maret', 'Sari', 'tagihan'),"
                + " (2, 'Rapat pagi', 'Andi', 'agenda'), (3, 'Balasan invoice', 'Budi', 'oke')",
        "INSERT INTO bodies VALUES (1, '<html><head><base href=\"http://x/\"><meta http-equiv=\"refresh\" content=\"0\">"
                + "</head><body><img src=\"cid:logo@x\"><script>alert(1)</script>Halo</body></html>', NULL,"
                + " 'From: Sari'), (2, NULL, 'Lihat https://contoh.id/a?b=1 <ok>', 'From: Andi'), (3, NULL, NULL, NULL)",
        "INSERT INTO attachments VALUES (1, 1, 'nota.pdf', 'application/pdf', 4, 0, NULL, 1),"
                + " (2, 1, 'logo.png', 'image/png', 3, 1, 'logo@x', 2), (3, 1, 'pasang.apk', '', 2, 0, NULL, 3),"
                + " (4, 1, 'hilang.txt', 'text/plain', 0, 0, NULL, NULL), (5, 1, 'gambar.svg', 'image/svg+xml', 5, 0, NULL, 4)",
        "INSERT INTO blobs VALUES (1, 4, X'25504446'), (2, 3, X'89504E'), (3, 2, X'504B'), (4, 5, X'3C7376673E')",
    };

    /** Writes an archive file from the given statements; with none, the schema and sample rows. */
    static File archive(File file, String... sql) throws Exception {
        file.getParentFile().mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement s = c.createStatement()) {
            for (String q : sql.length > 0 ? sql : SCHEMA) s.execute(q);
            if (sql.length == 0) for (String q : ROWS) s.execute(q);
        }
        return file;
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the tasks queued on the activity's executor, then what they posted to the UI thread. */
    static void settle(MainActivity a) throws Exception {
        a.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Places file where the app's FileProvider serves it, as a picker or another app hands it over. */
    static Uri share(MainActivity a, File file, String name) throws Exception {
        settle(a); // the start-up cache wipe runs first
        File dest = new File(a.getCacheDir(), "lampiran/in/" + name);
        dest.getParentFile().mkdirs();
        Files.copy(file.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return Uri.parse("content://app.raldania.viewer.files/lampiran/in/" + name);
    }

    static JsBridge bridge(MainActivity a) {
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("RaldaniaAndroid");
    }

    /** Answers the picker or save dialog that the activity started last, with uri or a cancel. */
    static void answer(MainActivity a, int requestCode, Uri uri) throws Exception {
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertEquals(requestCode, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onActivityResult(requestCode, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        settle(a);
    }

    /** Adds an archive as the page does (pickArchive, then the picker's answer); returns its id. */
    static String add(MainActivity a, File file) throws Exception {
        Uri uri = share(a, file, file.getName());
        bridge(a).pickArchive("1");
        answer(a, 11, uri);
        return new JSONObject(resolved(a, "1")).getJSONArray("added").getString(0);
    }

    static String lastJs(MainActivity a) {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    /** The JSON that the last script handed to __raldaniaResolve for callback id. */
    static String resolved(MainActivity a, String id) throws Exception {
        String js = lastJs(a);
        String prefix = "window.__raldaniaResolve && __raldaniaResolve(" + JSONObject.quote(id) + ",";
        org.junit.Assert.assertTrue(js, js.startsWith(prefix));
        return (String) new org.json.JSONTokener(js.substring(prefix.length(), js.length() - 1)).nextValue();
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse get(MainActivity a, String path) {
        return shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView,
                request(path.startsWith("http") ? path : HOST + path));
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String text(MainActivity a, String path) throws Exception {
        return body(get(a, path));
    }
}
