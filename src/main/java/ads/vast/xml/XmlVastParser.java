/*
 * Reads a VAST ad document from XML pull-parser events into a VastAdSet. parse builds a
 * namespace-aware pull parser and hands it to parseDocument, which walks the root element and
 * passes each Ad element to parseAd, which in turn passes each Creative of an inline ad to
 * parseCreative. The three loops share the parser, the inherited text field (the last text event,
 * read when a closing tag arrives) and the fields document, ad and creative. Each nested method
 * reads events up to its own closing tag and leaves the parser on that tag, so the caller's next()
 * steps past it. An ad is added to the document only after isValidAd accepts it.
 */
package ads.vast.xml;

import android.text.TextUtils;

import com.briridor.virtuososdk.ads.vast.parser.VastParserException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse state lives in fields, so an instance handles one document at a time; parseDocument
 * replaces parser and document on each call, while ad, creative and inlineAd keep whatever the
 * previous run left in them.
 */
public class XmlVastParser extends VastParserBase {

    /**
     * Result being built; parseAd appends accepted ads to it and also uses its ad count as the
     * fallback sequence number.
     */
    public VastAdSet document;

    /**
     * Ad currently being parsed; replaced at each Ad start tag and read by parseCreative and
     * isValidAd.
     */
    public VastAd ad;

    /**
     * Creative under construction, shared by parseAd, which creates it, and parseCreative, which
     * fills it, appends it to the inline ad and sets it back to null.
     */
    public VastAd.VastCreative creative = null;

    /**
     * Set by an InLine tag and cleared by a Wrapper tag; as a field it carries its value into the
     * next Ad until one of those tags appears again, and parseAd only calls parseCreative while it
     * is true.
     */
    public boolean inlineAd = true;

    /**
     * Parse the VAST Ad element of document. The parser should be on the opening Ad tag
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public final void parseAd() throws XmlPullParserException, IOException {
        // A fresh VastAd for every Ad element; earlier ads remain reachable only through
        // document.ads, and only if they passed isValidAd.
        ad = new VastAd();

        // Attribute names are matched case-insensitively; attributes other than id and sequence
        // are ignored.
        for (int i = 0; i < this.parser.getAttributeCount(); i++) {
            String attributeName = this.parser.getAttributeName(i);
            if ("id".equalsIgnoreCase(attributeName)) {
                ad.id = this.parser.getAttributeValue(i);
            } else if ("sequence".equalsIgnoreCase(attributeName)) {
                try {
                    ad.sequence = Integer.parseInt(this.parser.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    // For example, with two accepted ads already in document.ads, a sequence of
                    // "first" becomes 3; ads rejected by isValidAd are not counted.
                    CnCLogger.Log.warn("Ad sequence not integer");
                    //If ad sequence is not an integer, go with the order of occurrence
                    ad.sequence = document.ads.size() + 1;
                }
            }
        }
        // Step off the Ad start tag so the loop never sees it; the level counter therefore starts
        // at zero for the Ad's children.
        this.parser.next();

        int eventType = this.parser.getEventType();
        // True while inside a Wrapper or Extensions element: start tags there are only logged, and
        // end tags there write no fields.
        boolean ignore = false;
        // Nesting depth of the tags seen since the Ad start tag; going below zero means a closing
        // tag from outside the Ad was reached.
        int crtTagLevel = 0;

        // Impression between its start and end tags; null otherwise.
        VastAd.Impression impression = null;

        boolean done = false;

        //parse until we get to the closing Ad tag
        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            // getName returns null for text events; every comparison calls equalsIgnoreCase on the
            // literal, so a null name simply matches nothing.
            String eventName = this.parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Ad Start tag " + eventName);
                    crtTagLevel++;
                    if ("InLine".equalsIgnoreCase(eventName)) {
                        ad.inLine = new VastAd.InLine();
                        inlineAd = true;
                    } else if("Wrapper".equalsIgnoreCase(eventName)) {
                        //Wrapper content is skipped until its closing tag
                        CnCLogger.Log.warn("Wrapper not implemented");
                        inlineAd = false;
                        ignore = true;
                    } else if("AdSystem".equalsIgnoreCase(eventName)) {
                        //Value is read on the closing tag
                    } else if("Error".equalsIgnoreCase(eventName)) {
                        //Value is read on the closing tag
                    } else if ("Extensions".equalsIgnoreCase(eventName)) {
                        //Extension content is skipped until its closing tag
                        CnCLogger.Log.warn("Extensions not currently supported");
                        ignore = true;
                    } else if(ignore) {
                        // The ignore check comes after the Wrapper, AdSystem, Error and Extensions
                        // branches, so those tags keep their own handling inside skipped content
                        // and only the tags listed below are suppressed.
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Ignoring " +eventName);
                    } else if("AdTitle".equalsIgnoreCase(eventName) ||
                            "Description".equalsIgnoreCase(eventName)) {
                        //Clear earlier text so an empty element is read as empty
                        text = null;
                    } else if("Impression".equalsIgnoreCase(eventName)) {
                        // The new impression replaces the one still open, which is then never
                        // added.
                        if(impression != null) {
                            //Impression opened inside another impression
                            CnCLogger.Log.warn("Opening embedded impression tag");
                        }
                        impression = new VastAd.Impression();
                        // getAttributeValue returns null when the attribute is absent, so id may
                        // stay null.
                        impression.id = this.parser.getAttributeValue("","id");
                    } else if ("Pricing".equalsIgnoreCase(eventName)) {
                        //Pricing element attributes
                        for (int i = 0; i < this.parser.getAttributeCount(); i++) {
                            String attributeName = this.parser.getAttributeName(i);
                            if ("model".equalsIgnoreCase(attributeName)) {
                                // Pricing attributes are written to ad.inLine, so this relies on
                                // an InLine start tag having come earlier in the Ad.
                                ad.inLine.pricingModel = this.parser.getAttributeValue(i);
                            } else if ("currency".equalsIgnoreCase(attributeName)) {
                                ad.inLine.pricingCurrency = this.parser.getAttributeValue(i);
                            }
                        }
                    } else if("Creative".equalsIgnoreCase(eventName)) {
                        // A creative is left over only when the previous one was not consumed by
                        // parseCreative.
                        if(creative != null) {
                            CnCLogger.Log.warn("Overwriting existing creative object");
                        }
                        creative = new VastAd.VastCreative();
                        //Link the creative to the ad it belongs to
                        creative.adId = ad.id;
                        // When this is false, the creative's child tags are read by this loop
                        // instead and fall through to the unhandled branch.
                        if(inlineAd) {
                            //Creatives are only parsed for inline ads
                            parseCreative();
                        }
                    } else if("Creatives".equalsIgnoreCase(eventName)) {
                        //Nothing should need to be handled here
                    } else {
                        //Unsupported or invalid vast tag
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Unhandled start tag: " + eventName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Every end tag lowers the level, including those in ignored content, so the
                    // depth stays matched to the start tags.
                    crtTagLevel--;
                    if ("Ad".equalsIgnoreCase(eventName)) {
                        done = true;
                    } else if("Wrapper".equalsIgnoreCase(eventName)	||
                            "Extensions".equalsIgnoreCase(eventName)) {
                        // Leaving the skipped region; later end tags write fields again.
                        ignore = false;
                    } else if(ignore) {
                        //Ignoring end tags here
                    } else {
                        // Ad fields
                        if ("AdSystem".equalsIgnoreCase(eventName)) {
                            // AdSystem is stored on the ad itself and needs no InLine element.
                            ad.adSystem = text;
                        } else if ("Error".equalsIgnoreCase(eventName)) {
                            // This and the following fields are written to ad.inLine, so they rely
                            // on an InLine start tag earlier in the Ad.
                            ad.inLine.error = cleanText(text);
                        } else if ("AdTitle".equalsIgnoreCase(eventName)) {
                            // Because text is cleared at the AdTitle start tag, an empty title
                            // leaves adTitle null, which makes isValidAd reject the ad.
                            ad.inLine.adTitle = text;
                        } else if ("Description".equalsIgnoreCase(eventName)) {
                            ad.inLine.description = text;
                        } else if ("Advertiser".equalsIgnoreCase(eventName)) {
                            ad.inLine.advertiser = text;
                        } else if ("Pricing".equalsIgnoreCase(eventName)) {
                            ad.inLine.pricing = text;
                        } else if ("Impression".equalsIgnoreCase(eventName)) {
                            // An Impression end tag with no open impression is ignored.
                            if(impression != null) {
                                impression.uri = cleanText(text);
                                // The impression is appended only here, once its URI text has been
                                // read.
                                ad.inLine.impressions.add(impression);
                                // Reset so the next Impression start tag does not report nesting.
                                impression = null;
                            }
                        } else if ("Survey".equalsIgnoreCase(eventName)) {
                            ad.inLine.survey = cleanText(text);
                        }
                    }

                    // For example, <Ad><InLine></InLine></VAST>: InLine raises the level to 1 and
                    // its end lowers it to 0, the VAST end tag takes it to -1 and the ad ends
                    // there.
                    if(crtTagLevel < 0) {
                        //The document is missing a closing tag
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Missed Ad close");
                        done = true;
                    }
                    break;

                default:
                    if(eventType == XmlPullParser.TEXT) {
                        // Each text event overwrites text, so an end tag reads the most recent
                        // text, which can be the whitespace between tags.
                        text = this.parser.getText();
                    }
                    break;
            }

            // When done, the parser is left on the closing tag so the caller's own next() moves
            // past it.
            if (!done) {
                eventType = this.parser.next();
            }
        }
        // A rejected ad is dropped, with only the warning from isValidAd to show for it.
        if (isValidAd()) {
            //only appending valid ads to the document
            document.ads.add(ad);
        }
    }

    /**
     * Parse the VAST Creative element of document. The parser should be on the opening Creative
     * tag
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public final void parseCreative() throws XmlPullParserException, IOException {
        //Process attributes
        for (int i = 0; i < this.parser.getAttributeCount(); i++) {
            // Same attribute handling as for the Ad element, applied to the creative.
            String attributeName = this.parser.getAttributeName(i);
            if ("id".equalsIgnoreCase(attributeName)) {
                creative.id = this.parser.getAttributeValue(i);
            } else if ("sequence".equalsIgnoreCase(attributeName)) {
                try {
                    creative.sequence = Integer.parseInt(this.parser.getAttributeValue(i));
                } catch (NumberFormatException e) {
                    // For example, with one creative already in ad.inLine.creatives, a sequence of
                    // "x" becomes 2; this reads ad.inLine, so an InLine element is required.
                    CnCLogger.Log.warn("Creative sequence not integer");
                    //If creative sequence is not an integer, go with the order of occurrence
                    creative.sequence = ad.inLine.creatives.size() + 1;
                }
            }
        }
        // Step off the Creative start tag so the level counter starts at zero for its children.
        this.parser.next();

        // Each of these holds one element between its start and end tags; the end tag fills its
        // value, appends it and sets it back to null.
        VastAd.CompanionAds.Companion companion = null;
        VastAd.Tracking tracking = null;
        VastAd.Linear.ClickTracking clickTracking = null;
        VastAd.Linear.CustomClick customClick = null;
        VastAd.Linear.MediaFile mediaFile = null;

        // Depth below the Creative start tag; the closing Creative tag takes it to -1.
        int crtTagLevel = 0;
        boolean ignore = false;

        int eventType = this.parser.getEventType();
        boolean done = false;

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            String eventName = this.parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Creative Start tag " + eventName);
                    // Counted for every start tag, including ignored and unhandled ones.
                    crtTagLevel++;
                    if ("Linear".equalsIgnoreCase(eventName)) {
                        creative.linear = new VastAd.Linear();
                        // The skip offset is kept as the raw attribute string, or null when
                        // absent.
                        creative.linear.skipOffset = this.parser.getAttributeValue("",
                                "skipoffset");
                    } else if ("Companion".equalsIgnoreCase(eventName)) {
                        if (companion != null) {
                            CnCLogger.Log.warn("Overwriting another companionad tag");
                        }
                        // A Companion still open here is replaced and never appended.
                        companion = new VastAd.CompanionAds.Companion();
                    } else if ("CompanionAds".equalsIgnoreCase(eventName)) {
                        //Create a new companion Ads tag
                        creative.companionAds = new VastAd.CompanionAds();
                    } else if ("NonLinearAds".equalsIgnoreCase(eventName)) {
                        //Create a new non linear tag
                        creative.nonLinearAds = new VastAd.NonLinearAds();
                    } else if ("CreativeExtensions".equalsIgnoreCase(eventName)) {
                        //Extension content is skipped until its closing tag
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Creative extensions not supported");
                        // The ignore check comes after the structural tags above, so only the tags
                        // listed below it are skipped inside CreativeExtensions.
                        ignore = true;
                    } else if (ignore) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Ignoring " + eventName);
                    } else if ("Duration".equalsIgnoreCase(eventName)) {
                        //Value is read on the closing tag
                    } else if ("TrackingEvents".equalsIgnoreCase(eventName)) {
                        //Container for the Tracking elements
                    } else if ("Tracking".equalsIgnoreCase(eventName)) {
                        if (tracking != null) {
                            CnCLogger.Log.warn("Overwriting another tracking tag");
                        }
                        // Only event and offset attributes are read; the URL comes from the
                        // element's text at its end tag.
                        tracking = new VastAd.Tracking();
                        for (int j = 0; j < this.parser.getAttributeCount(); j++) {
                            String attributeName = this.parser.getAttributeName(j);
                            if ("event".equalsIgnoreCase(attributeName)) {
                                tracking.event = this.parser.getAttributeValue(j);
                            } else if ("offset".equalsIgnoreCase(attributeName)) {
                                tracking.offset = this.parser.getAttributeValue(j);
                            }
                        }
                    } else if ("VideoClicks".equalsIgnoreCase(eventName)) {
                        //Create a new tag for the clicks
                        creative.linear.videoClicks = new VastAd.Linear.VideoClicks();
                    } else if ("ClickThrough".equalsIgnoreCase(eventName)) {
                        //Add processing for the click through id
                        creative.linear.videoClicks.clickThroughId = this.parser.getAttributeValue("", "id");
                    } else if ("ClickTracking".equalsIgnoreCase(eventName)) {
                        // Only the object is created here; its value is set from the text at the
                        // end tag.
                        clickTracking = new VastAd.Linear.ClickTracking();
                        this.parser.getAttributeValue("", "id");
                    } else if ("CustomClick".equalsIgnoreCase(eventName)) {
                        customClick = new VastAd.Linear.CustomClick();
                        this.parser.getAttributeValue("", "id");
                    } else if ("MediaFiles".equalsIgnoreCase(eventName)) {
                        //Container for the MediaFile elements
                    } else if ("MediaFile".equalsIgnoreCase(eventName)) {
                        // Numeric attributes go through the inherited parseInt; the remaining
                        // attributes are stored as raw strings.
                        mediaFile = new VastAd.Linear.MediaFile();
                        for (int j = 0; j < this.parser.getAttributeCount(); j++) {
                            String attributeName = this.parser.getAttributeName(j);
                            if ("id".equalsIgnoreCase(attributeName)) {
                                mediaFile.id = this.parser.getAttributeValue(j);
                            } else if ("delivery".equalsIgnoreCase(attributeName)) {
                                mediaFile.delivery = this.parser.getAttributeValue(j);
                            } else if ("type".equalsIgnoreCase(attributeName)) {
                                mediaFile.type = this.parser.getAttributeValue(j);
                            } else if ("bitrate".equalsIgnoreCase(attributeName)) {
                                mediaFile.bitrate = parseInt(this.parser.getAttributeValue(j));
                            } else if ("width".equalsIgnoreCase(attributeName)) {
                                mediaFile.width = parseInt(this.parser.getAttributeValue(j));
                            } else if ("height".equalsIgnoreCase(attributeName)) {
                                mediaFile.height = parseInt(this.parser.getAttributeValue(j));
                            } else if ("minBitrate".equalsIgnoreCase(attributeName) ||
                                    "maxBitrate".equalsIgnoreCase(attributeName))
                            {
                                //Parsed but not stored
                                parseInt(this.parser.getAttributeValue(j));
                            } else if ("scalable".equalsIgnoreCase(attributeName)) {
                                String scalable = this.parser.getAttributeValue(j);
                                // For example, "1" gives true and "0" false, while a non-numeric
                                // value is true only when it is exactly "true", so "TRUE" gives
                                // false.
                                if (TextUtils.isDigitsOnly(scalable)) {
                                    int tmp = parseInt(scalable);
                                    mediaFile.scalable = (tmp == 1);
                                } else {
                                    mediaFile.scalable = "true".equals(scalable);
                                }
                            } else if ("maintainAspectRatio".equalsIgnoreCase(attributeName)) {
                                //Parsed but not stored
                                String scaling = this.parser.getAttributeValue(j);
                                if(TextUtils.isDigitsOnly(scaling)) {
                                    parseInt(scaling);
                                } else {
                                    "true".equals(scaling);
                                }
                            } else if ("codec".equalsIgnoreCase(attributeName)) {
                                mediaFile.codec = this.parser.getAttributeValue(j);
                            }
                        }
                    } else {
                        //Unsupported or invalid vast tag
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Unhandled creative start tag: " + eventName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Every end tag lowers the level, matching the increment for each start tag.
                    crtTagLevel--;
                    // The Creative end tag stops the loop before the level check.
                    if ("Creative".equalsIgnoreCase(eventName)) {
                        done = true;
                    } else if ("CreativeExtensions".equalsIgnoreCase(eventName)) {
                        // Leaving CreativeExtensions; later end tags write fields again.
                        ignore = false;
                    } else if (!ignore) {
                        if ("Duration".equalsIgnoreCase(eventName)) {
                            // Duration, like VideoClicks, ClickThrough and MediaFile below, is
                            // written to creative.linear, so a Linear start tag must come first.
                            creative.linear.duration = text;
                            // parseDuration takes no argument and is called right after duration
                            // is stored, while text still holds the Duration content.
                            creative.linear.durationValue = parseDuration();
                        } else if ("Tracking".equalsIgnoreCase(eventName)) {
                            if (tracking != null) {
                                tracking.url = cleanText(text);
                                if (creative != null) {
                                    if (creative.linear != null) {
                                        // Once the creative has a Linear element every Tracking
                                        // goes to its list, including ones inside a Companion;
                                        // only without Linear does it go to the open companion,
                                        // and with neither it is dropped.
                                        creative.linear.trackings.add(tracking);
                                    } else if (companion != null) {
                                        companion.trackings.add(tracking);
                                    }
                                }
                                // Reset in all cases so the next Tracking start tag does not warn.
                                tracking = null;
                            }
                        } else if ("Companion".equalsIgnoreCase(eventName)) {
                            //Companion end tag
                            if (creative != null) {
                                // The companion is appended only when a CompanionAds container
                                // exists; otherwise it stays open.
                                if (creative.companionAds != null) {
                                    if (companion != null) {
                                        creative.companionAds.companions.add(companion);
                                        companion = null;
                                    }
                                }
                            }
                        } else if ("ClickThrough".equalsIgnoreCase(eventName)) {
                            // This needs a VideoClicks start tag before ClickThrough, since
                            // videoClicks is created there.
                            creative.linear.videoClicks.clickThroughUrl = cleanText(text);
                        } else if ("ClickTracking".equalsIgnoreCase(eventName)) {
                            if (clickTracking != null) {
                                // Same pattern for click tracking and custom clicks: clean the
                                // text, append to videoClicks, reset.
                                clickTracking.value = cleanText(text);
                                creative.linear.videoClicks.clickTrackings.add(clickTracking);
                                clickTracking = null;
                            }
                        } else if ("CustomClick".equalsIgnoreCase(eventName)) {
                            if (customClick != null) {
                                customClick.value = cleanText(text);
                                creative.linear.videoClicks.customClicks.add(customClick);
                                customClick = null;
                            }
                        } else if ("MediaFile".equalsIgnoreCase(eventName)) {
                            //MediaFile end tag
                            if (mediaFile != null) {
                                // The media URL is the element's text, cleaned by the inherited
                                // cleanText.
                                mediaFile.url = cleanText(text);
                                creative.linear.mediaFiles.add(mediaFile);
                                mediaFile = null;
                            }
                        }
                    }

                    // For example, a Creative whose closing tag is missing reaches the closing
                    // Creatives tag with the level at 0, which takes it to -1 and ends the
                    // creative there.
                    if(crtTagLevel < 0) {
                        //The document is missing a closing tag
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Missed Creative close");
                        done = true;
                    }
                    break;
                default:
                    if(eventType == XmlPullParser.TEXT) {
                        // Same text handling as in parseAd; end tags read the latest text event.
                        text = this.parser.getText();
                    }
                    break;
            }

            //Stay on the closing tag so the caller advances past it
            if (!done) {
                // When done, the parser stays on the closing tag so parseAd's own next() moves
                // past it.
                eventType = this.parser.next();
            }
        }
        // The creative is appended whatever it contains, and this needs ad.inLine to be set.
        ad.inLine.creatives.add(creative);
        // Cleared so the next Creative start tag in parseAd does not warn about overwriting.
        creative = null;
    }

    /**
     * Decides whether the current ad is added to the document; it checks structure only, not the
     * content of URLs or media files.
     */
    public final boolean isValidAd() {
        if (ad.inLine == null && ad.wrapper == null) {
            CnCLogger.Log.warn("Vast ad missing valid second level");
            // An Ad with neither an InLine nor a wrapper is rejected.
            return false;
        } else if (ad.inLine != null &&
                (ad.inLine.adTitle == null ||
                        ad.inLine.creatives.size() == 0 ||
                        ad.inLine.impressions.size() == 0)) {
            //Inline ads require a title, a creative and an impression
            CnCLogger.Log.warn("Vast Inline element missing required fields");
            // For example, an InLine with a title and one creative but no Impression fails here
            // and is not added.
            return false;
        }
        // A wrapper-only ad and an inline ad with a title, a creative and an impression both pass.
        return true;
    }

    @Override
    public VastAdSet parse(Reader vastXmlReader) throws VastParserException {

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, tag and attribute names are matched by their local
            // name.
            pullParserFactory.setNamespaceAware(true);

            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(vastXmlReader);

            // parseDocument takes the parser in its current state, the start of the document,
            // right after setInput.
            return parseDocument(parser);
        } catch (XmlPullParserException e) {
            // Syntax errors carry code 3 and the position reported by the pull parser.
            throw new VastParserException("Line "
                    + e.getLineNumber()
                    + " column "
                    + e.getColumnNumber(), 3, e);
        } catch (IOException e) {
            // Read failures from the reader carry code 2.
            throw new VastParserException("IO Error", 2, e);
        }
    }

    /**
     * Walks the whole document, storing the VAST version and passing each Ad element to parseAd.
     */
    public VastAdSet parseDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        this.parser = parser;
        // A new result for each call, so ads from an earlier document are not carried over.
        document = new VastAdSet();

        int eventType = this.parser.getEventType();
        boolean done = false;
        // Counts only VAST start tags; it serves to detect an Ad that appears before the root
        // element.
        int crtTagLevel = 0;

        //Parse the document
        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            String eventName = this.parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Start tag " + eventName);

                    if ("Ad".equalsIgnoreCase(eventName)) {
                        //Check to make sure we've seen vast tag before opening Ad tag
                        if(crtTagLevel < 1) {
                            // The warning is logged and the ad is still parsed.
                            CnCLogger.Log.warn("VAST Document missed root tag");
                        }
                        // parseAd returns with the parser on the tag that ended the ad, and the
                        // next() at the bottom of this loop steps past it.
                        parseAd();
                    } else if ("VAST".equalsIgnoreCase(eventName)) {
                        crtTagLevel++;
                        // Only the first version attribute is used; the loop stops once it is
                        // found.
                        for (int i = 0; i < this.parser.getAttributeCount(); i++) {
                            if ("version".equalsIgnoreCase(this.parser.getAttributeName(i))) {
                                document.version = this.parser.getAttributeValue(i);
                                break;
                            }
                        }
                    } else {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Unhandled start tag: " + eventName);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("VAST".equalsIgnoreCase(eventName)) {
                        // Stops at the closing VAST tag; anything after it is not read.
                        done = true;
                    }
                    break;
                default:
                    if(eventType == XmlPullParser.TEXT) {
                        // Text is recorded here as well, so the shared field also holds text from
                        // outside an Ad.
                        text = this.parser.getText();
                    }
                    break;
            }

            if (!done) {
                eventType = this.parser.next();
            }
        }
        // The document is returned even when no closing VAST tag was found, since the loop also
        // ends at the end of the input.
        return document;
    }
}
