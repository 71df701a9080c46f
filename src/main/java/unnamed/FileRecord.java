/*
 * Plain mutable holder of a file's path, name, type, size, timestamp, checksum and URI.
 */
package unnamed;

public final class FileRecord {
    public String path;
    public String name;
    public String mimeType;
    public long size;
    public long lastModified;
    public String checksum;
    public String uri;
}
