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
            case 0 -> Toast.makeText(this.activity, this.text, Toast.LENGTH_LONG).show();
            case 1 -> {
                // Kinds 1, 2 and the default branch behave the same. Passing a null callback means
                // the script's result is discarded.
                this.activity.webView.evaluateJavascript(this.text, null);
            }
            case 2 -> this.activity.webView.evaluateJavascript(this.text, null);
            default -> this.activity.webView.evaluateJavascript(this.text, null);
        }
    }

    public ActivityActionTask(MainActivity activity, String text, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
}
