/*
 * Calls into the activity: kind 0 opens the file picker with the text and no id, and any other
 * kind opens the text as an external link through openExternalLink.
 */
package unnamed;

public final class JsCallTask implements Runnable {
    public final byte kind;
    public final JsBridge host;
    public final String text;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> this.host.activity.pickFile(this.text, null);
            default -> this.host.activity.openExternalLink(this.text);
        }
    }

    public JsCallTask(JsBridge host, String text, byte kind) {
        this.kind = kind;
        this.host = host;
        this.text = text;
    }
}
