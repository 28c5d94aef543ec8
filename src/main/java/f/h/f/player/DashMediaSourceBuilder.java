/*
 * Builds an ExoPlayer DASH media source for a stream URL and remembers the last one built.
 * buildMediaSource asks DrmSessionFactory for a Widevine session manager, routes requests through
 * a method-channel-backed HTTP data source, and installs a manifest parser from createManifest.
 * createManifest first picks an ad-break parser in createManifestParser from the configuration's
 * ad break type. The mediaSource field is the shared state: each build overwrites it, and the
 * CurrentMediaSource lambda handed to MediaSourceUpdater reads it at call time rather than at
 * build time.
 */
package f.h.f.player;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

import player.config.PlayerConfiguration;
import ads.breaks.DashManifestParser;
import ads.breaks.PeriodOffsetManifest;
import ads.breaks.TrackManager;
import ads.breaks.StaticManifest;
import ads.breaks.model.AdBreakParser;
import ads.breaks.model.DashAdBreakParser;
import ads.breaks.model.InsertedAdBreaksParser;
import ads.breaks.model.VodAdBreaksParser;
import app.manifest.adbreaks.dpg.DpgAdBreaksParser;
import app.manifest.adbreaks.FfwdAdBreaksParser;
import app.manifest.adbreaks.Gt12AdBreaksParser;
import f.h.f.p.parser.MethodChannelParser;
import player.track.filter.TrackMarkRegistry;
import app.player.debug.MediaSourceUpdater;
import app.horizon.player.state.EventSinkHolder;
import player.streaming.adaptive.ManifestHttpDataSourceFactory;
import player.streaming.adaptive.AdaptiveTrackSelection;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.LicenseDurationDrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DashMediaSourceBuilder {
   /**
    * Created once per builder, but each build asks it for a fresh session manager.
    */
   public final DrmSessionFactory drmFactory;
   /**
    * Null until the first buildMediaSource call; replaced on each later call.
    */
   public MediaSource mediaSource;
   public final ExoPlayer player;
   public final TrackMarkRegistry playerAccessibilityModelEditor;
   public final MethodChannel methodChannel;
   public final EventSinkHolder streamProvider;
   public final TrackManager manifestTracksProvider;
   
   public DashMediaSourceBuilder(ExoPlayer player, MethodChannel methodChannel, EventSinkHolder streamProvider, TrackMarkRegistry playerAccessibilityModelEditor, TrackManager manifestTracksProvider) {
      Intrinsics.checkNotNullParameter(player, "player");
      Intrinsics.checkNotNullParameter(methodChannel, "methodChannel");
      Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
      Intrinsics.checkNotNullParameter(playerAccessibilityModelEditor, "playerAccessibilityModelEditor");
      Intrinsics.checkNotNullParameter(manifestTracksProvider, "manifestTracksProvider");
      this.player = player;
      this.methodChannel = methodChannel;
      this.streamProvider = streamProvider;
      this.playerAccessibilityModelEditor = playerAccessibilityModelEditor;
      this.manifestTracksProvider = manifestTracksProvider;
      // Reads methodChannel and streamProvider from the fields, so it is built only after both are
      // assigned.
      this.drmFactory = new DrmSessionFactory(this.methodChannel, this.streamProvider);
   }
   
   /**
    * Static accessor through which the local CurrentMediaSource class reads the field.
    */
   public static final MediaSource mediaSourceOf(DashMediaSourceBuilder builder) {
      return builder.mediaSource;
   }
   
   public final MediaSource buildMediaSource(String url, PlayerConfiguration configuration, byte[] payload, Function1<? super Long, Unit> onLicenseLoaded) {
      
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(configuration, "configuration");
      Intrinsics.checkNotNullParameter(onLicenseLoaded, "onLicenseLoaded");
      // One data source factory serves both the chunk source and the manifest loads below, and it
      // is bound to the method channel.
      ManifestHttpDataSourceFactory httpDataSourceFactory = new ManifestHttpDataSourceFactory(this.methodChannel);
      DefaultDrmSessionManager drmSessionManager = this.drmFactory.createDrmSessionManager();
      // With a payload, the manager is switched to mode 0 with the payload passed as its key set
      // id; without one it keeps its default mode.
      if (payload != null) {
         drmSessionManager.setMode(0, payload);
      }
      
      // Supplies the most recently built media source.
      final class CurrentMediaSource extends Lambda<MediaSource> implements kotlin.jvm.functions.Function0<MediaSource> {
         CurrentMediaSource() {
            super(0);
         }
         
         @Override
         public final MediaSource invoke() {
            return DashMediaSourceBuilder.mediaSourceOf(DashMediaSourceBuilder.this);
         }
      }
      // MediaSourceUpdater gets the lambda rather than a source, because the source does not exist
      // until createMediaSource below returns.
      DashMediaSource.Factory factory = new DashMediaSource.Factory(
            new AdaptiveTrackSelection.Factory(httpDataSourceFactory,
                  new MediaSourceUpdater(this.player, new CurrentMediaSource())),
            httpDataSourceFactory);
      com.google.android.exoplayer2.source.dash.manifest.DashManifestParser manifestParser = this.createManifest(configuration);
      factory.setManifestParser(manifestParser);
      // Every media item gets the same session manager, wrapped in
      // LicenseDurationDrmSessionManager together with the onLicenseLoaded callback.
      factory.setDrmSessionManagerProvider(new DrmSessionProvider(new LicenseDurationDrmSessionManager(drmSessionManager, onLicenseLoaded)));
      MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
      mediaItemBuilder.setUri(url);
      // Equal minimum and maximum live speeds of 1.0 pin playback speed, so ExoPlayer cannot speed
      // up or slow down to reach its live offset.
      mediaItemBuilder.setLiveMinPlaybackSpeed(1.0F);
      mediaItemBuilder.setLiveMaxPlaybackSpeed(1.0F);
      DashMediaSource source = factory.createMediaSource(mediaItemBuilder.build());
      Intrinsics.checkNotNullExpressionValue(source, "DashMediaSource.Factory(\u2026   .build()\n            )");
      // Stored before returning so CurrentMediaSource and getMediaSource see this source; a later
      // build replaces it.
      this.mediaSource = source;
      return source;
   }
   
   /**
    * Only bit 4 of mask, the payload slot, is checked: when set, payload becomes null, so mask 4
    * or 6 builds without one; otherwise every argument passes unchanged.
    */
   public static MediaSource buildMediaSourceWithDefaults(DashMediaSourceBuilder builder, String url,
         PlayerConfiguration configuration, byte[] payload, Function1 onLicenseLoaded, int mask, Object handler) {
      if ((4 & mask) != 0) {
         payload = null;
      }
      
      return builder.buildMediaSource(url, configuration, payload, onLicenseLoaded);
   }
   
   public final MediaSource getMediaSource() {
      return this.mediaSource;
   }
   
   /**
    * Maps the ad break type to an ad-break parser: "none" yields null and any unlisted value
    * yields DashAdBreakParser. The dpg, gt12, ffwd and vod cases each create a fresh XmlPullParser
    * and a fresh MethodChannelParser over the same channel. dpg and gt12 also receive the channel
    * directly, gt12 takes getShouldParsePreRoll too, while ffwd and vod get only the
    * inserted-breaks parser.
    */
   public final AdBreakParser createManifestParser(PlayerConfiguration configuration) {
      try {
         AdBreakParser adBreakParser;
         switch (configuration.getAdBreakType()) {
            case "none":
               adBreakParser = null;
               break;
            case "dpg": {
               XmlPullParser eventParser = XmlPullParserFactory.newInstance().newPullParser();
               Intrinsics.checkNotNullExpressionValue(eventParser, "XmlPullParserFactory.newInstance().newPullParser()");
               adBreakParser = new DpgAdBreaksParser(this.methodChannel,
                     new InsertedAdBreaksParser(eventParser, new MethodChannelParser(this.methodChannel)));
               break;
            }
            case "gt12": {
               XmlPullParser eventParser = XmlPullParserFactory.newInstance().newPullParser();
               Intrinsics.checkNotNullExpressionValue(eventParser, "XmlPullParserFactory.newInstance().newPullParser()");
               InsertedAdBreaksParser insertedParser = new InsertedAdBreaksParser(eventParser, new MethodChannelParser(this.methodChannel));
               adBreakParser = new Gt12AdBreaksParser(this.methodChannel,
                     insertedParser, configuration.getShouldParsePreRoll());
               break;
            }
            case "ffwd": {
               XmlPullParser eventParser = XmlPullParserFactory.newInstance().newPullParser();
               Intrinsics.checkNotNullExpressionValue(eventParser, "XmlPullParserFactory.newInstance().newPullParser()");
               InsertedAdBreaksParser insertedParser = new InsertedAdBreaksParser(eventParser,
                     new MethodChannelParser(this.methodChannel));
               adBreakParser = new FfwdAdBreaksParser(insertedParser);
               break;
            }
            case "vod": {
               XmlPullParser eventParser = XmlPullParserFactory.newInstance().newPullParser();
               Intrinsics.checkNotNullExpressionValue(eventParser, "XmlPullParserFactory.newInstance().newPullParser()");
               adBreakParser = new VodAdBreaksParser(
                     new InsertedAdBreaksParser(eventParser, new MethodChannelParser(this.methodChannel)));
               break;
            }
            default:
               adBreakParser = new DashAdBreakParser();
         }
         
         return adBreakParser;
      } catch (Throwable throwable) {
         // XmlPullParserFactory can throw the checked XmlPullParserException; sneakyThrow rethrows
         // it unchanged so this method needs no throws clause.
         throw sneakyThrow(throwable);
      }
   }
   
   // Chooses the manifest parser from the configuration's manifest handling flags.
   public final com.google.android.exoplayer2.source.dash.manifest.DashManifestParser createManifest(PlayerConfiguration configuration) {
      // Built first and passed to whichever manifest parser is chosen; it is null when the type is
      // "none".
      AdBreakParser eventParser = this.createManifestParser(configuration);
      com.google.android.exoplayer2.source.dash.manifest.DashManifestParser manifestParser;
      // Local recording transformation wins when both flags are set; with neither, the ads.breaks
      // DashManifestParser is used, not ExoPlayer's class of the same simple name.
      if (configuration.isLocalRecordingManifestTransformationNeeded()) {
         manifestParser = new StaticManifest(this.streamProvider, configuration.getUnsupportedCodecList(),
               this.playerAccessibilityModelEditor, eventParser, this.manifestTracksProvider);
      } else if (configuration.isDynamicParserShouldBeUsed()) {
         manifestParser = new PeriodOffsetManifest(this.streamProvider, configuration.getUnsupportedCodecList(),
               this.playerAccessibilityModelEditor, eventParser, this.manifestTracksProvider);
      } else {
         manifestParser = new DashManifestParser(this.streamProvider, configuration.getUnsupportedCodecList(),
               this.playerAccessibilityModelEditor, eventParser, this.manifestTracksProvider);
      }
      
      return manifestParser;
   }
   
   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so it throws no ClassCastException; the method
      // never returns, and its RuntimeException type only lets callers write throw.
      throw (T) thrown;
   }
   
   /**
    * Hands out the one session manager it holds for every MediaItem, whatever the item.
    */
   public final class DrmSessionProvider implements DrmSessionManagerProvider {
      
      public final DrmSessionManager drmSessionManager;
      
      public DrmSessionProvider(DrmSessionManager drmSessionManager) {
         Intrinsics.checkNotNullParameter(drmSessionManager, "drmSessionManager");
         this.drmSessionManager = drmSessionManager;
      }
      
      @Override
      public DrmSessionManager get(MediaItem mediaItem) {
         Intrinsics.checkNotNullParameter(mediaItem, "mediaItem");
         return this.drmSessionManager;
      }
   }
}
