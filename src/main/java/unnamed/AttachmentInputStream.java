/*
 * Streams the bytes of one blob out of an archive database in chunks, so a large attachment never
 * sits whole in memory. Each refill reads the next slice of blobs.data with substr, and the stream
 * ends after size bytes or when the blob runs out.
 */
package unnamed;

import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;

public final class AttachmentInputStream extends InputStream {
    /** Bytes fetched by each substr query. */
    private static final int CHUNK = 256 * 1024;

    public final long size;
    public final SQLiteDatabase db;
    public final long blobId;
    /** Bytes handed out so far; substr's 1-based offset is position + 1. */
    private long position;
    private byte[] chunk = new byte[0];
    private int chunkPos;

    public AttachmentInputStream(long size, SQLiteDatabase db, long blobId) {
        this.size = size;
        this.db = db;
        this.blobId = blobId;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        if (len == 0) return 0;
        if (chunkPos >= chunk.length && !fill()) return -1;
        int n = Math.min(len, chunk.length - chunkPos);
        System.arraycopy(chunk, chunkPos, buf, off, n);
        chunkPos += n;
        position += n;
        return n;
    }

    private boolean fill() {
        long left = size - position;
        if (left <= 0) return false;
        Cursor c = db.rawQuery("SELECT substr(data, ?, ?) FROM blobs WHERE id=?",
                new Object[]{position + 1, Math.min(left, CHUNK), blobId});
        try {
            chunk = c.moveToFirst() && !c.isNull(0) ? c.getBlob(0) : new byte[0];
        } finally {
            c.close();
        }
        chunkPos = 0;
        return chunk.length > 0;
    }
}
