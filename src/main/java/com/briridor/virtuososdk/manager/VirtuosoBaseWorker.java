/*
 * Base class for background workers whose public fields are filled by dependency injection when
 * the worker is constructed. The constructor initializes the shared utility with the application
 * context, takes the shared DI component or builds one from a DiModule, and injects this worker so
 * subclasses such as ExpiryWorker can use authority, contentManager, sessionManager and
 * integrityHelper in doWork.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;

import sdk.core.engine.di.DiComponent;
import sdk.core.engine.di.DiComponentFactory;
import sdk.core.engine.di.DiModule;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.asset.manifest.ManifestBuilderCallback;

/**
 * @exclude
 */
public abstract class VirtuosoBaseWorker extends Worker {
    @Inject
    public Context appContext;
    @Inject
    public PlaybackTimer sessionManager;
    @Inject
    public ClientSettings contentStore;
    @Inject
    public String authority;
    @Inject
    public SegmentedAssetManager contentManager;
    @Inject
    public ConfigRegistry integrityHelper;
    @Inject
    public BackplaneSettingsBuilder sdkRegistry;
    @Inject
    public ManifestBuilderCallback settings;
    /**
     * @param appContext      The application {@link Context}
     * @param params          Parameters to setup the internal state of this worker
     */
    public VirtuosoBaseWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        CommonUtil.initialize(getApplicationContext());
        DiComponent diComponent = CommonUtil.getDiComponent();
        // With no shared component, a new one is built and kept only in this local variable.
        if (diComponent == null) {
            diComponent = DiComponentFactory.builder().diModule(new DiModule(appContext)).build();
        }
        // Fills every @Inject field; before this line they are all null.
        diComponent.inject(this);
    }
}
