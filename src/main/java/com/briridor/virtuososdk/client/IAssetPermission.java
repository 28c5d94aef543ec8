package com.briridor.virtuososdk.client;

import java.io.Serializable;

/**
 * The backplane's answer to a download permission request, kept with the asset.
 */
public interface IAssetPermission extends Serializable {

    boolean isPermitted();

    boolean isDenied();

    int getPermissionCode();

    int getResponseCode();

    /** The asset download status that a denial leaves on the asset. */
    int getResponseStatus();

    String getResponseString();

    /** Names of the permission codes. */
    final class PermissionCode {

        private PermissionCode() {
        }

        public static String describe(int code) {
            switch (code) {
                case -1:
                    return "PERMISSION_NOT_REQUESTED";
                case 0:
                    return "DOWNLOAD_PERMITTED";
                case 13:
                    return "DENIED_MAX_ACCOUNT_DOWNLOADS";
                case 14:
                    return "DENIED_MAX_ASSET_DOWNLOADS";
                case 15:
                    return "DENIED_EXTERNAL_POLICY_ERROR";
                case 16:
                    return "DENIED_EXTERNAL_POLICY";
                case 17:
                    return "DENIED_MAX_ASSET_COPIES";
                default:
                    return "DENIED_UNKNOWN";
            }
        }
    }
}
