/*
 * Immutable username and password pair, serialized by Gson under the keys username and password.
 * It offers data-class style members: positional components, getters, and equality and hashing
 * built from both fields.
 */
package app.auth.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Credentials {
    @SerializedName("username")
    private final String username;
    @SerializedName("password")
    private final String password;

    public Credentials(String username, String password) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        this.username = username;
        this.password = password;
    }

    /**
     * Positional accessors that return username first and password second, for destructuring.
     */
    public final String component1() {
        return this.username;
    }

    public final String component2() {
        return this.password;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getUsername() {
        return this.username;
    }

    @Override
    public String toString() {
        return "Credentials(username=" + this.username + ", password=" + this.password + ")";
    }

    @Override
    public int hashCode() {
        String field = this.username;
        // The hash is the username hash times 31 plus the password hash, and a null field counts
        // as 0. The zero branches keep this from throwing if a field is null.
        int result = (field != null ? field.hashCode() : 0) * 31;
        field = this.password;
        return result + (field != null ? field.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when they are the same reference or when both fields match by
        // value; any other type, including null, gives false.
        if (this != other) {
            if (other instanceof Credentials) {
                Credentials that = (Credentials)other;
                if (Intrinsics.areEqual(this.username, that.username)
                        && Intrinsics.areEqual(this.password, that.password)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
