/*
 * Extends the SDK segment with setters for location, timing, bitrate, flags and retry count. It
 * can save and update itself through a Context and convert to an AssetRecord or a ContentValues
 * row. Getters expose key, asset id, MIME type, size, bandwidth and encryption key.
 */
package app.download.api;

import android.content.ContentValues;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;

public interface SegmentRecord extends ISegment {

    /**
     * AssetRecord equality ignores assetId, index and durationSeconds. Records produced from
     * segments that differ only in those values therefore compare equal.
     */
    AssetRecord toRecord();

    ContentValues toContentValues(boolean includeKey);

    boolean isStored();

    void saveTo(Context context, SegmentRecord record);

    boolean isLive();

    String getLocalPath();

    String getUrl();

    void setDownloaded(boolean downloaded);

    int getState();

    void setLocalPath(String localPath);

    void setUrl(String url);

    void setStartTime(double startTime);

    void setEndTime(double endTime);

    void setBitrate(int bitrate);

    void setSegmentName(String segmentName);

    void setDuration(double duration);

    void setPlayable(boolean isPlayable);

    void reset();

    void flush();

    boolean update(Context context, boolean skipLargeColumns);

    boolean isReady();

    String getKey();

    int getIndex2();

    String getMimeType();

    long getFileSize();

    String getAssetId();

    int getBandwidth();

    void setChecksum(String checksum);

    boolean isEncrypted2();

    String getEncryptionKey();

    void setLive(boolean isLive);

    void setComplete(boolean complete);

    int getRetryCount();

    void setRetryCount(int count);

    boolean isValid();

    boolean isComplete();

    boolean isAd();

    void setAd(boolean ad);

    String getFilePath();

    String getName2();

    String getRawData();
}
