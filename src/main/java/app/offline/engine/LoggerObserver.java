/*
 * Implements the Virtuoso backplane, engine, queue and connectivity observer interfaces in one
 * class. Most callbacks only build a descriptive message from their arguments, and two have empty
 * bodies. Request types, result codes and engine status codes are turned into names through
 * StatusNames. Other ints and identifiers are concatenated as they are. No callback changes state
 * or calls back into the engine, so one instance can serve as an observer of all four kinds.
 */
package app.offline.engine;

import app.offline.ProcessUtils;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.INetworkCapabilities;
import com.briridor.virtuososdk.client.Observers;

public final class LoggerObserver implements Observers.IBackplaneObserver, Observers.IEngineObserver, Observers.IQueueObserver, Observers.IConnectivityObserver {
    @Override
    public void requestComplete(int requestType, int resultCode, String result) {
        // Uses the same code tables that RegisterObserver tests against. For example, requestType
        // 2 with resultCode 0 reads as REGISTER SUCCESS, and any unlisted code reads as UNKNOWN.
        String message = "LoggerObserver. BackplaneObserver requestComplete: " + StatusNames.requestTypeName(requestType) + " " + StatusNames.resultName(resultCode) + " error: [" + result + "] isMain: " + ProcessUtils.getThreadInfo();
    }

    @Override
    public void engineStartedDownloadingAsset(IIdentifier identifier) {
        String message = "LoggerObserver. engineStartedDownloadingAsset() called with: asset = " + identifier;
    }

    @Override
    public void engineCompletedDownloadingAsset(IIdentifier identifier) {
        String message = "LoggerObserver. engineCompletedDownloadingAsset() called with: asset = " + identifier;
    }

    @Override
    public void enginePerformedProgressUpdateDuringDownload(IIdentifier identifier) {
        String message = "LoggerObserver. enginePerformedProgressUpdateDuringDownload() called with: asset = " + identifier;
    }

    @Override
    public void engineEncounteredErrorDownloadingAsset(IIdentifier identifier) {
        // Only the identifier's own string form is recorded here. No error code is passed to this
        // callback.
        String message = "LoggerObserver. engineEncounteredErrorDownloadingAsset() called with: asset = " + identifier;
    }

    @Override
    public void engineEncounteredErrorParsingAsset(String id) {
        String message = "LoggerObserver. engineEncounteredErrorParsingAsset() called with: assetId = " + id;
    }

    @Override
    public void assetExpired(IIdentifier identifier) {
        String message = "LoggerObserver. assetExpired() called with: item = " + identifier;
    }

    @Override
    public void assetDeleted(String uuid, String assetId) {
        String message = "LoggerObserver. assetDeleted() called with: uuid = " + uuid + ", assetId = " + assetId;
    }

    @Override
    public void engineDidNotStart(String reason) {
        String message = "LoggerObserver. engineDidNotStart() called with: reason = " + reason;
    }

    @Override
    public void settingsError(int restrictions) {
        // The restrictions value is shown as a raw int and is not decoded into names.
        String message = "LoggerObserver. settingsError() called with: flags = " + restrictions;
    }

    @Override
    public void engineStatusChanged(int status) {
        // Status 1 reads as IDLE and 6 as AUTH_FAILURE. Values outside 0 to 6 read as UNKNOWN.
        String message = "LoggerObserver. EngineObserver.engineStatusChanged() called with: status = " + StatusNames.engineStatusName(status);
    }

    @Override
    public void settingChanged(int restrictions) {
        String message = "LoggerObserver. EngineObserver.settingChanged() called with: status = " + restrictions;
    }

    @Override
    public void assetLicenseRetrieved(IIdentifier identifier, boolean success) {
        // The success flag is appended as true or false after the identifier.
        String message = "LoggerObserver. assetLicenseRetrieved() called with: item = " + identifier + ", success = " + success;
    }

    @Override
    public void backplaneSettingChanged(int flags) {
        String message = "LoggerObserver. backplaneSettingChanged() called with: flags = " + flags;
    }

    @Override
    public void proxyPortUpdated() {
        // Not implemented in LoggerObserver
    }

    @Override
    public void queueChanged() {
        // Not implemented in LoggerObserver
    }

    @Override
    public void onAvailable(INetworkCapabilities networkCapabilities) {
        // The connectivity callbacks rely on the toString of INetworkCapabilities for their
        // message text.
        String message = "LoggerObserver. onAvailable() called with: networkCapabilities = " + networkCapabilities;
    }

    @Override
    public void onLost(INetworkCapabilities networkCapabilities) {
        String message = "LoggerObserver. onLost() called with: networkCapabilities = " + networkCapabilities;
    }

    @Override
    public void onCapabilitiesChanged(INetworkCapabilities networkCapabilities) {
        String message = "LoggerObserver. onCapabilitiesChanged() called with: networkCapabilities = " + networkCapabilities;
    }
}
