/*
 * Turns file-copy progress into a status message and pushes it to the page's App.importProgress
 * function. The script is posted to the UI thread as an ActivityActionTask.
 */
package unnamed;

import app.raldania.viewer.MainActivity;

import org.json.JSONObject;

public final class ImportProgressReporter {
    public final MainActivity activity;
    public final String fileName;

    public final void reportProgress(long copied, long total) {
        // The percentage is capped at 99 so it never reads complete mid-copy, and it is left out
        // when total is zero or unknown; e.g. 512 of 1024 bytes gives " 50%".
        String pct = total > 0 ? " " + Math.min(99L, copied * 100L / total) + "%" : "";
        String msg = "Menyalin " + this.fileName + " ke HP..." + pct;

        // JSONObject.quote turns the message into a valid JavaScript string literal.
        String js = "window.App && App.importProgress && App.importProgress("
                + JSONObject.quote(msg) + ")";
        this.activity.runOnUiThread(new ActivityActionTask(this.activity, js, (byte) 3));
    }

    public ImportProgressReporter(MainActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }
}
