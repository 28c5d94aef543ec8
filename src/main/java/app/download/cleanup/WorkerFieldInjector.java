/*
 * Assigns each injected dependency straight onto the matching field of a worker. Every setter
 * overwrites one field and needs no call order. Setter, parameter and field names do not always
 * match: setParseEngine writes settings, setClock writes sessionManager, and setEventSink writes
 * integrityHelper.
 */
package app.download.cleanup;

import android.content.Context;

import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;

import app.asset.manifest.ManifestBuilderCallback;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;

/**
 * Injects all the required components into a {@link VirtuosoBaseWorker}
 */
public final class WorkerFieldInjector {

    public static void setContext(VirtuosoBaseWorker instance, Context appContext) {
        instance.appContext = appContext;
    }

    public static void setAssetRepository(VirtuosoBaseWorker instance, SegmentedAssetManager contentManager) {
        instance.contentManager = contentManager;
    }

    public static void setAuthority(VirtuosoBaseWorker instance, String authority) {
        instance.authority = authority;
    }

    public static void setSettings(VirtuosoBaseWorker instance, BackplaneSettingsBuilder sdkRegistry) {
        instance.sdkRegistry = sdkRegistry;
    }

    public static void setClock(VirtuosoBaseWorker instance, PlaybackTimer sessionManager) {
        instance.sessionManager = sessionManager;
    }

    /**
     * Stores the ManifestBuilderCallback in the worker's settings field.
     */
    public static void setParseEngine(VirtuosoBaseWorker instance, ManifestBuilderCallback settings) {
        instance.settings = settings;
    }

    public static void setEventSink(VirtuosoBaseWorker instance, ConfigRegistry integrityHelper) {
        instance.integrityHelper = integrityHelper;
    }

    /**
     * Stores the ClientSettings in contentStore.
     */
    public static void setStorage(VirtuosoBaseWorker instance, ClientSettings contentStore) {
        instance.contentStore = contentStore;
    }
}
