package com.briridor.virtuososdk.client;

/**
 * The callbacks the SDK delivers to the client. Virtuoso.addObserver takes any of them and files
 * it under each kind it implements.
 */
public final class Observers {

    private Observers() {
    }

    public interface IObserver {
    }

    public interface IEngineObserver extends IObserver {
        void engineStatusChanged(int status);

        void assetExpired(IIdentifier identifier);

        void assetDeleted(String uuid, String assetId);

        void engineDidNotStart(String reason);

        void settingsError(int flags);

        void settingChanged(int flags);

        void assetLicenseRetrieved(IIdentifier identifier, boolean success);

        void backplaneSettingChanged(int flags);

        void proxyPortUpdated();
    }

    public interface IQueueObserver extends IObserver {
        void engineStartedDownloadingAsset(IIdentifier identifier);

        void engineCompletedDownloadingAsset(IIdentifier identifier);

        void enginePerformedProgressUpdateDuringDownload(IIdentifier identifier);

        void engineEncounteredErrorDownloadingAsset(IIdentifier identifier);

        void engineEncounteredErrorParsingAsset(String assetId);

        void queueChanged();
    }

    public interface IBackplaneObserver extends IObserver {
        void requestComplete(int requestType, int result, String error);
    }

    public interface IConnectivityObserver extends IObserver {
        void onAvailable(INetworkCapabilities capabilities);

        void onLost(INetworkCapabilities capabilities);

        void onCapabilitiesChanged(INetworkCapabilities capabilities);
    }
}
