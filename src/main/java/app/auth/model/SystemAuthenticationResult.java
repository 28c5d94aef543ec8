/*
 * Pairs a credential request mode with an authentication outcome. Both fields are public and
 * unchecked, so either may be null. Equality and hashing treat a null field as matching only
 * another null.
 */
package app.auth.model;

import kotlin.jvm.internal.Intrinsics;

public final class SystemAuthenticationResult {
    public final CredentialRequestMode state;
    public final AuthResult result;

    public SystemAuthenticationResult(CredentialRequestMode state, AuthResult result) {
        this.state = state;
        this.result = result;
    }

    public final AuthResult getResult() {
        return this.result;
    }

    public final CredentialRequestMode getState() {
        return this.state;
    }

    @Override
    public String toString() {
        return "SystemAuthenticationResult(state=" + this.state + ", result=" + this.result + ")";
    }

    @Override
    public int hashCode() {
        CredentialRequestMode stateValue = this.state;
        // A null mode contributes 0, so a result with no mode and Success hashes to Success's own
        // hash code.
        int hash = (stateValue != null ? stateValue.hashCode() : 0) * 31;
        AuthResult resultValue = this.result;
        return hash + (resultValue != null ? resultValue.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SystemAuthenticationResult) {
                // Fields are compared with a null-tolerant equality, so two results with both
                // fields null are equal.
                SystemAuthenticationResult that = (SystemAuthenticationResult)other;
                if (Intrinsics.areEqual(this.state, that.state)
                        && Intrinsics.areEqual(this.result, that.result)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
