/*
 * Exposes methods to page JavaScript; each either answers at once with a small JSON string or
 * posts work to the UI thread through task objects that receive this bridge. Attachment calls look
 * up an AttachmentRecord by numeric id in the database picked by the box id. Archive-list calls
 * load, edit and save the ArchiveManager items while holding that manager's lock. Failures are
 * never thrown back to JavaScript: they come back as {"error": message}, or through
 * activity.resolveJs for calls that carry a requestId.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.raldania.viewer.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Bridge JavaScript untuk WebView: info app, membuka/menyimpan lampiran,
 *  mengelola daftar arsip, mencetak, dan meneruskan tautan keluar. Aksi yang
 *  menyentuh UI dijalankan lewat UI thread. */
public final class JsBridge {

    public final MainActivity activity;
    public final ArchiveManager archiveStore;
    public final ArchiveWebHandler mailApi;

    public JsBridge(MainActivity activity, ArchiveManager archiveStore,
             ArchiveWebHandler mailApi) {
        this.activity = activity;
        this.archiveStore = archiveStore;
        this.mailApi = mailApi;
    }

    @JavascriptInterface
    public void pickArchive(final String requestId) {
        // JavascriptInterface methods run on a WebView background thread, so work touching the
        // activity is posted with runOnUiThread; byte 0 selects the picking action of
        // JsCallTask, byte 1 the external-link action used by openExternal.
        activity.runOnUiThread(new JsCallTask(this, requestId, (byte) 0));
    }

    /** Nama app, versi, platform, dan ekstensi arsip. */
    @JavascriptInterface
    public String appInfo() {
        JSONObject o = new JSONObject();
        try {
            o.put("name", "Raldania");
            String ver = "";
            // Any exception from the package lookup leaves the version as the empty string instead
            // of failing the whole call.
            try {
                ver = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            o.put("version", ver).put("platform", "android").put("ext", ".raldania");
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    @JavascriptInterface
    public String openAttachment(final String mailboxId, final String attachmentId) {
        try {
            // A non-numeric id throws NumberFormatException, which the catch below turns into the
            // "cannot be opened" error.
            final long id = Long.parseLong(attachmentId);
            final AttachmentRecord att = ArchiveWebHandler.queryAttachment(mailApi
                            .openDatabase(mailboxId), "a.id=?",
                    new Object[]{id});
            // A record with a negative blobId is treated the same as no record at all.
            if (att == null || att.blobId < 0)
                return errorJson("Lampiran tidak ditemukan.");
            String safeName = sanitizeFileName(att.name);
            // The extension is the text after the last dot, lower-cased: "Invoice.PDF.Apk" gives
            // "apk" and is flagged, while a name with no dot gives "" and passes.
            String rawExt = safeName.contains(".")
                    ? safeName.substring(safeName.lastIndexOf('.') + 1)
                    .toLowerCase(Locale.ROOT)
                    : "";
            // This check runs before any decoding, so a flagged file is never written to the
            // cache; the page only receives the risky flag and the name.
            if (riskyExtensions.contains(rawExt)) {
                JSONObject o = new JSONObject();
                o.put("risky", true).put("name", safeName);
                return o.toString();
            }
            String mime = ArchiveWebHandler.resolveMime(safeName, att.mimeType);
            // If no installed app handles the resolved type, the call also returns without writing
            // anything.
            if (!activity.canHandleMimeType(mime)) {
                JSONObject o = new JSONObject();
                o.put("noapp", true).put("name", safeName);
                return o.toString();
            }
            // Each open gets its own cache subfolder named by System.nanoTime(), so two
            // attachments with the same sanitized name do not overwrite each other.
            File dir = new File(activity.getCacheDir(),
                    "lampiran/" + System.nanoTime());
            // mkdirs returns false for a folder that already exists, hence the isDirectory check;
            // only when both are false is the storage error returned.
            if (dir.mkdirs() || dir.isDirectory()) {
                File dec = new File(dir, safeName);
                try (InputStream in = new AttachmentInputStream(att.size,
                                mailApi.openDatabase(mailboxId), att.blobId);
                     OutputStream out = new FileOutputStream(dec)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                }
                // Viewing is posted only after the copy has finished and both streams are closed
                // by the try-with-resources.
                activity.runOnUiThread(new ViewerActionTask(this, dec, mime));
                return "{\"ok\":true}";
            }
            return errorJson("Penyimpanan HP penuh.");
        } catch (IOException | JSONException | NumberFormatException e) {
            return errorJson("Lampiran tidak bisa dibuka.");
        }
    }

    /** Meneruskan tautan ke penanganan eksternal lewat UI thread. */
    @JavascriptInterface
    public String openExternal(final String url) {
        activity.runOnUiThread(new JsCallTask(this, url, (byte) 1));
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public void saveAttachment(final String requestId, final String boxId,
                               final String attachmentId) {
        try {
            long id = Long.parseLong(attachmentId);
            AttachmentRecord att = ArchiveWebHandler.queryAttachment(mailApi
                            .openDatabase(boxId), "a.id=?",
                    new Object[]{id});
            if (att == null || att.blobId < 0) {
                // The method returns nothing, so every outcome goes back through resolveJs under
                // the same requestId; a missing record or bad id resolves immediately with an
                // error.
                activity.resolveJs(requestId, errorJson(
                        "Lampiran tidak ditemukan."));
            } else {
                activity.runOnUiThread(new DocumentTask(this, requestId, boxId, att));
            }
        } catch (IOException | NumberFormatException e) {
            activity.resolveJs(requestId, errorJson("Lampiran tidak ditemukan."));
        }
    }

    @JavascriptInterface
    public String renameArchive(final String boxId, final String name) {
        // Holding the archiveStore lock keeps this load-edit-save from interleaving with
        // removeArchive, which locks the same object.
        synchronized (archiveStore) {
            ArrayList<FileRecord> recs = archiveStore.loadItems();
            for (FileRecord r : recs)
                if (r.id.equals(boxId))
                    r.label = name == null ? "" : name.trim();
            archiveStore.saveItems(recs);
        }
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public String removeArchive(final String boxId) {
        synchronized (archiveStore) {
            // The box database is closed before its file is deleted and its records are dropped.
            archiveStore.closeDatabase(boxId);
            ArrayList<FileRecord> keep = new ArrayList<>();
            // Records matching boxId are left out of the rebuilt list, with their file deleted
            // when a path is set; all others keep their order.
            for (FileRecord r : archiveStore.loadItems()) {
                if (r.id.equals(boxId)) {
                    if (!TextUtils.isEmpty(r.filePath)) new File(r.filePath).delete();
                } else
                    keep.add(r);
            }
            archiveStore.saveItems(keep);
        }
        return "{\"ok\":true}";
    }

    @JavascriptInterface
    public void locateArchive(final String requestId, final String archiveId) {
        activity.runOnUiThread(new ViewerActionTask(this, requestId, archiveId, (byte) 1));
    }

    @JavascriptInterface
    public String print(final String html, final String title) {
        activity.runOnUiThread(new ViewerActionTask(this, html, title, (byte) 0));
        return "{\"ok\":true}";
    }

    public static String errorJson(String msg) {
        // JSONObject escapes msg, unlike the fixed {"ok":true} literals returned elsewhere.
        JSONObject o = new JSONObject();
        try {
            o.put("error", msg);
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    /** Char yang bisa mengacaukan tampilan nama file: bidi
     *  override/isolate, penanda arah, BOM. Buang dulu, baru
     *  ganti path separator, char terlarang + control char dengan spasi.
     *  Nama kosong jadi "lampiran"; nama panjang dipotong ke 120 char terakhir. */
    public static String sanitizeFileName(String name) {
        String s = name != null ? name.replaceAll("[\\u202A-\\u202E\\u2066" +
                        "-\\u2069\\u200E\\u200F\\u061C\\uFEFF]",
                "") : "";
        // Runs of forbidden characters collapse into one space, e.g. "a//b:c.txt" becomes "a b
        // c.txt".
        s = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]+", " ").trim();
        if (s.isEmpty() || s.equals(".") || s.equals(".."))
            s = "lampiran";
        // Keeping the tail preserves the extension: a 130-char name loses its first 10 chars.
        return s.length() > 120 ? s.substring(s.length() - 120) : s;
    }

    /**
     * openAttachment compares only the lower-cased text after the last dot against these exact
     * entries.
     */
    public static final HashSet<String> riskyExtensions =
            new HashSet<>(Arrays.asList(
                    "apk", "apks", "xapk", "aab",
                    "exe", "bat", "cmd", "com", "scr", "msi",
                    "js", "vbs", "jar", "dex",
                    "sh", "ps1", "hta", "lnk"));
}
