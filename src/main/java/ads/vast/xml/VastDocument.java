package ads.vast.xml;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A fetched ad document: a VAST document's ad set, or a VMAP document's ad breaks. */
public class VastDocument {
    public VastAdSet adSet;
    public List<VastAdBreak> adBreaks = new ArrayList<>();

    /** One vmap:AdBreak with its source and the VAST ad data inside it. */
    public static class VastAdBreak {
        public String timeOffset;
        public String breakType;
        public String breakId;
        public String repeatAfter;
        public AdSource adSource = new AdSource();
        public List<VastAd.Tracking> trackingEvents = new ArrayList<>();

        /** The break's tracking events as a JSON array of {event, url}, as the ad row stores them. */
        public String getTrackers() {
            JSONArray trackers = new JSONArray();
            try {
                for (VastAd.Tracking tracking : trackingEvents) {
                    trackers.put(new JSONObject().put("event", tracking.event).put("url", tracking.url));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return trackers.toString();
        }
    }

    public static class AdSource {
        public String id;
        public boolean allowMultipleAds;
        public boolean followRedirects = true;
        /** The VAST document inside VASTAdData, or null when the source carries none. */
        public VastAdSet adData;
    }
}
