/*
 * Abstract base for how a DASH representation addresses its segments, holding timescale,
 * presentation time offset and an optional Initialization. Bandwidth and representation id are set
 * after construction through chainable setters that return this. Subclasses define the first and
 * last segment index, the segment count, the URL for an index, the source URL and copy.
 * getExtraContent writes the initialization as nested XML.
 */
package app.dash.manifest;

import android.text.TextUtils;

import java.util.List;

public abstract class Representation2 extends MpdElement {
    public final Initialization initialization;
    public int bandwidth;

    public final long timescale;
    public final long presentationTimeOffset;
    public String representationId;

    public Representation2(String name, String attributeString1, String attributeString2, String innerContent, List<MpdElement> extraChilds, long timescale, long presentationTimeOffset, Initialization initialization) {
        super(name, attributeString1, attributeString2, innerContent, extraChilds);
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.initialization = initialization;
    }

    public String getInitializationUrl() {
        // Null when there is no initialization or its source URL is empty; otherwise the
        // initialization's own URL.
        return initialization == null || TextUtils.isEmpty(initialization.getSourceUrl()) ? null : initialization.getUrl();
    }

    public Initialization getInitialization() {
        return initialization;
    }

    /**
     * Defaults to false; SegmentList overrides it to true.
     */
    public boolean isSegmentList() {
        return false;
    }

    /**
     * Defaults to false; SegmentTemplate overrides it to true.
     */
    public boolean isSegmentTemplate(){
        return false;
    }

    public abstract List<String> getSegmentUrls(long absoluteStartTimeMs);

    /**
     * Returns this so copy implementations can chain both setters onto a new instance.
     */
    public Representation2 setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
        return this;
    }

    public Representation2 setRepresentationId(String representationId) {
        this.representationId = representationId;
        return this;
    }

    @Override
    public String getExtraContent(int level) {
        StringBuffer sb = new StringBuffer();
        if (initialization != null) {
            sb.append(initialization.toXmlIndented(level));
        }
        return sb.toString();
    }

    public abstract String getSourceUrl();

    /**
     * A new element of the same kind with the same values, so a representation can change its
     * source URL without changing the element it inherited.
     */
    public abstract Representation2 copy();

    public abstract int getLastSegmentIndex(long availabilityStartTimeMs);

    public abstract int getSegmentCount(long timeDiffFromStartMs);

    public abstract String getSegmentUrl(int index);

    /**
     * Defaults to null; only SegmentList returns entries.
     */
    public SegmentUrl getSegmentUrlEntry(int index) {
        return null;
    }

    public abstract int getFirstSegmentIndex();
}
