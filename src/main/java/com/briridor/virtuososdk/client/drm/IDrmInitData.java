package com.briridor.virtuososdk.client.drm;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Assertions;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Class that can provide {@link SchemeInitData} for one or more protection schemes.
 */
public interface IDrmInitData {

  /**
   * Returns the initialization data for the specified protection scheme, or null.
   *
   * @param uuid The scheme uuid;
   * @return The corresponding initialization data, or null if the scheme is not found.
   */
  SchemeInitData getSchemeInitData(UUID uuid);

  /**
   * Scheme initialization data.
   */
  final class SchemeInitData {

    /**
     * The mimeType.
     */
    public final String mimeType;
    /**
     * The initialization data.
     */
    public final byte[] data;

    /**
     * mimeType must not be null because equals and hashCode call methods on it. data is not
     * checked, and a null array is still a valid value for Arrays.equals and Arrays.hashCode.
     */
    public SchemeInitData(String mimeType, byte[] data) {
      Assertions.checkNotNull(mimeType);
      this.mimeType = mimeType;
      this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
      // A null argument fails instanceof, so it returns false before the cast.
      if (!(obj instanceof SchemeInitData)) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      SchemeInitData other = (SchemeInitData) obj;
      // The byte arrays are compared by content, not by reference, matching Arrays.hashCode in
      // hashCode.
      return mimeType.equals(other.mimeType) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
      int result = Arrays.hashCode(data);
      result = 31 * result + mimeType.hashCode();
      return result;
    }

  }

  /**
   * A {@link IDrmInitData} implementation that obtains initialization data from a map.
   */
  public final class Mapped implements IDrmInitData {

    public final Map<UUID, SchemeInitData> schemeInitDatas;

    public Mapped() {
      this.schemeInitDatas = new HashMap<>();
    }

    @Override
    public SchemeInitData getSchemeInitData(UUID uuid) {
      return schemeInitDatas.get(uuid);
    }

    public void putSchemeInitData(UUID uuid, SchemeInitData schemeInitData) {
      schemeInitDatas.put(uuid, schemeInitData);
    }

    @Override
    public boolean equals(Object obj) {
      // The exact class is required, so no subclass or other IDrmInitData implementation is ever
      // equal to a Mapped.
      if (obj == null || IDrmInitData.Mapped.class != obj.getClass()) {
        return false;
      }
      IDrmInitData.Mapped other = (IDrmInitData.Mapped) obj;
      // Compares the sizes first, then checks each key of this map against the value the other map
      // holds for it, using Util.areEqual.
      return this.schemeInitDatas.size() == other.schemeInitDatas.size()
          && this.schemeInitDatas.keySet().stream().allMatch(uuid ->
                  Util.areEqual(this.schemeInitDatas.get(uuid), other.schemeInitDatas.get(uuid)));
    }

    @Override
    public int hashCode() {
      return schemeInitDatas.hashCode();
    }

  }

}
