package com.briridor.virtuososdk.service;

import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.asset.storage.StorageTracker;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import download.engine.DownloadEngine2;
import download.engine.EngineMonitor;

/**
 * What the engine asks the service (its members' names are the engine's): the next download of the
 * queue with the progress-update settings, or that only items that failed too often are left; the
 * storage and cell data it may still use (bytes), the segment errors it permits, and whether a cell
 * quota applies.
 */
public final class ServiceEngineMonitor implements EngineMonitor {

    public final ClientSettings settings;
    public final ConfigRegistry registry;
    public final SegmentedAssetManager assets;
    public final StorageTracker storage;

    public ServiceEngineMonitor(ClientSettings settings, ConfigRegistry registry, SegmentedAssetManager assets, StorageTracker storage) {
        this.settings = settings;
        this.registry = registry;
        this.assets = assets;
        this.storage = storage;
    }

    @Override
    public Bundle getAssetInfo(DownloadEngine2 engine) {
        IIdentifier next = assets.getQueue2().getCurrentIdentifier();
        if (next == null && assets.getQueue2().getRepeatedErrorCount() == 0)
            return null;
        Bundle info = getStatusBundle(engine);
        if (next != null)
            info.putParcelable("download_file_data", (Parcelable) next);
        else
            info.putBoolean("JUST_MAX_ERRED_ITEMS", true);
        return info;
    }

    @Override
    public void refresh() {
        storage.refreshStorageInfo();
    }

    @Override
    public Bundle getStatusBundle(DownloadEngine2 engine) {
        Bundle progress = new Bundle();
        progress.putLong("virtuososdk.progressupdate.onMillisecond", settings.getProgressUpdateTime());
        progress.putInt("virtuososdk.progressupdate.onPercent", settings.getProgressUpdatePercent());
        return progress;
    }

    @Override
    public double getProgress(DownloadEngine2 engine) {
        storage.refreshStorageInfo();
        return storage.getUsableAvailable();
    }

    @Override
    public double getSpeed(DownloadEngine2 engine) {
        return isRunning() ? CommonUtil.getRemainingCellQuota(registry, settings) : Double.MAX_VALUE;
    }

    @Override
    public int getActiveCount() {
        return settings.getMaxSegmentErrors();
    }

    @Override
    public boolean isRunning() {
        return settings.getBandwidthLimit() >= 0;
    }
}
