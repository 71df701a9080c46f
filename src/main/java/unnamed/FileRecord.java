/*
 * Plain mutable holder of one archive's record: its id, source URI, label, display name, file
 * path, size and the time it was added.
 */
package unnamed;

public final class FileRecord {
    public String id;
    public String uri;
    public String label;
    public String displayName;
    public String filePath;
    public long size;
    public long addedAt;
}
