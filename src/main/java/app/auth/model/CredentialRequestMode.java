/*
 * Two ways of requesting credentials, each paired with a string value equal to its constant name.
 */
package app.auth.model;

public enum CredentialRequestMode {
    Prefilled("Prefilled"),
    PromptToStoreCredentials("PromptToStoreCredentials");

    private final String value;

    CredentialRequestMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
