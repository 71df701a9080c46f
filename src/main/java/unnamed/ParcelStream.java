/*
 * Reads and writes tagged fields in an android.os.Parcel. Each field is an int size, an int tag,
 * then its data, with size counted from the size int to the next field. writeTag back-patches the
 * size of the previous field. hasTag skips forward field by field using position, nextTag and
 * endPosition. createSubParcel opens a nested stream on the same parcel that shares the three
 * caches.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelStream extends VersionedParcelBase {
  public final Parcel parcel;
  public final int startPosition;
  public final int endPosition;
  public final String prefix;
  /**
   * Maps each written tag to the parcel offset of its size placeholder.
   */
  public final SparseIntArray offsets;
  public int position;
  public int openTag;
  public int nextTag;

  public ParcelStream(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
            new HashArrayMap(), new HashArrayMap(), new HashArrayMap());
  }

  public ParcelStream(Parcel parcel, int start, int end, String prefix,
                   HashArrayMap readCache,
                   HashArrayMap writeCache,
                   HashArrayMap parcelizerCache) {
    super(readCache, writeCache, parcelizerCache);
    this.offsets = new SparseIntArray();
    // -1 means no field is open for writing and no header has been read yet.
    this.openTag = -1;
    this.nextTag = -1;
    this.parcel = parcel;
    this.startPosition = start;
    this.endPosition = end;
    this.position = start;
    this.prefix = prefix;
  }

  @Override
  public final ParcelStream createSubParcel() {
    int end = this.position;
    // If position has not moved from the start, the child is bounded by this stream's end instead.
    if (end == this.startPosition) {
      end = this.endPosition;
    }
    return new ParcelStream(this.parcel, this.parcel.dataPosition(), end, this.prefix + "  ",
            this.readCache, this.writeCache, this.parcelizerCache);
  }

  @Override
  public final boolean hasTag(int tag) {
    while (this.position < this.endPosition) {
      if (this.nextTag == tag) {
        return true;
      } else if (String.valueOf(this.nextTag).compareTo(String.valueOf(tag)) > 0) {
        return false;
      } else {
        // Reads the header at position, then advances position by that field's size.
        this.parcel.setDataPosition(this.position);
        int size = this.parcel.readInt();
        this.nextTag = this.parcel.readInt();
        this.position += size;
      }
    }
    return this.nextTag == tag;
  }

  @Override
  public final void writeTag(int tag) {
    int open = this.openTag;
    SparseIntArray offsets = this.offsets;
    Parcel parcel = this.parcel;
    if (open >= 0) {
      int start = offsets.get(open);
      int dataPosition = parcel.dataPosition();
      parcel.setDataPosition(start);
      // For example, a field opened at offset 100 with 12 data bytes closes at 120, so 20 is
      // written at 100.
      parcel.writeInt(dataPosition - start);
      parcel.setDataPosition(dataPosition);
    }
    this.openTag = tag;
    offsets.put(tag, parcel.dataPosition());
    parcel.writeInt(0);
    parcel.writeInt(tag);
  }
}
