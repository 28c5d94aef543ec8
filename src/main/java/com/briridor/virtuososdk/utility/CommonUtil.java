/*
 * Holds the SDK's process-wide static state and the helpers that read it: the application context,
 * dependency-injection objects built on first use, settings read from the manifest, the shared SSL
 * socket factory and trust manager, cookie handling and one background looper thread. getDiModule,
 * getDiComponent and getSdkSettings build their objects lazily, using the looper thread object as
 * the lock. License manager, background manager and service starter classes are looked up once and
 * kept in atomic references. initialize or setAppContext must run first, because SdkSettings,
 * getDiComponent, broadcasting and cookie setup all read the stored context. Nested classes handle
 * broadcasts, license checks, storage directories, network checks, device ids and code-to-name
 * tables.
 */
package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import release.ReleaseInfo;
import sdk.core.engine.di.CommonServices;
import sdk.core.engine.di.DiComponent;
import sdk.core.engine.di.DiComponentFactory;
import sdk.core.engine.di.DiModule;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.filewatch.BandwidthMonitor;
import app.filewatch.NetworkInfoWrapper;
import app.filewatch.NetworkMonitor;
import sdk.core.engine.storage.PersistentCookieStore;
import app.asset.storage.StorageTracker;
import net.ralmero.keystore.SslFactories;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for miscellaneous common methods
 *
 */
public final class CommonUtil {

	/**
	 * Application context shared by every static helper. It is null until initialize or
	 * setAppContext stores one, and getSdkSettings, getDiComponent, BroadcastUtil and
	 * getAppStateName all depend on it.
	 */
	public static Context appContext = null;
	public static String sdkPackage = null;
	/**
	 * The single looper thread from LooperThreadHolder. Besides running posted work, this object
	 * is the monitor that getDiModule, getDiComponent and getSdkSettings lock on for their lazy
	 * construction.
	 */
	public static final LooperThread looperThread = LooperThread.LooperThreadHolder.instance;
	static {
		// Starts the thread as soon as the class loads, so its handler is usually ready before the
		// first post. LooperThread.start ignores repeated calls, so a later startAndWait does not
		// start it twice.
		looperThread.start();
	}

    /** return the type of network name*/
    public static String getNetworkTypeName( Context o_context )
	{
		// The argument is ignored and the stored application context is used instead. Only an
		// active network of mobile type gives "cellular"; wifi, ethernet and having no active
		// network at all give "wifi".
		return (NetworkUtil.isOnCellular( getAppContext() ))? "cellular" : "wifi";
	}

    /**
     * Built on first use by getDiComponent and stays null while no application context is
     * available.
     */
    public static DiComponent diComponent;
    /**
     * Built on first use by getDiModule; initSocketFactory, LicenseValidator and checkUnauthorized
     * all take their services from it.
     */
    public static CommonServices diModule;
    public static SdkSettings sdkSettings = null;

    /**
     * Double-checked construction: the outer null test skips the lock once the module exists, and
     * the inner test stops two threads that both saw null from each building their own instance.
     */
    public static CommonServices getDiModule() {
        if( diModule == null ){
            synchronized ( looperThread ){
                if( diModule == null ){
                    diModule = new CommonServices();
                }
            }
        }
        return diModule;
    }

    /**
     * Builds the component from a DiModule that wraps the application context. If no context is
     * stored yet it logs an error and returns null, leaving the field unset so a call after
     * initialize can still build it.
     */
    public static DiComponent getDiComponent() {
        if( diComponent == null ){
            synchronized ( looperThread ){
                if( diComponent == null ){
                    Context contextApplication = getAppContext();
                    if ( contextApplication != null ){
                        DiComponentFactory.Builder builder = DiComponentFactory.builder();
                        builder.diModule( new DiModule(contextApplication));
                        diComponent = builder.build();
                    } else {
                        CnCLogger.Log.error("Cannot construct DI Component as applicationContext is not available");
                    }
                }
            }
        }
        return diComponent;
    }


	/**
	 * Wraps the device model string, so a model reported as "X1" gives "Android(X1)".
	 */
	public static String getDeviceModel() {
		return "Android(" + Build.MODEL + ")";
	}

    /**
     * Only input 7 maps to 27; every other value, including 0 and negatives, maps to 14. In
     * reasonToString these are BLOCKED_TEMP_404 and BLOCKED_UNKNOWN.
     */
    public static int resolveErrorCode(int errorCode) {
        switch( errorCode ){
            case 7: return 27;
        }
        return 14;

    }

    /**
     * Creates an instance through the no-argument constructor of the class found by
     * findLicenseManagerClass. Returns null when no class was found or construction throws; the
     * exception is logged only at debug level.
     */
    public static ILicenseManager createLicenseManager(Context context) {
        Class<? extends ILicenseManager> managerType = findLicenseManagerClass(context);
        try {
            return (managerType != null) ? managerType.newInstance() : null;
        } catch (Exception dx) {
            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug("getLicenseManager exception was handled. Logged here for tracking purposes.", dx);
        }
        return null;
    }


    /**
     * get the licence manager class but first look for a string object from the manifest..
     */
    public static final AtomicReference<String> clientPackage = new AtomicReference<String>("");
    /**
     * This is the manifest meta-data key whose value names the license manager class. SdkSettings
     * reads the class name under it through getLicenseManagerPackage, so changing it before the
     * first getSdkSettings call changes which key is read.
     */
    public static String licenseManagerClassName      = "com.briridor.virtuososdk.license.manager.impl";
    /**
     * Class name read from the meta-data. The empty string means not read yet, and compareAndSet
     * from "" keeps the first name stored.
     */
    public static final AtomicReference<String> licenseManagerClassRef  = new AtomicReference<>("");
    /**
     * Loaded license manager class. It stays null until a load succeeds, and only the first
     * successful load is kept.
     */
    public static final AtomicReference<Class<? extends ILicenseManager>> licenseManagerType = new AtomicReference<>(null);
    /**
     * Once true, findLicenseManagerClass returns licenseManagerType without another lookup. It is
     * set when the meta-data has no entry and after every load attempt, successful or not.
     */
    public static final AtomicBoolean licenseManagerLookupFailed = new AtomicBoolean(false);


    /**
     * Reads the class name from the cached reference or from SdkSettings, then loads it with
     * loadClass and checks that it implements ILicenseManager. After the first attempt the flag
     * makes later calls return the cached type, which is null if that attempt failed. Example:
     * meta-data without the key sets the flag, and this call and all later ones return null.
     */
    public static Class<? extends ILicenseManager> findLicenseManagerClass(Context context) {
        if( licenseManagerLookupFailed.get() ){
            return licenseManagerType.get();
        }
        String clsName = licenseManagerClassRef.get();
        if( TextUtils.isEmpty(clsName) ) {
            clsName = getSdkSettings().licenseManagerClass;
            if( clsName != null ){
				licenseManagerClassRef.compareAndSet("",clsName);
			} else {
                if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("getLicenseManager was null. Handled gracefully.  It is logged here for tracking purposes.");
                licenseManagerLookupFailed.compareAndSet(false,true);
            }
        }
		Class<? extends ILicenseManager> managerType = null;
		if( !TextUtils.isEmpty( clsName ) ){
			try {
				// asSubclass throws ClassCastException when the named class does not implement
				// ILicenseManager. The catch below swallows it, so managerType stays null.
				managerType = loadClass(context, clsName).asSubclass(ILicenseManager.class);
				licenseManagerType.compareAndSet(null,managerType);
			} catch (Exception dx) {
				if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
					CnCLogger.Log.debug("getLicenseManager exception was handled gracefully and is reported for tracking.", dx);
			}
			// Set after a success and after a failure alike, so later calls go straight back to
			// licenseManagerType.
			licenseManagerLookupFailed.compareAndSet(false,true);
		}
        return managerType;
    }

    /**
     * Returns whatever setSdkPackage last stored, or null if it was never called.
     */
    public static String getSdkPackage() {
        return sdkPackage;
    }

    /**
     * Uses the same double-checked locking as getDiModule. The constructor reads manifest
     * meta-data through getAppContext, so the first call must come after the context is set. If
     * the constructor throws, the field stays null and the next call tries again.
     */
    public static SdkSettings getSdkSettings() {
        if (sdkSettings == null) {
            synchronized (looperThread) {
                if (sdkSettings == null) {
                    sdkSettings = new SdkSettings();
                }
            }
        }
        return sdkSettings;
    }


    /**
     * Builds the factory on first use. initSocketFactory always assigns socketFactory, falling
     * back to the platform default, so later calls skip the build.
     */
    public static SSLSocketFactory getSocketFactory() {
        if (socketFactory == null) {
            initSocketFactory();
        }
        return socketFactory;
    }

    /**
     * Tests socketFactory rather than trustManager. Once the factory exists the trust manager is
     * never looked up again, and it remains null if the keystore setup failed or offered no
     * X509TrustManager.
     */
    public static X509TrustManager getTrustManager() {
        if (socketFactory == null) {
            initSocketFactory();
        }
        return trustManager;
    }

    /**
     * Only the first context passed in is stored; later calls keep it, but still reload release
     * info and re-initialise the logger with the context they are given.
     */
    public static void initialize( final Context a_applicationContext )
    {
        if( null == appContext )
        {
            setAppContext( a_applicationContext );
        }
        ReleaseInfo.loadReleaseInfo(a_applicationContext);
        CnCLogger.Log.init( a_applicationContext );
    }

    /**
     * Looks through the services this package declares for VirtuosoService's fully qualified name.
     * Returns true only when that entry is exported; an entry that is not exported stops the
     * search with false, and false is also returned when the entry is absent or the package lookup
     * fails.
     */
    public static boolean isServiceExported( Context context ) {
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                CnCLogger.Log.info("Package name: " + packageInfo.packageName);
            for (ServiceInfo info : packageInfo.services) {
                if (TextUtils.equals(info.name, "com.briridor.virtuososdk.service.VirtuosoService")) {
                    if (info.exported) {
                        if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                            CnCLogger.Log.info("Exported: " + packageInfo.packageName);
                        return true;
                    } else {
                        if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                            CnCLogger.Log.info("Not Exported: " + packageInfo.packageName);
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.error( "cannot find own package", e);
        }
        return false;
    }

    /**
     * True for VirtuosoServiceStarter itself and for any subclass; null gives false.
     */
    public static boolean isServiceStarter(Class<?> cls){
        if( cls == null )
            return false;
        return VirtuosoServiceStarter.class.isAssignableFrom(cls);
    }

	/**
	 * Expects an object holding an array under woopKey, or under "woop" when woopKey is empty, and
	 * flattens every key of every array entry into one Bundle of strings. Example:
	 * {"woop":[{"a":"1"},{"b":"null"}]} gives a="1" and b=null. A key repeated in a later entry
	 * overwrites the earlier value. Empty input returns null, and malformed JSON or a missing
	 * array logs an error and returns null.
	 */
	public static Bundle jsonToBundle( String json , String woopKey )
	{
		if( TextUtils.isEmpty( json ) )
		{
			return null;
		}
		Bundle bundle = null;
		String key = ( TextUtils.isEmpty(woopKey) ) ? "woop" : woopKey;
		try
		{
			JSONObject mainJSONObject = new JSONObject( json );
			JSONArray entries = mainJSONObject.getJSONArray( key );
			Bundle result = new Bundle();
			for( int i = 0 ; i < entries.length() ; i++ )
			{
				
				JSONObject entry = entries.getJSONObject(i);
				Iterator<?> keys = entry.keys();
				while( keys.hasNext() )
				{
					String qualifiedKey = (String)keys.next();
					// optString turns numbers, booleans and nested values into their text form, so
					// every Bundle value is a String or null.
					String value = entry.optString( qualifiedKey );
                    // The literal text "null", in any letter case, becomes a real null. This is
                    // the text bundleToJson writes for a null value, so such values survive a
                    // round trip.
                    if( ( null != value) && ( "null".equalsIgnoreCase(value) ) )
                    {
                        value = null;
                    }
					result.putString( qualifiedKey , value );
				}
			}
			// only hand back the bundle once every entry has been read
			bundle = result;
			
		}
		catch( JSONException jx )
		{
			CnCLogger.Log.error( CommonUtil.class.getName(), "Invalid JSON object for conversion", jx );
		}
		return bundle;
		
	}

	/**
	 * Null runnables are dropped. Others go to LooperThread.post, which first starts the thread
	 * and waits for its handler if the handler is not set yet.
	 */
	public static void postToLooper( Runnable r )
	{
		if( r != null )
			LooperThread.post( r );
	}
	
	/**
	 * Written only by initSocketFactory, which never sets it back to null, so the lazy getters
	 * build it at most until one build completes.
	 */
	public static SSLSocketFactory socketFactory = null;
	public static X509TrustManager trustManager = null;

    /**
     * builds the shared socket factory and trust manager from the SDK keystore
     */
    public static synchronized void initSocketFactory() {
        // The method is synchronized, so two callers that both find the factory missing run the
        // build one after the other instead of interleaving their writes.
        SocketFactory factory;
        try {
            CommonServices commonServices = CommonUtil.getDiModule();
            commonServices.prepare();
            String password = commonServices.getKeystorePassword();
            String rootSecurityPath = null;
            try {
                // The keystore directory setting is optional here. If reading it throws,
                // rootSecurityPath stays null and is passed to SslFactories unchanged.
                rootSecurityPath = commonServices.getConfigRegistry().getSetting("root_keystore_dir_path");
            } catch (Exception e) {
                CnCLogger.Log.warn( "Could not retrieve root security path for SSL");
            }
            SslFactories factoryHolder = new SslFactories(rootSecurityPath, password);
            TrustManager[] trustManagers = factoryHolder.getTrustManagerFactory().getTrustManagers();
            // Keeps the first X509TrustManager in the array. If none is an X509TrustManager,
            // trustManager keeps whatever value it had before.
            if (trustManagers.length > 0) {
                for (int i = 0; i < trustManagers.length; i++) {
                    if (trustManagers[i] instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) trustManagers[i];
                        break;
                    }
                }
            }
            factory = factoryHolder.getSocketFactory();
        } catch (Exception sx) {
            // Any failure on the keystore path, including in SslFactories itself, falls back to
            // the platform default SSL factory; trustManager is not updated on this path.
            CnCLogger.Log.error("problem loading socket factory for common use", sx);
            factory = SSLSocketFactory.getDefault();
        }

        socketFactory = (SSLSocketFactory) factory;
    }

    /**
     * See if the backplane is needed for the given settings.
     * @return true if it is needed.
     */
    public static boolean requiresBackplane( BackplaneSettingsBuilder mg, ISettings settings )
    {

        // Returns false whenever isDebug2 is set. Otherwise true when any of max devices,
        // heartbeat interval or backplane moff is above -1, or when settings always request
        // permission. Example: max devices -1 and heartbeat 0 give true; all three at -1 with no
        // permission flag give false.
        if (!mg.isDebug2() && ( mg.getMaxDevices() > -1 || mg.getHeartbeatInterval() > -1 || mg.getBackplaneMoff() > -1 || settings.isAlwaysRequestPermission() )) {
            return true;
        }
        return false;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setSdkPackage(String sdkPackage) {
        CommonUtil.sdkPackage = sdkPackage;
    }

    /**
     * Negative input returns -1. Otherwise it multiplies by 1048576, so 5 gives 5242880. There is
     * no overflow check: inputs above Long.MAX_VALUE / 1048576 wrap around.
     */
    public static long mbToBytes(long mb) {
        if( mb < 0 )
            return -1L;
        return mb * 1024 * 1024;
    }

    /**
     * Negative input returns a sentinel. A value that truncates to -1000 as an int, for example
     * -1000.7, gives -1000.0; any other negative gives -1.0. Positive input divides by 1048576, so
     * 3145728 gives 3.0.
     */
    public static  double bytesToMb(double bytes) {
        if( bytes < 0 ) {
            return ( (int)bytes == -1000) ?
                    -1000.0 : -1.0;
        }

        return bytes / 1024.0 / 1024.0;
    }

	/**
	 * The used byte count is stored as text. A missing or empty setting is written back as "0" and
	 * reported as 0.0. A non-numeric stored value makes parseDouble throw NumberFormatException to
	 * the caller.
	 */
	public static double getCellQuotaUsed(ConfigRegistry configRegistry){
		String bytesUsed = configRegistry.getSetting("cell_quota_used");
        if ( TextUtils.isEmpty(bytesUsed) ) {
            configRegistry.putSetting("cell_quota_used", "0");
            return 0.0;
        }
        double used = Double.parseDouble( bytesUsed );
        return used;
    }

    /**
     * Returns the meta-data key that SdkSettings uses to read the license manager class name.
     */
    public static String getLicenseManagerPackage(){
        return licenseManagerClassName;
    }
	
    /**
     * Uses the ActivityManager to work out if the app is currently in the background
     * @return True is the app is in the background
     */
    public static boolean isInBackground(Context context){
        // Starts from "in background" and clears it when any foreground-importance process lists
        // this package. On API level 20 and below it returns false at once, that is, it reports
        // the foreground. A null process list throws NullPointerException, which is logged and
        // leaves the result true.
        boolean isInBackground = true;
        try{
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT <= 20){
                return false;
            }
            for(ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses() ) {
                if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    for(String activeProcess : process.pkgList){
                        if(activeProcess.equals(context.getPackageName())){
                            isInBackground=false;
                        }
                    }
                }
            }
        }catch(NullPointerException ex){
            CnCLogger.Log.error("Exception determining if app is in background: "+ex);
        }

        return isInBackground;
    }

    /**
     * Get the information on the receiver by querying the Package Manager
     *
     * @param context
     * @return
     */
    public static ActivityInfo[] getReceiverInfos(Context context) {
        // Reads the receivers this package declares in its manifest. The empty array is returned
        // only when the package itself cannot be found.
        final PackageManager pm = context.getPackageManager();

        try {

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);

            if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) ) {
                CnCLogger.Log.info("Package name: " + pi.packageName);
                CnCLogger.Log.info("Context Package name: " + context.getPackageName());
            }

            return pi.receivers;
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.error("cannot find own package" , e);
        }

        return new ActivityInfo[0];
    }

    /**
     * Lets getServiceStarterClass write its scan as an anonymous find() that runs inline inside
     * compareAndSet.
     */
    public abstract static class Provider<T>{
        abstract T find();
    }
    /**
     * Cached service starter class, null until a scan finds one.
     */
    public static final AtomicReference<Class<? extends VirtuosoServiceStarter>> serviceStarterType = new AtomicReference<>(null);

    /**
     * Finds the receiver declared in the manifest that extends VirtuosoServiceStarter.
     *
     * @param context
     * @return
     */
    public static Class<? extends VirtuosoServiceStarter> getServiceStarterClass( final Context context )
    {
        // When nothing is cached, loads each manifest receiver class in turn and returns the first
        // that extends VirtuosoServiceStarter; receivers that fail to load are skipped. The result
        // is stored only if no other thread stored one first. A scan that finds nothing stores
        // null, so every later call scans again until one succeeds.
        if( serviceStarterType.get() == null ){
            serviceStarterType.compareAndSet(null, new Provider<Class<? extends VirtuosoServiceStarter>>() {
                @Override
                Class<? extends VirtuosoServiceStarter> find() {
                    for (ActivityInfo info : getReceiverInfos(context)) {
                        try {
                            // loadClass tries relative and package-prefixed forms, so manifest
                            // names such as ".Starter" resolve against the application package.
                            Class<?> receiverClass = loadClass(context, info.name);
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("checking %s ", info.name);
                            if (isServiceStarter(receiverClass)) {
                                if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                    CnCLogger.Log.debug("Found ServiceStarter for %s handled ", info.name);
                                // The unchecked cast matches the isAssignableFrom test made by
                                // isServiceStarter just above.
                                return (Class<? extends VirtuosoServiceStarter>) receiverClass;
                            }
                        } catch (ClassNotFoundException e) {
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("ClassNotFoundException for %s handled ", info.name);
                        } catch (NoClassDefFoundError e) {
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("NoClassDefFoundError for %s handled ", info.name);
                        }
                    }
                    CnCLogger.Log.error("ServiceStarter Not Found");
                    return null;
                }
            }.find() );
        }
        return serviceStarterType.get();
    }


    /**
     * Is the asset capable of downloading, i.e. downloads are not disabled and either the backplane
     * is required or the asset has a retry count.
     * @param rootAsset
     * @return true if it is capable of downloading
     */
    public static boolean canDownloadAsset( IEngVAsset rootAsset, BackplaneSettingsBuilder sdkConfig, ISettings settings ){
        // isDebug2 blocks downloading outright. Otherwise downloading is allowed when the
        // backplane is required or the asset's retry count is 0 or more. Example: no backplane
        // settings and retry count -1 give false.
        if (sdkConfig.isDebug2()) {
            return false;
        }
        return (requiresBackplane( sdkConfig , settings ) || rootAsset.getRetryCount() > -1 );
    }

    /**
     * returns the remaining cell quota
     * @return double value representing bytes of the remaining available cell data amount before cap is reached
     */
    public static double getRemainingCellQuota( ConfigRegistry settings,  ISettings sdkSettings ){
        // Converts the bandwidth limit from MB to bytes and subtracts the stored used bytes.
        // Example: a 10 MB limit is 10485760 bytes; with 9961472 used, 524288 bytes remain, which
        // is below 1048576 and so becomes 0.0. A negative limit makes getQuotaBytes return -1, so
        // the result is always 0.0 in that case.
        double remaining =  getQuotaBytes( sdkSettings ) - getCellQuotaUsed( settings );
        // less than one megabyte left counts as nothing left
        if( Double.compare( remaining, 1048576.0 ) < 0 )
        {
            remaining = 0.0;
        }
        return remaining;
    }
    /**
     * Returns the meta-data key under which SdkSettings reads the background manager class name.
     */
    public static String getBackgroundManagerPackage() {
        return backgroundManagerClassName;
    }

    public static final class ConnectionFactory {
        /**
         * Wraps the connection with Firebase Performance instrumentation before use. The cast to
         * HttpURLConnection throws ClassCastException for non-HTTP URL schemes. HTTPS connections
         * get the shared factory from getSocketFactory, which is built on first use.
         */
        public static HttpURLConnection open(URL url) throws IOException{
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            HttpURLConnection connection =  (HttpURLConnection)urlConnection;
            if(connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSocketFactory());
            }
            return connection;
        }
    }

    /**
     * map result to client
     * @param backplaneResult
     * @return
     */
    public static int mapBackplaneResult(int backplaneResult) {
        // Fixed table: -11 gives 6, -3 gives 4, 0 gives 0, 5 gives 5, -6 gives 3, -5 gives 2, and
        // every other input gives 1.
        if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
            CnCLogger.Log.debug("backplaneResultOrdinal " + backplaneResult);
        switch (backplaneResult) {
            case -11:
                return 6;
            case -3:
                return 4;
            case 0:
                return 0;
            case 5:
                return 5;
            case -6:
                return 3;
            case -5:
                return 2;
            default:
                return 1;
        }
    }

    public static final class CompletionReasons{
        /**
         * Groups blocked completion reasons into the single-bit flags 1, 2, 4, 8, 16 and 32.
         * Battery (3) gives 1. Cell, HTTP, network, temporary 404 and repetitive network (1, 6, 7,
         * 27, 518) give 2. Headroom and storage (4, 5) give 4. Filesystem unavailable (25) gives 8
         * and file permissions (26) gives 16. Codes 19 to 24 and 520 give 32. Any other value,
         * including 0 (COMPLETE), throws IllegalArgumentException.
         */
        public static int mapReasonToFlag( final int reason ) {
            int flag;
            switch(reason) {
                case 1:
                case 518:
                case 6:
                case 7:
                case 27:
                    flag = 2;
                    break;
                case 520:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    flag = 32;
                    break;
                case 3:
                    flag = 1;
                    break;
                case 4:
                case 5:
                    flag = 4;
                    break;
                case 25:
                    flag = 8;
                    break;
                case 26:
                    flag = 16;
                    break;
                default:
                    throw new IllegalArgumentException( "not a valid blocked completion reason : " + reason );
            }
            return flag;

        }

        /**
         * Names each completion reason code. Codes 11 and 28 through 512 have no case, and neither
         * do codes outside 0 to 27 and 513 to 520; all of these throw IllegalArgumentException
         * rather than returning a default name.
         */
        public static String reasonToString(int reason) {
            switch (reason) {
                case 0:
                    return "COMPLETE";
                case 1:
                    return "BLOCKED_CELL";
                case 2:
                    return "BLOCKED_PAUSED";
                case 3:
                    return "BLOCKED_BATTERY";
                case 4:
                    return "BLOCKED_HEADROOM";
                case 5:
                    return "BLOCKED_STORAGE";
                case 6:
                    return "BLOCKED_ERROR_HTTP";
                case 7:
                    return "BLOCKED_ERROR_NETWORK";
                case 8:
                    return "BLOCKED_ERROR_FILE";
                case 9:
                    return "BLOCKED_ERROR_MIME";
                case 10:
                    return "BLOCKED_ERROR_SIZE";
                case 12:
                    return "BLOCKED_ERROR_MAX_ERRORS";
                case 13:
                    return "BLOCKED_ERROR_EXPIRED";
                case 14:
                    return "BLOCKED_UNKNOWN";
                case 15:
                    return "PRIORITY_CHANGE";
                case 16:
                    return "FILE_REMOVED";
                case 17:
                    return "FILE_EXPIRED";
                case 18:
                    return "BLOCKED_AUTHENTICATION";
                case 19:
                    return "BLOCKED_MAX_DOWNLOADED_ASSETS";
                case 20:
                    return "BLOCKED_MAX_ACCOUNT_DOWNLOADS";
                case 21:
                    return "BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS";
                case 22:
                    return "BLOCKED_AWAITING_PERMISSION";
                case 23:
                    return "BLOCKED_EXTERNAL_POLICY";
                case 24:
                    return "BLOCKED_ASSET_COPIES";
                case 25:
                    return "BLOCKED_FILESYSTEM_UNAVAILABLE";
                case 26:
                    return "BLOCKED_FILE_PERMISSIONS";
                case 27:
                    return "BLOCKED_TEMP_404";
                case 513:
                    return "INTERNAL_ERROR_RETRY_416";
				case 514:
					return "INTERNAL_ERROR_SANITY_CHECK_FAILURE";
                case 515:
                    return "INTERNAL_FILE_REMOVED_REMOTELY";
                case 516:
                    return "INTERNAL_ERROR_THROUGHPUT_DROP";
                case 517:
                    return "INTERNAL_FLUSHNG_DOWNLOADS";
                case 518:
                    return "BLOCKED_ERROR_REPETITIVE_NETWORK";
                case 519:
                    return "INTERNAL_RESET_DOWNLOADS";
                case 520:
                    return "INTERNAL_EXTERNAL_POLICY_ERROR";
            }
            throw new IllegalArgumentException("not a valid completion reason : " + reason);
        }
    }

    /**
     * Gives the bandwidth limit in bytes, or -1 when the limit is negative.
     */
    public static double getQuotaBytes(ISettings settings) {
        return mbToBytes( settings.getBandwidthLimit() );
    }

    public static LooperThread getLooperThread(){
        return looperThread;
    }

    /**
     * A negative limit means no cellular cap, so the stored usage is not read at all. Otherwise at
     * least 1 MB must remain, because getRemainingCellQuota turns anything smaller into 0.
     * Example: a limit of 0 always gives false.
     */
    public static boolean hasRemainingQuota(ISettings sdkSettings, ConfigRegistry configRegistry ){
        if( sdkSettings.getBandwidthLimit() < 0 )
            return true; // unlimited
        double remaining = getRemainingCellQuota(configRegistry, sdkSettings);
        return remaining > 0.0;
    }

    /**
     * Compares doubles with tolerances instead of exact equality.
     */
    public static  class DoubleUtil {

        /**
         * Strict: a must exceed b by more than epsilon. With epsilon 0.1, 1.2 against 1.0 is true
         * and 1.05 against 1.0 is false.
         */
        public static boolean isGreaterBy( double a, double b, double epsilon){
            return (a - b) > epsilon;
        }
        /**
         * Swaps the arguments, so a must fall below b by more than epsilon.
         */
        public static boolean isLessBy( double a, double b, double epsilon){
            return isGreaterBy( b,a,epsilon);
        }
        /**
         * The a == b test matches equal infinities, whose difference would be NaN and fail the
         * tolerance test. Otherwise the values must lie within 0.00001 of each other.
         */
        public static boolean almostEqual(double a, double b) {
            return (a == b) || (Math.abs(a - b) < 0.00001);
        }

        /**
         * Uses the fixed tolerance 0.00001, so 1.000005 is not greater than 1.0.
         */
        public static boolean isGreater( double a, double b ){
            return isGreaterBy(a,b,0.00001);
        }
        public static boolean isLess( double a , double b )
        {

            return isGreater( b, a );
        }

    }


    /**
     * One-time snapshot of the application's manifest meta-data, built by getSdkSettings and
     * shared by every lookup after that.
     */
    public static class SdkSettings {
        public String sdkPackageName;
        public boolean adSupportEnabled;
        public boolean autoDownloadEnabled;
        public String licenseManagerClass;
        public String backgroundManagerClass;
        public boolean persistentCookieDisabled;
        public boolean clientHttpEnabled;
        public boolean backplaneDisabled;
        public boolean blockOnErrorEnabled;
        public boolean duplicateAllowed;
        // Read by AssetParams; no meta-data key sets it, so requested encryption modes stay 0.
        public boolean encryptionEnabled;

        /**
         * getString returns null for absent keys. clientHttpEnabled defaults to true, and every
         * other flag defaults to false, including the two read with the one-argument getBoolean. A
         * missing own package is rethrown as a RuntimeException out of getSdkSettings.
         */
        public SdkSettings() {
            try {
                ApplicationInfo appInfo = getAppContext().getPackageManager().getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                final Bundle metaData = appInfo.metaData;
                sdkPackageName = metaData.getString("com.briridor.virtuososdk.client.pckg");
                adSupportEnabled = metaData.getBoolean("com.briridor.virtuososdk.adsupport.enabled", false);
                autoDownloadEnabled = metaData.getBoolean("com.briridor.virtuososdk.autodownload.enabled", false);
                // The key is whatever licenseManagerClassName holds at construction time; the
                // background manager line below reads its key from backgroundManagerClassName the
                // same way.
                licenseManagerClass = metaData.getString(getLicenseManagerPackage());
                backgroundManagerClass = metaData.getString(getBackgroundManagerPackage());
                persistentCookieDisabled = metaData.getBoolean("com.briridor.virtuososdk.persistentcookiemanager.disabled", false);
                clientHttpEnabled = metaData.getBoolean("com.briridor.virtuososdk.clienthttpservice.enabled", true);
                backplaneDisabled = metaData.getBoolean("com.briridor.virtuososdk.backplane.disabled");
                blockOnErrorEnabled = metaData.getBoolean("com.briridor.virtuososdk.queue.blockonerror.enabled");
                duplicateAllowed = metaData.getBoolean("com.briridor.virtuososdk.asset.duplicate_allowed", false);
                metaData.getBoolean("com.briridor.virtuososdk.client.drm.android_o_license_allowed", false);

            } catch (PackageManager.NameNotFoundException e) {
                CnCLogger.Log.error("Could not get manifest details to start SDK " + e.getMessage());
                throw new RuntimeException("Cannot retrieve SDK authority", e);
            }
        }
    }

    /**
     * Stores the double as its raw IEEE-754 bit pattern in an AtomicLong, so compare-and-set
     * compares bit patterns, not numeric values. As a result 0.0 and -0.0 do not match each other,
     * and a NaN matches only a NaN with the same bits.
     */
    public static class AtomicDouble extends Number implements Serializable {

        private static final long serialVersionUID = 3237917533316037535L;

        /**
         * The raw bits of the current value; every read and write below goes through this
         * AtomicLong.
         */
        public AtomicLong bits;

        public AtomicDouble() {
            this(0d);
        }

        public AtomicDouble(double initialValue) {
            this(Double.doubleToRawLongBits(initialValue));
        }

        /**
         * This overload takes raw bits, not a value. Any int or long argument selects it over the
         * double constructor, so new AtomicDouble(1) holds Double.MIN_VALUE (4.9E-324), not 1.0.
         */
        public AtomicDouble(long bits) {
            this.bits = new AtomicLong(bits);
        }

        /**
         * Atomically adds the given value to the current value.
         *
         * @param delta
         *            the value to add
         * @return the updated value
         */
        public final double addAndGet(final double delta) {
            // Reads the value, adds delta and tries compareAndSet, repeating whenever another
            // thread changed the value in between. Example: a current value of 1.5 with delta 2.0
            // stores and returns 3.5.
            double expect;
            double update;

            do {
                expect = this.get();
                update = expect + delta;
            } while (!this.compareAndSet(expect, update));

            return update;
        }

        /**
         * Atomically sets the value to the given updated value if the current value is the expected value.
         *
         * @param expect
         *            the expected value
         * @param update
         *            the new value
         * @return true if the value was set, otherwise false
         */
        public final boolean compareAndSet(final double expect, final double update) {
            // Both arguments are converted with doubleToRawLongBits, so expect must match the
            // stored bit pattern exactly.
            return this.bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
        }

        /**
         * same as compareAndSet but returns current value
         */
        public final double compareAndSetAndGet(final double expect, final double update) {
            // The compare-and-set result is ignored. The value is read again afterwards, so it may
            // already include another thread's write.
            this.bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
            return this.get();
        }

        /**
         * Returns the current value.
         *
         * @return the current value
         */
        public final double get() {
            // Turns the stored bits back into a double.
            return Double.longBitsToDouble(this.bits.get());
        }

        @Override
        public double doubleValue() {
            return this.get();
        }

        /**
         * Sets to the given value.
         *
         * @param newValue
         *            the new value
         */
        public final void set(final double newValue) {
            // A plain write that does not depend on the previous value.
            final long next = Double.doubleToRawLongBits(newValue);
            this.bits.set(next);
        }

        /**
         * spin until set,
         * returns newValue;
         */
        public final double spinSet(final double newValue) {
            // Keeps retrying compareAndSet with a freshly read value until one attempt wins, then
            // returns newValue.
            while (!this.compareAndSet(this.get(), newValue))
                ;
            return newValue;
        }

        @Override
        public float floatValue() {
            return (float) this.get();
        }

        /**
         * Sets the raw bits of the value.
         *
         * @param newValue
         */
        public final void setBits(final long newValue) {
            // Stores bits directly without conversion, the same way the long constructor does.
            this.bits.set(newValue);
        }

        @Override
        public int intValue() {
            // Narrowing cast: truncates toward zero, NaN becomes 0, and values out of int range
            // clamp to the int limits.
            return (int) this.get();
        }

        @Override
        public long longValue() {
            // Same truncation and clamping as intValue, using the long range.
            return (long) this.get();
        }

        @Override
        public String toString() {
            return Double.toString(this.get());
        }

    }

    /**
     * Sends this package's broadcasts as explicit intents, one per receiver component, and
     * registers receivers on the application context.
     */
    public static final class BroadcastUtil {
        /**
         * Registers on the application context, so the receiver is not tied to any activity's
         * lifetime.
         */
        public static void registerReceiver2( BroadcastReceiver receiver, IntentFilter filter ){
            getAppContext().registerReceiver(receiver, filter );
        }
        /**
         * Unregistering a receiver that was never registered, or was already removed, throws
         * IllegalArgumentException; it is swallowed so such calls do nothing.
         */
        public static void unregisterReceiver2( BroadcastReceiver receiver  ){
            try{
                getAppContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e)
            {
                // suppress possible IllegalArgumentException
                // Receiver not registered
            }
        }

        /**
         * Maps Intent.filterHashCode to the set of this package's receivers that match that
         * intent. Extras do not affect the hash, so broadcasts that differ only in extras share an
         * entry.
         */
        public static final ConcurrentHashMap<Integer, Set<ComponentName>> receiverCache = new ConcurrentHashMap<Integer, Set<ComponentName>>();
        /**
         * Guards the first package-manager query for each hash, so concurrent senders do not each
         * run the query.
         */
        public static final Object cacheLock = new Object();

        /**
         * Fills a null context from the application context, then finds this package's receivers
         * for the intent (querying once per filter hash and caching the set) and adds any receiver
         * classes passed in. If the set is empty it logs and returns. Otherwise it attaches the
         * client package as the authority extra and sends a separate explicit copy of the intent
         * to each receiver.
         */
        @SafeVarargs
        public static void sendBroadcast(String action, Bundle extras, String type, Context context, Class<? extends BroadcastReceiver> ... filter){
            if(context == null){
                context = CommonUtil.getAppContext();
            }
            Intent intent  = new Intent();
            intent.setAction(action);
            if( extras != null){
                intent.putExtras(extras);
            }
            if( type != null ){
                intent.setType(type);
            }
            if(context != null){
                // Computed after action and type are set, because both are part of the hash.
                final int filterHash = intent.filterHashCode();
                Set<ComponentName> matching = receiverCache.get(filterHash);
                if(matching == null){
                    // first get the names of all receivers that are part of our package
                    // cache them - the information will not change without restarting our app.
                    final String pkgName = context.getPackageName();
                    // Checks the cache again under the lock, so a thread that waited here reuses
                    // the set another thread just built.
                    synchronized (cacheLock){
                        if(receiverCache.containsKey(filterHash)){
                            matching = receiverCache.get(filterHash);
                        }
                        else{
                            matching = new HashSet<ComponentName>();
                            // Flag 0 asks the package manager for receivers without extra match
                            // options; the result is filtered to this package below.
                            List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
                            if( list != null)
                            {
                                for (ResolveInfo resolveInfo : list) {
                                    // Keeps only receivers belonging to this package's own
                                    // application; matching receivers in other apps are dropped.
                                    if(resolveInfo.activityInfo.applicationInfo.packageName.equals(pkgName)){
                                        matching.add(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                                    }
                                }
                            }
                            // putIfAbsent keeps an existing entry if one is already in the map.
                            receiverCache.putIfAbsent(filterHash, matching);
                        }
                    }
                }
                // now add on receivers from filter...
                if( filter != null ){
                    for(int i = 0; i < filter.length; i++){
                        if(filter[i] == null)
                            continue;
                        matching.add(new ComponentName(context, filter[i]));
                    }
                }
                if(matching.isEmpty()){
                    if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("Could not send broadcast for action: " + action + " - no receivers found");
                    return;
                }

                // The authority extra is added only when a client package name was found in the
                // manifest meta-data.
                String authority = CommonUtil.getClientPackage( context );
                if (authority != null) {
                    intent.putExtra("virtuoso.intent.extra.AUTHORITY", authority);
                }

                for (final ComponentName m : matching) {
                    // Each copy names exactly one component, so only the chosen receivers get the
                    // broadcast.
                    Intent ri = new Intent(intent).setComponent(m);
                    context.sendBroadcast(ri);
                }
            }
            else{
                CnCLogger.Log.warn(BroadcastUtil.class.getName(), "Could not send broadcast with null context");
            }
        }


        /**
         * Sends with the stored application context.
         */
        @SafeVarargs
        public static void sendTypedBroadcast(String action, Bundle extras, String type, Class<? extends BroadcastReceiver> ... filter){
            sendBroadcast(action, extras, type, null, filter);
        }
        //for IPC we will send the action with extras to only receivers that are part of this common SDK
        // and also provide an extra VIRTUOSO_AUTHORITY
        @SafeVarargs
        public static void sendBroadcastWithExtras(String action, Bundle extras, Class<? extends BroadcastReceiver> ... filter){
            // Sends with no MIME type, so the cache key depends on the action alone.
            sendTypedBroadcast(action, extras, null, filter);
        }
        // simple only a filter with no extras
        @SafeVarargs
        public static void sendActionBroadcast(String action, Class<? extends BroadcastReceiver> ... filter){
            // Sends only the action, with no extras and no type.
            sendBroadcastWithExtras(action, null, filter);
        }
        /**
         * Uses the given context, falling back to the application context when it is null.
         */
        @SafeVarargs
        public static void sendBroadcastInContext(String action, Bundle extras, Context context, Class<? extends BroadcastReceiver> ... filter){
            sendBroadcast(action, extras, null, context, filter);
        }

    }

    public static final class FileUtil {
        /**
         * A missing file reports 0, the same as an empty file.
         */
        public static long getFileSize(File file){
            if( file.exists() ) {
                return file.length();
            }
            return 0L;
        }
    }

    /**
     * Result of license validation. Every change of result code, including the initial -1, is
     * passed on to its LicenseState reporter.
     */
    public static final class LicenseResult {
        /**
         * -1 until validateLicense stores one of its outcome codes.
         */
        public int resultCode;
        public final Common.LicenseState reporter;
        /**
         * The reporter is updated here so it sees -1 before any check runs.
         */
        public LicenseResult(){
            resultCode = -1;
            reporter = new Common.LicenseState();
            reporter.update( this );
        }

        public LicenseResult setResultCode( int resultCode ){
            this.resultCode = resultCode;
            reporter.update( this );
            return this;
        }
        public LicenseResult setExpireDate(long date ){
            return this;
        }
        public LicenseResult setMaxSdk( String string){
            return this;
        }
        public LicenseResult setExpireDays(long days){
            return this;
        }
        public int getResultCode(){
            return resultCode;
        }
        public Common.LicenseState getReporter(){ return reporter; }

    }

    /**
     * Checks the configured license against stored settings and the entitlement timer. Its three
     * sources come from getDiModule when it is constructed.
     */
    public static final class LicenseValidator {
        public final BackplaneSettingsBuilder sdkConfig;
        public final ConfigRegistry keyValueStore;
        public final PlaybackTimer entitlementStore;
        public LicenseValidator(){
            CommonServices dagger = CommonUtil.getDiModule();
            sdkConfig = dagger.getBackplaneSettings();
            keyValueStore = dagger.getConfigRegistry();
            entitlementStore = dagger.getPlaybackTimer();
        }

        /**
         * The "ids" setting must have the form "<number>:<hash>", where hash is the lowercase hex
         * SHA-256 of the number, the fixed string and the number again. It returns the number only
         * when the hash matches and the number parses as a long. An empty setting, a wrong number
         * of parts, a hash mismatch or an unparsable number all give -1.
         */
        public final long parseIdsValue() {
            String idsString = keyValueStore.getSetting("ids");
            if(TextUtils.isEmpty(idsString)){
                return -1L;
            }
            String[] idsArray = idsString.split(":");
            if (idsArray.length != 2){
                return -1L;
            } else {
                MessageDigest messageDigest;

                // Only the first part goes into the digest, once on each side of the fixed string.
                // The second part is used only for the comparison below.
                String saltedIds = idsArray[0] + "SALT_PLACEHOLDER" + idsArray[0];
                String hash;
                try {
                    messageDigest = MessageDigest.getInstance("SHA-256");
                    messageDigest.reset();
                    // Signum 1 reads the digest as a positive number. toString(16) drops leading
                    // zeros, so a digest starting 0x0a gives text starting "a", and the stored
                    // hash must be written the same way.
                    hash = (new BigInteger(1, messageDigest.digest(saltedIds.getBytes())))
                            .toString(16);
                } catch (NoSuchAlgorithmException nsaex) {
                    CnCLogger.Log.error("Caught NoSuchAlgorithmException during ids validation");
                    // With no SHA-256 available the computed hash is "0", so only a stored hash of
                    // "0" can still match.
                    hash = "0";
                }
                if (! idsArray[1].equals(hash)){
                    return -1L;
                }
                try {
                    return Long.parseLong(idsArray[0]);
                } catch (NumberFormatException nfex) {
                    CnCLogger.Log.error("Caught NumberFormatException whilst retrieving ids");
                }
                return -1L;
            }
        }

        /**
         * Runs the checks in order and returns the first failing code. 4: missing region or
         * user-agent value. 3: missing base URL or path. 2: signing error. 1: signature mismatch.
         * 5: bad JSON. 6: SDK version above max_sdk. 10: timer not running. 7: past expire_date.
         * 9: invalid ids. 8: expire_days window exceeded. 0 means every check passed.
         */
        public LicenseResult validateLicense( ){
            LicenseResult result = new LicenseResult();
            String versionBase64 = sdkConfig.getRegion2();
            String pkgHmac = sdkConfig.getUserAgent2();

            if (((versionBase64 == null) || (versionBase64.length() == 0))
                    || ((pkgHmac == null) || (pkgHmac.length() == 0))) {
                // no code in config
                return result.setResultCode(4);
            }

            String pkgName = sdkConfig.getBaseUrl();
            String secret = sdkConfig.getPath();
            if ((pkgName == null) || (secret == null)) {
                // no pkg name or secret defined
                return result.setResultCode(3);
            }

            // check version and pkghmac match
            String shmac;
            // The signed text is the getRegion2 value followed by the getBaseUrl value. It is
            // Base64-encoded without line breaks and signed with the getPath value as key, and the
            // result must equal the getUserAgent2 value exactly.
            String imac = versionBase64 + pkgName;
            try {
                String base64 = Base64.encodeToString(imac.getBytes(), Base64.NO_WRAP);
                shmac = signHmacSha256( secret, base64);
            } catch (Exception ex) {
                CnCLogger.Log.error("Caught " + ex.getClass().getSimpleName() + " during license validation");
                return result.setResultCode(2);
            }

            if (!shmac.equals(pkgHmac)) {
                // imac and hmac don't match
                return result.setResultCode(1);
            }

            // Decodes the same region value into JSON that must contain max_sdk, expire_date and
            // expire_days. A missing field throws JSONException and gives code 5.
            String version = new String(Base64.decode(versionBase64, Base64.NO_WRAP));
            try {
                JSONObject json = new JSONObject(version);
                String maxSdk = json.getString("max_sdk");
                long expireDate = json.getLong("expire_date");
                long expireDays = json.getLong("expire_days");
                result.setMaxSdk( maxSdk );
                result.setExpireDate( expireDate );
                result.setExpireDays( expireDays );
                // manual step through version number to check compatibility ( xx.xx.xx )
                boolean fail = false;
                // A max_sdk of exactly "0.0" skips the version comparison altogether.
                String specialString = "0.0";
                if( ! maxSdk.equals( specialString )){
                    // not the wildcard specifier so we must compare versions to see if we contravene
                    String regex = "\\.";
                    // Splits both versions on literal dots. The debug blocks that follow only log;
                    // the outcome comes from the fail expression alone.
                    String [] versionComponents = ReleaseInfo.releaseVersion.split( regex );
                    String [] allowedComponents = maxSdk.split( regex );
                    if( allowedComponents.length >= 1 && versionComponents.length >= 1 ) {
                        if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                            CnCLogger.Log.debug("Has Major. allowed: " + allowedComponents[0] + " current " + versionComponents[0]);
                        if( allowedComponents[0].compareTo(versionComponents[0]) < 0){
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("Allowed Major is Less");
                        } else {
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("Allowed Major OK");
                        }
                    }
                    if( allowedComponents.length >= 2 && versionComponents.length >= 2 ) {
                        if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                            CnCLogger.Log.debug("Has Minor. allowed: " + allowedComponents[1] + " current " + versionComponents[1]);
                        if( allowedComponents[1].compareTo(versionComponents[1]) < 0){
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("Allowed Minor is Less");
                        } else {
                            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                                CnCLogger.Log.debug("Allowed Minor OK");
                        }
                    }
                    // Fails when the major or the minor part of max_sdk is lower than the running
                    // release. Parts are compared as strings with compareTo, not as numbers.
                    // Example: max_sdk "4.2" with release "4.3" has equal majors but minor "2"
                    // below "3", so the result is code 6.
                    fail = (allowedComponents.length >= 1 && versionComponents.length >= 1) &&
                            allowedComponents[0].compareTo(versionComponents[0]) < 0 ||
                            ((allowedComponents.length >= 2 &&
                                    versionComponents.length >= 2 ) && allowedComponents[1]
                                    .compareTo(versionComponents[1]) < 0);
                }
                if (fail) {
                    CnCLogger.Log.error( "License sdk version failed " + maxSdk + " < " + ReleaseInfo.releaseVersion);
                    return result.setResultCode(6);
                }
                // check if our timer is running
                if (! entitlementStore.snapshot().isRunning()) {
                    // The entitlement timer has to be running before either date check can pass.
                    return result.setResultCode(10);
                }
                // check against entitlement timer or expiry dates
                long durationSeconds = entitlementStore.snapshot().getDuration();
                // A positive expire_date is compared directly against the timer's durationSeconds.
                // Zero or a negative value turns this check off.
                if (expireDate > 0L) {
                    if (durationSeconds > expireDate) {
                        return result.setResultCode(7);
                    }
                }
                if (expireDays > 0L) {
                    // The window is expire_days in seconds, so 30 days gives 2592000. Only in this
                    // case does the stored ids value have to be valid.
                    long durationWindow = expireDays * 86400L;
                    long ids = parseIdsValue();
                    if (ids < 0) {
                        return result.setResultCode(9);
                    }

                    // Example: ids 1000, window 2592000 and duration 2594000 give 2000, which is
                    // more than 1000, so the result is code 8.
                    if (durationSeconds - durationWindow > ids) {
                        return result.setResultCode(8);
                    }
                }
            } catch (JSONException jex) {
                return result.setResultCode(5);
            }
            return result.setResultCode(0);
        }
    }

    /**
     * The persistent store installed by initCookies. While it is set and a default handler exists,
     * initCookies does nothing.
     */
    public static PersistentCookieStore cookieStore = null;

    /**
     * Does nothing when the manifest disables persistent cookies. Otherwise it builds a
     * PersistentCookieStore seeded from the previous CookieManager's store and installs a new
     * default CookieManager. The new manager keeps the previous policy, read through reflection,
     * or accepts all cookies when that policy cannot be read. A SecurityException from the
     * CookieHandler calls leaves cookies as they were.
     */
    public static void initCookies(Context context) {
        if (!CommonUtil.isPersistentCookieDisabled(context)) {
            try {
                if (cookieStore != null && CookieHandler.getDefault() != null) {
                    return;
                }
                CookieHandler previousHandler = CookieHandler.getDefault();
                CookieStore oldCookieStore = null;
                if (previousHandler != null) {
                    if (previousHandler instanceof CookieManager) {
                        oldCookieStore = ((CookieManager) previousHandler).getCookieStore();
                    } else {
                        CnCLogger.Log.warn("Cannot extract cookie store from previous cookie manager as it is not derived from java.net.CookieManager");
                    }
                }
                cookieStore = PersistentCookieStore.createCookieStore(getAppContext(), getClientPackage(getAppContext()), oldCookieStore);
                CookiePolicy policy = CookiePolicy.ACCEPT_ALL;
                if (previousHandler != null && previousHandler instanceof CookieManager) {
                    try {
                        Field f = previousHandler.getClass().getDeclaredField("policyCallback");
                        f.setAccessible(true);
                        policy = (CookiePolicy) f.get(previousHandler);
                    } catch (Exception e) {
                        CnCLogger.Log.warn("Could not extract cookie policy from existing CookieManager");
                    }
                }
                CookieHandler.setDefault(new CookieManager(cookieStore, policy));
            } catch (SecurityException e) {
                CnCLogger.Log.warn("Cookies unavailable due to security exception");
            }
        }
    }

    /**
     * Returns 7 when the connection answered 401 and the settings ask for authentication failures to block,
     * otherwise -1.
     */
    public static int checkUnauthorized(HttpURLConnection connection) {
        // getResponseCode sends the request if it has not been sent yet. An IOException here
        // counts as no 401 and gives -1. A 401 also gives -1 unless the settings exist and report
        // isExternalLock.
        try {
            if (connection.getResponseCode() == 401) {
                ISettings settings = getDiModule().getSettings();
                if (settings != null && settings.isExternalLock()) {
                    return 7;
                }
            }
        } catch (IOException e) {
            // no response code available
        }
        return -1;
    }

    /**
     * Loads a class by name, trying the name relative to the application package and with the package
     * prefixed when the plain name cannot be found.
     */
    public static Class<?> loadClass(Context context, String className) throws ClassNotFoundException {
        // Loads without running static initialisers, using the app's class loader. Example in
        // package "com.a": ".Foo" becomes "com.a.Foo"; if that fails, the prefixed name is tried
        // again and then thrown. A plain "Foo" is tried as is, then as "com.a/Foo", and the last
        // attempt's ClassNotFoundException reaches the caller.
        String packageName = context.getPackageName();
        try {
            if (className.startsWith(".")) {
                CnCLogger.Log.debug("Package name is: " + packageName);
                className = packageName + className;
                CnCLogger.Log.debug("FQN: " + className);
                return Class.forName(className, false, context.getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            // fall through to the plain name
        }
        try {
            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug("Do not need packaged name FQN: " + className);
            return Class.forName(className, false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                if (!className.startsWith(packageName)) {
                    className = packageName + "/" + className;
                    if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("FQN: " + className);
                    return Class.forName(className, false, context.getClassLoader());
                }
            } catch (ClassNotFoundException e2) {
                // fall through to the last attempt
            }
            return Class.forName(className, false, context.getClassLoader());
        }
    }

    /**
     * use Okhttp compatibility: on API 16 to 21 prefer modern TLS limited to 1.2
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        // Applies only on API levels 16 to 21. The specs are tried in order: modern TLS limited to
        // 1.2, then the compatible TLS set, then cleartext, which allows plain http. Errors are
        // logged and the builder is returned unchanged.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 16 && sdkInt < 22) {
            try {
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2).build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(spec);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception e) {
                CnCLogger.Log.error("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }
        return builder;
    }

    /**
     * Logging levels built on java.util.logging.Level. Each carries a separate rank alongside its
     * Level value, for example DEBUG with the CONFIG value (700) and rank 3.
     */
    public static final  class CnCLogLevel extends Level{
        public static final CnCLogLevel VERBOSE = new CnCLogLevel("VERBOSE", Level.FINEST.intValue(), 2);
        public static final CnCLogLevel DEBUG = new CnCLogLevel("DEBUG", Level.CONFIG.intValue(), 3);
        public static final CnCLogLevel INFO = new CnCLogLevel("INFO", Level.INFO.intValue(), 4);
        public static final CnCLogLevel WARN = new CnCLogLevel("WARN", Level.WARNING.intValue(), 5);
        public static final CnCLogLevel ERROR = new CnCLogLevel("ERROR", Level.SEVERE.intValue()+0, 6);
        public static final CnCLogLevel ASSERT = new CnCLogLevel("ASSERT", Level.SEVERE.intValue()+100, 7);
        public static final CnCLogLevel ALWAYS = new CnCLogLevel("ALWAYS", Integer.MAX_VALUE-1, 0);

        public static final CnCLogLevel OFF = new CnCLogLevel("OFF", Level.OFF.intValue(), 0);

        /**
         * The name and value go to Level; rank is kept only in this class.
         */
        public CnCLogLevel(String name, int value, int rank) {
            super(name, value);
            this.rank = rank;
        }
        /**
         * Transient, so rank is not serialised with the level.
         */
        public transient int rank = 0;

        /**
         * get ranked
         * @param level
         * @return
         */
        public static final int levelToRank(final Level level){
            // Maps any Level, including the standard ones, to the rank of the bucket that
            // fromLevelValue picks.
            return fromLevelValue(level.intValue()).rank;
        }

        /** @return CnCLevel */
        public static final CnCLogLevel fromLevelValue(final int levelValue){
            // Buckets by upper bound. FINE (500) is at most 700, so it gives DEBUG. 850 gives
            // WARN, and 1050 gives ASSERT (bound 1100). Exactly Integer.MAX_VALUE, the OFF value,
            // gives OFF. Anything else above 1100 gives ALWAYS, and both of those have rank 0.
            if( levelValue <= VERBOSE.intValue() ){
                return VERBOSE;
            }
            if( levelValue <= DEBUG.intValue() ){
                return DEBUG;
            }
            if( levelValue <= INFO.intValue() ){
                return INFO;
            }
            if( levelValue <= WARN.intValue() ){
                return WARN;
            }
            if( levelValue <= ERROR.intValue() ){
                return ERROR;
            }
            if( levelValue <= ASSERT.intValue() ){
                return ASSERT;
            }
            if( levelValue == OFF.intValue() ){
                return OFF;
            }
            return ALWAYS;
        }

    }

    /**
     * Produces a device identifier kept in default shared preferences, preferring the platform
     * Android ID and otherwise using a random UUID.
     */
    public static final class DeviceIdUtil {
        // device id retrieving and storage
        public static String generateFailsafeId(){
            // A new random UUID on every call; it is kept only if getOrCreateDeviceUuid stores it.
            String failsafeAndroidId = UUID.randomUUID().toString();
            if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                CnCLogger.Log.info("getAndroidId(): client produced failsafe ID of: " + failsafeAndroidId);
            return failsafeAndroidId;
        }
        /**
         * Reads the platform ANDROID_ID. An empty value, or the one fixed value listed in the
         * check, becomes null so that callers fall back to a generated id.
         */
        public static String readAndroidId(Context context ){
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (TextUtils.isEmpty(androidId) || androidId.equals("9774d56d682e549c")) {
                CnCLogger.Log.warn("Problem with manufacturer's Android ID: " + androidId);
                androidId = null;
            }
            if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                CnCLogger.Log.info("getAndroidId(): android id is: " + androidId);
            return androidId;
        }
        /**
         * commit writes synchronously; its success result is not checked.
         */
        public static void storeDeviceUuid(Context context, String deviceUUID ){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );

            sharedPreferences.edit().putString( "virtuoso_device_uuid_key", deviceUUID ).commit() ;
        }
        /**
         * Returns null when no id has been stored yet.
         */
        public static String loadDeviceUuid(Context context) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getString("virtuoso_device_uuid_key", null);
        }
        // The UUID is stored in package specific shared preferences and takes its form from andrioid id by preference
        // falling back to created UUID on having a failure to return a value.
        public static String getOrCreateDeviceUuid( Context context){
            // The stored id wins. Otherwise the Android ID is used, or a random UUID if that is
            // unusable, and the choice is saved so later calls return the same value until
            // preferences are cleared.
            String uuidString = loadDeviceUuid( context);
            if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )
                CnCLogger.Log.info("Stored uid is: " + uuidString);
            if( TextUtils.isEmpty(uuidString) ) {
                // try and see if android id provides us with something sensible, otherwise we will generate our own
                uuidString = readAndroidId( context );
                if( TextUtils.isEmpty(uuidString )) {
                    uuidString = generateFailsafeId();
                }

                storeDeviceUuid(context, uuidString );
            }
            return uuidString;
        }
    }




    /**
     * Network checks built on ConnectivityManager's active network, plus debug logging of
     * connectivity and wifi state.
     */
    public static final class NetworkUtil {

        /**
         * A null manager is logged as a warning even when debug logging is off. The state itself
         * is logged only at debug level, and exceptions from the wifi calls are logged rather than
         * thrown.
         */
        public static void logWifiState(WifiManager wifiManager){
            try {
                if(wifiManager == null){
                    CnCLogger.Log.warn("WifiManager is null: There is no WIFI");
                    return;
                }
                if( false == CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) ){
                    return;
                }
                CnCLogger.Log.debug("isWifiEnabled: " + wifiManager.isWifiEnabled());
                CnCLogger.Log.debug("getWifiState: " + wifiStateName(wifiManager.getWifiState()));
                CnCLogger.Log.debug("getConnectionInfo: " + wifiManager.getConnectionInfo());
            }
            catch (Exception e){
                CnCLogger.Log.error("Caught exception having a dump: " + e);
            }
        }
        /**
         * A null status is logged as a warning; the details are logged only at debug level.
         */
        public static void logNetworkInfo(NetworkMonitor.NetworkStatus networkInfo){
            if(networkInfo == null){
                CnCLogger.Log.warn("NetworkInfo is null: There is no connection");
                return;
            }
            if( false == CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) ){
                return;
            }
            CnCLogger.Log.debug("isAvailable: " + networkInfo.isAvailable());
            CnCLogger.Log.debug("isConnected: " + networkInfo.isConnected());
            CnCLogger.Log.debug("isConnectedOrConnecting: " + networkInfo.isConnectedOrConnecting());
            CnCLogger.Log.debug("getState: " + networkInfo.getState());
            CnCLogger.Log.debug("getDetailedState: " + networkInfo.getDetailedState());
            CnCLogger.Log.debug("getTypeName: " + networkInfo.getTypeName());
        }

        /**
         * True only when the active network is of mobile type. A missing manager or no active
         * network gives false.
         */
        public static boolean isOnCellular(Context context){
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null) return false;
            NetworkInfo net = cm.getActiveNetworkInfo();
            if(net == null) return false;
            return net.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        /**
         * Counts a network that is still connecting as connected.
         */
        public static boolean isNetworkConnected(Context context){
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null) return false;
            NetworkInfo net = cm.getActiveNetworkInfo();
            if(net == null) return false;
            return net.isConnectedOrConnecting();
        }

        /**
         * A missing manager or network info is noted at debug level and does not stop the wifi
         * state from being logged.
         */
        public static void logNetworkState(Context context){
            if( context == null ){
                CnCLogger.Log.error("cannot log network invalid context of null");
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null){
                if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("cannot log network invalid ConnectivityManager of null");
            }
            else{
                NetworkMonitor.NetworkStatus networkInfo = NetworkInfoWrapper.wrap( cm.getActiveNetworkInfo() );
                if( null == networkInfo ){
                    if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("cannot log network invalid NetworkInfo of null");
                }
                else {
                    logNetworkInfo(networkInfo);
                }
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            logWifiState(wifi);
        }

        /**
         * Names the four standard wifi states; any other value gives "WIFI_STATE_UNKNOWN".
         */
        public static String wifiStateName(int state){
            switch(state){
                case WifiManager.WIFI_STATE_DISABLING:
                    return "WIFI_STATE_DISABLING";
                case WifiManager.WIFI_STATE_DISABLED:
                    return "WIFI_STATE_DISABLED";
                case WifiManager.WIFI_STATE_ENABLING:
                    return "WIFI_STATE_ENABLING";
                case WifiManager.WIFI_STATE_ENABLED:
                    return "WIFI_STATE_ENABLED";
            }
            return "WIFI_STATE_UNKNOWN";
        }

        /**
         * A mobile network without quota is refused. Any other active network is usable when it
         * reports itself available, and no active network gives false. Example: wifi with hasQuota
         * false returns isAvailable.
         */
        public static boolean isNetworkUsable( final Context context, boolean hasQuota )
        {
            if( CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE) )
                CnCLogger.Log.verbose("checking networkStatusOK");
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = cm.getActiveNetworkInfo();
            if( null != networkinfo ) {
                if ( (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) && (!hasQuota) ){
                    if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug(" network not okay type is mobile but no cell quota ");
                    return false;
                } else {
                    return networkinfo.isAvailable();
                }
            }
            else{
                if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug(" no network info");
            }
            return false;
        }

    }

    /**
     * Uses the same foreground test as isInBackground, but has no API-level shortcut, tolerates a
     * null process list, and reports "Background" when no context is stored.
     */
    public static String getAppStateName(){
        boolean inBackground = true;
        if (appContext != null){
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if(runningProcesses!= null && runningProcesses.size()>0) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance ==
                            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(appContext.getPackageName())) {
                                //If your app is the process in foreground, then it's not in running in background
                                inBackground = false;
                            }
                        }
                    }
                }
            }
        }
        return (inBackground)?"Background":"Active";
    }

    /**
     * Null until initialize or setAppContext has stored a context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the cached client package while it is non-empty. Otherwise it reads the package name
     * from the application's meta-data and tries to cache it. A failed package lookup is logged
     * only at verbose level and returns the empty cached value.
     */
    public static String getClientPackage(Context context) {
        String ack = clientPackage.get();
        if (TextUtils.isEmpty(ack) ){
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                final Bundle metaData = appInfo.metaData;
                ack = metaData.getString("com.briridor.virtuososdk.client.pckg");

                clientPackage.compareAndSet("", ack);

            } catch (PackageManager.NameNotFoundException e) {
                if( CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE) )
                    CnCLogger.Log.verbose("This exception was handled gracefully.  It is logged here for tracking purposes.", e);
            }
        }
        return ack;
    }

    /**
     * instantiate the background manager from the provided class path
     */
    public static String backgroundManagerClassName  = "com.briridor.virtuososdk.background.manager.impl";
    /**
     * Background manager class name read from meta-data; the empty string means not read yet.
     */
    public static final  AtomicReference<String> backgroundManagerClassRef  = new AtomicReference<>("");
    /**
     * Loaded background manager class; only the first successful load is kept.
     */
    public static final  AtomicReference<Class<? extends IBackgroundProcessingManager>> backgroundManagerType = new AtomicReference<>(null);
    /**
     * Once true, findBackgroundManagerClass returns the cached type without another lookup.
     */
    public static final AtomicBoolean backgroundManagerLookupFailed = new AtomicBoolean(false);

    /**
     * Works like createLicenseManager: no-argument construction, and null when no class is found
     * or construction throws.
     */
    public static IBackgroundProcessingManager createBackgroundManager(Context context) {
        Class<? extends IBackgroundProcessingManager> managerType =  findBackgroundManagerClass( context );
        try {
            return (managerType != null) ? managerType.newInstance() : null;
        } catch (Exception dx) {
            if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug("getBackgroundProcessing exception was handled. Logged here for tracking purposes.", dx);
        }
        return null;
    }

    /**
     * Works like findLicenseManagerClass, but reads SdkSettings.backgroundManagerClass and
     * requires IBackgroundProcessingManager. After the first attempt, later calls return the
     * cached result, which is null if that attempt failed.
     */
    public static Class<? extends IBackgroundProcessingManager> findBackgroundManagerClass(Context context) {
        if( backgroundManagerLookupFailed.get() ){
            return backgroundManagerType.get();
        }
        String clsName = backgroundManagerClassRef.get();
        if( TextUtils.isEmpty(clsName) ) {
            clsName = getSdkSettings().backgroundManagerClass;
            if( clsName != null ){
				backgroundManagerClassRef.compareAndSet("",clsName);
			} else {
                if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("getBackgroundProcessingManager was null. Handled gracefully.  It is logged here for tracking purposes.");
                backgroundManagerLookupFailed.compareAndSet(false,true);
            }
        }
		Class<? extends IBackgroundProcessingManager> managerType = null;
		if( !TextUtils.isEmpty( clsName ) ){
			try {
				managerType = loadClass(context, clsName).asSubclass(IBackgroundProcessingManager.class);
				backgroundManagerType.compareAndSet(null,managerType);
			} catch (Exception dx) {
				if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
					CnCLogger.Log.debug("getBackgroundProcessingManager exception was handled gracefully and is reported for tracking.", dx);

			}
			backgroundManagerLookupFailed.compareAndSet(false,true);
		}
        return managerType;
    }

    /**
     * The context is ignored; the value comes from the shared SdkSettings snapshot.
     */
    public static boolean isBackplaneDisabled(Context context) {
        return getSdkSettings().backplaneDisabled;
    }

    /**
     * -1 means not read yet, 0 means false and 1 means true. Recomputing it always gives the same
     * answer, because it comes from the shared SdkSettings snapshot.
     */
    public static int cookieDisabledCache = -1;
    public static boolean isPersistentCookieDisabled(Context context) {
        if( cookieDisabledCache >= 0 ){
            return cookieDisabledCache == 1;
        }
        cookieDisabledCache = ( getSdkSettings().persistentCookieDisabled ) ?  1 : 0;
        return cookieDisabledCache == 1;
    }

    /**
     * see if the file system this asset is on has space left
     * we need to have some minimum status information
     */
    public static boolean hasDiskSpace(StorageTracker tracker) {

        // Refreshes the tracker first so the usable figure is current. True only when external
        // storage reports mounted (a read-only mount fails) and usable space is above 0.008 MB,
        // about 8389 bytes. A negative usable sentinel converts to a negative MB figure and so
        // gives false.
        tracker.refreshStorageInfo();
        // Find out what is the status of the external storage
        String diskStatus = Environment.getExternalStorageState();
        if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
            CnCLogger.Log.debug("com.example.virtuososdk.disk.check diskStatus is " + diskStatus);
        // If we are mounted and more than 8k of usable space
        return (diskStatus.equals(Environment.MEDIA_MOUNTED) &&
                CommonUtil.bytesToMb(tracker.getUsableAvailable()) > .008) ? true : false;
    }

    /**
     * Writes the layout jsonToBundle reads: one single-key object per Bundle entry, inside an
     * array under woopKey or "woop". Example: a="5" gives {"woop":[{"a":"5"}]}. Each value is
     * written through toString, and null as the text null, which jsonToBundle turns back into
     * null. A null or empty bundle returns null.
     */
    public static String bundleToJson( Bundle bundle , String woopKey)
    {
        String key = ( TextUtils.isEmpty(woopKey) ) ? "woop" : woopKey;
        String json = null;
        boolean hasSomething = ( bundle != null ) ? !bundle.isEmpty() : false;
        if ( !hasSomething ) {
            return json;
        }
        Set<String> setOfKeys = bundle.keySet();
        StringBuilder jsonFormattedString = new StringBuilder();

        boolean firstTime = true;
        if( !setOfKeys.isEmpty() ) {
            jsonFormattedString.append( "{\"" + key + "\":[");
        }
        for (String currentKey : setOfKeys)
        {
            Object value = null;
            if( ( firstTime ) ) {
                firstTime = false;
            } else {
                jsonFormattedString.append( "," );
            }
            value = bundle.get(currentKey);

            String valueString = ( null != value ) ? value.toString() : null;
            jsonFormattedString.append( "{\"" );
            jsonFormattedString.append( currentKey );
            jsonFormattedString.append("\":\"");
            jsonFormattedString.append( valueString );
            jsonFormattedString.append( "\"}" );
        }
        if( jsonFormattedString.length() > 0 )
        {
            jsonFormattedString.append( "]}" );
        }
        return jsonFormattedString.toString();

    }

    /**
     * Joins basePath and the enclosure path with one slash between them. A trailing slash is added
     * to the enclosure path except for style 1, and styles 6, 7 and 8 then add a folder and
     * manifest name. Example: "/data/x", "a", folder "f", style 8 give "/data/x/a/f/playlist.mpd".
     * Style 1 with "/data/x/" and "a.mp4" gives "/data/x/a.mp4".
     */
    public static String createPlaylistPath( String basePath, String enclsurePath, String folder,
                                             String enclosureFilename  , int playlistStyle ){
        String enclosureUri = null;
        if( null == enclsurePath ){
            CnCLogger.Log.error("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
            enclsurePath = "";
        }
        if( null == basePath ){
            basePath = "";
        }
        String base = enclsurePath;
        if(!base.endsWith("/") && 1 != playlistStyle ){
            base += "/";
        }
        if(!basePath.endsWith("/") &&
                !base.startsWith("/")){
            basePath += "/";
        }
        if ( basePath.endsWith("/") &&
                base.startsWith("/") ){
            basePath = basePath.substring(0, basePath.lastIndexOf("/"));
        }
        if (6 ==  playlistStyle) {
            base += folder + "/" + "playlist.m3u8";
        } else if (7 ==  playlistStyle) {
            base += folder + "/" + enclosureFilename + ".ism/Manifest";
        } else if (8 ==  playlistStyle) {
            base += folder + "/" + "playlist.mpd";
        }
        enclosureUri = basePath + base;
        return enclosureUri;
    }
    /**
     * Key and data are encoded as UTF-8. The 32-byte digest is Base64 encoded with padding, so the
     * result is always 44 characters ending in "=". validateLicense compares this text against the
     * configured signature.
     */
    public static String signHmacSha256(String key, String data)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
        byte[] retBytes = org.apache.commons.codec.binary.Base64.encodeBase64(digest);
        // The digest is Base64-encoded and the bytes are decoded with the platform default
        // charset.
        String ret = new String(retBytes);
        return ret;

    }
    /**
     * Builds and creates the SDK's storage directories under a chosen root, and reports storage
     * settings errors through a delayed broadcast.
     */
    public static final class StoragePaths {

        /**
         * Root path of the most recently scheduled settings error, used to suppress repeats.
         */
        public static String cachedRootPath = null;
        /**
         * Time in milliseconds when that error was scheduled.
         */
        public static long cachedRootTime = 0L;

        /**
         * The cutoff is 360000 ms. Only the most recent path is remembered, so alternating between
         * two failing paths schedules an error every time. The broadcast is posted 2 seconds later
         * on the shared looper handler.
         */
        public static void scheduleSettingsError(final Context context, final String rootPath ){
            // avoid posting repeated errors for the same root path within six minutes
            long cutoffTime = 1000 * 60 * 6; // 6 minutes
            // Repeats are dropped only for the same path within the cutoff; a different path, or
            // the first call, always posts.
            if( (null != CommonUtil.StoragePaths.cachedRootPath) && ( CommonUtil.StoragePaths.cachedRootPath.contentEquals( rootPath ) ) ){
                if( ( System.currentTimeMillis() - CommonUtil.StoragePaths.cachedRootTime ) <= cutoffTime )
                {
                    return;
                }
            }
            CommonUtil.StoragePaths.cachedRootPath = rootPath;
            CommonUtil.StoragePaths.cachedRootTime = System.currentTimeMillis();

            // The FutureTask keeps any exception thrown by call, and no one calls get on it, so a
            // failing broadcast does not reach the looper.
            final FutureTask<Void> postTask = new FutureTask<Void>( new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Denied write permission sends flags 16; otherwise flags 8 is sent. These
                    // match the values mapReasonToFlag gives for file permissions (26) and
                    // filesystem unavailable (25).
                    if( PackageManager.PERMISSION_DENIED == androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
                        final String packageName = CommonUtil.getClientPackage( context );
                        Bundle extras = new Bundle();
                        extras.putString("com.briridor.virtuososdk.client.pckg", packageName);
                        extras.putInt("flags", 16 );
                        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(packageName + ".virtuoso.intent.action.SETTINGS_ERROR", extras, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
                    } else {
                        final String packageName = CommonUtil.getClientPackage(context);
                        Bundle extras = new Bundle();
                        extras.putString("com.briridor.virtuososdk.client.pckg", packageName);
                        extras.putInt("flags", 8);
                        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(packageName + ".virtuoso.intent.action.SETTINGS_ERROR", extras, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                    return null;
                }
            });
            LooperThread looperThread = CommonUtil.getLooperThread();
            final Handler handler = looperThread.handler;
            // Posted straight to the handler field, without LooperThread.post's start-and-wait
            // step.
            handler.postDelayed( postTask, 2000L);
        }



        /**
         * With useRoot the given path is the root, and an empty path gives null. Otherwise the
         * app-specific external files directory is the root, and null is returned when that is
         * unavailable. Example: "/sdcard/x" with lastPart "virtuoso" gives "/sdcard/x/virtuoso".
         * Nothing is created on disk.
         */
        public static File buildPath(Context context, String rootPath, boolean useRoot, String lastPart){
            File chosenRoot = null;
            StringBuilder path = new StringBuilder();

            if( useRoot ){
                if( TextUtils.isEmpty(rootPath) ) {
                    CnCLogger.Log.error("getExternalPath set for absolute path but is null");
                    return null;
                }
                String useRootPath = ( !rootPath.endsWith("/") ) ? rootPath+"/" : rootPath;
                chosenRoot = new File(useRootPath);
            } else {
                if( null == context ){
                    CnCLogger.Log.error("getExternalPath: context is null");
                    return null;
                }
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("Trying to use external cache");

                chosenRoot = context.getExternalFilesDir(null);
                if(null == chosenRoot){
                    if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("getExternalFilesDir no access to root..");
                    return null;
                }


            }
            if( null == chosenRoot){
                // no permission to write on external storage
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )  {

                    CnCLogger.Log.debug("External Storage not available will return null");
                }
                return null;
            }
            path.append(chosenRoot.getAbsolutePath()).append("/");
            if (lastPart != null) {
                path.append(lastPart).append("/");
            }
            String finalPath = path.toString();
            if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug( "Attempt to use path " + finalPath );
            return new File( finalPath );
        }

        /**
         * Wraps the string in a File and creates it with ensureDirectory.
         */
        public static boolean ensureDirectoryPath( final String path ){
            File directory = new File( path );
            return ensureDirectory( directory );
        }
        public static boolean ensureDirectory( final File directory ){
            // creates missing parent directories one level at a time before this one
            if( null == directory ){
                // Reached when the walk up the parents passes the top of the path without finding
                // an existing directory, which counts as failure.
                return false;
            }
            // Recursion stops at the first ancestor that exists. Each missing level is then
            // created with mkdir from the top down, and a failure at any level fails every level
            // below it.
            boolean ok = directory.exists();
            boolean parentCreated = false;
            if(!ok){
                parentCreated = ensureDirectory( directory.getParentFile() );
                if( parentCreated ){
                    ok = directory.mkdir();
                }
            }
            if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug( "mkdir of %s resulted in created: %s && parent_created: %s", directory.getAbsolutePath(), ok, parentCreated );
            return ok;

        }
        /**
         * Builds <root>/virtuoso and returns true when it exists or could be created. After a
         * failed creation it checks existence once more, so a directory that appeared meanwhile
         * still counts. Only a failure under an absolute root schedules a settings error.
         */
        public static boolean ensureVirtuosoRoot( Context context, String rootDirectory, boolean useRoot ){
            File virtuosoRoot =
                    buildPath(context, rootDirectory, useRoot, "virtuoso");
            if( virtuosoRoot == null ) {
                CnCLogger.Log.error(  "Retrieving ROOT path failed. " );
                return false;
            }
            if( !virtuosoRoot.exists() && !ensureDirectory( virtuosoRoot ) ){
                boolean okay = virtuosoRoot.exists();
                if( !okay && useRoot ) {
                    scheduleSettingsError(context, rootDirectory);
                }
                return okay;
            }
            return true;

        }


        /**
         * Uses the app-specific external directory because useRoot is false, so the "/" passed as
         * root does not become part of the path. Returns null when storage is not mounted or not
         * writable.
         */
        public static String getRootVirtuosoPath( Context context )
        {
            File directory = getRootPath(context, "/", false, "virtuoso");
            return ( null != directory ) ? directory.getAbsolutePath() : null;
        }

        /**
         * Does not create anything. Returns "" when storage is unavailable or the media directory
         * does not exist.
         */
        public static String getMediaPathIfExists( final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso/media" );
            return ( null != directory && directory.exists() ) ? directory.getAbsolutePath() : "";
        }

        /**
         * Returns the path even if the directory does not exist yet; "" means storage is
         * unavailable.
         */
        public static String getVirtuosoPath(final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso" );
            return ( null != directory ) ? directory.getAbsolutePath() : "";
        }

        /**
         * Returns true if <root>/virtuoso/media already exists or could be created. If
         * ensureDirectory fails but the directory exists afterwards, that also counts as success.
         */
        public static boolean createMediaRoot(Context context, String rootDirectory, boolean useRoot){
            File root =
                    buildPath(context, rootDirectory, useRoot, "virtuoso/media/");
            if( null == root ){
                CnCLogger.Log.warn( "Could not create Media root with settingsPath " + rootDirectory + " and absolute " + useRoot + " as null path generated");
                return false;
            }
            if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug("Attempting to create Media root \'%s\' .", root.getAbsolutePath() );

            if( root.exists() ){
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("DIRECTORY Media Root exists");
                return true;
            }
            if( !ensureDirectory( root ) ) {
                CnCLogger.Log.error( "Did not create directorys ");
                if( root.exists() ) {
                    if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("DIRECTORY Media Root created");
                    return true;
                }
                return false;
            } else {
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("DIRECTORY admedia root created okay");
            }
            return true;
        }

        /**
         * Same rules as createMediaRoot for <root>/virtuoso/media/admedia.
         */
        public static boolean createAdMediaRoot( final Context context, final String rootDirectory, final boolean useRoot ){
            File root =
                    buildPath(context, rootDirectory, useRoot, "virtuoso/media/admedia/");
            if( null == root ){
                CnCLogger.Log.warn( "Could not create Ad Media root with settingsPath " + rootDirectory + " and absolute " + useRoot + " as null path generated");
                return false;
            }
            if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                CnCLogger.Log.debug("Attempting to create AdMedia root \'%s\' .", root.getAbsolutePath() );

            if( root.exists() ){
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("DIRECTORY AdMedia Root exists");
                return true;
            }
            if( !ensureDirectory( root ) ) {
                CnCLogger.Log.error( "Did not create directorys ");
                if( root.exists() ) {
                    if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                        CnCLogger.Log.debug("DIRECTORY AdMedia Root created");
                    return true;
                }
                return false;
            } else {
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("DIRECTORY media root created okay");
            }
            return true;
        }

        /**
         * Path only, no existence check; "" when storage is unavailable.
         */
        public static String getMediaDir( final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso/media" );
            return null == directory ? "" : directory.getAbsolutePath();
        }
        /**
         * Path only, like getVirtuosoPath.
         */
        public static String getVirtuosoDir( final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso" );
            return null == directory ? "" : directory.getAbsolutePath();
        }
        /**
         * Returns "" unless storage is usable and the admedia directory already exists.
         */
        public static String getAdMediaPath( final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso/media/admedia" );
            return ( null != directory && directory.exists() ) ? directory.getAbsolutePath() : "";
        }

        /**
         * Makes sure the virtuoso root exists, then creates <root>/virtuoso/ks. Returns null on
         * any failure. A failed creation schedules a settings error only under an absolute root.
         */
        public static String getKeystorePath( final Context context, final String rootDirectory, final boolean useRoot ){
            File keystoreRoot = null;
            boolean okay = ensureVirtuosoRoot(context, rootDirectory, useRoot);
            if( !okay )
                return null;

            keystoreRoot = buildPath( context, rootDirectory, useRoot, "virtuoso/ks/");
            if( null == keystoreRoot ){
                return null;
            }
            if( !keystoreRoot.exists() ) {
                boolean created = ensureDirectory( keystoreRoot );
                if( !created ) {
                    if( useRoot ) {
                        scheduleSettingsError(context, rootDirectory);
                    }
                    return null;
                }
            }

            return keystoreRoot.getAbsolutePath();
        }
        /**
         * Path only, no existence check; "" when storage is unavailable.
         */
        public static String getKeystoreDir( final Context context, final String rootDirectory, final boolean useRoot ){
            File directory = getRootPath( context, rootDirectory, useRoot, "virtuoso/ks" );
            return null == directory ? "" : directory.getAbsolutePath();
        }


        /**
         * With useRoot, the shared BandwidthMonitor's root is set before refreshing, and that
         * setting stays on the monitor after this call. Returns null unless the storage is mounted
         * and writable, and otherwise builds the path without creating it.
         */
        public static File getRootPath( Context context, String rootDirectory, boolean useRoot, final String lastPart ){
            BandwidthMonitor clientBandwidthMonitor = BandwidthMonitor.getInstance();
            if( useRoot ){
                clientBandwidthMonitor.setRoot(rootDirectory);
            }
            clientBandwidthMonitor.refresh();
            if( !clientBandwidthMonitor.isMounted() ){
                CnCLogger.Log.warn(  "Issue Retrieving ROOT path . media not mounted. " );
                return null;
            }
            else if( !clientBandwidthMonitor.isWritable(context) ){
                CnCLogger.Log.warn(  "Issue Retrieving ROOT path . media not writable. " );
                return null;
            }
            else{
                if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug( "Storage is okay" );
            }
            return buildPath(context, rootDirectory, useRoot, lastPart );

        }

    }

    /**
     * A thread that runs its own Looper so that work can be posted to a single shared background
     * thread. Its handler is created inside run, and Ready lets other threads wait until that has
     * happened.
     */
    public static class LooperThread extends Thread {

		/**
		 * Thread.start throws IllegalThreadStateException on a second call, so this flag lets
		 * start be called many times safely.
		 */
		public final AtomicBoolean started = new AtomicBoolean(false);
        
        // Condition variables
		public CnCReentrantLock lock = new CnCReentrantLock();
		/**
		 * Condition on lock whose predicate is true once handler is set.
		 */
		public CnCReentrantLock.CnCCondition Ready;


        /**
         * Assigned on the looper thread inside run; null until then.
         */
        public Handler handler = null;
		
		public LooperThread() {

			super();
			// The local class holds the predicate that reads this thread's handler field.
			class Predicates{
				@SuppressWarnings( "FieldCanBeLocal" )
				final CnCReentrantLock.Predicate isReady;
				Predicates(){
					isReady = new CnCReentrantLock.Predicate() {
						@Override
						public boolean test (@SuppressWarnings( "NullableProblems" ) Object o ) {
							return handler != null;
						}
					};
				}
			}

            final Predicates predicates = new Predicates();

            // The condition is tied to the same lock that run holds while assigning the handler.
            Ready = lock.newPredicateCondition(predicates.isReady );
		}
        
        /*
		 * Holds the single shared looper thread.
		 */
		public static class LooperThreadHolder {
			/**
			 * The same instance that CommonUtil.looperThread refers to.
			 */
			public static final LooperThread instance = new LooperThread();
		}

		/**
		 * While the handler is still null, the caller starts the thread if needed and waits on
		 * Ready before posting.
		 */
		public static void post(Runnable r) {
			LooperThread instance = LooperThreadHolder.instance;
			if( instance.handler == null)
				instance.startAndWait();
			
			instance.postRunnable(r);
		}
        
        /*
		 * Internal methods that acquires the lock, releases it and posts a
		 * runnable
		 */
		public final void acquireLock() {
		
			// Uses the same lock object that run takes while creating the handler.
			lock.lock();
		}
		
		/**
		 * Requires a non-null handler. Handler.post returns false once the looper has quit.
		 */
		public final boolean postRunnable(Runnable r) {
			return handler.post(r); // start runnable on handler
		}
		
		/**
		 * Must pair with acquireLock on the same thread.
		 */
		public final void releaseLock() {
			lock.unlock();
		}
		
		
		/*
		 * Starts the thread if it is not already running and waits until its handler is ready
		 */
		public final void startAndWait() {
		
			// An interrupt during the wait is printed and swallowed, and the finally block
			// releases the lock whether or not the wait completed.
			try {
			
				acquireLock();
			
				// Start the thread
				this.start();
			
				// Wait for the confirmation that it's started
				Ready.await();
			
			}
			catch( InterruptedException e ) {
				e.printStackTrace();
			}
			finally {
				releaseLock();
			}
		}
		
		
		public void run() {
		
			try {
			
				// First, prepare the looper and have it assign the handler
				Looper.prepare();

                // The no-argument Handler binds to the current thread's Looper, which is why
                // Looper.prepare runs before this on the same thread.
                try {
                    lock.lock();
                    handler = new Handler();

                } finally {
                    // Signalled in the finally block, so waiters wake even if creating the handler
                    // throws.
                    Ready.signalAll();
                    lock.unlock();
                }

				
				// Blocks handling posted messages until the looper quits; the verbose log below
				// runs only after that or after an error.
				Looper.loop();
			}

			catch( Throwable e ) {
                CnCLogger.Log.error( "Looper died", e );
			}
            if( CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE) )
             CnCLogger.Log.verbose( "Looper finished");
		}
		
		@Override
		public synchronized void start() {

			// Only the first call actually starts the thread; later calls return without effect.
			if (started.compareAndSet(false, true)) {
				super.start();
			}
		}

		
	}
}
