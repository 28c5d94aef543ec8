/*
 * Pulls the value of the cookie named ACCESSTOKEN out of a JSON object whose "cookies" key holds
 * an array of cookie objects. Each entry is converted to a JSONObject, then the list is searched
 * in order. Any exception during parsing or lookup is caught and turned into a null return, and so
 * is a missing cookie.
 */
package app.secure.prefs;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.IntIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CookieTokenParser {
  public final String extractAccessToken(String cookiesObject) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cookiesObject, "cookiesObject");
      Object result;
      try {

          // If "cookies" is absent or is not an array, the array is empty, so the result is null
          // rather than an error.
          JSONArray arr = new JSONObject(cookiesObject).optJSONArray("cookies");
          JSONArray arrayOfCookies;
          if (arr == null) {
            arrayOfCookies = new JSONArray();
          } else {
            arrayOfCookies = arr;
          }

          Iterable indices = kotlin.ranges.RangesKt.until(0, arrayOfCookies.length());
          ArrayList<JSONObject> cookies = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(indices, 10));
          Iterator arrayOfCookiesCopy = indices.iterator();
          while (arrayOfCookiesCopy.hasNext()) {
            IntIterator it = (IntIterator) arrayOfCookiesCopy;
              // optJSONObject gives null for an entry that is not an object. If the search reaches
              // such a null before a match, next.optString throws, and the catch makes the result
              // null.
              cookies.add(arrayOfCookies.optJSONObject(it.nextInt()));
          }

          Iterator acc = cookies.iterator();
          JSONObject next = null;
          while (true) {
              if (!acc.hasNext()) {
                  next = null;
                  break;
              }
              next = (JSONObject) acc.next();
              // The first match wins. For example,
              // {"cookies":[{"name":"ACCESSTOKEN","value":"abc"}]} returns "abc"; a later
              // duplicate is ignored.
              if ("ACCESSTOKEN".equals(next.optString("name"))) {
                  break;
              }
          }
          JSONObject accessTokenCookie = next;
          // optString returns an empty string, not null, when the matched cookie has no "value".
          result = accessTokenCookie != null ? accessTokenCookie.optString("value") : null;
      } catch (Throwable th) {
          result = ResultKt.createFailure(th);
      }
      // A caught failure becomes null, so callers cannot tell bad JSON from a missing cookie.
      return (String) (!(result instanceof Result.Failure) ? result : null);
  }
}
