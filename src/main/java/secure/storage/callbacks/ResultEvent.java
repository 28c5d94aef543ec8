package secure.storage.callbacks;

import com.google.gson.Gson;

import app.auth.model.SystemAuthenticationResult;
import app.zalneren.event.EventForwarder;
import io.flutter.plugin.common.EventChannel;

/**
 * Sends the outcome of a credential request or save to the "secure_storage/result" stream as Gson
 * JSON with "state" and "result" keys.
 */
public final class ResultEvent extends EventForwarder<SystemAuthenticationResult, String> {

    public ResultEvent(EventChannel.EventSink sink) {
        super(sink);
    }

    @Override
    public String convert(SystemAuthenticationResult result) {
        return new Gson().toJson(result);
    }
}
