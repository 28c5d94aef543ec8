package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.dash.manifest.AdaptationSet;
import app.dash.manifest.Initialization;
import app.dash.manifest.MediaPresentationDescription;
import app.dash.manifest.Period;
import app.dash.manifest.Representation;
import app.dash.manifest.Representation2;
import app.dash.manifest.SegmentUrl;
import app.download.api.SegmentRecord;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	public String baseManifestUrl;
	public boolean drmProtected;
	public boolean unsupportedDrm;
	public String drmSchemeId;

	public String contentId = "";

	/** the manifest in compressed form */
	public byte[] compressedManifest = null;

	public String assetKey;

	/** Duration in seconds, -1 if unknown. */
	public long summedDuration = -1;

	public int height = -1;

	public List<SegmentRecord> segments = null;

	public SegmentedFileState state2;

	/**
	 * Describes one flattened manifest element or media segment.
	 */
	public static class FragDescriptor {
		public String url;
		public long length;
		public boolean complete;
		public String localPath;
		public String content;
		public boolean metadata = false;
		public String name;
		public String value;
		public int type;
		public String subfolder;
		public String schemeIdUri;
		public int parentIndex;
		public int index;
		public boolean processed = false;
		public int attempts = 0;
		public int errors = 0;
		public long timestamp = -1;
		public int sequence = 0;

		private FragDescriptor() {}
	}

	public String getRelativeSubfolder(String base_fixed, String ref_fixed) {
		String _base_fixed = !TextUtils.isEmpty(base_fixed) ? base_fixed : "";
		String _ref_fixed = !TextUtils.isEmpty(ref_fixed) ? ref_fixed : "";

		String _subfolders = "";
		CnCLogger logger = CnCLogger.Log;
		if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("base: "+_base_fixed);
		if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("ref: "+_ref_fixed);
		if (!_base_fixed.equals(_ref_fixed)) {
			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("base and ref differ");

			// Drops the query and its '?' from the reference so that slashes inside the query
			// cannot create subfolders. If the reference is not a valid URL, the query is kept.
			try {
				URL _url = new URL(_ref_fixed);
				String _query = _url.getQuery();
				if (!TextUtils.isEmpty(_query))
					_ref_fixed = _ref_fixed.substring(0, _ref_fixed.lastIndexOf(_query) - 1);
			}
			catch (MalformedURLException e) {
				CnCLogger.Log.warn("");
			}

			if (!TextUtils.isEmpty(_base_fixed)) {
				String[] _base_parts = _base_fixed.split("/");
				String[] _ref_parts = _ref_fixed.split("/");

				StringBuilder _pfx = new StringBuilder();
				// Parts are compared position by position, and every matching position is kept,
				// even after a mismatch. That list of kept parts is the prefix removed from the
				// reference.
				for (int i = 0; i < _base_parts.length && i < _ref_parts.length; ++i) {
					if (_base_parts[i].equals(_ref_parts[i])) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("COMMON ELEMENTS [" + i + "]: b= " + _base_parts[i] + ", r= " + _ref_parts[i]);
						_pfx.append(_base_parts[i]).append("/");
					}
				}
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("COMMON BASE: " + _pfx);
				// the base becomes the common parts only
				_base_fixed = _pfx.toString();
			}

			String _filename = _ref_fixed;
			_filename = _filename.replace(_base_fixed, "");
			int _pos = _filename.lastIndexOf("/");
			if (_pos > -1) {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("without_base [" + _filename + "] has subfolder in path");
				_subfolders = _filename.substring(0, _pos);
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("subfolders: "+_subfolders);
			}
		}
		return _subfolders;
	}

	/**
	 * Flush the fragment descriptors to the main segments list.
	 * This version interleaves the list such that audio/video segments
	 * are added alternately.
	 *
	 * @return the number of fragments added
	 * @throws AssetCreationFailedException when not all fragments could be added
	 */
	public final int flushFragments(List<FragDescriptor> frags, List<FragDescriptor> video_segs, List<FragDescriptor> other_segs, SegmentCallback callback) throws AssetCreationFailedException
	{
		int vctr = 0;
		int actr = other_segs.size();
		CnCLogger logger = CnCLogger.Log;
		if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) logger.info("Adding " + (actr + video_segs.size()) + " media segments.");
		// A negative diff means more video segments. Each video segment is then preceded by the
		// other segment at the same position, if there is one. With 3 other and 5 video the order
		// is O0 V0 O1 V1 O2 V2 V3 V4.
		int diff = actr - video_segs.size();
		if (diff < 0) {
			for(int i=0;i<video_segs.size();i++) {
				if (i < other_segs.size())
					frags.add(other_segs.get(i));
				frags.add(video_segs.get(i));
			}
		} else if(diff > 0) {
			for(int i=0;i<other_segs.size();i++) {
				frags.add(other_segs.get(i));
				if (i >= diff)
					frags.add(video_segs.get(i-diff));
			}
		} else {
			for(int i=0;i<other_segs.size();i++) {
				frags.add(other_segs.get(i));
				frags.add(video_segs.get(i));
			}
		}
		if (frags.size() > 0) {
			vctr = addFragments(frags, true, callback);
			// The exception is thrown before the lists are cleared, so on failure all three lists
			// keep their contents.
			if (vctr != frags.size())
				throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
		}
		// Clearing lets the caller keep reusing the same three lists across batches.
		frags.clear();
		video_segs.clear();
		other_segs.clear();
		return vctr;
	}

	public final String resolveTemplatedUrl(String url) {
		int segmentCount = this.getSegmentCount();
		// Only segment counts 6, 7 and 8 yield a path. Any other count returns an empty string.
		if (segmentCount == 6) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 6);
		} else if (segmentCount == 7) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 7);
		} else if (segmentCount == 8) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 8);
		}
		return "";
	}

	/**
	 * Returns the manifest, decompressing it from its stored form when needed.
	 * @return the manifest, or an empty string if there is none
	 */
	@Override
	public String getManifestUrl2() {
		// A non-empty contentId is returned as is, so the compressed form is only read when
		// contentId is empty. If decompression fails, contentId is left as it was.
		if (!TextUtils.isEmpty(contentId)) {
			return contentId;
		} else if (compressedManifest != null) {
			try {
				contentId = gunzip(compressedManifest);
			} catch (IOException e) {
				CnCLogger logger = CnCLogger.Log;
				if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) logger.error("Could not decompress manifest");
			}
		}
		return contentId != null ? contentId : "";
	}

	/**
	 * Points the base urls of the manifest and all its elements at the localhost placeholder.
	 */
	public final void rewriteToLocalhost(MediaPresentationDescription mediaPresentationDescription) {
		// The same placeholder is applied at every level of the manifest. An adaptation set
		// without segment info is skipped at that level only.
		String mpdPortReplacement = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		mediaPresentationDescription.resolveBaseUrls(mpdPortReplacement);
		for (Period period : mediaPresentationDescription.periods) {
			period.resolveBaseUrls(mpdPortReplacement);
			for (AdaptationSet adaptationSet : period.adaptationSets) {
				adaptationSet.resolveBaseUrls(mpdPortReplacement);
				if (adaptationSet.segmentInfo != null) {
					adaptationSet.segmentInfo.resolveBaseUrls(mpdPortReplacement);
				}
				for (Representation representation : adaptationSet.representations) {
					representation.resolveBaseUrls(mpdPortReplacement);
				}
			}
		}
	}


	/**
	 * Flattens the manifest into records. Manifest, period, adaptation set, representation and
	 * initialization records are metadata records that point to their parent by index. Media and
	 * DRM records are collected in video_segs and other_segs, then flushed interleaved into the
	 * asset.
	 */
	@Override
	public void downloadSegmentFrom(MediaPresentationDescription toParse, int minBandwidth, int maxBandwidth, String baseUrlIgnored, SegmentCallback cb_android) throws AssetCreationFailedException {
		expectedSize = 0.0;
		long targetDuration = toParse.duration;
		long summedDuration = 0;
		CnCLogger logger = CnCLogger.Log;

		List<FragDescriptor> media_segs = new ArrayList<>();
		List<FragDescriptor> video_segs = new ArrayList<>();
		List<FragDescriptor> other_segs = new ArrayList<>();

		List<FragDescriptor> frags = media_segs;
		boolean drm_flag = false;
		int vctr = 0;
		int actr = 0;
		int tctr = 0;
		int auctr = 0;
		int sum_add_c = 0;
		boolean cancelled = false;
		long hbw = 0, abw = 0;

		for (Period period: toParse.periods) {
			summedDuration += period.durationSeconds;
		}

		long mpdDuration;
		// A positive target duration that differs from the sum of the periods wins. The sum is
		// used when the two are equal, or when the target is zero or less and the sum is larger.
		// Dividing by 1000 turns 90000 into 90.
		if (summedDuration < targetDuration || (summedDuration > targetDuration && targetDuration > 0)) {
			mpdDuration = targetDuration;
		} else {
			mpdDuration = summedDuration;
		}
		mpdDuration /= 1000;

		// estimate bytes to download
		expectedSize = 0.0;
		for (Period period: toParse.periods) {
			long periodDuration = period.durationSeconds;
			// A period with zero duration is estimated with the whole manifest duration.
			if (0 != periodDuration) {
				periodDuration /= 1000;
			} else {
				periodDuration = mpdDuration;
			}

			for (AdaptationSet set: period.adaptationSets) {
				for (Representation representation: set.representations) {
					if (set.contentType == 2) {
						// The estimate counts every representation, not a chosen one. For example,
						// 2000000 / 8 * 60 gives 15000000 bytes for one minute of content type 2.
						// Content type 3 is counted twice, and content type 5 adds a flat 512 per
						// second.
						expectedSize += representation.bandwidth / 8 * periodDuration;
					} else if (set.contentType == 3) {
						expectedSize += representation.bandwidth / 8 * periodDuration * 2;
					} else if (set.contentType == 5) {
						expectedSize += (512 * periodDuration);
					}
				}
			}
		}

		// Stored before the loop below adds period durations to mpdDuration again. From here on,
		// mpdDuration only feeds the log line.
		this.summedDuration = mpdDuration;

		// add the masterplaylist record
		FragDescriptor frag_desc = new FragDescriptor();
		frag_desc.metadata = true;
		frag_desc.complete = false;
		frag_desc.schemeIdUri = toParse.schemeIdUri;
		frag_desc.value = toParse.getBaseUrl();
		frag_desc.content = toParse.content;
		frag_desc.name = toParse.name;
		// The manifest record is always index 0, and every period record names it as its parent.
		frag_desc.index = 0;
		frags.add(frag_desc);

		// number of fragments already flushed, offsets the index of the following ones
		int qctr = 0;
		// Period counter that starts each adaptation set's subfolder, for example "1/audio-en"
		// followed by the template marker. Content type 2 gets only the number.
		int sctr = 0;
		// The Widevine branches run only on API level 18 or higher. Below that, Widevine content
		// is marked unsupported only if it also reports content protection.
		boolean body = Build.VERSION.SDK_INT >= 18;
		for (Period period: toParse.periods) {
			// add period info to parent element (node)
			FragDescriptor prd_desc = new FragDescriptor();
			prd_desc.metadata = true;
			prd_desc.complete = false;
			prd_desc.schemeIdUri = period.schemeIdUri;
			prd_desc.value = period.getBaseUrl();
			prd_desc.content = period.content;
			prd_desc.name = period.name;
			// Indices run across all flushed batches. qctr holds the count already flushed, so
			// after 40 records were flushed and frags emptied, the next record gets index 40.
			prd_desc.index = frags.size() + qctr;
			prd_desc.parentIndex = 0;
			frags.add(prd_desc);

			mpdDuration += period.durationSeconds;

			for (AdaptationSet set: period.adaptationSets) {
				boolean set_protected = set.hasContentProtection();
				boolean set_widevine = set.hasWidevineProtection();
				String _set_pssh = set.getPsshData();

				String unique_subfolder = sctr + "";
				if (set.contentType != 2) {
					unique_subfolder+= "/";
					if (set.contentType == 3)
						unique_subfolder+= "audio";
					else if (set.contentType == 5)
						unique_subfolder+= "text";
					else
						unique_subfolder+= "unknown";

					if (!TextUtils.isEmpty(set.lang)) {
						unique_subfolder+= "-"+set.lang;
					}
				}
				unique_subfolder+="TEMPLATED_CNC_SUBFOLDER";

				FragDescriptor sec_desc = new FragDescriptor();
				sec_desc.metadata = true;
				sec_desc.complete = false;
				sec_desc.schemeIdUri = set.schemeIdUri;
				sec_desc.value = set.getBaseUrl();
				sec_desc.content = set.content;
				sec_desc.name = set.name;
				sec_desc.index = frags.size() + qctr;
				sec_desc.parentIndex = prd_desc.index;
				if (!TextUtils.isEmpty(unique_subfolder))
					sec_desc.subfolder = unique_subfolder;
				frags.add(sec_desc);

				for (Representation representation: set.representations) {

					if (set.contentType == 2
							&& hbw < representation.bandwidth) {
						hbw = representation.bandwidth;
					} else if (set.contentType == 3
							&& abw < representation.bandwidth) {
						abw = representation.bandwidth;
					}

					FragDescriptor rep_desc = new FragDescriptor();
					rep_desc.metadata = true;
					rep_desc.complete = false;
					rep_desc.schemeIdUri = representation.schemeIdUri;
					rep_desc.value = representation.getBaseUrl();
					rep_desc.content = representation.content;
					rep_desc.name = representation.name;
					rep_desc.index = frags.size() + qctr;
					rep_desc.parentIndex = sec_desc.index;
					frags.add(rep_desc);

					Representation2 seg = representation.segmentBase;

					seg.setRepresentationId(representation.id);
					seg.setBandwidth(representation.bandwidth);

					// initialization record
					FragDescriptor init_desc = new FragDescriptor();
					init_desc.metadata = true;
					init_desc.complete = false;
					init_desc.schemeIdUri = seg.schemeIdUri;
					init_desc.value = seg.getChildrenXml(true);
					init_desc.content = seg.content;
					init_desc.name = seg.name;
					// Index of this representation's segment base record. Media segments of the
					// representation name it as their parent.
					int _my_sctr = init_desc.index = frags.size() + qctr;
					init_desc.parentIndex = rep_desc.index;
					frags.add(init_desc);

					// initialization section
					Initialization init = seg.getInitialization();
					int _init_sctr = -1;
					if (init != null) {
						FragDescriptor _init_desc = new FragDescriptor();
						_init_desc.metadata = true;
						_init_desc.complete = false;
						_init_desc.schemeIdUri = init.schemeIdUri;
						_init_desc.value = init.getChildrenXml(true);
						_init_desc.content = init.content;
						_init_desc.name = init.name;
						_init_sctr = _init_desc.index = frags.size() + qctr;
						_init_desc.parentIndex = _my_sctr;
						frags.add(_init_desc);
					}
					final String init_url = seg.getInitializationUrl();

					// DRM - section
					if (body && (set_widevine || representation.hasWidevineProtection())) {
						drmProtected = true;
						UUID widevine = UUIDS.WIDEVINE_SCHEME;
						drmSchemeId = widevine.toString();
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							logger.debug("Content is widevine protected AS level: " + set_widevine);
							logger.debug("init url : " + init_url);
						}
						String _useUrl = init_url;
						// An empty initialization URL falls back to the URL of the initialization
						// element.
						if (init != null && TextUtils.isEmpty(init_url)) {
							_useUrl = init.getUrl();
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Should use : " + _useUrl);
						}
						ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
						// A DRM record is queued only when bit 0 of the license manager version is
						// set. DRM records sit outside the indexed tree, which is why their index
						// is -1.
						if (!TextUtils.isEmpty(_useUrl) && (lm.getVersion() & 1) > 0) {
							FragDescriptor frag = new FragDescriptor();
							frag.metadata = true;
							frag.type = 7;
							frag.url = _useUrl;
							frag.processed = false;
							frag.index = -1;
							frag.value = widevine.toString();
							frag.sequence = auctr;
							other_segs.add(frag);
							auctr++;
							drm_flag = true;
						}
					}
					else if (set_protected || representation.hasContentProtection())
					{
						if (logger.shouldLog(CommonUtil.CnCLogLevel.WARNING)) logger.warn("Content uses unsupported protection 1 drm_supported:" + body);
						drmProtected = true;
						unsupportedDrm = true;
						// An unsupported-protection record carries no URL or scheme value.
						FragDescriptor frag = new FragDescriptor();
						frag.metadata = true;
						frag.type = 7;
						frag.processed = false;
						frag.index = -1;
						frag.sequence = auctr;
						other_segs.add(frag);
						auctr++;
					}

					if (!TextUtils.isEmpty(init_url)) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Got Initialization URL: "+init_url);
						frag_desc = new FragDescriptor();
						frag_desc.type = 6;
						if (seg.isSegmentTemplate()) {
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("isTemplated");
							frag_desc.subfolder = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), init_url);
						} else {
							frag_desc.subfolder = unique_subfolder;
						}
						frag_desc.metadata = false;
						frag_desc.complete = false;
						frag_desc.url = init_url;
						if (_init_sctr > -1)
							frag_desc.parentIndex = _init_sctr;
						frag_desc.sequence = auctr;
						other_segs.add(frag_desc);
						auctr++;
					}

					List<String> segmentUrls = seg.getSegmentUrls(period.durationMs());
					if (!seg.isSegmentList()) {
						for (String url : segmentUrls) {
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Got Segment URL: "+url);
							FragDescriptor sd = new FragDescriptor();
							sd.type = set.contentType;
							if (seg.isSegmentTemplate()) {
								if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("isTemplated");
								sd.subfolder = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), url);
							} else {
								sd.subfolder = unique_subfolder;
							}
							sd.metadata = false;
							sd.complete = false;
							sd.url = url;
							_my_sctr = sd.parentIndex = _my_sctr;
							if (set.contentType == 2) {
								sd.sequence = vctr;
								video_segs.add(sd);
								vctr++;
							}
							else {
								if (set.contentType == 3) {
									sd.sequence = actr;
									actr++;
								} else if (set.contentType == 5) {
									sd.sequence = tctr;
									tctr++;
								} else {
									sd.sequence = auctr;
									auctr++;
								}
								other_segs.add(sd);
							}
						}
					}
					else {
						int size = segmentUrls.size();
						// Each distinct URL in a segment list is queued for download once. Its
						// metadata record is still added for every entry, so repeated entries stay
						// in the flattened list.
						List<String> added = new ArrayList<>();
						for (int i = 0; i < size; ++i) {
							SegmentUrl url = seg.getSegmentUrlEntry(i);
							String sourceURL = url.getUrl();

							FragDescriptor frag = new FragDescriptor();
							frag.metadata = true;
							frag.complete = false;
							frag.schemeIdUri = url.schemeIdUri;
							frag.value = sourceURL;
							frag.content = url.content;
							frag.name = url.name;
							frag.index = frags.size() + qctr;
							frag.parentIndex = _my_sctr;

							// each distinct segment url is downloaded once
							if (!added.contains(sourceURL))
							{
								added.add(sourceURL);
								if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Adding Segment URL: "+sourceURL);
								FragDescriptor sbfrag = new FragDescriptor();
								sbfrag.type = set.contentType;

								sbfrag.subfolder = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), sourceURL);
								sbfrag.metadata = false;
								sbfrag.complete = false;
								sbfrag.url = sourceURL;
								sbfrag.parentIndex = _my_sctr;
								if (set.contentType == 2) {
									sbfrag.sequence = vctr;
									video_segs.add(sbfrag);
									vctr++;
								}
								else {
									if (set.contentType == 3) {
										sbfrag.sequence = actr;
										actr++;
									} else if (set.contentType == 5) {
										sbfrag.sequence = tctr;
										tctr++;
									} else {
										sbfrag.sequence = auctr;
										auctr++;
									}
									other_segs.add(sbfrag);
								}
							}
							frags.add(frag);
						}
					}

					// DRM - Representation
					final String rep_pssh = representation.getPsshData();
					// Representation-level PSSH data is queued as its own DRM record, with the
					// PSSH data held in the url field.
					if (!TextUtils.isEmpty(rep_pssh) && body
							&& (set_widevine || representation.hasWidevineProtection())) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Representation set pssh: " + rep_pssh);
						ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
						drmProtected = true;
						UUID widevine = UUIDS.WIDEVINE_SCHEME;
						drmSchemeId = widevine.toString();
						if ((lm.getVersion() & 1) > 0) {
							FragDescriptor frag = new FragDescriptor();
							frag.metadata = true;
							frag.type = 7;
							frag.url = rep_pssh;
							frag.processed = false;
							frag.index = -1;
							frag.value = widevine.toString();
							frag.sequence = auctr;
							other_segs.add(frag);
							auctr++;
							drm_flag = true;
						}
					}

					// flush once the pending lists grow large
					if (frags.size() + video_segs.size() + other_segs.size() > 1000
																		&&
								(video_segs.size() + other_segs.size()) >= 8)
					{
						sum_add_c += (video_segs.size() + other_segs.size());
						qctr += flushFragments(frags, video_segs, other_segs, cb_android);
						if (!cancelled) {
							if (qctr > 10) {
								cb_android.onCancelled();
								cancelled = true;
							}
						}
					}
				}

				if (body && set_widevine && !TextUtils.isEmpty(_set_pssh)) {
					if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Adaptation set pssh: " + _set_pssh);
					ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
					drmProtected = true;
					UUID widevine = UUIDS.WIDEVINE_SCHEME;
					drmSchemeId = widevine.toString();
					if ((lm.getVersion() & 1) > 0) {
						FragDescriptor frag = new FragDescriptor();
						frag.metadata = true;
						frag.type = 7;
						frag.url = _set_pssh;
						frag.processed = false;
						frag.index = -1;
						frag.value = widevine.toString();
						frag.sequence = auctr;
						other_segs.add(frag);
						drm_flag = true;
						auctr++;
					}
				}

				// A flush follows every adaptation set, so interleaving only mixes records
				// collected within the same set.
				sum_add_c += (video_segs.size() + other_segs.size());
				qctr += flushFragments(frags, video_segs, other_segs, cb_android);
				if (!cancelled) {
					if (sum_add_c >= 8) {
						if (qctr > 10) {
							cb_android.onCancelled();
							cancelled = true;
						}
					}
				}
			}
			sctr++;
		}

		// add any remaining media records
		flushFragments(frags, video_segs, other_segs, cb_android);

		if (!cancelled) {
			cb_android.onCancelled();
		}

		if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) logger.info("MPD TargetDuration: " + targetDuration +
				" , SummedDuration: " + mpdDuration +
				expectedSize +
				" A/V bitrates: " + abw + "/" + hbw);

		state2.bytesDownloaded.setValue(0.0);

		// DRM records were queued. With immediate checking, an asset for which hasSegments is
		// false gets status 19 and is unregistered; otherwise the asset is handed to the DRM
		// refresh worker.
		if (drm_flag) {
			if (CommonUtil.getSdkComponent().getSettings().isImmediateDrmCheck()) {
				if (!hasSegments(CommonUtil.getAppContext())) {
					setStatus2(19);
					unregisterFile();
				}
			} else {
				DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(), getUniqueKey());
			}
		}
	}

	/**
	 * Create the segment list.
	 * @param context - interface to contextual information about the operating environment
	 * @return the segments to download
	 */
	@Override
	public synchronized SegmentRecord createSegmentList(Context context) {
		return getSegmentsForDownload(context, new HashSet<>());
	}
}
