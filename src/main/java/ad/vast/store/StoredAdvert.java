package ad.vast.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;

import java.util.ArrayList;
import java.util.List;

import app.ads.impression.DaiSegment;
import app.backplane.store.AdSlotColumns;
import app.backplane.store.AdTrackingColumns;
import app.backplane.store.AdVideoColumns;

/**
 * A VAST ad as stored: its VastAd row, its impression trackers (ad tracking rows without a
 * creative) and its linear creatives (ad slot rows), each with its tracking events and media file.
 * Table ids are -1 until the row is inserted.
 */
public class StoredAdvert extends DaiSegment {

    public List<StoredTracker> trackers = new ArrayList<>();
    public List<StoredCreative> creatives = new ArrayList<>();

    /**
     * Reads the advert row, then the trackers and creatives stored under its ad id.
     */
    public StoredAdvert(Cursor c) {
        super(c);
        Cursor rows = resolver.query(AdTrackingColumns.AdTracking.getContentUri(authority), AdTrackingColumns.columns,
                "adid=? AND creativeid IS NULL", new String[]{adId}, null);
        try {
            while (rows != null && rows.moveToNext())
                trackers.add(new StoredTracker(rows));
        } finally {
            if (rows != null)
                rows.close();
        }
        rows = resolver.query(AdSlotColumns.AdSlot.getContentUri(authority), AdSlotColumns.columns,
                "adid=?", new String[]{adId}, null);
        try {
            while (rows != null && rows.moveToNext())
                creatives.add(new StoredCreative(rows, resolver, authority));
        } finally {
            if (rows != null)
                rows.close();
        }
    }

    public StoredAdvert(String adId, int assetId, int sequence, String title, String adSystem, String description, String url) {
        super();
        this.adId = adId;
        this.assetId = assetId;
        this.sequence = sequence;
        this.title = title;
        this.adSystem = adSystem;
        this.description = description;
        this.url = url;
    }

    /**
     * A new advert is modified now and refreshed once it expires.
     */
    public void initialize() {
        touchModifyTime();
        setRefreshTime(getExpiryTime());
    }

    /**
     * A reloaded advert is active again, and modified now.
     */
    public void resetForUpdate() {
        inactive = false;
        touchModifyTime();
    }

    public List<StoredTracker> getTrackers() {
        return trackers;
    }

    public void setTrackers(List<StoredTracker> trackers) {
        this.trackers = trackers;
    }

    public List<StoredCreative> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<StoredCreative> creatives) {
        this.creatives = creatives;
    }

    /** An impression tracker of the ad. */
    public static class StoredTracker {
        public static final int TYPE_IMPRESSION = 1;

        public int tableId = -1;
        public int type = TYPE_IMPRESSION;
        public String url;
        public String id;
        public String adId;

        public StoredTracker(String url, String id, String adId) {
            this.url = url;
            this.id = id;
            this.adId = adId;
        }

        public StoredTracker(Cursor c) {
            this(c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("adid")));
            tableId = c.getInt(c.getColumnIndex("_id"));
            type = c.getInt(c.getColumnIndex("type"));
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getTableId() {
            return tableId;
        }

        public void setTableId(int tableId) {
            this.tableId = tableId;
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("type", type);
            cv.put("name", id);
            cv.put("url", url);
            cv.put("adid", adId);
            return cv;
        }
    }

    /** A tracking event of a creative: a tracker row named by its event. */
    public static class StoredTrackingEvent extends StoredTracker {
        public String offset;
        public String creativeId;

        public StoredTrackingEvent(String adId, String url, String event, int type, String offset, String creativeId) {
            super(url, event, adId);
            this.type = type;
            this.offset = offset;
            this.creativeId = creativeId;
        }

        public StoredTrackingEvent(Cursor c) {
            super(c);
            offset = c.getString(c.getColumnIndex("videoOffset"));
            creativeId = c.getString(c.getColumnIndex("creativeid"));
        }

        public String getEvent() {
            return id;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues cv = super.toContentValues();
            cv.put("videoOffset", offset);
            cv.put("creativeid", creativeId);
            return cv;
        }
    }

    /** A linear creative of the ad, with the media file chosen for it. */
    public static class StoredCreative {
        public int tableId = -1;
        public String adId;
        public String creativeId;
        public int sequence;
        public String duration;
        public String skipOffset;
        public String clickThrough;
        public VirtuosoAdMediaFile mediaFile;
        public int mediaFileId;
        public String mediaId;
        public String delivery;
        public String mimeType;
        public int bitrate;
        public int height;
        public String codec;
        public List<StoredTrackingEvent> trackingEvents = new ArrayList<>();

        public StoredCreative(String adId, String creativeId, int sequence, String duration, String skipOffset, String clickThrough) {
            this.adId = adId;
            this.creativeId = creativeId;
            this.sequence = sequence;
            this.duration = duration;
            this.skipOffset = skipOffset;
            this.clickThrough = clickThrough;
        }

        /**
         * Reads the slot row, its media file row and its tracking events.
         */
        public StoredCreative(Cursor c, ContentResolver resolver, String authority) {
            this(c.getString(c.getColumnIndex("adid")), c.getString(c.getColumnIndex("creativeid")), c.getInt(c.getColumnIndex("seq")),
                    c.getString(c.getColumnIndex("duration")), c.getString(c.getColumnIndex("skip")), null);
            tableId = c.getInt(c.getColumnIndex("_id"));
            mediaFileId = c.getInt(c.getColumnIndex("mfid"));
            mediaId = c.getString(c.getColumnIndex("mediaid"));
            delivery = c.getString(c.getColumnIndex("delivery"));
            mimeType = c.getString(c.getColumnIndex("type"));
            height = c.getInt(c.getColumnIndex("height"));
            Cursor rows = resolver.query(ContentUris.withAppendedId(AdVideoColumns.AdVideo.getContentUri(authority), mediaFileId),
                    AdVideoColumns.columns, null, null, null);
            try {
                if (rows != null && rows.moveToFirst())
                    mediaFile = new VirtuosoAdMediaFile(rows);
            } finally {
                if (rows != null)
                    rows.close();
            }
            rows = resolver.query(AdTrackingColumns.AdTracking.getContentUri(authority), AdTrackingColumns.columns,
                    "adid=? AND creativeid=?", new String[]{adId, creativeId}, null);
            try {
                while (rows != null && rows.moveToNext())
                    trackingEvents.add(new StoredTrackingEvent(rows));
            } finally {
                if (rows != null)
                    rows.close();
            }
        }

        public String getCreativeId() {
            return creativeId;
        }

        public int getTableId() {
            return tableId;
        }

        public VirtuosoAdMediaFile getMediaFile() {
            return mediaFile;
        }

        public void setMediaFileId(int mediaFileId) {
            this.mediaFileId = mediaFileId;
        }

        public void setMediaDetails(VirtuosoAdMediaFile mediaFile, String mediaId, String delivery, String mimeType, int bitrate, int height, String codec) {
            this.mediaFile = mediaFile;
            this.mediaId = mediaId;
            this.delivery = delivery;
            this.mimeType = mimeType;
            this.bitrate = bitrate;
            this.height = height;
            this.codec = codec;
        }

        public List<StoredTrackingEvent> getTrackingEvents() {
            return trackingEvents;
        }

        public void setTrackingEvents(List<StoredTrackingEvent> trackingEvents) {
            this.trackingEvents = trackingEvents;
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("adid", adId);
            cv.put("creativeid", creativeId);
            cv.put("seq", sequence);
            cv.put("skip", skipOffset);
            cv.put("mediaid", mediaId);
            cv.put("duration", duration);
            cv.put("mfid", mediaFileId);
            cv.put("delivery", delivery);
            cv.put("type", mimeType);
            cv.put("height", height);
            return cv;
        }
    }
}
