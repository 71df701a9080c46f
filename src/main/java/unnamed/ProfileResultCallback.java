/*
 * Receives ProfileInstaller's diagnostics and result codes, and logs them.
 */
package unnamed;

import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

public final class ProfileResultCallback implements ProfileInstaller.DiagnosticsCallback {
    @Override
    public void onDiagnosticReceived(int code, Object data) {
        // Only the code is logged; the data object is dropped.
        Log.d("Raldania", "profile diagnostic " + code);
    }

    @Override
    public void onResultReceived(int code, Object data) {
        // Result codes go to the same tag at debug level, again without their data.
        Log.d("Raldania", "profile result " + code);
    }
}
