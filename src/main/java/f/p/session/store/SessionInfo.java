/*
 * Immutable refresh-token pair plus an anonymous flag, built by SessionStore either from
 * preference JSON or from account user data, with value equality over all three fields.
 */
package f.p.session.store;

import java.util.Objects;

public final class SessionInfo {
    public final String refreshToken;
    public final String refreshTokenExpiry;
    /**
     * True when the source JSON had no customer key.
     */
    public final boolean isAnonymous;

    public SessionInfo(String refreshToken, String refreshTokenExpiry, boolean isAnonymous) {
        this.refreshToken = refreshToken;
        this.refreshTokenExpiry = refreshTokenExpiry;
        this.isAnonymous = isAnonymous;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final String getRefreshTokenExpiry() {
        return refreshTokenExpiry;
    }

    public final boolean isAnonymous() {
        return isAnonymous;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SessionInfo) {
                SessionInfo other = (SessionInfo) o;
                if (Objects.equals(refreshToken, other.refreshToken)
                        && Objects.equals(refreshTokenExpiry, other.refreshTokenExpiry)
                        && isAnonymous == other.isAnonymous) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds refreshToken, refreshTokenExpiry and the flag (as 1 or 0) using a factor of 31;
        // both strings null with anonymous true gives (0*31 + 0)*31 + 1 = 1.
        int result = (refreshToken != null ? refreshToken.hashCode() : 0) * 31;
        result = (result + (refreshTokenExpiry != null ? refreshTokenExpiry.hashCode() : 0)) * 31;
        return result + (isAnonymous ? 1 : 0);
    }

    @Override
    public String toString() {
        // Prints all three fields, including the token values.
        return "SessionInfo(refreshToken=" + refreshToken + ", refreshTokenExpiry=" + refreshTokenExpiry
                + ", isAnonymous=" + isAnonymous + ")";
    }
}
