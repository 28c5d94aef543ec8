package app.asset.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;

/**
 * Where an asset is stored under the SDK's media root: a segmented asset in its own folder
 * (its manifest URL, &lt;root&gt;/&lt;uuid&gt;/), a single file as &lt;root&gt;/&lt;uuid&gt; with the
 * extension of its remote URL, which is how the proxy recognises a request for it.
 */
public final class AssetFileHelper {

    public static String buildFilePath(IAsset asset, ClientSettings settings, ConfigRegistry registry, Context context) {
        String root = registry.getConfigPath(context, settings);
        if (TextUtils.isEmpty(root))
            return null;
        String path = root + "/" + asset.getUniqueKey();
        if (asset instanceof ISegmentedAsset)
            return path + "/";
        String name = asset.getLocalPath() == null ? null : Uri.parse(asset.getLocalPath()).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 ? path + name.substring(dot) : path;
    }
}
