/*
 * Robolectric tests that drive MainActivity end to end through the Harness helpers. Each test
 * starts the activity and adds one archive built in a temporary folder, then calls bridge methods
 * and answers the activity's pickers by request code: 11 for an archive, 12 for a save target.
 * Each test then checks what the page would get, either the JSON resolved for a request id or the
 * responses fetched from /api/ paths. The asserted numbers come from that archive's contents.
 */
package app.raldania.viewer;

import static app.raldania.viewer.Harness.add;
import static app.raldania.viewer.Harness.answer;
import static app.raldania.viewer.Harness.archive;
import static app.raldania.viewer.Harness.body;
import static app.raldania.viewer.Harness.bridge;
import static app.raldania.viewer.Harness.get;
import static app.raldania.viewer.Harness.resolved;
import static app.raldania.viewer.Harness.share;
import static app.raldania.viewer.Harness.start;
import static app.raldania.viewer.Harness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FileRecord;

/** One test a job, for the jobs that add, list, change and read archives. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
    /**
     * A fresh folder for each test; the archive files built in it are deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity a;
    String box;

    @Before
    public void setUp() throws Exception {
        // Every test begins with a running activity holding one archive, whose id is kept in box.
        a = start();
        box = add(a, archive(tmp.newFile("kantor.raldania")));
    }

    /**
     * Scans the stored records for the id and gives null when none matches.
     */
    FileRecord record(String id) {
        for (FileRecord r : a.archiveStore.loadItems()) if (r.id.equals(id)) return r;
        return null;
    }

    @Test
    public void addArchive() throws Exception {
        // The added record points at a real file and keeps the picked file's name for display.
        assertTrue(new File(record(box).filePath).isFile());
        assertEquals("kantor.raldania", record(box).displayName);

        bridge(a).pickArchive("2");
        // A null URI for request 11 is a cancelled picker, which resolves with both lists empty
        // rather than with a cancel flag.
        answer(a, 11, null);
        assertEquals("{\"added\":[],\"errors\":[]}", resolved(a, "2"));

        File bad = tmp.newFile("catatan.raldania");
        // Text that is not a database is rejected; the error carries the file name as a prefix and
        // nothing is added.
        Files.writeString(bad.toPath(), "bukan database sama sekali");
        Uri uri = share(a, bad, "catatan.raldania");
        bridge(a).pickArchive("3");
        answer(a, 11, uri);
        JSONObject r = new JSONObject(resolved(a, "3"));
        assertEquals(0, r.getJSONArray("added").length());
        assertEquals("catatan.raldania: File ini bukan arsip email Raldania.", r.getJSONArray("errors").getString(0));
    }

    @Test
    public void locateArchive() throws Exception {
        String oldPath = record(box).filePath;
        Uri uri = share(a, archive(tmp.newFile("pindah.raldania")), "pindah.raldania");
        // Locating points the existing record at a new file: it takes the new display name but
        // keeps its stored path, and no second record is made.
        bridge(a).locateArchive("5", box);
        answer(a, 11, uri);
        assertEquals("{\"ok\":true}", resolved(a, "5"));
        assertEquals("pindah.raldania", record(box).displayName);
        assertEquals(oldPath, record(box).filePath);
        assertEquals(1, a.archiveStore.loadItems().size());

        bridge(a).locateArchive("6", box);
        // Cancelling the locate picker answers with a cancel flag, unlike pickArchive.
        answer(a, 11, null);
        assertEquals("{\"cancel\":true}", resolved(a, "6"));
    }

    @Test
    public void archiveList() throws Exception {
        // The archive gives one row with three messages dated from 1000 to 2000, and size is the
        // stored file's length on disk.
        JSONObject row = new JSONArray(text(a, "/api/mailboxes")).getJSONObject(0);
        assertEquals(box, row.getString("id"));
        assertEquals("Kantor", row.getString("label"));
        assertEquals("budi@contoh.id", row.getString("account"));
        assertEquals(3, row.getInt("total"));
        assertEquals(1000, row.getLong("min_date"));
        assertEquals(2000, row.getLong("max_date"));
        assertEquals(new File(record(box).filePath).length(), row.getLong("size"));
        assertFalse(row.getBoolean("missing"));
    }

    @Test
    public void renameArchive() throws Exception {
        // Rename answers at once and trims the spaces around the new label.
        assertEquals("{\"ok\":true}", bridge(a).renameArchive(box, "  Kerja  "));
        assertEquals("Kerja", new JSONArray(text(a, "/api/mailboxes")).getJSONObject(0).getString("label"));
    }

    @Test
    public void removeArchive() throws Exception {
        File file = new File(record(box).filePath);
        // Fetching info opens the archive's database and caches it in databases, so removal is
        // shown to close it, delete the file and empty the list.
        text(a, "/api/info?box=" + box);
        assertTrue(a.archiveStore.databases.containsKey(box));
        assertEquals("{\"ok\":true}", bridge(a).removeArchive(box));
        assertFalse(a.archiveStore.databases.containsKey(box));
        assertFalse(file.exists());
        assertEquals("[]", text(a, "/api/mailboxes"));
    }

    @Test
    public void archiveInfo() throws Exception {
        JSONObject info = new JSONObject(text(a, "/api/info?box=" + box));
        assertEquals("Kantor", info.getJSONObject("meta").getString("label"));
        assertEquals(3, info.getInt("total"));
        assertEquals(1000, info.getLong("min_date"));
        assertEquals(2000, info.getLong("max_date"));
    }

    @Test
    public void folders() throws Exception {
        JSONArray folders = new JSONArray(text(a, "/api/folders?box=" + box));
        // Folders come in order: the top-level inbox with a null parent and two messages, then a
        // child of folder 1 with one message.
        assertEquals(2, folders.length());
        assertEquals("Kotak Masuk", folders.getJSONObject(0).getString("name"));
        assertTrue(folders.getJSONObject(0).isNull("parent_id"));
        assertEquals(2, folders.getJSONObject(0).getInt("cnt"));
        assertEquals(1, folders.getJSONObject(1).getLong("parent_id"));
        assertEquals(1, folders.getJSONObject(1).getInt("cnt"));
    }

    @Test
    public void messageList() throws Exception {
        // All filters at once: folder, a partial word, attachments only, oldest first and paging
        // leave only the March invoice.
        JSONObject list = new JSONObject(text(a, "/api/messages?box=" + box + "&folder=1&q=invo&attach=1&sort=old&offset=0&limit=10"));
        assertEquals(1, list.getInt("total"));
        assertEquals("Invoice Maret", list.getJSONArray("items").getJSONObject(0).getString("subject"));
        // A folder value that is not a number is rejected with 400 instead of being ignored.
        assertEquals(400, get(a, "/api/messages?box=" + box + "&folder=kotak").getStatusCode());
    }

    @Test
    public void messageDetail() throws Exception {
        JSONObject m = new JSONObject(text(a, "/api/message/1?box=" + box));
        assertEquals("Invoice Maret", m.getString("subject"));
        assertEquals("Kotak Masuk", m.getString("folder_name"));
        JSONArray atts = m.getJSONArray("attachments");
        assertEquals(4, atts.length()); // logo.png is inline
        assertEquals("nota.pdf", atts.getJSONObject(0).getString("name"));
        // An unknown message id gives 404.
        assertEquals(404, get(a, "/api/message/99?box=" + box).getStatusCode());
    }

    @Test
    public void messageBodyAndHeaders() throws Exception {
        WebResourceResponse html = get(a, "/api/message/1/body?box=" + box);
        assertEquals("text/html", html.getMimeType());
        // HTML bodies come with a Content-Security-Policy header that denies everything by
        // default.
        assertTrue(html.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        String page = body(html);
        // A cid reference is rewritten to the /api/cid path with the @ percent-encoded and the box
        // added, and scripts are removed.
        assertTrue(page, page.contains("<img src=\"/api/cid/1/logo%40x?box=" + box + "\">"));
        assertFalse(page.contains("<script"));

        String plain = text(a, "/api/message/2/body?box=" + box);
        // Plain text bodies are wrapped in a pre block, with URLs turned into links.
        assertTrue(plain, plain.contains("<pre class=\"plain\">Lihat <a href=\"https://contoh.id/a?b=1\">"));
        // The headers path answers with the stored header text as it is.
        assertEquals("From: Sari", text(a, "/api/message/1/headers?box=" + box));
    }

    @Test
    public void inlineParts() throws Exception {
        WebResourceResponse byCid = get(a, "/api/cid/1/logo%40x?box=" + box);
        assertEquals("image/png", byCid.getMimeType());
        assertArrayEquals(new byte[]{(byte) 0x89, 0x50, 0x4E}, byCid.getData().readAllBytes());
        // An inline part can be fetched both by its content id and by its file name, with the same
        // bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 0x50, 0x4E}, get(a, "/api/cid/1/logo.png?box=" + box).getData().readAllBytes());
    }

    @Test
    public void attachmentInPage() throws Exception {
        WebResourceResponse pdf = get(a, "/api/att/1?box=" + box);
        assertEquals("application/pdf", pdf.getMimeType());
        assertTrue(pdf.getResponseHeaders().get("Content-Disposition").startsWith("inline; filename=\"nota.pdf\""));
        assertEquals("%PDF", body(pdf));
        // Attachments open inline by default; dl=1 switches the disposition to attachment.
        assertTrue(get(a, "/api/att/1?box=" + box + "&dl=1").getResponseHeaders().get("Content-Disposition").startsWith("attachment"));
    }

    @Test
    public void openAttachmentInAnotherApp() throws Exception {
        // Registers an activity that views PDFs so the package manager finds an app; without one
        // openAttachment answers noapp.
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("com.contoh.pdf", "com.contoh.pdf.View");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);

        assertEquals("{\"ok\":true}", bridge(a).openAttachment(box, "1"));
        // Runs the work queued on the main looper, which starts the chooser.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", view.getType());
        // The file is shared as a content URI under the provider's lampiran root, in a numbered
        // folder and under the attachment's name, and it reads back through the content resolver.
        assertTrue(view.getData().toString(), view.getData().toString().matches("content://app\\.raldania\\.viewer\\.files/lampiran/\\d+/nota\\.pdf"));
        try (java.io.InputStream in = a.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF", new String(in.readAllBytes()));
        }
    }

    @Test
    public void saveAttachment() throws Exception {
        bridge(a).saveAttachment("9", box, "1");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // saveAttachment starts an activity for result whose title extra is the attachment's name.
        Intent create = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals("nota.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://dokumen/nota.pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers where writes to the chosen URI land, so the copied bytes can be checked.
        shadowOf(a.getContentResolver()).registerOutputStream(target, out);
        // Answering request 12 with the URI runs the export, which copies the attachment and
        // resolves ok.
        answer(a, 12, target);
        assertEquals("{\"ok\":true}", resolved(a, "9"));
        assertEquals("%PDF", out.toString());

        bridge(a).saveAttachment("10", box, "1");
        // A null URI for request 12 resolves with a cancel flag.
        answer(a, 12, null);
        assertEquals("{\"cancel\":true}", resolved(a, "10"));
    }
}
