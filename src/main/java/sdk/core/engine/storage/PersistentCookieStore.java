package sdk.core.engine.storage;

import android.content.Context;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * The SDK's process-wide cookie store: the app's persistent store, taking over the cookies of the
 * store it replaces.
 */
public class PersistentCookieStore extends f.p.session.store.account.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }

    /**
     * The authority is the client package; the store's preferences already belong to that app.
     */
    public static PersistentCookieStore createCookieStore(Context context, String authority, CookieStore oldStore) {
        PersistentCookieStore store = new PersistentCookieStore(context);
        if (oldStore != null) {
            for (URI uri : oldStore.getURIs()) {
                for (HttpCookie cookie : oldStore.get(uri)) {
                    store.add(uri, cookie);
                }
            }
        }
        return store;
    }
}
