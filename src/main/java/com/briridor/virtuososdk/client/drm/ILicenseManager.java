package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.IAsset;

import java.io.IOException;
import java.util.UUID;

/**
 * Fetches and keeps the offline DRM keys of assets. LicenseManager is the default; a client names
 * its own subclass in the manifest.
 */
public interface ILicenseManager {

    int getVersion();

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;

    byte[] fetchKeyByCacheId(Context context, String cacheId);

    boolean saveKey(Context context, String cacheId, byte[] key);

    void removeAllKeys(Context context);

    ILicenseManager setAsset(IAsset asset);
}
