/*
 * Parcelable creator that rebuilds a ParcelImpl from a parcel and makes typed ParcelImpl arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel p) {
    return new ParcelImpl(p);
  }

  @Override
  public final Object[] newArray(int i) {
    return new ParcelImpl[i];
  }
}
