/*
 * Base of ParcelStream: holds the three caches that a stream shares with its sub-streams, and
 * declares the field operations that ParcelStream implements.
 */
package unnamed;

public abstract class VersionedParcelBase {
    public final HashArrayMap readCache;
    public final HashArrayMap writeCache;
    public final HashArrayMap parcelizerCache;

    public VersionedParcelBase(HashArrayMap readCache, HashArrayMap writeCache,
            HashArrayMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    /** A nested stream on the same data that shares these caches. */
    public abstract VersionedParcelBase createSubParcel();

    /** Moves to the field with this tag; false when there is none. */
    public abstract boolean hasTag(int tag);

    /** Starts writing the field with this tag. */
    public abstract void writeTag(int tag);
}
