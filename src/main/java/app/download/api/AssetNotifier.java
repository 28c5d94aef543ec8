package app.download.api;

/**
 * Announces a change of one asset row to the observers of the asset store.
 */
public interface AssetNotifier {

    void notifyAssetChanged(int assetId);
}
