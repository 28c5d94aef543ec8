/*
 * Holds the six session values read during migration, all of them nullable, with value equality
 * over every field. Only refreshToken is final; the other fields can be reassigned after
 * construction. The Boolean isAnonymous is null when SessionStore.buildSessionData could not
 * extract any session info, so it has three states rather than two.
 */
package f.p.session.model;

import java.util.Objects;

public final class SessionData {
    public Boolean isAnonymous;
    public String username;
    public String profileId;
    public final String refreshToken;
    public String refreshTokenExpiry;
    public String accessTokenCookie;

    public SessionData(
            Boolean isAnonymous,
            String username,
            String profileId,
            String refreshToken,
            String refreshTokenExpiry,
            String accessTokenCookie
    ) {
        this.isAnonymous = isAnonymous;
        this.username = username;
        this.profileId = profileId;
        this.refreshToken = refreshToken;
        this.refreshTokenExpiry = refreshTokenExpiry;
        this.accessTokenCookie = accessTokenCookie;
    }

    public final String getAccessTokenCookie() {
        return accessTokenCookie;
    }

    public final String getProfileId() {
        return profileId;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final String getRefreshTokenExpiry() {
        return refreshTokenExpiry;
    }

    public final String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SessionData) {
                SessionData other = (SessionData) o;
                // Each field is compared with Objects.equals, so two nulls count as equal and a
                // null never equals a non-null value.
                if (Objects.equals(isAnonymous, other.isAnonymous)
                        && Objects.equals(username, other.username)
                        && Objects.equals(profileId, other.profileId)
                        && Objects.equals(refreshToken, other.refreshToken)
                        && Objects.equals(refreshTokenExpiry, other.refreshTokenExpiry)
                        && Objects.equals(accessTokenCookie, other.accessTokenCookie)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the boxed value, so callers must handle null rather than unbox it directly.
     */
    public final Boolean isAnonymous() {
        return isAnonymous;
    }

    @Override
    public int hashCode() {
        // Each step adds one field's hash (0 for null) and multiplies by 31, in field order, so
        // with every field null the result is 0.
        int result = (isAnonymous != null ? isAnonymous.hashCode() : 0) * 31;
        result = (result + (username != null ? username.hashCode() : 0)) * 31;
        result = (result + (profileId != null ? profileId.hashCode() : 0)) * 31;
        result = (result + (refreshToken != null ? refreshToken.hashCode() : 0)) * 31;
        result = (result + (refreshTokenExpiry != null ? refreshTokenExpiry.hashCode() : 0)) * 31;
        return result + (accessTokenCookie != null ? accessTokenCookie.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, token values included.
        return "SessionData(isAnonymous=" + isAnonymous + ", username=" + username + ", profileId=" + profileId
                + ", refreshToken=" + refreshToken + ", refreshTokenExpiry=" + refreshTokenExpiry
                + ", accessTokenCookie=" + accessTokenCookie + ")";
    }
}
