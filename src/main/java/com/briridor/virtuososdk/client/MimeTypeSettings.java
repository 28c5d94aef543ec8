/*
 * Holds a JSON table of allowed MIME types per manifest type and segment type, and answers whether
 * a given MIME type is accepted. The constructor parses the raw string, and buildMimeTypes turns
 * each top-level manifest object into a map from segment-type name to MIME strings through
 * parseSegmentMap. isMimeSupported maps numeric keys to enums with toManifestType and
 * toSegmentType. It checks the manifest-specific list first and then the ALL list, and compares
 * each one with matchesAny.
 */
package com.briridor.virtuososdk.client;

import lib.sdk.common.media.format.mime.text.util.MimeTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MimeTypeSettings {
    public enum ManifestType {
        HLS, @Deprecated HSS, DASH, ALL;
    }

    public enum SegmentType {
        VIDEO, AUDIO, @Deprecated SUBTITLES, @Deprecated CC, INIT, LICENSE, IFRAME, ANCILLARY, TEXT;
    }

    // Maps the numeric manifest key to its manifest type
    public static ManifestType toManifestType(int manifestKey) {
        ManifestType result = null;
        switch (manifestKey) {
            case 6:
                result = ManifestType.HLS;
                break;
            case 7:
                result = ManifestType.HSS;
                break;
            case 8:
                result = ManifestType.DASH;
                break;
            // Key 4 means ALL here but TEXT in toSegmentType; the two key spaces are separate.
            case 4:
                result = ManifestType.ALL;
                break;
            // Any other key yields null, which isMimeSupported treats as having no
            // manifest-specific list, so only ALL is consulted.
            default:
                break;
        }
        return result;
    }

    // Maps the numeric segment key to its segment type
    public static SegmentType toSegmentType(int segmentKey) {
        SegmentType result = null;
        switch (segmentKey) {
            case 2:
                result = SegmentType.VIDEO;
                break;
            case 3:
                result = SegmentType.AUDIO;
                break;
            // Keys 4 and 5 both map to TEXT. No key produces the deprecated SUBTITLES or CC.
            case 4:
            case 5:
                result = SegmentType.TEXT;
                break;
            case 6:
                result = SegmentType.INIT;
                break;
            case 7:
                result = SegmentType.LICENSE;
                break;
            case 8:
                result = SegmentType.IFRAME;
                break;
            case 9:
                result = SegmentType.ANCILLARY;
                break;
        }
        // Unknown keys return null, and isMimeSupported then returns false.
        return result;
    }

    public String rawJson;
    public JSONObject json;
    /**
     * The outer key is a ManifestType name and the inner key a SegmentType name. When the string
     * is null or fails to parse, json and this map stay null and isMimeSupported returns false.
     */
    public HashMap<String, HashMap<String, List<String>>> mimeTypes;

    public MimeTypeSettings(String json) {
        this.rawJson = json;
        if (rawJson != null) {
            try {
                this.json = new JSONObject(this.rawJson);
            } catch (JSONException e) {
                this.rawJson = null;
                this.json = null;
                this.mimeTypes = null;
            }
        }
        if (this.json != null) {
            buildMimeTypes();
        }
    }

    /**
     * Requires json to be non-null; the constructor only calls this after a successful parse. It
     * replaces mimeTypes with a fresh map.
     */
    public final void buildMimeTypes() {
        mimeTypes = new HashMap<>();
        JSONObject jList;
        HashMap<String, List<String>> list;
        // The top-level keys must equal the enum names exactly, since JSONObject keys are
        // case-sensitive; a lower-case "hls" is not found.
        jList = this.json.optJSONObject(ManifestType.HLS.name());
        if (jList != null) {
            list = parseSegmentMap(jList);
            mimeTypes.put(ManifestType.HLS.name(), list);
        }
        jList = this.json.optJSONObject(ManifestType.HSS.name());
        if (jList != null) {
            list = parseSegmentMap(jList);
            mimeTypes.put(ManifestType.HSS.name(), list);
        }
        jList = this.json.optJSONObject(ManifestType.DASH.name());
        if (jList != null) {
            list = parseSegmentMap(jList);
            mimeTypes.put(ManifestType.DASH.name(), list);
        }
        jList = this.json.optJSONObject(ManifestType.ALL.name());
        if (jList != null) {
            list = parseSegmentMap(jList);
            mimeTypes.put(ManifestType.ALL.name(), list);
        }
    }

    /**
     * Only keys named after SegmentType constants are read, and other keys are ignored. A missing
     * or empty array adds no entry, and each element is read with optString, defaulting to an
     * empty string.
     */
    public static HashMap<String, List<String>> parseSegmentMap(JSONObject jManifest) {
        HashMap<String, List<String>> segments = new HashMap<>();
        for (SegmentType t : SegmentType.values()) {
            JSONArray jTypes = jManifest.optJSONArray(t.name());
            if (jTypes != null && jTypes.length() > 0) {
                List<String> mTypes = new ArrayList<>();
                for (int i = 0; i < jTypes.length(); i++) {
                    mTypes.add(jTypes.optString(i, ""));
                }
                segments.put(t.name(), mTypes);
            }
        }
        return segments;
    }


    /**
     * When a consulted list fails to match, its entries are appended to supported, if it is
     * non-null, so the caller can report the accepted types. Example: keys 6 and 3, with HLS.AUDIO
     * = ["audio/mp4"] and mimeType "AUDIO/MP4", lower-case to "audio/mp4" and match, so the ALL
     * list is never read.
     */
    public boolean isMimeSupported(int manifestKey, int segmentKey, String mimeType, ArrayList<String> supported) {
        boolean success = false;
        if (this.mimeTypes != null) {
            ManifestType type = toManifestType(manifestKey);
            HashMap<String, List<String>> specific = null;
            if (type != null) {
                specific = this.mimeTypes.get(type.name());
            }
            HashMap<String, List<String>> any = this.mimeTypes.get(ManifestType.ALL.name());
            SegmentType sType = toSegmentType(segmentKey);
            if (sType != null) {
                List<String> valid = null;
                //Look for specifics first - e.g. HLS/Video has been specified explicitly
                if (specific != null) {
                    if (specific.containsKey(sType.name())) {
                        valid = specific.get(sType.name());
                        if (valid != null) {
                            success = matchesAny(valid, mimeType);
                            if(!success && supported!=null){
                                supported.addAll(valid);
                            }
                        }
                    }
                    // A TEXT segment that failed the specific list gets a second check through
                    // MimeTypeUtil. This runs only when a manifest-specific map exists, even if
                    // that map has no TEXT key.
                    if(!success && sType == SegmentType.TEXT) {
                        success = MimeTypeUtil.isTextMimeSupported(mimeType, supported);
                    }
                }
                //Otherwise, if it isn't already passed, check ALL - e.g. requesting HLS/LICENSE, but only ALL/LICENSE is set
                if (!success && any != null) {
                    if (any.containsKey(sType.name())) {
                        valid = any.get(sType.name());
                        if (valid != null) {
                            success = matchesAny(valid, mimeType);
                            if(!success && supported!=null){
                                supported.addAll(valid);
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Only mime is lower-cased, so list entries must be lower case to match. The contains test
     * also accepts an entry that includes mime, e.g. "video/mp4;codecs=avc1" matches "video/mp4".
     * An empty list returns false.
     */
    public static boolean matchesAny(List<String> mimeList, String mime) {
        boolean supported = false;
        for (String s : mimeList) {
            if (mime.toLowerCase(Locale.US).equals(s) || s.contains(mime.toLowerCase(Locale.US))) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    @Override
    public String toString() {
        // Returns an empty string when no JSON was given or parsing failed.
        return json != null ? json.toString() : "";
    }
}
