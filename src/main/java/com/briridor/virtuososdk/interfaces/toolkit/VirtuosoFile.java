package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IEngVFile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.download.cleanup.PermissionChecker;

/**
 * An asset downloaded as one file (identifier type 1), stored in a row of the asset table. Besides
 * the asset's state it knows where the file is kept on disk.
 */
public class VirtuosoFile extends VirtuosoAsset implements IEngVFile {

    public String filePath;
    public String fileName;
    public String metadata;

    public VirtuosoFile(String url, String assetId) {
        super(1, 0);
        setUrl(url);
        setAssetId(assetId);
    }

    public VirtuosoFile(String url, String assetId, double expectedSize, String mimeType, String clientAuthority) {
        this(url, assetId);
        setExpectedSize(expectedSize);
        setDescription(mimeType);
        setIdentifier(clientAuthority);
    }

    public VirtuosoFile(Cursor cursor) {
        super(1, 0);
        loadFromCursor(cursor);
    }

    public VirtuosoFile(Parcel in) {
        super(1, 0);
        readFromParcel(in);
    }

    public void loadFromCursor(Cursor c) {
        setUuid(c.getString(c.getColumnIndex("uuid")));
        setAssetId(c.getString(c.getColumnIndex("assetId")));
        setUrl(c.getString(c.getColumnIndex("assetUrl")));
        setDescription(c.getString(c.getColumnIndex("description")));
        setCurrentSize(c.getLong(c.getColumnIndex("currentSize")));
        setExpectedSize(c.getDouble(c.getColumnIndex("expectedSize")));
        setContentLength(c.getDouble(c.getColumnIndex("contentLength")));
        setRetryCount(c.getInt(c.getColumnIndex("errorType")));
        setFilePath(c.getString(c.getColumnIndex("filePath")));
        setSize(c.getLong(c.getColumnIndex("errorCount")));
        setPaused(c.getShort(c.getColumnIndex("pending")) == 1);
        setIdentifierType(c.getInt(c.getColumnIndex("_id")));
        setExpiryTime(c.getLong(c.getColumnIndex("completeTime")));
        setIdentifier(c.getString(c.getColumnIndex("clientAuthority")));
        setQuality(c.getInt(c.getColumnIndex("contentState")));
        setType(c.getInt(c.getColumnIndex("httpStatusCode")));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", getUniqueKey());
        values.put("assetId", getAssetId());
        values.put("assetUrl", getLocalPath());
        values.put("description", getDescription());
        values.put("currentSize", getCurrentSize());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("errorType", getDownloadState());
        values.put("filePath", getFilePath());
        values.put("errorCount", getEndTime());
        values.put("pending", isAvailable());
        values.put("contentType", getTableId());
        values.put("completeTime", getExpiryTime());
        values.put("clientAuthority", getIdentifier());
        values.put("contentState", getSize());
        values.put("httpStatusCode", getPriority());
        return values;
    }

    /** The downloaded file, only while the asset's permission check allows playback (result 1). */
    @Override
    public URL getUrl() throws MalformedURLException {
        if (filePath == null || new PermissionChecker().checkAssetPermission(uuid) != 1) {
            return null;
        }
        return new File(filePath).toURI().toURL();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /** The headers sent with the file's download, as stored JSON. */
    public void setDownloadHeaders(String headers) {
        this.headers = headers;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        filePath = readNullableString(in);
        fileName = readNullableString(in);
        metadata = readNullableString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeNullableString(dest, filePath);
        writeNullableString(dest, fileName);
        writeNullableString(dest, metadata);
    }
}
