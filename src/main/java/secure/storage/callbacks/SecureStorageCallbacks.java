package secure.storage.callbacks;

/**
 * The stream events of the secure storage plug-in; each is null while nothing listens.
 */
public final class SecureStorageCallbacks {
    private CredentialsEvent credentialsEvent;
    private ResultEvent resultEvent;

    public CredentialsEvent getCredentialsEvent() {
        return credentialsEvent;
    }

    public void setCredentialsEvent(CredentialsEvent credentialsEvent) {
        this.credentialsEvent = credentialsEvent;
    }

    public ResultEvent getResultEvent() {
        return resultEvent;
    }

    public void setResultEvent(ResultEvent resultEvent) {
        this.resultEvent = resultEvent;
    }
}
