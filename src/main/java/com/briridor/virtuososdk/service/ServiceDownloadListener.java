package com.briridor.virtuososdk.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.download.api.AssetQueue;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import download.engine.DownloadEngine2;
import download.engine.DownloadListener;

/**
 * What the service does with the engine's updates: a status change goes to the clients as the
 * engine status; an asset the engine hands on is written to the asset store through its queue
 * (completion through the complete path), its observers are told, and the clients hear the start,
 * progress, completion or stop as the download notifications. Cell data used is added to the cell
 * quota's count.
 */
public final class ServiceDownloadListener implements DownloadListener {

    public final Context context;
    public final SegmentedAssetManager assets;
    public final ConfigRegistry registry;

    public ServiceDownloadListener(Context context, SegmentedAssetManager assets, ConfigRegistry registry) {
        this.context = context;
        this.assets = assets;
        this.registry = registry;
    }

    @Override
    public void downloadUpdate(DownloadEngine2 engine, int updateType, Parcelable fileStatus) {
        Bundle data = (Bundle) fileStatus;
        if (updateType == 0) {
            engine.updateSettings();
            return;
        }
        String action = updateType == 2 ? ".NOTIFICATION_DOWNLOAD_START" : updateType == 3 ? ".NOTIFICATION_DOWNLOAD_COMPLETE"
                : updateType == 16 ? ".NOTIFICATION_DOWNLOAD_STOPPED" : ".NOTIFICATION_DOWNLOAD_UPDATE";
        store(data.containsKey("download_update_data") ? data.getParcelable("download_update_data") : data.getParcelable("virtuoso_file"),
                updateType == 3, action, data);
    }

    @Override
    public synchronized void quotaUpdate(DownloadEngine2 engine, Bundle fileStatus) {
        registry.putSetting("cell_quota_used", String.valueOf(CommonUtil.getCellQuotaUsed(registry) + fileStatus.getInt("bearer_data_usage")));
    }

    @Override
    public void hlsProgressUpdate(DownloadEngine2 engine, Bundle hlsStatus, boolean isComplete) {
        store(hlsStatus.getParcelable("virtuoso_file"), false, ".NOTIFICATION_DOWNLOAD_UPDATE", hlsStatus);
    }

    @Override
    public void saveFileState(DownloadEngine2 engine, Bundle saveFileState, boolean isComplete) {
        store(saveFileState.getParcelable("virtuoso_file"), false, null, saveFileState);
    }

    public void store(Parcelable item, boolean complete, String action, Bundle data) {
        if (!(item instanceof IEngVAsset))
            return;
        IEngVAsset asset = (IEngVAsset) item;
        AssetQueue queue = assets.getQueue2();
        if (complete)
            queue.markDownloadComplete(asset);
        else
            queue.updateFromDownloader(asset, false);
        assets.getNotifier().notifyAssetChanged(asset.getType());
        if (action == null)
            return;
        Bundle extras = new Bundle();
        extras.putParcelable("notification_file", item);
        if (data.containsKey("failure_reason"))
            extras.putInt("notification_download_stop_reason", data.getInt("failure_reason"));
        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(CommonUtil.getClientPackage(context) + action, extras,
                VirtuosoContentBox.ClientMessageReceiver.class);
    }
}
