/*
 * Writes one attachment to the document the user picked for request code 12. It opens the box's
 * database through the activity's ArchiveWebHandler, copies the bytes through
 * AttachmentInputStream into the target URI, and answers the page's callback with {"ok":true} or
 * an error.
 */
package unnamed;

import android.net.Uri;

import app.raldania.viewer.MainActivity;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileExportTask implements Runnable {
    public final MainActivity activity;
    public final String boxId;
    public final AttachmentRecord item;
    public final Uri target;
    public final String callbackId;

    public FileExportTask(MainActivity activity, String boxId, AttachmentRecord item, Uri target,
            String callbackId) {
        this.activity = activity;
        this.boxId = boxId;
        this.item = item;
        this.target = target;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        SQLiteDatabase db;
        try {
            db = activity.mailApi.openDatabase(boxId);
        } catch (IOException e) {
            activity.resolveJs(callbackId, JsBridge.errorJson("Arsip tidak ditemukan."));
            return;
        }
        if (item.blobId < 0) {
            activity.resolveJs(callbackId, JsBridge.errorJson("Lampiran tidak ditemukan."));
            return;
        }
        try (InputStream in = new AttachmentInputStream(item.size, db, item.blobId);
                OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            if (out == null) throw new IOException("null stream");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            activity.resolveJs(callbackId, JsBridge.errorJson("Lampiran gagal disimpan."));
            return;
        }
        activity.resolveJs(callbackId, "{\"ok\":true}");
    }
}
