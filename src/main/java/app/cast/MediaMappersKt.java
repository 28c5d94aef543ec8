/*
 * Translates Cast SDK media status, metadata and track objects into the app's ChromeCastMedia
 * models. toChromeCastMediaModel is the entry point: it resolves the active track ids, converts
 * the stream type, builds track models through toAvailableTracks and toTrackModels, and converts
 * metadata through toMediaMetadata. Active track ids come from the status itself or, failing that,
 * from an "activeTrackIds" array in the status custom data. Small switch helpers map the SDK's
 * integer codes for stream, track and metadata types, falling back to a default for unrecognised
 * codes.
 */
package app.cast;

import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaData;
import cast.media.ChromeCastMediaTrack;
import cast.media.StreamType;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaMappersKt {

  public static final ChromeCastMediaData toMediaMetadata(MediaMetadata $this$toMediaMetadata) {
    // Null metadata returns this default-argument instance rather than null, so callers always
    // receive an object.
    ChromeCastMediaData mediaData = new ChromeCastMediaData(null, null, null, null, null, null, null, null, null, 511, null);
    String contentRating = null;
    if ($this$toMediaMetadata != null) {
      List<String> images = new ArrayList<>();
      // Each image URL is stored in its string form; metadata without images leaves the list
      // empty.
      if ($this$toMediaMetadata.hasImages()) {
        Iterator<?> imageIterator = $this$toMediaMetadata.getImages().iterator();
        while (imageIterator.hasNext()) {
          Object element = imageIterator.next();
          com.google.android.gms.common.images.WebImage image = (com.google.android.gms.common.images.WebImage) element;
          kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(image, "image");
          String str = image.getUrl().toString();
          kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(str, "image.url.toString()");
          images.add(str);
        }
      }
      // Falls back to the custom "contentRating" key when the standard rating is missing
      CharSequence charSequence = $this$toMediaMetadata.getString("com.google.android.gms.cast.metadata.CONTENT_RATING");
      // An empty rating string counts as missing, just like null, so an empty standard rating also
      // switches the lookup to the custom key.
      boolean ratingMissing = true;
      if (charSequence != null && charSequence.length() != 0)
        ratingMissing = false;
      if (ratingMissing)
        contentRating = "contentRating";
      else
        contentRating = "com.google.android.gms.cast.metadata.CONTENT_RATING";
      String contentRatingKey = contentRating;
      contentRating = $this$toMediaMetadata.getString(contentRatingKey);
      String title = $this$toMediaMetadata.getString("com.google.android.gms.cast.metadata.TITLE");
      String subtitle = $this$toMediaMetadata.getString("com.google.android.gms.cast.metadata.SUBTITLE");
      String studio = $this$toMediaMetadata.getString("com.google.android.gms.cast.metadata.STUDIO");
      String seriesTitle = $this$toMediaMetadata.getString("com.google.android.gms.cast.metadata.SERIES_TITLE");
      // getInt's primitive result is boxed, so these two fields are never null here.
      Long seasonNumber = (long) $this$toMediaMetadata.getInt("com.google.android.gms.cast.metadata.SEASON_NUMBER");
      Long episodeNumber = (long) $this$toMediaMetadata.getInt("com.google.android.gms.cast.metadata.EPISODE_NUMBER");
      ChromeCastMediaData.MediaDataType mediaDataType = toMetadataType($this$toMediaMetadata.getMediaType());
      mediaData = new ChromeCastMediaData(title, studio, subtitle, seriesTitle, seasonNumber, episodeNumber, images, contentRating, mediaDataType);
    }
    return mediaData;
  }

  /**
   * Only code 2 yields LIVE; 1 and every unrecognised code, such as 0 or a negative value, yield
   * BUFFERED. This mirrors toCastStreamType, which writes LIVE as 2 and BUFFERED as 1.
   */
  public static final StreamType toStreamType(int $this$toStreamType) {
    int i = $this$toStreamType;
    switch (i) {
      case 2:
        return StreamType.LIVE;
      case 1:
      default:
        return StreamType.BUFFERED;
    }
  }

  /**
   * Returns null, not an empty list, when the track list is null or empty. Each model gets the
   * track id narrowed to int, but the active check compares the full long id against
   * activeTrackIds; a null id array marks every track inactive.
   */
  public static final List<ChromeCastMediaTrack> toTrackModels(List<MediaTrack> $this$toTrackModels, long[] activeTrackIds) {
    try {
      if ($this$toTrackModels != null && !$this$toTrackModels.isEmpty()) {
        List<MediaTrack> mediaTracks = $this$toTrackModels;
        List<ChromeCastMediaTrack> trackModels = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(mediaTracks, 10));
        Iterator<MediaTrack> iterator = mediaTracks.iterator();
        while (iterator.hasNext()) {
          Object item = iterator.next();
          MediaTrack it = (MediaTrack)item;
          // A long id above Integer.MAX_VALUE keeps only its low 32 bits here, so 4294967297
          // becomes 1.
          int id = (int)it.getId();
          String contentId = it.getContentId();
          ChromeCastMediaTrack.TrackType type = toTrackType(it.getType());
          String name = it.getName();
          String language = it.getLanguage();
          boolean active = (activeTrackIds != null) ? ArraysKt.contains(activeTrackIds, it.getId()) : false;
          JSONObject customData = it.getCustomData();
          // Each accessibility or ad flag is false unless custom data exists and contains the key;
          // getBoolean throws JSONException if the value cannot be read as a boolean, and that
          // exception reaches the catch below.
          boolean isHardOfHearing = (customData != null) ? customData.has("isHardOfHearing") ? customData.getBoolean("isHardOfHearing") : false : false;
          customData = it.getCustomData();
          boolean hasAudioDescription = (customData != null) ? customData.has("isAudioDescription") ? customData.getBoolean("isAudioDescription") : false : false;
          customData = it.getCustomData();
          boolean isAdTrack = (customData != null) ? customData.has("isAdBreakTrack") ? customData.getBoolean("isAdBreakTrack") : false : false;
          ChromeCastMediaTrack trackModel = new ChromeCastMediaTrack(id, contentId, type, name, language, active, isHardOfHearing, hasAudioDescription, isAdTrack);
          trackModels.add(trackModel);
        }
        return trackModels;
      }
      return null;
    } catch (Throwable throwable) {
      // Any throwable, including a checked JSONException, is rethrown unchanged rather than
      // wrapped.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * SDK codes 1, 2 and 3 map to TEXT, AUDIO and VIDEO; any other code becomes UNKNOWN.
   */
  public static final ChromeCastMediaTrack.TrackType toTrackType(int $this$toTrackType) {
    int i = $this$toTrackType;
    switch (i) {
      case 1:
        return ChromeCastMediaTrack.TrackType.TEXT;
      case 2:
        return ChromeCastMediaTrack.TrackType.AUDIO;
      case 3:
        return ChromeCastMediaTrack.TrackType.VIDEO;
      default:
        return ChromeCastMediaTrack.TrackType.UNKNOWN;
    }
  }

  /**
   * Code 1 maps to MOVIE, 2 to TV_SHOW, and every other code to GENERIC.
   */
  public static final ChromeCastMediaData.MediaDataType toMetadataType(int $this$toMetadataType) {
    int i = $this$toMetadataType;
    switch (i) {
      case 1:
        return ChromeCastMediaData.MediaDataType.MOVIE;
      case 2:
        return ChromeCastMediaData.MediaDataType.TV_SHOW;
      default:
        return ChromeCastMediaData.MediaDataType.GENERIC;
    }
  }

  public static final long[] toActiveTrackIds(MediaStatus $this$toActiveTrackIds) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$toActiveTrackIds, "$this$toActiveTrackIds");
    long[] activeTrackIds = $this$toActiveTrackIds.getActiveTrackIds();
    // The status's own ids take precedence; the custom data is consulted only when they are null,
    // and the result may still be null.
    return activeTrackIds == null ? parseActiveTrackIds($this$toActiveTrackIds.getCustomData()) : activeTrackIds;
  }

  public static final List<ChromeCastMediaTrack> toAvailableTracks(MediaStatus $this$toAvailableTracks) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$toAvailableTracks, "$this$toAvailableTracks");
    // The ids are looked up again here, apart from toChromeCastMediaModel's own lookup, but both
    // calls read the same status.
    long[] activeTrackIds = toActiveTrackIds($this$toAvailableTracks);
    MediaInfo mediaInfo = $this$toAvailableTracks.getMediaInfo();
    // Throws when the status has no MediaInfo; toChromeCastMediaModel checks for that before it
    // calls here.
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(mediaInfo, "mediaInfo");
    return toTrackModels(mediaInfo.getMediaTracks(), activeTrackIds);
  }

  public static final ChromeCastMedia toChromeCastMediaModel(MediaStatus $this$toChromeCastMediaModel) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$toChromeCastMediaModel, "$this$toChromeCastMediaModel");
    MediaInfo info = $this$toChromeCastMediaModel.getMediaInfo();
    // Stays null when the status carries no MediaInfo, so callers must handle a null media model.
    ChromeCastMedia chromeCastMediaModel = null;
    if (info != null) {
      long[] activeTrackIds = toActiveTrackIds($this$toChromeCastMediaModel);
      String contentId = info.getContentId();
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(contentId, "info.contentId");
      Long duration = info.getStreamDuration();
      StreamType streamType = toStreamType(info.getStreamType());
      List<ChromeCastMediaTrack> tracks = toAvailableTracks($this$toChromeCastMediaModel);
      ChromeCastMediaData mediaData = toMediaMetadata(info.getMetadata());
      JSONObject mediaCustomData = info.getCustomData();
      // The media's custom data and the status's custom data are kept as separate fields on the
      // model.
      JSONObject statusCustomData = $this$toChromeCastMediaModel.getCustomData();
      ChromeCastMedia media = new ChromeCastMedia(contentId, duration, streamType, activeTrackIds, tracks, mediaData, mediaCustomData, statusCustomData);
      chromeCastMediaModel = media;
    } 
    return chromeCastMediaModel;
  }

  public static final long[] parseActiveTrackIds(JSONObject $this$parseActiveTrackIds) {
    if ($this$parseActiveTrackIds == null)
      return null;
    try {
      // getJSONArray throws when the key is missing or its value is not an array, and the catch
      // below turns that into null.
      JSONArray activeTrackIds = $this$parseActiveTrackIds.getJSONArray("activeTrackIds");
      if (activeTrackIds != null) {
        int l = activeTrackIds.length();
        long[] ids = new long[l];
        for (int i = 0; i < l; i++)
          ids[i] = activeTrackIds.getLong(i); 
        return ids;
      } 
      return null;
    } catch (Throwable throwable) {
      // createFailure always yields a Result.Failure, so this path returns null for any parse
      // error.
      Object object = ResultKt.createFailure(throwable);
      return (long[])(!(object instanceof Result.Failure) ? object : null);
    } 
  }

  // Rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
