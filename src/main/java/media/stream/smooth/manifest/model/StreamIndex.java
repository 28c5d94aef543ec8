package media.stream.smooth.manifest.model;

import android.text.TextUtils;

import com.briridor.virtuososdk.hssmanifest.impl.HSSConstants;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Represents StreamIndex elements in a SmoothManifest.
 */

public class StreamIndex implements Cloneable {

    public int index;
    public String language;
    public String subtype;
    public String name;
    /**
     * Holds the Chunks attribute as declared. addChunk does not update it, so it can differ from
     * chunks.size().
     */
    public int chunkCount;
    /**
     * The parser replaces a missing or 0 QualityLevels value with the number of QualityLevel
     * children it read.
     */
    public int qualityLevelCount;
    public String url;
    /**
     * One of "audio", "video" or "text", enforced by the matching constructor. addChunk copies it
     * onto every chunk.
     */
    public String streamType;

    public int maxHeight;
    public int maxWidth;
    public int displayWidth;
    public int displayHeight;

    public List<QualityLevel> qualityLevels = new LinkedList<QualityLevel>();
    public List<Chunk> chunks = new LinkedList<Chunk>();

    public StreamIndex() { }

    /**
     * Creates a StreamIndex with streamType of type video with index, name, maxWidth, maxHeight, displayWidth, displayHeight, chunkCount, qualityLevelCount, and url.
     * @throws InvalidParameterException if streamType is not "video"
     * @param streamType The type: "video"
     * @param index The index
     * @param name The name
     * @param maxWidth The maximum width
     * @param maxHeight The maximum height
     * @param displayWidth The display width
     * @param displayHeight The display height
     * @param chunkCount The chunk count
     * @param qualityLevelCount The quality level count
     * @param url The url
     */
    public StreamIndex(String streamType, int index, String name, int maxWidth, int maxHeight, int displayWidth, int displayHeight, int chunkCount, int qualityLevelCount, String url) {
        this();

        // A null streamType throws NullPointerException before this check can report the type.
        if( !streamType.equals("video") )
        {
            throw new InvalidParameterException("Tried to use video stream index constructor using " + streamType + " stream index type data.");
        }

        this.streamType = streamType;
        this.index = index;
        this.name = name;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.chunkCount = chunkCount;
        this.qualityLevelCount = qualityLevelCount;
        this.url = url;
        // language and subtype are set to "" because toString calls language.length() and would
        // throw on null. name is not defaulted, so it must be non-null for toString.
        this.language = "";
        this.subtype = "";
    }

    /**
     * Creates a StreamIndex with streamType of type audio with index, language, name, chunkCount, qualityLevelCount, and url.
     * @throws InvalidParameterException if streamType is not "audio"
     * @param streamType The type: "audio"
     * @param index The index
     * @param language The language, may be null
     * @param name The name
     * @param chunkCount The chunk count
     * @param qualityLevelCount The quality level count
     * @param url The url
     */
    public StreamIndex(String streamType, int index, String language, String name, int chunkCount, int qualityLevelCount, String url) {
        this();

        if( !streamType.equals("audio") )
        {
            throw new InvalidParameterException("Tried to use audio stream index constructor using " + streamType + " stream index type data.");
        }

        // A null language becomes "" for the same reason; an empty string passes through
        // unchanged.
        String lang = language;
        if(lang == null)
        {
            lang = "";
        }

        this.streamType = streamType;
        this.index = index;
        this.language = lang;
        this.name = name;
        this.chunkCount = chunkCount;
        this.qualityLevelCount = qualityLevelCount;
        this.url = url;
        this.maxHeight = 0;
        this.maxWidth = 0;
        this.displayWidth = 0;
        this.displayHeight = 0;
        this.subtype = "";

    }

    /**
     * Creates a StreamIndex with streamType of type text with index, language, name, subtype, chunkCount, qualityLevelCount, and url.
     * @throws InvalidParameterException if streamType is not "text" or the subtype is not an allowed one
     * @param streamType The type: "text"
     * @param index The index
     * @param language The language, may be null
     * @param name The name
     * @param subtype The subtype
     * @param chunkCount The chunk count
     * @param qualityLevelCount The quality level count
     * @param url The url
     */
    public StreamIndex(String streamType, int index, String language, String name, String subtype, int chunkCount, int qualityLevelCount, String url) {
        this();

        if( !streamType.equals("text") )
        {
            throw new InvalidParameterException("Tried to use text stream index constructor using " + streamType + " stream index type data.");
        }

        // subtype must be non-empty and contained in HSSConstants.TEXT_SUBTYPES. The check runs before any
        // field is assigned, so a rejected index is never half-built.
        if(TextUtils.isEmpty(subtype) || !HSSConstants.TEXT_SUBTYPES.contains(subtype))
        {
            throw new InvalidParameterException("Segment Subtype not defined as one of: " + Arrays.toString(HSSConstants.TEXT_SUBTYPES.toArray(new String[0])));
        }

        this.streamType = streamType;
        this.index = index;
        // Null and "" both become "".
        this.language = (TextUtils.isEmpty(language) ? "" : language);
        this.name = name;
        this.chunkCount = chunkCount;
        this.qualityLevelCount = qualityLevelCount;
        this.url = url;
        this.maxHeight = 0;
        this.maxWidth = 0;
        this.displayWidth = 0;
        this.displayHeight = 0;
        this.subtype = subtype;
    }

    /**
     * Adds Chunk to the StreamIndex
     * @param chunk The chunk to add
     */
    public void addChunk(Chunk chunk) {
        // Overwrites whatever type the chunk had with this index's type, so typeCode follows the
        // stream: audio 3, video 2, text 4. This must precede add so the stored chunk is already
        // stamped.
        chunk.setType(streamType);
        chunks.add(chunk);
    }

    /**
     * Adds the QualityLevel element
     * @param qualityLevel The quality level to add
     */
    public void addQualityLevel(QualityLevel qualityLevel) {
        qualityLevels.add(qualityLevel);
    }

    /**
     * Gets the StreamIndex chunk list
     * @return The StreamIndex chunk list
     */
    public List<Chunk> getChunks() {
        // Returns the live list. Chunks added through it skip the type stamping that addChunk
        // performs.
        return chunks;
    }

    @Override
    public StreamIndex clone() throws CloneNotSupportedException {
        super.clone();
        // Rebuilt from the constructor for streamType with scalar attributes only, so the result
        // starts with empty qualityLevels and chunks lists.
        if( this.streamType.equals("audio") )
        {
            StreamIndex result = new StreamIndex(this.streamType, this.index, this.language, this.name, this.chunkCount, this.qualityLevelCount, this.url);
            return result;
        }
        else if( this.streamType.equals("video"))
        {
            StreamIndex result = new StreamIndex(this.streamType, this.index, this.name, this.maxWidth, this.maxHeight, this.displayWidth, this.displayHeight, this.chunkCount, this.qualityLevelCount, this.url);
            return result;
        }
        else if( this.streamType.equals("text"))
        {
            StreamIndex result = new StreamIndex(this.streamType, this.index, this.language, this.name, this.subtype, this.chunkCount, this.qualityLevelCount, this.url);
            return result;
        }
        return null;
    }

    /**
     * Gets the StreamIndex quality level list
     * @return The StreamIndex quality level list
     */
    public List<QualityLevel> getQualityLevels() {
        return qualityLevels;
    }

    /**
     * Sets the StreamIndex maximum height
     * @param maxHeight The max height
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Sets the StreamIndex maximum width
     * @param maxWidth The max width
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Sets the StreamIndex quality level count
     * @param qualityLevelCount The quality level count
     */
    public void setQualityLevelCount(int qualityLevelCount) {
        this.qualityLevelCount = qualityLevelCount;
    }

    /**
     * Gets the StreamIndex type
     * @return The StreamIndex type
     */
    public String getStreamType() {
        return streamType;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<StreamIndex ");

        builder.append("Type=\"");
        builder.append( streamType );
        builder.append( "\" ");
        builder.append( "Index=\"");
        builder.append( index );
        builder.append( "\" ");

        // language and name must be non-null here. The constructors guarantee language, and the
        // parser supplies "" for a missing Name.
        if( language.length() > 0 )
        {
            builder.append( "Language=\"");
            builder.append( language );
            builder.append( "\" ");
        }

        if( name.length() > 0 )
        {
            builder.append( "Name=\"");
            builder.append( name );
            builder.append( "\" ");
        }

        builder.append( "Chunks=\"");
        builder.append( chunkCount );
        builder.append( "\" ");
        builder.append( "QualityLevels=\"");
        builder.append( qualityLevelCount );
        builder.append( "\" ");

        // Among the constructors, only the text one sets a non-empty subtype, so Subtype normally
        // appears only on text indexes.
        if(!TextUtils.isEmpty(subtype))
        {
            builder.append( "Subtype=\"");
            builder.append( subtype );
            builder.append( "\" ");
        }

        // Size attributes are written only for video, and only when positive.
        if(streamType.equals("video"))
        {
            if(maxWidth > 0)
            {
                builder.append( "MaxWidth=\"");
                builder.append( maxWidth );
                builder.append( "\" ");
            }
            if(maxHeight > 0)
            {
                builder.append( "MaxHeight=\"");
                builder.append( maxHeight );
                builder.append( "\" ");
            }
            if(displayWidth > 0)
            {
                builder.append( "DisplayWidth=\"");
                builder.append( displayWidth );
                builder.append( "\" ");
            }
            if(displayHeight>0)
            {
                builder.append( "DisplayHeight=\"");
                builder.append( displayHeight );
                builder.append( "\" ");
            }
        }
        builder.append( "Url=\"");
        builder.append( url );
        // Quality levels come before chunks. Each child's toString ends its own line, and the
        // closing tag follows the last one.
        builder.append( "\" >\n");

        for(QualityLevel ql : qualityLevels)
        {
            builder.append( ql.toString() );
        }
        for(Chunk c : chunks)
        {
            builder.append( c.toString() );
        }

        builder.append( "</StreamIndex>");

        return builder.toString();
    }
}
