/*
 * Robolectric tests of the rules beneath the archive jobs, set up like ArchiveJobsTest with one
 * added archive. They check which files import and how duplicates and progress are reported, and
 * how the message list filters, sorts and pages. They also check how bodies are rewritten, which
 * attachments are served or opened and how, how file names are cleaned, and how labels and missing
 * or broken archives show in the list.
 */
package app.raldania.viewer;

import static app.raldania.viewer.Harness.add;
import static app.raldania.viewer.Harness.answer;
import static app.raldania.viewer.Harness.archive;
import static app.raldania.viewer.Harness.body;
import static app.raldania.viewer.Harness.bridge;
import static app.raldania.viewer.Harness.get;
import static app.raldania.viewer.Harness.lastJs;
import static app.raldania.viewer.Harness.resolved;
import static app.raldania.viewer.Harness.share;
import static app.raldania.viewer.Harness.start;
import static app.raldania.viewer.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FileRecord;
import unnamed.ImportProgressReporter;
import unnamed.JsBridge;

/** The rules under the archive jobs: import checks, queries, rewriting and answers. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity a;
    String box;

    @Before
    public void setUp() throws Exception {
        a = start();
        box = add(a, archive(tmp.newFile("kantor.raldania")));
    }

    /** Imports file through the picker and returns the page's answer. */
    JSONObject pick(File file, String requestId) throws Exception {
        android.net.Uri uri = share(a, file, file.getName());
        bridge(a).pickArchive(requestId);
        answer(a, 11, uri);
        return new JSONObject(resolved(a, requestId));
    }

    FileRecord record(String id) {
        for (FileRecord r : a.archiveStore.loadItems()) if (r.id.equals(id)) return r;
        return null;
    }

    @Test
    public void importChecks() throws Exception {
        // An SQLite file lacking the archive's tables imports with the not-an-archive error.
        File noTables = archive(tmp.newFile("kosong.raldania"), "CREATE TABLE meta(k TEXT, v TEXT)");
        assertEquals("kosong.raldania: File ini bukan arsip email Raldania.",
                pick(noTables, "2").getJSONArray("errors").getString(0));

        File broken = tmp.newFile("rusak.raldania");
        // A file with the SQLite header but no valid pages fails differently, as one that cannot
        // be opened.
        Files.write(broken.toPath(), "SQLite format 3\0 lalu sampah yang bukan halaman database".getBytes());
        assertEquals("rusak.raldania: Arsip tidak bisa dibuka atau rusak.",
                pick(broken, "3").getJSONArray("errors").getString(0));

        // The same name and size while its file still exists is the archive already added.
        File again = archive(new File(tmp.getRoot(), "lagi/kantor.raldania"));
        // The second pick reuses the existing id and adds no record.
        assertEquals(box, pick(again, "4").getJSONArray("added").getString(0));
        assertEquals(1, a.archiveStore.loadItems().size());
        new File(record(box).filePath).delete();
        // Once the stored copy is gone, the same file imports as a new archive.
        assertNotEquals(box, pick(again, "5").getJSONArray("added").getString(0));

        bridge(a).locateArchive("6", box);
        answer(a, 11, share(a, noTables, "kosong.raldania"));
        // A failed locate resolves with the error alone, without the file name prefix that
        // pickArchive adds.
        assertEquals("{\"error\":\"File ini bukan arsip email Raldania.\"}", resolved(a, "6"));

        new ImportProgressReporter(a, "besar.raldania").reportProgress(512, 1024);
        // Progress is copied bytes over total: 512 of 1024 shows 50%.
        assertTrue(lastJs(a).endsWith("App.importProgress(\"Menyalin besar.raldania ke HP... 50%\")"));
        new ImportProgressReporter(a, "besar.raldania").reportProgress(2048, 1024);
        // Copied bytes past the total are capped at 99% rather than passing 100%.
        assertTrue(lastJs(a).endsWith("99%\")"));
        new ImportProgressReporter(a, "besar.raldania").reportProgress(2048, 0);
        // A total of 0 leaves the percentage out.
        assertTrue(lastJs(a).endsWith("ke HP...\")"));
    }

    /**
     * Message ids in the order the list returns them.
     */
    List<Long> ids(String query) throws Exception {
        JSONArray items = new JSONObject(text(a, "/api/messages?box=" + box + query)).getJSONArray("items");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getLong("id"));
        return ids;
    }

    @Test
    public void messageListQuery() throws Exception {
        // The default order is the reverse of sort=old.
        assertEquals(List.of(2L, 1L, 3L), ids(""));
        assertEquals(List.of(3L, 1L, 2L), ids("&sort=old"));
        assertEquals(List.of(2L, 1L), ids("&folder=1"));
        // folder=all applies no folder filter.
        assertEquals(List.of(2L, 1L, 3L), ids("&folder=all"));
        assertEquals(List.of(1L), ids("&attach=1"));
        assertEquals(List.of(1L, 3L), ids("&q=invoice"));
        // Each search word must match, so the two words leave only message 3 of the two invoice
        // hits.
        assertEquals(List.of(3L), ids("&q=invo%20budi"));
        assertEquals(List.of(1L), ids("&q=tagih"));
        // A query of punctuation only filters nothing.
        assertEquals(List.of(2L, 1L, 3L), ids("&q=%21%21"));
        // limit=0 still returns one item, the first in default order.
        assertEquals(List.of(2L), ids("&limit=0"));
        assertEquals(List.of(1L), ids("&offset=1&limit=1"));
        // total counts every match, not just the page that offset and limit pick.
        assertEquals(3, new JSONObject(text(a, "/api/messages?box=" + box + "&offset=1&limit=1")).getInt("total"));
        assertEquals(3, new JSONObject(text(a, "/api/messages?box=hilang")).getInt("total")); // first that opens
        // An unknown API path gives 404.
        assertEquals(404, get(a, "/api/tidak-ada?box=" + box).getStatusCode());
    }

    @Test
    public void bodyRewriting() throws Exception {
        String page = text(a, "/api/message/1/body?box=" + box);
        // Remote http addresses and refresh tags are stripped, and the policy meta tag is placed
        // first in head.
        assertFalse(page.contains("http://x/"));
        assertFalse(page.contains("refresh"));
        assertTrue(page.contains("<head><meta http-equiv=\"Content-Security-Policy\""));
        // Plain text is HTML-escaped inside the pre block.
        assertTrue(text(a, "/api/message/2/body?box=" + box).contains("&lt;ok&gt;"));
        WebResourceResponse empty = get(a, "/api/message/3/body?box=" + box);
        // An empty body is still a 200 page with an empty pre block, while an unknown message
        // gives 404.
        assertEquals(200, empty.getStatusCode());
        assertTrue(body(empty).contains("<pre class=\"plain\"></pre>"));
        assertEquals(404, get(a, "/api/message/99/body?box=" + box).getStatusCode());
        // A message without stored headers answers an empty string.
        assertEquals("", text(a, "/api/message/3/headers?box=" + box));
    }

    @Test
    public void attachmentResponses() throws Exception {
        WebResourceResponse svg = get(a, "/api/att/5?box=" + box);
        // An SVG is served as octet-stream and always as an attachment, even without dl=1.
        assertEquals("application/octet-stream", svg.getMimeType());
        assertTrue(svg.getResponseHeaders().get("Content-Disposition").startsWith("attachment; filename=\"gambar.svg\""));
        // Attachment 3, the APK, is also sent as octet-stream.
        assertEquals("application/octet-stream", get(a, "/api/att/3?box=" + box).getMimeType());
        WebResourceResponse noBlob = get(a, "/api/att/4?box=" + box);
        // An attachment with no blob answers an empty text/plain body.
        assertEquals("text/plain", noBlob.getMimeType());
        assertEquals("", body(noBlob));
        assertEquals(404, get(a, "/api/att/99?box=" + box).getStatusCode());
    }

    @Test
    public void openAttachmentAnswers() throws Exception {
        // The risky check comes first: the APK is refused before any viewer is looked for.
        assertEquals("{\"risky\":true,\"name\":\"pasang.apk\"}", bridge(a).openAttachment(box, "3"));
        // No app handles PDFs in this test, so the answer is noapp with the name.
        assertEquals("{\"noapp\":true,\"name\":\"nota.pdf\"}", bridge(a).openAttachment(box, "1"));
        assertEquals("{\"error\":\"Lampiran tidak ditemukan.\"}", bridge(a).openAttachment(box, "4"));
        // An id that is not a number is a failure to open, not a missing attachment.
        assertEquals("{\"error\":\"Lampiran tidak bisa dibuka.\"}", bridge(a).openAttachment(box, "x"));
        // The cache's lampiran folder holds only in, so none of these answers wrote the file out.
        assertEquals(List.of("in"), List.of(new File(a.getCacheDir(), "lampiran").list())); // nothing written
    }

    @Test
    public void sanitizeFileName() {
        // Direction control characters are dropped.
        assertEquals("nota.pdf", JsBridge.sanitizeFileName("\u202Enota\u200F.pdf"));
        // Slashes and colons become spaces, and a run of them becomes one space.
        assertEquals("a b c.txt", JsBridge.sanitizeFileName("a//b:c.txt"));
        // A name left with only dots and spaces, or null, falls back to lampiran.
        assertEquals("lampiran", JsBridge.sanitizeFileName(" .. "));
        assertEquals("lampiran", JsBridge.sanitizeFileName(null));
        // A 134-character name keeps its last 120 characters, so the extension survives the cut.
        String tail = "x".repeat(116) + ".pdf";
        assertEquals(tail, JsBridge.sanitizeFileName("awal" + "y".repeat(10) + tail));
    }

    /**
     * The list row for the id, or null when it is absent.
     */
    JSONObject row(String id) throws Exception {
        JSONArray rows = new JSONArray(text(a, "/api/mailboxes"));
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i);
        return null;
    }

    @Test
    public void archiveListLabels() throws Exception {
        // When meta has no label, the list falls back to the meta account, then to the file name
        // with its .raldania extension removed.
        String account = add(a, archive(tmp.newFile("akun.raldania"), "CREATE TABLE folders(id)",
                "CREATE TABLE messages(date)", "CREATE TABLE meta(k, v)", "INSERT INTO meta VALUES ('account', 'sari@contoh.id')"));
        String bare = add(a, archive(tmp.newFile("polos.arsip.raldania"), "CREATE TABLE folders(id)",
                "CREATE TABLE messages(date)", "CREATE TABLE meta(k, v)"));
        assertEquals("sari@contoh.id", row(account).getString("label"));
        assertEquals("polos.arsip", row(bare).getString("label"));
        // An archive with no messages has a null min_date.
        assertTrue(row(bare).isNull("min_date"));

        bridge(a).renameArchive(account, "Pribadi");
        new File(record(account).filePath).delete();
        // Closing the cached database lets the list see that the file is gone.
        a.archiveStore.closeDatabase(account);
        assertTrue(row(account).getBoolean("missing"));
        // A missing archive keeps the label it was renamed to.
        assertEquals("Pribadi", row(account).getString("label"));

        a.archiveStore.closeDatabase(bare);
        Files.writeString(new File(record(bare).filePath).toPath(), "bukan database lagi");
        // A file that is no longer a database is flagged broken while keeping its file-name label.
        assertTrue(row(bare).getBoolean("broken"));
        assertEquals("polos.arsip", row(bare).getString("label"));
    }
}
