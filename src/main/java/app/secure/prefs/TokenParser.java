package app.secure.prefs;

import android.util.Base64;

import m.b0.i_2;
import m.k_2;

public final class TokenParser {
  /**
   * Group 1 captures the digits after "exp": with no whitespace allowed. For example, {"exp":42}
   * gives "42".
   */
  public final i_2 expPattern = new i_2("\"exp\":(\\d+)");

  public final String extractExpiry(String token) {
    m.u.d.j_2.f(token, "token");
      Object result;
      try {
          m.j_2.a companion = m.j_2.p;
          String encodedMessage = "extract: encodedToken: " + token;
          // Flag 0 decodes the whole token as standard Base64. Invalid input throws
          // IllegalArgumentException, which the catch below receives.
          byte[] decode = Base64.decode(token, 0);

          String decodedMessage = "extract: decodedToken: " + decode;
          i_2 pattern = expPattern;
          m.u.d.j_2.b(decode, "decodedToken");
          String decodedToken = new String(decode, m.b0.c.a);
          m.b0.g_2 match = i_2.b(pattern, decodedToken, 0, 2, null);
          m.b0.f_2 groups;
          m.b0.e_2 group;
          // Returns null when the decoded text has no "exp" match.
          if (match != null && (groups = match.a()) != null && (group = groups.get(1)) != null) {
              result = group.a();
          } else {
              result = null;
          }
          m.j_2.b(result);
      } catch (Throwable th) {
          m.j_2.a companion2 = m.j_2.p;
          result = k_2.a(th);
          m.j_2.b(result);
      }
      m.j_2.d(result);
      return (String) (!m.j_2.f(result) ? result : null);
  }
}
