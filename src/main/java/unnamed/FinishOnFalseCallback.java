/*
 * Receives the string result of a WebView script evaluation and finishes the activity unless that
 * result is exactly the text true.
 */
package unnamed;

import android.webkit.ValueCallback;

import app.raldania.viewer.MainActivity;

public final class FinishOnFalseCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public FinishOnFalseCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // A null result also fails this check, so it finishes the activity as well.
        if (!"true".equals(value)) {
            activity.finish();
        }
    }
}
