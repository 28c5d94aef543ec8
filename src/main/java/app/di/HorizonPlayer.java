package app.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import ads.breaks.TrackManager;
import ads.breaks.TrackSelectionState;
import app.drm.license.LicenseInfo;
import app.drm.license.LicenseStore;
import app.drm.license.PersistentLicenseLoader;
import app.drm.license2.LicenseCallback;
import app.horizon.player.listener.PlaybackPositionListener;
import app.horizon.player.listener.PlayerEventListener;
import app.horizon.player.listener.PlayerInfoReporter;
import app.horizon.player.state.EventSinkHolder;
import app.player.debug.LanguageCorrector;
import app.player.debug.ObservableValue;
import app.player.debug.PlayerDebugInfo;
import app.player.debug.TrackStateController;
import app.player.state.PlaybackStateHolder;
import app.player.subtitles.TtmlAwareDecoderFactory;
import app.player.subtitles.fonts.FontResourceSpanProvider;
import channel.bridge.ChannelConfig;
import f.h.f.player.DashMediaSourceBuilder;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import java.util.ArrayList;

import kotlin.jvm.internal.Reflection;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import player.config.PlayerConfiguration;
import player.drm.DrmInfoHolder;
import player.drm.DrmSessionExceptionHandler;
import player.playback.item.PlaybackItem;
import player.playback.item.PlaybackItemHolder;
import player.subtitles.SubtitleRenderersFactory;
import player.track.filter.TrackKey;
import player.track.filter.TrackMarkFilter;

/**
 * One player of a PlayerChannelPlugin: plays the DASH url of each load on its own SimpleExoPlayer
 * and shows it in the attached PlayerView; PlayerEventListener reports its state, duration and errors.
 */
public final class HorizonPlayer implements KoinComponent {
    public final Context context;
    public final MethodChannel methodChannel;
    public final PlaybackPositionListener positionListener;
    public final EventSinkHolder streamProvider;
    public final ScreenType screenType;
    public final DefaultTrackSelector trackSelector;
    public final SimpleExoPlayer player;
    public final DashMediaSourceBuilder mediaSourceBuilder;
    public final PlaybackItemHolder playbackItem;
    public final TrackMarkFilter trackFilter;
    public final TrackSelectionState selectionState;
    public final TrackManager trackManager;
    public PersistentLicenseLoader licenseLoader;
    // Nothing in the app reads the licence duration that a DRM session reports.
    public final Function1<Long, Unit> onLicenseLoaded = licenseDurationSec -> Unit.INSTANCE;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PlayerConfiguration configuration = new PlayerConfiguration();
    public final ObservableValue<Boolean> playerInfoProvided = new ObservableValue<>(false);
    public PlayerView playerView;
    public long restorePosition;
    private int loadGeneration;
    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugged headphones would otherwise switch the sound to the speaker mid-playback.
            pausePlayback();
        }
    };

    public HorizonPlayer(Context context, MethodChannel methodChannel, PlaybackPositionListener positionListener,
                         EventSinkHolder streamProvider, ScreenType screenType) {
        this.context = context;
        this.methodChannel = methodChannel;
        this.positionListener = positionListener;
        this.streamProvider = streamProvider;
        this.screenType = screenType;
        this.trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        this.player = new SimpleExoPlayer.Builder(context, new SubtitleRenderersFactory(context,
                        new TtmlAwareDecoderFactory(() -> new FontResourceSpanProvider(context), () -> configuration)))
                .setTrackSelector(trackSelector)
                .build();
        // The filter's lists are its own, so each configuration's languages can be put in them.
        this.trackFilter = new TrackMarkFilter(new ArrayList<>(configuration.audioDescriptionLanguages),
                new ArrayList<>(configuration.hardOfHearingSubtitleLanguages));
        this.selectionState = new TrackSelectionState(track -> {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(track.getLanguage()));
            return Unit.INSTANCE;
        }, track -> {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(track.getLanguage()));
            return Unit.INSTANCE;
        });
        this.trackManager = new TrackManager(new LanguageCorrector(), trackFilter, streamProvider, selectionState);
        this.mediaSourceBuilder = new DashMediaSourceBuilder(player, methodChannel, streamProvider, trackFilter, trackManager);
        this.playbackItem = (PlaybackItemHolder) getKoin().getScopeRegistry().getRootScope()
                .<PlaybackItem>get(Reflection.getOrCreateKotlinClass(PlaybackItem.class), null, null);
        player.addListener(new PlayerEventListener(player, mediaSourceBuilder, streamProvider,
                new TrackStateController(trackManager, selectionState), playbackItem,
                getKoin().getScopeRegistry().getRootScope().<DrmSessionExceptionHandler>get(
                        Reflection.getOrCreateKotlinClass(DrmSessionExceptionHandler.class), null, null),
                onLicenseLoaded));
        player.addListener(new PlayerInfoReporter(streamProvider, new PlayerDebugInfo(player), playerInfoProvided));
    }

    /**
     * Every later load plays with the configuration; applyNow also hands its accessibility
     * languages to the track lists of the current playback.
     */
    public void setupConfiguration(PlayerConfiguration configuration, boolean applyNow) {
        this.configuration = configuration;
        playerInfoProvided.setValue(configuration.isPlayerInfoShouldBeProvided());
        if (applyNow) {
            applyTrackLanguages();
        }
    }

    private void applyTrackLanguages() {
        trackFilter.audioDescriptionLanguages.clear();
        trackFilter.audioDescriptionLanguages.addAll(configuration.audioDescriptionLanguages);
        trackFilter.hardOfHearingLanguages.clear();
        trackFilter.hardOfHearingLanguages.addAll(configuration.hardOfHearingSubtitleLanguages);
    }

    /**
     * Plays the url with the licence that licenseData holds (the Base64 of a stored key set id)
     * or, for live content with licence persistence, with the licence stored for its content,
     * fetched or renewed first on the licence thread when none is left.
     */
    public void load(String url, Long positionMs, String licenseData, boolean autoplay) {
        int generation = ++loadGeneration;
        playbackItem.setPlaybackItem(url, configuration);
        applyTrackLanguages();
        if (!licenseData.isEmpty() || !configuration.isLicensePersistencyEnabled) {
            loadSource(url, positionMs, licenseData.isEmpty() ? null : Base64.decode(licenseData, Base64.DEFAULT), autoplay);
            return;
        }
        if (licenseLoader == null) {
            // A licence that cannot be fetched leaves the key set null: the playback then asks
            // for its licence itself and reports the failure.
            licenseLoader = new PersistentLicenseLoader(context, new LicenseCallback(methodChannel, message -> Unit.INSTANCE),
                    getKoin().getScopeRegistry().getRootScope().<DrmInfoHolder>get(
                            Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), null, null),
                    new LicenseStore(context), ChannelConfig.INSTANCE.getChannelPrefix());
        }
        PlayerConfiguration loadConfiguration = configuration;
        new Handler(licenseLoader.licenseThread.getLooper()).post(() -> {
            byte[] keySetId = ((LicenseInfo) licenseLoader.loadLicense(Uri.parse(url),
                    loadConfiguration.isWidevineFallbackEnabled, loadConfiguration.renewLicenseBeforeExpirationSec)).getKeySetId();
            mainHandler.post(() -> {
                if (generation == loadGeneration) {
                    loadSource(url, positionMs, keySetId, autoplay);
                }
            });
        });
    }

    /**
     * Starts the url from positionMs (from the start when null); only a player that autoplays is
     * handed to the picture-in-picture state.
     */
    public void loadSource(String url, Long positionMs, byte[] keySetId, boolean autoplay) {
        MediaSource mediaSource = mediaSourceBuilder.buildMediaSource(url, configuration, keySetId, onLicenseLoaded);
        player.setMediaSource(mediaSource, positionMs == null);
        if (positionMs != null) {
            player.seekTo(positionMs);
        }
        player.prepare();
        player.setPlayWhenReady(autoplay);
        if (autoplay) {
            getKoin().getScopeRegistry().getRootScope()
                    .<PlaybackStateHolder>get(Reflection.getOrCreateKotlinClass(PlaybackStateHolder.class), null, null)
                    .setPlayer(player);
        }
    }

    public SimpleExoPlayer getPlayerInstance() {
        return player;
    }

    public void pausePlayback() {
        player.setPlayWhenReady(false);
    }

    public void finishPlayback() {
        player.setPlayWhenReady(true);
    }

    public void bandwidthMeter() {
        player.setPlayWhenReady(false);
        player.stop();
    }

    /**
     * Frees the source while another screen type plays; restorePlaybackOnMainThread prepares it
     * again at the position it had.
     */
    public void releasePlayerForRestore() {
        restorePosition = player.getCurrentPosition();
        player.setPlayWhenReady(false);
        player.stop();
    }

    public void restorePlaybackOnMainThread() {
        mainHandler.post(() -> {
            player.seekTo(restorePosition);
            player.prepare();
        });
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setVolume(double volume) {
        player.setVolume((float) volume);
    }

    public double getVolume() {
        return player.getVolume();
    }

    /**
     * The device's media volume as a share of its maximum.
     */
    public Object getCurrentVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The language of the selected audio track, or empty before tracks are selected.
     */
    public String getCurrentTrackName() {
        String language = trackSelector.getParameters().preferredAudioLanguage;
        return language != null ? language : "";
    }

    public Context getContext() {
        return context;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void clearDrmCallback() {
        new app.drm.license.LicenseStore(context).clear();
    }

    /**
     * The track becomes the active one in the lists sent to Dart and is played from the next
     * prepare.
     */
    public void selectAudioTrack(TrackKey track) {
        selectionState.setSelectedAudioTrack(track);
        selectionState.onSelectAudioTrack.invoke(track);
        trackManager.publishTracks();
    }

    public void selectTextTrack(TrackKey track) {
        selectionState.setSelectedTextTrack(track);
        selectionState.onSelectTextTrack.invoke(track);
        trackManager.publishTracks();
    }

    public View drmSessionState() {
        return playerView;
    }

    public void attachPlayerView(PlayerView playerView) {
        this.playerView = playerView;
        playerView.setPlayer(player);
    }

    public void registerHeadsetReceiver() {
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void unregisterHeadsetReceiver() {
        context.unregisterReceiver(headsetReceiver);
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
