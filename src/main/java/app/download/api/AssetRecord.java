/*
 * Holds one asset entry as public fields and defines value equality over part of them, so records
 * can serve as hash keys. Every field except assetId is fixed at construction.
 */
package app.download.api;

import java.util.Objects;

public class AssetRecord {
    public final String key;
    /**
     * This is the only mutable field, and equals and hashCode ignore it. Reassigning it therefore
     * never moves a record within a hash set or map.
     */
    public String assetId;
    public final int extension;
    public final int index;
    public final double durationSeconds;
    public final String name;
    public final String path;
    public final boolean hidden;
    public final int sequence;
    public final int status;

    /**
     * The first two parameters are assetId then key, the reverse of the field order. Swapping the
     * two strings still compiles but stores each in the other's field.
     */
    public AssetRecord(String assetId,
                       String key,
                       int extension,
                       int index,
                       double durationSeconds,
                       String name,
                       String path,
                       boolean hidden,
                       int sequence,
                       int status) {
        this.key = key;
        this.assetId = assetId;
        this.extension = extension;
        this.index = index;
        this.durationSeconds = durationSeconds;
        this.name = name;
        this.path = path;
        this.hidden = hidden;
        this.sequence = sequence;
        this.status = status;
    }

    /**
     * Compares extension, sequence, status and hidden, then key, which must be non-null, and name.
     * path is compared only when this side's value is non-null. assetId, index and
     * durationSeconds are ignored.
     */
    @Override
    public int hashCode() {
        // The hash leaves out path, so records that equals treats as equal despite differing or
        // null paths still share a bucket.
        return Objects.hash(extension, sequence, status, hidden, key, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        // The check is an exact class match rather than instanceof, so a subclass instance never
        // equals a plain AssetRecord.
        if (AssetRecord.class != obj.getClass())
            return false;

        AssetRecord other = (AssetRecord) obj;
        boolean result = this.extension == other.extension
                && this.sequence == other.sequence
                && this.status == other.status
                && this.hidden == other.hidden;
        if (result) {
            result = this.key.equals(other.key);
        }
        if (result) {
            result = Objects.equals(this.name, other.name);
        }
        if (result && this.path != null) {
            result = this.path.equals(other.path);
        }
        return result;
    }
}
