/*
 * Abstract base adding only a protected constructor to AssetStore.EmptyAssetProvider.
 */
package app.proxy.backplane;

public abstract class BackplaneBase extends AssetStore.EmptyAssetProvider {

    protected BackplaneBase() {
        super();
    }
}
