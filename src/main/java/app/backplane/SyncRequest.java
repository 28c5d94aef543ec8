/*
 * Processes the answer to the client sync call on the Analytics path. A successful reply first
 * updates the trusted clock. A remote-wipe flag takes priority over everything else: pending
 * events are flushed and the device re-registers. Otherwise, on success the code runs these steps
 * in order: delete the asset groups the server names, reconcile the push token, trim and flush the
 * event queue, then apply and validate the license. On failure it retries registration when the
 * server reports code -5. Every non-wipe outcome ends with a BACKPLANE_SYNC_COMPLETE broadcast to
 * both the service and client receivers.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.VirtuosoEventQueue;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends BackplaneRequest 
{
	/**
	 * Shared with every LogEventsRequest this class creates, and trimmed by removeOlderThan when
	 * the server acknowledges events.
	 */
	public final VirtuosoEventQueue eventQueue;
	
	/**
	 * Constructor.
	 * @param eventQueue The event queue from which events should be removed
	 */
	public SyncRequest(VirtuosoEventQueue eventQueue)
	{
		super();
		this.eventQueue = eventQueue;
	}
    
    @Override
    public String getRequestName() {
        return "client/sync";
    }

    @Override
    public String getPath() {
        return "Analytics";
    }
    
    @Override
    public boolean onResponse(Context context, JSONObject json)
    {
    	
    	// The success flag and the timing values are inherited request state. The clock uses the
    	// request start wall time, the elapsed response time and the server timestamp taken from
    	// this reply.
    	if(succeeded)
    	{
    		if(trustedClock!=null)
    		{
    			trustedClock.update(requestStartWall, estimatedServerTime, responseElapsed, getServerTimestampMillis(json));
    		}
    	}
    	
        // Built before the wipe check, but only the non-wipe branch broadcasts it.
        Bundle rxData = new Bundle();
        rxData.putInt("backplane_callback_type", 1);
        // Reflects the server result for now; an invalid license below overrides it to true.
        rxData.putBoolean("did_fail", !isSuccess(json));
        rxData.putInt("failure_reason_code", getResponseCode(json));
        rxData.putString("failure_reason", getResponseString(json));
        
        // Checked before success, so a wipe reply skips asset deletion, license handling and the
        // completion broadcast.
        if(isRemoteWipe(json))
        {
            resetAndRegister();
        }
        else
        {
            if (isSuccess(json))
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    try
                    {
                        CnCLogger.Log.debug("backplane Sync Response: " + json.toString(1));
                    }
                    catch (JSONException e)
                    {
                        CnCLogger.Log.error("json issue in request response",e);
                    }
                }
                
                // optJSONArray yields null when the key is absent or not an array. Each entry is
                // treated as a group id.
                JSONArray toDelete = json.optJSONArray("delete_asset");
                if(toDelete!=null && toDelete.length()>0)
                {
                    deleteAssets(toDelete);
                }
                
                syncPushToken(json);
                
                // Runs before the license is applied, so events are acknowledged and flushed even
                // if the license then fails validation.
                deleteEventsToTimestamp(json);
                applyLicense(json);
                // Runs after applyLicense has written the key and signature fields from this
                // reply.
                Common.LicenseState license = new CommonUtil.LicenseValidator().validateLicense().getReporter();
                // A non-zero result turns the broadcast into failure code 5 and carries the
                // validator's own code in license_failure_reason. A zero result clears the
                // identity cache instead.
                if(license.getResultCode()!=0)
                {
                    rxData.putBoolean("did_fail", true);
                    rxData.putInt("failure_reason_code", 5);
                    rxData.putInt("license_failure_reason", license.getResultCode());
                    rxData.putString("failure_reason", "invalid license");
                    CnCLogger.Log.error("INVALIDATING LICENSE WITH " + license);
                    identity.save();
                }
                else
                {
                    identity.clearCache();
                }
                
            }
            else
            {
            	logResult(json, true);
            	if(json.has("response_header"))
            	{
            		try
            		{
            			JSONObject jheader = json.getJSONObject("response_header");
            			// A header without response_code defaults to -1, so only an explicit -5
            			// triggers re-registration.
            			if(jheader.optInt("response_code", -1)==-5)
            			{
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            {
                                CnCLogger.Log.info("Sync failed as unregistered. Attempting re-registration");
                            }
            				//re-register
                            RegisterRequest reg = new RegisterRequest(true,false);
                            // Uses the inherited context field rather than the callback's
                            // parameter. The reply is checked straight away and only logged, so a
                            // failed re-registration still leaves this sync reported as failed.
                            JSONObject regJson = reg.sendRequest(this.context, new Bundle());
                            if(isSuccess(regJson))
                            {
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                {
                                    CnCLogger.Log.info("re-registration complete");
                                }
                            }
                            else
                            {
                                CnCLogger.Log.warn("re-registration failure: " + getResponseString(regJson));
                            }
            			}
            		}
            		catch(Exception e)
            		{
            			CnCLogger.Log.warn("Issue handling unregistered device response in sync");
            		}
            	}
            }
            // Sent for both success and failure; the bundle carries the outcome.
            broadcastAction(context, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", rxData,
                    VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
        }
        // Returns true on every path, including remote wipe and failures.
        return true;
    }

    /**
     * Sends pending events before registering, so they go out under the current registration.
     * Neither reply is checked.
     */
    public final void resetAndRegister()
    {
        LogEventsRequest request = new LogEventsRequest(eventQueue);
        request.sendRequest(context, new Bundle());
        RegisterRequest reg = new RegisterRequest(false,true);
        reg.sendRequest(context, new Bundle());
    }
	
    /**
     * Every asset in each named group is deleted. The cast assumes the repository returns IAsset
     * instances; any other type throws ClassCastException.
     */
    public final void deleteAssets(JSONArray toDelete) {
        for(int i = 0;i<toDelete.length();i++)
        {
            String cacheID = toDelete.optString(i);
            for(IIdentifier asset : assetRepository.findAssetsByGroup(cacheID))
            {
                assetRepository.deleteAsset((IAsset) asset);
            }
        }
        
    }

    /**
     * Compares the server's push_token with the local token. If the server has "a" and the device
     * has "b", the token is re-sent. If the server has "a" and the device has none, it is
     * unregistered. If both are empty or they match, nothing is sent.
     */
    public final void syncPushToken(JSONObject json) {
        try
        {
            if(json.has("device_information"))
            {
                // Overwritten below before it is read.
                String registrationID = "";
                
                JSONObject dev = json.getJSONObject("device_information");
                registrationID = dev.optString("push_token", "");
                String pushToken = pushRegistration.getPushToken(context);
                if(!TextUtils.isEmpty(pushToken) &&  !registrationID.equals(pushToken))
                {
                    
                    RegisterPushRequest pushRegReq = new RegisterPushRequest();
                    JSONObject pushRegRes = pushRegReq.sendRequest(context, new Bundle());
                    if(isSuccess(pushRegRes))
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        {
                            CnCLogger.Log.info("registration ID successfully delivered to server");
                        }
                    }
                    else
                    {
                        CnCLogger.Log.warn("registration ID cannot be delivered to server -- retry later");
                    }
                }
                else if(TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(registrationID))
                {
                    UnregisterPushRequest unregister = new UnregisterPushRequest();
                    JSONObject response = unregister.sendRequest(context, new Bundle());
                    if(isSuccess(response))
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        {
                            CnCLogger.Log.info("token unregistration successfully delivered to server");
                        }
                    }
                    else
                    {
                        CnCLogger.Log.warn("token unregistration cannot be delivered to server -- retry later");
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Catches failures from either push request, so they never abort the rest of
            // onResponse.
            CnCLogger.Log.warn("Caught Exception "  + e.getClass().getSimpleName() + "handled but logged for tracking.",e);
        }
    }

    public final void applyLicense(JSONObject json)
    {
        applyLicenseFields(json,true);
    }
    
    /**
     * optString returns "" for an absent key, so a reply without these fields overwrites the
     * stored values with empty strings.
     */
    public final void applyLicenseFields(JSONObject json,boolean writeFile)
    {
        identity.setRegionName(json.optString("license_key"));
        identity.setPassword(json.optString("license_signature"));
        // Only the file-writing path calls reset; with writeFile false the values are just set on
        // the identity.
        if(writeFile)identity.reset();
    }
    
    /**
     * Delete any events from the local store with a timestamp earlier than the one specified
     * @param json The returned data
     */
    public final void deleteEventsToTimestamp(JSONObject json) 
    {
        /*
         * If the server has received events up to the defined timestamp, we can delete them
         */
    	if(json.has("last_event_timestamp"))
    	{
    		try
    		{
    			// The key is known to exist here, but a non-numeric value still yields 0.
    			long lastEvent = json.optLong("last_event_timestamp");
    			eventQueue.removeOlderThan(lastEvent);
    		}
    		catch(Exception e)
    		{
    			CnCLogger.Log.warn("Caught exception on event instance deleteToTimestamp. Handled. ", e);
    		}
    	}
    	
    	// Runs whether or not a timestamp came back, sending whatever remains in the queue.
    	LogEventsRequest request = new LogEventsRequest(eventQueue);
        request.sendRequest(context, new Bundle());
    }

    /**
     * Apply any content settings
     * @param context A context
     * @param tag Settings from server
     */
    public void applySettings(Context context, String id, JSONObject tag)
    {
        // Each setting is written only when its key is present; absent keys leave the current
        // identity values in place.
        if(tag.has("ead"))
        {
        	identity.setMaxAge(tag.optLong("ead"));
        }
        if(tag.has("eap"))
        {
            identity.setRetryDelay(tag.optLong("eap"));
        }
        if(tag.has("mdd"))
        {
            identity.setBackplaneMdd(tag.optLong("mdd"));
        }
        if(tag.has("moff"))
        {
            identity.setBatchSize(tag.optLong("moff"));
        }
        if(tag.has("usedMddQuota"))
        {
            identity.setMinInterval(tag.optLong("usedMddQuota"));
        }
        if(tag.has("mpd"))
        {
            identity.setPollInterval(tag.optLong("mpd"));
        }
        if(tag.has("mda"))
        {
            identity.setTimeout(tag.optLong("mda"));
        }
        if(tag.has("mad") )
        {
            identity.setMaxRetries(tag.optLong("mad"));
        }
        if(tag.has("mca"))
        {
            identity.setMaxBytes(tag.optLong("mca"));
        }
        if(tag.has("app_launch_frequency"))
        {
            identity.setLaunchFrequency(tag.optInt("app_launch_frequency"));
        }
        // Without "rpq" the current value from isDebug() is written back unchanged.
        identity.setAutoStart(tag.optBoolean("rpq", identity.isDebug()));
        // Called once, after all setters, so every change applies together.
        identity.reset();
    }
    
    /**
     * Accepts either numeric 1 or boolean true. For example, {"remote_wipe":1} and
     * {"remote_wipe":true} both give true. The top-level flag is checked first, and
     * device_information is consulted only when that flag is not set.
     */
    public final boolean isRemoteWipe(JSONObject sync)
    {
        if(sync==null)return false;
        
        boolean remoteWipe = sync.has("remote_wipe") &&
            (sync.optInt("remote_wipe", 0)==1
            || sync.optBoolean("remote_wipe", false));
        
        if(!remoteWipe && sync.has("device_information"))
        {
            JSONObject dev = sync.optJSONObject("device_information");
            // A device_information value that is not an object is treated as no wipe.
            if(dev==null)
            {
                return false;
            }
            remoteWipe = dev.has("remote_wipe") &&
                    (dev.optInt("remote_wipe")==1
                    || dev.optBoolean("remote_wipe"));
            
        }
        return remoteWipe;
    }
    
    @Override
    public Response postRequest(Context context, Bundle options)
    {
        // Sync asks for the header, asset and push sections together.
        flags = (BackplaneRequest.requestHeaderFlag | BackplaneRequest.assetsFlag | BackplaneRequest.pushFlag);
        return super.postRequest(context, options);
    }
}
