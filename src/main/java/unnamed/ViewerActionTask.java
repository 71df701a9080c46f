/*
 * Carries out one of three UI actions for the JavaScript bridge, chosen by kind. Kind 0 loads the
 * text as HTML into an offscreen WebView, with JavaScript and file access off, and hands it to
 * PrintPageClient under the given job name. Kind 1 forwards the action text and id to the
 * activity's pickFile. Any other kind, set by the file constructor, maps the file onto a
 * configured content root, builds a content URI and offers it to a viewer app through a chooser.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.raldania.viewer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class ViewerActionTask implements Runnable {
    public final byte kind;
    public final JsBridge host;
    public final Object payload;
    public final String text;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                String jobName = (String) this.payload;
                MainActivity activity = this.host.activity;

                WebView printView = new WebView(activity);
                printView.getSettings().setJavaScriptEnabled(false);
                printView.getSettings().setAllowFileAccess(false);
                printView.setWebViewClient(new PrintPageClient(activity, jobName));
                // Loading under this https base URL gives the HTML that origin, so relative links
                // resolve against it.
                printView.loadDataWithBaseURL(
                        "https://appassets.androidplatform.net/",
                        this.text,
                        "text/html",
                        "utf-8",
                        null
                );
            }
            case 1 -> {
                this.host.activity.pickFile(this.text, (String) this.payload);
            }
            default -> {
                File dst = (File) this.payload;
                MainActivity activity = this.host.activity;

                // The authority is the package name plus ".files", and it must match the
                // FileProvider configuration for the URI below to resolve.
                FileRootConfig root = FileProvider.getRootConfig(
                        activity, activity.getPackageName() + ".files", 0
                );

                String path;
                try {
                    // The canonical path resolves symlinks and ".." segments before the prefix
                    // comparison with the root directories.
                    path = dst.getCanonicalPath();
                } catch (IOException err) {
                    IndexChecks.warn("Failed to resolve canonical path for ", dst);
                    return;
                }

                // Pick the deepest configured root that contains the file.
                Map.Entry<String, File> match = null;
                for (Map.Entry<String, File> entry : root.roots.entrySet()) {
                    String candidatePath = entry.getValue().getPath();
                    String filePath = FileProvider.removeTrailingSlash(path);
                    String rootPath = FileProvider.removeTrailingSlash(candidatePath);
                    // Skips roots that do not contain the path, and roots no longer than the
                    // current best. Example: with roots /d/files and /d/files/att, the path
                    // /d/files/att/a.pdf matches /d/files/att.
                    if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + "/")
                            || match != null && candidatePath.length() <= match.getValue().getPath().length()) {
                        continue;
                    }
                    match = entry;
                }

                if (match != null) {
                    String mountDir = match.getValue().getPath();
                    // sub is the path relative to the root, with no leading slash whether or not
                    // the root ends in one.
                    String sub = mountDir.endsWith("/") ?
                            path.substring(mountDir.length()) : path.substring(mountDir.length() + 1);

                    // The root name and the relative path are percent-encoded separately; the
                    // slashes inside sub are kept.
                    String segment = Uri.encode(match.getKey()) + "/" + Uri.encode(sub, "/");
                    Uri fileUri = new Uri.Builder()
                            .scheme("content")
                            .authority(root.authority)
                            .encodedPath(segment)
                            .build();

                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setDataAndType(fileUri, this.text);
                    // Grants the chosen app read access to this one URI, since it cannot otherwise
                    // open the content.
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        activity.startActivity(Intent.createChooser(openIntent, "Buka lampiran dengan"));
                    } catch (ActivityNotFoundException err) {
                        // No app can view this type, so a toast is shown instead, on the UI
                        // thread.
                        activity.runOnUiThread(new ActivityActionTask(
                                activity,
                                "Tidak ada aplikasi di HP ini yang bisa membuka file ini. Coba simpan dulu.",
                                (byte) 0
                        ));
                    }
                } else {
                    IndexChecks.warn("Failed to find configured root that contains ", path);
                }
            }
        }
    }

    /**
     * File-open task: kind 2, with mime as the type for the view intent.
     */
    public ViewerActionTask(JsBridge host, File dst, String mime) {
        this.kind = 2;
        this.host = host;
        this.payload = dst;
        this.text = mime;
    }

    /**
     * Used for kinds 0 and 1. For kind 0, text is the HTML to print and payload the job name;
     * for kind 1, both go to pickFile.
     */
    public ViewerActionTask(JsBridge host, String text, String payload, byte kind) {
        this.kind = kind;
        this.host = host;
        this.text = text;
        this.payload = payload;
    }
}
