package com.briridor.virtuososdk.client;

public class QueueObserver implements Observers.IQueueObserver {
    @Override
    public void onAssetAdded(IIdentifier identifier) {
    }

    @Override
    public void onQueueUpdated() {
    }

    @Override
    public void onAssetRemoved(IIdentifier identifier) {
    }

    @Override
    public void onGroupChanged(String group) {
    }

}
