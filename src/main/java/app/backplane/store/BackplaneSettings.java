/*
 * Keeps the backplane configuration row for one provider authority: builder-style setters stage
 * column values, getters read the last loaded row, and a flush persists the staged changes.
 * reset() runs computeChangedFlags, which compares each tracked staged column with its current
 * getter, drops the unchanged ones and ORs in a bit per changed group. It then runs
 * broadcastUpdate, which writes and broadcasts those bits only if anything is still staged. Some
 * reads also flush: getDeviceId, isSecure and isEnabled2 may stage a value and call reset, which
 * writes whatever callers had already staged as well. The three limit setters store a negative
 * value as Long.MAX_VALUE, and their getters report it back as -1.
 */
package app.backplane.store;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.PlaybackTimer;
import app.client.ClientBuilder;
import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Setters only stage values in pendingValues. Getters read storedValues when hasStoredValues() is true
 * and otherwise return a fixed default. Staged values are written and announced only when reset()
 * runs.
 */
public class BackplaneSettings extends SettingsStore implements BackplaneSettingsBuilder
{
    /**
     * Clock whose snapshot().getDuration() supplies the values staged for last authentication and
     * startup time.
     */
    public final PlaybackTimer timeSource;
    /**
     * Field initializers run after the super(...) call, so this sees whatever context the parent
     * constructor set; isDebug2 returns it and computeChangedFlags compares a staged DISABLED
     * value against it as 1 or 0.
     */
    public boolean downloadEnabledDefault = CommonUtil.isBackplaneDisabled(context);

    /**
     * The PlaybackTimer is kept as timeSource, while context and name go to SettingsStore.
     */
    public BackplaneSettings(Context context, String name, PlaybackTimer settings)
    {
        super(context, name);
        timeSource = settings;
    }
    /**
     * getContentUri delegates here, so the static and instance forms always give the same URI.
     */
    public static final Uri buildBackplaneUri(String authority)
    {
        return Uri.parse("content://" + authority + "/backplane");
    }

    /**
     * The value lands in the MPD column, which getRetryDelay reads; getPollInterval reads MDA
     * instead. A change sets flag 0x10 at flush.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setPollInterval(long pollInterval)
    {
        pendingValues.put(ColumnNames.BACKPLANE_MPD, pollInterval);
        return this;
    }

    /**
     * Stages registration status 3 and flushes at once; it does not call resetDefaults, so only
     * the status and anything already staged are written.
     */
    @Override
    public synchronized BackplaneSettingsBuilder withDefaults()
    {
        setVersion(3);
        reset();
        return this;
    }

    /**
     * Goes into EAP, which getHeartbeatInterval reads; a change sets flag 4.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setRetryDelay(long retryDelay)
    {
        pendingValues.put(ColumnNames.BACKPLANE_EAP, retryDelay);
        return this;
    }

    @Override
    public synchronized BackplaneSettingsBuilder setTimeout(long timeout)
    {
        // Treat numbers less than zero as infinity
        if(0 > timeout) {
            timeout = Long.MAX_VALUE;
        }
        // Example: setTimeout(-5) stages Long.MAX_VALUE here, and getPollInterval later reports
        // -1.
        pendingValues.put(ColumnNames.BACKPLANE_MDA, timeout);
        return this;
    }

    /**
     * Returns the LICENSE_SIG column that setPassword stages, or null with no stored record.
     */
    @Override
    public synchronized String getUserAgent2()
    {
        if(hasStoredValues()) {
            return storedValues.getAsString(ColumnNames.LICENSE_SIG);
        }
        return null;
    }

    @Override
    public synchronized boolean isEnabled()
    {
        if(hasStoredValues()) {
            // Only an exact 1 counts as enabled; setSecure stages 1 or 0.
            return storedValues.getAsInteger(ColumnNames.BACKPLANE_ENABLED) == 1;
        } else {
            // With no record, this falls back to the same platform default that resetDefaults
            // stores.
            return CommonUtil.isBackplaneDisabled(context);
        }
    }

    /**
     * MCA column, read through getBackplaneMca and getConnectTimeout; a change sets 0x200, plus
     * 0x4000000 when the new value is larger.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setMaxBytes(long maxCellBytes)
    {
        // Treat numbers less than zero as infinity
        if(0 > maxCellBytes) {
            maxCellBytes = Long.MAX_VALUE;
        }
        pendingValues.put(ColumnNames.BACKPLANE_MCA, maxCellBytes);
        return this;
    }

    /**
     * Writes PRIVATE_KEY, which getPath returns; null or empty input stages an explicit null
     * rather than an empty string.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setHost(String deviceName)
    {
        if(!TextUtils.isEmpty(deviceName)) {
            pendingValues.put(ColumnNames.PRIVATE_KEY, deviceName);
        } else {
            pendingValues.putNull(ColumnNames.PRIVATE_KEY);
        }
        return this;
    }

    /**
     * True only when a record exists and REQUIRE_PERMISION_ON_QUEUED is exactly 1, the value
     * setAutoStart(true) stages.
     */
    @Override
    public boolean isDebug()
    {
        return hasStoredValues() && storedValues.getAsInteger(ColumnNames.REQUIRE_PERMISION_ON_QUEUED) == 1;
    }

    /**
     * Reads MDA and maps the Long.MAX_VALUE marker back to -1, undoing setTimeout's
     * negative-to-MAX conversion; with no record getBackplaneMda gives MAX_VALUE, so this also
     * returns -1.
     */
    @Override
    public synchronized long getPollInterval()
    {
        long value = getBackplaneMda();
        if(value == Long.MAX_VALUE) {
            value = -1;
        }
        return value;
    }

    /**
     * Stages the current timer duration as last authentication, plus a startup time if none is
     * stored, asks for status 1 and flushes; setVersion keeps status 4 if that is what is stored.
     */
    @Override
    public synchronized void clearCache()
    {
        setLastAuthentication(timeSource.snapshot().getDuration());
        setVersion(1);
        reset();
    }

    /**
     * Reading can write: when no device id is stored, a platform UUID is fetched, staged and
     * flushed through reset, which also writes and broadcasts any other values that were already
     * staged.
     */
    @Override
    public synchronized String getDeviceId()
    {
        String uuid = null;
        if(hasStoredValues()) {
            uuid = storedValues.getAsString(ColumnNames.BACKPLANE_DEVICE);
        }
        if(uuid == null) {
            // create a new default
            uuid = CommonUtil.DeviceIdUtil.getOrCreateDeviceUuid(context);
            setBackplaneDevice(uuid);
            reset();
        }
        return uuid;
    }

    /**
     * Same MAX_VALUE to -1 mapping as getPollInterval, applied to the MCA column that setMaxBytes
     * stages.
     */
    @Override
    public synchronized long getConnectTimeout()
    {
        long value = getBackplaneMca();
        if(value == Long.MAX_VALUE) {
            value = -1;
        }
        return value;
    }

    /**
     * Stored as 1 or 0 in the download_enabled column that isEnabled reads; a flip sets flag 0x20.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setSecure(boolean enabled)
    {
        pendingValues.put(ColumnNames.BACKPLANE_ENABLED, enabled ? 1 : 0);
        return this;
    }

    /**
     * Writes MOFF, the offset isSecure adds to the last authentication time; getBatchSize reads
     * STARTUP_TIME, not this column. A change sets flag 1.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setBatchSize(long interval)
    {
        pendingValues.put(ColumnNames.BACKPLANE_MOFF, interval);
        return this;
    }

    /**
     * Stages last-launch timestamp 0 and launch count 0 without flushing; once written,
     * isAutoStart returns true because the current time is past 0 plus the frequency window.
     */
    @Override
    public BackplaneSettingsBuilder enableDebug()
    {
        pendingValues.put(ColumnNames.APP_LAUNCH_LAST_TIMESTAMP, 0);
        pendingValues.put(ColumnNames.APP_LAUNCH_COUNT, 0);
        return this;
    }

    /**
     * Writes PROPERTY_REG_ID, which getRegion reads; empty input becomes an explicit null.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setPath(String deviceId)
    {
        if(TextUtils.isEmpty(deviceId)) {
            pendingValues.putNull(ColumnNames.PROPERTY_REG_ID);
        } else {
            pendingValues.put(ColumnNames.PROPERTY_REG_ID, deviceId);
        }
        return this;
    }

    /**
     * Writes BACKPLANE_NICKNAME, which getAccountId reads.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setKey(String accountId)
    {
        if(!TextUtils.isEmpty(accountId)) {
            pendingValues.put(ColumnNames.BACKPLANE_NICKNAME, accountId);
        } else {
            // An empty account id falls back to the device id. getDeviceId may generate and
            // persist one first, which flushes whatever was already staged.
            pendingValues.put(ColumnNames.BACKPLANE_NICKNAME, getDeviceId());
        }
        return this;
    }

    /**
     * Writes PROPERTY_APP_VERSION, read by getPropertyAppVersion; getThreadCount reads
     * REGISTRATION_STATUS instead.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setThreadCount(int version)
    {
        pendingValues.put(ColumnNames.PROPERTY_APP_VERSION, version);
        return this;
    }

    /**
     * Stages 1 or 0 for the column isDebug reads; a change sets flag 0x100.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setAutoStart(boolean required)
    {
        pendingValues.put(ColumnNames.REQUIRE_PERMISION_ON_QUEUED, required ? 1 : 0);
        return this;
    }

    /**
     * Writes USED_MDD, read by getBackplaneUsedMdd; a change is written but raises no flag.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setMinInterval(long interval)
    {
        pendingValues.put(ColumnNames.BACKPLANE_USED_MDD, interval);
        return this;
    }

    /**
     * Reads MPD, the column setPollInterval stages.
     */
    @Override
    public synchronized long getRetryDelay()
    {
        // The default of 100 matches the BACKPLANE_MPD value staged by resetDefaults.
        long value = 100;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MPD);
        }
        return value;
    }

    /**
     * MDD changes set flag 2; getBackplaneMdd reads -1 with no record.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setBackplaneMdd(long maxDownloads)
    {
        pendingValues.put(ColumnNames.BACKPLANE_MDD, maxDownloads);
        return this;
    }

    /**
     * MAD column; getMaxRetries reports MAX_VALUE as -1. A change sets 0x80, plus 0x2000000 when
     * the new value is larger.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setMaxRetries(long maxRetries)
    {
        // Treat numbers less than zero as infinity
        if(0 > maxRetries) {
            maxRetries = Long.MAX_VALUE;
        }
        pendingValues.put(ColumnNames.BACKPLANE_MAD, maxRetries);
        return this;
    }

    /**
     * Returns LICENSE_KEY as staged by setRegionName, or null with no record.
     */
    @Override
    public synchronized String getRegion2()
    {
        String key = null;
        if(hasStoredValues()) {
            key = storedValues.getAsString(ColumnNames.LICENSE_KEY);
        }
        return key;
    }

    /**
     * PRIVATE_KEY column, staged by setHost.
     */
    @Override
    public synchronized String getPath()
    {
        String key = null;
        if(hasStoredValues()) {
            key = storedValues.getAsString(ColumnNames.PRIVATE_KEY);
        }
        return key;
    }

    /**
     * Frequency in days used by isAutoStart; computeChangedFlags does not check this column, so a
     * staged value is kept for the write and raises no flag.
     */
    @Override
    public BackplaneSettingsBuilder setLaunchFrequency(int frequency)
    {
        pendingValues.put(ColumnNames.APP_LAUNCH_FREQUENCY, frequency);
        return this;
    }

    /**
     * Returns the flag captured at construction, not a stored column.
     */
    @Override
    public synchronized boolean isDebug2()
    {
        return downloadEnabledDefault;
    }

    /**
     * EAD column from setMaxAge; Long.MAX_VALUE with no record, with no -1 mapping as the limit
     * getters have.
     */
    @Override
    public synchronized long getMaxDevices()
    {
        long value = Long.MAX_VALUE;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_EAD);
        }
        return value;
    }

    @Override
    public Uri getContentUri(String authority)
    {
        return buildBackplaneUri(authority);
    }

    /**
     * Adds one to the stored count, not the staged one: with 3 stored, two calls before a flush
     * both stage 4.
     */
    @Override
    public BackplaneSettingsBuilder incrementLaunchCount()
    {
        pendingValues.put(ColumnNames.APP_LAUNCH_COUNT, getRetryCount() + 1);
        return this;
    }

    /**
     * Every column in ColumnNames order, starting with _ID, as a new array on each call.
     */
    @Override
    public String[] getProjection()
    {
        return ColumnNames.getProjectionList();
    }

    /**
     * BACKPLANE_USER column, staged by setSecret.
     */
    @Override
    public synchronized String getApiKey()
    {
        String user = null;
        if(hasStoredValues()) {
            user = storedValues.getAsString(ColumnNames.BACKPLANE_USER);
        }
        return user;
    }

    /**
     * Delegates to toSettings, which runs refresh(); the returned interface is discarded.
     */
    @Override
    public void reload()
    {
        toSettings();
    }

    /**
     * Column keys shared by the staged and stored values; several constant names differ from their
     * strings, e.g. BACKPLANE_ENABLED maps to "download_enabled".
     */
    public final static class ColumnNames
    {
        public static final String _ID = android.provider.BaseColumns._ID;
        public static final String BACKPLANE_MDD = "backplaneMdd";
        public static final String BACKPLANE_MOFF = "backplaneMoff";
        public static final String BACKPLANE_EAP = "backplaneEap";
        public static final String BACKPLANE_EAD = "backplaneEad";
        public static final String BACKPLANE_ENABLED = "download_enabled";
        public static final String BACKPLANE_USED_MDD = "backplaneUsedMdd";
        public static final String BACKPLANE_DEVICE = "backplaneDevice";
        public static final String BACKPLANE_EXTERNAL_DEVICE = "backplaneExternalDevice";
        public static final String BACKPLANE_USER = "backplaneUser";
        public static final String BACKPLANE_NICKNAME = "backplaneNickname";
        public static final String PROPERTY_REG_ID = "propertyRegId";
        public static final String REGISTRATION_STATUS = "registration_status";
        public static final String LAST_AUTHENTICATION = "last_authentication";
        public static final String PUBLIC_KEY = "publicKey";
        public static final String PRIVATE_KEY = "privateKey";
        public static final String BACKPLANE_URL = "backplaneUrl";
        public static final String DISABLED = "disabled";
        public static final String PROPERTY_APP_VERSION = "propertyAppVersion";
        public static final String PROPERTY_SENDER_ID = "propertySenderId";
        public static final String BACKPLANE_MPD = "backplaneMpd";
        public static final String LICENSE_KEY = "licenseKey";
        public static final String LICENSE_SIG = "licenseSig";
        public static final String BACKPLANE_MDA = "backplaneMda";
        public static final String BACKPLANE_MAD = "backplaneMad";
        public static final String BACKPLANE_MCA = "backplaneMca";
        public static final String STARTUP_TIME = "startup_time";
        public static final String REQUIRE_PERMISION_ON_QUEUED = "requirePermisionOnQueued";
        public static final String APP_LAUNCH_FREQUENCY = "appLaunchFrequency";
        public static final String APP_LAUNCH_COUNT = "appLaunchCount";
        public static final String APP_LAUNCH_LAST_TIMESTAMP = "appLaunchLastTimestamp";

        /**
         * Lists each column constant once in declaration order; a column added above but not here
         * is left out of the projection.
         */
        public static final String[] getProjectionColumns() {
            List<String> cols = new ArrayList<String>();
            cols.add(_ID);
            cols.add(BACKPLANE_MDD);
            cols.add(BACKPLANE_MOFF);
            cols.add(BACKPLANE_EAP);
            cols.add(BACKPLANE_EAD);
            cols.add(BACKPLANE_ENABLED);
            cols.add(BACKPLANE_USED_MDD);
            cols.add(BACKPLANE_DEVICE);
            cols.add(BACKPLANE_EXTERNAL_DEVICE);
            cols.add(BACKPLANE_USER);
            cols.add(BACKPLANE_NICKNAME);
            cols.add(PROPERTY_REG_ID);
            cols.add(REGISTRATION_STATUS);
            cols.add(LAST_AUTHENTICATION);
            cols.add(PUBLIC_KEY);
            cols.add(PRIVATE_KEY);
            cols.add(BACKPLANE_URL);
            cols.add(DISABLED);
            cols.add(PROPERTY_APP_VERSION);
            cols.add(PROPERTY_SENDER_ID);
            cols.add(BACKPLANE_MPD);
            cols.add(LICENSE_KEY);
            cols.add(LICENSE_SIG);
            cols.add(BACKPLANE_MDA);
            cols.add(BACKPLANE_MAD);
            cols.add(BACKPLANE_MCA);
            cols.add(STARTUP_TIME);
            cols.add(REQUIRE_PERMISION_ON_QUEUED);
            cols.add(APP_LAUNCH_FREQUENCY);
            cols.add(APP_LAUNCH_COUNT);
            cols.add(APP_LAUNCH_LAST_TIMESTAMP);

            return cols.toArray(new String[]{});
        }

        /**
         * Alias for getProjectionColumns.
         */
        public static String[] getProjectionList() {
            return getProjectionColumns();
        }
    }

    /**
     * Stages a full default row without flushing; enableCache calls it. With no stored record the
     * getters already return most of these values, so computeChangedFlags prunes those keys before
     * the write, e.g. MDD -1 equals getBackplaneMdd's -1.
     */
    @Override
    public synchronized void resetDefaults() {
        pendingValues.put(ColumnNames.BACKPLANE_MDD, -1);
        pendingValues.put(ColumnNames.BACKPLANE_MOFF, -1L);
        pendingValues.put(ColumnNames.BACKPLANE_EAP, Long.MAX_VALUE);
        pendingValues.put(ColumnNames.BACKPLANE_EAD, Long.MAX_VALUE);
        // Same platform call as isEnabled's no-record fallback, so the two agree.
        pendingValues.put(ColumnNames.BACKPLANE_ENABLED, CommonUtil.isBackplaneDisabled(context) ? 1 : 0);
        pendingValues.put(ColumnNames.BACKPLANE_USED_MDD, -1);
        // The same UUID seeds both the device and nickname columns.
        String uuid = CommonUtil.DeviceIdUtil.getOrCreateDeviceUuid(context);
        pendingValues.put(ColumnNames.BACKPLANE_DEVICE, uuid);
        pendingValues.putNull(ColumnNames.BACKPLANE_USER);
        pendingValues.put(ColumnNames.BACKPLANE_NICKNAME, uuid);
        pendingValues.putNull(ColumnNames.BACKPLANE_EXTERNAL_DEVICE);
        pendingValues.putNull(ColumnNames.PROPERTY_REG_ID);
        pendingValues.put(ColumnNames.REGISTRATION_STATUS, 0);
        // -1 is also what getPollInterval2 returns with no record.
        pendingValues.put(ColumnNames.LAST_AUTHENTICATION, -1L);
        pendingValues.putNull(ColumnNames.PUBLIC_KEY);
        pendingValues.putNull(ColumnNames.PRIVATE_KEY);
        pendingValues.putNull(ColumnNames.BACKPLANE_URL);
        pendingValues.put(ColumnNames.DISABLED, 0);
        pendingValues.put(ColumnNames.PROPERTY_APP_VERSION, -1);
        pendingValues.putNull(ColumnNames.PROPERTY_SENDER_ID);
        pendingValues.put(ColumnNames.BACKPLANE_MPD, 100);
        pendingValues.put(ColumnNames.BACKPLANE_MDA, Long.MAX_VALUE);
        pendingValues.put(ColumnNames.BACKPLANE_MAD, Long.MAX_VALUE);
        pendingValues.put(ColumnNames.BACKPLANE_MCA, Long.MAX_VALUE);
        pendingValues.put(ColumnNames.STARTUP_TIME, 0);
        pendingValues.putNull(ColumnNames.LICENSE_KEY);
        pendingValues.putNull(ColumnNames.LICENSE_SIG);
        pendingValues.put(ColumnNames.REQUIRE_PERMISION_ON_QUEUED, 0);
        pendingValues.put(ColumnNames.APP_LAUNCH_COUNT, 0);
        // 14 days matches isAutoStart's fallback when the frequency column is absent.
        pendingValues.put(ColumnNames.APP_LAUNCH_FREQUENCY, 14);
        pendingValues.put(ColumnNames.APP_LAUNCH_LAST_TIMESTAMP, 0);
    }

    @Override
    public synchronized BackplaneSettingsBuilder setVersion(int version)
    {
        // Status 4 is kept when status 1 is requested
        if(1 == version && (getPort() == 4)) {
            version = 4;
        }
        // getPort reads the stored status, so a status 4 that is only staged does not trigger the
        // keep rule.
        pendingValues.put(ColumnNames.REGISTRATION_STATUS, version);
        return this;
    }

    /**
     * Pruning must run before broadcastUpdate: it removes unchanged keys and collects the bits,
     * and broadcastUpdate then skips the write and broadcast entirely if nothing is left staged.
     */
    @Override
    public synchronized BackplaneSettingsBuilder reset()
    {
        int flags = computeChangedFlags();
        broadcastUpdate(flags);
        return this;
    }

    public synchronized int getPropertyAppVersion() {
        // With no record this returns 0, while resetDefaults stores -1.
        int version = 0;
        if(hasStoredValues()) {
            version = storedValues.getAsInteger(ColumnNames.PROPERTY_APP_VERSION);
        }
        return(version);
    }

    /**
     * License-only form of isSecure: status below 1 or equal to 4 gives false; with any other
     * status a failing validation marks status 3 and flushes, otherwise it returns true without
     * touching the stored status.
     */
    @Override
    public synchronized boolean isEnabled2() {
        int type = getPort();
        if(type < 1 || type == 4) {
            return false;
        } else {
            if(new CommonUtil.LicenseValidator().validateLicense().getReporter().getResultCode() != 0) {

                // Mark status 3 (unless it is already marked)
                if(3 != getPort()) {
                    setVersion(3);
                    reset();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized BackplaneSettingsBuilder enableCache()
    {

        // Only stages defaults; nothing is written until reset runs.
        resetDefaults();
        return this;
    }

    /**
     * Last authentication as staged from the timer, or -1 with no record; getThreadCount treats a
     * value of 0 or less as never authenticated.
     */
    @Override
    public synchronized long getPollInterval2()
    {
        long value = -1;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.LAST_AUTHENTICATION);
        }
        return value;
    }

    /**
     * Receives the bits from computeChangedFlags. The action is the authority plus a fixed suffix,
     * and the extras carry the authority and the bits. Write or broadcast failures are logged and
     * swallowed, so callers such as getDeviceId never see them.
     */
    public final synchronized void broadcastUpdate(int flags)
    {
        // Only broadcast if there are actually values
        if (pendingValues.size() > 0)
        {
            // store settings
            try
            {
                // If write throws, the broadcast below is skipped along with it.
                write(context);

                Bundle extras = new Bundle();
                extras.putString("com.briridor.virtuososdk.client.pckg", authority);
                extras.putInt("flags", flags);
                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(authority + ".virtuoso.intent.action.BACKPLANE_UPDATED", extras, VirtuosoContentBox.ClientMessageReceiver.class,
                        VirtuosoService.ServiceMessageReceiver.class);
            }
            catch (Exception e)
            {
                CnCLogger.Log.error("persist exception: ", e);
            }
        }
    }

    /**
     * Clamps a negative stored status to 0; every status check in this class goes through here.
     */
    @Override
    public synchronized int getPort()
    {
        int version = getThreadCount();
        return version < 0 ? 0 : version;
    }

    /**
     * Runs refresh() and returns this instance as an IBackplaneSettings.
     */
    @Override
    public IBackplaneSettings toSettings() {
        refresh();
        return this;
    }

    /**
     * Used by getDeviceId; the key is pruned at flush only when a stored row holds the same device
     * string.
     */
    public final synchronized BackplaneSettingsBuilder setBackplaneDevice(String device)
    {
        pendingValues.put(ColumnNames.BACKPLANE_DEVICE, device);
        return this;
    }

    /**
     * Stages the last-launch timestamp that isAutoStart compares with the current wall-clock time;
     * computeChangedFlags does not check this column.
     */
    @Override
    public BackplaneSettingsBuilder setLifetime(long count) {
        pendingValues.put(ColumnNames.APP_LAUNCH_LAST_TIMESTAMP, count);
        return this;
    }

    /**
     * Each tracked column that is staged is compared with its getter. Equal values are removed
     * from pendingValues; differing ones stay and may OR in a bit: 2 MDD, 1 MOFF, 8 EAD, 4 EAP,
     * 0x10 MPD, 0x20 enabled, 0x40/0x80/0x200 for MDA/MAD/MCA, plus 0x1000000/0x2000000/0x4000000
     * when those grow, 0x800000 for license key, signature or status, and 0x100 for the auto-start
     * column. Other tracked columns are pruned but add no bit, and untracked ones stay staged.
     */
    public final synchronized int computeChangedFlags()
    {
        int flags= 0;
        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MDD))
        {
            if (pendingValues.getAsLong(ColumnNames.BACKPLANE_MDD) != getBackplaneMdd())
            {
                flags |= 2;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MDD);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MOFF))
        {
            if (pendingValues.getAsLong(ColumnNames.BACKPLANE_MOFF) != getBackplaneMoff())
            {
                flags |= 1;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MOFF);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MDA))
        {
            // Example: stored MDA 500 and staged Long.MAX_VALUE from setTimeout(-1) give 0x40 |
            // 0x1000000; staging 500 again removes the key and adds nothing.
            long currentSetting = getBackplaneMda();
            long newSetting = pendingValues.getAsLong(ColumnNames.BACKPLANE_MDA);
            if (newSetting != currentSetting)
            {
                // Extra flag when the new value is larger
                if (newSetting > currentSetting)
                {
                    flags |= 0x1000000;
                }
                flags |= 0x40;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MDA);
            }

        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MAD))
        {
            long currentSetting = getBackplaneMad();
            long newSetting = pendingValues.getAsLong(ColumnNames.BACKPLANE_MAD);
            if (newSetting != currentSetting)
            {
                // Extra flag when the new value is larger
                if (newSetting > currentSetting)
                {
                    flags |= 0x2000000;
                }
                flags |= 0x80;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MAD);
            }

        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MCA))
        {
            long currentSetting = getBackplaneMca();
            long newSetting = pendingValues.getAsLong(ColumnNames.BACKPLANE_MCA);
            if (newSetting != currentSetting)
            {
                // Extra flag when the new value is larger
                if (newSetting > currentSetting)
                {
                    flags |= 0x4000000;
                }
                flags |= 0x200;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MCA);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_EAD))
        {
            if (pendingValues.getAsLong(ColumnNames.BACKPLANE_EAD) != getMaxDevices())
            {
                flags |= 8;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_EAD);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_EAP))
        {
            if (pendingValues.getAsLong(ColumnNames.BACKPLANE_EAP) != getHeartbeatInterval())
            {
                flags |= 4;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_EAP);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_MPD))
        {
            if (pendingValues.getAsLong(ColumnNames.BACKPLANE_MPD) != getRetryDelay())
            {
                flags |= 0x10;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_MPD);
            }
        }

        // Startup time changes are written but never flagged.
        if (pendingValues.containsKey(ColumnNames.STARTUP_TIME))
        {
            if (pendingValues.getAsLong(ColumnNames.STARTUP_TIME) == getBatchSize())
            {
                pendingValues.remove(ColumnNames.STARTUP_TIME);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_ENABLED))
        {
            if (pendingValues.getAsInteger(ColumnNames.BACKPLANE_ENABLED) != (isEnabled() ? 1 : 0))
            {
                flags |= 0x20;
            }
            else
            {
                pendingValues.remove(ColumnNames.BACKPLANE_ENABLED);
            }
        }

        if (pendingValues.containsKey(ColumnNames.LICENSE_SIG))
        {
            // Null-aware comparison: null to value, value to null, or value to another value all
            // count as a change. The signature, LICENSE_KEY and registration status share bit
            // 0x800000.
            String newValue = pendingValues.getAsString(ColumnNames.LICENSE_SIG);
            String oldValue = getUserAgent2();
            if ((newValue == null && oldValue != null) ||
                    (newValue != null && oldValue == null) ||
                    ((newValue != null && oldValue != null) && !(newValue.equals(oldValue))))
            {
                flags |= 0x800000;
            }
            else
            {
                pendingValues.remove(ColumnNames.LICENSE_SIG);
            }
        }

        if (pendingValues.containsKey(ColumnNames.LICENSE_KEY))
        {
            String newValue = pendingValues.getAsString(ColumnNames.LICENSE_KEY);
            String oldValue = getRegion2();
            if ((newValue == null && oldValue != null) ||
                    (newValue != null && oldValue == null) ||
                    ((newValue != null && oldValue != null) && !(newValue.equals(oldValue))))
            {
                flags |= 0x800000;
            }
            else
            {
                pendingValues.remove(ColumnNames.LICENSE_KEY);
            }
        }

        if (pendingValues.containsKey(ColumnNames.REGISTRATION_STATUS))
        {
            if (pendingValues.getAsInteger(ColumnNames.REGISTRATION_STATUS) == getPort()) {
                // no change, remove key
                pendingValues.remove(ColumnNames.REGISTRATION_STATUS);
            } else {
                // registration status changed
                flags |= 0x800000;
            }
        }

        if (pendingValues.containsKey(ColumnNames.DISABLED))
        {
            // DISABLED is compared with the construction-time flag, not with a stored column.
            if (pendingValues.getAsInteger(ColumnNames.DISABLED) == (isDebug2() ? 1 : 0))
            {
                // no change, remove key
                pendingValues.remove(ColumnNames.DISABLED);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_URL))
        {
            // A staged URL is dropped only when a stored URL parses and prints back as the same
            // string; a staged null is therefore always kept.
            if ((getServerUrl() != null) && getServerUrl().toString().equals(pendingValues.getAsString(ColumnNames.BACKPLANE_URL)))
            {
                pendingValues.remove(ColumnNames.BACKPLANE_URL);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_DEVICE))
        {
            // Dropped only when a record exists and holds the same id, so with no record the
            // device id is always written.
            if (hasStoredValues() && pendingValues.getAsString(ColumnNames.BACKPLANE_DEVICE).equals(storedValues.getAsString(ColumnNames.BACKPLANE_DEVICE)))
            {
                pendingValues.remove(ColumnNames.BACKPLANE_DEVICE);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_USED_MDD))
        {
            if (pendingValues.getAsInteger(ColumnNames.BACKPLANE_USED_MDD) == getBackplaneUsedMdd())
            {
                pendingValues.remove(ColumnNames.BACKPLANE_USED_MDD);
            }
        }


        if (pendingValues.containsKey(ColumnNames.BACKPLANE_EXTERNAL_DEVICE))
        {
            // TextUtils.equals treats two nulls as equal, so clearing an already empty column is
            // pruned.
            if (TextUtils.equals(pendingValues.getAsString(ColumnNames.BACKPLANE_EXTERNAL_DEVICE), getUserAgent()))
            {
                pendingValues.remove(ColumnNames.BACKPLANE_EXTERNAL_DEVICE);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_USER))
        {
            if (pendingValues.getAsString(ColumnNames.BACKPLANE_USER) == getApiKey())
            {
                pendingValues.remove(ColumnNames.BACKPLANE_USER);
            }
        }

        // Drops the staged user when both sides are null or both hold equal strings.
        if (pendingValues.containsKey(ColumnNames.BACKPLANE_USER))
        {
            String newValue = pendingValues.getAsString(ColumnNames.BACKPLANE_USER);
            String oldValue = getApiKey();
            if ((newValue == null && oldValue == null) ||
                    ((newValue != null && oldValue != null) && (newValue.equals(oldValue))))
            {
                pendingValues.remove(ColumnNames.BACKPLANE_USER);
            }
        }

        if (pendingValues.containsKey(ColumnNames.BACKPLANE_NICKNAME))
        {
            if (TextUtils.equals(pendingValues.getAsString(ColumnNames.BACKPLANE_NICKNAME), getAccountId()))
            {
                pendingValues.remove(ColumnNames.BACKPLANE_NICKNAME);
            }
        }

        if (pendingValues.containsKey(ColumnNames.PROPERTY_REG_ID))
        {
            if (TextUtils.equals(pendingValues.getAsString(ColumnNames.PROPERTY_REG_ID), getRegion()))
            {
                pendingValues.remove(ColumnNames.PROPERTY_REG_ID);
            }
        }

        if (pendingValues.containsKey(ColumnNames.LAST_AUTHENTICATION))
        {
            if (pendingValues.getAsLong(ColumnNames.LAST_AUTHENTICATION) == getPollInterval2())
            {
                pendingValues.remove(ColumnNames.LAST_AUTHENTICATION);
            }
        }

        if (pendingValues.containsKey(ColumnNames.PUBLIC_KEY))
        {
            if (TextUtils.equals(pendingValues.getAsString(ColumnNames.PUBLIC_KEY), getBaseUrl()))
            {
                pendingValues.remove(ColumnNames.PUBLIC_KEY);
            }
        }

        if (pendingValues.containsKey(ColumnNames.PRIVATE_KEY))
        {
            if (TextUtils.equals(pendingValues.getAsString(ColumnNames.PRIVATE_KEY), getPath()))
            {
                pendingValues.remove(ColumnNames.PRIVATE_KEY);
            }
        }

        if (pendingValues.containsKey(ColumnNames.PROPERTY_APP_VERSION))
        {
            // Compared with getPropertyAppVersion, whose no-record default is 0, so the -1 from
            // resetDefaults stays staged.
            if (pendingValues.getAsInteger(ColumnNames.PROPERTY_APP_VERSION) == getPropertyAppVersion())
            {
                pendingValues.remove(ColumnNames.PROPERTY_APP_VERSION);
            }
        }

        if (pendingValues.containsKey(ColumnNames.REQUIRE_PERMISION_ON_QUEUED)) {
            // Compared as a boolean against isDebug.
            boolean newValue = pendingValues.getAsInteger(ColumnNames.REQUIRE_PERMISION_ON_QUEUED) == 1 ? true : false;
            if(newValue != isDebug()){
                flags |= 0x100;
            } else {
                pendingValues.remove(ColumnNames.REQUIRE_PERMISION_ON_QUEUED);
            }
        }
        return flags;
    }

    /**
     * Reads and may rewrite registration status. Status below 1 or equal to 4 returns false and
     * changes nothing. Otherwise a failing license check sets status 3, an expired offset sets
     * status 2, and success sets status 1, each flushed at once only if it differs. Example: last
     * auth 1000, MOFF 500, elapsed 1600 is past 1500, so status becomes 2 and the result is false.
     * An MOFF of 0 or less skips the expiry check.
     */
    @Override
    public synchronized boolean isSecure() {
        int type = getPort();
        if(type < 1 || type == 4) {
            return false;
        } else {
            long last_auth = getPollInterval2();
            long max_offset = getBackplaneMoff();
            // The elapsed time comes from a newly built client on each call.
            long timestamp = new ClientBuilder().build().getElapsed();

            if(new CommonUtil.LicenseValidator().validateLicense().getReporter().getResultCode() != 0) {

                // Mark status 3 (unless it is already marked)
                if(3!=getPort()) {
                    setVersion(3);
                    reset();
                }
                return false;
            } else if(max_offset > 0 && timestamp>(max_offset+last_auth)) {

                // Offset since the last authentication has passed, mark status 2 (unless it is already marked)
                if(2!=getPort()) {
                    setVersion(2);
                    reset();
                }
                return false;
            } else {

                // Mark status 1 (unless it is already marked)
                if(1!=getPort()) {
                    // setVersion(1) would keep a status 4, but status 4 already returned false
                    // above, so 1 is stored here as asked.
                    setVersion(1);
                    reset();
                }
                return true;
            }
        }
    }

    /**
     * Writes PUBLIC_KEY, which getBaseUrl reads.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setUser(String key)
    {
        if(!TextUtils.isEmpty(key)) {
            pendingValues.put(ColumnNames.PUBLIC_KEY, key);
        } else {
            pendingValues.putNull(ColumnNames.PUBLIC_KEY);
        }
        return this;
    }

    /**
     * Raw MCA, Long.MAX_VALUE when there is no record; computeChangedFlags compares against this
     * raw value, not the -1 form.
     */
    public synchronized long getBackplaneMca()
    {
        long value = Long.MAX_VALUE;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MCA);
        }
        return value;
    }

    /**
     * A null URL, or one whose string form is empty, stages null; otherwise the full toString form
     * is kept and getServerUrl parses it back.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setBaseUrl(URL url)
    {
        String path = null;
        if(null != url) {
            String temp = url.toString();
            if(!TextUtils.isEmpty(temp)) {
                path = temp;
            }
        }
        if(null != path) {
            pendingValues.put(ColumnNames.BACKPLANE_URL, path);
        } else {
            pendingValues.putNull(ColumnNames.BACKPLANE_URL);
        }
        return this;
    }

    /**
     * Reads REGISTRATION_STATUS. A NullPointerException, such as one from unboxing a missing
     * column, yields 0. Example: status 3 with last auth -1 reads as 0.
     */
    @Override
    public synchronized int getThreadCount()
    {
        try {
            int version = 0;
            if(hasStoredValues()) {
                version = storedValues.getAsInteger(ColumnNames.REGISTRATION_STATUS);
            }
            if (version == 3 && getPollInterval2() <= 0) {
                // Status 3 without a last authentication counts as 0
                return 0;
            } else {
                return version;
            }
        } catch (NullPointerException exc) {
            return 0;
        }
    }

    /**
     * Raw MAD; getMaxRetries maps its MAX_VALUE to -1.
     */
    public synchronized long getBackplaneMad(){
        long value = Long.MAX_VALUE;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MAD);
        }
        return value;
    }

    /**
     * Writes LICENSE_SIG, which getUserAgent2 reads.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setPassword(String key)
    {
        if(TextUtils.isEmpty(key)) {
            pendingValues.putNull(ColumnNames.LICENSE_SIG);
        } else {
            pendingValues.put(ColumnNames.LICENSE_SIG, key);
        }
        return this;
    }

    /**
     * Raw MDA; getPollInterval maps its MAX_VALUE to -1.
     */
    public synchronized long getBackplaneMda(){
        long value = Long.MAX_VALUE;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MDA);
        }
        return value;
    }

    /**
     * The -1 fallback matches the value resetDefaults stages.
     */
    public synchronized long getBackplaneMdd(){
        long value = -1;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MDD);
        }
        return value;
    }

    /**
     * Reads STARTUP_TIME, 0 with no record; setLastAuthentication stages a startup time when this
     * is 0 or less.
     */
    @Override
    public long getBatchSize()
    {
        long value = 0;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.STARTUP_TIME);
        }
        return value;
    }

    /**
     * -1 with no record, which turns off isSecure's expiry check.
     */
    public synchronized long getBackplaneMoff(){
        long value = -1;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_MOFF);
        }
        return value;
    }

    /**
     * Like clearCache but asks for status 3. After the flush, status 3 reads back as 3 only if the
     * staged duration is positive; otherwise getThreadCount reports 0.
     */
    @Override
    public synchronized void save()
    {
        setLastAuthentication(timeSource.snapshot().getDuration());
        setVersion(3);
        reset();
    }

    /**
     * EAP column from setRetryDelay; Long.MAX_VALUE with no record.
     */
    @Override
    public synchronized long getHeartbeatInterval()
    {
        long value = Long.MAX_VALUE;
        if(hasStoredValues()) {
            value = storedValues.getAsLong(ColumnNames.BACKPLANE_EAP);
        }
        return value;
    }

    /**
     * USED_MDD as an int; -1 with no record, matching resetDefaults.
     */
    public synchronized int getBackplaneUsedMdd(){
        int value = -1;
        if(hasStoredValues()) {
            value = storedValues.getAsInteger(ColumnNames.BACKPLANE_USED_MDD);
        }
        return value;
    }

    /**
     * Stages status 1 directly, bypassing setVersion's rule that keeps a stored status 4.
     */
    @Override
    public synchronized BackplaneSettingsBuilder copy()
    {
        pendingValues.put(ColumnNames.REGISTRATION_STATUS, 1);
        return this;
    }

    /**
     * The check reads the stored startup time, so a startup time that is only staged triggers
     * enableLogging again, which replaces it with a fresh timer value.
     */
    public synchronized BackplaneSettingsBuilder setLastAuthentication(long lastAuth) {
        // when setting the last auth time, also make sure the startup time is set
        if(getBatchSize()<=0) {
            enableLogging();
        }

        pendingValues.put(ColumnNames.LAST_AUTHENTICATION, lastAuth);
        return this;
    }

    /**
     * Maps MAD's MAX_VALUE to -1, undoing setMaxRetries' negative-to-MAX conversion.
     */
    @Override
    public synchronized long getMaxRetries()
    {
        long value = getBackplaneMad();
        if(value == Long.MAX_VALUE) {
            value = -1;
        }
        return value;
    }

    /**
     * PROPERTY_REG_ID column, staged by setPath.
     */
    @Override
    public synchronized String getRegion()
    {
        String id = null;
        if(hasStoredValues()) {
            id = storedValues.getAsString(ColumnNames.PROPERTY_REG_ID);
        }
        return id;
    }

    /**
     * No record returns false; a record without a last-launch timestamp returns true; otherwise
     * the result is true once the current wall-clock time passes the timestamp plus the frequency
     * in days.
     */
    @Override
    public boolean isAutoStart() {
        if(hasStoredValues()) {
            if (storedValues.containsKey(ColumnNames.APP_LAUNCH_LAST_TIMESTAMP)) {
                long timestamp = storedValues.getAsLong(ColumnNames.APP_LAUNCH_LAST_TIMESTAMP);

                // now check the registration freq
                int freq = 14;
                if (storedValues.containsKey(ColumnNames.APP_LAUNCH_FREQUENCY)) {
                    freq = storedValues.getAsInteger(ColumnNames.APP_LAUNCH_FREQUENCY);
                }
                // 14 days gives 1,209,600,000 ms; the L suffix makes this long arithmetic, so a
                // frequency of 25 days or more does not overflow int.
                long freqValue = freq * 86400000L;

                if (System.currentTimeMillis() > (timestamp + freqValue)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * BACKPLANE_EXTERNAL_DEVICE column, staged by setToken.
     */
    @Override
    public synchronized String getUserAgent()
    {
        String id = null;
        if(hasStoredValues()) {
            id = storedValues.getAsString(ColumnNames.BACKPLANE_EXTERNAL_DEVICE);
        }
        return id;
    }

    /**
     * Null when there is no record or the string is empty or unparseable; a parse failure is only
     * logged, at debug level.
     */
    @Override
    public synchronized URL getServerUrl()
    {
        String url = null;
        if(hasStoredValues()) {
            url = storedValues.getAsString(ColumnNames.BACKPLANE_URL);
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("This exception has been gracefully handled.  Logging here for tracking purposes.", e);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Stages the timer's current duration as STARTUP_TIME.
     */
    @Override
    public synchronized BackplaneSettingsBuilder enableLogging()
    {
        pendingValues.put(ColumnNames.STARTUP_TIME, timeSource.snapshot().getDuration());
        return this;
    }

    /**
     * EAD column, read by getMaxDevices; a change sets flag 8.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setMaxAge(long maxAge)
    {
        pendingValues.put(ColumnNames.BACKPLANE_EAD, maxAge);
        return this;
    }

    /**
     * Writes BACKPLANE_EXTERNAL_DEVICE, which getUserAgent reads; empty input becomes null.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setToken(String deviceId)
    {
        if(!TextUtils.isEmpty(deviceId)) {
            pendingValues.put(ColumnNames.BACKPLANE_EXTERNAL_DEVICE, deviceId);
        } else {
            pendingValues.putNull(ColumnNames.BACKPLANE_EXTERNAL_DEVICE);
        }
        return this;
    }

    /**
     * Writes BACKPLANE_USER, which getApiKey reads; empty input becomes null.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setSecret(String apiKey)
    {
        if(!TextUtils.isEmpty(apiKey)) {
            pendingValues.put(ColumnNames.BACKPLANE_USER, apiKey);
        } else {
            pendingValues.putNull(ColumnNames.BACKPLANE_USER);
        }
        return this;
    }

    /**
     * Stored launch count, 0 with no record; incrementLaunchCount builds on it.
     */
    @Override
    public int getRetryCount() {
        int value = 0;
        if(hasStoredValues()) {
            value = storedValues.getAsInteger(ColumnNames.APP_LAUNCH_COUNT);
        }
        return value;
    }

    /**
     * Writes LICENSE_KEY, which getRegion2 reads; a change sets 0x800000.
     */
    @Override
    public synchronized BackplaneSettingsBuilder setRegionName(String key)
    {
        if(TextUtils.isEmpty(key)) {
            pendingValues.putNull(ColumnNames.LICENSE_KEY);
        } else {
            pendingValues.put(ColumnNames.LICENSE_KEY, key);
        }
        return this;
    }

    /**
     * BACKPLANE_NICKNAME, staged by setKey or seeded with the device UUID by resetDefaults.
     */
    @Override
    public synchronized String getAccountId()
    {
        String id = null;
        if(hasStoredValues()) {
            id = storedValues.getAsString(ColumnNames.BACKPLANE_NICKNAME);
        }
        return id;
    }

    /**
     * PUBLIC_KEY column, staged by setUser.
     */
    @Override
    public synchronized String getBaseUrl()
    {
        String key = null;
        if(hasStoredValues()) {
            key = storedValues.getAsString(ColumnNames.PUBLIC_KEY);
        }
        return key;
    }
}
