/*
 * Keeps a collection of SQLite archive files under filesDir/arsip, with their records stored as
 * one JSON array in SharedPreferences under "items". importArchive checks the file header, and in
 * new mode returns an existing record with the same name and size whose file still exists. It then
 * checks free space, streams the bytes into a .part file and checks that the required tables
 * exist. Last, under the object lock, it closes any cached handle, renames the .part file over the
 * target and rewrites the record list. openDatabase caches read-only handles per id in databases,
 * and closeDatabase drops them before a file is replaced.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import app.raldania.viewer.MainActivity;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mengelola koleksi arsip email Raldania di HP:
 *
 *   • File arsip disimpan di storage internal app-private
 *     (filesDir/arsip/<id>.raldania); daftar arsip disimpan di SharedPreferences.
 *   • Database arsip dibuka read-only langsung dari file tersebut.
 *   • Impor di-STREAM ke file internal lewat ContentResolver: RAM dipakai
 *     hanya per buffer yang dipakai-ulang.
 */
public final class ArchiveManager {

    public final Context context;
    public final SharedPreferences prefs;
    /** Database arsip yang sedang terbuka, per id */
    public final HashMap<String, SQLiteDatabase> databases = new HashMap<>();
    /**
     * Every .part and .raldania file lives directly in this folder, so renames between them stay
     * inside one directory.
     */
    public final File archiveDir;

    /**
     * A .part file is either renamed or deleted before importArchive returns, so any .part file
     * found here comes from an import that was interrupted, for example by the process dying.
     */
    public ArchiveManager(MainActivity activity) {
        this.context = activity.getApplicationContext();
        this.prefs = activity.getSharedPreferences("library", Context.MODE_PRIVATE);
        this.archiveDir = new File(context.getFilesDir(), "arsip");
        archiveDir.mkdirs();
        // bersihkan file .part sisa impor yang tidak selesai
        File[] leftovers = archiveDir.listFiles();
        // listFiles returns null when the folder cannot be listed, and in that case the cleanup is
        // skipped.
        if (leftovers != null)
            for (File leftover : leftovers)
                if (leftover.getName().endsWith(".part"))
                    leftover.delete();
    }

    // ---- penyimpanan daftar arsip di SharedPreferences ----

    public final synchronized ArrayList<FileRecord> loadItems() {
        // Only "id" is required, because getString throws when it is absent. The other fields fall
        // back to empty strings or 0, and a throw ends parsing, so only the entries before the bad
        // one are returned.
        ArrayList<FileRecord> list = new ArrayList<>();
        try {
            // With no stored list the default "[]" gives an empty result.
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                FileRecord r = new FileRecord();
                r.id = o.getString("id");
                r.uri = o.optString("uri", "");
                r.label = o.optString("label", "");
                r.displayName = o.optString("name", "");
                r.filePath = o.optString("file", "");
                r.size = o.optLong("size", 0L);
                r.addedAt = o.optLong("added", 0L);
                list.add(r);
            }
        } catch (JSONException ignored) {
            // daftar rusak ⇒ pakai entri yang sudah terbaca
        }
        return list;
    }

    /**
     * Replaces the whole stored list. apply() writes to disk asynchronously, but the in-memory
     * prefs change at once, so a following loadItems already sees the new list.
     */
    public final void saveItems(ArrayList<FileRecord> list) {
        JSONArray array = new JSONArray();
        for (FileRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                // Keys must match loadItems: "name" is displayName, "file" is filePath and "added"
                // is addedAt.
                o.put("id", r.id).put("uri", r.uri).put("label", r.label).put("name", r.displayName)
                        .put("file", r.filePath).put("size", r.size).put("added", r.addedAt);
            } catch (JSONException ignored) {
            }
            array.put(o);
        }
        prefs.edit().putString("items", array.toString()).apply();
    }

    // ======================================================================
    // Impor — stream ke file internal
    // ======================================================================

    /**
     * Impor arsip dari uri. Jika consumeId tidak null, isi arsip dengan id itu
     * diganti (id-nya TETAP). Hasil: FileRecord arsip.
     */
    public final FileRecord importArchive(Uri uri, String consumeId, ImportProgressReporter reporter)
            throws ImportException {
        final ContentResolver resolver = context.getContentResolver();

        // 1) nama file + ukuran asli
        String[] display = queryDisplayInfo(uri);
        String displayName = display[0];
        // display[1] always comes from String.valueOf(long), so parsing cannot fail, and it is 0
        // when the provider gives no size.
        long totalSize = Long.parseLong(display[1]);

        // 2) file SQLite? (magic 16 byte) + bisa dibaca
        try (InputStream is = resolver.openInputStream(uri)) {
            // The first 15 of 16 header bytes must spell "SQLite format 3". A single read
            // returning fewer than 16 bytes is rejected even if the stream is longer.
            byte[] magic = new byte[16];
            if (is == null || is.read(magic) != magic.length
                    || !new String(magic, 0, 15, "US-ASCII").equals("SQLite format 3"))
                throw new ImportException("File ini bukan arsip email Raldania.");
        } catch (IOException | SecurityException e) {
            throw new ImportException("File tidak bisa dibaca.");
        }

        // 3) mode ganti isi (consumeId != null): id lama dipakai lagi
        // 4) mode baru: dedupe nama+ukuran SELAMA file arsip lamanya masih ada
        // (kalau file-nya sudah hilang, ini arsip BARU yang kebetulan namanya sama)
        if (consumeId == null)
            for (FileRecord item : loadItems())
                if (item.displayName.equals(displayName) && item.size == totalSize
                        && !TextUtils.isEmpty(item.filePath)
                        && new File(item.filePath).isFile())
                    return item;

        // 5) preflight ruang (file tujuan + sisa 64 MB)
        final long headroom = 64L << 20;
        // An unknown size (0) skips this check. Example: a 1 GiB file needs 1088 MiB usable,
        // reported as formatSize(1088 MiB) = "1.1 GB".
        if (totalSize > 0 && archiveDir.getUsableSpace() < totalSize + headroom)
            throw new ImportException("Ruang penyimpanan HP tidak cukup. Butuh sekitar "
                    + formatSize(totalSize + headroom) + ", tersedia "
                    + formatSize(archiveDir.getUsableSpace()) + '.');

        // 6) stream byte ke arsip/<id>.part (RAM aman: buffer dipakai-ulang)
        String fileId = consumeId != null ? consumeId : UUID.randomUUID().toString().substring(0, 8);
        // Writing to .part leaves any existing .raldania file untouched and openable until
        // verification passes.
        File part = new File(archiveDir, fileId + ".part");
        File target = new File(archiveDir, fileId + ".raldania");
        long written = 0;
        try (InputStream is = resolver.openInputStream(uri);
                FileOutputStream out = new FileOutputStream(part)) {
            if (is == null)
                throw new IOException("null stream");
            // One 1 MiB buffer is reused for the whole copy, so memory use does not grow with the
            // archive size.
            byte[] chunk = new byte[1 << 20]; // 1 MB
            int read;
            long lastReport = 0;
            // The loop stops at -1 (end of stream). A 0 return only happens for an empty buffer,
            // which cannot occur here.
            while ((read = is.read(chunk)) > 0) {
                out.write(chunk, 0, read);
                written += read;
                // Reports come after more than 4 MiB since the last one. With 1 MiB reads that is
                // at 5 MiB, 10 MiB and so on. totalSize may be 0, and no final report is sent.
                if (written - lastReport > (4L << 20)) {
                    lastReport = written;
                    reporter.reportProgress(written, totalSize);
                }
            }
            out.getFD().sync(); // pastikan byte sudah aman di flash
        } catch (IOException | SecurityException e) {
            part.delete();
            // Less than 1 MiB free after a failed copy is reported as a full disk rather than a
            // read error.
            if (archiveDir.getUsableSpace() < (1 << 20))
                throw new ImportException("Ruang penyimpanan HP penuh.");
            throw new ImportException("File tidak bisa disalin ke HP.");
        }

        // 7) pastikan memang database Raldania (tabel messages, folders, meta ada)
        String verifyError = null;
        SQLiteDatabase probe = null;
        try {
            // The copied .part file is probed in place, so a file that fails the check never
            // replaces a working archive.
            probe = SQLiteDatabase.openDatabase(part.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            applyPragmas(probe);
            try (Cursor c = probe.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name IN ('messages','folders','meta')",
                    null)) {
                // Table names are unique in sqlite_master, so three rows means all of messages,
                // folders and meta exist.
                if (c.getCount() < 3)
                    verifyError = "File ini bukan arsip email Raldania.";
            }
        } catch (Exception e) {
            // Only the exception class name is logged, not its message.
            Log.w("Raldania", "verify failed: " + e.getClass().getSimpleName());
            verifyError = "Arsip tidak bisa dibuka atau rusak.";
        } finally {
            if (probe != null)
                probe.close();
        }
        if (verifyError != null) {
            part.delete();
            throw new ImportException(verifyError);
        }

        // 8) ganti arsip lama: tutup database-nya, hapus file-nya, lalu pasang
        // file baru dan perbarui catatannya.
        synchronized (this) {
            // This runs on the same monitor as openDatabase, so no other thread can reopen the old
            // file between the close and the rename. The close also ensures no cached handle is
            // left pointing at the deleted file.
            closeDatabase(fileId);
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                throw new ImportException("File tidak bisa disalin ke HP.");
            }
            FileRecord rec = null;
            ArrayList<FileRecord> items = loadItems();
            for (FileRecord x : items)
                if (x.id.equals(fileId))
                    rec = x;
            // An id with no record, including a consumeId that was never stored, gets a fresh
            // record with an empty label.
            if (rec == null) {
                rec = new FileRecord();
                rec.id = fileId;
                rec.label = "";
                // addedAt is in seconds, not milliseconds.
                rec.addedAt = System.currentTimeMillis() / 1000;
                items.add(rec);
            }
            // catatan yang sudah ada: label dan waktu tambah dipertahankan,
            // uri/nama/ukuran/path diperbarui.
            rec.uri = uri.toString();
            rec.displayName = displayName;
            // Records the number of bytes actually copied, not the size the provider reported.
            rec.size = target.length();
            rec.filePath = target.getAbsolutePath();
            saveItems(items);
            return rec;
        }
    }

    /**
     * The name falls back to the uri's last path segment, then "arsip". The size stays 0 when the
     * provider has no SIZE column, or when the query fails for any reason.
     */
    public final String[] queryDisplayInfo(Uri uri) {
        String name = uri.getLastPathSegment();
        long size = 0;
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !c.isNull(nameIndex))
                    name = c.getString(nameIndex);
                if (sizeIndex >= 0 && !c.isNull(sizeIndex))
                    size = c.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // fallback di atas
        }
        return new String[] { name != null ? name : "arsip", String.valueOf(size) };
    }

    /** Pasang PRAGMA keamanan pada database; PRAGMA yang gagal diabaikan. */
    public static void applyPragmas(SQLiteDatabase db) {
        String[] pragmas = { "PRAGMA trusted_schema=OFF", "PRAGMA cell_size_check=ON" };
        for (String pragma : pragmas)
            try (Cursor c = db.rawQuery(pragma, null)) {
                c.moveToFirst();
            } catch (RuntimeException ignored) {
                // pragma yang tidak didukung diabaikan
            }
    }

    /** Buka (sekali, lalu disimpan) database arsip secara read-only. */
    public final synchronized SQLiteDatabase openDatabase(String fileId) throws IOException {
        // Only an open cached handle is reused. A closed one falls through and is replaced in the
        // map.
        SQLiteDatabase db = databases.get(fileId);
        if (db != null && db.isOpen())
            return db;
        FileRecord rec = null;
        for (FileRecord r : loadItems())
            if (r.id.equals(fileId)) {
                rec = r;
                break;
            }
        // An unknown id, an empty path and a missing file all produce the same "no-archive"
        // IOException.
        if (rec == null || TextUtils.isEmpty(rec.filePath) || !new File(rec.filePath).isFile())
            throw new IOException("no-archive");
        try {
            db = SQLiteDatabase.openDatabase(rec.filePath, null, SQLiteDatabase.OPEN_READONLY);
            applyPragmas(db);
        } catch (RuntimeException e) {
            // Open failures, such as a corrupt file, are wrapped as IOException, and nothing is
            // cached.
            throw new IOException(e);
        }
        databases.put(fileId, db);
        return db;
    }

    /**
     * Tutup database arsip id (kalau sedang terbuka). Dipakai sebelum file
     * arsipnya diganti.
     */
    public final synchronized void closeDatabase(String fileId) {
        // The handle is removed before it is closed, so the map never keeps a closed handle, and
        // errors from close are ignored.
        SQLiteDatabase db = databases.remove(fileId);
        if (db != null)
            try { db.close(); } catch (Exception ignored) { }
    }

    /** Ukuran dalam bentuk "1.4 GB" atau "12 MB". */
    public static String formatSize(long size) {
        // Example: 1610612736 bytes gives "1.5 GB".
        if (size >= (1L << 30))
            return String.format(Locale.ROOT, "%.1f GB", size / 1073741824d);
        // Below 1 GiB the value is truncated to whole MiB with a minimum of 1, so 500 KB and 0
        // both give "1 MB".
        return Math.max(1, size >> 20) + " MB";
    }
}
