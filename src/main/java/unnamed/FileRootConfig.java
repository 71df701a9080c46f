/*
 * The roots of the FileProvider declared in the manifest: its authority, and each root name
 * mapped to the directory (a File) it serves.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

public final class FileRootConfig {
    public final String authority;
    public final HashMap<String, File> roots = new HashMap<>();

    public FileRootConfig(String authority) {
        this.authority = authority;
    }
}
