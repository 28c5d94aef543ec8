package com.google.android.exoplayer2.source.dash;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.14.1's DashMediaSource: loads the manifest with the given parser on a
 * loader thread (again every minimum update period while it is dynamic), offers the first period's
 * adaptation sets as track groups, opens a DRM session for protected content and hands each
 * selected group to a chunk source from the chunk source factory.
 */
public final class DashMediaSource implements MediaSource {
    private static final long DEFAULT_MANIFEST_REFRESH_MS = 5000;

    private final MediaItem mediaItem;
    private final DashChunkSource.Factory chunkSourceFactory;
    private final DataSource.Factory manifestDataSourceFactory;
    private final ParsingLoadable.Parser<? extends DashManifest> manifestParser;
    private final DrmSessionManagerProvider drmSessionManagerProvider;
    private final List<DashChunkSource> chunkSources = new ArrayList<>();
    private MediaSourceCaller caller;
    private TransferListener transferListener;
    private Handler handler;
    private DashManifest manifest;
    private IOException fatalError;
    private DrmSessionManager drmSessionManager;
    private DrmSession drmSession;

    private DashMediaSource(Factory factory, MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        this.chunkSourceFactory = factory.chunkSourceFactory;
        this.manifestDataSourceFactory = factory.manifestDataSourceFactory;
        this.manifestParser = factory.manifestParser;
        this.drmSessionManagerProvider = factory.drmSessionManagerProvider;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener) {
        this.caller = caller;
        this.transferListener = mediaTransferListener;
        this.handler = new Handler(Looper.myLooper());
        loadManifest();
    }

    private void loadManifest() {
        Handler callbackHandler = handler;
        new Thread(() -> {
            try {
                DataSource dataSource = manifestDataSourceFactory.createDataSource();
                if (transferListener != null) {
                    dataSource.addTransferListener(transferListener);
                }
                DashManifest loaded = ParsingLoadable.load(dataSource, manifestParser, mediaItem.playbackProperties.uri);
                callbackHandler.post(() -> onManifestLoaded(loaded));
            } catch (IOException e) {
                callbackHandler.post(() -> onError(e));
            }
        }, "DashManifestLoader").start();
    }

    private void onManifestLoaded(DashManifest newManifest) {
        if (caller == null) {
            return;
        }
        boolean first = manifest == null;
        manifest = newManifest;
        for (DashChunkSource chunkSource : chunkSources) {
            chunkSource.updateManifest(newManifest, 0);
        }
        if (first) {
            openDrmSession();
        }
        long durationUs = newManifest.getPeriodCount() == 0 ? C.TIME_UNSET : C.msToUs(newManifest.durationMs);
        caller.onSourceInfoRefreshed(this, new Timeline(new Timeline.Window(newManifest, newManifest.dynamic, durationUs)));
        if (newManifest.dynamic) {
            long refreshMs = newManifest.minUpdatePeriodMs > 0 ? newManifest.minUpdatePeriodMs : DEFAULT_MANIFEST_REFRESH_MS;
            handler.postDelayed(this::loadManifest, refreshMs);
        }
    }

    private void openDrmSession() {
        Format protectedFormat = null;
        for (int i = 0; i < manifest.getPeriodCount() && protectedFormat == null; i++) {
            for (AdaptationSet adaptationSet : manifest.getPeriod(i).adaptationSets) {
                if (!adaptationSet.representations.isEmpty() && adaptationSet.representations.get(0).format.drmInitData != null) {
                    protectedFormat = adaptationSet.representations.get(0).format;
                    break;
                }
            }
        }
        if (protectedFormat == null || drmSessionManagerProvider == null) {
            return;
        }
        drmSessionManager = drmSessionManagerProvider.get(mediaItem);
        drmSessionManager.prepare();
        DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
        eventDispatcher.addEventListener(handler, new DrmSessionEventListener() {
            @Override
            public void onDrmSessionManagerError(Exception error) {
                onError(new DrmSession.DrmSessionException(error));
            }
        });
        drmSession = drmSessionManager.acquireSession(Looper.myLooper(), eventDispatcher, protectedFormat);
    }

    private void onError(IOException error) {
        fatalError = error;
        if (caller != null) {
            caller.onSourceError(this, error);
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        if (manifest == null || manifest.getPeriodCount() == 0) {
            return TrackGroupArray.EMPTY;
        }
        Period period = manifest.getPeriod(0);
        List<TrackGroup> groups = new ArrayList<>();
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            Format[] formats = new Format[adaptationSet.representations.size()];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = adaptationSet.representations.get(i).format;
            }
            if (formats.length > 0) {
                groups.add(new TrackGroup(formats));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override
    public void selectTracks(ExoTrackSelection[] selections) {
        chunkSources.clear();
        List<AdaptationSet> adaptationSets = manifest.getPeriod(0).adaptationSets;
        for (ExoTrackSelection selection : selections) {
            if (selection == null) {
                continue;
            }
            for (int i = 0; i < adaptationSets.size(); i++) {
                AdaptationSet adaptationSet = adaptationSets.get(i);
                if (!adaptationSet.representations.isEmpty()
                        && adaptationSet.representations.get(0).format == selection.getTrackGroup().getFormat(0)) {
                    chunkSources.add(chunkSourceFactory.createDashChunkSource(() -> {
                        if (fatalError != null) {
                            throw fatalError;
                        }
                    }, manifest, 0, new int[] {i}, selection, adaptationSet.type, 0, false,
                            Collections.emptyList(), null, transferListener));
                }
            }
        }
    }

    @Override
    public void releaseSource(MediaSourceCaller caller) {
        this.caller = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (drmSession != null) {
            drmSession.release(null);
            drmSession = null;
        }
        if (drmSessionManager != null) {
            drmSessionManager.release();
            drmSessionManager = null;
        }
        chunkSources.clear();
    }

    public static final class Factory {
        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;
        private ParsingLoadable.Parser<? extends DashManifest> manifestParser = new DashManifestParser();
        private DrmSessionManagerProvider drmSessionManagerProvider;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setManifestParser(ParsingLoadable.Parser<? extends DashManifest> manifestParser) {
            this.manifestParser = manifestParser;
            return this;
        }

        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            this.drmSessionManagerProvider = drmSessionManagerProvider;
            return this;
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(this, mediaItem);
        }
    }
}
