package media.stream.smooth.manifest.model;

/**
 * Represents a chunk (c) element in a StreamIndex element.
 */
public class Chunk implements Cloneable
{
    /**
     * Stored as -1 by the parser when the chunk has no d attribute.
     */
    public long duration;
    public long index;
    public long timestamp;
    public String urlTemplate;
    public long startTime;
    public String type;

    /**
     * Derived from type in setType; assigning the public type field directly leaves this code out
     * of step.
     */
    public int typeCode;

    public Chunk()
    {

    }

    /**
     * Creates a Chunk with index, duration, urlTemplate, startTime, timestamp with no type
     * @param index The index of the chunk
     * @param duration The duration of the chunk
     * @param urlTemplate The url template to use to download the chunk
     * @param startTime The start time of the chunk
     * @param timestamp The timestamp of the chunk
     */
    public Chunk(long index, long duration, String urlTemplate, long startTime, long timestamp)
    {
        this(index, duration, urlTemplate, startTime, timestamp, null);
    }

    /**
     * Creates a Chunk with index, duration, urlTemplate, startTime, timestamp and type
     * @param index The index of the chunk
     * @param duration The duration of the chunk
     * @param urlTemplate The url template to use to download the chunk
     * @param startTime The start time of the chunk
     * @param timestamp The timestamp of the chunk
     * @param type The type of the chunk
     */
    public Chunk(long index, long duration, String urlTemplate, long startTime, long timestamp, String type)
    {
        this();
        this.index = index;
        this.duration = duration;
        this.urlTemplate = urlTemplate;
        this.startTime = startTime;
        this.timestamp = timestamp;
        // Goes through setType so typeCode matches type; a null type gives code 2.
        setType(type);
    }

    @Override
    public Chunk clone() throws CloneNotSupportedException
    {
        Chunk temp = (Chunk) super.clone();

        temp.index = this.index;
        temp.duration = this.duration;
        temp.urlTemplate = this.urlTemplate;
        temp.startTime = this.startTime;
        temp.type = this.type;
        temp.typeCode = this.typeCode;
        temp.timestamp = this.timestamp;

        return temp;
    }

    /**
     * Returns the duration of the chunk
     * @return The duration of the chunk
     */
    public long getDuration()
    {
        return duration;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Sets the stream type and derives the numeric type code from it
     * (none and video: 2, audio: 3, any other type: 4).
     * @param type The stream type, may be null
     */
    public void setType(final String type)
    {
        this.type = type;
        // The comparison is case-sensitive, so "Audio" or "Video" falls through to code 4.
        int val = 2;
        if (this.type != null)
        {
            if (this.type.equals("audio"))
            {
                val = 3;
            }
            else if (this.type.equals("video"))
            {
                val = 2;
            }
            else
            {
                val = 4;
            }
        }
        this.typeCode = val;
    }

    public String buildUrl(long bitrate)
    {
        // Replaces every occurrence of both placeholders. For example,
        // "QualityLevels({bitrate})/Fragments(video={start time})" with bitrate 1500000 and
        // startTime 20000000 gives "QualityLevels(1500000)/Fragments(video=20000000)". A null
        // template throws NullPointerException.
        String val = urlTemplate.replace("{bitrate}", Long.toString(bitrate)).replace("{start time}", Long.toString(startTime));
        return val;
    }

    @Override
    public String toString()
    {
        // Negative fields are omitted. The parser stores -1 for an absent n, t or d, so a chunk
        // read without t also prints without t.
        return "<c " + (index >= 0 ? "n=\"" + index + "\" " : "")
                + (timestamp >= 0 ? "t=\"" + timestamp + "\" " : "")
                + (duration >= 0 ? "d=\"" + duration + "\" " : "")
                +  " />\n";
    }

}
