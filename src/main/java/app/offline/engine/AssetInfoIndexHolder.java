/*
 * Immutable value holding twelve int indexes: seven are named as columns and five are named for
 * timing fields. It has field-by-field equality, hashing and a readable string. Every field is set
 * once in the constructor and is exposed both as a public final field and through a getter, so
 * either access path gives the same value.
 */
package app.offline.engine;

public final class AssetInfoIndexHolder {
    public final int assetIdColumn;
    public final int metadataColumn;
    public final int downloadStatusColumn;
    public final int currentSizeColumn;
    public final int creationTimeColumn;
    public final int progressColumn;
    public final int errorCountColumn;
    /**
     * From here on the names lack the Column suffix, but their type and handling match the fields
     * above.
     */
    public final int completionTime;
    public final int expireAfterDownload;
    public final int expireAfterPlay;
    public final int endWindow;
    public final int firstPlayTime;

    /**
     * Parameter order matters here. All twelve are ints, so swapping two arguments compiles
     * without complaint and only shows up as wrong values. equals, hashCode and toString follow
     * this same order.
     */
    public AssetInfoIndexHolder(
        int assetIdColumn,
        int metadataColumn,
        int downloadStatusColumn,
        int currentSizeColumn,
        int creationTimeColumn,
        int progressColumn,
        int errorCountColumn,
        int completionTime,
        int expireAfterDownload,
        int expireAfterPlay,
        int endWindow,
        int firstPlayTime
    ) {
        this.assetIdColumn = assetIdColumn;
        this.metadataColumn = metadataColumn;
        this.downloadStatusColumn = downloadStatusColumn;
        this.currentSizeColumn = currentSizeColumn;
        this.creationTimeColumn = creationTimeColumn;
        this.progressColumn = progressColumn;
        this.errorCountColumn = errorCountColumn;
        this.completionTime = completionTime;
        this.expireAfterDownload = expireAfterDownload;
        this.expireAfterPlay = expireAfterPlay;
        this.endWindow = endWindow;
        this.firstPlayTime = firstPlayTime;
    }

    /**
     * The getters appear alphabetically rather than in constructor order. Each one returns its
     * field unchanged.
     */
    public final int getAssetIdColumn() {
        return assetIdColumn;
    }

    public final int getCompletionTime() {
        return completionTime;
    }

    public final int getCreationTimeColumn() {
        return creationTimeColumn;
    }

    public final int getCurrentSizeColumn() {
        return currentSizeColumn;
    }

    public final int getDownloadStatusColumn() {
        return downloadStatusColumn;
    }

    public final int getEndWindow() {
        return endWindow;
    }

    public final int getErrorCountColumn() {
        return errorCountColumn;
    }

    public final int getExpireAfterDownload() {
        return expireAfterDownload;
    }

    public final int getExpireAfterPlay() {
        return expireAfterPlay;
    }

    public final int getFirstPlayTime() {
        return firstPlayTime;
    }

    public final int getMetadataColumn() {
        return metadataColumn;
    }

    public final int getProgressColumn() {
        return progressColumn;
    }

    @Override
    public boolean equals(Object o) {
        // An identical reference returns true straight away. Otherwise the other object must be an
        // AssetInfoIndexHolder with all twelve ints equal. Null or any other type fails the
        // instanceof test and reaches the false branch.
        if (this != o) {
            if (o instanceof AssetInfoIndexHolder) {
                AssetInfoIndexHolder other = (AssetInfoIndexHolder) o;
                if (assetIdColumn == other.assetIdColumn && metadataColumn == other.metadataColumn
                        && downloadStatusColumn == other.downloadStatusColumn
                        && currentSizeColumn == other.currentSizeColumn
                        && creationTimeColumn == other.creationTimeColumn && progressColumn == other.progressColumn
                        && errorCountColumn == other.errorCountColumn && completionTime == other.completionTime
                        && expireAfterDownload == other.expireAfterDownload
                        && expireAfterPlay == other.expireAfterPlay && endWindow == other.endWindow
                        && firstPlayTime == other.firstPlayTime) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in constructor order, multiplying by 31 at each step, and int overflow
        // simply wraps around. For example, with assetIdColumn 1, metadataColumn 2 and the rest 0,
        // the first step gives 1*31+2=33, and the ten remaining steps each multiply by 31. Equal
        // holders hash alike because the same fields feed both equals and this method.
        return ((((((((((assetIdColumn * 31 + metadataColumn) * 31 + downloadStatusColumn) * 31 + currentSizeColumn)
                * 31 + creationTimeColumn) * 31 + progressColumn) * 31 + errorCountColumn) * 31 + completionTime)
                * 31 + expireAfterDownload) * 31 + expireAfterPlay) * 31 + endWindow) * 31 + firstPlayTime;
    }

    @Override
    public String toString() {
        // Prints every field in constructor order, for example
        // AssetInfoIndexHolder(assetIdColumn=0, metadataColumn=1, ...).
        return "AssetInfoIndexHolder(assetIdColumn=" + assetIdColumn + ", metadataColumn=" + metadataColumn
                + ", downloadStatusColumn=" + downloadStatusColumn + ", currentSizeColumn=" + currentSizeColumn
                + ", creationTimeColumn=" + creationTimeColumn + ", progressColumn=" + progressColumn
                + ", errorCountColumn=" + errorCountColumn + ", completionTime=" + completionTime
                + ", expireAfterDownload=" + expireAfterDownload + ", expireAfterPlay=" + expireAfterPlay
                + ", endWindow=" + endWindow + ", firstPlayTime=" + firstPlayTime + ")";
    }
}
