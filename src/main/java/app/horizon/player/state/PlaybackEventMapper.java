/*
 * Converts an ErrorInfo into an ordered map with code, description and analyticsMessage keys, then
 * forwards it through TransformingSink.emit to the wrapped Flutter sink.
 */
package app.horizon.player.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import player.track.filter.error.ErrorInfo;
import io.flutter.plugin.common.EventChannel;

public final class PlaybackEventMapper extends TransformingSink<ErrorInfo, Map<String, ?>> {

    public PlaybackEventMapper(@Nullable EventChannel.EventSink delegate) {
        super(delegate);
    }

    @Override
    public Map<String, Object> transform(@NonNull ErrorInfo errorInfo) {
        Map<String, Object> errorMap = new LinkedHashMap<>();

        errorMap.put("code", errorInfo.getCode());
        String description = errorInfo.getDescription();
        // A null description is sent as an empty string, so the map never carries a null value.
        errorMap.put("description", description != null ? description : "");
        // Prefixes the code with the player name; for example, code 4001 gives "ExoPlayer 4001".
        errorMap.put("analyticsMessage", "ExoPlayer " + errorInfo.getCode());

        return errorMap;
    }
}
