package app.secure.prefs;

import java.util.ArrayList;
import java.util.Iterator;

import m.k_2;
import m.p.v;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CookieTokenParser {
  /**
   * Reads a JSON object holding a "cookies" array and returns the value of the first cookie named
   * "ACCESSTOKEN". Returns null when no cookie has that name. Parse errors are caught here.
   */
  public final String extractAccessToken(String cookiesObject) {
      m.u.d.j_2.f(cookiesObject, "cookiesObject");
      Object result;
      try {
          m.j_2.a companion = m.j_2.p;
          String message = "extract: from " + cookiesObject;

          JSONArray arr = new JSONObject(cookiesObject).optJSONArray("cookies");
          JSONArray arrayOfCookies;
          // optJSONArray gives null for a missing or non-array "cookies". The empty array makes
          // the search below find nothing.
          if (arr == null) {
            arrayOfCookies = new JSONArray();
          } else {
            arrayOfCookies = arr;
          }

          Iterable indices = m.y.e_2.g(0, arrayOfCookies.length());
          ArrayList<JSONObject> cookies = new ArrayList<>(m.p.j_2.k(indices, 10));
          Iterator arrayOfCookiesCopy = indices.iterator();
          while (arrayOfCookiesCopy.hasNext()) {
            v it = (v) arrayOfCookiesCopy;
              cookies.add(arrayOfCookies.optJSONObject(it.c()));
          }

          Iterator acc = cookies.iterator();
          JSONObject next = null;
          while (true) {
              if (!acc.hasNext()) {
                  next = null;
                  break;
              }
              next = (JSONObject) acc.next();
              // The first match wins, and later cookies with the same name are ignored.
              if ("ACCESSTOKEN".equals(next.optString("name"))) {
                  break;
              }
          }
          JSONObject accessTokenCookie = next;
          // A matching cookie without "value" yields "" through optString, not null.
          result = accessTokenCookie != null ? accessTokenCookie.optString("value") : null;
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
