/*
 * A CookieStore held in memory as a map from normalized URI to a set of cookies. It is mirrored in
 * the cookieStore preferences, one entry per cookie under the key uri|name, with the value encoded
 * by CookieCodec. The constructor loads every stored entry, and add, remove and removeAll update
 * memory and preferences together. Lookups match the request host and path against the stored URIs
 * and drop expired cookies from both places. The java.net methods are synchronized, and the
 * helpers they call rely on that lock.
 */
package f.p.session.store.account;

import android.content.Context;
import android.content.SharedPreferences;

import app.serial.stream.CookieCodec;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentCookieStore implements CookieStore {
    public static final String TAG = PersistentCookieStore.class.getSimpleName();

    public final SharedPreferences preferences;
    public Map<URI, Set<HttpCookie>> cookieMap;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("cookieStore",
                Context.MODE_PRIVATE);
        loadCookies();
    }

    /**
     * Convert cookie to the URI for cookie store
     */
    public static URI toCookieUri(URI uri, HttpCookie cookie) {
        String domainName = cookie.getDomain();
        if (domainName != null) {
            String first = domainName.substring(0,1);
            if(first.equals(".")){
                domainName  = domainName.substring(1);
            }

            try {
                String scheme = uri.getScheme() == null ? "http" : uri
                        .getScheme();
                String path = cookie.getPath() == null ? "/" : cookie.getPath();
                // If the parts do not form a valid URI, the original request URI is returned
                // instead.
                uri = new URI(scheme, domainName, path, null);
            } catch (URISyntaxException ignored) {
            }
        }
        return uri;
    }

    public final boolean domainMatches(String domain, String host){
        // Suffix match on a label boundary: domain "site.test" matches host "api.site.test" but
        // not "mysite.test".
        return (host.equals(domain) || host.endsWith("." + domain));
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        URI cookieUri = toCookieUri(uri, cookie);
        Set<HttpCookie> cookies = cookieMap.get(cookieUri);
        if (cookies == null) {
            cookies = new HashSet<>();
            cookieMap.put(cookieUri, cookies);
        } else {
            // HashSet.add keeps an existing equal element, so the old cookie is removed first so
            // that the new attributes are stored.
            cookies.remove(cookie);
        }
        cookies.add(cookie);
        saveToPersistence(cookieUri, cookie);
    }

    public final boolean pathMatches(String path, String pathToSet){
        // path is the stored cookie path and pathToSet is the request path. With stored path "/a",
        // requests "/a" and "/a/b" match but "/ab" does not; a stored path ending in "/" matches
        // any request path it prefixes.
        return (pathToSet.equals(path) ||
                (pathToSet.startsWith(path) && (path.charAt( path.length() - 1 ) == '/')) ||
                (pathToSet.startsWith(path) && (pathToSet.substring(path.length()).charAt(0) == '/')));
    }

    public synchronized HttpCookie getCookieByName(String name) {
        // Scans every URI and returns the first unexpired cookie with exactly that name; when
        // several match, the one returned depends on HashMap order. Expired cookies are skipped
        // but not removed.
        for (Set<HttpCookie> cookiesSet : cookieMap.values()) {
            for (HttpCookie cookie : cookiesSet) {
                if (name.equals(cookie.getName()) && !cookie.hasExpired()) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * Not synchronized itself, but get and getCookies hold the lock when calling it. Expired
     * cookies are left out of the result and removed from the in-memory map and from preferences
     * under their stored URI.
     */
    public final List<HttpCookie> getCookiesFor(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        Set<URI> cookieUris =  cookieMap.keySet();
        for(URI cookieUri: cookieUris){
            if(domainMatches(cookieUri.getHost(), uri.getHost()) &&
                    pathMatches(cookieUri.getPath(), uri.getPath())){
                Collection<HttpCookie> expiredCookies = new ArrayList<>();
                // Removal goes through the iterator, since removing from the set inside a for-each
                // would throw ConcurrentModificationException. Only the sets change, so iterating
                // the key set stays valid, and emptied sets remain as keys.
                for (Iterator<HttpCookie> it = cookieMap.get(cookieUri).iterator(); it.hasNext();) {
                    final HttpCookie storedCookie = it.next();
                    if (storedCookie.hasExpired()) {
                        expiredCookies.add(storedCookie);
                        it.remove();
                    }
                }
                if (!expiredCookies.isEmpty()) {
                    removeFromPersistence(cookieUri, expiredCookies);
                }
                result.addAll(cookieMap.get(cookieUri));
            }
        }
        return result;
    }

    public final void loadCookies() {
        cookieMap = new HashMap<>();
        Map<String, ?> cookieMap = preferences.getAll();
        for (Map.Entry<String, ?> entry : cookieMap.entrySet()) {
            // The key splits at the first "|" into URI and cookie name. A key without a "|", a
            // non-string value or a bad URI throws, and the entry is skipped.
            String[] uriAndName = entry.getKey().split("\\|", 2);
            try {
                URI uri = new URI(uriAndName[0]);
                String cookieName = uriAndName[1];
                CharSequence val = (CharSequence) entry.getValue();
                final HttpCookie cookie = new CookieCodec().decodeCookie(val);
                if (cookie == null) {
                    // An entry that fails to decode is deleted. A placeholder cookie holding only
                    // the name is enough, because removeFromPersistence uses just the name.
                    removeFromPersistence(uri, Collections.singletonList(new HttpCookie(cookieName,null)));
                } else {
                    Set<HttpCookie> cookies = PersistentCookieStore.this.cookieMap.get(uri);
                    if (cookies == null) {
                        cookies = new HashSet<>();
                        PersistentCookieStore.this.cookieMap.put(uri, cookies);
                    }
                    cookies.add(cookie);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void clearPreferences(){
        // apply clears the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit().clear().apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return getCookiesFor(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        final List<HttpCookie> commonResult = new ArrayList<>();
        final Set<URI> uris = cookieMap.keySet();
        for (URI uri: uris){
            // Each stored URI is matched against all keys again, so a cookie whose URI matches
            // several keys appears once for each matching key.
            commonResult.addAll(getCookiesFor(uri));
        }
        return commonResult;
    }

    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<>(cookieMap.keySet());
    }

    public final void removeFromPersistence(URI uri, Iterable<HttpCookie> cookiesToRemove
    ) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (HttpCookie cookie: cookiesToRemove) {
            editor.remove(uri + "|" + cookie.getName());
        }
        editor.apply();
    }

    public final void saveToPersistence(URI uri, HttpCookie cookie) {
        final SharedPreferences.Editor editor = preferences.edit();
        final String encodedCookie = new CookieCodec().encodeCookie(cookie);
        editor.putString(uri + "|" + cookie.getName(), encodedCookie);
        editor.apply();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removedFromParticularUri = false;
        // Only the exact key is looked up, without toCookieUri normalization, so callers must pass
        // a stored URI such as one from getURIs.
        Set<HttpCookie> cookiesForUri = cookieMap.get(uri);
        if (cookiesForUri != null && cookiesForUri.remove(cookie)) {
            removedFromParticularUri = true;
        }
        if (removedFromParticularUri) {
            removeFromPersistence(uri, Collections.singletonList(cookie));
        }
        return removedFromParticularUri;
    }


    @Override
    public synchronized boolean removeAll() {
        cookieMap.clear();
        clearPreferences();
        return true;
    }
}
