/*
 * Turns a parsed DAI ad document into a CuePackage, then marks downloaded segments as ad or non-ad
 * against that package's cue points. parseManifest passes the parser's document to toPackage.
 * toPackage sets the package fields, works out an expiry (relative duration first, absolute date
 * as fallback, capped at one day) and adds one cue point per break and one CueAd per entry.
 * assignSegmentsToCues walks the segments once, keeping a running position and a cue index for
 * each track, and reports overlaps to a SegmentVisitor. applyCuesToSegments and segmentsInCues are
 * the two callers of that walk.
 */
package ads.cue;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.dai.document.AdBreak;
import app.dai.document.AdDocument;
import app.dai.document.AdEntry;
import app.dai.document.DaiDocumentParser;
import app.client.ClientBuilder;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentRecord;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CueSegmenter {
    public DaiDocumentParser parser;
    public PlaybackTimer clock;
    /**
     * Seconds in an hour, a minute and a second, matched in order to the parts of a version such
     * as "1h30m0s".
     */
    public static final int[] hmsFactors = {3600, 60, 1};

    public CueSegmenter()
    {
        parser = new DaiDocumentParser();
        // Relative expiries are added to this clock's elapsed time.
        clock = new ClientBuilder().build();
    }

    public CuePackage parseManifest(InputStream data, String assetId)
    {
        // A null document from the parser gives a null package.
        AdDocument document = parser.parse(data);
        if(document != null)
        {
            CuePackage cuePackage = toPackage(document, assetId);
            return cuePackage;
        }
        return null;
    }

    public final long parseDuration(AdDocument document)
    {
        if(TextUtils.isEmpty(document.version))
        {
            return parseExpiryDate(document);
        }
        // Splitting "1h30m0s" on h, m and s gives "1", "30", "0", because the trailing empty part
        // is dropped. That makes 3600+1800+0 seconds, or 5,400,000 ms.
        String[] dateComponents = document.version.split("h|m|s");
        if(dateComponents.length != hmsFactors.length)
        {
            return parseExpiryDate(document);
        }
        long durationMs = 0;
        for (int i = 0; i < hmsFactors.length; ++i) {
            try {
                int val = Integer.parseInt(dateComponents[i]);
                durationMs += (val * hmsFactors[i]) * 1000;
            } catch (NumberFormatException e) {
                // A part that is not a number is logged and counts as zero.
                CnCLogger.Log.warn("Could not parse time from " + dateComponents[i]);
            }
        }
        if(durationMs == 0)
        {
            // An empty version, a wrong number of parts, or a zero total all fall back to the
            // absolute date in source.
            return parseExpiryDate(document);
        }
        return durationMs + clock.getElapsed();
    }

    public final long parseExpiryDate(AdDocument document)
    {
        CnCLogger log = CnCLogger.Log;
        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            log.debug("Parsing valid until time :" + document.source);
        }
        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSZ");
        long validUntilTime = 0;
        try {
            // Fractional seconds are cut to three digits (.123456789 becomes .123) so the S field
            // reads them as milliseconds. A failed parse returns 0, which toPackage replaces with
            // its one-day default.
            String input = document.source.replaceFirst("(\\.\\d{3})\\d+", "$1");
            Date validUntilDate = dfm.parse(input);
            validUntilTime = validUntilDate.getTime();
        } catch (ParseException e) {
            CnCLogger.Log.warn("Could not parse time");
        }

        return validUntilTime;
    }

    public final CuePackage toPackage(AdDocument document, String assetId)
    {
        CuePackage pkg = new CuePackage();
        pkg.breakId = document.name;
        pkg.assetId = assetId;
        pkg.sourceId = document.type;
        // Document times are in seconds and are truncated to milliseconds here.
        pkg.contentOffset = (long)(document.duration * 1000);
        pkg.totalOffset = (long)(document.start * 1000);
        pkg.error = document.label;
        pkg.expiry = parseDuration(document);
        final long DAY = 86400000;
        // An expiry of 0, or one more than a day past the clock's elapsed time, is replaced: a 2h
        // duration is kept, while a 48h one becomes elapsed + 86,400,000.
        if(pkg.expiry == 0 || pkg.expiry - clock.getElapsed() > DAY)
        {
            // Fall back to one day from now
            pkg.expiry = clock.getElapsed() + DAY;
        }

        // Within a break, an entry whose start is 0 is placed right after the previous entry, with
        // end used as its length. A break at 30 with entries of end 10 and 15 gives ads at 30 and
        // 40.
        float offset = 0;
        for(AdBreak breakItem : document.breaks)
        {
            offset = breakItem.start;
            pkg.cuePoints.add(new CuePoint(offset, breakItem.duration));
            for(AdEntry entry : breakItem.entries)
            {
                if(TextUtils.isEmpty(entry.id))
                {
                    // A missing id is built from the package break id, the break name and the
                    // rank, joined by underscores.
                    entry.id = pkg.breakId + "_" + breakItem.name + "_" + entry.rank;
                }
                float start = Float.compare(entry.start, 0) == 0 ? offset : entry.start;
                CueAd ad = new CueAd(entry.id, entry.rank, entry.title, entry.url, entry.mimeType, assetId, document.type, breakItem.name, start, entry.end);
                ad.touchModifyTime();
                pkg.ads.add(ad);
                offset += entry.end;
            }
        }
        // Only the cue points are sorted by start; pkg.ads stays in document order.
        Collections.sort(pkg.cuePoints, new Comparator<CuePoint>() {
            @Override
            public int compare(CuePoint cuePoint, CuePoint other) {
                return Float.compare(cuePoint.getStartTime(), other.getStartTime());
            }
        });

        return pkg;
    }

    /**
     * onSegmentInCue can fire more than once for a segment that overlaps several cues.
     */
    public interface SegmentVisitor {
        void onSegmentOutsideCue(SegmentRecord segment);
        void onSegmentInCue(SegmentRecord segment);
    }

    /**
     * Expects cue points sorted by start and segments in playback order within each track, because
     * each track's cue index only moves forward. Every segment must be a SegmentRecord.
     */
    public final void assignSegmentsToCues(List<IServerDAICuePoint> cuePoints,
                                      List<ISegment> segments,
                                      SegmentVisitor visitor)
    {
        int n = cuePoints.size();
        long[] starts = new long[n];
        long[] ends = new long[n];
        for(int i = 0; i < n; ++i)
        {
            IServerDAICuePoint point = cuePoints.get(i);
            starts[i] = point.getStartTime();
            ends[i] = point.getEndTime();
        }
        String key = "";
        Map<String, Long> cursors = new HashMap<>();
        Map<String, Integer> indecies = new HashMap<>();
        for(ISegment segment : segments)
        {
            SegmentRecord segRecord = (SegmentRecord)segment;
            boolean hasCuePoint = true;
            // States 2 to 5 map to a video, audio, subtitle or caption track. Audio and text
            // tracks are keyed by mime type, so each type keeps its own position.
            switch(segRecord.getState())
            {
                case 2:
                    key = "video";
                hasCuePoint = true;
                break;
                case 4:
                    key = "sub_" + segRecord.getMimeType();
                hasCuePoint = true;
                break;
                case 5:
                    key = "cc_" + segRecord.getMimeType();
                hasCuePoint = true;
                break;
                case 3:
                    key = "audio_" + segRecord.getMimeType();
                hasCuePoint = true;
                break;
                default:
                    hasCuePoint = false;
            }
            if(!hasCuePoint)
            {
                // other segment types are not matched against cue points
                continue;
            }
            Long startLong = cursors.get(key);
            long start = startLong == null ? 0 : startLong;
            // A segment's span runs from its track's running total to that total plus its
            // getFileSize value.
            long end = start + segRecord.getFileSize();
            cursors.put(key, end);
            Integer segIndexInt = indecies.get(key);
            if(segIndexInt == null)
            {
                segIndexInt = 0;
                indecies.put(key, segIndexInt);
            }
            // Once a track is past its last cue, its remaining segments get no callbacks, so their
            // ad flags stay as they were.
            if(segIndexInt >= n)
            {
                continue;
            }
            // Only segments already flagged as ads are reported as outside a cue; other
            // non-overlapping segments are left alone.
            if(overlaps(starts[segIndexInt], ends[segIndexInt], start, end))
            {
                CnCLogger logger = CnCLogger.Log;
                if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    logger.debug("Found segment in cue point: " + "cue: " + starts[segIndexInt] + " - " + ends[segIndexInt] + "  " + "seg: " + start + " - " + end);
                }
                visitor.onSegmentInCue(segRecord);
            }
            else if(segRecord.isAd())
            {
                visitor.onSegmentOutsideCue(segRecord);
            }

            // Cues ending at or before this segment's end are passed over, and any further cue the
            // segment overlaps is reported too. With cues [0,100) and [150,200) and a segment
            // [90,160), both cues report the segment, and the index stays on the second cue for
            // the next segment.
            while(ends[segIndexInt] <= end)
            {
                // Move to the next cue point
                segIndexInt++;
                indecies.put(key, segIndexInt);
                if(segIndexInt >= n)
                {
                    break;
                }
                if(overlaps(starts[segIndexInt], ends[segIndexInt], start, end))
                {
                    visitor.onSegmentInCue(segRecord);
                }
            }
        }
    }

    public boolean overlaps(long start1, long end1, long start2, long end2) {
        // Half-open ranges, so [0,100) and [100,200) do not overlap.
        return (start2 >= start1 && start2  < end1) || (start1 >= start2 && start1 < end2);
    }

    public void applyCuesToSegments(CuePackage cuePackage, IEngVSegmentedFile file, final Context context)
    {
        // With no cue points, the segments' ad flags are left untouched rather than cleared.
        if (cuePackage.cuePoints.size() == 0)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.debug("No cue points, skipping processing manifest segments");
            }
            return;
        }
        // Each callback writes the new ad flag back through update straight away.
        assignSegmentsToCues(cuePackage.getCuePoints(), file.getSegments(context), new SegmentVisitor() {
            @Override
            public void onSegmentOutsideCue(SegmentRecord segment) {

                segment.setAd(false);
                segment.update(context, false);
            }

            @Override
            public void onSegmentInCue(SegmentRecord segment) {

                segment.setAd(true);
                segment.update(context, false);
            }
        });
    }

    public List<SegmentRecord> segmentsInCues(List<IServerDAICuePoint> cuePoints,
                                          List<ISegment> segments)
    {
        final List<SegmentRecord> inCues = new ArrayList<>();
        // A segment overlapping two cues is added twice, and segments outside cues are ignored.
        assignSegmentsToCues(cuePoints, segments, new SegmentVisitor() {
            @Override
            public void onSegmentOutsideCue(SegmentRecord segment) {

            }

            @Override
            public void onSegmentInCue(SegmentRecord segment) {

                inCues.add(segment);
            }
        });
        return inCues;
    }
}
