/*
 * Keeps directories in existence by watching them with Android FileObserver and recreating them
 * when they are deleted. monitor checks that the main path is a directory and creates each
 * dependant path; watch then builds a PathObserver whose constructor blocks until it and its
 * dependant observers are verified and watching. Each refresh stops watching, verifies (recreating
 * missing paths, dependants first), then starts watching again, which in turn brings up any
 * unwatched dependants. A self-deletion event repeats that cycle under the observer's own lock.
 * The outer lock guards the watchers map for monitor, unwatchAll and isMonitored.
 */
package app.filewatch;

import android.os.FileObserver;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class monitors directory paths. It monitors paths, and tries to recreate them if they are deleted.
 *
 */
public class DirectoryMonitor
{
    /**
     * Incremented by every constructor call, including calls made outside the holder, since the
     * constructor is public.
     */
    public static int instanceCount;

    /**
     * Gets the instance
     *
     * @return the singleton instance
     */
    public static DirectoryMonitor getInstance ()
    {
        // The holder class is initialized on first access, so the shared instance is built lazily
        // and only once under the JVM's class initialization rules.
        return DirectoryMonitor.InstanceHolder.instance;
    }

    public DirectoryMonitor ()
    {
        instanceCount++;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.debug("Instantiated %s times", instanceCount);
        }

        // Keys are the main paths passed to watch; each value is the observer tree for that path.
        watchers = new ConcurrentHashMap<String, PathObserver>();
    }

    public static class InstanceHolder
    {
        public static final DirectoryMonitor instance = new DirectoryMonitor();
    }

    /**
     * Observes one path for deletion; a main observer owns a map of dependant observers keyed by
     * path, and stop, verify and start cascade from parent to dependants.
     */
    public class PathObserver extends FileObserver
    {
        /**
         * Filled only in the constructors; keys are dependant path strings, so a duplicate
         * dependant replaces the earlier observer for that path.
         */
        public ConcurrentHashMap<String, PathObserver> children = new ConcurrentHashMap<String, PathObserver>();

        /**
         * watching tracks whether super.startWatching is in effect; verified holds the result of
         * the last verify, later overwritten by startWatching with whether the path exists.
         */
        public AtomicBoolean watching = new AtomicBoolean(false);
        public AtomicBoolean verified = new AtomicBoolean(false);
        public AtomicInteger depth = new AtomicInteger(0);


        /**
         * Per-observer reentrant lock that serializes ensureWatching, which may run both from the
         * constructor and from onEvent on the FileObserver thread.
         */
        public ReentrantLock lock = new ReentrantLock();

        /**
         * "0" for a main observer; dependants get "0_" plus their index, e.g. the third dependant
         * is "0_2". Used in log messages and as the verify source.
         */
        public String tag = "0";
        public String path;

        public PathObserver (String path, String... children)
        {
            // Main paths listen for both self-deletion and deletions inside the directory (0x600),
            // but only DELETE_SELF triggers recovery in onEvent.
            super(path, INTERNAL_FILE_OBSERVER_MASK);
            this.path = path;

            for (int i = 0; i < children.length; i++)
            {
                // Dependants are created with no children of their own and are not started here;
                // ensureWatching below starts them through startWatching.
                PathObserver oa = new PathObserver(i, children[i]);
                this.children.put(children[i], oa);
            }
            // Blocks the constructor until the tree is verified and watching, or until
            // verification fails.
            ensureWatching();
        }

        public PathObserver (int i, String path, String... children)
        {
            // Dependants listen only for their own deletion.
            super(path,  MINIMUM_FILE_OBSERVER_MASK);
            this.path = path;
            this.tag = this.tag + "_" + i;
            for (int j = 0; j < children.length; j++)
            {
                PathObserver oa = new PathObserver(j, children[j]);
                this.children.put(children[j], oa);
            }
        }

        public void refresh()
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("+ %s with path: %s", this.tag, this.path);
            }

            // Order matters: stopping first keeps startWatching's already-watching guard from
            // skipping, and verifying before starting gives startWatching a fresh verified flag.
            this.stopWatching();
            this.verify(tag);
            this.startWatching();

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("- %s with path: %s", this.tag, this.path);
            }
        }

        /**
         * Dependants are verified first, so they are recreated before the main path is checked;
         * one failed dependant makes the whole result false even if the main path exists.
         */
        public final boolean verify(String source)
        {
            boolean out = true;
            boolean verbose = CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG);

            if (verbose)
            {
                String s = TextUtils.isEmpty(source) ? "null" : source;
                CnCLogger.Log.debug("Verification request from %s for %s with path: %s", s, this.tag, this.path);
                CnCLogger.Log.debug("Verifying dependants for: %s", this.tag);
            }

            for (Enumeration<PathObserver> e = children.elements(); e.hasMoreElements();)
            {
                PathObserver next = e.nextElement();

                // Passes this tag as the source so the dependant's log names its parent.
                if (!next.verify(this.tag))
                {
                    out = false;
                    CnCLogger.Log.error("Verification of dependant %s with path:  %s  FAILED", next.tag, next.path);
                }
            }

            File f = new File(this.path);
            if (!f.exists())
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("path for %s does not exist creating", this.tag);
                }

                // Creates the missing path; a false return marks verification failed, which then
                // keeps startWatching from starting.
                boolean res = CommonUtil.StoragePaths.ensureDirectoryPath(this.path);

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("main path creation returned: %s", res);
                }

                if (!res)
                {
                    out = false;
                }
            }

            // Stored so startWatching and ensureWatching can read the outcome without verifying
            // again.
            this.verified.set(out);

            return out;
        }

        /**
         * Holds this observer's lock and repeats refresh until both flags are true. It returns
         * early, leaving this observer not watching, if the path cannot be verified.
         */
        public void ensureWatching()
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("+ %s with path: %s", this.tag, this.path);
            }

            try
            {
                lock.lock();
                boolean done = false;
                // Loops while watching is true but verified is false. Example: verify succeeds,
                // the directory is deleted before startWatching's final existence check, verified
                // becomes false, and the next refresh recreates it.
                while(!done)
                {
                    this.refresh();
                    if (this.verified.get() && this.watching.get())
                    {
                        done = true;
                    }
                    else if (!this.watching.get())
                    {
                        // Reached when verification failed, because startWatching refuses to start
                        // an unverified observer.
                        CnCLogger.Log.error("Could not verify %s with path: %s - not watching", this.tag, this.path);
                        done = true;
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }

        @Override
        public void onEvent (int event, String path)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("%s Received event %s for %s", this.tag, event, path);
            }

            // Compares the whole event value, so only an event equal to DELETE_SELF alone triggers
            // recovery; DELETE events from the main path's mask are only logged.
            if ((event == FileObserver.DELETE_SELF))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("%s Received a Self Deletion event for %s", this.tag, path);
                }

                // Runs on the FileObserver's event thread and blocks it until the path is
                // recreated and watched again or verification fails.
                ensureWatching();
            }
        }

        @Override
        public void startWatching()
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug(" %s with path: %s", this.tag, this.path);
            }

            // Two guards: an observer already watching is left alone, and an unverified one is
            // never started.
            boolean start = !this.watching.get();

            if (!start)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Already watching %s with path: %s will return NOOP.", this.tag, this.path);
                }
                return;
            }

            start = this.verified.get();
            if (!start)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Cannot watch - not verified %s with path: %s will return NOOP.", this.tag, this.path);
                }
                return;
            }

            super.startWatching();
            this.watching.set(true);

            // After the parent starts, each dependant that is not watching or not verified runs
            // its own ensureWatching, taking that dependant's lock and possibly recreating its
            // path.
            for (Enumeration<PathObserver> e = children.elements(); e.hasMoreElements();)
            {
                PathObserver next = e.nextElement();
                start = !next.watching.get();
                start = start || !next.verified.get();

                if (start)
                {
                    next.ensureWatching();
                }
            }

            // Rechecks existence after starting; if the path vanished meanwhile, ensureWatching
            // sees verified false and refreshes again.
            this.verified.set((new File(this.path)).exists());
        }

        @Override
        public void stopWatching()
        {
            // Dependants are stopped only when the parent was watching; an idle parent returns
            // before reaching them.
            if (!this.watching.get())
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Already not watching %s with path: %s will return NOOP.", this.tag, this.path);
                }
                return;
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("stopwatching %s with path: %s", this.tag, this.path);
            }

            super.stopWatching();
            this.watching.set(false);
            for (Enumeration<PathObserver> e = children.elements(); e.hasMoreElements();)
            {
                PathObserver next = e.nextElement();
                next.stopWatching();
            }
        }

    }

    /**
     * Guards the watchers map for monitor, unwatchAll and isMonitored; watch and unwatch do not
     * take it themselves.
     */
    public ReentrantLock lock = new ReentrantLock();

    public ConcurrentHashMap<String, PathObserver> watchers;


    /**
     * The path must be a key of watchers: remove returns null otherwise, and stopWatching is then
     * called on that result.
     */
    public final void unwatch(String path)
    {
        // The entry is removed from watchers, so isMonitored returns false for this path
        // afterwards. unwatchAll clears the map.
        PathObserver po = watchers.remove(path);
        po.stopWatching();
    }

    /**
     * Construction blocks until the observer tree is watching or fails verification; put then
     * replaces any observer already stored for the same path without stopping it, which monitor
     * avoids by checking isMonitored first.
     */
    public final void watch(String path, String... dependants)
    {
        PathObserver po = new PathObserver(path, dependants);
        watchers.put(path, po);
    }

    /**
     * Returns true if the directory already exists, if the helper reports success, or if the
     * helper reports failure but the directory exists afterwards.
     */
    public final boolean ensureDirectory(File dir)
    {
        boolean out = dir.exists();

        if (!out)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("The path '%s' does not yet exist - creating", dir.getAbsolutePath());
            }

            if (!(CommonUtil.StoragePaths.ensureDirectory(dir)))
            {
                if (dir.exists())
                {
                    out = true;
                }
                else
                {
                    out = false;
                }
            }
            else
            {
                out = true;
            }

            if (!out)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("The path '%s' does not exist after creation - create failed", dir.getAbsolutePath());
                }
            }
        }

        return out;
    }

    /**
     * <p>
     * Monitors the passed in path, which must be an existing directory. This is a blocking call.
     * </p>
     * <p>
     * It will optionally monitor the given dependant paths, creating them if they don't exist.
     * </p>
     *
     *  @param path the path to monitor
     *  @param dependants paths to create and monitor - these are dependants
     *  @return true if the path is monitored else false
     */
    public boolean monitor(String path, String... dependants)
    {
        // Stays true; every failure path returns false directly.
        boolean out = true;
        try
        {
            this.lock.lock();

            // The lock is reentrant, so isMonitored can lock again while this method holds it.
            boolean result = this.isMonitored(path);
            if (result)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("The path '%s' already monitored. return true", path);
                }
                return true;
            }

            File p = new File(path);
            // isDirectory is false for a missing path, so the main path must already exist; it is
            // not created here.
            result = p.isDirectory();
            if (!result)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("The path '%s' is not for a directory. return false", path);
                }
                return false;
            }

            // With the path just confirmed as a directory this normally succeeds, and a false
            // result is only logged, not returned.
            result = this.ensureDirectory(p);

            if (!result)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug("Could not create main file path. return false");
                }
            }

            // Dependants are created in order; the first failure returns false without watching,
            // leaving any dependants already created in place.
            for (int i = 0; i < dependants.length; i++)
            {
                File f = new File(dependants[i]);
                result = this.ensureDirectory(f);

                if (!result)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.debug("Could not create dependant path '%s'. returning false", dependants[i]);
                    }
                    return false;
                }
            }

            // Runs while holding the lock, so other monitor, unwatchAll and isMonitored calls wait
            // until the observer finishes its blocking start.
            this.watch(path, dependants);
        }
        finally
        {
            this.lock.unlock();
        }

        return out;
    }

    /**
     * unwatch all watched directories
     */
    public void unwatchAll()
    {
        try
        {
            this.lock.lock();
            Set<String> keys = this.watchers.keySet();
            // ConcurrentHashMap key-set iteration is weakly consistent, so entries removed by
            // unwatch during the loop do not cause a ConcurrentModificationException.
            for (String s : keys)
            {
                unwatch(s);
            }
            this.watchers.clear();
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * is the path monitored here
     *
     * @param path the main path
     * @return true if monitored else false
     */
    public boolean isMonitored(String path)
    {
        boolean out = false;
        try
        {
            this.lock.lock();
            Set<String> keys = this.watchers.keySet();

            // Exact string match: the same directory written differently, such as with a trailing
            // slash, counts as not monitored.
            out = keys.contains(path);

        }
        finally
        {
            this.lock.unlock();
        }
        return out;
    }

    /**
     * FileObserver mask for dependant paths: DELETE_SELF
     */
    private static final int MINIMUM_FILE_OBSERVER_MASK = 0x00000400;

    /**
     * FileObserver mask for main paths: DELETE_SELF | DELETE
     */
    private static final int INTERNAL_FILE_OBSERVER_MASK = 0x00000600;

}
