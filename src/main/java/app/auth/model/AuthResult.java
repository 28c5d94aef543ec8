/*
 * Two authentication outcomes, each paired with a string value equal to its constant name.
 */
package app.auth.model;

public enum AuthResult {
    Success("Success"),
    Failure("Failure");

    private final String value;

    AuthResult(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
