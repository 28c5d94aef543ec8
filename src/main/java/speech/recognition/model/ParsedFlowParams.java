package speech.recognition.model;

/** Start arguments of a recognition flow, as MapParamsParser reads them from the channel. */
public final class ParsedFlowParams {

    public final String language;
    public final String contextTag;
    public final String sessionUrl;
    public final String appKey;
    public final String userId;

    public ParsedFlowParams(String language, String contextTag, String sessionUrl, String appKey, String userId) {
        this.language = language;
        this.contextTag = contextTag;
        this.sessionUrl = sessionUrl;
        this.appKey = appKey;
        this.userId = userId;
    }
}
