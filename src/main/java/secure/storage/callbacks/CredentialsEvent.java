package secure.storage.callbacks;

import com.google.gson.Gson;

import app.auth.model.Credentials;
import app.zalneren.event.EventForwarder;
import io.flutter.plugin.common.EventChannel;

/**
 * Sends credentials to the "secure_storage/credentials" stream as Gson JSON with "username" and
 * "password" keys; no credential is sent as "null".
 */
public final class CredentialsEvent extends EventForwarder<Credentials, String> {

    public CredentialsEvent(EventChannel.EventSink sink) {
        super(sink);
    }

    @Override
    public String convert(Credentials credentials) {
        return new Gson().toJson(credentials);
    }
}
