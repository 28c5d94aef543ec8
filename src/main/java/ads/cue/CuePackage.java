/*
 * Holds the cue ads of one asset in three lists: ads is the active set, pendingAds holds ads
 * flagged as multi-allowed, and retiredAds holds ads whose rows are waiting to be deleted. A
 * package is either rebuilt from stored rows by the cursor constructor or filled in by
 * CueSegmenter.toPackage. refreshAds is the save step: it puts a placeholder into an empty ad
 * list, settles the expiry, deletes retired rows, then writes the package details onto each active
 * ad and saves it. Cue points come from ad timings, with touching or overlapping ads merged.
 */
package ads.cue;

import android.database.Cursor;

import app.download.api.AdManagerOps;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

public class CuePackage implements IServerDAIPackage {

    public long totalOffset;
    public long contentOffset;
    public ArrayList<CueAd> ads = new ArrayList<>();
    public ArrayList<CuePoint> cuePoints = new ArrayList<>();
    public ArrayList<CueAd> retiredAds = new ArrayList<>();
    public ArrayList<CueAd> pendingAds = new ArrayList<>();
    public boolean multiAllowed = false;
    public String sourceId;
    public String assetId;
    public String error;
    public String breakId;
    public long expiry;
    public AdManagerOps manifest;
    public int priority;

    /**
     * Needs a cursor with at least one row, because the package fields are read from the first
     * row. That row may be the INTERNAL placeholder, which is then kept out of the lists.
     */
    public CuePackage(int _priority, Cursor _cursor, AdManagerOps manifest, boolean _multiAllowed)
    {
        priority = _priority;
        this.manifest = manifest;
        multiAllowed = _multiAllowed;
        CueAd sample = null;
        for(boolean hasItem = _cursor.moveToFirst(); hasItem; hasItem = _cursor.moveToNext())
        {
            CueAd ad = new CueAd(_cursor);
            if(sample == null)
            {
                sample = ad;
            }
            if("INTERNAL".equals(ad.getAdId()))
            {
                // Skip the internal placeholder ad
                continue;
            }
            // Rows saved with allowMulti set are loaded as pending rather than active.
            if(ad.isMultiAllowed())
            {
                pendingAds.add(ad);
            }
            else
            {
                ads.add(ad);
            }
        }
        breakId = sample.getBreakId();
        totalOffset = sample.getTotalOffset();
        contentOffset = sample.getContentOffset();
        assetId = sample.getAssetId();
        sourceId = sample.getSourceId();
        error = sample.getError();
        expiry = sample.getRefreshTime();
        sample.isMultiAllowed();
        buildCuePoints();
    }
    public CuePackage()
    {
        // Empty constructor
    }
    /**
     * Pending ads are dropped, and refreshAds deletes their rows. The active ads are saved again
     * unchanged.
     */
    public void retirePendingAds()
    {
        retiredAds.addAll(pendingAds);
        pendingAds.clear();
        refreshAds();
    }

    /**
     * Active ads are retired and pending ones promoted. Clearing multiAllowed means the promoted
     * ads are saved with allowMulti false, so a later reload puts them in ads, not pendingAds.
     */
    public void advanceAds()
    {
        retiredAds.addAll(ads);
        ads.clear();
        ads.addAll(pendingAds);
        pendingAds.clear();
        multiAllowed = false;
        refreshAds();
    }

    public List<CueAd> getAds() {
        return ads;
    }

    public List<IServerDAICuePoint> getCuePoints() {
        // Returns a new list, so adding to it or removing from it leaves cuePoints as it is.
        ArrayList<IServerDAICuePoint> retVal = new ArrayList<IServerDAICuePoint>();
        retVal.addAll(cuePoints);
        return retVal;
    }

    public String getSourceId() {
        return sourceId;
    }

    public long getExpiry() {
        return expiry;
    }

    public List<CueAd> getPendingAds()
    {
        return pendingAds;
    }

    public String getAssetId() {
        return assetId;
    }

    public void refreshAds()
    {
        int requestIndex = 0;
        // An empty package still needs a row to hold its details, so a placeholder INTERNAL ad is
        // saved. The cursor constructor skips that row on reload.
        if(ads.isEmpty())
        {
            CueAd ad = new CueAd("INTERNAL", 0, "INTERNAL", "INTERNAL", "INTERNAL", assetId,sourceId, "INTERNAL", 0.0f, 0.0f);
            ads.add(ad);
        }
        if(expiry == 0)
        {
            CnCLogger.Log.warn("Failed to parse expiry, defaulting to fixed interval");
            // When no expiry is set, the first ad's expiry time is used; if the list was empty,
            // that ad is the placeholder.
            expiry = ads.get(requestIndex).getExpiryTime();
        }
        // Retired rows are deleted before the active ads are written. pendingAds are not saved by
        // this method.
        for(CueAd ad : retiredAds)
        {
            ad.removeFromDatabase();
        }
        retiredAds.clear();
        for(CueAd ad : ads)
        {
            ad.setPriority(priority);
            ad.setRefreshTime(expiry);
            ad.setDocumentDetails(breakId, error, totalOffset, contentOffset, multiAllowed);
            ad.save();
        }
    }

    /**
     * Walks ads in list order. An ad starting at or before the current cue's end extends that cue;
     * otherwise it opens a new one. Ads at 0 for 10000 and at 10000 for 5000 give one cue of
     * length 15000, and a third ad at 20000 starts a second cue. An ad starting before the current
     * cue's start makes extendTo throw IllegalArgumentException.
     */
    public void buildCuePoints()
    {
        cuePoints.clear();
        CuePoint last = null;
        for(CueAd ad : ads)
        {
            long start = ad.getAdStartTime();
            if(last != null && start <= last.getEndTime())
            {
                last.extendTo(start, ad.getAdDuration());
            }
            else
            {
                last = new CuePoint(start, ad.getAdDuration());
                cuePoints.add(last);
            }
        }
    }

    /** Binds the package and its ads to the asset's row, before they are saved. */
    public void bindAsset(int assetRowId)
    {
        assetId = String.valueOf(assetRowId);
        for (CueAd ad : ads) {
            ad.assetId = assetRowId;
        }
        for (CueAd ad : pendingAds) {
            ad.assetId = assetRowId;
        }
    }

    /**
     * Saving is the same step as refreshAds, so only the active ads are written.
     */
    public void save()
    {
        refreshAds();
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    public void setExpiry(long expiry) { this.expiry = expiry; }
    public void setMultiAllowed(boolean allowed)
    {
        this.multiAllowed = allowed;
    }
}
