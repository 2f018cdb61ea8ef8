/*
 * Stores a VersionedParcelable in a Bundle by wrapping it in a ParcelImpl inside a nested Bundle
 * under the inner key "a". The reader unwraps that same layout, so only values written with the
 * three-argument method can be read back.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * {@link Bundle} utilities related to {@link VersionedParcelable}.
 */
public class a_2 {

  private a_2() {}

  /**
   * {@link Bundle#getParcelable} for {@link VersionedParcelable}.
   *
   * @param bundle {@link Bundle} instance
   * @param key key the value was put with
   * @return value read, or null if it is missing or cannot be read
   * @see Bundle#getParcelable
   */
  public static <T extends VersionedParcelable> T a(Bundle bundle, String key) {
    try {
      Bundle inner = bundle.getParcelable(key);
      if (inner == null) {
        return null;
      }
      // Sets this class's loader on the nested Bundle before reading from it, so the ParcelImpl
      // inside can be resolved.
      inner.setClassLoader(a_2.class.getClassLoader());
      Parcelable p = inner.getParcelable("a");
      if (!(p instanceof ParcelImpl)) {
        throw new IllegalArgumentException("Invalid parcel");
      }
      @SuppressWarnings("unchecked")
      T result = (T) ((ParcelImpl) p).getVersionedParcel();
      return result;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * {@link Bundle#putParcelable(String, Parcelable)} for {@link VersionedParcelable}.
   *
   * @param bundle {@link Bundle} to write into
   * @param key key to put the value with
   * @param value value to write; nothing is written if null
   * @see Bundle#putParcelable
   */
  public static void a(Bundle bundle, String key, VersionedParcelable value) {
    if (value == null) {
      return;
    }
    Bundle result = new Bundle();
    result.putParcelable("a", new ParcelImpl(value));
    bundle.putParcelable(key, result);
  }
}
