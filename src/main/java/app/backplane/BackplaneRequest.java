/*
 * Builds, signs and sends one JSON POST request to a backplane server, then turns whatever happens
 * into a JSON response packet that carries a "response_header". A subclass supplies the request
 * name, the URL path and its own response handler, and sets `flags` to pick which sections go into
 * the body. sendRequest drives each call: postRequest builds the URL, checks `trustedClock`,
 * builds the body and headers, signs them and runs the HTTP call. sendRequest then turns the HTTP
 * result into a packet and passes it to dispatchResult, which calls onResponse and otherwise logs
 * the result or broadcasts a failure. The status fields (`cancelled`, `clockUntrusted`,
 * `notRegistered`, `succeeded` and the timing values) are written during postRequest and read
 * later in that same order.
 */
package app.backplane;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.backplane.Request.BackplaneHeader.RequestHeader.Defaults;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import release.ReleaseInfo;
import sdk.core.engine.di.CommonServices;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.push.PushRegistrar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackplaneRequest
{
    /**
     * Taken from the DI module; the methods below take their own Context parameter, which hides
     * this field inside them.
     */
    public final Context context;
	/**
	 * The authority reported by the DI module; broadcastAction adds it both as the action prefix
	 * and as an extra on each Intent.
	 */
	public final String packageName;
	/** package name followed by '.', used to prefix broadcast actions */
	public final String actionPrefix;

    // the trusted clock used for request timestamps
    public final PlaybackTimer trustedClock;
    /**
     * Read only when `assetsFlag` is set, to list pending and completed asset ids for the body.
     */
    public SegmentedAssetManager assetRepository;
    /**
     * Supplies the server URL, device id, account id, API key, user agent, base URL and the string
     * that postRequest uses as the HMAC key.
     */
    public BackplaneSettingsBuilder identity;
    public ConfigRegistry registrationStore;
    /**
     * Read only when `pushFlag` is set; its token decides whether the push section is written at
     * all.
     */
    public final PushRegistrar pushRegistration;
    
    /**
     * Checked in postRequest only after the body and headers are built; when true, no network call
     * is made and postRequest returns null.
     */
    public Boolean cancelled = false;
    /**
     * When true, postRequest refuses to send unless `trustedClock` is non-null and reports
     * isRunning().
     */
    public boolean checkTrustedClock = true;
    /**
     * Set when the clock check fails; sendRequest reads it to pick response code -10001 for the
     * null-response packet.
     */
    public boolean clockUntrusted = false;
    /**
     * Set when the URL is empty or no signing key exists; either way postRequest returns null
     * without sending anything.
     */
    public boolean notRegistered = false;
    /**
     * Timing values written around the HTTP call in postRequest and left at 0 when no call was
     * made.
     */
    public long requestStartElapsed = 0L;
    public long responseElapsed = 0L;
    public long requestStartWall = 0L;
    /**
     * Wall-clock start plus the measured round trip; e.g. a wall start of 1,000,000 ms with
     * elapsed readings of 5,000 and 5,250 gives 1,000,250.
     */
    public long estimatedServerTime = 0L;
    /**
     * Set only when the server answered HTTP 200; a synthetic 401 or 598 response leaves it false.
     */
    public boolean succeeded  = false;

    /*
     * internal constants for building the request body
     */
    private static final String DOWNLOAD_SETTINGS_OBJ = "download_settings";
    /**
     * Bundle keys read as string array lists from extras, and also the JSON keys written inside
     * "download_settings".
     */
    private static final String DOWNLOAD_SETTINGS_DEVICES_ENABLED = "devices_enabled";
    private static final String DOWNLOAD_SETTINGS_DEVICES_DISABLED = "devices_disabled";
    /**
     * Keys of the push section, written only when a push token is available.
     */
    private static final String PUSH_OBJ = "push_registration";
    private static final String PUSH_SVC = "service";
    private static final String PUSH_TOKEN = "token";
    /**
     * The pending asset ids go under "current_assets" and the completed ids under
     * "permitted_assets".
     */
    private static final String CURRENT_ASSETS = "current_assets";
    private static final String PERMITTED_ASSETS = "permitted_assets";

    /** flag to indicate this request is sending the standard request header */
    public static final int requestHeaderFlag = 1;

    /** flag to indicate this request supplies nick name in the request body */
    public static final int nickNameFlag = 2;
    
    /** flag to indicate this request supplies a JSONObject for download settings */
    public static final int downloadSettingsFlag = 4;
    
    /** flag to indicate this request sends current asset information in the request body */
    public static final int assetsFlag = 8;
    
    /** flag to indicate push registration will be sent to the server */
    public static final int pushFlag = 16;
    
    /** Specifies flags for custom handling by individual backplane requests. */
    public int flags;
    
    /**
     * C'tor
     */
    public BackplaneRequest()
    {
        // Every collaborator is resolved once here, so the DI module must be ready before any
        // request object is created.
        CommonServices module = CommonUtil.getDiModule();
        context = module.getContext();
        packageName = module.getAuthority();
        // With the trailing dot, broadcastAction can tell whether an action already starts with
        // this package.
        actionPrefix = packageName + ".";
    	identity = module.getBackplaneSettings();
    	assetRepository = module.getAssetManager();
    	registrationStore = module.getConfigRegistry();
    	pushRegistration = module.getPushRegistrar();
        trustedClock = module.getPlaybackTimer();
    }
    
	/**
     * Returns the response code for the response packet. If no code is present then
     * returns the general code -10000.
     * @param responsePkt JSON object encapsulating response packet returned by backplane.
     * @return int status code, or general code of -10000 if no code is found.
     */
    public static int getResponseCode(JSONObject responsePkt)
    {
        // Returns response_header.response_code. It falls back to -10000 when the packet or header
        // is missing, or when getInt throws because the code is absent or not numeric.
        if(responsePkt != null) {
            JSONObject headerPart = responsePkt.optJSONObject("response_header");
            if (headerPart != null)
                try {
                    return headerPart.getInt("response_code");
                } catch (JSONException e) {/*ignore */}
        }
        return -10000;
    }
    
    /**
     * The response string from the delivered response.
     * @param responsePkt JSON object encapsulating response packet returned by backplane.
     * @return String response string.
     */
    public static String getResponseString(JSONObject responsePkt)
    {
    	// Defaults to an empty string; a missing header or string throws, the exception is
    	// printed, and "" is returned.
    	String responseStr = "";
    	if (responsePkt != null) {
    		try {
                JSONObject reponseHdr = responsePkt.getJSONObject("response_header");
				responseStr = reponseHdr.getString("response_string");
			} 
    		catch (Exception e) { e.printStackTrace(); }
    	}
    	return responseStr;
    }
    
    /**
     * Returns whether the response was success or failure
     * @param responsePkt JSON object encapsulating response packet returned by backplane.
     * @return true for success.
     */
    public static boolean isSuccess(JSONObject responsePkt)
    {
    	// False for a null packet or a missing header.
    	boolean responseSuccess = false;
    	if (responsePkt != null) {
    		try {
                JSONObject reponseHdr = responsePkt.getJSONObject("response_header");
                // A header with no response_code counts as success, so {"response_header":{}} is
                // true, while a response_code of -3 is false.
                if(!reponseHdr.has("response_code"))
                	responseSuccess = true;
                else
                	responseSuccess = (reponseHdr.getInt("response_code") == 0);
			} 
    		catch (Exception e) { e.printStackTrace(); }
    	}
    	return responseSuccess;
    }

    /**
     * Constructs host using url by joining host and port.
     *
     * @param baseUrl the url.
     * @return the host.
     * @throws MalformedURLException
     */
    public final String getHost(String baseUrl)
            throws MalformedURLException
    {
        // A malformed URL throws here; when called from postRequest, the general catch turns that
        // into a 598 response.
        URL url = new URL(baseUrl);
        String hostStr = url.getHost();
        // getPort returns -1 when the URL has no explicit port, so a default port yields the bare
        // host and an explicit 8443 yields "host:8443".
        int upThis = url.getPort();
        if (upThis > -1) {
            hostStr += ":" + upThis;
        }
        CnCLogger logger = CnCLogger.Log;
        if(logger.shouldLog(CommonUtil.CnCLogLevel.INFO))
            logger.info(">>>>>>> ================================== getHost: " + hostStr);
        return hostStr;
    }

    /**
     * Builds the text that postRequest signs: "POST", host, full URL and body text, each followed
     * by a newline, then the Base64 of identity.getPath() when it is non-null. Changing any part
     * or its order changes the signature.
     */
    public final String buildSignatureBase(String base, String body, String host)
    {
        StringBuilder builder = new StringBuilder();
        builder.append ( "POST" ); // verb
        builder.append ( "\n" );
        builder.append ( host );
        builder.append ( '\n' );
        builder.append ( base );
        builder.append ( '\n' );
        builder.append ( body );
        builder.append ( '\n' );
        String path = identity.getPath();
        if ( path != null ) {
            // NO_WRAP keeps line breaks out of the encoded tail, so the only newlines are the four
            // separators.
            builder.append (
                    Base64.encodeToString ( new String ( path ).getBytes (), Base64.NO_WRAP ));
        }
        return builder.toString ();
    }

    /**
     * Builds headers as configured for the request
     * @param context Application context
     * @param extraHeaders Custom headers to send. OPTIONAL, may be null.
     * @return headers to form the basis of the request.
     */
    public Headers buildHeaders(Context context, Bundle extraHeaders)
    {
        // The fixed User-Agent is added first, then each bundle entry as a string;
        // Headers.Builder.add appends, so a bundle key named User-Agent adds a second value rather
        // than replacing the first.
        Headers.Builder builder = new Headers.Builder();
        builder.add("User-Agent", "VirtuosoBackplane client/foo/bar");
        if (extraHeaders != null) {
            Set<String> keys = extraHeaders.keySet();
            for (String key : keys) {
                builder.add(key, extraHeaders.get(key).toString());
            }
        }

        return builder.build();
    }


   /**
    * Notification of an updated DeviceInfo JSONObject
    *
    * @param context a context
    * @param deviceInfo the updated device info object
    */
    public void updateDeviceInfo( Context context, JSONObject deviceInfo)
    {
        // A null object is logged and ignored.
        if(deviceInfo == null)
        {
            CnCLogger.Log.warn("device info null");
            return;
        }
        // only apply the update when the object carries this device's id
        if(!deviceInfo.has("device_id"))
            return;

        // Matches the device id case-insensitively; objects that describe other devices are
        // ignored.
        if(identity.getDeviceId().equalsIgnoreCase(deviceInfo.optString("device_id")))
        {
            // download_enabled defaults to false and nick_name to "" when absent, and both are
            // written to `identity` before reset() is called on it.
            identity.setSecure(deviceInfo.optBoolean("download_enabled", false))
                    .setKey(deviceInfo.optString("nick_name")).reset();
        }
    }

    /**
     * Build and send the request to the server.
     *
     * @param context a context
     * @param extras  optional parameters that will override the default values when building the request header, ie appclient specified values
     * @return the http response
     */
    public Response postRequest(Context context, Bundle extras)
    {
        // Returns null when the URL is empty, the clock check fails, the request is cancelled, no
        // signing key exists, or the fallback request cannot be built. Otherwise it returns a real
        // or synthetic Response.
        Response response = null;

        // buildUrl returns null when no server URL is set, which is taken to mean the SDK has not
        // registered yet.
        String uri = buildUrl(context);
        if(uri == null || uri.length() == 0)
        {
            CnCLogger logger = CnCLogger.Log;
            if(logger.shouldLog(CommonUtil.CnCLogLevel.INFO))
                logger.info("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            notRegistered = true;
            return response;
        }

        // The clock check runs before any body is built, so a stopped clock costs no network
        // traffic.
        if(checkTrustedClock && (trustedClock == null || !trustedClock.isRunning()))
        {
            CnCLogger logger = CnCLogger.Log;
            if(logger.shouldLog(CommonUtil.CnCLogLevel.INFO))
                logger.info("Attempted to post Backplane request, but trusted clock null or untrusted.");
            // snapshot() is still called on a clock that exists but is not running.
            if (trustedClock != null) trustedClock.snapshot();
            clockUntrusted = true;
            return null;	
        }


        CnCLogger logger = CnCLogger.Log;
        if(logger.shouldLog(CommonUtil.CnCLogLevel.INFO))
        {
            logger.info( ">>>>>>> ==================================" );
            logger.info( "url: " + uri );
            logger.info( ">>>>>>> ==================================" );
        }

        // `extras` must be non-null, because getBundle is called on it outside the try block. The
        // body is built before the cancel check, so its side effects, such as saving a nick name,
        // happen even for a cancelled request.
        JSONObject body = buildRequestBody(context, extras);
        Bundle headerBundle = extras.getBundle( "extra_http_header_bundle" );
        Headers headers = buildHeaders(context, headerBundle );
        
        // This is the last cancel check; once the call starts, cancelling has no effect on it.
        if ( cancelled ) {
        	return null;
        }

        Request request = null;
        try
        {
            // 30 seconds for both connect and read; a timeout throws and ends up as the 598
            // response below.
            final int TIMEOUT = 30*1000;
            // The socket factory and trust manager come from CommonUtil, then enableTls12 adjusts
            // the same builder before build().
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(CommonUtil.getSocketFactory(), CommonUtil.getTrustManager());
            CommonUtil.enableTls12(clientBuilder);

            OkHttpClient client = clientBuilder.build();

            // now sign
            String keyString = identity.getPath();
            // The host includes the port, so the Host header and the signature base match whatever
            // port the URL names.
            String host = getHost ( uri );

            // A null or empty key stops the request here and marks it not registered, so no
            // unsigned request is ever sent.
            boolean secured = TextUtils.isEmpty ( keyString ) == false;
            if ( secured == false )
            {
                logger.warn ( "cannot sign request: no private key supplied: Must call startup(): url " + uri  );
                notRegistered = true;
                return null;
            }

            // The body is not changed between this call and the later toString() for the payload,
            // so the signature covers the exact text that is sent.
            String base = buildSignatureBase ( uri, body.toString (), host );

            // keyString is non-empty at this point, so the sig parameter is always the HMAC-SHA256
            // of the base keyed by keyString.
            String service = uri + "?sig=" + ( keyString != null ? CommonUtil.signHmacSha256 ( keyString, base ) : base );

            if ( logger.shouldLog(CommonUtil.CnCLogLevel.INFO) )
            {
                logger.info( ">>>>>>> ==================================" );
            }

            // Host and Content-Type are added after the custom headers with addHeader, which
            // appends; a custom header with one of those names adds a second value.
            Request.Builder builder = new Request.Builder ();
            if ( headers != null ) {
                builder.headers ( headers );
            }
            builder.addHeader("Host", host);
            builder.addHeader("Content-Type", "application/json");

            // The URL with the sig query is the one requested, while the signature base used the
            // URL without it.
            builder.url ( service );

            if ( body != null )
            {
                StringBuilder sb = new StringBuilder ();
                String bodyText = body.toString ();
                builder.post ( RequestBody.create ( MediaType.parse ( "application/json" ), bodyText ) );
                if ( logger.shouldLog(CommonUtil.CnCLogLevel.INFO) ) {
                    sb.append ( "sending [" ).append ( service ).append ( "]: " );
                    sb.append ( bodyText );
                    logger.info ( sb.toString () );
                }
            }

            request = builder.build ();

            if ( logger.shouldLog(CommonUtil.CnCLogLevel.INFO) ) {
                logger.info ( ">>>>>>> ==================================" );
                Headers hdrs = request.headers ();
                if ( hdrs != null ) {
                    logger.info ( hdrs.toString ());
                }
                logger.info ( ">>>>>>> ==================================" );
            }

            // A wall-clock reading and an elapsed-time reading are taken together, so the round
            // trip can be measured independently of wall-clock changes.
            requestStartWall = System.currentTimeMillis ();
            requestStartElapsed = SystemClock.elapsedRealtime ();
            // A synchronous call that blocks the calling thread until the response or a timeout;
            // on Android it must not run on the main thread.
            response = client.newCall ( request ).execute();
            responseElapsed = SystemClock.elapsedRealtime();
            estimatedServerTime = requestStartWall + (responseElapsed - requestStartElapsed);

            int code = response.code();
            // Only 200 counts as success; any other code, including other 2xx codes, leaves
            // `succeeded` false.
            if ( code != 200 ) {
                logger.warn ( "", "FAILURE: " + code );
                // A 401 is replaced by a synthetic response with response_code -3 and status 401;
                // the original is closed first so its connection is released.
                if ( code == 401 ) {
                    // auth failure
                    response.close ();
                    response = new Response.Builder ()
                            .protocol ( Protocol.HTTP_1_1 )
                            .request ( request )
                            .code ( 401 )
                            .message ( "Unauthorized" )
                            .body (
                                    ResponseBody.create (
                                            MediaType.parse ( "application/json" ),
                                            "{\"response_header\":{\"response_code\":-3,\"status_code\":401,\"response_string\":\"failure for " +
                                                    getRequestName ()
                                                    + " [ unauthorised. Correct Keys for signing?]\"}}" ) )
                            .build();
                    // The clock is reset after an auth failure, and sendRequest resets it again
                    // when it handles the 401.
                    trustedClock.reset ();

                }
            } else {
                succeeded = true;
            }
        }
        catch(Exception e)
        {
            // Collects the exception class, message and each stack frame as
            // Class.method(File:line), each ended with CRLF, for the synthetic response body.
            StringBuilder exception = new StringBuilder();
            exception.append(e.getClass().getName()).append("\r\n");
            exception.append(e.getMessage()).append("\r\n");
            StackTraceElement[] elements = e.getStackTrace();
            for(StackTraceElement element : elements)
            {
            	exception.append(element.getClassName()).append(".").append(element.getMethodName()).append("(");
            	exception.append(element.getFileName()).append(":").append(element.getLineNumber()).append(")").append("\r\n");
            }

            // Response.Builder needs a request, so if the failure came before one was built, a
            // bare request for the URL is made; an invalid URL makes even that fail, and null is
            // returned.
            if ( request == null ) {
                try {
                    request = new Request.Builder ().url ( uri ).build ();
                } catch ( IllegalArgumentException iae ) {
                    logger.warn ( exception.toString () );
                    return null;
                }
            }
            // Status 598 with response_code -10000; sendRequest builds its own packet for any code
            // other than 200 and 401, so this body is only logged there.
            response = new Response.Builder ()
                    .protocol ( Protocol.HTTP_1_1 )
                    .request ( request )
                    .code ( 598 )
                    .message ( "Internal SDK Error" )
                    .body (
                            ResponseBody.create (
                                    MediaType.parse ( "application/json" ),
                                    "{\"response_header\":{\"response_code\":-10000,\"status_code\":598,\"response_string\":\"internal failure for " +
                                            getRequestName ()
                                            + " details ["
                                            + exception.toString()
                                            + "]\"}}" ) )
                    .build();
        }
        return response;
    }

    /**
     * Chance for subclasses to change how they log the response
     * @param responsePkt the response packet from the server, or null if response not available.
     * @param succeeded true if the request was successful
     */
    public void logResult(JSONObject responsePkt, boolean succeeded)
    {
        // On success, output appears only at DEBUG level: a cancelled request logs a single line,
        // others log their code and string and then the whole packet indented by one space.
        CnCLogger logger = CnCLogger.Log;
        if(succeeded)
        {
            if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                if(cancelled == true)
                	logger.debug("Request handled cancellation for [" + getRequestName() + "] ");
                else
                	logger.debug("Request handled error for [" + getRequestName() + "] " +
                						"code:" + getResponseCode(responsePkt) + " " + getResponseString(responsePkt));

                try
                {
                    if(cancelled == false)
                    	logger.debug("backplane Response: " + (responsePkt != null ? responsePkt.toString(1) : "Null object"));
                }
                catch (JSONException e)
                {
                    logger.error("json issue in request response", e);
                }
            }
        }
        else
        {
        	// Failures always log at WARN, showing -10000 and "" when the packet carries no code
        	// or string.
        	logger.warn("Request FAILED for " + "[" + getRequestName() + "] " +
					"code:" + getResponseCode(responsePkt) + " " + getResponseString(responsePkt));
        }
    }
    
    

    public JSONObject sendRequest(Context context, Bundle extras)
    {
        // A statusCode of -1 stands for "no response at all" and is used only to skip the handling
        // below.
        Response response = postRequest(context, extras);

        JSONObject responsePkt = null;
        String responseText = null;

        int statusCode = -1;
        if(response != null) {
            statusCode = response.code ();
            CnCLogger logger = CnCLogger.Log;
            if(logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                Headers hdrs = response.headers ();
                logger.info ( hdrs.toString () );
            }
        } else {
        	// For a null response the packet is chosen in this order: cancelled keeps -10000, an
        	// untrusted clock gets -10001, not registered and any other case keep -10000.
        	try {
        		responsePkt = new JSONObject("{\"response_header\":{\"response_code\":-10000,\"response_string\":\"null response for " + getRequestName() + "\"}}");
        		if ( cancelled == true) {
        			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        				CnCLogger.Log.debug("request for " + getRequestName() + " cancelled.");
        		} else if ( clockUntrusted == true) {
        			responsePkt = new JSONObject("{\"response_header\":{\"response_code\":-10001,\"response_string\":\"untrusted clock prevented " + getRequestName() + "\"}}");
        			CnCLogger.Log.debug("request for " + getRequestName() + " skipped due to untrusted clock.");
        		}
        		else if (notRegistered == true) {
        			CnCLogger.Log.debug("Request for " + getRequestName() + " skipped as not yet registered");
        		} else {
        			CnCLogger.Log.warn("FAILURE: null response");
        		}
        	}
        	catch (JSONException je) {
        		je.printStackTrace();
        	}
        }
        if ( response != null) {
            // Every code except 200 and 401 gets a generic packet. For example, 500 becomes
            // {"response_header":{"response_code":-10000,"status_code":500,...}} and the server
            // body is only logged.
            boolean handleFailureCodes = statusCode != 200 && statusCode != 401;
            if ( handleFailureCodes ) {
                try {
                    responsePkt = new JSONObject (    "{\"response_header\":"+
                                    "{" +
                                    "\"response_code\":-10000," +
                                    "\"status_code\":" + statusCode + "," +
                                    "\"response_string\":\"unknown api failure for " +
                                    getRequestName () +
                                    "\"}}" );
                    // The packet is built before the body is read, so an IOException here still
                    // leaves a usable failure packet.
                    responseText = response.body ().string ();
                    CnCLogger.Log.error ( "FAILURE: " + responseText );
                } catch ( JSONException je ) {
                    je.printStackTrace ();
                } catch ( IOException e ) {
                    e.printStackTrace ();
                }
                CnCLogger.Log.warn ( "", "FAILURE: " + statusCode );
            } else {
                try {
                    // The body is read even for 401 and then discarded in favour of a fixed packet
                    // with response_code -3.
                    responseText = response.body ().string ();
                    if ( statusCode == 401 ) {
                        responseText =
                                "{\"response_header\":{\"response_code\":-3,\"response_string\":\"unauthorized\"}}";
                        if ( trustedClock != null ) {
                            trustedClock.reset ();
                        }
                    }
                    // On a 200 with a body that is not valid JSON, the error and the raw text are
                    // logged and `responsePkt` stays null, which dispatchResult treats as a
                    // failure.
                    responsePkt = new JSONObject ( responseText );

                    // Device info is applied only when the value is a JSON object; other types are
                    // ignored.
                    if(responsePkt.has("device_information")
                    		&& responsePkt.get("device_information") instanceof JSONObject)
                        updateDeviceInfo(context, responsePkt.getJSONObject("device_information"));
                } catch ( IllegalStateException e ) {
                    e.printStackTrace ();
                } catch ( IOException e ) {
                    e.printStackTrace ();
                } catch ( JSONException je ) {
                    CnCLogger.Log.error ( "json response error: " + je );
                    CnCLogger.Log.error ( "json repsonse text:\r\n" + responseText );
                    je.printStackTrace ();
                }
            }

            // Closes the response so its connection is released on every non-null path.
            if ( null != response.body () ) {
                response.close ();
            }

        }

        // Called on every path, including a null packet, so onResponse always sees the final
        // result.
        dispatchResult(context, responsePkt);
          
        return responsePkt;
    }
    
    public JSONObject buildRequestBody(Context context, Bundle extras)
    {
        // Each bit of `flags` adds one section. For example, flags 9 (requestHeaderFlag |
        // assetsFlag) gives request_header, current_assets and permitted_assets.
        JSONObject body = new JSONObject();
        if((flags & requestHeaderFlag) == requestHeaderFlag)
        {
            // Each section has its own catch, so a JSON error in one still leaves the other
            // sections in the body.
            try
            {
                body.put( "request_header", buildRequestHeader(extras));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if((flags & nickNameFlag) == nickNameFlag)
        {
            try
            {
                String nickName;
                // A nick_name key in extras wins even when its value is null. Otherwise the
                // account id is used, and if that is empty, the device id is used and saved back
                // to `identity`.
                if (extras.containsKey("nick_name"))
                	nickName = extras.getString("nick_name");
                else {
                	nickName = identity.getAccountId();
                	if (TextUtils.isEmpty(nickName)) {
                		nickName = identity.getDeviceId();
                		identity.setKey(nickName).reset();
                	}
                }

                body.put("nick_name", nickName);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if((flags & downloadSettingsFlag) == downloadSettingsFlag)
        {
            try
            {
                JSONObject settings = new JSONObject();
                // A missing list leaves out its key, but "download_settings" is still added,
                // possibly as an empty object.
                List<String> enabled = extras.getStringArrayList(DOWNLOAD_SETTINGS_DEVICES_ENABLED);
                if(enabled != null)
                {
                    JSONArray array = new JSONArray();
                    for(String s : enabled)
                        array.put(s);
                    settings.put(DOWNLOAD_SETTINGS_DEVICES_ENABLED, array);
                }

                List<String> disabled =extras.getStringArrayList(DOWNLOAD_SETTINGS_DEVICES_DISABLED);
                if(disabled != null)
                {
                    JSONArray array = new JSONArray();
                    for(String s : disabled)
                        array.put(s);
                    settings.put(DOWNLOAD_SETTINGS_DEVICES_DISABLED, array);
                }

                body.put(DOWNLOAD_SETTINGS_OBJ, settings);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if((flags & assetsFlag) == assetsFlag)
        {
            try
            {
                JSONArray array = new JSONArray();
                // Passes true to both listing calls; the pending ids become current_assets and the
                // completed ids become permitted_assets.
                List<String> ids = assetRepository.listPendingIds( true );
                for(String id : ids)
                    array.put(id);
                body.put(CURRENT_ASSETS, array);

                JSONArray array2 = new JSONArray();
                List<String> ids2 = assetRepository.listCompletedIds(true);
                for(String id :  ids2)
                    array2.put(id);
                body.put(PERMITTED_ASSETS, array2);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if((flags & pushFlag) == pushFlag)
        {

            try
            {
                JSONObject push = new JSONObject();
                // The push section is written only when the token is non-empty; otherwise the
                // section is left out and a warning is logged on every request.
                String serverToken = pushRegistration.getPushToken(context);
                if(!TextUtils.isEmpty(serverToken))
                {
                    push.put(PUSH_SVC, pushRegistration.getRegistrationId());
                    push.put(PUSH_TOKEN, serverToken);
                    body.put(PUSH_OBJ, push);
                }
                else
                    CnCLogger.Log.warn("cannot supply GCM/ADM token to backplane request: Attempting to acquire on each request");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return body;
    }
    
    public JSONObject buildRequestHeader(Bundle extras)
    {
        // For each field, a value in extras wins when its key is present, keeping its original
        // type through extras.get; otherwise a default from `identity`, `trustedClock` or Defaults
        // is used.
        JSONObject item = new JSONObject();

        // A JSONException stops filling the header, and the fields already added are returned.
        try
        {
            // -----------------------------------------------------------------------------------------
            item.put("timestamp", extras.containsKey("timestamp") ? extras.get("timestamp") : trustedClock.getDuration());
            // -----------------------------------------------------------------------------------------
            item.put("device_id", extras.containsKey("device_id") ? extras.get("device_id") : identity.getDeviceId());
            // -----------------------------------------------------------------------------------------
            if (extras.containsKey("user_id")) {
                // With no override, user_id comes from identity.getApiKey() and is left out
                // entirely when that is empty.
                item.put("user_id", extras.get("user_id"));
            }
            else {
                String userId = identity.getApiKey();
            	if (!TextUtils.isEmpty(userId))
            		item.put("user_id", userId);
            }
            // -----------------------------------------------------------------------------------------
            item.put("external_device_id", extras.containsKey("external_device_id") ? extras.get("external_device_id") : identity.getUserAgent());
            // -----------------------------------------------------------------------------------------
            if (extras.containsKey("key")) {
                item.put("key", extras.get("key"));
            }
            else {
                // With no override, key is the Base64 (NO_WRAP) of the base URL's bytes in the
                // platform default charset, and is left out when the base URL is null.
                String base = identity.getBaseUrl();
                if ( base != null ) {
                    byte[] data = new String ( base ).getBytes ();
                    String key = Base64.encodeToString ( data, Base64.NO_WRAP );
                    item.put ( "key", key );
                }
            }
            // -----------------------------------------------------------------------------------------
            item.put("client_version", ReleaseInfo.releaseVersion);
            // -----------------------------------------------------------------------------------------
            item.put("protocol_version", extras.containsKey( "protocol_version" ) ? extras.get( "protocol_version" ) : Defaults.PROTOCOL_VERSION);
            // -----------------------------------------------------------------------------------------
            item.put("device_model", extras.containsKey( "device_model" ) ? extras.get( "device_model" ) : Defaults.DEVICE_MODEL);
            // -----------------------------------------------------------------------------------------
            item.put("device_version", extras.containsKey( "device_version" ) ? extras.get( "device_version" ) : Defaults.DEVICE_VERSION);
            // -----------------------------------------------------------------------------------------
            item.put("magic_number", extras.containsKey( "magic_number" ) ? extras.get( "magic_number" ) : Defaults.MAGIC_NUMBER);
            // -----------------------------------------------------------------------------------------
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return item;
    }

    /**
     *
     * Provides a status based code for a request, allowing for general responses
     * from the client to be processed in a higher level manner.
     *
     * @param responsePkt the JSONObject response
     * @return the status code of the response header, 200 if the header has none, 598 if there is no header
     */
    public int getStatusCode(JSONObject responsePkt)
    {
        // Returns 598 when there is no packet or no header, the header's status_code when present,
        // and 200 when the header lacks one.
        int retVal = 598;
        if(responsePkt != null)
        {
            JSONObject reponseHdr = responsePkt.optJSONObject("response_header");
            if(reponseHdr != null)
                retVal = reponseHdr.optInt("status_code", 200);
        }
        return retVal;
    }

    /**
     * Obtains the server timestamp from the response
     * @param responsePkt the backplane response packet
     * @return server time as a long in seconds from EPOCH
     */
    public long getServerTimestamp(JSONObject responsePkt)
    {
        // Returns 0 when the packet, the header or the timestamp is missing.
        long retVal = 0;
        if(responsePkt != null)
        {
            JSONObject reponseHdr = responsePkt.optJSONObject("response_header");
            if(reponseHdr != null)
                retVal = reponseHdr.optLong("timestamp", 0);
        }
        return retVal;
    }


    /**
     * Obtains the server timestamp from the response
     * @param responsePkt the backplane response packet
     * @return server time as a long in mS from EPOCH
     */
    public long getServerTimestampMillis(JSONObject responsePkt)
    {
        // Converts seconds to milliseconds, so 42 becomes 42000, and a missing timestamp stays 0.
        return getServerTimestamp(responsePkt) * 1000L;
    }
    
    
    /**
     * return the current request name
     * @return Name of this request
     */
    public abstract String getRequestName();


    /**
     * Build the url for the request that should be posted
     * @param context a Context for obtaining preference settings
     * @return the correctly formatted url for the request
     */
    public String buildUrl(Context context)
    {
        // No server URL, or one whose text is empty, returns null, which postRequest treats as not
        // registered.
        URL serverUrl = identity.getServerUrl();
        if(serverUrl == null)
        {
        	return null;
        }

        String uri = serverUrl.toString();

        if(TextUtils.isEmpty(uri))
            return null;

        // Each part is joined with exactly one slash. For example, a server URL ending "/api" with
        // path "/v2" and request name "/sync" gives ".../api/v2/sync".
        if(!uri.endsWith("/"))
            uri = uri + "/";

        String path = getPath();

        if(path == null)
            path = "";

        // replaceFirst removes only the first leading slash; the request name gets the same
        // trimming below but no trailing slash.
        if(path.startsWith("/"))
        	path = path.replaceFirst("/", "");
        
        if(!path.endsWith("/"))
            path = path + "/";
            
        uri += path;

        path = getRequestName();
        if(path != null && path.startsWith("/"))
        	path = path.replaceFirst("/", "");

        uri += path;
        
        return uri;
    }

    /**
     * The invariant POST path for the derived class.
     * @return path
     */
    public abstract String getPath();

    /**
     * The custom response handler for the subclass. If this method returns true then
     * general handling of the response will not be performed.
     *
     * @param context application context
     * @param responsePkt the JSONObject response sent from the server.
     * @return true if the response has been handled, false otherwise.
     */
    public abstract boolean onResponse(Context context, JSONObject responsePkt);
    
    /**
     * Indicates the request was cancelled
     * @return true if cancelled. Otherwise false
     */
    public boolean isCancelled()
    {
    	// Unboxes the Boolean field.
    	return this.cancelled;
    }

    /**
     * @param context Context for broadcasting
     * @param responsePkt response packet to handle if the initial response handling has not resulted in some handling
     * taking place.

     */
    public void dispatchResult(Context context, JSONObject responsePkt)
    {
        // When onResponse returns true, nothing else runs: no logging and no failure broadcast.
        if(onResponse(context, responsePkt))
            return;

        // isSuccess is false for a null packet, so a null packet always takes the failure path.
        if(!isSuccess(responsePkt))
        {
            try {
            	if(responsePkt != null) {
            		// The synthetic codes -10000 and -10001 get short log lines; any other code
            		// logs the whole packet indented by one space.
            		switch(getResponseCode(responsePkt)) {
						case -10000:
							CnCLogger.Log.warn("onComplete: response null: " + getRequestName());
							break;
						case -10001:
							if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
								CnCLogger.Log.info("trusted clock failure on backplane request");
							break;
						default:
							CnCLogger.Log.warn("backplane comms failure [" + getRequestName () + "] " + responsePkt.toString(1));
							break;
            		}
            	} else {
            		CnCLogger.Log.warn("backplane comms failure [" + getRequestName () + "] obj is null");
            	}
            } catch (JSONException je) {
                CnCLogger.Log.error ( "json issue in request response", je );
            }
            logResult(responsePkt, false);
            // The failure broadcast goes only to VirtuosoService.ServiceMessageReceiver, and its
            // action gets the package prefix in broadcastAction; success sends no broadcast.
            broadcastAction(context, "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE", null, VirtuosoService.ServiceMessageReceiver.class);
        }
        else
        {
            logResult(responsePkt, true);
        }

    }


    /**
     * Convenience method for broadcasting actions via the service receivers.
     *
     * @param context Context reference for broadcast
     * @param action Action to broadcast
     * @param extras Bundle containing, 0 or more extra properties if required by the broadcast
     * @param receiverClass The classes that will receive the broadcast
     */

    public void broadcastAction(Context context, String action, Bundle extras, Class<? extends BroadcastReceiver>... receiverClass)
    {

        // ensure the action being broadcast is prefixed with the Client's package name
        if(!TextUtils.isEmpty(action) && (!action.startsWith(actionPrefix)))
        {
            // For example, with package "p" the action "virtuoso.intent.action.X" becomes
            // "p.virtuoso.intent.action.X"; a null or empty action is left as it is.
            action = actionPrefix + action;
        }

        // One explicit Intent per receiver class; an empty array sends nothing.
        for(int counter = 0; counter < receiverClass.length; ++counter)
        {
            Intent intent = new Intent(action);
            intent.setComponent(new ComponentName(context, receiverClass[counter]));
            // The same Bundle is reused for every Intent, and a Bundle passed in by the caller
            // gains the package extra.
            if(extras == null)
                extras = new Bundle();
            extras.putString("com.briridor.virtuososdk.client.pckg", packageName);
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }
}
