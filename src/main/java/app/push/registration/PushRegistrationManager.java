/*
 * Chooses a push provider once per process, when the class loads, and routes registration and
 * token lookup through it. The result of probing the classpath is kept in the static pushType and
 * handed to the shared push config. registerObserver starts ADM registration or checks Play
 * services and reports the outcome. getPushToken prefers the token already held by the settings
 * object and saves any newly fetched token through setRegistrationId.
 */
package app.push.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.BackplaneRequest;
import app.backplane.RegisterPushRequest;
import app.download.api.BackplaneSettingsBuilder;
import app.download.push.PushRegistrar;

import org.json.JSONObject;

/**
 * Push registration manager - handles registration with ADM or FCM and return of tokens
 */
public class PushRegistrationManager implements PushRegistrar
{
    public final Context context;
	/** Push service in use: 1 for ADM, 2 for FCM, 0 for none */
	public static final int pushType;
	public final BackplaneSettingsBuilder api;
	
	public PushRegistrationManager(Context context, BackplaneSettingsBuilder api)
	{
		super();
        this.context = context;
		this.api = api;
	}

    static {
        new SparseArray<>();
        // Computed once at class load, so every instance shares the same provider choice.
        pushType = getPushType();
        Common.getPushConfig().setProvider(pushType);
        CnCLogger log = CnCLogger.Log;
        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("Setting Manager as type as : " + (pushType == 2?"FCM":(pushType == 1?"ADM":"NONE")));
    }

    /**
     * ADM is checked first, so when both the ADM class and the Firebase classes are present the
     * result is 1. FCM needs both FirebaseInstanceId and GoogleApiAvailability to load; if either
     * is missing and ADM is absent, 0 is returned.
     */
    private static int getPushType() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return 1;
        } catch (ClassNotFoundException e) {
            // ADM not present, check for FCM
        }
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return 2;
        } catch (ClassNotFoundException e) {
            // FCM not present either
        }
        return 0;
    }

    /**
     * A missing package becomes an unchecked RuntimeException, so setRegistrationId throws before
     * anything is stored.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

	@Override
	public void setRegistrationId(String regId)
	{
        //Store the token together with the current app version code
        api.setThreadCount(getVersionCode(context)).setPath(regId).reset();
	}

	@Override
	public int registerObserver(IPushRegistrationObserver observer)
	{
		// Stays -1 when no provider is in use or ADM reports it is unsupported. ADM sets 0 whether
		// or not a registration was started, and FCM returns the Play services availability code
		// unchanged.
		int res = -1;
		if(pushType == 1)
		{
			ADM adm = new ADM(context);
			if (adm.isSupported()) {
				final String registrationId = adm.getRegistrationId();
				if (registrationId == null) {
					CnCLogger log = CnCLogger.Log;
					if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						log.debug("Registering with ADM");
					adm.startRegister();
				}
				res = 0;
			}
		}
		else if(pushType == 2)
		{
			res = isPlayServicesAvailable();
		}
		else
		{
			CnCLogger log = CnCLogger.Log;
			if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				log.debug("no registration process " + pushType);

		}
		// The observer gets the provider type with the same code that is returned; a null observer
		// only skips the callback.
		if(observer != null)
		{
			observer.onRegistrationResult(pushType, res);
		}
		return res;
	}

	@Override
	public String getRegistrationId()
	{
    	return (pushType==2)?"gcm":(pushType==1)?"adm":null;
	}

	@Override
	public void unregister()
	{
		// The request runs on a new thread, so this method returns before it completes; a failure
		// is only logged and nothing here retries it.
		new Thread(new Runnable()
        {

            @Override
            public void run()
            {
            	JSONObject registrationResponse = new RegisterPushRequest().sendRequest(context, new Bundle());
                //Send the registration ID to the backplane
            	if(BackplaneRequest.isSuccess(registrationResponse))
                {

                	CnCLogger log = CnCLogger.Log;
	           		 if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
	            		 log.info("GCM resgistraton ID successfully delivered to server");
                }
                else
                {
                	CnCLogger.Log.warn("GCM resgistraton ID cannot be delivered to server -- retry later");

                }
            }

        }
       ).start();
	}
	
	/**
	 * Checks whether Google Play services are available on the device
	 * @return the availability result code
	 */
	public final int isPlayServicesAvailable()
	{
		return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	@Override
	public String getPushToken(Context c) 
	{
		// A stored token short-circuits all provider calls; only an empty or null value leads to
		// querying ADM or Firebase.
		String regid = api.getRegion();
		
		if (TextUtils.isEmpty(regid))
		{
			if(pushType == 1)
			{
				ADM adm = new ADM(c);
				if (adm.isSupported())
				{
					regid = adm.getRegistrationId();
					if (regid == null)
					{
						CnCLogger.Log.debug("no registration token for ADM attempting to register");
						// No token yet, so regid stays null and this call returns null.
						adm.startRegister();
					}
				}
			}
			else if(pushType == 2)
			{
				// getInstance throws IllegalStateException when no default FirebaseApp exists in
				// this process. Initialization then reads options from resources, using the passed
				// Context only if the field is null; on failure it just logs the existing apps and
				// still asks for a token.
				try {
                    com.google.firebase.FirebaseApp.getInstance();
                } catch (IllegalStateException e)
                {
                    CnCLogger.Log.debug("Firebase not initialised in process attempting initialization");
                    try
                    {
                        com.google.firebase.FirebaseApp.initializeApp(context, com.google.firebase.FirebaseOptions.fromResource(context == null ? c : context));
                    }catch (Exception ex)
                    {
                        CnCLogger.Log.warn("Could not initialize firebase trying list", ex);
                        for(com.google.firebase.FirebaseApp app : com.google.firebase.FirebaseApp.getApps(c))
                        {
                            CnCLogger.Log.warn("Found app " + app.getName());
                        }
                    }
                }
				regid = FirebaseInstanceId.getInstance().getToken();
			}
			// isEmpty covers both null and empty, so a missing token is never stored.
			if(!TextUtils.isEmpty(regid))
			{
				setRegistrationId(regid);
			}
		}
		return regid;
	}
}
