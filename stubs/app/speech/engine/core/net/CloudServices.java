// Stand-in for the speech vendor's toolkit (not served): a connection to the speech cloud. The
// cloud is the in-process SpeechCloud stand-in; no socket is opened to the configured host.
package app.speech.engine.core.net;

import java.util.List;

import app.speech.engine.core.net.transaction.TransactionRequest;
import app.speech.engine.core.net.transaction.TransactionResponse;
import app.speech.engine.core.util.AppInfo;

public class CloudServices {
    public final AppInfo appInfo;
    public final ServerConfig config;

    public CloudServices(AppInfo appInfo, ServerConfig config) {
        this.appInfo = appInfo;
        this.config = config;
    }

    public static CloudServices createCloudServices(AppInfo appInfo, ServerConfig config) {
        return new CloudServices(appInfo, config);
    }

    public String getUrl() {
        return (config.ssl ? "nmsps://" : "nmsp://") + config.host + ":" + config.port;
    }

    /** Sends the transaction with its audio (16-bit PCM) and returns the service's responses. */
    public List<TransactionResponse> transact(TransactionRequest request, short[] audio, int sampleRate) {
        return SpeechCloud.answer(request, audio, sampleRate);
    }
}
