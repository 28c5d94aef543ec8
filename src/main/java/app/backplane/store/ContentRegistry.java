/*
 * Keeps an in-memory map of name/value settings read from a content provider URI built from the
 * registry name, and writes changes back asynchronously. The constructor starts a background
 * handler thread whose first task creates the AsyncQueryHandler and starts the query. When the
 * query completes, the cache is replaced, a content observer is registered, readers waiting on
 * loadedCondition are woken, and queued listeners are notified on the first load only. Provider
 * change notifications are merged through messagePending into one delayed message that re-runs the
 * query on the handler thread. Writes replace the cache with an updated copy and issue provider
 * updates, holding them in pendingValues until the query handler exists.
 */
package app.backplane.store;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the configuration registry backed by a content provider.
 */
public class ContentRegistry implements ConfigRegistry
{


    /**
     * Waits for the handler thread's startup task to create the query handler and start the first
     * load. On the main looper it continues after at most 100 ms whether or not that happened, so
     * early writes may land in pendingValues; on other threads it waits for the release.
     */
    public ContentRegistry(Context context, String name)
    {
        mResolver = context.getContentResolver();
        mName = name;
        lock = new ReentrantLock();
        loadedCondition = lock.newCondition();
        messagePending = new AtomicBoolean(false);
        observers = new ArrayList<>();
        // Zero permits, so the caller can only proceed once the startup runnable posted in
        // startHandlerThread releases a permit.
        Semaphore sema = new Semaphore(0);
        startHandlerThread(sema);
        if (null != Looper.myLooper() && Looper.myLooper() == Looper.getMainLooper())
        {
            try
            {
                sema.tryAcquire(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored)
            {
            }
        } else
        {
            try
            {
                sema.acquire();
            } catch (InterruptedException e)
            {
                CnCLogger.Log.warn("Wait on registryInstance create on background thread failed");
            }
        }
    }
    /**
     * Retrieves the ad media location, creating it if missing.
     */
    @Override
    public String getConfigUrl(Context context, ClientSettings clientSettings)
    {
        // The path is looked up first, and the root is only created when the lookup comes back
        // empty, so an existing directory costs a single lookup.
        String mediaPath = CommonUtil.StoragePaths.getAdMediaPath(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed());
        if (TextUtils.isEmpty(mediaPath))
        {

            if (!CommonUtil.StoragePaths.createAdMediaRoot(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed()))
            {
                // Only a warning, because the second lookup below decides the result; null or
                // empty is returned as is if it still fails.
                CnCLogger.Log.warn("Failed to create ad media. may already exist. ");
            }

            mediaPath = CommonUtil.StoragePaths.getAdMediaPath(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed());
            if (TextUtils.isEmpty(mediaPath))
            {
                CnCLogger.Log.error("Failed to create ad media root. will not be able to download adverts.");
            }
        }
        return mediaPath;
    }

    /**
     * Returns the media path, cached in the static basePath. If the lookup equals the cached
     * value, it is returned directly. If it is empty, the root and media directories are created
     * and looked up again; "" is returned when the root can't be made. A path found this way is
     * stored only while basePath is still "", so the first path recorded wins. A found path that
     * differs from the cache replaces it, and the cached value is returned in every case but the
     * early two.
     */
    @Override
    public String getConfigPath(Context context, ClientSettings clientSettings)
    {
        String storagePath = CommonUtil.StoragePaths.getMediaPathIfExists(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed());
        if (!TextUtils.isEmpty(storagePath) && storagePath.equals(basePath.get()))
        {
            return storagePath;
        } else
        {
            if (TextUtils.isEmpty(storagePath))
            {
                if (!CommonUtil.StoragePaths.ensureVirtuosoRoot(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed()))
                {
                    CnCLogger.Log.warn("Failed to create root.");
                    return "";
                }
                if (!CommonUtil.StoragePaths.createMediaRoot(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed()))
                {
                    CnCLogger.Log.warn("Failed to create media. may already exist. ");
                }
                storagePath = CommonUtil.StoragePaths.getMediaPathIfExists(context, clientSettings.getDestinationPath(), clientSettings.isDestinationPathFixed());
                if (TextUtils.isEmpty(storagePath))
                {
                    CnCLogger.Log.error("Failed to create media root. will not be able to download.");
                } else
                {
                    // Succeeds only while nothing is cached; otherwise the earlier value is kept
                    // and is what this method returns.
                    if (!basePath.compareAndSet("", storagePath))
                    {
                        String oldValue = basePath.get();
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.debug("BaseDestination Path already set as %s which matches %s just retreived : %s", oldValue, storagePath, oldValue.equals(storagePath));
                        }
                    } else
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.debug("BaseDest value set to : %s ", storagePath);
                            CnCLogger.Log.debug("Updating Registry BaseDest value to : %s ", storagePath);
                        }
                    }
                }
            } else
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Setting BaseDest value to : %s ", storagePath);
                }
                basePath.set(storagePath);
            }

        }
        return basePath.get();
    }

    /**
     *  Add observer for Registry load completed notification
     */
    @Override
    public void addListener(RegistryListener listener)
    {
        boolean queued = false;
        if (!loaded)
        {
            try
            {
                lock.tryLock(100, TimeUnit.MILLISECONDS);
            } catch (Exception e)
            {
                CnCLogger.Log.warn("Exception while locking to add observer");
            }
            if (!loaded)
            {
                observers.add(listener);
                queued = true;
            }
            try
            {
                lock.unlock();
            } catch (Exception e)
            {
                CnCLogger.Log.warn("Exception while unlocking for add observer");
            }
        } // We do not lock to call the listener
        // The queued flag stops a second call when loaded turns true between enqueueing and this
        // check.
        if (loaded && !queued)
        {
            listener.registryLoaded();
        }

    }

    @Override
    public void removeListener(RegistryListener listener)
    {
        if (null != listener)
            observers.remove(listener);
    }

    @Override
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Cancels a running query using the shared token it was started with, unregisters the content
     * observer, then stops the handler thread's looper.
     */
    @Override
    public void finalize() throws Throwable
    {
        synchronized (lock)
        {
            if (queryStarted)
            {
                queryHandler.cancelOperation(queryToken);
            }
            if (null != observer)
            {
                observer.release();
                observer = null;
            }
        }
        handlerThread.quit();
        super.finalize();
    }

    /**
     * A cache hit returns at once. On a miss with a query in flight, a background caller waits up
     * to 500 ms for onQueryComplete's signal and reads again, while the main thread returns
     * without waiting. With no query running, a load is requested and this call still returns
     * null. For "downloader_init_state" a miss returns "1", and it is also written when the cache
     * has entries.
     */
    @Override
    public String getSetting(String key)
    {
        String ret = null;
        // An empty map is treated like a missing cache, so a registry with zero rows still leads
        // to waiting or a reload.
        if (cache != null && cache.size() > 0)
            ret = cache.get(key);
        if (ret == null)
        {
            if (queryStarted)
            {
                // Query is started, wait for it
                if (Looper.myLooper() == Looper.getMainLooper())
                {
                    // we will not wait now.
                } else
                {
                    try
                    {
                        lock.lock();
                        // await gives up the lock while waiting, and the timeout bounds the wait
                        // if the query never completes.
                        loadedCondition.await(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e)
                    {
                        CnCLogger.Log.warn("Lock failed in registry get", e);
                    } finally
                    {
                        try
                        {
                            lock.unlock();
                        } catch (Exception e)
                        {
                            CnCLogger.Log.warn("Lock release failed in registry get", e);
                        }
                    }
                    if (cache != null && cache.size() > 0)
                        ret = cache.get(key);
                }
            } else
            {
                loadRegistry();
            }
            // Example: cache {a=x}, no query running: the key misses, loadRegistry is called, then
            // "downloader_init_state"="1" is written and "1" returned.
            if (ret == null && key.equals("downloader_init_state"))
            {
                // let's see if we can update
                if (cache != null && cache.size() > 0)
                    putSetting("downloader_init_state", "1");
                ret = "1";
            }
        }
        return ret;
    }

    @Override
    public synchronized void putSetting(String key, String value)
    {
        // The update selects the row by name=? with the key as argument; onUpdateComplete ignores
        // the result.
        ContentValues cv = new ContentValues();
        cv.put("name", key);
        cv.put("value", value);
        // The cache is copied and swapped rather than changed in place, so a reader holding the
        // old volatile reference never sees a map being modified. Before the first load the cache
        // is null and is not created here.
        HashMap<String, String> current = cache;
        if (current != null)
        {
            HashMap<String, String> updated = new HashMap<>(current);
            updated.put(key, value);
            cache = updated;
        }
        if (queryHandler != null)
        {
            // Values written before the query handler existed are held in pendingValues and sent
            // along with the next update.
            if (pendingValues != null)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Applying saved values");
                }
                // A pending key equal to the current key is skipped because the value sent below
                // supersedes it. Example: pending {a=1, b=2} and putSetting("a", "3") sends b=2,
                // then a=3.
                for (String pendingKey : pendingValues.keySet())
                {
                    if (pendingKey.equals(key))
                        continue;
                    ContentValues pending = new ContentValues();
                    pending.put("name", pendingKey);
                    pending.put("value", pendingValues.getAsString(pendingKey));
                    queryHandler.startUpdate(1, null,
                            RegistryColumns.registryUri(mName), pending, "name=?",
                            new String[]{pendingKey});
                }
                pendingValues = null;
            }

            queryHandler.startUpdate(1, null,
                    RegistryColumns.registryUri(mName), cv, "name=?",
                    new String[]{key});
        } else
        {
            // save for later
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("Storing values as queryHandler not yet available");
            }
            if (pendingValues == null)
            {
                pendingValues = new ContentValues();
            }
            // ContentValues.put overwrites an existing key, so only the latest pending value per
            // key is kept.
            pendingValues.put(key, value);
        }
    }


    /**
     * Set on the handler thread by the startup runnable; null until then, which is what routes
     * writes to pendingValues.
     */
    public QueryHandler queryHandler;
    public SettingsObserver observer = null;
    /**
     * Null until the first query completes; after that it is only ever replaced as a whole map.
     */
    public volatile HashMap<String, String> cache = null;
    public ContentResolver mResolver;
    public String mName;
    /**
     * True from startQuery until onQueryComplete, so at most one query is in flight per instance.
     */
    public boolean queryStarted = false;
    public Handler handler = null;
    /**
     * Turns true once, at the first completed query, and is not reset here.
     */
    public boolean loaded = false;
    public ContentValues pendingValues = null;
    public final Lock lock;
    public final Condition loadedCondition;
    public List<RegistryListener> observers;
    /**
     * Set while a reload message is queued, so bursts of change notifications produce one reload.
     */
    public AtomicBoolean messagePending;
    public HandlerThread handlerThread;
    /**
     * Static, so every instance shares one cached media path; "" means none is recorded yet.
     */
    public static final AtomicReference<String> basePath = new AtomicReference<>("");
    /**
     * Every query is started and cancelled with this same token.
     */
    public static int queryToken = 0;

    /**
     * Provider calls run on AsyncQueryHandler's worker thread, and callbacks come back on the
     * looper of the thread that built this handler, which is the registry handler thread since it
     * is created in the startup runnable.
     */
    public class QueryHandler extends AsyncQueryHandler
    {
        public QueryHandler(ContentResolver cr)
        {
            super(cr);
        }

        @Override
        public Handler createHandler(Looper looper)
        {
            // The wrapper keeps an exception thrown by a provider operation from leaving the
            // worker's message handling; it is only logged.
            return new SafeWorkerHandler(looper);
        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result)
        {
        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri)
        {
        }

        /**
         * Builds the map from column 0 as name and column 1 as value; a repeated name keeps the
         * later row. A null or empty cursor yields an empty map and still counts as loaded.
         */
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            HashMap<String, String> map;

            if (null != cursor && cursor.getCount() > 0)
            {
                boolean more = cursor.moveToFirst();
                map = new HashMap<>();
                while (more)
                {
                    String key = cursor.getString(0);
                    String val = cursor.getString(1);
                    map.put(key, val);
                    more = cursor.moveToNext();
                }
            } else
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Registry instance query empty");
                }
                map = new HashMap<>();
            }
            // The cache is published before the signal below, so woken readers see the new map.
            cache = map;
            if (null != cursor)
            {
                cursor.close();
            }
            try
            {
                lock.lock();
                // A new observer is registered before the old one is released, leaving one
                // registration per instance after each load.
                SettingsObserver observerTmp = new SettingsObserver(ContentRegistry.this, mResolver, mName);
                if (null != observer)
                {
                    observer.release();
                    observer = null;
                }
                observer = observerTmp;
                queryStarted = false;
                // Wakes every getSetting caller waiting for this load.
                loadedCondition.signalAll();
                if (!loaded)
                {
                    loaded = true;
                    notifyObservers();
                }
            } catch (Exception e)
            {
                CnCLogger.Log.error("Lock Failed in onQueryComplete", e);
            } finally
            {
                try
                {
                    lock.unlock();
                } catch (Exception e)
                {
                    CnCLogger.Log.error("Lock release Failed in onQueryComplete", e);
                }
            }
        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result)
        {
        }

        public class SafeWorkerHandler extends AsyncQueryHandler.WorkerHandler
        {
            public SafeWorkerHandler(Looper looper)
            {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    super.handleMessage(msg);
                } catch (Exception e)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("Exception in registry async handler: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Registered with no handler and with descendant URIs included; onChange only schedules a
     * reload on the registry handler thread.
     */
    public static class SettingsObserver extends ContentObserver
    {
        public ContentResolver rslv;
        public ContentRegistry instance;

        public SettingsObserver(ContentRegistry instance, ContentResolver resolver, String name)
        {
            super(null);
            rslv = resolver;
            this.instance = instance;
            rslv.registerContentObserver(RegistryColumns.registryUri(name), true, this);
        }

        public void release()
        {
            try
            {
                rslv.unregisterContentObserver(this);
            } catch (Exception e)
            {
                CnCLogger.Log.error("Observer release failed", e);
            }
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (null != getHandler(instance))
            {
                // We are actually accumulating settings changes into a single message to do.
                if (getMessagePending(instance).compareAndSet(false, true))
                {
                    Message msg = getHandler(instance).obtainMessage(1, instance);
                    getHandler(instance).sendMessageDelayed(msg, 100); // delay it a bit
                }
            }
        }
    }

    /**
     * Static, so the target registry is taken from msg.obj instead of an outer reference.
     */
    public static class RegistryHandler extends Handler
    {
        public RegistryHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1: // updating settings
                    try
                    {
                        ContentRegistry instance = (ContentRegistry) msg.obj;
                        // The flag is cleared before reloading, so changes arriving during the
                        // reload can schedule another message; loadRegistry does nothing while a
                        // query is still running.
                        getMessagePending(instance).set(false);
                        instance.loadRegistry();
                    } catch (Exception e)
                    {

                    }
                    break;
                default:
                    break;

            }

        }
    }

    /**
     * Posts a task that calls each queued listener, logging any exception so the rest still run,
     * then clears the list so each queued listener is called once.
     */
    public final void notifyObservers()
    {

        CommonUtil.postToLooper(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    lock.tryLock(100, TimeUnit.MILLISECONDS);
                } catch (Exception e)
                {
                    CnCLogger.Log.warn("Exception while locking to notify observers");
                }
                for (RegistryListener l : getObservers(ContentRegistry.this))
                {
                    try
                    {
                        l.registryLoaded();
                    } catch (Exception e)
                    {
                        CnCLogger.Log.warn("Exception in registryLoaded", e);
                    }
                }
                getObservers(ContentRegistry.this).clear();
                try
                {
                    lock.unlock();
                } catch (Exception e)
                {
                    CnCLogger.Log.warn("Exception while unlocking to notify observers");
                }
            }
        });
    }

    /**
     * Builds the thread and its RegistryHandler; the posted runnable creates the QueryHandler on
     * that thread, starts the first load, and releases the constructor's semaphore.
     */
    public final void startHandlerThread(final Semaphore sema)
    {
        handlerThread = new HandlerThread("RegistryOpThread", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        handler = new RegistryHandler(handlerThread.getLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setQueryHandler(ContentRegistry.this, new QueryHandler(mResolver));
                loadRegistry();
                try
                {
                    sema.release();
                } catch (Exception ignored)
                {
                }
            }
        });
    }

    /**
     * Does nothing on the main looper. Elsewhere, under the lock, it starts a query only if none
     * is running and the query handler exists.
     */
    public void loadRegistry()
    {

        if (Looper.myLooper() != Looper.getMainLooper())
        {
            try
            {
                lock.lock();
                if (!queryStarted && queryHandler != null)
                {
                    queryStarted = true;
                    queryHandler.startQuery(queryToken, null, RegistryColumns.registryUri(mName), RegistryColumns.columns,
                            null, null, null);
                }
            } catch (Exception e)
            {
                CnCLogger.Log.warn("Lock Failed in registry load", e);
            } finally
            {
                try
                {
                    lock.unlock();
                } catch (Exception e)
                {
                    CnCLogger.Log.warn("Lock release Failed in registry load", e);
                }
            }
        }
    }

    // Static Access methods
    public static QueryHandler setQueryHandler(ContentRegistry instance, QueryHandler value)
    {
        instance.queryHandler = value;
        return value;
    }

    public static SettingsObserver setObserver(ContentRegistry instance, SettingsObserver value)
    {
        instance.observer = value;
        return value;
    }


    public static HashMap setCache(ContentRegistry instance, HashMap cache)
    {
        instance.cache = cache;
        return cache;
    }

    public static List<RegistryListener> getObservers(ContentRegistry instance)
    {
        return instance.observers;
    }

    public static boolean setQueryStarted(ContentRegistry instance, boolean started)
    {
        instance.queryStarted = started;
        return started;

    }

    public static SettingsObserver getObserver(ContentRegistry instance)
    {
        return instance.observer;
    }

    public static boolean setLoaded(ContentRegistry instance, boolean value)
    {
        instance.loaded = value;
        return value;
    }

    public static Condition getLoadedCondition(ContentRegistry instance)
    {
        return instance.loadedCondition;
    }

    public static boolean getLoaded(ContentRegistry instance)
    {
        return instance.loaded;
    }

    public static void notifyRegistryLoaded(ContentRegistry instance)
    {
        instance.notifyObservers();
    }

    public static Handler getHandler(ContentRegistry instance)
    {
        return instance.handler;
    }

    public static AtomicBoolean getMessagePending(ContentRegistry instance)
    {
        return instance.messagePending;
    }
}
