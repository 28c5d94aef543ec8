/*
 * Reads the "exp" number from a Base64-encoded token. The token is decoded, read as UTF-8 text and
 * searched for the first "exp":digits pair. It returns the digits as a string, or null when
 * nothing matches or decoding fails.
 */
package app.secure.prefs;

import android.util.Base64;

import kotlin.text.Regex;
import kotlin.Result;
import kotlin.ResultKt;

public final class TokenParser {
  /**
   * Matches only when there is no space after the colon, and only unsigned digits. Group 1 holds
   * the digits, so {"exp":1700} yields "1700".
   */
  public final Regex expPattern = new Regex("\"exp\":(\\d+)");

  public final String extractExpiry(String token) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(token, "token");
      Object result;
      try {
          // The whole token is decoded as standard Base64. Invalid input throws
          // IllegalArgumentException, which the catch below receives.
          byte[] decode = Base64.decode(token, Base64.DEFAULT);

          Regex pattern = expPattern;
          kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(decode, "decodedToken");
          String decodedToken = new String(decode, kotlin.text.Charsets.UTF_8);
          kotlin.text.MatchResult match = pattern.find(decodedToken, 0);
          kotlin.text.MatchGroupCollection groups;
          kotlin.text.MatchGroup group;
          // Group 1 is always present once the pattern matches, so these null checks only guard
          // the lookup.
          if (match != null && (groups = match.getGroups()) != null && (group = groups.get(1)) != null) {
              result = group.getValue();
          } else {
              result = null;
          }
      } catch (Throwable th) {
          result = ResultKt.createFailure(th);
      }
      // A caught failure becomes null, the same as a token without an exp field.
      return (String) (!(result instanceof Result.Failure) ? result : null);
  }
}
