package app.backplane.store;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.client.ClientBuilder;
import app.download.api.ClientSettings;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheSettings extends SettingsStore implements ClientSettings
{
   /**
    * Registry used only to zero "cell_quota_used" when the quota start time changes (flag 4).
    */
   public final ContentRegistry store;

   /**
    * Context and authority go to the superclass; the authority later prefixes broadcast action
    * names and is sent as the package extra.
    */
   public CacheSettings(Context context, String authority, ContentRegistry store)
   {
      super(context, authority);
      this.store = store;
   }

   public static final Uri getSettingsUri(String authority)
   {
      return Uri.parse("content://" + authority + "/settings");
   }

   @Override
   public Uri getContentUri(String authority)
   {
      // Ignores instance state and delegates to the static builder, so both always agree.
      return CacheSettings.getSettingsUri(authority);
   }

   @Override
   public String[] getProjection()
   {
      // A new column array is built on every call, so callers may modify it.
      return SettingsColumns.getColumns();
   }

   @Override
   public ISettings saveSettings()
   {
      // Writes staged values without computing change flags, so no broadcast is sent and no quota
      // reset or DRM reschedule happens.
      return persistSettings(context);
   }

   public final ISettings persistSettings(Context context)
   {
      write(context);
      return this;
   }

   @Override
   public synchronized ISettings setMaxStorage(long bytes)
   {
      // Any negative limit is normalised to -1, so -5 is stored as -1, while 0 stays 0.
      if (bytes < 0) bytes = -1;
      pendingValues.put("maxStorage", bytes);
      return this;
   }

   @Override
   public synchronized ISettings setBandwidthLimit(long bytes)
   {
      // Same normalisation as setMaxStorage(): any negative quota becomes -1.
      if (bytes < 0) bytes = -1;
      pendingValues.put("cellQuota", bytes);
      return this;
   }

   @Override
   public synchronized ISettings setAlwaysRequestPermission(boolean autoResume)
   {
      // Booleans are stored as 1 or 0 integers, and the matching getters test for equality with 1.
      pendingValues.put("alwaysRequestPermission", autoResume ? 1 : 0);
      return this;
   }

   @Override
   public synchronized boolean isDestinationPathFixed()
   {
      // With no stored row the path is never treated as fixed.
      if (!hasStoredValues()) return false;
      String path = storedValues.getAsString("destinationPath");
      // A path counts as fixed when the stored value starts with '!'; getDestinationPath() hides
      // that marker.
      return hasBangPrefix(path);
   }

   @Override
   public synchronized float getBatteryThreshold()
   {
      // The threshold is stored as an integer percent, and 0.5 is returned when nothing is stored.
      if (!hasStoredValues()) return 0.5F;
      int factor = storedValues.getAsInteger("batteryThreshold");
      // The cast makes this a float division, so a stored 75 yields 0.75.
      return (float) factor / 100;
   }

   @Override
   public synchronized String[] getAudioCodecsToDownload()
   {
      String[] result = null;
      if (hasStoredValues())
      {
         final String values = storedValues.getAsString("audioCodecsToDL");
         if (!TextUtils.isEmpty(values))
         {
            // A plain comma split with no trimming: "aac,ac3" gives {"aac","ac3"}. A missing or
            // empty value returns null, not an empty array.
            result = values.split(",");
         }
      }
      return result;
   }

   @Override
   public synchronized long getMinFreeSpace()
   {
      // 1024 is the default when nothing is stored.
      long result = (hasStoredValues()) ? storedValues.getAsLong("headroom") : 1024;
      // A stored value below 500 is raised to 500 and applied at once. For example, a stored 200
      // stages 500, which differs and sets flag 2, so the value is persisted and 500 is returned.
      // Any other staged values are applied in the same call.
      if (result < 500)
      {
         setMinFreeSpace(500);
         applySettings();
         result = 500;
      }
      return result;
   }

   @Override
   public synchronized ISettings setMinFreeSpace(long headroom)
   {
      // 500 is the floor: smaller requests, including negatives, are staged as 500.
      if (headroom < 500) headroom = 500;
      pendingValues.put("headroom", headroom);
      return this;
   }

   @Override
   public synchronized boolean isDrmFailAsset()
   {
      return hasStoredValues() && 1 == storedValues.getAsInteger("drmFailAsset");
   }

   @Override
   public synchronized ISettings setPauseNotifications(boolean pause)
   {
      pendingValues.put("pauseNotifications", pause ? 1 : 0);
      return this;
   }

   @Override
   public synchronized boolean isAlwaysRequestPermission()
   {
      // Defaults to false when nothing is stored.
      return hasStoredValues() && 1 == storedValues.getAsInteger("alwaysRequestPermission");
   }

   @Override
   public synchronized String getDestinationPath()
   {
      // "/" is the default when nothing is stored.
      if (!hasStoredValues()) return "/";
      final String path = storedValues.getAsString("destinationPath");
      // The '!' marker is stripped, so "!/data/x" is returned as "/data/x".
      return stripBangPrefix(path);
   }

   @Override
   public ISettings applySettings()
   {
      // Unlike saveSettings(), this computes change flags and then writes and broadcasts them.
      return applyFlags(context);
   }

   @Override
   public synchronized long getBandwidthLimit()
   {
      // 100 is the default when nothing is stored.
      return hasStoredValues() ? storedValues.getAsLong("cellQuota") : 100L;
   }

   @Override
   public synchronized int getProgressUpdatePercent()
   {
      return hasStoredValues() ? storedValues.getAsInteger("progressUpdatePercent") : 1;
   }

   @Override
   public synchronized ISettings setProgressUpdatePercent(int value)
   {
      // Zero or negative percentages are staged as 1.
      if (value <= 0) value = 1;
      pendingValues.put("progressUpdatePercent", value);
      return this;
   }

   @Override
   public synchronized int getHttpSocketTimeout()
   {
      return hasStoredValues() ? storedValues.getAsInteger("httpSocketTimeout") : 30000;
   }

   @Override
   public synchronized long getMaxStorage()
   {
      return hasStoredValues() ? storedValues.getAsLong("maxStorage") : 5120L;
   }

   @Override
   public synchronized int getMaxSegmentErrors()
   {
      return hasStoredValues() ? storedValues.getAsInteger("segsMaxDownloadErrors") : 0;
   }

   @Override
   public synchronized ISettings setMaxSegmentErrors(int maxErrors)
   {
      if (maxErrors < 0) maxErrors = 0;
      pendingValues.put("segsMaxDownloadErrors", maxErrors);
      return this;
   }

   @Override
   public synchronized int getMaxConcurrency()
   {
      return hasStoredValues() ? storedValues.getAsInteger("maxDownloadConnections") : 0;
   }

   @Override
   public synchronized boolean isExternalLock()
   {
      return hasStoredValues() && 1 == storedValues.getAsInteger("externalLock");
   }

   @Override
   public synchronized int getThrottleDownload()
   {
      return hasStoredValues() ? storedValues.getAsInteger("throttleDownload") : 1;
   }

   @Override
   public synchronized ISettings setMaxConcurrent(int connections)
   {
      pendingValues.put("maxDownloadConnections", connections);
      return this;
   }

   @Override
   public synchronized boolean isQaDrmRefresh()
   {
      return hasStoredValues() && 1 == storedValues.getAsInteger("qaDRMRefresh");
   }

   @Override
   public synchronized ISettings setProgressUpdateTime(long millis)
   {
      // Values under 1000 are staged as 3000, not 1000: 500 becomes 3000, while 1000 stays 1000.
      if (millis < 1000) millis = 3000;
      pendingValues.put("progressUpdateTime", millis);
      return this;
   }

   @Override
   public synchronized long getProgressUpdateTime()
   {
      return hasStoredValues() ? storedValues.getAsLong("progressUpdateTime") : 3000L;
   }

   @Override
   public synchronized int getBatteryThresholdPercent()
   {
      return hasStoredValues() ? storedValues.getAsInteger("batteryThreshold") : 50;
   }

   @Override
   public synchronized int getFastplayCount()
   {
      return hasStoredValues() ? storedValues.getAsInteger("fastplayCount") : 5;
   }

   @Override
   public synchronized int getSegmentErrorHttpCode()
   {
      return hasStoredValues() ? storedValues.getAsInteger("segErrorHttpCode") : 200;
   }

   @Override
   public synchronized boolean isPauseNotifications()
   {
      // Unlike most boolean getters here, this defaults to true when nothing is stored.
      return !hasStoredValues() || 1 == storedValues.getAsInteger("pauseNotifications");
   }

   @Override
   public synchronized boolean isAutoRenewDrmLicense()
   {
      // Also defaults to true when nothing is stored.
      return !hasStoredValues() || 1 == storedValues.getAsInteger("autoRenewDrmLicense");
   }

   @Override
   public synchronized MimeTypeSettings getMimeTypeSettings()
   {
      String val = null;
      if (hasStoredValues())
      {
         val = storedValues.getAsString("mimeTypeSettings");
      }
      // With nothing stored, MimeTypeSettings is built from null.
      return new MimeTypeSettings(val);
   }

   @Override
   public synchronized long getCellQuotaStart()
   {
      // With nothing stored, the default is whatever getElapsed() returns on a newly built client,
      // so it can differ between calls.
      return hasStoredValues() ? storedValues.getAsLong("cellQuotaStart") : new ClientBuilder().build().getElapsed();
   }

   @Override
   public synchronized int getHttpConnectionTimeout()
   {
      return hasStoredValues() ? storedValues.getAsInteger("httpConnTimeout") : 60000;
   }

   @Override
   public synchronized LanguageSettings getLanguageSettings()
   {
      LanguageSettings languageSettings;
      // Stored languages are wrapped in AppLanguageSettings; otherwise a default LanguageSettings
      // is returned.
      if (hasStoredValues())
      {
         String allowed = storedValues.getAsString("langToDL");
         languageSettings = new AppLanguageSettings(allowed);
      }
      else
      {
         languageSettings = new LanguageSettings();
      }
      return languageSettings;
   }

   @Override
   public synchronized ISettings resetCellQuotaStart()
   {
      ClientBuilder builder = new ClientBuilder();
      // Stages the current elapsed value. In getChangedFlags() it normally differs from the stored
      // start and sets flag 4, which makes persistChanges() zero the used-quota counter.
      pendingValues.put("cellQuotaStart", builder.build().getElapsed());
      return this;
   }

   @Override
   public synchronized Bundle getHttpHeaders()
   {
      // Returns null when nothing is stored.
      return (hasStoredValues()) ? parseHeaders(storedValues.getAsString("httpHeaders")) : null;
   }

   /**
    * Expects JSON like {"headers":[{"A":"1"},{"B":""}]} and flattens every object in the array
    * into one Bundle, so that example yields A=1. Empty values are skipped and later duplicate
    * keys overwrite earlier ones. Empty input or invalid JSON returns null, with the error logged,
    * while an empty array returns an empty Bundle.
    */
   public final Bundle parseHeaders(final String jsonStr) 
   {
      Bundle headers = null;
      if (!TextUtils.isEmpty(jsonStr)) 
      {
         try 
         {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray jsonHeaders = json.getJSONArray("headers");
            Bundle parsed = new Bundle();
            for(int i = 0; i < jsonHeaders.length(); i++)
            {
               JSONObject obj = jsonHeaders.getJSONObject(i);
               final Iterator<String> it = obj.keys();
               while(it.hasNext())
               {
                  final String key = it.next();
                  final String value = obj.optString(key);
                  if (!TextUtils.isEmpty(value)) 
                  {
                     parsed.putString(key, value);
                  }
               }            
            }
            headers = parsed;
         } 
         catch (JSONException e) 
         {
            CnCLogger.Log.error(CacheSettings.class.getName(),"Invalid JSON header object", e);
         }
      }
      return headers;
   }

   @Override
   public synchronized ISettings asSettings()
   {
      // Calls refresh() before handing this object out as ISettings.
      refresh();
      return this;
   }

   @Override
   public synchronized void save()
   {
      saveSettings();
   }

   /**
    * Only a nonzero mask is written: if no compared setting changed, staged values that were left
    * pending stay unwritten.
    */
   public final synchronized void persistChanges(Context context, int changedFlags)
   {
      if (changedFlags == 0) return;
      try
      {
         write(context);

         // Check for quota cycle/time start change to reset running total
         if (4 == (changedFlags & 4))
         {
            store.putSetting("cell_quota_used", "0");
         }


         // One Bundle carries the authority and the full flag mask and is reused for both
         // broadcasts, so receivers can test individual bits.
         Bundle settings = new Bundle();
         settings.putString("com.briridor.virtuososdk.client.pckg", authority);
         settings.putInt("flags", changedFlags);

         // The action name is prefixed with the authority, and the broadcast is addressed to both
         // the service and client receiver classes.
         CommonUtil.BroadcastUtil.sendBroadcastWithExtras(authority + ".virtuoso.intent.action.SETTING_CHANGED", settings, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);

         // Bit 0x20 is set only when the destination path changed.
         if (0x20 == (changedFlags & 0x20))
         {
            CommonUtil.BroadcastUtil.sendBroadcastWithExtras(authority + ".virtuoso.intent.action.DESTINATION_PATH_CHANGED", settings, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
         }

         // Bit 0x20000000 comes from qaDRMRefresh. The reschedule uses the application context,
         // not the context argument.
         if (0x20000000 == (changedFlags & 0x20000000))
         {
            DrmRefreshWorker.rescheduleRefresh(CommonUtil.getAppContext());
         }

      }
      catch (Exception x)
      {
         // Any failure is logged and rethrown unchecked, so callers of applySettings() and applyFlags see it.
         CnCLogger.Log.error(CacheSettings.class.getName(), "persist exception: ", x);
         throw new RuntimeException("persist exception: ", x);
      }
   }

   public final synchronized ISettings applyFlags(Context context)
   {
      // Flags are computed before persistChanges() calls write(), so the comparisons see the
      // values from before this apply.
      int changedFlags = getChangedFlags();
      persistChanges(context, changedFlags);
      return this;
   }

   /** Determine which flags have changed as a result of Settings modifications */
	public final synchronized int getChangedFlags()
   {
      // Each staged key is compared with its current value and sets one bit: maxStorage 1,
      // headroom 2, cellQuotaStart 4, cellQuota 8, batteryThreshold 0x10, destinationPath 0x20,
      // progressUpdatePercent 0x100, progressUpdateTime 0x200, httpHeaders 0x400,
      // httpSocketTimeout 0x800, throttleDownload 0x1000, httpConnTimeout 0x2000,
      // segsMaxDownloadErrors 0x8000, segErrorHttpCode 0x40000, alwaysRequestPermission 0x80000,
      // maxDownloadConnections 0x200000, audioCodecsToDL 0x400000, pauseNotifications 0x800000,
      // autoRenewDrmLicense 0x2000000, langToDL 0x4000000, mimeTypeSettings 0x8000000,
      // fastplayCount 0x10000000, qaDRMRefresh 0x20000000, externalLock 0x40000000, drmFailAsset
      // 0x80000000.
      int stateFlags = 0;

      if (pendingValues.containsKey("cellQuotaStart"))
      {
         // Compared through getCellQuotaStart(), which with nothing stored returns a fresh elapsed
         // value.
         if (pendingValues.getAsLong("cellQuotaStart") != getCellQuotaStart())
         {
            stateFlags |= 4;
         }
      }
      else
      {
         pendingValues.remove("cellQuotaStart");
      }
      if (pendingValues.containsKey("maxStorage"))
      {
         if (pendingValues.getAsLong("maxStorage") != getMaxStorage())
         {
            stateFlags |= 1;
         }
      }
      else
      {
         pendingValues.remove("maxStorage");
      }
      if (pendingValues.containsKey("cellQuota"))
      {
         if (pendingValues.getAsLong("cellQuota") != getBandwidthLimit())
         {
            stateFlags |= 8;
         }
      }
      else
      {
         pendingValues.remove("cellQuota");
      }
      if (pendingValues.containsKey("destinationPath"))
      {
         // The comparison is against getDestinationPath(), which has any leading '!' removed.
         if (!TextUtils.equals(pendingValues.getAsString("destinationPath"), getDestinationPath()))
         {
            stateFlags |= 0x20;
         }
      }
      else
      {
         pendingValues.remove("destinationPath");
      }
      if (pendingValues.containsKey("headroom"))
      {
         // Reads the stored headroom directly rather than calling getMinFreeSpace(), because that
         // getter can itself stage and apply 500.
         if (pendingValues.getAsLong("headroom") != (hasStoredValues() ? storedValues.getAsLong("headroom") : 1024L))
         {
            stateFlags |= 2;
         }
      }
      else
      {
         pendingValues.remove("headroom");
      }
      if (pendingValues.containsKey("progressUpdateTime"))
      {
         if (pendingValues.getAsLong("progressUpdateTime") != getProgressUpdateTime())
         {
            stateFlags |= 0x200;
         }
      }
      else
      {
         pendingValues.remove("progressUpdateTime");
      }
      if (pendingValues.containsKey("progressUpdatePercent"))
      {
         if (pendingValues.getAsInteger("progressUpdatePercent") != getProgressUpdatePercent())
         {
            stateFlags |= 0x100;
         }
      }
      else
      {
         pendingValues.remove("progressUpdatePercent");
      }
      if (pendingValues.containsKey("httpHeaders"))
      {
         String pendHeader = pendingValues.getAsString("httpHeaders");
         String storedHeader = storedValues.getAsString("httpHeaders");
         // A null-aware comparison. When both sides are null or equal, the staged header is
         // dropped from pendingValues so it is not rewritten.
         if (pendHeader == null && storedHeader != null || (pendHeader != null && storedHeader == null)
             || (pendHeader != null && storedHeader != null && !pendHeader.equals(storedHeader)))
         {
            stateFlags |= 0x400;
         }
         else
         {
            pendingValues.remove("httpHeaders");
         }
      }
      if (pendingValues.containsKey("httpSocketTimeout"))
      {
         if (pendingValues.getAsLong("httpSocketTimeout") != getHttpSocketTimeout())
         {
            stateFlags |= 0x800;
         }
      }
      else
      {
         pendingValues.remove("httpSocketTimeout");
      }
      if (pendingValues.containsKey("httpConnTimeout"))
      {
         if (pendingValues.getAsLong("httpConnTimeout") != getHttpConnectionTimeout())
         {
            stateFlags |= 0x2000;
         }
      }
      else
      {
         pendingValues.remove("httpConnTimeout");
      }
      if (pendingValues.containsKey("batteryThreshold"))
      {
         // From here on, most keys are compared with storedValues directly instead of through the
         // defaulting getters.
         if (!pendingValues.getAsInteger("batteryThreshold").equals(storedValues.getAsInteger("batteryThreshold")))
         {
            stateFlags |= 0x10;
         }
      }
      else
      {
         pendingValues.remove("batteryThreshold");
      }
      if (pendingValues.containsKey("throttleDownload"))
      {
         if (!pendingValues.getAsInteger("throttleDownload").equals(storedValues.getAsInteger("throttleDownload")))
         {
            stateFlags |= 0x1000;
         }
      }
      else
      {
         pendingValues.remove("throttleDownload");
      }
      if (pendingValues.containsKey("segsMaxDownloadErrors"))
      {
         if (!pendingValues.getAsInteger("segsMaxDownloadErrors").equals(storedValues.getAsInteger("segsMaxDownloadErrors")))
         {
            stateFlags |= 0x8000;
         }
      }
      else
      {
         pendingValues.remove("segsMaxDownloadErrors");
      }
      if (pendingValues.containsKey("segErrorHttpCode"))
      {
         if (!pendingValues.getAsInteger("segErrorHttpCode").equals(storedValues.getAsInteger("segErrorHttpCode")))
         {
            stateFlags |= 0x40000;
         }
      }
      else
      {
         pendingValues.remove("segErrorHttpCode");
      }
      if (pendingValues.containsKey("alwaysRequestPermission"))
      {
         if (!pendingValues.getAsInteger("alwaysRequestPermission").equals(storedValues.getAsInteger("alwaysRequestPermission")))
         {
            stateFlags |= 0x80000;
         }
      }
      else
      {
         pendingValues.remove("alwaysRequestPermission");
      }
      if (pendingValues.containsKey("maxDownloadConnections"))
      {
         if (!pendingValues.getAsInteger("maxDownloadConnections").equals(storedValues.getAsInteger("maxDownloadConnections")))
         {
            stateFlags |= 0x200000;
         }
      }
      else
      {
         pendingValues.remove("maxDownloadConnections");
      }
      if (pendingValues.containsKey("audioCodecsToDL"))
      {
         if (!pendingValues.getAsString("audioCodecsToDL").equals(storedValues.getAsString("audioCodecsToDL")))
         {
            stateFlags |= 0x400000;
         }
      }
      else
      {
         pendingValues.remove("audioCodecsToDL");
      }
      if (pendingValues.containsKey("pauseNotifications"))
      {
         if (!pendingValues.getAsInteger("pauseNotifications").equals(storedValues.getAsInteger("pauseNotifications")))
         {
            stateFlags |= 0x800000;
         }
      }
      else
      {
         pendingValues.remove("pauseNotifications");
      }
      if (pendingValues.containsKey("autoRenewDrmLicense"))
      {
         if (!pendingValues.getAsInteger("autoRenewDrmLicense").equals(storedValues.getAsInteger("autoRenewDrmLicense")))
         {
            stateFlags |= 0x2000000;
         }
      }
      else
      {
         pendingValues.remove("autoRenewDrmLicense");
      }
      if (pendingValues.containsKey("langToDL"))
      {
         if (!pendingValues.getAsString("langToDL").equals(storedValues.getAsString("langToDL")))
         {
            stateFlags |= 0x4000000;
         }
         else
         {
            // Only some keys drop unchanged staged values: httpHeaders, langToDL,
            // mimeTypeSettings, qaDRMRefresh, externalLock and drmFailAsset. Other unchanged
            // values stay pending and are written with any real change.
            pendingValues.remove("langToDL");
         }
      }
      if (pendingValues.containsKey("mimeTypeSettings"))
      {
         if (!pendingValues.getAsString("mimeTypeSettings").equals(storedValues.getAsString("mimeTypeSettings")))
         {
            stateFlags |= 0x8000000;
         }
         else
         {
            pendingValues.remove("mimeTypeSettings");
         }
      }
      if (pendingValues.containsKey("qaDRMRefresh"))
      {
         // qaDRMRefresh is compared as a string on both sides.
         if (!pendingValues.getAsString("qaDRMRefresh").equals(storedValues.getAsString("qaDRMRefresh")))
         {
            stateFlags |= 0x20000000;
         }
         else
         {
            pendingValues.remove("qaDRMRefresh");
         }
      }
      if (pendingValues.containsKey("fastplayCount"))
      {
         if (!pendingValues.getAsInteger("fastplayCount").equals(storedValues.getAsInteger("fastplayCount")))
         {
            stateFlags |= 0x10000000;
         }
      }
      if (pendingValues.containsKey("externalLock"))
      {
         if (!pendingValues.getAsInteger("externalLock").equals(storedValues.getAsInteger("externalLock")))
         {
            stateFlags |= 0x40000000;
         }
         else
         {
            pendingValues.remove("externalLock");
         }
      }
      if (pendingValues.containsKey("drmFailAsset"))
      {
         if (!pendingValues.getAsInteger("drmFailAsset").equals(storedValues.getAsInteger("drmFailAsset")))
         {
            // 0x80000000 is the int sign bit, so this mask is negative but still nonzero, and
            // persistChanges() proceeds.
            stateFlags |= 0x80000000;
         }
         else
         {
            pendingValues.remove("drmFailAsset");
         }
      }
      return stateFlags;
   }

   /**
    * Puts the default value of every setting into the pending values.
    */
   @Override
   public synchronized void resetDefaults()
   {
      // Only stages defaults, so nothing changes until the values are applied or saved.
      // cellQuotaStart receives a fresh elapsed value, externalLock is not reset, and
      // progressUpdateSegment is staged even though getChangedFlags() never compares it.
      ClientBuilder builder = new ClientBuilder();
      pendingValues.put("cellQuotaStart", builder.build().getElapsed());
      pendingValues.put("maxStorage", 5120L);
      pendingValues.put("batteryThreshold", 50);
      pendingValues.put("cellQuota", 100L);
      pendingValues.put("destinationPath", "/");
      pendingValues.put("headroom", 1024L);
      pendingValues.put("progressUpdateTime", 3000L);
      pendingValues.put("progressUpdatePercent", 1);
      pendingValues.put("progressUpdateSegment", 10);
      pendingValues.putNull("httpHeaders");
      pendingValues.put("httpSocketTimeout", 30000);
      pendingValues.put("httpConnTimeout", 60000);
      pendingValues.put("throttleDownload", 1);
      pendingValues.put("segsMaxDownloadErrors", 0);
      pendingValues.put("segErrorHttpCode", 200);
      pendingValues.put("alwaysRequestPermission", 0);
      pendingValues.put("maxDownloadConnections", 0);
      pendingValues.put("audioCodecsToDL", "");
      pendingValues.put("autoRenewDrmLicense", 1);
      pendingValues.put("pauseNotifications", 1);
      pendingValues.put("langToDL", "");
      pendingValues.put("mimeTypeSettings", "");
      pendingValues.put("qaDRMRefresh", 0);
      pendingValues.put("fastplayCount", 5);
      pendingValues.put("drmFailAsset", 0);
   }

   /**
    * Columns of the settings table
    */
   public static final class SettingsColumns
   {
      /**
       * A new array is built on each call; "_id" comes first, followed by every setting key.
       */
      public static final String[] getColumns()
      {
         return new String[]{
               "_id",
               "maxStorage",
               "batteryThreshold",
               "cellQuota",
               "cellQuotaStart",
               "destinationPath",
               "headroom",
               "progressUpdateTime",
               "progressUpdatePercent",
               "progressUpdateSegment",
               "httpHeaders",
               "httpSocketTimeout",
               "httpConnTimeout",
               "throttleDownload",
               "segsMaxDownloadErrors",
               "segErrorHttpCode",
               "alwaysRequestPermission",
               "maxDownloadConnections",
               "audioCodecsToDL",
               "pauseNotifications",
               "autoRenewDrmLicense",
               "langToDL",
               "mimeTypeSettings",
               "qaDRMRefresh",
               "externalLock",
               "fastplayCount",
               "drmFailAsset"
         };
      }
   }

   @Override
   public synchronized ISettings setBatteryThreshold(float value)
   {
      // Negatives become 0 and anything under 0.01 stages 0. Otherwise the value is truncated to a
      // percent, so 0.755 gives 75; there is no upper cap, so 1.5 gives 150.
      if (value < 0.0) value = 0;
      int factor = (value < 0.01) ? 0 : (int) (value * 100);
      pendingValues.put("batteryThreshold", factor);
      return this;
   }

   public static boolean hasBangPrefix(String value)
   {
      // True only for a non-empty value whose first character is '!'.
      return !TextUtils.isEmpty(value) && value.startsWith("!");
   }

   public static String stripBangPrefix(String value)
   {
      // Null and empty values come back unchanged, as does any value without a leading '!';
      // otherwise only the first character is removed.
      value = TextUtils.isEmpty(value) || !value.startsWith("!") ? value : value.substring(1);
      return value;
   }
}
