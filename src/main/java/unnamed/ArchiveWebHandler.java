/*
 * Serves archived mail from SQLite archive databases to a WebView as JSON and HTML responses. The
 * injected manager supplies the archive list, and openDatabase() picks one database, either by id or by
 * falling back to the first one that opens. The static handlers then take that database and answer
 * for folders, paged message lists, message detail, bodies, inline cid parts and attachments.
 * Every response is built by buildResponse or attachmentResponse, which add no-store and nosniff
 * headers. Bodies are read in chunks, their cid references are rewritten to the cid route, and the
 * HTML is wrapped with a fixed Content-Security-Policy.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArchiveWebHandler {

    // `cid:<content_id>` pada atribut src/href dibuat absolut ke endpoint lampiran inline.
    public static final Pattern CID_PATTERN = Pattern.compile(
            "([\"'(=]\\s*)cid:([^\"')\\s>]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Non-greedy with DOTALL, so each script element is removed from its opening tag to the first
     * closing tag after it, across line breaks.
     */
    public static final Pattern SCRIPT_PATTERN = Pattern.compile(
            "<script\\b.*?</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches any base element; messageBody removes these from message HTML before adding its own
     * base tag.
     */
    public static final Pattern BASE_PATTERN = Pattern.compile(
            "<base\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches every meta element that has an http-equiv attribute, not only CSP ones.
     */
    public static final Pattern META_CSP_PATTERN = Pattern.compile(
            "<meta[^>]+http-equiv[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Only the position of the first match of this and HEAD_OPEN_PATTERN is used, to decide where
     * the injected head content goes.
     */
    public static final Pattern HTML_OPEN_PATTERN = Pattern.compile(
            "<html[^>]*>", Pattern.CASE_INSENSITIVE);
    public static final Pattern HEAD_OPEN_PATTERN = Pattern.compile(
            "<head[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Stops at whitespace, '<', '>', '&' and '"'. It runs on HTML-escaped text, so a URL is cut at
     * its first '&', because escaping turns that character into an entity starting with '&'.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("(https?://[^\\s<>&\"]+)");
    /**
     * Accepts only a lowercase type/subtype pair; attachmentResponse lowercases the type and
     * strips parameters first, because 'image/png; x=1' would not match.
     */
    public static final Pattern MIME_PATTERN = Pattern.compile(
            "[a-z0-9][a-z0-9.+\\-]*/[a-z0-9][a-z0-9.+\\-]*");
    /**
     * Letters, digits, underscore, '@', '.' and '-'; any other character splits tokens, so 'a.b@c
     * d-e' yields 'a.b@c' and 'd-e'.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("[\\p{L}\\p{N}_@.\\-]+");

    /**
     * Route patterns capture decimal ids; ROUTE_MESSAGE has no end anchor, so find() on
     * '/api/message/5/body' also succeeds, and only matches() tells it apart from ROUTE_BODY.
     */
    public static final Pattern ROUTE_MESSAGE = Pattern.compile("/api/message/(\\d+)");
    public static final Pattern ROUTE_BODY = Pattern.compile("/api/message/(\\d+)/body");
    public static final Pattern ROUTE_HEADERS = Pattern.compile("/api/message/(\\d+)/headers");
    public static final Pattern ROUTE_ATTACHMENT = Pattern.compile("/api/att/(\\d+)");
    /**
     * The second group takes the whole rest of the path after the id, slashes included.
     */
    public static final Pattern ROUTE_CID = Pattern.compile("/api/cid/(\\d+)/(.+)");

    /**
     * With default-src 'none' and no script-src, the page can run no script; images and media load
     * only from the same origin or from data: URLs.
     */
    private static final String BODY_CSP =
            "default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline' 'self'; "
                    + "font-src data:; media-src 'self' data:";
    /**
     * Appended to message HTML so wide images and tables shrink to the viewport width and long
     * words wrap.
     */
    private static final String BODY_STYLE =
            "body{font-family:\"Plus Jakarta Sans\",Roboto,\"Segoe UI\",Arial,sans-serif;"
                    + "font-size:14px;line-height:1.5;word-wrap:break-word;"
                    + "overflow-wrap:anywhere;}"
                    + "img{max-width:100%;height:auto;}"
                    + "table{max-width:100%;}";
    // Halaman lengkap: %1$s = CSP, %2$s = gaya body, %3$s = isi.
    private static final String PAGE_TEMPLATE =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                    + "<meta http-equiv=\"Content-Security-Policy\" content=\"%1$s\">\n"
                    + "<base target=\"_blank\">\n"
                    + "<style>\nhtml,body{margin:0;padding:0;background:#fff;color:#1f2a2e;}\n"
                    + "body{padding:4px 2px 24px;}\n%2$s\npre.plain{white-space:pre-wrap;"
                    + "font-family:inherit;margin:0;}\na{color:#0f766e;}\nblockquote{border-left:3px solid "
                    + "#cfdcdc;margin:6px 0;padding-left:10px;color:#4b5b60;}\n</style></head><body>%3$s</body></html>";
    /**
     * Sent with every response so the WebView keeps the declared MIME type instead of sniffing
     * another.
     */
    private static final String X_CONTENT_TYPE_OPTIONS = "nosniff";

    /**
     * Supplies the archive list and opens each archive's database; only listArchives and open use
     * it.
     */
    public final ArchiveManager archives;

    public ArchiveWebHandler(ArchiveManager archives) {
        this.archives = archives;
    }

    /**
     * Builds one JSON row per archive record. An archive whose database fails to open is flagged
     * missing, and one whose queries throw is flagged broken; both still appear in the list.
     */
    public final WebResourceResponse listArchives() {
        JSONArray arr = new JSONArray();
        ArrayList<FileRecord> files = archives.loadItems();
        for (FileRecord archive : files) {
            JSONObject row = new JSONObject();
            try {
                // The record's id is what openDatabase() compares against; label is the first label
                // choice, and displayName is emitted as path and is the last label source.
                row.put("id", archive.id);
                row.put("label", archive.label);
                row.put("path", archive.displayName);
                SQLiteDatabase db = null;
                try {
                    db = archives.openDatabase(archive.id);
                } catch (IOException missing) {
                    // A missing row keeps only id, label and path; the empty-label fallback below
                    // still runs for it.
                    row.put("missing", true);
                }
                if (db != null) {
                    try {
                        HashMap<String, String> meta = readMeta(db);
                        long[] dr = dateRange(db);
                        // Label priority: the record's label, then meta 'label', then meta
                        // 'account', then the display name without its extension.
                        String label = "";
                        if (!TextUtils.isEmpty(archive.label)) {
                            label = archive.label;
                        } else if (!TextUtils.isEmpty(meta.get("label"))) {
                            label = meta.get("label");
                        } else if (!TextUtils.isEmpty(meta.get("account"))) {
                            label = meta.get("account");
                        } else {
                            String basis = archive.displayName != null ? archive.displayName : "Arsip";
                            // Buang ekstensi dari '.' terakhir, kecuali '.' ada di awal nama.
                            int dot = basis.lastIndexOf('.');
                            // For 'mail.db' dot is 4 and the label is 'mail'; for '.db' dot is 0
                            // and the name is kept whole; a name with no dot is kept as is.
                            label = dot > 0 ? basis.substring(0, dot) : basis;
                        }
                        row.put("label", label);
                        // A missing account key gives an empty string rather than an absent field.
                        row.put("account", meta.containsKey("account") ? meta.get("account") : "");
                        row.put("total", dr[0]);
                        // dateRange returns -1 when a value is absent, so these become JSON null.
                        row.put("min_date", dateOrNull(dr[1]));
                        row.put("max_date", dateOrNull(dr[2]));
                        row.put("size", archive.size);
                        row.put("missing", false);
                    } catch (RuntimeException e) {
                        // A RuntimeException from the meta or messages queries flags the row
                        // broken; fields set before the failure stay in the row.
                        row.put("broken", true);
                        row.put("missing", false);
                    }
                }
                // Covers rows whose label never became non-empty, such as a missing or broken
                // archive with an empty label; putting a null label removes the key, which optString
                // reads as an empty string.
                if (TextUtils.isEmpty(row.optString("label"))) {
                    String basis = archive.displayName != null ? archive.displayName : "Arsip";
                    int dot = basis.lastIndexOf('.');
                    row.put("label", dot > 0 ? basis.substring(0, dot) : basis);
                }
            } catch (JSONException ignored) {
            }
            // A JSONException leaves the row partly filled, but it is still added.
            arr.put(row);
        }
        return json(200, arr);
    }

    /** Membuka arsip dengan id tersebut, atau arsip pertama yang bisa dibuka. */
    public final SQLiteDatabase openDatabase(String id) throws IOException {
        ArrayList<FileRecord> archiveList = archives.loadItems();
        // An id that names a listed archive opens only that archive and lets its IOException
        // propagate; a null or unknown id falls through to the loop below.
        if (id != null) {
            for (FileRecord archive : archiveList) {
                if (archive.id.equals(id)) {
                    return archives.openDatabase(archive.id);
                }
            }
        }
        // Archives are tried in list order and each failure is swallowed; an empty list, or
        // failure on every archive, ends in 'no-archive'.
        for (FileRecord archive : archiveList) {
            try {
                return archives.openDatabase(archive.id);
            } catch (IOException ignored) {
            }
        }
        throw new IOException("no-archive");
    }

    /**
     * Loads the whole meta table into a map; if a key repeats, the last row read wins.
     */
    public static HashMap<String, String> readMeta(SQLiteDatabase db) {
        HashMap<String, String> meta = new HashMap<>();
        Cursor cursor = db.rawQuery("SELECT k, v FROM meta", null);
        try {
            while (cursor.moveToNext()) {
                meta.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return meta;
    }

    public static Object dateOrNull(long raw) {
        // Only negative values, the absent marker from dateRange, map to JSON null; zero is kept
        // as a number.
        return raw < 0 ? JSONObject.NULL : raw;
    }

    /** Jumlah pesan, tanggal terkecil (bukan 0) dan terbesar; -1 bila tidak ada. */
    public static long[] dateRange(SQLiteDatabase db) {
        // NULLIF hides zero dates from the minimum only, so MAX still sees them. On an empty table
        // COUNT is 0 and both aggregates are NULL, giving {0, -1, -1}.
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*), MIN(NULLIF(date,0)), MAX(date) FROM messages", null);
        try {
            // An aggregate query without GROUP BY always yields one row, which is why
            // moveToFirst's result is not checked.
            cursor.moveToFirst();
            return new long[] {
                    cursor.getLong(0),
                    cursor.isNull(1) ? -1 : cursor.getLong(1),
                    cursor.isNull(2) ? -1 : cursor.getLong(2),
            };
        } finally {
            cursor.close();
        }
    }

    public static WebResourceResponse buildResponse(int status, String mime, byte[] bytes,
            HashMap<String, String> headers) {
        // Defaults are put first and caller headers are merged over them, so a caller can override
        // Cache-Control or nosniff.
        HashMap<String, String> merged = new HashMap<>();
        merged.put("Cache-Control", "no-store");
        merged.put("X-Content-Type-Options", X_CONTENT_TYPE_OPTIONS);
        if (headers != null) merged.putAll(headers);
        String charset = mime.startsWith("text/") || mime.contains("json") ? "utf-8" : null;
        return new WebResourceResponse(mime, charset, status, status == 200 ? "OK" : "Error",
                merged, new ByteArrayInputStream(bytes));
    }

    public static WebResourceResponse json(int status, Object payload) {
        // payload's toString must give JSON text, as JSONObject and JSONArray do here.
        return buildResponse(status, "application/json",
                payload.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Answers with a body of the form {"error": message}; a null message leaves the object empty.
     */
    public static WebResourceResponse errorResponse(int status, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", message);
        } catch (JSONException ignored) {
        }
        return json(status, obj);
    }

    public static WebResourceResponse folders(SQLiteDatabase db) {
        JSONArray arr = new JSONArray();
        // Lists folders by sort value, each with a count of messages whose folder_id points at it;
        // the subquery runs once per folder row.
        Cursor cursor = db.rawQuery(
                "SELECT f.id, f.parent_id, f.name, f.kind, f.sort, "
                        + "(SELECT COUNT(*) FROM messages m WHERE m.folder_id=f.id) AS cnt "
                        + "FROM folders f ORDER BY f.sort", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject folder = new JSONObject();
                try {
                    folder.put("id", cursor.getLong(0));
                    // Top-level folders have a NULL parent_id and get JSON null.
                    folder.put("parent_id", cursor.isNull(1) ? JSONObject.NULL : cursor.getLong(1));
                    folder.put("name", cursor.getString(2));
                    folder.put("kind", cursor.getString(3));
                    folder.put("sort", cursor.getLong(4));
                    folder.put("cnt", cursor.getLong(5));
                } catch (JSONException ignored) {
                }
                arr.put(folder);
            }
        } finally {
            cursor.close();
        }
        return json(200, arr);
    }

    public static WebResourceResponse messages(SQLiteDatabase db, Uri uri) {
        // Query parameters folder, q, offset, limit, sort and attach are all optional.
        String folder = uri.getQueryParameter("folder");
        String search = uri.getQueryParameter("q");
        search = search == null ? "" : search.trim();
        int offset;
        try {
            String offQs = uri.getQueryParameter("offset");
            offset = offQs != null ? Integer.parseInt(offQs) : 0;
        } catch (NumberFormatException e) {
            offset = 0;
        }
        // An offset that is unparseable or negative becomes 0.
        offset = Math.max(0, offset);
        int limit;
        try {
            String limitQs = uri.getQueryParameter("limit");
            limit = limitQs != null ? Integer.parseInt(limitQs) : 100;
        } catch (NumberFormatException e) {
            limit = 100;
        }
        // Clamped to 1..300 with 100 as the default: limit=500 gives 300, limit=0 gives 1,
        // limit=abc gives 100.
        limit = Math.min(300, Math.max(1, limit));
        // Any sort value other than 'old' lists newest first.
        String order = "old".equals(uri.getQueryParameter("sort")) ? "ASC" : "DESC";
        // where and params grow together and must stay in the same order, because each '?' in the
        // joined clauses binds to params by position.
        ArrayList<String> where = new ArrayList<>();
        ArrayList<Object> params = new ArrayList<>();
        // Empty or 'all' means every folder; a non-numeric folder returns 400 before any query
        // runs.
        if (folder != null && !folder.isEmpty() && !folder.equals("all")) {
            try {
                params.add(Long.parseLong(folder));
            } catch (NumberFormatException e) {
                return errorResponse(400, "bad folder");
            }
            where.add("m.folder_id = ?");
        }
        if ("1".equals(uri.getQueryParameter("attach"))) {
            where.add("m.attach_count > 0");
        }
        if (!search.isEmpty()) {
            // Tiap token menjadi prefiks FTS berkutip, digabung dengan AND.
            ArrayList<String> terms = new ArrayList<>();
            Matcher token = TOKEN_PATTERN.matcher(search);
            while (token.find()) {
                // Each token becomes a quoted prefix term: 'foo ba' becomes "foo"* AND "ba"*.
                String quoted = token.group().replace("\"", "");
                if (!quoted.isEmpty()) terms.add("\"" + quoted + "\"*");
            }
            String expr = TextUtils.join(" AND ", terms);
            // A query made only of separator characters yields no terms and adds no filter, so
            // every message is listed.
            if (!expr.isEmpty()) {
                where.add("m.id IN (SELECT rowid FROM messages_fts WHERE messages_fts MATCH ?)");
                params.add(expr);
            }
        }
        String whereSql = where.isEmpty() ? "" : "WHERE " + TextUtils.join(" AND ", where);
        Object[] args = params.toArray();
        long total;
        // The count uses the same filter and arguments without LIMIT or OFFSET, so total is the
        // number of all matches, not of this page.
        Cursor cnt = db.rawQuery("SELECT COUNT(*) FROM messages m " + whereSql, args);
        try {
            cnt.moveToFirst();
            total = cnt.getLong(0);
        } finally {
            cnt.close();
        }
        JSONArray items = new JSONArray();
        // limit and offset are clamped ints and order is one of two literals, so they are
        // concatenated into the SQL; m.id as the second key keeps the order fixed when dates tie.
        Cursor rows = db.rawQuery(
                "SELECT m.id, m.folder_id, m.subject, m.sender_name, m.sender_email, m.to_text, "
                        + "m.date, m.attach_count, m.preview, m.importance "
                        + "FROM messages m " + whereSql + " ORDER BY m.date " + order
                        + ", m.id " + order + " LIMIT " + limit + " OFFSET " + offset, args);
        try {
            while (rows.moveToNext()) {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("id", rows.getLong(0));
                    msg.put("folder_id", rows.getLong(1));
                    msg.put("subject", getStringOrEmpty(rows, 2));
                    msg.put("sender_name", getStringOrEmpty(rows, 3));
                    msg.put("sender_email", getStringOrEmpty(rows, 4));
                    msg.put("to_text", getStringOrEmpty(rows, 5));
                    msg.put("date", rows.getLong(6));
                    msg.put("attach_count", rows.getLong(7));
                    msg.put("preview", getStringOrEmpty(rows, 8));
                    // A NULL importance becomes JSON null rather than 0.
                    msg.put("importance", rows.isNull(9) ? JSONObject.NULL : rows.getLong(9));
                } catch (JSONException ignored) {
                }
                items.put(msg);
            }
        } finally {
            rows.close();
        }
        JSONObject out = new JSONObject();
        try {
            out.put("total", total);
            out.put("items", items);
        } catch (JSONException ignored) {
        }
        return json(200, out);
    }

    public static String resolveMime(String name, String mime) {
        // A stored MIME type is returned unchanged; otherwise the type is guessed from the name's
        // extension, with application/octet-stream when nothing matches.
        if (!TextUtils.isEmpty(mime)) return mime;
        // Spaces become underscores before the lookup, so 'my file.PDF' is looked up as
        // 'my_file.PDF' and gives 'pdf' after lowercasing.
        String escaped = (name == null ? "" : name).replace(" ", "_");
        String ext = MimeTypeMap.getFileExtensionFromUrl(escaped)
                .toLowerCase(Locale.ROOT);
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * where is spliced into the SQL as is, and values must go through '?' placeholders in args;
     * returns the first match or null.
     */
    public static AttachmentRecord queryAttachment(SQLiteDatabase db, String where, Object[] args) {
        Cursor cursor = db.rawQuery(
                "SELECT a.name, a.mime, a.blob_id, b.size FROM attachments a "
                        + "LEFT JOIN blobs b ON b.id=a.blob_id WHERE " + where + " LIMIT 1", args);
        try {
            if (!cursor.moveToFirst()) return null;
            AttachmentRecord record = new AttachmentRecord();
            record.name = getStringOrEmpty(cursor, 0);
            record.mimeType = getStringOrEmpty(cursor, 1);
            // The LEFT JOIN keeps attachments that have no blob row: a NULL blob_id becomes -1 and
            // a NULL size becomes 0.
            record.blobId = cursor.isNull(2) ? -1 : cursor.getLong(2);
            record.size = cursor.isNull(3) ? 0 : cursor.getLong(3);
            return record;
        } finally {
            cursor.close();
        }
    }

    public static WebResourceResponse attachmentResponse(SQLiteDatabase db,
            AttachmentRecord att, boolean download) {
        // A null record gives 404. Otherwise only non-SVG images, PDF and plain text keep their
        // type and may be shown inline; any other type is sent as application/octet-stream with
        // disposition attachment.
        if (att == null) return errorResponse(404, "not found");
        String mime = resolveMime(att.name, att.mimeType).toLowerCase(Locale.ROOT).trim();
        // Buang parameter (charset, dst.) sebelum menentukan boleh tampil inline.
        int semi = mime.indexOf(';');
        // 'Image/PNG; name=a.png' becomes 'image/png' at this point.
        if (semi >= 0) mime = mime.substring(0, semi).trim();
        // && binds tighter than ||, so this reads: valid type AND (non-SVG image OR PDF OR plain
        // text).
        boolean safeInline = MIME_PATTERN.matcher(mime).matches() && (
                mime.startsWith("image/") && !mime.contains("svg") || mime.equals("application/pdf")
                        || mime.equals("text/plain"));
        String shownMime = safeInline ? mime : "application/octet-stream";
        // download forces attachment even for a type that could be shown inline.
        String disp = (safeInline && !download) ? "inline" : "attachment";
        // The same percent-encoded name goes in both filename and filename*; an empty name becomes
        // 'lampiran'.
        String filename = urlEncode(TextUtils.isEmpty(att.name) ? "lampiran" : att.name);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", X_CONTENT_TYPE_OPTIONS);
        headers.put("Content-Disposition", disp + "; filename=\"" + filename
                + "\"; filename*=UTF-8''" + filename);
        headers.put("Content-Security-Policy",
                "default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline'");
        // A record without a blob streams zero bytes; otherwise the stored size, the open database
        // and the blob id are handed to AttachmentInputStream.
        long length = att.blobId < 0 ? 0 : att.size;
        InputStream stream = att.blobId < 0 ? new ByteArrayInputStream(new byte[0])
                : new AttachmentInputStream(length, db, att.blobId);
        return new WebResourceResponse(shownMime, null, 200, "OK", headers, stream);
    }

    /** Isi pesan sebagai halaman HTML dengan CSP, viewport dan {@code <base target="_blank">}. */
    public static WebResourceResponse messageBody(long messageId, SQLiteDatabase db, String boxId) {
        // HTML is preferred; body_text is read only when body_html is null or empty.
        String bodyHtml = readBodyColumn(messageId, db, "body_html");
        String bodyText = null;
        if (TextUtils.isEmpty(bodyHtml)) {
            bodyText = readBodyColumn(messageId, db, "body_text");
        }
        // Both values are null when there is no bodies row or when both columns are NULL. The
        // existence check tells these apart: a row with no content falls through to an empty
        // plain-text page.
        if (bodyHtml == null && bodyText == null) {
            Cursor check = db.rawQuery("SELECT 1 FROM bodies WHERE id=?",
                    new Object[]{messageId});
            try {
                if (!check.moveToFirst()) {
                    return buildResponse(404, "text/plain",
                            "not found".getBytes(StandardCharsets.UTF_8), null);
                }
            } finally {
                check.close();
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", BODY_CSP);
        String page;
        if (!TextUtils.isEmpty(bodyHtml)) {
            // box is appended to every rewritten cid URL as a query parameter; null becomes an
            // empty value.
            String box = boxId == null ? "" : boxId;
            // Referensi cid: diarahkan ke endpoint /api/cid/ milik pesan ini.
            Matcher cidMatcher = CID_PATTERN.matcher(bodyHtml);
            StringBuffer buf = new StringBuffer();
            // For src="cid:img1@x" in message 42, group 1 is the quote and group 2 is 'img1@x',
            // giving src="/api/cid/42/img1%40x?box=" when box is empty.
            while (cidMatcher.find()) {
                String ref = cidMatcher.group(2);
                while (ref.startsWith("<")) ref = ref.substring(1);
                while (ref.endsWith(">")) ref = ref.substring(0, ref.length() - 1);
                String replacement = cidMatcher.group(1) + "/api/cid/" + messageId
                        + "/" + urlEncode(ref) + "?box=" + urlEncode(box);
                // quoteReplacement keeps '$' or '\' in the reference from being read as group
                // syntax.
                cidMatcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
            }
            cidMatcher.appendTail(buf);
            String rewritten = buf.toString();

            // Stripping runs on the already rewritten HTML: script elements first, then base tags,
            // then http-equiv meta tags.
            String cleaned = SCRIPT_PATTERN.matcher(rewritten).replaceAll("");
            cleaned = BASE_PATTERN.matcher(cleaned).replaceAll("");
            // Buang semua <meta http-equiv> bawaan pesan; CSP sendiri disisipkan di bawah.
            cleaned = META_CSP_PATTERN.matcher(cleaned).replaceAll("");
            // The injected head holds the CSP meta tag, the viewport, a base target for links and
            // BODY_STYLE.
            String head = "<meta http-equiv=\"Content-Security-Policy\" content=\"" + BODY_CSP
                    + "\">" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                    + "<base target=\"_blank\">"
                    + "<style>" + BODY_STYLE + "</style>";
            Matcher htmlOpen = HTML_OPEN_PATTERN.matcher(cleaned);
            // With an <html> tag present, the head content goes right after the first <head> tag,
            // or into a new head right after <html> when there is none; the head search scans from
            // the start of the string.
            if (htmlOpen.find()) {
                Matcher headOpen = HEAD_OPEN_PATTERN.matcher(cleaned);
                if (headOpen.find()) {
                    page = cleaned.substring(0, headOpen.end()) + head
                            + cleaned.substring(headOpen.end());
                } else {
                    page = cleaned.substring(0, htmlOpen.end()) + "<head>" + head + "</head>"
                            + cleaned.substring(htmlOpen.end());
                }
            } else {
                // Fragments without an <html> tag are wrapped in PAGE_TEMPLATE; the HTML is a
                // format argument, so a '%' inside it is not read as format syntax.
                page = String.format(Locale.ROOT, PAGE_TEMPLATE, BODY_CSP, BODY_STYLE, cleaned);
            }
        } else {
            // Plain text is HTML-escaped, URL_PATTERN then wraps each http(s) URL in a link, and
            // the result sits in a pre-wrap block.
            String text = bodyText == null ? "" : bodyText;
            String escaped = TextUtils.htmlEncode(text);
            String linked = URL_PATTERN.matcher(escaped).replaceAll("<a href=\"$1\">$1</a>");
            page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                    + "<meta http-equiv=\"Content-Security-Policy\" content=\"" + BODY_CSP + "\">\n"
                    + "<base target=\"_blank\">\n"
                    + "<style>\nhtml,body{margin:0;padding:0;background:#fff;color:#1f2a2e;}\n"
                    + "body{padding:4px 2px 24px;}\n" + BODY_STYLE + "\npre.plain{white-space:pre-wrap;"
                    + "font-family:inherit;margin:0;}\na{color:#0f766e;}\nblockquote{border-left:3px solid "
                    + "#cfdcdc;margin:6px 0;padding-left:10px;color:#4b5b60;}\n</style></head><body>"
                    + "<pre class=\"plain\">" + linked + "</pre></body></html>";
        }
        // The CSP is set both in the page's meta tag and in the response header.
        return buildResponse(200, "text/html", page.getBytes(StandardCharsets.UTF_8), headers);
    }

    public static WebResourceResponse serveCid(long messageId, SQLiteDatabase db, String cid) {
        // Cari menurut content_id, lalu menurut nama lampiran.
        AttachmentRecord att = queryAttachment(db, "a.message_id=? AND a.content_id=?",
                new Object[]{messageId, cid});
        if (att == null) {
            att = queryAttachment(db, "a.message_id=? AND a.name=?",
                    new Object[]{messageId, cid});
        }
        return attachmentResponse(db, att, false);
    }

    public static String getStringOrEmpty(Cursor cursor, int col) {
        // Maps SQL NULL to an empty string, so these JSON string fields are empty instead of null.
        return cursor.isNull(col) ? "" : cursor.getString(col);
    }

    /**
     * Number of characters fetched by each substr query in readBodyColumn.
     */
    private static final int MAX_BODY_VALUE_CHARS = 400_000;
    /**
     * Caps only the initial capacity of the StringBuilder; a longer body still grows the builder.
     */
    private static final long MAX_BODY_INITIAL_CAPACITY = 8_000_000;

    /**
     * Membaca kolom {@code col} dari tabel bodies per potongan {@link #MAX_BODY_VALUE_CHARS}
     * karakter. Mengembalikan null bila baris tidak ada atau nilainya SQL-NULL.
     * {@code col} disisipkan mentah ke SQL, jadi hanya boleh nama kolom literal.
     */
    public static String readBodyColumn(long messageId, SQLiteDatabase db, String col) {
        long total;
        // For a text value, length() counts characters, which matches the character offsets used
        // by substr.
        Cursor len = db.rawQuery("SELECT length(" + col + ") FROM bodies WHERE id=?",
                new Object[]{messageId});
        try {
            // messageBody treats this null return as an absent body.
            if (!len.moveToFirst() || len.isNull(0)) {
                return null;
            }
            total = len.getLong(0);
        } finally {
            len.close();
        }
        // The cast stays in range because the capacity never exceeds 8,000,000.
        StringBuilder out = new StringBuilder((int) Math.min(total, MAX_BODY_INITIAL_CAPACITY));
        // substr is 1-based: for 900,000 characters the loop reads from 1, 400,001 and 800,001,
        // and the last call returns 100,000 characters. A value of length 0 skips the loop and
        // returns an empty string, not null.
        long pos = 1;
        while (pos <= total) {
            Cursor chunk = db.rawQuery(
                    "SELECT substr(" + col + ", ?, ?) FROM bodies WHERE id=?",
                    new Object[]{pos, MAX_BODY_VALUE_CHARS, messageId});
            try {
                // If the value disappears or becomes NULL during the read, the text read so far is
                // returned.
                if (!chunk.moveToFirst() || chunk.isNull(0)) {
                    break;
                }
                out.append(chunk.getString(0));
            } finally {
                chunk.close();
            }
            pos += MAX_BODY_VALUE_CHARS;
        }
        return out.toString();
    }

    /** Detail pesan beserta lampiran yang tidak inline. */
    public static WebResourceResponse messageDetail(SQLiteDatabase db, long mid) {
        // The folder name comes through a LEFT JOIN and is empty when the folder row is absent; an
        // unknown message id returns 404 before the attachment query runs.
        JSONObject out = new JSONObject();
        try {
            Cursor cursor = db.rawQuery(
                    "SELECT m.id, m.folder_id, m.subject, m.sender_name, m.sender_email, "
                            + "m.to_text, m.cc_text, m.date, m.attach_count, m.importance, "
                            + "f.name FROM messages m LEFT JOIN folders f ON f.id=m.folder_id "
                            + "WHERE m.id=?", new Object[]{mid});
            try {
                if (!cursor.moveToFirst()) {
                    // This early return still closes the cursor through finally.
                    return errorResponse(404, "not found");
                }
                out.put("id", cursor.getLong(0));
                out.put("folder_id", cursor.getLong(1));
                out.put("subject", getStringOrEmpty(cursor, 2));
                out.put("sender_name", getStringOrEmpty(cursor, 3));
                out.put("sender_email", getStringOrEmpty(cursor, 4));
                out.put("to_text", getStringOrEmpty(cursor, 5));
                out.put("cc_text", getStringOrEmpty(cursor, 6));
                out.put("date", cursor.getLong(7));
                out.put("attach_count", cursor.getLong(8));
                out.put("importance", cursor.isNull(9) ? JSONObject.NULL : cursor.getLong(9));
                out.put("folder_name", getStringOrEmpty(cursor, 10));
            } finally {
                cursor.close();
            }
        } catch (JSONException ignored) {
        }
        JSONArray attachments = new JSONArray();
        // Only rows with inline=0 are selected, so every 'inline' value sent is 0; the list is
        // ordered by attachment id.
        Cursor atts = db.rawQuery(
                "SELECT id, name, mime, size, inline FROM attachments WHERE message_id=? "
                        + "AND inline=0 ORDER BY id", new Object[]{mid});
        try {
            while (atts.moveToNext()) {
                JSONObject att = new JSONObject();
                try {
                    att.put("id", atts.getLong(0));
                    att.put("name", getStringOrEmpty(atts, 1));
                    att.put("mime", getStringOrEmpty(atts, 2));
                    att.put("size", atts.getLong(3));
                    att.put("inline", atts.getLong(4));
                } catch (JSONException ignored) {
                }
                attachments.put(att);
            }
        } finally {
            atts.close();
        }
        try {
            out.put("attachments", attachments);
        } catch (JSONException ignored) {
        }
        return json(200, out);
    }

    /** Metadata arsip, jumlah pesan dan rentang tanggal. */
    public static WebResourceResponse archiveInfo(SQLiteDatabase db) {
        // meta holds the whole meta table as a JSON object; dates use the same -1 to null mapping
        // as listArchives.
        JSONObject out = new JSONObject();
        try {
            long[] dr = dateRange(db);
            out.put("meta", new JSONObject(readMeta(db)));
            out.put("total", dr[0]);
            out.put("min_date", dateOrNull(dr[1]));
            out.put("max_date", dateOrNull(dr[2]));
        } catch (JSONException ignored) {
        }
        return json(200, out);
    }

    public static String urlEncode(String s) {
        try {
            // URLEncoder encodes a space as '+', which is turned into '%20'; a literal plus is
            // already '%2B' and is unaffected, so 'a b+c' gives 'a%20b%2Bc'.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // If encoding throws, the input is returned unencoded.
            return s;
        }
    }
}
