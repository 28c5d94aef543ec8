/*
 * License manager for offline playback whose provisioning and key request overrides return null
 * and make no network call, while the license acquisition URL override returns a fixed literal.
 */
package com.ralrevex.horizon.horizon_offline.drm;

import android.media.MediaDrm;

import com.briridor.virtuososdk.client.drm.LicenseManager;

import java.util.UUID;

public final class OfflineLicenseManager extends LicenseManager {
        @Override
        public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) {
                String message = "OfflineLicenseManager. executeProvisionRequest: " + request;

                return null;
        }

        @Override
        public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) {
                String message = "OfflineLicenseManager. executeKeyRequest: " + request;

                return null;
        }

        @Override
        public String getLicenseAcquisitionUrl() {
                return "";
        }

}
