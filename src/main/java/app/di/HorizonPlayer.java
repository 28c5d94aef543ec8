package app.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import ads.breaks.TrackManager;
import ads.breaks.TrackSelectionState;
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
import f.h.f.player.DashMediaSourceBuilder;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import player.config.PlayerConfiguration;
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
    // Nothing in the app reads the licence duration that a DRM session reports.
    public final Function1<Long, Unit> onLicenseLoaded = licenseDurationSec -> Unit.INSTANCE;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PlayerConfiguration configuration = new PlayerConfiguration();
    public final ObservableValue<Boolean> playerInfoProvided = new ObservableValue<>(false);
    public PlayerView playerView;
    public long restorePosition;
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
        TrackMarkFilter trackFilter = new TrackMarkFilter(configuration.audioDescriptionLanguages,
                configuration.hardOfHearingSubtitleLanguages);
        TrackSelectionState selectionState = new TrackSelectionState(track -> {
            selectAudioTrack(track);
            return Unit.INSTANCE;
        }, track -> {
            selectTextTrack(track);
            return Unit.INSTANCE;
        });
        TrackManager trackManager = new TrackManager(new LanguageCorrector(), trackFilter, streamProvider, selectionState);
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

    public void setupConfiguration(PlayerConfiguration configuration, boolean applyNow) {
        this.configuration = configuration;
        playerInfoProvided.setValue(configuration.isPlayerInfoShouldBeProvided());
    }

    /**
     * Starts the url from positionMs (from the start when null); only a player that autoplays is
     * handed to the picture-in-picture state.
     */
    public void load(String url, Long positionMs, String licenseData, boolean autoplay) {
        playbackItem.setPlaybackItem(url, configuration);
        MediaSource mediaSource = mediaSourceBuilder.buildMediaSource(url, configuration, null, onLicenseLoaded);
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

    public void selectAudioTrack(TrackKey track) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(track.getLanguage()));
    }

    public void selectTextTrack(TrackKey track) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(track.getLanguage()));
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
