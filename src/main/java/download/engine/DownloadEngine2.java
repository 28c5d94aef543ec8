/*
 * Declares the control surface of a download engine: lifecycle calls (start, stop, pause, resume,
 * restart), queue and item management, settings and priority updates, and the meters for
 * downloads, speed and stalls. It extends EngineBase and NetworkMonitor.ConnectivityListener, so
 * every engine also receives connectivity changes. startDownloadWithCallback returns whether the
 * engine accepted the request, and its listener receives the per-item updates. FastPlayManager
 * relies on that result to decide whether to restart the engine.
 */
package download.engine;

import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

import app.filewatch.NetworkMonitor;
import sdk.engine.impl.monitor.power.EngineBase;

@SuppressWarnings({"unused", "SpellCheckingInspection", "WeakerAccess"})
public interface DownloadEngine2 extends EngineBase, NetworkMonitor.ConnectivityListener {
    int state();
    String getUserAgent();
    void onBatteryLow();
    void setCleanupListener(CleanupListener cleanupListener);
    void queueResume();
    void updateSettings();
    void setTestSettings(Bundle bundle);
    Metric getDownloadMeter();
    Metric getSpeedMeter();
    Metric getStallMeter();
    void setPriority2(int priority);
    void onSettingsChanged(int kind);
    void setWifiOnly(boolean state);
    boolean startDownloadWithCallback(Bundle bundle, DownloadUpdateListener callback);
    void startDownload(Bundle requestedDownloadBundle, int requestedDownloadKind, int batton);
    void restartDownload();
    void requestPause();
    void stop();
    void pause();
    void resume();
    void requestRestart();
    void clearQueue();
    IVirtuosoDownloadEngineStatus getEngineStatus();
    void updateAssetProgress(IAsset asset, Bundle creditDeduction);
    void removeItem(int assetId);
}
