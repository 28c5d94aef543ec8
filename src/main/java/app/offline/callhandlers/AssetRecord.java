package app.offline.callhandlers;

/**
 * Base record for an asset read from a wrapped object.
 **/
public class AssetRecord extends PropertyMap {
    public final String assetId;

    /**
     * The asset id is read once, here, and then held in a final field.
     */
    public AssetRecord(Object object) {
        super(object);

        this.assetId = getString("assetId");
    }

    public final String getAssetId() {
        return assetId;
    }
}
