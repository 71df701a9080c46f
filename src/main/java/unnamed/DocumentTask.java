/*
 * Runs one of two document jobs, chosen by kind. Kind 0 stores the pending callback, export box
 * and attachment record on the activity, then asks the system for a save location. They are stored
 * there because the result of startActivityForResult arrives later, in a separate callback. Kind 1
 * imports a content URI through archiveStore while reporting progress, then turns the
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
    public final String archiveId;
    public final String callbackId;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                JsBridge bridge = (JsBridge) this.owner;
                AttachmentRecord record = (AttachmentRecord) this.target;
                MainActivity a = bridge.activity;
                // In kind 0 archiveId holds the box that the attachment comes from.
                a.pendingCallbackId = this.callbackId;
                a.pendingExportBox = this.archiveId;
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
                    a.resolveJs(this.callbackId, JsBridge.errorJson("Tidak bisa menyimpan di HP ini."));
                }
            }
            default -> {
                MainActivity ctx = (MainActivity) this.owner;
                Uri uri = (Uri) this.target;
                // The first display name labels both the progress messages and the error text.
                String label = ctx.archiveStore.queryDisplayInfo(uri)[0];

                JSONObject response = new JSONObject();
                FileRecord saved = null;
                String fail = null;
                try {
                    // After this block exactly one of saved and fail is set: saved on success,
                    // fail with the message on failure.
                    saved = ctx.archiveStore.importArchive(uri, this.archiveId, new ImportProgressReporter(ctx, label));
                } catch (ImportException err) {
                    fail = err.getMessage();
                }

                try {
                    // With archiveId set, the reply is {error} or {ok:true}. Without it, the reply
                    // lists added names and errors, e.g. {added:[], errors:["a.zip: msg"]}.
                    if (fail != null) {
                        if (this.archiveId != null) {
                            response.put("error", fail);
                        } else {
                            JSONArray errs = new JSONArray().put(label + ": " + fail);
                            response.put("added", new JSONArray()).put("errors", errs);
                        }
                    } else if (this.archiveId != null) {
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
     * Import task (kind 1). archiveId names the archive whose file is replaced, and whether it is
     * null selects the reply format.
     */
    public DocumentTask(MainActivity ctx, Uri uri, String archiveId, String callbackId) {
        this.kind = 1;
        this.owner = ctx;
        this.target = uri;
        this.archiveId = archiveId;
        this.callbackId = callbackId;
    }

    /**
     * Save task (kind 0) for record, taken from the archive boxId.
     */
    public DocumentTask(JsBridge bridge, String callbackId, String boxId, AttachmentRecord record) {
        this.kind = 0;
        this.owner = bridge;
        this.archiveId = boxId;
        this.callbackId = callbackId;
        this.target = record;
    }
}
