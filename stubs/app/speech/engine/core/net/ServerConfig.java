// Stand-in for the speech vendor's toolkit (not served): the address, credentials and codecs of a
// speech-cloud connection.
package app.speech.engine.core.net;

import audio.source.AudioType;

public class ServerConfig {
    public final String host;
    public final int port;
    public final String appId;
    public final byte[] appKey;
    public final AudioType inputCodec;
    public final AudioType outputCodec;
    public final boolean ssl;
    public final boolean selfSigned;

    public ServerConfig(Builder builder) {
        host = builder.host;
        port = builder.port;
        appId = builder.appId;
        appKey = builder.appKey;
        inputCodec = builder.inputCodec;
        outputCodec = builder.outputCodec;
        ssl = builder.ssl;
        selfSigned = builder.selfSigned;
    }

    public static class Builder {
        public final String host;
        public final int port;
        public final String appId;
        public final byte[] appKey;
        public final AudioType inputCodec;
        public final AudioType outputCodec;
        public final boolean ssl;
        public boolean selfSigned;
        public String certSummary;
        public String certData;

        public Builder(String host, int port, String appId, byte[] appKey, AudioType inputCodec, AudioType outputCodec, boolean ssl) {
            this.host = host;
            this.port = port;
            this.appId = appId;
            this.appKey = appKey;
            this.inputCodec = inputCodec;
            this.outputCodec = outputCodec;
            this.ssl = ssl;
        }

        /** Whether a self-signed server certificate is accepted, and which one. */
        public Builder setCertificate(boolean selfSigned, String certSummary, String certData) {
            this.selfSigned = selfSigned;
            this.certSummary = certSummary;
            this.certData = certData;
            return this;
        }

        public ServerConfig build() {
            return new ServerConfig(this);
        }
    }
}
