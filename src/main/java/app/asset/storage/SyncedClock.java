/*
 * Keeps a corrected wall-clock time for the app by tying a network time (from NTP, an HTTP Date
 * header or HeartbeatClient) to SystemClock.elapsedRealtime, so later reads count forward from
 * that point without trusting the device clock. Two such pairs, networkTime/elapsedRef and
 * serverTime/serverElapsedRef, plus systemTimeRef, sit under lock; they are persisted with a
 * SHA-256 signature in ConfigRegistry and reloaded at construction and in refreshState. start()
 * must run before any work is scheduled: it creates the handler thread that ConnectivityCheckTask
 * and SyncTask are posted to, and until then the schedule methods post nothing. A connectivity
 * check calls setPausedState, which posts a SyncTask when the stored time is stale. Each persisted
 * update is broadcast to other processes of the package, whose TimeChangeReceiver marks that clock
 * stale when it differs by more than 5 seconds.
 */
package app.asset.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.HeartbeatClient;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class SyncedClock implements PlaybackTimer {
    public SyncedClock(Context appCtx, String baseUrl, ConfigRegistry registry) {
        this.context = appCtx;
        this.appId = baseUrl;
        this.settings = registry;
        connected = new AtomicBoolean(false);
        connectivityRef = new AtomicReference<>(null);
        syncRef = new AtomicReference<>(null);
        sntp = new NtpClient();
        // Runs before any handler exists, so it can only fill the in-memory fields from the
        // registry; if the registry is not loaded yet, nothing is read.
        loadPersistedTime();
        // The handler is still null here, so this posts nothing; start() calls initSchedule again
        // once the handler thread exists.
        initSchedule();
        updateAction = appId + ".PROCESS_TIME_UPDATE";
        receiver = new TimeChangeReceiver(this);
    }

    @Override
    public synchronized void start() {
        CnCLogger.Log.debug("Resuming clock");
        // start and stop are reference counted: only the first start builds the thread and
        // registers the receiver. For example, start, start, stop leaves the thread running until
        // one more stop.
        if (activeCount.incrementAndGet() == 1) {
            timeThread = new HandlerThread("VirtuosoClockUpdates");
            try {
                timeThread.start();
            } catch(IllegalStateException e){
                // The failure is only logged, and the handler is still built from this thread's
                // looper on the next line.
                CnCLogger.Log.error("Failed to start message handler thread on downloader. Nothing will download");
            }
            handler = new Handler(timeThread.getLooper());
            // Now that a handler exists, the first connectivity check can actually be posted,
            // after at least 2 seconds.
            initSchedule();
            // Registered for updateAction, which broadcastUpdate sends from every process
            // including this one; the receiver skips broadcasts that carry its own pid.
            context.registerReceiver(receiver, new IntentFilter(updateAction));
        }
    }

    @Override
    public void setPausedState(boolean state) {
        // The argument is the connectivity result; SyncTask.run reads this flag before it tries
        // any time source.
        connected.set(state);
        // Clears the pending-check slot only if it still holds the last posted check, so
        // scheduleConnectivityCheck can post a new one.
        connectivityRef.compareAndSet(connectivityTask, null);
        if(state){
            failedChecks.set(0);
        }
        // When connected and the stored time is stale, a sync is posted after 1 second. Otherwise
        // the failure count rises and a check is retried in 5 seconds while the count stays below
        // 4. Starting from 0, the counts 1, 2 and 3 each post a check and count 4 stops, until
        // refreshState or SyncTask resets the counter. scheduleConnectivityCheck also posts only
        // while needsSync() is true.
        if(state && needsResync()){
            scheduleQuickSync();
        } else {
            if(failedChecks.incrementAndGet()<4){
                scheduleConnectivityCheck(5);
            }
        }
    }

    @Override
    public synchronized void stop() {
        CnCLogger.Log.debug("Pausing clock");
        int left = activeCount.decrementAndGet();
        // A negative count means stop was called more often than start; it is clamped back to 0,
        // and teardown does not run again.
        if (left < 0) {
            CnCLogger.Log.error("Clock reference count out of sync at value " + left);
            activeCount.compareAndSet(left, 0);
        }

        // Teardown happens only when the count is exactly zero. Nulling the handler turns both
        // schedule methods into no-ops until the next start.
        if (left == 0) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            timeThread.quit();
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void reset() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("timeChanged");
        }
        // After a device clock change, the known pairs are written again with the current system
        // time. This moves systemTimeRef to the new clock, so the system < ref test in needsResync
        // does not keep firing, clears forceResync, persists the values and notifies other
        // processes. It is skipped when no time has been obtained yet.
        synchronized (lock) {
            if (networkTime > 0 || serverTime > 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("timeChanged - storing new system time");
                }
                broadcastUpdate(System.currentTimeMillis(), networkTime, elapsedRef, serverTime, serverElapsedRef);
            }
        }
    }


    @Override
    public PlaybackTimer copy() {
        // Returns this same instance, not a new object, after forcing a resync; every caller
        // shares its state.
        SyncedClock copy  = this;
        copy.markStale();
        return copy;
    }

    @Override
    public long getElapsed() {
        // Network time wins, then server time, then the device clock. Each pair counts forward on
        // the monotonic elapsed clock: networkTime 1,000,000 with elapsedRef 50,000 and
        // elapsedRealtime now 80,000 gives 1,030,000, whatever the wall clock says.
        synchronized (lock) {
            if (networkTime > 0) {
                return networkTime + SystemClock.elapsedRealtime() - elapsedRef;
            } else if (serverTime > 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Using server time");
                }
                return (serverTime + SystemClock.elapsedRealtime() - serverElapsedRef);
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("Using System time");
        }
        return System.currentTimeMillis();
    }

    @Override
    public boolean isRunning() {
        // Server-only time counts as running only while no resync is forced. Missing network time
        // also posts a connectivity check in 5 seconds, if none is pending and the handler exists.
        boolean running =  networkTime > 0 || (serverTime > 0 && !forceResync);
        if(networkTime <= 0){
            scheduleConnectivityCheck(5);
        }
        return running;
    }

    @Override
    public void update(long r1, long r2, long r3, long r4) {
        // Estimates the remote clock at the moment of the call. r1 is the local send time, r2 the
        // estimated local receive time, r3 the elapsed time at receipt and r4 the remote time. The
        // offset is the average of r4 - r1 and r4 - r2, added to r2. With r1 = 1000, r2 = 1200, r4
        // = 2000 and no elapsed change, (1000 + 800) / 2 + 1200 = 2100.
        long networkTime = ((r4 - r1) + (r4 - r2)) / 2 + r2 + SystemClock.elapsedRealtime() - r3;
        // The result is stored as the server pair with reference r3; the current network pair is
        // kept unchanged.
        broadcastUpdate(System.currentTimeMillis(), this.networkTime, elapsedRef, networkTime, r3);
    }

    public final long toSeconds(long time){
        // Integer division truncates, so 1999 ms gives 1 second.
        return time/1000;
    }

    @Override
    public long getDuration() {
        return toSeconds(getElapsed());
    }

    @Override
    public PlaybackTimer snapshot() {
        // Refreshes stale state first, then returns this same instance.
        refreshState();
        return this;
    }

    public final void initSchedule() {
        // Two seconds is also the smallest delay scheduleConnectivityCheck accepts.
        scheduleConnectivityCheck(2);
    }

    public final void scheduleQuickSync() {
        scheduleSync(1);
    }

    public SyncedClock markStale() {
        // Makes needsSync and needsResync return true and stops isRunning from accepting
        // server-only time, until storeTimes with persistUpdate clears the flag.
        forceResync = true;
        refreshState();
        return this;
    }

    // server date header format is "EEE, dd MMM yyyy HH:mm:ss z"
    public synchronized long parseServerDate(String date){
        // Zero means the date could not be parsed; callers accept only values above 0. The method
        // is synchronized because the shared SimpleDateFormat keeps internal state while parsing.
        long returnValue = 0;
        try {
            returnValue = dateFormat.parse(date).getTime();
        } catch (ParseException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Invalid date parsed in heartbeat header: " + date + " : " + e.getMessage());
            }
        }
        return returnValue;
    }

    public SyncedClock refreshState() {
        // A task reference that was scheduled more than 2 minutes ago is dropped, so
        // scheduleQuickSync can post a fresh one instead of being blocked by it.
        SyncTask task = syncRef.get();
        if (task != null && isSyncStale()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("time sync stale - reseting in reload");
            }
            syncRef.set(null);
            scheduleQuickSync();
        }

        // Reloads storage when either pair is missing. If network time is still absent afterwards,
        // the failure counter is reset so the connectivity-check chain from setPausedState can
        // start again, beginning 4 seconds from now.
        if (networkTime <= 0 || serverTime <= 0) {
            loadPersistedTime();
            if (networkTime <= 0) {
                failedChecks.set(0);
                scheduleConnectivityCheck(4);
            }

        }
        return this;
    }

    public void applyNtpResponse(long r1, long r2, long r3, long r4) {
        // Same estimate as update, but stored as the network pair with reference r3, keeping the
        // server pair.
        long networkTime = ((r4 - r1) + (r4 - r2)) / 2 + r2 + SystemClock.elapsedRealtime() - r3;
        broadcastUpdate(System.currentTimeMillis(), networkTime, r3, serverTime, serverElapsedRef);
    }

    public boolean isSyncStale() {
        // lastSyncElapsed is set when a SyncTask is posted, so a pending task counts as stale
        // 120,000 ms after it was scheduled.
        return (SystemClock.elapsedRealtime() - lastSyncElapsed) > TIME_SYNC_ROUTINE_INTERVAL;
    }

    public boolean syncFromHttpDate(String url){
        Response response = null;
        // r1 and rl are the system and elapsed times before the request, and r3 is the elapsed
        // time after it. r4 = r1 + (r3 - rl) estimates the system time at the reply using the
        // monotonic clock, so a wall-clock change during the call cannot skew it. For example, r1
        // = 10,000, rl = 500 and r3 = 800 give r4 = 10,300.
        long r1=0, r4=0, rl=0, r3=0;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .sslSocketFactory(CommonUtil.getSocketFactory(),CommonUtil.getTrustManager());

            CommonUtil.enableTls12(builder);

           OkHttpClient client = builder.build();

           okhttp3.Request.Builder builder1 = new okhttp3.Request.Builder();
            // A HEAD request is used because only the Date response header is read.
            builder1.url(url).head();

            okhttp3.Request request = builder1.build();

            r1 = System.currentTimeMillis();
            rl = SystemClock.elapsedRealtime();

            response = client.newCall(request).execute();
            r3 = SystemClock.elapsedRealtime();
            r4 = r3 - rl + r1;
            int responseCode = response.code();

            // A non-200 status is only logged; the Date header of that response is still used
            // below.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                CnCLogger.Log.warn("Alternative time FAILURE: "+responseCode);
            }
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Could not complete heartbeat api request: " + e.getMessage());
        }

        // response stays null when the call threw before returning, and the method then returns
        // false. The header is read before the body is closed.
        if(response != null){
            String s = response.header("date");
            response.close();
            if(s != null) {
                long serverDate = parseServerDate(s);
                if(serverDate > 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Updating virtuoso clock from external server time");
                    }
                    // Argument order maps to applyNtpResponse(r1, r2, r3, r4): the send time, the
                    // receive estimate, the elapsed reference and the server date, which has
                    // one-second resolution.
                    applyNtpResponse(r1, r4, r3, serverDate);
                    return true;
                }
            }
        }
        return false;
    }

    public final synchronized void scheduleConnectivityCheck(long delaySeconds) {
        // At most one check is pending at a time. The slot must be empty, a sync must be needed
        // and the handler must exist. compareAndSet keeps a concurrent caller from posting a
        // second job. Delays below 2 seconds are raised to 2, so 1 becomes 2000 ms and 5 stays
        // 5000 ms.
        if (connectivityRef.get() == null && needsSync() && handler != null) {
            ConnectivityCheckTask job = new ConnectivityCheckTask();

            if (connectivityRef.compareAndSet(null, job)) {
                connectivityTask = job;
                handler.postDelayed(job, (delaySeconds < 2 ? 2 : delaySeconds) * 1000);
            }
        }
    }

    public final synchronized void scheduleSync(long delay) {
        // Same stale-task rule as refreshState: a pending task older than 2 minutes no longer
        // blocks a new one.
        SyncTask task = syncRef.get();
        if (task != null && isSyncStale()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("time sync stale - reseting");
            }
            syncRef.set(null);
            task = null;
        }

        // Delay is in seconds. lastSyncElapsed records the posting moment, which isSyncStale
        // measures from.
        if (task == null && handler != null) {
            task = new SyncTask();
            if (syncRef.compareAndSet(null, task)) {
                syncTask = task;
                handler.postDelayed(syncTask, delay * 1000);
                lastSyncElapsed = SystemClock.elapsedRealtime();
            }
        }
    }

    public void broadcastUpdate(long remoteSystemTime, long remoteNetworkTime, long remoteElapsed,
                                 long remoteServerTime, long remoteServerElapsed) {

        // Stores and persists first, so the time sent below already reflects the new values.
        storeTimes(remoteSystemTime, remoteNetworkTime, remoteElapsed, remoteServerTime, remoteServerElapsed, true);

        int pid = android.os.Process.myPid();
        long time = getElapsed();

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("Broadcasting clock update from " + pid + " at time " + time);
        }
        // Limited to this package. The pid lets each receiver ignore its own broadcast, and time
        // is this process's corrected time for comparison.
        Intent intent = new Intent();
        intent.setAction(updateAction);
        intent.putExtra("pid", pid);
        intent.putExtra("time", time);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Stores the times in memory and, if persistUpdate is set, persists them
     */
    public final void storeTimes(long system, long network, long reference, long server, long serverReference, boolean persistUpdate) {
        synchronized (lock) {
            // Only persisted updates clear forceResync; loads from storage pass false, so a resync
            // forced during loading, such as after a reboot, survives.
            if (persistUpdate)
                forceResync = false;

            elapsedRef = reference;
            networkTime = network;
            systemTimeRef = system;
            serverTime = server;
            serverElapsedRef = serverReference;
        }
        // persist outside the lock
        if (persistUpdate)
            persistTimes(system, network, reference, server, serverReference);
    }

    public final void persistTimes(long system, long network, long reference, long server, long serverReference) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("Storing s:" + system + " n:" + network + " r:" + reference + "svr:" + server + " sref::" + serverReference);
        }
        // Five colon-separated values plus their signature make six fields, the layout that
        // loadPersistedTime accepts. The hex digest has no colons, so splitting is unambiguous.
        String time = system + ":" + network + ":" + reference + ":" + server + ":" + serverReference;
        String t2 = time + ":" + computeSignature(time);
        settings.putSetting(NTP_SYNC_KEY, t2);
    }

    /**
     * Checks are stale after 5 minutes (300,000 ms) of elapsed time, or when any value is unset,
     * the device or elapsed clock is behind its reference, or a resync is forced. The fields are
     * read before entering the lock.
     */
    public boolean needsSync() {
        long system = System.currentTimeMillis();
        long time = networkTime;
        long ref = systemTimeRef;
        long elapsed = SystemClock.elapsedRealtime();
        long eref = elapsedRef;
        synchronized (lock) {
            return forceResync
                    || time == 0
                    || ref == 0
                    || eref == 0
                    || system < ref
                    || elapsed < eref
                    || (elapsed - eref) > 300000L;
        }
    }

    /**
     * Like needsSync but with a one-day window, and it also fires when the device clock is more
     * than a day past systemTimeRef. A sync 6 minutes ago makes needsSync true but needsResync
     * false, so connectivity checks continue while a new query waits.
     */
    public boolean needsResync() {
        synchronized (lock) {
            long system = System.currentTimeMillis();
            long ref = systemTimeRef;
            long elapsed = SystemClock.elapsedRealtime();
            long eref = elapsedRef;
            long time = networkTime;
            return forceResync
                    || time == 0
                    || ref == 0
                    || eref == 0
                    || system < ref
                    || (system - ref) > ONE_DAY
                    || elapsed < eref
                    || (elapsed - eref) > ONE_DAY;
        }
    }

    public final void loadPersistedTime() {
        // The fields keep their current values when the registry cannot be read yet.
        if (!settings.isLoaded()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Cannot set time, registry unavailable");
            }
            return;
        }

        String data = settings.getSetting(NTP_SYNC_KEY);

        if (!TextUtils.isEmpty(data)) {
            long system;// system time of device
            long time;// network time at the last update
            long serverTime; // server time from api (optional)
            long reference; // elapsed time in milliseconds when the last sync was made
            long serverReference = 0; // elapsed time in milliseconds when the last server sync was made

            String[] split = data.split(":");

            // Four fields are system, network, reference and signature; six add server time and
            // server reference before the signature. Any other count is rejected.
            if (split.length != 4 && split.length != 6) {
                CnCLogger.Log.warn("cannot set time insufficient values " + split.length);
                return;
            }
            try {
                // The signature covers everything before the last colon, so the last field must
                // equal the digest of the rest.
                String raw = data.substring(0, data.lastIndexOf(":"));

                String signature = computeSignature(raw);
                if (!signature.equals(split[split.length - 1])) {
                    CnCLogger.Log.error("Invalid Signature - cannot trust");
                    return;
                }

                system = Long.parseLong(split[0]);
                time = Long.parseLong(split[1]);
                reference = Long.parseLong(split[2]);
                serverTime = 0;

                // if we have a server time lets parse that
                if (split.length == 6) {
                    serverTime = Long.parseLong(split[3]);
                    serverReference = Long.parseLong(split[4]);
                }

                long elapsed = SystemClock.elapsedRealtime();
                long time2 = System.currentTimeMillis();

                // the recorded sync is ahead of the current system time, so it cannot be trusted
                if (time2 < system) {
                    // Nothing is stored in this branch: the in-memory values stay as they were,
                    // and only forceResync is raised.
                    CnCLogger.Log.error("Invalid system time {system:" + system + ",now:" + time2 + "}");
                    if (time2 < time) {
                        CnCLogger.Log.error("Invalid now time {network:" + time + ",now:" + time2 + "}");
                    }
                    if (time2 < serverTime) {
                        CnCLogger.Log.error("Invalid now time {server:" + serverTime + ",now:" + time2 + "}");
                    }
                    CnCLogger.Log.error("Not init");
                    forceResync = true;
                    return;
                }

                // elapsed time below the stored reference means the device has rebooted
                if (elapsed < reference) {
                    // adjust by the system time difference, then reset the reference times
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Adjusting Time on Reboot.");
                    }

                    // Assumes the device clock kept running during the reboot. Stored system
                    // 1,000,000 with now 1,600,000 gives dif = 600,000, which moves network and
                    // server time forward by the same amount. The references become the current
                    // elapsed time, and a resync is forced.
                    long dif = time2 - system;
                    time += dif;
                    system += dif;
                    if (serverTime > 0) {
                        serverTime += dif;
                        serverReference = elapsed;
                    }

                    reference = elapsed;
                    forceResync = true;
                }
                // Not persisted, so storage is unchanged and forceResync is not cleared.
                storeTimes(system, time, reference, serverTime, serverReference, false);
            } catch (NumberFormatException e) {
                // A malformed number leaves the in-memory values untouched.
                CnCLogger.Log.error("cannot init time NumberFormatException:  " + data);
            }
        }
    }

    /**
     * The input is Base64 encoded without line breaks, then hashed with SHA-256 and printed as hex
     * through BigInteger, which drops leading zeros. The hex can therefore be shorter than 64
     * characters, but both writer and reader use this method. If SHA-256 is missing, the result is
     * "0".
     */
    public final String computeSignature(String data) {
        String digestRepresentation;
        try {
            data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            // SHA-256 hash of the Base64 encoded data
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] digest = md.digest(data.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            digestRepresentation = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            CnCLogger.Log.error("Caught NoSuchAlgorithmException during ids validation");
            digestRepresentation = "0";
        }

        return digestRepresentation;
    }
    /**
     * Runs on the handler thread. It needs connectivity and stale stored time, then tries NTP,
     * then the HTTP Date header, then HeartbeatClient.
     */
    public class SyncTask implements Runnable {

        @Override
        public void run() {
            // sync only when connected and the stored time is stale
            if (connected.get() && needsResync()) {
                NtpClient client = sntp;
                // Blocks the handler thread for up to 30 seconds while waiting for a reply.
                boolean t1 = client.queryServer(NtpClient.POOL_SERVER, 30000);

                if (t1) {
                    // compare the network time with the system time
                    long systemTime = System.currentTimeMillis();
                    long elapsedTime = SystemClock.elapsedRealtime();
                    long elapsedRef = client.getElapsedAtSync();
                    // Counts the NTP result forward from the moment the reply arrived to now.
                    long networkTime = elapsedTime + client.getCorrectedTime() - elapsedRef;

                    long diff = systemTime - networkTime;
                    // A gap over 10 minutes (600,000 ms) is only logged; the network time is
                    // stored either way.
                    if (diff > 600000) {
                        CnCLogger.Log.warn("system time is out by more than 10 min: " + (diff / 60000) + ", system: " + new Date(systemTime) + ", internal: " + new Date(networkTime));
                    }

                    CnCLogger.Log.info("requestComplete s: " + systemTime + " n: " + networkTime + " r: " + elapsedRef + " e: " + elapsedTime + " diff sn: " + diff + " diff er: " + (elapsedTime - elapsedRef) + " adjusted s: " + (systemTime - elapsedTime + elapsedRef));
                    // Stores the NTP time as the network pair with the reply's elapsed time as
                    // reference, keeps the server pair, persists and broadcasts.
                    broadcastUpdate(System.currentTimeMillis(), sntp.getCorrectedTime() + SystemClock.elapsedRealtime() - sntp.getElapsedAtSync(), sntp.getElapsedAtSync(), serverTime, serverElapsedRef);
                }else if(syncFromHttpDate(ALTERNATE_TIME_URL)){
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("Fetched clock time succesfully from alternate time server");
                }else {
                    // Last source: this clock is passed to HeartbeatClient.syncClock, and a false
                    // result leads to a scheduleSync call with a 4-second delay.
                    HeartbeatClient hc = new HeartbeatClient();
                    if(!hc.syncClock(SyncedClock.this)) {
                        // if we failed to sync reschedule to try in 4 seconds
                        CnCLogger.Log.warn("Could not update Network time reschedule to try in 4 seconds");
                        scheduleSync(4);
                    }
                }
            } else {
                CnCLogger.Log.warn("Not connected or sync not needed");
                // When offline, the counter is reset and a check is posted in 5 seconds; that
                // check calls setPausedState again.
                if(!connected.get()){
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Not connected scheduling connection check");
                    }
                    failedChecks.set(0);
                    scheduleConnectivityCheck(5);
                }
            }
            // Clears the slot only if it still holds the last posted task, so a task stored in the
            // meantime is not dropped.
            syncRef.compareAndSet(syncTask, null);
        }
    }

    /**
     * Compares this process's clock with times broadcast by other processes of the package.
     */
    public class TimeChangeReceiver extends BroadcastReceiver {
        public final SyncedClock clock;

        public TimeChangeReceiver(SyncedClock clock) {
            this.clock = clock;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // receive the updates of all other processes to set our own clock accordingly
            int pid = intent.getIntExtra("pid", 0);
            int mypid = android.os.Process.myPid();
            if (pid != mypid) {
                long myTime = clock.getElapsed();
                long time = intent.getLongExtra("time", 0);

                // Differences over 5 seconds force a resync. A sender at 1,010,000 against a local
                // 1,003,000 gives 7,000, which triggers markStale.
                long diff = Math.abs(time - myTime);

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Clock update received from " + pid + " difference " + diff);
                }

                if (diff > 5000) {
                    clock.markStale();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Force updating clock after receiving broadcast update");
                    }
                }
            }
        }
    }

    public class ConnectivityCheckTask implements Runnable {

        @Override
        public void run() {
            // A missing manager or no available active network counts as offline.
            ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = false;

            if (cMgr != null) {
                NetworkInfo activeNetwork = cMgr.getActiveNetworkInfo();
                connected = activeNetwork != null && activeNetwork.isAvailable();
            }

            setPausedState(connected);
        }
    }
    /**
     * Shared by all instances; the US locale matches the English day and month names in HTTP Date
     * headers.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Age in milliseconds (2 minutes) after which a pending sync task is treated as stale.
     */
    private static final long TIME_SYNC_ROUTINE_INTERVAL = 120 * 1000;
    private static final long ONE_DAY = 24L * 60 * 60 * 1000; // millis one day
    /**
     * Registry key for the signed, colon-separated time record.
     */
    private static final String NTP_SYNC_KEY = "stime";
    /**
     * Target of the HEAD request whose Date header is the second time source in SyncTask.
     */
    private static final String ALTERNATE_TIME_URL = "https://www.google.com";

    /**
     * Last posted tasks; they are compared with syncRef and connectivityRef so only their own
     * entries are cleared.
     */
    public SyncTask syncTask;
    public ConnectivityCheckTask connectivityTask;

    // reference count of start/stop calls
    public AtomicInteger activeCount = new AtomicInteger(0);

    // guarded by lock so the values can be used together safely
    public long networkTime = 0; // base network time
    public long elapsedRef = 0; // reference for above network time using elapsed frame
    public long systemTimeRef = 0; // reference in the system frame for determining time since the sync
    public long serverTime = 0; // base server time
    public long serverElapsedRef = 0; // reference for server time using elapsed frame
    /**
     * Null before start and after the last stop; both schedule methods check for that.
     */
    public Handler handler;
    public HandlerThread timeThread;
    public long lastSyncElapsed = 0; // elapsed time when the last sync was scheduled
    /**
     * Set by markStale and by loadPersistedTime, and cleared only by persisted storeTimes calls.
     */
    public boolean forceResync = false;
    public final AtomicBoolean connected;
    public final NtpClient sntp;
    public final Object lock = new Object();
    public final Context context;
    public final ConfigRegistry settings;
    public final TimeChangeReceiver receiver;
    public final String updateAction;
    public final String appId;
    /**
     * Each holds at most one pending task, so repeated schedule calls do not stack jobs.
     */
    public final AtomicReference<ConnectivityCheckTask> connectivityRef;
    public final AtomicReference<SyncTask> syncRef;
    /**
     * Counts connectivity attempts; setPausedState stops posting checks once it reaches 4.
     */
    public AtomicInteger failedChecks = new AtomicInteger(0);
}
