/*
 * Runs one of two document jobs, chosen by kind. Kind 0 stores the pending callback, export path
 * and attachment record on the activity, then asks the system for a save location. They are stored
 * there because the result of startActivityForResult arrives later, in a separate callback. Kind 1
 * imports a content URI through attachmentRegistry while reporting progress, then turns the
 * outcome into a JSON reply for a JavaScript callback, an archive-open call or a toast.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.raldania.viewer.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentTask implements Runnable {
    public final byte kind;
    public final Object owner;
    public final Object target;
    public final String fileName;
    public final String callbackId;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                JsBridge bridge = (JsBridge) this.owner;
                AttachmentRecord record = (AttachmentRecord) this.target;
                MainActivity a = bridge.activity;
                // In kind 0 the fields are reused: fileName holds the first callback id, and
                // callbackId holds the second value, which is stored as the export path.
                a.pendingCallbackId = this.fileName;
                a.pendingExportPath = this.callbackId;
                a.pendingExportRequest = record;

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(ArchiveWebHandler.resolveMime(record.name, record.mimeType));
                intent.putExtra(Intent.EXTRA_TITLE, JsBridge.sanitizeFileName(record.name));

                try {
                    // Request code 12 identifies this save request when its result comes back.
                    a.startActivityForResult(intent, 12);
                } catch (ActivityNotFoundException err) {
                    // If no app handles document creation, the JavaScript caller gets an error
                    // reply at once instead of waiting.
                    a.resolveJs(this.fileName, JsBridge.errorJson("Tidak bisa menyimpan di HP ini."));
                }
            }
            default -> {
                MainActivity ctx = (MainActivity) this.owner;
                Uri uri = (Uri) this.target;
                // The first display name labels both the progress messages and the error text.
                String label = ctx.attachmentRegistry.queryDisplayInfo(uri)[0];

                JSONObject response = new JSONObject();
                FileRecord saved = null;
                String fail = null;
                try {
                    // After this block exactly one of saved and fail is set: saved on success,
                    // fail with the message on failure.
                    saved = ctx.attachmentRegistry.importArchive(uri, this.fileName, new ImportProgressReporter(ctx, label));
                } catch (ImportException err) {
                    fail = err.getMessage();
                }

                try {
                    // With fileName set, the reply is {error} or {ok:true}. Without it, the reply
                    // lists added names and errors, e.g. {added:[], errors:["a.zip: msg"]}.
                    if (fail != null) {
                        if (this.fileName != null) {
                            response.put("error", fail);
                        } else {
                            JSONArray errs = new JSONArray().put(label + ": " + fail);
                            response.put("added", new JSONArray()).put("errors", errs);
                        }
                    } else if (this.fileName != null) {
                        response.put("ok", true);
                    } else {
                        JSONArray added = new JSONArray().put(saved.id);
                        response.put("added", added).put("errors", new JSONArray());
                        // When there is no callback to answer, a successful import opens the new
                        // archive directly in the page.
                        if (this.callbackId == null) {
                            String js = "window.App && App.openArchiveId(" + JSONObject.quote(saved.id) + ")";
                            ctx.runOnUiThread(new ActivityActionTask(ctx, js, (byte) 2));
                        }
                    }
                } catch (JSONException ignored) {}

                // A callback always receives the reply. Without one, only a failure is surfaced,
                // as a toast.
                if (this.callbackId != null) {
                    ctx.resolveJs(this.callbackId, response.toString());
                } else if (fail != null) {
                    ctx.runOnUiThread(new ActivityActionTask(ctx, label + ": " + fail, (byte) 0));
                }
            }
        }
    }

    /**
     * Import task (kind 1). quota is stored in fileName, and whether it is null selects the reply
     * format.
     */
    public DocumentTask(MainActivity ctx, Uri uri, String quota, String callbackId) {
        this.kind = 1;
        this.owner = ctx;
        this.target = uri;
        this.fileName = quota;
        this.callbackId = callbackId;
    }

    /**
     * Save task (kind 0) for record; both callback ids are stored as described in run.
     */
    public DocumentTask(JsBridge bridge, String callbackId, String callbackId2, AttachmentRecord record) {
        this.kind = 0;
        this.owner = bridge;
        this.fileName = callbackId;
        this.callbackId = callbackId2;
        this.target = record;
    }
}
