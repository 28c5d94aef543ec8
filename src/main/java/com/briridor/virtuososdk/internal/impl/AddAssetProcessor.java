/*
 * Builds one segmented asset from its parameters, usually on its own thread. The static factory
 * picks the HLS, HSS or MPD subclass from the params type, and each subclass supplies
 * createSegmentedFile. process then runs a fixed order of steps: duplicate check, file creation,
 * recording the file's unique key in params.metadata, attaching ancillary files, and handing the
 * file to the registrar. Failures go to the params' observer as code 6 (bad input or creation
 * failure) or 9 (duplicate). A file that was already created when a failure happens is also set to
 * status 21 and saved back to the catalog.
 */
package com.briridor.virtuososdk.internal.impl;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.SegmentedAssetManager;
import app.download.api.SegmentedFileCallback;

import java.util.List;

/**
 * Creates a segmented asset from its asset parameters, on its own thread.
 */
public class AddAssetProcessor extends Thread
{
	/**
	 * Read by every step of process and by the subclasses, which cast it to their own params type.
	 */
	public AssetParams params;
	/**
	 * Used for the duplicate lookup, for creating the file, and for saving the failed status.
	 */
	public SegmentedAssetManager catalog;
	/**
	 * Gets the file only when every step of process succeeds.
	 */
	public SegmentedFileCallback registrar;
	
	/**
	 * Construct an AddAssetProcessor with a SegmentedAssetManager
	 * @param params the asset to create
	 */
	public AddAssetProcessor(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar)
	{
		this.params = params;
		this.catalog = catalog;
		this.registrar = registrar;
	}
	
	/**
	 * Creates the processor for the asset type without spawning a thread.
	 * On bad input the error is sent to the observer and null is returned.
	 * @return a processor
	 */
	public static AddAssetProcessor create(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar)
	{
		// Stays null only on the default branch, so a null return always means the observer has
		// already been sent code 6.
		AddAssetProcessor rv = null;
		try
		{
			switch(params.getType())
			{
			
			case HLS:
				rv = new HLSAssetProcessor(params, catalog, registrar);
				break;
			case HSS:
				rv = new HSSAssetProcessor(params, catalog, registrar);
				break;
			case MPDASH:
				rv = new MPDAssetProcessor(params, catalog, registrar);
				break;
			default:
				// Thrown inside the try, so the catch below handles it: the observer gets code 6
				// with no file, and create returns null.
				throw new IllegalArgumentException("Unrecognised asset params type");
			}
		}
		catch(IllegalArgumentException ex)
		{
			if (params.parserObserver != null) {
				params.parserObserver.complete(null, 6, false);
			}
			CnCLogger.Log.warn("Failed to create asset: " + ex.getMessage());
		}
		return rv;
	}
	
	/**
	 * Creates the processor and starts its thread.
	 */
	public static void createAndStart(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar)
	{
		try
		{
			AddAssetProcessor processor = create(params, catalog, registrar);
			// create has already told the observer when it returns null.
			if (processor != null) {
				processor.start();
			}
		}
		catch(IllegalThreadStateException ex)
		{
			// Thread.start throws IllegalThreadStateException when a thread is started twice; it
			// is rethrown here as IllegalArgumentException.
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	/**
	 * Creates the segmented file, hands it to the registrar and reports failures to the observer.
	 * @return the created file, or null
	 */
	public IEngVSegmentedFile process()
	{
		VirtuosoSegmentedFile vsegfile = null;
		// first check if we have a record of this asset
		try
		{
			// Runs before creation, so a duplicate never creates a file: vsegfile is still null
			// and the observer gets code 9 with a null file.
			checkDuplicate(params);
			vsegfile = createSegmentedFile();
			// This overwrites any metadata the caller set with the new file's unique key.
			params.metadata = vsegfile.getUniqueKey();
			// add any ancillary files if present
            if (params.ancillaryFiles != null && params.ancillaryFiles.size() > 0)
            {
                vsegfile.addAncillaryFiles(params.ancillaryFiles);
            }
            registrar.onSegmentedFileReady(vsegfile, params);
		}
		catch (AssetCreationFailedException e) 
		{
			// vsegfile is non-null here only if a step after createSegmentedFile threw. The
			// already-created file is then marked 21 and saved, so the catalog does not keep it in
			// a pending state.
			if(vsegfile != null) 
			{
				vsegfile.setStatus2(21);
				catalog.updateAsset(vsegfile, true); 
			}
			if (params != null && params.parserObserver != null)
				params.parserObserver.complete(vsegfile, 6, false);
			
		}
		catch(DuplicateAssetException ex)
		{
			if (vsegfile != null)
			{
				vsegfile.setStatus2(21);
				catalog.updateAsset(vsegfile, true);
			}
			if (params != null && params.parserObserver != null )
				params.parserObserver.complete(vsegfile, 9, false);
			CnCLogger.Log.warn("Failed to create asset: " + ex.getMessage());
		}
		catch(IllegalArgumentException ex)
		{
			if (vsegfile != null)
			{
				vsegfile.setStatus2(21);
				catalog.updateAsset(vsegfile, true);
			}
			if (params != null && params.parserObserver != null)
				params.parserObserver.complete(vsegfile, 6, false);
			CnCLogger.Log.warn("Failed to create asset: " + ex.getMessage());
		}
		return vsegfile;
	}

	public  VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
		// only the stream-type subclasses create files
		throw new NullPointerException();
	}

	/**
	 * Check to see if the asset can be added without creating a duplicate
	 */
    public void checkDuplicate(AssetParams params)
    {
    	try {
    		// Any exception while reading the settings is swallowed, so the duplicate check still
    		// runs.
    		if (CommonUtil.getSdkSettings().duplicateAllowed)
    			return;
    	} catch(Exception ex){
			// settings unavailable: go on with the duplicate check
		}
    	// Any catalog asset in the group named by the asset id counts as a duplicate; a null or
    	// empty list means there is none.
    	List<IIdentifier> l = catalog.findAssetsByGroup(params.getAssetId());
    	if (l != null && l.size() > 0)
    		throw new DuplicateAssetException(params.getAssetId());
    }
	
	/**
	 * The file returned by process is discarded here, so a threaded run reports its outcome only
	 * through the registrar or the observer.
	 */
	@Override
	public void run() 
	{	
		process();
	}

	/**
	 * Unchecked, so checkDuplicate can throw it without declaring it; process catches it and
	 * reports code 9.
	 */
	public static class DuplicateAssetException extends RuntimeException
	{

		public DuplicateAssetException(String key)
		{
			super(key + " already exists in Virtuoso catalog. Duplicate assets are not allowed");
		}
	}

	public static class HLSAssetProcessor extends AddAssetProcessor
	{

		public HLSAssetProcessor(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar) {
			super(params, catalog, registrar);
		}

		@Override
		public  VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile result;
			// A params object of the wrong class fails here with IllegalArgumentException, which
			// process reports as code 6.
			if (!(params instanceof HLSAssetBuilder.HLSAssetParams))
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			HLSAssetBuilder.HLSAssetParams hlsparams = (HLSAssetBuilder.HLSAssetParams) params;
			// Only the HLS path passes the offline-pinned flag, along with priority and bitrate.
			result = catalog.createSegmentedFileWithOptions(hlsparams.getAssetId(),
					hlsparams.getUrl().toString(),
					hlsparams.name,
					hlsparams.offlinePinned,
					hlsparams.isCacheable(),
					hlsparams.isDeferred(),
					hlsparams.getPriority(),
					hlsparams.getBitrate());
			return result;
		}
	}

	public static class HSSAssetProcessor extends AddAssetProcessor
	{

		public HSSAssetProcessor(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar) {
			super(params, catalog, registrar);
		}

		@Override
		public  VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile result;
			if (!(params instanceof HSSAssetBuilder.HSSAssetParams))
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			HSSAssetBuilder.HSSAssetParams hssparams = (HSSAssetBuilder.HSSAssetParams) params;
			// HSS builds a simple file from id, URL, name and the cacheable and deferred flags
			// only, with no priority or bitrate.
			result = catalog.createSimpleSegmentedFile(hssparams.getAssetId(),
					hssparams.getUrl().toString(),
					hssparams.name,
					hssparams.isCacheable(),
					hssparams.isDeferred());
			return result;
		}
	}

	public static class MPDAssetProcessor extends AddAssetProcessor
	{

		public MPDAssetProcessor(AssetParams params, SegmentedAssetManager catalog, SegmentedFileCallback registrar) {
			super(params, catalog, registrar);
		}

		@Override
		public  VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile result;
			if (!(params instanceof MPDAssetBuilder.MPDAssetParams))
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			MPDAssetBuilder.MPDAssetParams mpdparams = (MPDAssetBuilder.MPDAssetParams) params;
			// MPD passes priority and bitrate like HLS, and adds the encryption mode instead of
			// the offline-pinned flag.
			result = catalog.createSegmentedFile(mpdparams.getAssetId(),
					mpdparams.getUrl().toString(),
					mpdparams.name,
					mpdparams.isCacheable(),
					mpdparams.isDeferred(),
					mpdparams.getPriority(),
					mpdparams.getBitrate(),
					mpdparams.getEncryptionMode());
			return result;
		}
	}
}
