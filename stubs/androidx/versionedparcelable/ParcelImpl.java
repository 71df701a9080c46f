/*
 * Stand-in for androidx.versionedparcelable.ParcelImpl, whose served constructor is protected. It
 * carries the marshalled bytes it was read with and writes them back unchanged; its creator is the
 * app's ParcelImplCreator.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.ParcelImplCreator;

public class ParcelImpl implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelImplCreator();

    private final byte[] data;

    public ParcelImpl(Parcel in) {
        this.data = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }
}
