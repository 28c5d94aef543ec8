/*
 * Pairs one downloaded asset with the JSON metadata stored in its description. The constructor
 * uses Gson to parse the description into a MetadataAssetWrapper, then parses that wrapper's hgo
 * metadata string into metadataJson, which getTitle reads. Every later wrapper change goes through
 * setMetadataWrapper, which parses metadataJson again so the two stay in step. markNotAvailable
 * and updateHgoMetadata build modified copies and pass them there, and toJsonString serialises the
 * wrapper back with Gson.
 */
package app.offline;

import app.engine.state.MetadataAssetWrapper;

import com.google.gson.Gson;
import com.briridor.virtuososdk.client.IAsset;

import org.json.JSONObject;

public final class AssetMetadata {
    /**
     * Null when the hgo metadata string is missing or isn't valid JSON; getTitle then returns an
     * empty string.
     */
    public JSONObject metadataJson;
    public final IAsset asset;
    public MetadataAssetWrapper metadataWrapper;

    /**
     * metadataWrapper is never left null. If the asset's getDescription() yields null or text that won't parse,
     * the fallback wrapper below is used and metadataJson stays null.
     */
    public AssetMetadata(IAsset briridorAsset) {
        this.asset = briridorAsset;
        MetadataAssetWrapper value = null;
        try {
            MetadataAssetWrapper parsed = new Gson().fromJson(briridorAsset.getDescription(), MetadataAssetWrapper.class);
            if (parsed != null) {
                this.parseMetadataJson(parsed);
                value = parsed;
            }
        } catch (Throwable e) {
            // unreadable metadata falls back to an empty wrapper below
        }
        if (value == null) {
            value = new MetadataAssetWrapper(null, false, 3, null);
        }
        this.metadataWrapper = value;
    }

    public final int getDownloadProgress()  {
        // Whole-number percentage built from the SDK's completed fraction; see
        // DownloadProgressKt.toPercent.
        return DownloadProgressKt.getDownloadingProgress(this.asset);
    }

    public final MetadataAssetWrapper getMetadataWrapper()  {
        return this.metadataWrapper;
    }

    public final String getTitle()  {
        String title;
        JSONObject json = this.metadataJson;
        if(json != null) {
            title = json.optString("title");
            // optString already gives an empty string for a missing key; this check only covers a
            // null result.
            if(title == null) {
                title = "";
            }
        }
        else {
            title = "";
        }

        return title;
    }

    public final String toJsonString()  {
        return new Gson().toJson(this.metadataWrapper);
    }

    public final boolean isNotAvailable()  {
        return this.metadataWrapper.getNotAvailable();
    }

    public final void markNotAvailable()  {
        // copy$default with mask 1 keeps the current hgo metadata and sets the not-available flag
        // to true; setMetadataWrapper then parses metadataJson again from that unchanged string.
        this.setMetadataWrapper(MetadataAssetWrapper.copy$default(this.metadataWrapper, null, true, 1, null));
    }

    public final void setMetadataWrapper(MetadataAssetWrapper wrapper)  {
        this.metadataWrapper = wrapper;
        this.parseMetadataJson(wrapper);
    }

    public final void parseMetadataJson(MetadataAssetWrapper metadataWrapper)  {
        JSONObject json;
        try {
            // Any parse failure sets metadataJson to null rather than keeping the previous object,
            // so it never describes an older wrapper.
            json = new JSONObject(metadataWrapper.getHgoMetadata());
        } catch (Throwable e) {
            json = null;
        }

        this.metadataJson = json;
    }

    public final void updateHgoMetadata(String newHgoMetadata) {
        // Mask 2 keeps the not-available flag and replaces only the hgo metadata. metadataJson is
        // rebuilt from the new string, and text that isn't valid JSON leaves it null.
        this.setMetadataWrapper(MetadataAssetWrapper.copy$default(this.metadataWrapper, newHgoMetadata, false, 2, null));
    }
}
