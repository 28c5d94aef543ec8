package ad.vast.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;
import com.briridor.virtuososdk.ads.vast.parser.VastParserException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import ad.vast.store.StoredAdvert.StoredCreative;
import ad.vast.store.StoredAdvert.StoredTracker;
import ad.vast.store.StoredAdvert.StoredTrackingEvent;
import ads.vast.xml.VastAd;
import ads.vast.xml.VastAdSet;
import ads.vast.xml.VastDocument;
import ads.vast.xml.VastDocument.VastAdBreak;
import ads.vast.xml.VastParser;
import app.ads.impression.AdBreakInfo;
import app.backplane.store.AdSlotColumns;
import app.backplane.store.AdTrackingColumns;
import app.backplane.store.AdVideoColumns;
import app.backplane.store.VastAdColumns;
import app.asset.storage.AssetFileHelper;
import app.client.ClientBuilder;
import sdk.core.engine.di.CommonServices;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Vast Ad Loader.
 * 
 * Use this helper class to obtain asynchronously a VAST definition file for a given Url. The loader
 * handles parsing into the object model and adding that into the local store. It can handle Vast and
 * Vmap formats both of which are then stored as a set of database records against the given parent
 * asset.
 */
public class VastAdLoader {

	public VastParser parser = new VastParser();

	// Vast Load Listener
	public interface VastLoadListener {
		public void onSuccess(URL url, IEngVAsset asset, List<Object> results);
		public void onError(int errorCode, String errorMessage, IEngVAsset asset);
	}

	/**
	 * Perform an asynchronous load and store of the vast data.
	 * @param url
	 * @param asset
	 * @param listener
	 */
	public void loadAsync(URL url, IEngVAsset asset, VastLoadListener listener) {
		// The listener is required here because every outcome, including errors, is reported only
		// through it.
		if(listener==null)
			throw new IllegalArgumentException("Missing observer");
		if(url==null)
			throw new IllegalArgumentException("Missing url");

		VastFetchTask task = new VastFetchTask(CommonUtil.getAppContext(), asset, listener);
		task.execute(url);
	}

	/**
	 * Perform a synchronous load and store of the vast data.
	 * Note these method should not be invoked on the main UI thread.
	 * @param url
	 * @param asset
	 * @param listener
	 */
	public void loadSync(URL url, IEngVAsset asset, VastLoadListener listener) {
	    VastFetchTask task = new VastFetchTask(CommonUtil.getAppContext(), asset, listener);
	    try {
            // Both steps run on the calling thread, so listener callbacks arrive on that thread
            // too. Any exception not caught inside doInBackground is reported here with code 4.
            List<Object> lst = task.doInBackground(url);
            task.onPostExecute(lst);
        } catch (Exception e) {
            listener.onError(4, e.getMessage(), asset);
        }
	}


	/**
	 * Basic AsyncTask to perform HTTP fetch of the given URL's and process the result into the store.
	 */
	public class VastFetchTask extends AsyncTask<URL, Void, List<Object>> {
		public Context 			context;
		public ContentResolver 	resolver;
		public String 			authority;
		public VastLoadListener listener;
		public IEngVAsset 		asset;
		public URL				sourceUrl;
		public int				errorCode = 0;
		public String			errorMessage;

		/**
		 *
		 * @param context
		 */
		public VastFetchTask(Context context, IEngVAsset asset, VastLoadListener listener) {
			this.context = context;
			this.resolver = context.getContentResolver();
			this.authority = CommonUtil.getClientPackage(this.context);
			this.asset = asset;
			this.listener = listener;
		}

		/**
		 * Given an ad definition create the data objects representing this advert in the local store. This includes
		 * all notification tracking elements and available media files.
		 *
		 * Will delete/or update all existing elements associated with this ad to ensure the ad is updated correctly.
		 *
		 * @param adConverter
		 * @param assetId
		 * @param breakInfo may be null if not a break based ad
		 * @return the stored advert - populated with ids etc.
		 */
		public final StoredAdvert storeAdvert(VastAd adConverter, int assetId, AdBreakInfo breakInfo) {

			if(adConverter.wrapper!=null) {
				CnCLogger.Log.warn("Vast Wrapper currently unsupported");
			}
			else if(adConverter.inLine!=null) {

				// If no adId specified in ad definition one is built from the asset id and the inLine title.
				// This is stored back into the advert so a subsequent retrieval updates the same record.
				if(adConverter.id==null) {
					if (adConverter.inLine.adTitle==null) {
						CnCLogger.Log.warn("Vast Ad definition missing adId and inLine title. Cannot store.");
						return null;
					}
					// The generated id is the asset id followed by the title's hash, with no
					// separator. For example, asset 12 with a title hash of -987 gives "12-987".
					// Equal titles on the same asset produce the same id, so a reload updates the
					// same row.
					adConverter.id = Integer.toString(assetId) + Integer.toString(adConverter.inLine.adTitle.hashCode());
				}
				// The break id, or failing that the time offset, is appended so the same ad placed
				// in several breaks gets one row per break. For example, "12-987" with break id
				// "pre" gives "12-987pre".
				if(breakInfo!=null) {
					if (breakInfo.getBreakId()!=null) {
						adConverter.id = adConverter.id + breakInfo.getBreakId();
					} else if (breakInfo.getTimeOffset()!=null) {
						adConverter.id = adConverter.id + breakInfo.getTimeOffset();
					}
				}
				// An advert row is identified by adid, assetid and seq together. A change to any
				// of them inserts a new row instead of updating the old one.
				String args[] = new String[] {adConverter.id, Integer.toString(assetId), Integer.toString(adConverter.sequence)};
				StoredAdvert existing = null;
				Cursor cursor = null;
				try {
					cursor = resolver.query(VastAdColumns.VastAd.getContentUri(authority), //uri
								VastAdColumns.columns,	// projection
							"adid=? AND assetid=? AND seq=?",  // selection
							args,  					// selection args
								null);					// sort order
					if(cursor!=null && cursor.getCount()>0) {
						cursor.moveToFirst();
						existing = new StoredAdvert(cursor);
					}
					else {
						existing = new StoredAdvert(adConverter.id, assetId, adConverter.sequence,
								adConverter.inLine.adTitle, adConverter.adSystem, adConverter.inLine.description, sourceUrl.toString());
						existing.initialize();
					}
				}
				finally {
					if(cursor!=null && !cursor.isClosed()) {
						cursor.close();
					}
				}

				// attach break info
				existing.setBreakInfo(breakInfo);

				// Now do same with all the trackers - need to only add new ones and delete existing that no longer exist
				List<StoredTracker> existingTrack = existing.getTrackers();
				List<StoredTracker> newTrack = new ArrayList<>();
				for(VastAd.Impression tracker : adConverter.inLine.impressions) {
					boolean found = false;
					if(existingTrack!=null && existingTrack.size()>0) {
						// The loop must break straight after remove(); continuing the for-each
						// over existingTrack after removing from it would throw
						// ConcurrentModificationException. A tracker matches when its non-empty id
						// equals the stored id ignoring case, or else when the URLs are equal
						// ignoring case.
						for(StoredTracker existingTrk : existingTrack) {
							// match on id or url
							if(TextUtils.isEmpty(tracker.id) || !tracker.id.equalsIgnoreCase(existingTrk.getId()))
								if(!tracker.uri.equalsIgnoreCase(existingTrk.getUrl()))
									continue;
							// we matched - move from list of deletable and add to new tracks
							existingTrack.remove(existingTrk);
							newTrack.add(existingTrk);
							found = true;
							break;
						}
					}
					if(!found) {
						newTrack.add(new StoredTracker(tracker.uri, tracker.id, adConverter.id));
					}
				}
				existing.setTrackers(newTrack);

				// add in any new creatives - any stored ones that do not match are deleted later
				List<StoredCreative> creatives = existing.getCreatives();
				List<StoredCreative> newCreatives = new ArrayList<>();
				List<StoredTrackingEvent> creativeTrackers = new ArrayList<>();
				// seq counts only linear creatives that reached the end of the loop with a media
				// file. Generated ids are adId-0, adId-1 and so on; "A7" gives "A7-0" for the
				// first.
				int seq = 0;
				for(VastAd.VastCreative converter : adConverter.inLine.creatives) {
					if(converter.linear!=null) {

						// Generate creative sequence id if none given
						String creativeId = converter.id;
						if (creativeId == null) {
							creativeId = adConverter.id + "-" + seq;
						}

						// find existing creative
						StoredCreative existingCreative = null;
						if (creatives != null) {
							for (StoredCreative tmp : creatives) {
								if (tmp.getCreativeId().equalsIgnoreCase(creativeId)) {
									existingCreative = tmp;
									break;
								}
							}
						}
						if (existingCreative != null) {
							newCreatives.add(existingCreative);
							// Matched creatives leave `creatives`, so after the loop that list
							// holds only stored creatives to delete.
							creatives.remove(existingCreative);
						}

						// create new creative if we do not already have one
						if (existingCreative == null) {
							existingCreative = new StoredCreative(adConverter.id, creativeId,
									converter.sequence, converter.linear.duration, converter.linear.skipOffset, converter.linear.videoClicks == null ? null : converter.linear.videoClicks.clickThroughUrl);
							newCreatives.add(existingCreative);
						}

						// find a suitable media file.
						VastAd.Linear.MediaFile mediaFile = selectBestMediaFile(converter.linear.mediaFiles);
						if (mediaFile == null) {
							CnCLogger.Log.warn("Found no suitable linear media file, removing from set of creatives");
							newCreatives.remove(existingCreative);
							continue;
						}

						// Now see if we have a media file we can attach to directly
						VirtuosoAdMediaFile amf = findOrCreateMediaFile(adConverter.id, mediaFile);
						if (amf != null)
							existingCreative.setMediaDetails(amf, mediaFile.id, mediaFile.delivery, mediaFile.type, mediaFile.bitrate, mediaFile.height, mediaFile.codec);

						// now do same for tracking events
						List<StoredTrackingEvent> trackingEvents = existingCreative.getTrackingEvents();
						List<StoredTrackingEvent> newEvents = new ArrayList<>();
						// New events get a zero in their fourth field. Events with no match in the
						// new definition are left out of newEvents and so are not written back.
						for (VastAd.Tracking event : converter.linear.trackings) {
							StoredTrackingEvent existingEvent = null;
							if (trackingEvents.size() > 0) {
								for (StoredTrackingEvent evt : trackingEvents) {
									// Events match on event name, compared case-sensitively. A
									// matched event keeps its table row and only takes the new URL
									// and offset.
									if (evt.getEvent().contentEquals(event.event)) {
										existingEvent = evt;
										existingEvent.setUrl(event.url);
										existingEvent.setOffset(event.offset);
										break;
									}
								}
							}
							if (existingEvent != null) {
								// keep the existing event by adding into new event list and removing from deletable list
								trackingEvents.remove(existingEvent);
								newEvents.add(existingEvent);
							} else {
								newEvents.add(new StoredTrackingEvent(adConverter.id, event.url, event.event, 0, event.offset, existingCreative.getCreativeId()));
							}
						}
						existingCreative.setTrackingEvents(newEvents);
						creativeTrackers.addAll(trackingEvents);
						seq++;
					}
					else {
						CnCLogger.Log.warn("Only supporting linear ads, skipping creative: " + converter.id + " for ad id: " + converter.adId);
					}
				}
				existing.setCreatives(newCreatives);

				// Nothing has been written for this ad yet, so returning here leaves the store
				// untouched for it.
				if(existing.getCreatives().size()==0) {
					CnCLogger.Log.warn("Not adding advert - no suitable creative elements: " + existing.getAdId());
					return null;
				}

				// now if existing exists update, otherwise create
				if(existing.getDbId()<0) {
					Uri uri = resolver.insert(VastAdColumns.VastAd.getContentUri(authority), existing.toContentValues());
					if(uri!=null) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				            CnCLogger.Log.debug("insert " + uri);
						}
						existing.setDbId(Integer.parseInt(uri.getPathSegments().get(1)));
					}
				}
				else {
					existing.resetForUpdate();
					existing.setRefreshTime(existing.getExpiryTime());
					int rowsUpdated = resolver.update(ContentUris.withAppendedId(VastAdColumns.VastAd.getContentUri(authority), existing.getDbId()),
							existing.toContentValues(),
							null, null);
					if(rowsUpdated<=0) {
						CnCLogger.Log.warn("Could not update advert details");
					}
				}

				// Child rows are only written once the parent has a positive id. If the insert
				// returned null, trackers, creatives and media files are skipped.
				if(existing.getDbId()>0) {
					// finish with adding tracking if the parent advert insertion completed OK.
					// first delete all old.
					if(existingTrack!=null && existingTrack.size()>0) {
						// existingTrack now holds only stored trackers that matched nothing in the
						// new definition, so these are the rows to drop.
						for(StoredTracker delete: existingTrack) {
							resolver.delete(AdTrackingColumns.AdTracking.getContentUri(authority), "_id=?",
									new String[] {Integer.toString(delete.getTableId())});
						}
					}
					for(StoredTracker track: existing.getTrackers()) {
						// update previously stored trackers, insert new ones
						if(track.getTableId()>=0) {
							resolver.update(ContentUris.withAppendedId(AdTrackingColumns.AdTracking.getContentUri(authority), track.getTableId()),
									track.toContentValues(),
									null, null);
						}
						else {
							Uri uri = resolver.insert(AdTrackingColumns.AdTracking.getContentUri(authority), track.toContentValues());
							if(uri!=null)
								track.setTableId(Integer.parseInt(uri.getPathSegments().get(1)));
						}
					}
					// delete stored creative tracking events that are no longer part of the advert
					for(StoredTrackingEvent delete: creativeTrackers) {
						resolver.delete(AdTrackingColumns.AdTracking.getContentUri(authority), "_id=?",
								new String[] {Integer.toString(delete.getTableId())});
					}
					// delete stored creatives that are no longer part of the advert
					if(creatives!=null && creatives.size()>0) {
						for(StoredCreative delete: creatives) {
							resolver.delete(AdSlotColumns.AdSlot.getContentUri(authority)
									.buildUpon()
									.appendPath(Integer.toString(delete.getTableId()))
									.build(),
											null, null);
						}
					}
					for(StoredCreative create: existing.getCreatives()) {
						VirtuosoAdMediaFile mediaFile = create.getMediaFile();
						if(mediaFile!=null) {
							if(mediaFile.getType()>0) {
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.debug("Media file already created for creative " + create.getCreativeId() + " - not recreating");
								}
								// check the state of the existing media file. If it's in a failed state then re-try the download
								int state = mediaFile.getDownloadState();
								// Only the states listed here are re-queued by writing status 1
								// back. Any other state of an already stored file is left alone.
								if((state == 0) ||
									(state == 4) ||
									(state == 3) ||
									(state == 5) ||
									(state == 7)) {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.debug("Existing media file in failure state. Retrying download");
									}
									// reset state and retry
									mediaFile.setStatus2(1);
									resolver.update(ContentUris.withAppendedId(AdVideoColumns.AdVideo.getContentUri(authority), mediaFile.getType()),
											mediaFile.toContentValues(), null, null);
								}
							}
							else {
								Uri uri = resolver.insert(AdVideoColumns.AdVideo.getContentUri(authority), mediaFile.toContentValues());
								if(uri!=null)
									mediaFile.setIdentifierType(Integer.parseInt(uri.getPathSegments().get(1)));
							}
							// The media file must have its table id before the creative row is
							// written, so the slot row points at the video row.
							create.setMediaFileId(mediaFile.getType());
							if (create.getTableId() > 0) {
								resolver.update(ContentUris.withAppendedId(AdSlotColumns.AdSlot.getContentUri(authority), create.getTableId()),
										create.toContentValues(), null, null);
							} else {
								resolver.insert(AdSlotColumns.AdSlot.getContentUri(authority), create.toContentValues());
							}
							// add tracking details for the creative
							Uri uri = AdTrackingColumns.AdTracking.getContentUri(authority);
							for(StoredTrackingEvent event: create.getTrackingEvents()) {
								if(event.getTableId()>0) {
									// existing event - just update
									resolver.update(ContentUris.withAppendedId(uri, event.getTableId()),
											event.toContentValues(),
											null, null);
								}
								else {
									Uri eventUri = resolver.insert(uri, event.toContentValues());
									if(eventUri!=null) {
										event.setTableId(Integer.parseInt(eventUri.getPathSegments().get(1)));
									}
								}
							}
						}
						else {
							CnCLogger.Log.warn("Cannot create creative for ad " + adConverter.id + ", creative " + create.getCreativeId() + " - missing media");
						}
					}
				}
				return existing;
			}
			return null;
		}

		public final VirtuosoAdMediaFile findOrCreateMediaFile(String adId, VastAd.Linear.MediaFile mediaFile) {

			VirtuosoAdMediaFile amf = null;
			Cursor query = null;
			CommonServices services = CommonUtil.getDiModule();
			String servicesAuthority = services.getAuthority();
			try {
				// Media files are looked up by asset URL under the services authority rather than
				// the task's own. An ad whose URL is already stored reuses that row instead of
				// downloading again.
				query = resolver.query(AdVideoColumns.AdVideo.getContentUri(servicesAuthority), //uri
                        AdVideoColumns.columns,	// projection
						"assetUrl=?",  // selection
						new String[]{mediaFile.url},  					// selection args
						null);					// sort order
				if(query!=null && query.getCount()>0) {
					if(query.moveToFirst()) {
						amf = new VirtuosoAdMediaFile(query);
					}
				}
			}
			finally {
				if(query!=null && !query.isClosed()) {
					query.close();
				}
			}

			if(amf==null) {
				// No stored media file for this asset url yet, create a new one.
				String assetId = adId + mediaFile.id;
				amf = new VirtuosoAdMediaFile(assetId, mediaFile, "");
	            amf.setDescription(AssetFileHelper.buildFilePath(amf, services.getSettings(), services.getConfigRegistry(), services.getContext()));
	            amf.setStatus2(1);
	        }
			return amf;
		}

		@Override
		public List<Object> doInBackground(URL... params) {

			// Only the first URL is used. A null URL returns an empty list, which onPostExecute
			// reports as no suitable results.
			this.sourceUrl = params[0];
			ArrayList<Object> results = new ArrayList<>();
	        if(this.sourceUrl!=null) {
	        	HttpURLConnection open = null;
	        	InputStreamReader reader = null;
				try {
					open = CommonUtil.ConnectionFactory.open(sourceUrl);
					VastDocument doc = 
			        		VastAdLoader.this.parser.parse(reader = new InputStreamReader(open.getInputStream()));
					
					// if the doc is a single ad set then just store the tracking and creative details
			        if(doc.adSet!=null) {
			        	// Old adverts are only deactivated when the document carries ads. An empty
			        	// document leaves the currently active adverts in place.
			        	if(doc.adSet.ads!=null && doc.adSet.ads.size()>0)
			        		this.deactivateAds(this.asset);
			        	storeAds(doc.adSet, this.asset, null, results);
			        }
			        // else if the doc is a vmap with ad breaks with ad sets then we store
			        // the ad sets with a link to the specific information in the ad break body.
			        else {
			        	// first deactivate ad slots for the current asset if the vmap holds any adverts
			        	int adCount = 0;
			        	for(VastAdBreak adBreak : doc.adBreaks) {
			        		if(adBreak.adSource.adData!=null) {
			        			if(adBreak.adSource.adData.ads!=null)
			        				adCount += adBreak.adSource.adData.ads.size();
			        		}			        		
			        	}
			        	if(adCount>0)
			        		this.deactivateAds(this.asset);
			        	for(VastAdBreak adBreak : doc.adBreaks) {
			        		// A break without VAST data is skipped, while the remaining breaks are
			        		// still stored.
			        		if(adBreak.adSource.adData==null) {
			        			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.debug("Not adding AdBreak to VMAP set, missing VAST data");
			        			}
			        			continue;
			        		}
			        		AdBreakInfo breakInfo = new AdBreakInfo();
			        		breakInfo.setTimeOffset(adBreak.timeOffset);
			        		breakInfo.setBreakType(adBreak.breakType);
			        		breakInfo.setBreakId(adBreak.breakId);
			        		breakInfo.setRepeatAfter(adBreak.repeatAfter);
			        		breakInfo.setSourceId(adBreak.adSource.id);
			        		breakInfo.setAllowMulti(adBreak.adSource.allowMultipleAds);
			        		breakInfo.setFollowRedirects(adBreak.adSource.followRedirects);
			        		if(adBreak.trackingEvents.size()>0) {
								breakInfo.setVmapTracking(adBreak.getTrackers());
							}
			        		storeAds(adBreak.adSource.adData, this.asset, breakInfo, results);
			        	}
			        }
				} catch (IOException e) {
					// Adverts stored before the failure stay stored. The error code still wins
					// over them in onPostExecute.
					this.errorCode = 2;
					this.errorMessage = e.getMessage();
				} catch (VastParserException e) {
					this.errorCode = 3;
					this.errorMessage = e.getMessage();
				} finally {
					if(reader!=null) {
						try {
							reader.close();
						} catch (IOException ignored) {
						}
					}
					if(open!=null) {
						open.disconnect();
					}
				}
	        }
	        return results;
		}

		/**
		 * Add in all extracted adverts into the database.
		 * @param set
		 * @param asset
		 * @param breakInfo
		 * @param results
		 */
		public final void storeAds(VastAdSet set, IEngVAsset asset, AdBreakInfo breakInfo, List<Object> results) {
			for(VastAd ad : set.ads) {
				StoredAdvert stored = storeAdvert(ad, asset.getType(), breakInfo);
				if(stored!=null) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
						CnCLogger.Log.debug("Ad definition processed and stored for asset " + asset.getAssetId());
					}
					results.add(stored);
				}
			}
		}

	    /**
		 * Marks the currently active adverts of the asset as inactive, so that only the newly stored
		 * adverts are available for playback.
		 * 
		 * @param asset
		 */
		public final void deactivateAds(IEngVAsset asset) {
			ContentValues values = new ContentValues();
			values.put("inactive", Integer.valueOf(1));
			values.put("modifyTime", Long.valueOf((new ClientBuilder().build()).getElapsed()));
			// Only rows of this asset that are still active are touched, so the modify time of
			// rows already inactive is kept.
			resolver.update(VastAdColumns.VastAd.getContentUri(authority), 
					values, "assetid=? AND inactive=0", new String[]{Integer.toString(asset.getType())});
		}

		@Override
		public void onCancelled(List<Object> result) {
			if(this.listener!=null) {
				this.listener.onError(1, "parse was cancelled", this.asset);
			}	
		}

		@Override
		public void onPostExecute(List<Object> result) {
			if(this.listener==null) {
				return;
			}
			// A set error code takes priority over any results collected before the failure.
			if(errorCode!=0) {
				this.listener.onError(errorCode, errorMessage, this.asset);
			}
			else if(result!=null) {
				if(result.size()>0) {
					this.listener.onSuccess(this.sourceUrl, this.asset, result);
				}
				else {
					this.listener.onError(3, "No suitable results found in vast document", this.asset);
				}
			}
			else { 			
				this.listener.onError(4, "no vast document results", this.asset);
			}
		}

		public final VastAd.Linear.MediaFile selectBestMediaFile(List<VastAd.Linear.MediaFile> files) {

			// pick the highest bitrate first
			int size = files.size();
			if(size>0) {
				// Sorting happens in place on the caller's list, leaving the preferred file at
				// index 0.
				Collections.sort(files, new MediaFileComparator());
				// pick the top one
				return files.get(0);
			}
			return null;
		}
	}

	/** Comparator used to ensure we pick the best bitrate file if there is a choice.
	 * Note order is descending - we want highest first and lowest last.
	 */
	public class MediaFileComparator implements Comparator<VastAd.Linear.MediaFile> {

		/**
		 * compares two linear files
		 * @param c1 the first item
		 * @param c2 the item to be compared with the first.
		 * @return result of difference between the two bitrate items
		 */
		@Override
		public int compare(VastAd.Linear.MediaFile c1, VastAd.Linear.MediaFile c2) {
			// match on bitrate first, then on height, then on width
			int result = c2.bitrate - c1.bitrate;
			if(result==0) {
				result = c2.height - c1.height;
				if(result==0) {
					result = c2.width - c1.width;
				}
			}
			return result;
		}	
	}
}
