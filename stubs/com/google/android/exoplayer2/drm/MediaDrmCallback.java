package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** Stand-in for ExoPlayer 2.14.1's MediaDrmCallback: carries key and provisioning requests to their servers. */
public interface MediaDrmCallback {
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;
}
