/*
 * Runs on the UI thread and acts on the activity. Kind 0 shows the text as a long Toast; every
 * other kind evaluates the text as JavaScript in the activity's webView.
 */
package unnamed;

import android.widget.Toast;

import app.raldania.viewer.MainActivity;

public final class ActivityActionTask implements Runnable {
    public final byte kind;
    public final MainActivity activity;
    public final String text;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                String msg = this.text;
                MainActivity a = this.activity;
                int maxBatch = MainActivity.MAX_IMPORT_BATCH;
                int len = Toast.LENGTH_LONG;
                Toast.makeText(a, msg, len).show();
            }
            case 1 -> {
                String script = this.text;
                int maxBatch = MainActivity.MAX_IMPORT_BATCH;
                // Kinds 1, 2 and the default branch behave the same. Passing a null callback means
                // the script's result is discarded.
                this.activity.webView.evaluateJavascript(script, null);
            }
            case 2 -> {
                int maxBatch = MainActivity.MAX_IMPORT_BATCH;
                this.activity.webView.evaluateJavascript(this.text, null);
            }
            default -> {
                int maxBatch = MainActivity.MAX_IMPORT_BATCH;
                this.activity.webView.evaluateJavascript(this.text, null);
            }
        }
    }

    public ActivityActionTask(MainActivity activity, String text, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
}
