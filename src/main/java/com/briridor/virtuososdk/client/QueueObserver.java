/*
 * No-op implementation of Observers.IQueueObserver. All six callbacks, covering queue changes and
 * per-asset download start, progress, completion and errors, have empty bodies, so subclasses
 * override only the events they need.
 */
package com.briridor.virtuososdk.client;

public class QueueObserver implements Observers.IQueueObserver {
    @Override
    public void engineStartedDownloadingAsset(IIdentifier identifier) {
    }

    @Override
    public void queueChanged() {
    }

    @Override
    public void engineCompletedDownloadingAsset(IIdentifier identifier) {
    }

    @Override
    public void enginePerformedProgressUpdateDuringDownload(IIdentifier identifier) {
    }

    @Override
    public void engineEncounteredErrorDownloadingAsset(IIdentifier identifier) {
    }

    @Override
    public void engineEncounteredErrorParsingAsset(String assetId) {
    }

}
