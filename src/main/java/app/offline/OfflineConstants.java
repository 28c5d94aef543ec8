/*
 * Holds the string identifiers that the offline module derives from the application id. Each one
 * is computed on first use by a Kotlin lazy and then cached. The app id comes from AppIdLazy, and
 * the provider authority and delete action are built from it, so reading either one computes the
 * app id first. DownloadIntents builds its four notification action names from the provider
 * authority in its static initializer, so they are fixed when that nested class is first loaded.
 */
package app.offline;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OfflineConstants {
    public static final OfflineConstants INSTANCE = new OfflineConstants();
    /**
     * AppIdLazy never returns null, so getAppId and every string built from it are non-null.
     */
    public static final Lazy appIdLazy = LazyKt.lazy(AppIdLazy.INSTANCE);
    public static final Lazy providerAuthorityLazy = LazyKt.lazy(ProviderAuthorityLazy.INSTANCE);
    public static final Lazy deleteActionLazy = LazyKt.lazy(DeleteActionLazy.INSTANCE);

    public final String getDeleteAssetAction()  {
        return (String) OfflineConstants.deleteActionLazy.getValue();
    }

    public final String getAppId()  {
        return (String) OfflineConstants.appIdLazy.getValue();
    }

    public final String getProviderAuthority()  {
        return (String) OfflineConstants.providerAuthorityLazy.getValue();
    }

    public static final class DownloadIntents {
        public static final DownloadIntents INSTANCE = new DownloadIntents();
        public static final String startAction;
        public static final String updateAction;
        public static final String completeAction;
        public static final String errorEvent;

        static  {
            // Reading OfflineConstants here runs its static initializer first if needed. The first
            // getProviderAuthority call computes the authority, and the other three calls reuse
            // the cached value.
            OfflineConstants constants = OfflineConstants.INSTANCE;
            startAction = constants.getProviderAuthority() + ".NOTIFICATION_DOWNLOAD_START";
            updateAction = constants.getProviderAuthority() + ".NOTIFICATION_DOWNLOAD_UPDATE";
            completeAction = constants.getProviderAuthority() + ".NOTIFICATION_DOWNLOAD_COMPLETE";
            errorEvent = constants.getProviderAuthority() + ".EVENT_DOWNLOAD_ERROR";
        }

        public final String getStartAction()  {
            return DownloadIntents.startAction;
        }

        public final String getUpdateAction()  {
            return DownloadIntents.updateAction;
        }

        public final String getCompleteAction()  {
            return DownloadIntents.completeAction;
        }

        public final String getErrorEvent()  {
            return DownloadIntents.errorEvent;
        }
    }
}
