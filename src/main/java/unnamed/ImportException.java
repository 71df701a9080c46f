/*
 * Checked exception that ArchiveManager.importArchive throws with a message shown to the user.
 */
package unnamed;

public final class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }
}
