/*
 * Builds a Cast SDK MediaInfo from a CastRequest, and maps the app's stream type to the SDK's
 * integer stream-type code. toMediaInfo calls toCastStreamType while filling the builder, so this
 * mapping must stay the inverse of toStreamType in MediaMappersKt, which reads the code back from
 * status.
 */
package app.cast;

import cast.media.CastRequest;
import cast.media.StreamType;

import com.google.android.gms.cast.MediaInfo;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

public final class MediaInfoMappersKt {

  public static final MediaInfo toMediaInfo(CastRequest $this$toMediaInfoModel) {
    MediaInfo mediaInfo;
    Intrinsics.checkNotNullParameter($this$toMediaInfoModel, "$this$toMediaInfoModel");
    MediaInfo.Builder mediaInfoBuilder;
    // Only CafRequest is handled; any other CastRequest subtype throws
    // NoWhenBranchMatchedException.
    if ($this$toMediaInfoModel instanceof CastRequest.CafRequest) {
      // The request's content id serves as both the content id and the content URL, and the
      // content type is fixed to DASH.
      mediaInfoBuilder = new MediaInfo.Builder(((CastRequest.CafRequest)$this$toMediaInfoModel).getContentId());
      mediaInfoBuilder.setContentUrl(((CastRequest.CafRequest)$this$toMediaInfoModel).getContentId());
      mediaInfoBuilder.setContentType("application/dash+xml");
      mediaInfoBuilder.setStreamType(toCastStreamType(((CastRequest.CafRequest)$this$toMediaInfoModel).getStreamType()));
      mediaInfoBuilder.setCustomData(((CastRequest.CafRequest)$this$toMediaInfoModel).getCustomData());
      mediaInfo = mediaInfoBuilder.build();
    } else {
      throw new NoWhenBranchMatchedException();
    } 
    Intrinsics.checkNotNullExpressionValue(mediaInfo, "MediaInfo.Builder(conten\u2026                 .build()");
    return mediaInfo;
  }

  public static final int toCastStreamType(StreamType streamType) {
    // Starts at 2 so LIVE keeps that value, while BUFFERED changes it to 1.
    int castStreamType = 2;
    switch (streamType) {
      case LIVE:
        break;
      case BUFFERED:
        castStreamType = 1;
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
    return castStreamType;
  }

}
