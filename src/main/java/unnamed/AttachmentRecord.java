/*
 * Plain mutable holder of one attachment row as ArchiveWebHandler.queryAttachment reads it: its
 * name, MIME type, blob id (-1 when it has no blob) and size in bytes.
 */
package unnamed;

public final class AttachmentRecord {
    public String name;
    public String mimeType;
    public long blobId;
    public long size;
}
