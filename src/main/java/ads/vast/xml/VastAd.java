package ads.vast.xml;

import java.util.ArrayList;
import java.util.List;

/** One Ad element of a VAST document. */
public class VastAd {
    public String id;
    public int sequence;
    public String adSystem;
    public InLine inLine;
    /** Set for a Wrapper ad; wrapper ads are not followed. */
    public Object wrapper;

    public static class InLine {
        public String adTitle;
        public String description;
        public String advertiser;
        public String pricing;
        public String pricingModel;
        public String pricingCurrency;
        public String error;
        public String survey;
        public List<Impression> impressions = new ArrayList<>();
        public List<VastCreative> creatives = new ArrayList<>();
    }

    public static class Impression {
        public String id;
        public String uri;
    }

    public static class VastCreative {
        public String adId;
        public String id;
        public int sequence;
        public Linear linear;
        public CompanionAds companionAds;
        public NonLinearAds nonLinearAds;
    }

    public static class Linear {
        public String skipOffset;
        /** The Duration text as written, and in milliseconds. */
        public String duration;
        public long durationValue;
        public VideoClicks videoClicks;
        public List<Tracking> trackings = new ArrayList<>();
        public List<MediaFile> mediaFiles = new ArrayList<>();

        public static class VideoClicks {
            public String clickThroughId;
            public String clickThroughUrl;
            public List<ClickTracking> clickTrackings = new ArrayList<>();
            public List<CustomClick> customClicks = new ArrayList<>();
        }

        public static class ClickTracking {
            public String value;
        }

        public static class CustomClick {
            public String value;
        }

        public static class MediaFile {
            public String id;
            public String delivery;
            public String type;
            public int bitrate;
            public int width;
            public int height;
            public boolean scalable;
            public String codec;
            public String url;
        }
    }

    public static class CompanionAds {
        public List<Companion> companions = new ArrayList<>();

        public static class Companion {
            public List<Tracking> trackings = new ArrayList<>();
        }
    }

    public static class NonLinearAds {
    }

    public static class Tracking {
        public String event;
        public String offset;
        public String url;
    }
}
