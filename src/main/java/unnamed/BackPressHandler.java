/*
 * From API 33 the back gesture comes here and goes to the page exactly as onBackPressed does below
 * 33: the page's App.back() decides, and FinishOnFalseCallback finishes the activity unless it
 * answered true.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import app.raldania.viewer.MainActivity;

public final class BackPressHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.webView.evaluateJavascript("window.App ? App.back() : false",
                new FinishOnFalseCallback(activity));
    }
}
