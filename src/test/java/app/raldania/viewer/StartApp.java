package app.raldania.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity inside Robolectric, with the .raldania file named by -Darchive as an
 * ACTION_VIEW intent (or a plain launch), and prints what its WebViewClient serves. Left out of the
 * normal test run; see the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("archive", "");
        Intent intent = file.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Harness.settle(a);
        String url = shadowOf(a.webView).getLastLoadedUrl();
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, url);
        Harness.settle(a);
        System.out.println("loaded: " + url);
        System.out.println("/static/index.html: " + Harness.get(a, "/static/index.html").getStatusCode());
        System.out.println("/api/mailboxes: " + Harness.text(a, "/api/mailboxes"));
    }
}
