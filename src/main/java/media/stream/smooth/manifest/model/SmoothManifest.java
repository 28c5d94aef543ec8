package media.stream.smooth.manifest.model;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a smooth streaming manifest
 *
 */
public class SmoothManifest implements Cloneable {

   public int majorVersion;
   public int minorVersion;
   public long duration;
   /**
    * The default of 10,000,000 ticks per second means durations and chunk times count
    * 100-nanosecond units unless TimeScale says otherwise.
    */
   public long timeScale = 10000000L;

   public List<StreamIndex> streamIndexes = new LinkedList<StreamIndex>();
   public List<ProtectionInfo> protections = new LinkedList<ProtectionInfo>();

    public SmoothManifest() { }

    /**
     * Creates a SmoothManifest from a stream using the base URL string
     * @param stream The stream
     * @param baseUrl The base URL string
     * @return The created SmoothManifest
     * @throws ParserException if the manifest cannot be parsed
     */
    public static SmoothManifest parse(InputStream stream, String baseUrl) throws ParserException {
        if (stream == null)
        {
            // Checked here so that a null stream raises NullPointerException directly, instead of
            // being wrapped in the parser's ParserException.
            throw new NullPointerException("playlist");
        }

        SmoothManifest manifest = ManifestParser.createParser().parseManifest(stream, baseUrl);
        return manifest;
    }

/**
 * Creates a SmoothManifest with majorVersion, minorVersion, duration
 * @param majorVersion The major version
 * @param minorVersion The minor version
 * @param duration The duration
 */
    public SmoothManifest(int majorVersion, int minorVersion, long duration) {
        this();
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.duration = duration;
        // Forces the default scale. The four-argument constructor delegates here and then
        // overwrites it, so that assignment must stay after the delegation.
        this.timeScale = 10000000;
    }

    /**
     * Creates a SmoothManifest with majorVersion, minorVersion, duration, timeScale
     * @param majorVersion The major version
     * @param minorVersion The minor version
     * @param duration The duration
     * @param timeScale The time scale
     */
    public SmoothManifest(int majorVersion, int minorVersion, long duration, long timeScale) {
        this(majorVersion, minorVersion, duration);
        // Must follow the delegated call, which has just reset timeScale to the default.
        this.timeScale = timeScale;
    }

    /**
     * Adds the Protection element
     * @param protection The protection element to add
     */
    public void addProtection(ProtectionInfo protection) {
        this.protections.add(protection);
    }

    /**
     * Adds the StreamIndex element
     * @param streamIndex The stream index element to add
     */
    public void addStreamIndex(StreamIndex streamIndex) {
        this.streamIndexes.add(streamIndex);
    }

@Override
public SmoothManifest clone() throws CloneNotSupportedException {
	super.clone();

	SmoothManifest result = new SmoothManifest(this.majorVersion, this.minorVersion, duration, timeScale);

	return result;
}

    /**
     * Gets The SmoothManifest duration.
     * @return The SmoothManifest duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Gets The SmoothManifest protection element list
     * @return The SmoothManifest protection element list
     */
    public List<ProtectionInfo> getProtections() {
        // Returns the live list, so changes made by the caller alter this manifest.
        return protections;
    }

    /**
     * Gets The SmoothManifest stream index element list
     * @return The SmoothManifest stream index element list
     */
    public List<StreamIndex> getStreamIndexes() {
        // Returns the live list. Adding a StreamIndex here has the same effect as addStreamIndex.
        return streamIndexes;
    }

    /**
     * Gets The SmoothManifest time scale
     * @return The SmoothManifest time scale
     */
    public long getTimeScale() {
        return timeScale;
    }

@Override
public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	builder.append("<SmoothStreamingMedia ");
	builder.append("MajorVersion=\"");
	builder.append(majorVersion);
	builder.append("\" ");
	builder.append("MinorVersion=\"");
	builder.append(minorVersion);
	builder.append("\" ");
	builder.append("Duration=\"");
	builder.append(duration);
	builder.append("\" ");
	builder.append("TimeScale=\"");
	builder.append(timeScale);
	builder.append("\">\n");

	// All StreamIndex elements are written before all Protection elements, whatever their order in
	// the parsed document.
	for (StreamIndex streamIndex : streamIndexes) {
		builder.append(streamIndex.toString());
	}

	for (ProtectionInfo protection : protections) {
		builder.append(protection.toString());
	}

	builder.append("</SmoothStreamingMedia>");

	return builder.toString();
}


}
