/*
 * Fetches DRM licence keys for media at a URL by streaming just enough of it through an extractor
 * to find its DRM init data, then acquiring and storing an offline licence through MediaDrm. fetch
 * opens the HTTP source and runs the extractor with this object as its output. The extractor's
 * drmInitData call starts a key request, and its later track call aborts parsing. Key and
 * provisioning requests go to a request thread, which calls the licence manager and posts the
 * result or exception to a response thread that feeds MediaDrm and reports through FetchCallback.
 * When the device is not provisioned, provisioning runs first and the blocked fetch or key request
 * is resumed afterwards.
 */
package com.briridor.virtuososdk.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.DefaultExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PositionHolder;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSource;
import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSpec;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Assertions;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MediaDrm needs API 18, so the whole class is limited to that level.
 */
@TargetApi(18)
public class KeyFetcher implements ExtractorOutput
{
	public final UUID uuid;
	/**
	 * Holds the byte offset reached in the media; fetch opens the HTTP range from it and writes
	 * the input position back when it finishes, so a later fetch on the same instance resumes
	 * there.
	 */
	public final PositionHolder positionHolder;
	/**
	 * Either supplied by the caller or created for the uuid; ownsMediaDrm records which, so
	 * release frees only an instance created here.
	 */
	public MediaDrm mediaDrm;
	/**
	 * Stays null when the constructor's openSession failed with NotProvisionedException, until
	 * processProvisionResponse opens a session.
	 */
	public byte[] sessionId;
	/**
	 * True only when the constructor was given no session id, so release closes only sessions this
	 * instance opened.
	 */
	public boolean ownsSession;
	private boolean ownsMediaDrm;
	/**
	 * Set when the constructor could not open a session for lack of provisioning; fetch then
	 * defers its work until provisioning succeeds.
	 */
	public boolean needsProvisioning;
	/**
	 * Guards against overlapping provisioning; set by startProvisioning and cleared when the
	 * provision response is processed, whatever its result.
	 */
	public boolean provisioning;
	public final ILicenseManager licenseManager;
	public final HashMap<String, String> keyRequestParams;
	public final FetchCallback callback;
	/**
	 * The URL and extractors of a fetch deferred for provisioning; processProvisionResponse
	 * replays it once the session is open.
	 */
	public DeferredOpen pendingOpen;

	public final Context context;
	
	/**
	 * Delegates with no MediaDrm and no session, so both are created here and released by release.
	 */
	public KeyFetcher(Context context, UUID uuid, ILicenseManager licenseManager, FetchCallback callback, HashMap<String, String> keyRequestParams) throws UnsupportedDrmException
	{
		this(context, uuid, licenseManager, callback, keyRequestParams, null, null);
	}
	
	/**
	 * Throws UnsupportedDrmException with code 1 when MediaDrm rejects the uuid and code 2 for any
	 * other setup failure, but NotProvisionedException is absorbed into needsProvisioning so the
	 * object can still be built and later provision the device.
	 */
	public KeyFetcher(Context context, UUID uuid, ILicenseManager licenseManager, FetchCallback callback, HashMap<String, String> keyRequestParams, MediaDrm mediaDrm, byte[] sessionId)  throws UnsupportedDrmException
	{      
		this.uuid = uuid;
		needsProvisioning = false;
		try
		{
			this.mediaDrm =  mediaDrm != null ? mediaDrm : new MediaDrm(uuid);
			this.sessionId = sessionId != null ? sessionId : this.mediaDrm.openSession();
		}
		catch (UnsupportedSchemeException e)
		{
			throw new UnsupportedDrmException(1, e);
		}
		catch (NotProvisionedException e)
		{
			needsProvisioning = true;
		}
		catch (Exception e)
		{
			throw new UnsupportedDrmException(2, e);
		}
		// Tests the parameters, not the fields, so ownership reflects what the caller passed in
		// rather than what was created.
		ownsSession = sessionId == null;
		ownsMediaDrm = mediaDrm == null;
		provisioning = false;
		positionHolder = new PositionHolder();

		// Setup our license manager
		this.licenseManager = licenseManager;
		
		// Optional parameters passed with each key request
		this.keyRequestParams = keyRequestParams;
		
		// Callback for licensing results
		this.callback = callback;

		this.context = context;

		//Setup threads licensing
		responseThread = new HandlerThread("DrmResponseHandler");
		// Each HandlerThread must be started before getLooper returns a usable looper for its
		// handler.
		responseThread.start();
		responseHandler = new ResponseHandler(responseThread.getLooper());
		requestThread = new HandlerThread("DrmRequestHandler");
		requestThread.start();
		requestHandler = new RequestHandler(requestThread.getLooper());
	}

	/*
	 * 
	 * 
	 *   f_2 interface methods
	 * 
	 */
	@Override
	public TrackOutput track(int id) 
	{
		// Thrown the first time the extractor asks for a track, which in fetch ends parsing once
		// the headers, and with them any DRM init data, have been read; fetch catches it as a
		// normal stop.
		throw new AbortException();
	}

	@Override
	public void seekMap(com.briridor.exoplayer.com.google.android.exoplayer.extractor.SeekMap format) 
	{
		// Seek information is not used here
	}

	@Override
	public void endTracks() 
	{		
	}

	/**
	 * Runs on the thread that called fetch, inside the extractor's read loop, so the key request
	 * is built synchronously before the extractor continues.
	 */
	@Override
	public void drmInitData(IDrmInitData drmInitData) 
	{
		// Demuxer calls this method when it has parsed the DrmInit data 
		// so we can now fetch keys to decrypt content
		requestKeyForInitData(drmInitData);
	}
	
	
	/*
	 * 
	 * Private Methods
	 * 
	 */
	public final int mapErrorCode(Exception ex)
	{
		// Checks run in order and the first match wins; any IOException, including the HTTP
		// source's exceptions, maps to 3, and unmatched exceptions fall through to 1.
		if(ex instanceof IOException)
		{
			return 3;
		}
		if(ex instanceof ExtractorSampleSource.UnrecognizedInputFormatException)
		{
			return 100;
		}
		if(ex instanceof DeniedByServerException)
		{
			return 14;
		}
		if(ex instanceof NotProvisionedException)
		{
			return 5;
		}
		return 1;
	}
	
	public final String toBase64(byte[] inputBuffer)
	{
		// NO_WRAP keeps the encoding on one line, because the result is used as a keyset id
		// string; null input gives null.
		return inputBuffer != null ? Base64.encodeToString(inputBuffer, Base64.NO_WRAP) : null;
	}

	
	public final void requestKeyForInitData(IDrmInitData initData)
	{
		// Picks the init data for this instance's uuid; a null data array means the media carries
		// nothing for that scheme and is reported with code 100.
		IDrmInitData.SchemeInitData schemeIniData = initData.getSchemeInitData(uuid);
		
		String mimeType = schemeIniData.mimeType;
		byte[] keyRequestInitData = schemeIniData.data;
		if (keyRequestInitData == null)
		{
		  // Notify client of license issue if keyRequestInitData is null
		  if (callback != null)
		  {
		    callback.onKeyResult(null, null, new IllegalStateException("Media does not support uuid: " + uuid), 100);
		  }
		  return;
		}

		// On API 21 and above the full PSSH atom is passed to getKeyRequest unchanged.
		if (Util.SDK_INT < 21)
		{
		    // Before API 21 the scheme specific data is extracted from the PSSH atom.
		    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))      CnCLogger.Log.info("+++Android version<21, Reading pssh header");
          	// Parses with the Widevine uuid regardless of this.uuid; when parsing returns null the
          	// original bytes are sent as they are.
          	byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(keyRequestInitData, UUIDS.WIDEVINE);
		    if (psshData == null)
		    {
		      // Extraction failed, so leave the data unchanged.
		    }
		    else
		    {
		    	keyRequestInitData = psshData;
		    }
		}
		
		// The KeyRequest keeps the init data and mime type so a retry after provisioning can
		// rebuild the same MediaDrm request.
		sendKeyRequest(new KeyRequest(keyRequestInitData, mimeType));
	}
	
	/**
	 * Wraps createKeyRequest so that any failure other than NotProvisionedException is reported
	 * through the callback instead of escaping into the extractor's read loop.
	 */
	public final void sendKeyRequest(KeyRequest request)
	{
		try
		{
			createKeyRequest(request);
		}
		catch (Exception ex)
		{
			notifyError(ex);
		}
	}
	/**
	 * Only NotProvisionedException is retried, by provisioning and then resending the same
	 * request; all other errors go to the callback.
	 */
	public final void handleRequestError(KeyRequest request, Exception ex)
	{
		if (ex instanceof NotProvisionedException)
		{
			// Provision the device, then retry the request
		    startProvisioning(request);
		}
		else
		{
			notifyError(ex);
		}
	}
	
	/**
	 * Runs on the response thread; response holds either the licence server bytes or the exception
	 * caught by the request thread.
	 */
	public final void processKeyResponse(KeyResponse keyResponse)
	{
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("onKeyResponse");
		Object result = keyResponse.response;
		if (result instanceof Exception)
		{
			// An exception from the licence manager follows the same route as a local failure, so
			// NotProvisionedException from the server call also triggers provisioning.
			Exception ex = (Exception)keyResponse.response;
			CnCLogger.Log.error("onKeyResponse : ", ex);
			
			handleRequestError(keyResponse.request, (Exception)keyResponse.response);
		}
		else
		{				
			// Pass the license server response into the drm system
			try
			{
				// A non-byte[] result raises ClassCastException here, which the catch below
				// reports through handleRequestError.
				byte[] resp = (byte[])result;
										
				// For offline keys MediaDrm returns a keyset id, which is what persistLicense
				// saves and hands to the callback as keys.
				byte[] keys = mediaDrm.provideKeyResponse(sessionId, resp);
				byte[] data = keyResponse.request != null ? keyResponse.request.initData : null;
				persistLicense(data, keys);
			}
			catch (Exception e)
			{
				handleRequestError(keyResponse.request, e);
			}
		}
	}
	
	/**
	 * The saved key is indexed by the Base64 of the request's init data, so the same media content
	 * maps to the same stored entry; on success the callback gets that id, the keys and code 10.
	 */
	public final void persistLicense(byte[] initData, byte[] keys)
	{
		if (isPersistAllowed())
		{
			final String keysetId  = toBase64(initData);
	        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))     CnCLogger.Log.debug("Atom Data { " + new String(initData) + ", "+ keysetId);				            
			licenseManager.saveKey(context, keysetId, keys);
			if (callback != null)
			{
				callback.onKeyResult(keysetId, keys, null, 10);
			}
		}
		else
		{
	        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))     CnCLogger.Log.debug("License cannot be persisted");			            
			// License not persisted
			if (callback != null)
			{
				// When the licence forbids persistence the keys are still passed to the callback,
				// but with a NotProvisionedException that mapErrorCode turns into 5.
				NotProvisionedException ex = new NotProvisionedException("Could not persist license provided");
				callback.onKeyResult(null, keys, ex, mapErrorCode(ex));
			}
		}		
	}
	
	public final boolean isPersistAllowed()
	{
		boolean persistAllowed = false;
		// queryKeyStatus reports the licence properties for the session that just received keys,
		// so this must run after provideKeyResponse.
		HashMap<String, String> info = mediaDrm.queryKeyStatus(sessionId);

  		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))      
  		{
			for (java.util.Map.Entry<String, String> entry : info.entrySet())
			{
				CnCLogger.Log.debug(entry.getKey() +":" + entry.getValue());
			}
		}
		if (info.containsKey("PersistAllowed"))
		{
			final String persist = info.get("PersistAllowed");
			// Only a non-empty value equal to true, ignoring case, enables persistence; an absent
			// key or any other value leaves it disabled.
			if (!TextUtils.isEmpty(persist) && persist.equalsIgnoreCase("true"))
			{
				persistAllowed = true;
			}
		}
		
		return persistAllowed;
	}
	
	
    
   /*   
    * Start Provisioning Code
    * 
    */
	public class DeferredOpen
	{
		/**
		 * Kept with the extractors so the replayed fetch uses the same ones the caller chose, or
		 * none for the defaults.
		 */
		public final String url;
		public final Extractor[] extractors;
		
		public DeferredOpen(String url, Extractor... extractors)
		{
			this.url = url;
			this.extractors = extractors;
		}
	}
	
	/**
	 * An empty KeyRequest has null init data, so processProvisionResponse sends no key request
	 * afterwards and only the deferred fetch, if any, resumes.
	 */
	public final void requestProvisioning()
	{
		// Start provisioning with an empty request
		startProvisioning(new KeyRequest());
	}
	
	
	/*
	 *   Create license request
	 */
	public final void createKeyRequest(KeyRequest request)
	{
		try
		{MediaDrm.KeyRequest mediaDrmKeyRequest = mediaDrm.getKeyRequest(sessionId,  request.initData, request.mimeType, MediaDrm.KEY_TYPE_OFFLINE, keyRequestParams);
			request.request = mediaDrmKeyRequest;
	        requestHandler.obtainMessage(MSG_KEY_REQUEST, request).sendToTarget();				
		}
		catch (NotProvisionedException e)
		{
			handleRequestError(request, e);
		}
	}
	
	/*
	 * Process Provision response
	 */
	public final void processProvisionResponse(KeyResponse response)
	{
		// Cleared first so that a key request failing again with NotProvisionedException can start
		// a new provisioning round.
		provisioning = false;
		if (response.response instanceof Exception)
		{
		    notifyError((Exception) response.response);
		}
		else
		{
			try
			{
		        mediaDrm.provideProvisionResponse((byte[]) response.response);
				// Only the constructor's failed openSession sets this flag; a provisioning round
				// started by a key request leaves the existing session in place.
				if (needsProvisioning)
		        {
					needsProvisioning = false;
					sessionId = mediaDrm.openSession();

		  	        if (pendingOpen != null)
		  	        {
		  	        	 // The deferred fetch runs on the response thread and blocks it while the
		  	        	 // media downloads.
		  	        	 fetch(pendingOpen.url, pendingOpen.extractors);
		  	        }
				}
				if (callback != null)	callback.onProvisioned();
		        // Resends the request that triggered provisioning; empty requests from
		        // requestProvisioning are skipped because their init data is null.
		        if (response.request.initData != null)  sendKeyRequest(response.request);	        					
			}
			catch (DeniedByServerException | NotProvisionedException e) 
			{
		        notifyError(e);
		    }
			catch (Exception e) 
			{
				notifyError(e);
		    }
		}
	}
	
	/**
	 * Every error reported to the callback goes through here with null keyset id and keys and the
	 * code chosen by mapErrorCode.
	 */
	public final void notifyError(Exception exception)
	{
		if (callback != null)
		{
			callback.onKeyResult(null, null, exception, mapErrorCode(exception));
		}
	}
	
	public final void startProvisioning(KeyRequest request)
	{
		// A second request while provisioning is pending returns here without being queued, so
		// only the first request's init data is resent after provisioning.
		if (provisioning) return;
		
        provisioning = true;
	    // getProvisionRequest runs on the calling thread; only the server round trip is moved to
	    // the request thread.
	    request.request = mediaDrm.getProvisionRequest();
        requestHandler.obtainMessage(MSG_PROVISION_REQUEST, request).sendToTarget();
	}
	
	/**
	 * Pending messages are removed and both handler fields nulled before the threads quit, so a
	 * request already running on the request thread finds no response handler and its result is
	 * dropped.
	 */
	public void release() 
	{
		if (responseHandler != null)
		{
			responseHandler.removeCallbacksAndMessages(null);
		}
		if (requestHandler != null)
		{
			requestHandler.removeCallbacksAndMessages(null);
		}
		responseHandler = null;
		requestHandler = null;
		responseThread.quit();
		requestThread.quit();

       // mediaDrm is released here only when this instance created it.
       if (ownsSession)  mediaDrm.closeSession(sessionId);
       if (ownsMediaDrm)  mediaDrm.release();
        provisioning = false;
	}
	
	/*
	 *  Main fetch method call - Will return keys in the callback
	 */
	public void fetch(String uri, Extractor... extractors)
	{
        // MediaDrm has no usable session yet, so the fetch is stored in pendingOpen and replayed
        // after provisioning.
        if (needsProvisioning)
        {
  	        pendingOpen = new DeferredOpen(uri, extractors);  	
            requestProvisioning();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))     CnCLogger.Log.debug("Requires provisioned session");
            return;	        	
        }
		HttpDataSource2 dataSource = new HttpDataSource2(Util.getUserAgent());
		ExtractorInput input = null;
		try
		{
			long position = positionHolder.position;
			// Opens from the saved position to the end of the resource; length is -1 when the
			// server gives no usable size.
			long length = dataSource.open(new DataSpec(Uri.parse(uri), position, -1L, null));
			if (length != -1L)
			{
				// open returns the bytes after the start position, so adding it gives an absolute
				// end; position 100 with 900 bytes remaining gives 1000.
				length += position;
			}
			input = new DefaultExtractorInput(dataSource, position, length);
			if (extractors == null || extractors.length == 0) 
			{
				// With no extractors supplied, one of each default extractor class is created by
				// reflection and the holder picks the one that recognises the input.
				extractors = new Extractor[ExtractorSampleSource.DEFAULT_EXTRACTOR_CLASSES.size()];
				for (int i = 0; i < extractors.length; i++)
				{
					try
					{
						extractors[i] = ExtractorSampleSource.DEFAULT_EXTRACTOR_CLASSES.get(i).newInstance();
					}
					catch (InstantiationException e)
					{
						throw new IllegalStateException("Unexpected error creating default extractor", e);
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException("Unexpected error creating default extractor", e);
					}
				}
			}
			
			// Passing this as the output makes the chosen extractor call drmInitData and then
			// track, which throws AbortException to stop.
			Extractor extractor = new ExtractorSampleSource.ExtractorHolder(extractors, this).selectExtractor(input);
			// Keep reading while the extractor returns 0
			int result = 0;
			while (result == 0) 
			{
				// Reading continues only while the result is 0; any other result ends the loop.
				result = extractor.read(input, positionHolder);
			}
		}
		catch (IOException fe)
		{
			// Network and format failures are reported through the callback, while interruption
			// and other exceptions are only logged.
			notifyError(fe);
		}
		catch (InterruptedException ie)
		{
	        CnCLogger.Log.warn("fetchie", ie);
			ie.printStackTrace();
		}
		catch (AbortException e) 
		{
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))     CnCLogger.Log.debug("fetch ite");
		}
		catch (Exception e)
		{
	        CnCLogger.Log.warn("fetche", e);
			e.printStackTrace();
		}
		finally
		{
			if (input != null)
			{
				// Records how far the input got, even on failure or abort, so the next fetch opens
				// from there.
				positionHolder.position = input.getPosition();
			}
			try
			{
				dataSource.close();
			}
			catch (IOException e)
			{
		        CnCLogger.Log.warn("fetch finally", e);
				e.printStackTrace();
			}
		}
	}
	
	
	
	/*
	 *  Key/Provision response callback container class 
	 */
	public class KeyResponse
	{
		/**
		 * The originating request, kept so a response can be retried after provisioning or used to
		 * name the stored licence; null when the request thread received no request.
		 */
		public final KeyRequest request;
		/**
		 * Either the byte[] returned by the licence manager or the exception that ended the
		 * request.
		 */
		public Object response;
		
		public KeyResponse(KeyRequest request)
		{
			this.request = request;
		}
	}
	
	/*
	 * 
	 *   Background handlers 
	 * 
	 */
	public ResponseHandler responseHandler;
	/**
	 * Serialises response handling: key and provisioning results, and any fetch replayed after
	 * provisioning, run one at a time on this thread.
	 */
	public final HandlerThread responseThread;
	@SuppressLint("HandlerLeak")
	public class ResponseHandler extends Handler 
	{
		public ResponseHandler(Looper looper) 
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// The what value is copied from the request message, so each response goes back to the
			// matching processor; unknown values are ignored.
			switch(msg.what)
			{
				case MSG_PROVISION_REQUEST:
					dispatchProvisionResponse(KeyFetcher.this, (KeyResponse)msg.obj);
					break;
					
				case MSG_KEY_REQUEST:
					dispatchKeyResponse(KeyFetcher.this, (KeyResponse)msg.obj);
					break;
			}
			
		}
	}
	
	public static void dispatchProvisionResponse(KeyFetcher player, KeyResponse keyResponse)
	{
		player.processProvisionResponse(keyResponse);
	}
	
	public static void dispatchKeyResponse(KeyFetcher player, KeyResponse keyResponse)
	{
		player.processKeyResponse(keyResponse);
	}

	public static UUID getUuid(KeyFetcher fetcher) {
		return fetcher.uuid;
	}

	public static ILicenseManager getLicenseManager(KeyFetcher fetcher) {
		return fetcher.licenseManager;
	}

	public static ResponseHandler getResponseHandler(KeyFetcher fetcher) {
		return fetcher.responseHandler;
	}

	/**
	 * Shared by both handlers as the message type, so the request and response sides must agree on
	 * these values.
	 */
	private static final int MSG_PROVISION_REQUEST = 0;
	private static final int MSG_KEY_REQUEST = 1;


	public RequestHandler requestHandler;
	public final HandlerThread requestThread;
	@SuppressLint("HandlerLeak")
	public class RequestHandler extends Handler 
	{
		public RequestHandler(Looper looper) 
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// Runs on the request thread; every outcome, including a missing request or an unknown
			// message type, becomes a KeyResponse so the response side always hears back while the
			// handler exists.
			KeyRequest request = null;
			Object resp = null;
			try
			{
				request = msg.obj != null ?  (KeyRequest)msg.obj : null;
				if (request == null)
				{
					throw new NullRequestException("request is null.");
				}
				switch(msg.what)
				{
					case MSG_PROVISION_REQUEST:
							// Request provisioning through the license manager
						    resp = getLicenseManager(KeyFetcher.this).executeProvisionRequest(getUuid(KeyFetcher.this), (MediaDrm.ProvisionRequest) request.request);
						break;
						
					case MSG_KEY_REQUEST:
						   // Perform key request
						     resp = getLicenseManager(KeyFetcher.this).executeKeyRequest(getUuid(KeyFetcher.this), (MediaDrm.KeyRequest)request.request);
						break;
						
					default:
					    throw new RuntimeException();			
				}
			}
			catch (Exception e)
			{
				resp = e;
			}
			// Null once release has run, in which case the result is discarded instead of posted
			// to a stopped thread.
			ResponseHandler handler = getResponseHandler(KeyFetcher.this);
			if (handler != null)
			{
				KeyResponse keyResponse = new KeyResponse(request);
				keyResponse.response = resp;
				
				handler.obtainMessage(msg.what, keyResponse).sendToTarget();
			}
		}
	}

	@SuppressWarnings("serial")
	public class NullRequestException extends Exception
	{
		public NullRequestException(String error) 
		{
			super(error);
		}		
	}
	
	/**
	 * initData and mimeType describe what to license; request is filled later with the MediaDrm
	 * key or provision request that the request thread sends.
	 */
	public static class KeyRequest 
	{
		public final byte[] initData;
		public final String mimeType;
		
		public Object request;
		
		public KeyRequest()
		{
			this(null, null);
		}
		
		public KeyRequest(byte[] initData, String mimeType)
		{
			this.initData = initData;
			this.mimeType = mimeType;
		}
	}
	
	/**
	 * Unchecked so it can leave track through the extractor's read call, which does not declare
	 * it.
	 */
	public final class AbortException extends RuntimeException 
	{
	}
	
	public static interface FetchCallback
	{
		/**
		 * code is 10 for a stored licence, otherwise the value from mapErrorCode for the error
		 * passed.
		 */
		public void onKeyResult(String keysetId, byte[] keys, Exception error, int code);
		public void onProvisioned();
	}
	
	/**
	 * Minimal HTTP source for the extractor: opens a byte range, optionally follows redirects,
	 * skips bytes itself when the server ignores Range, and checks that the declared length was
	 * fully read.
	 */
	public static class HttpDataSource2 implements DataSource 
	{
		@SuppressWarnings("serial")
		public class HttpDataSourceException extends IOException 
		{
			/**
			 * The DataSpec and type arguments are accepted but not stored; only the message and
			 * cause are kept.
			 */
			public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) 
			{
				super(cause);
			}
			
			public HttpDataSourceException(String message, DataSpec dataSpec, int type) 
			{
				super(message);
			}
			
			public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) 
			{
				super(message, cause);
			}
		}
		
		@SuppressWarnings("serial")
		public final class InvalidResponseCodeException extends HttpDataSourceException 
		{
			public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) 
			{
				super("Response code: " + responseCode, dataSpec, 1);
			}
		}
		
		/**
		 * Bounds the redirect loop in makeConnection, which makes at most this many plus one
		 * connection attempts.
		 */
		private static final int MAX_REDIRECTS = 20;
		private static final int HTTP_STATUS_TEMPORARY_REDIRECT = 307;
		private static final int HTTP_STATUS_PERMANENT_REDIRECT = 308;
		
		/**
		 * Matches headers such as bytes 100-199/1000, capturing first byte, last byte and total
		 * size.
		 */
		public static final Pattern contentRangePattern = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");
		/**
		 * One skip buffer shared by all instances; a user takes it with getAndSet(null) and puts
		 * it back when done, so concurrent skippers never share it.
		 */
		public static final AtomicReference<byte[]> skipBuffer = new AtomicReference<byte[]>();
		
		public final String userAgent;
		
		public final int connectTimeoutMillis;
		public final int readTimeoutMillis;
		public final boolean followRedirects;

		public final HashMap<String, String> requestProperties; 
		public DataSpec dataSpec;
		public HttpURLConnection connection;
		public InputStream inputStream;
		public boolean opened;
		public long bytesSkipped;
		public long bytesRead;
		/**
		 * Bytes expected after any skip, or -1 when unknown; readInternal compares it with
		 * bytesRead at end of stream.
		 */
		public long contentLength;
		/**
		 * Bytes skipInternal must discard before real data starts; non-zero only when the server
		 * answered a ranged request with the whole resource.
		 */
		public long skipTarget;
		
	 
		public HttpDataSource2(String userAgent) 
		{
			// Uses 8000 ms connect and read timeouts and does not follow redirects.
			this(userAgent, 8000, 8000, false);
		}

		
		public HttpDataSource2(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean followRedirects) 
		{
			Assertions.checkNotEmpty(userAgent);
			this.userAgent = userAgent;
			this.requestProperties = new HashMap<String,String>();
			this.connectTimeoutMillis = connectTimeoutMillis;
			this.readTimeoutMillis = readTimeoutMillis;
			this.followRedirects = followRedirects;
		}

		@Override
		public long open(DataSpec dataSpec) throws HttpDataSourceException 
		{
			this.dataSpec = dataSpec;
			// Counters are reset so an instance can be reopened; bytesRead counts only data
			// returned after skipping.
			bytesRead = 0;
			bytesSkipped = 0;
			try 
			{
				connection = makeConnection(dataSpec);
			} 
			catch (IOException e) 
			{
				throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
					e, dataSpec, 1);
			}

			int responseCode;
			try 
			{
				responseCode = connection.getResponseCode();
			} 
			catch (IOException e) 
			{		
				closeConnection();
				throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
						e, dataSpec, 1);
			}

			// Check for a valid response code.
			if (responseCode < 200 || responseCode > 299)
			{
				Map<String, List<String>> headers = connection.getHeaderFields();
				closeConnection();
				throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
			}

			// If we requested a range starting from a non-zero position and received a 200 rather than a
			// 206, then the server does not support partial requests. We'll need to manually skip to the
			// requested position.
			long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
			skipTarget = bytesToSkip;

			// Determine the length of the data to be read, after skipping.
			long contentLengthFromRequest = dataSpec.length;
			// Bit 0 of dataSpec.flags is the gzip flag, as read in makeConnection.
			if ((dataSpec.flags & 1) == 0)
			{
				long contentLengthFromHeaders = parseContentLength(connection);
				// A requested length wins; otherwise the header length minus any skip, so a
				// 1000-byte body with 500 to skip yields 500, or -1 if neither is known.
				contentLength = contentLengthFromRequest != -1
						? contentLengthFromRequest : contentLengthFromHeaders != -1 ? (contentLengthFromHeaders - bytesToSkip)
						: -1;
			} 
			else 
			{
				// Gzip is enabled. If the server opts to use gzip then the content length in the response
				// will be that of the compressed data, which isn't what we want. Always use the dataSpec
				// length in this case.
				contentLength = contentLengthFromRequest;
			}
			
			try 
			{
				// Any failure from here on closes the connection before throwing, so a failed open
				// leaves nothing to close.
				inputStream = connection.getInputStream();
			} 
			catch (IOException e) 
			{
				closeConnection();
				throw new HttpDataSourceException(e, dataSpec, 1);
			}

			opened = true;
			return contentLength;
		}

		@Override
		public void close() throws HttpDataSourceException 
		{
			try 
			{
				if (inputStream != null) 
				{
					// Handed the count still unread, which is -1 when the length is unknown.
					Util.maybeTerminateInputStream(connection, bytesRemaining());
					try 
					{
						inputStream.close();
					} 
					catch (IOException e) 
					{
						throw new HttpDataSourceException(e, dataSpec, 3);
					}
				}
			} 
			finally 
			{
				// Runs even when closing the stream throws, so the connection is always
				// disconnected and the source can be opened again.
				inputStream = null;
				closeConnection();
				if (opened) 
				{
					opened = false;
				}
			}
		}

		@Override
		public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException
		{
			try 
			{
				// Any pending skip is finished first, so the caller never receives the bytes
				// before the requested position.
				skipInternal();
				return readInternal(buffer, offset, readLength);
			} 
			catch (IOException e) 
			{
				throw new HttpDataSourceException(e, dataSpec, 2);
			}
		}

		/**
		 * Establishes a connection, following redirects to do so where permitted.
		 */
		public final HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException 
		{
			URL url = new URL(dataSpec.uri.toString());
			byte[] postBody = dataSpec.postBody;
			long position = dataSpec.position;
			long length = dataSpec.length;
			boolean allowGzip = (dataSpec.flags & 1) != 0;

			if (!followRedirects) 
			{
				// Without redirect following, HttpURLConnection is left to follow them itself.
				return openConnection(url, postBody, position, length, allowGzip, true);
			}

			int redirectCount = 0;
			// Counts from 0 and allows 21 attempts; if all redirect, the exception reports a count
			// of 22.
			while (redirectCount++ <= MAX_REDIRECTS) 
			{
				HttpURLConnection connection = openConnection(url, postBody, position, length, allowGzip,
						false);
				int responseCode = connection.getResponseCode();
				// 307 and 308 are followed only for requests without a body; a POST answered with
				// either is returned as it is.
				if (responseCode != HttpURLConnection.HTTP_MULT_CHOICE
						&& responseCode != HttpURLConnection.HTTP_MOVED_PERM
						&& responseCode != HttpURLConnection.HTTP_MOVED_TEMP
						&& responseCode != HttpURLConnection.HTTP_SEE_OTHER
						&& !(postBody == null
						&& (responseCode == HTTP_STATUS_TEMPORARY_REDIRECT
						|| responseCode == HTTP_STATUS_PERMANENT_REDIRECT))) 
				{
					return connection;
				}

				// The redirected request is sent without a body.
				postBody = null;
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// Resolves relative locations against the current URL and rejects anything that is
				// not http or https.
				url = handleRedirect(url, location);
			}
			throw new NoRouteToHostException("Too many redirects: " + redirectCount);
		}
		
		public static URL handleRedirect(URL originalUrl, String location) throws IOException 
		{
			if (location == null) 
			{
				throw new ProtocolException("Null location redirect");
			}
			// Form the new url.
			URL url = new URL(originalUrl, location);
			// Check that the protocol of the new url is supported.
			String protocol = url.getProtocol();
			if (!"https".equals(protocol) && !"http".equals(protocol)) 
			{
				throw new ProtocolException("Unsupported protocol redirect: " + protocol);
			}
			return url;
		}
	
		/**
		 * Configures a connection and opens it.
		 */
		public final HttpURLConnection openConnection(URL url, byte[] postBody, long position, long length, boolean allowGzip, boolean followRedirects) throws IOException
		{
			HttpURLConnection connection = CommonUtil.ConnectionFactory.open(url);
			connection.setConnectTimeout(connectTimeoutMillis);
			connection.setReadTimeout(readTimeoutMillis);
			connection.setRequestProperty("User-Agent", userAgent);
			synchronized (requestProperties) 
			{
				for (Map.Entry<String, String> property : requestProperties.entrySet())
				{
					connection.setRequestProperty(property.getKey(), property.getValue());
				}
			}
			// No Range header is sent for the whole resource; position 100 with length -1 sends
			// bytes=100-, and with length 50 sends bytes=100-149.
			if (!(position == 0 && length == -1)) 
			{
				String rangeRequest = "bytes=" + position + "-";
				if (length != -1) 
				{
					rangeRequest += (position + length - 1);
				}
				connection.setRequestProperty("Range", rangeRequest);
			}
			
			if (!allowGzip)
			{
				// Asking for identity encoding keeps Content-Length equal to the bytes delivered,
				// which open relies on when computing the length.
				connection.setRequestProperty("Accept-Encoding", "identity");
			}
			
			connection.setInstanceFollowRedirects(followRedirects);
			connection.setDoOutput(postBody != null);
			if (postBody != null) 
			{
				connection.setRequestMethod("POST");
				// An empty POST body connects without writing; otherwise fixed-length streaming
				// sends the body with the declared size.
				if (postBody.length == 0) 
				{
					connection.connect();
				}
				else 
				{
					connection.setFixedLengthStreamingMode(postBody.length);
					connection.connect();
					OutputStream os = connection.getOutputStream();
					os.write(postBody);
					os.close();
				}
			} 
			else
			{
				connection.connect();
			}
			return connection;
		}

		/** Closes the current connection quietly, if there is one. */
		public final void closeConnection()
		{
			if (connection != null)
			{
				try 
				{
					connection.disconnect();
				} 
				catch (Exception e) 
				{
                    CnCLogger.Log.error("Unexpected error while disconnecting", e);
				}
				connection = null;
			}
		}

		/**
		 * Attempts to extract the length of the content from the response headers of an open
		 * connection.
		 *
		 * @param connection The open connection.
		 * @return The extracted length, or negative number of the length could not be extracted.
		 */
		public static long parseContentLength(HttpURLConnection connection) 
		{
			// Content-Length is taken first; Content-Range can supply the value or replace it, and
			// -1 is returned if neither parses.
			long contentLength = -1;
			String contentLengthHeader = connection.getHeaderField("Content-Length");
			if (!TextUtils.isEmpty(contentLengthHeader)) 
			{
				try 
				{
					contentLength = Long.parseLong(contentLengthHeader);
				} 
				catch (NumberFormatException e) 
				{
					CnCLogger.Log.error("Unexpected Content-Length [" + contentLengthHeader + "]");
				}
			}

			String contentRangeHeader = connection.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(contentRangeHeader)) 
			{
				Matcher matcher = contentRangePattern.matcher(contentRangeHeader);
				if (matcher.find())
				{
					try 
					{
						// Range bounds are inclusive, so bytes 100-199/1000 gives 199 - 100 + 1 =
						// 100 bytes.
						long contentLengthFromRange =
								Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
						if (contentLength < 0) 
						{
							// No Content-Length header, so use the length calculated from the range.
							contentLength = contentLengthFromRange;
						}
						else if (contentLength != contentLengthFromRange) 
						{
							// If there is a discrepancy between the Content-Length and Content-Range headers,
							// assume the one with the larger value is correct.
							CnCLogger.Log.warn("Inconsistent headers [" + contentLengthHeader + "] ["
									+ contentRangeHeader + "]");
							contentLength = Math.max(contentLength, contentLengthFromRange);
						}
					} 
					catch (NumberFormatException e) 
					{
						CnCLogger.Log.error("Unexpected Content-Range [" + contentRangeHeader + "]");
					}
				}
			}
			return contentLength;
		}

		/**
		 * Reads up to {@code length} bytes of data and stores them into {@code buffer}, starting at index
		 * {@code offset}.
		 * <p>
		 * This method blocks until at least one byte of data can be read, the end of the opened range is
		 * detected, or an exception is thrown.
		 *
		 * @param buffer The buffer into which the read data should be stored.
		 * @param offset The start offset into {@code buffer} at which data should be written.
		 * @param readLength The maximum number of bytes to read.
		 * @return The number of bytes read, or -1 if the end of the opened
		 *     range is reached.
		 * @throws IOException If an error occurs reading from the input stream.
		 */
		public final int readInternal(byte[] buffer, int offset, int readLength) throws IOException 
		{
			if (readLength == 0) 
			{
				return 0;
			}

			int read = inputStream.read(buffer, offset, readLength);
			if (read == -1) 
			{
				// Only a known length is checked; with -1 any end of stream is accepted as the end
				// of data.
				if (contentLength != -1 && contentLength != bytesRead) 
				{
					// End of stream reached having not read sufficient data.
					throw new EOFException();
				}
				return -1;
			}

			bytesRead += read;
		return read;
		}

		/**
		 * Skips any bytes that need skipping.
		 *
		 * @throws IOException If an error occurs skipping data.
		 */
		public final void skipInternal() throws IOException 
		{
			// Returns at once in the usual case where the server honoured the Range header.
			if (bytesSkipped == skipTarget) 
			{
				return;
			}

			// Acquire the shared skip buffer.
			byte[] skipBuffer = this.skipBuffer.getAndSet(null);
			if (skipBuffer == null) 
			{
				// Created when the shared buffer is held by another instance or was never set;
				// whichever buffer is used is stored back afterwards.
				skipBuffer = new byte[4096];
			}

		while (bytesSkipped != skipTarget) 
		{
			// Reads at most one buffer at a time; skipping 10000 bytes with a 4096-byte buffer
			// takes reads of 4096, 4096 and 1808 if each read fills its request.
			int readLength = (int) Math.min(skipTarget - bytesSkipped, skipBuffer.length);
			int read = inputStream.read(skipBuffer, 0, readLength);
			// Checked after each read so a long skip can be cancelled by interrupting the thread.
			if (Thread.interrupted()) 
			{
				throw new InterruptedIOException();
			}
			if (read == -1) 
			{
				throw new EOFException();
			}
			bytesSkipped += read;
		}

		// Release the shared skip buffer.
		this.skipBuffer.set(skipBuffer);
		}

		/**
		 * Returns the number of bytes still to be read, or -1 if the content length is unknown.
		 *
		 * @return The number of bytes remaining.
		 */
		public final long bytesRemaining() 
		{
			// Subtracts bytes already returned; with a 900-byte length and 300 read, 600 remain.
			return contentLength == -1 ? contentLength : contentLength - bytesRead;
		}
	}
	
}
