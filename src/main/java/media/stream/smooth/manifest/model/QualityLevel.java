package media.stream.smooth.manifest.model;

import android.text.TextUtils;

import java.security.InvalidParameterException;

/**
 * Represents quality elements in a StreamIndex.
 */

public class QualityLevel implements Cloneable {

    public int index;
    public long bitrate;
    public int samplingRate;
    public int channels;
    public String codecPrivateData;
    public String fourCC;
    public String waveFormatEx;

    public int maxHeight;
    public int maxWidth;
    public int width;
    public int height;

    public int bitsPerSample;
    public int packetSize;
    public int audioTag;

    /**
     * One of "audio", "video" or "text". Each constructor accepts only its own type, and toString
     * and clone branch on this value.
     */
    public String streamType;

    public QualityLevel() {}

    /**
     * Creates a QualityLevel with streamType of type audio with index, bitrate, fourCC, samplingRate, channels, bitsPerSample, packetSize, audioTag, codecPrivateData, waveFormatEx.
     * @throws InvalidParameterException if streamType is not "audio"
     * @param streamType The type: "audio"
     * @param index The index
     * @param bitrate The bitrate
     * @param fourCC The fourCC
     * @param samplingRate The sampling rate
     * @param channels The channel count
     * @param bitsPerSample The bits per sample
     * @param packetSize The packet size
     * @param audioTag The audio tag
     * @param codecPrivateData The codecPrivateData
     * @param waveFormatEx The WaveformatEx
     */
    public QualityLevel(String streamType, int index, long bitrate, String fourCC, int samplingRate, int channels, int bitsPerSample, int packetSize, int audioTag, String codecPrivateData, String waveFormatEx) {
        this();

        // The type is checked before any field is set. A null streamType throws
        // NullPointerException rather than InvalidParameterException.
        if( !streamType.equals("audio") )
        {
            throw new InvalidParameterException("Trying to create an audio quality level with " + streamType + " type data.");
        }

        this.streamType = streamType;
        this.index = index;
        this.bitrate = bitrate;
        this.fourCC = fourCC;
        this.samplingRate = samplingRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.packetSize = packetSize;
        this.audioTag = audioTag;
        this.maxHeight = 0;
        this.maxWidth = 0;
        this.codecPrivateData = codecPrivateData;
        this.waveFormatEx = waveFormatEx;
    }

    /**
     * Creates a QualityLevel with streamType of type text with index, bitrate, fourCC
     * @throws InvalidParameterException if streamType is not "text"
     * @param streamType The type: "text"
     * @param index The index
     * @param bitrate The bitrate
     * @param fourCC The fourCC
     */
    public QualityLevel(String streamType, int index, long bitrate, String fourCC) {
        this();

        // Only index, bitrate and fourCC are kept. Every other numeric field stays 0 and
        // codecPrivateData and waveFormatEx stay null, so toString prints no extra attributes for
        // text.
        if( !streamType.equals("text") )
        {
            throw new InvalidParameterException("Trying to create a text quality level with " + streamType + " type data.");
        }

        this.streamType = streamType;
        this.index = index;
        this.bitrate = bitrate;
        this.fourCC = fourCC;
    }

    /**
     * Creates a QualityLevel with streamType of type video with index, bitrate, fourCC, maxWidth, maxHeight, width, height, codecPrivateData.
     * @throws InvalidParameterException if streamType is not "video"
     * @param streamType The type: "video"
     * @param index The index
     * @param bitrate The bitrate
     * @param fourCC The fourCC
     * @param maxWidth The maximum width
     * @param maxHeight The maximum height
     * @param width The width
     * @param height The height
     * @param codecPrivateData The codecPrivateData
     */
    public QualityLevel(String streamType, int index, long bitrate, String fourCC, int maxWidth, int maxHeight, int width, int height, String codecPrivateData) {
        this();

        if( !streamType.equals("video") )
        {
            throw new InvalidParameterException("Trying to create an video quality level with " + streamType + " type data.");
        }

        this.streamType = streamType;
        this.index = index;
        this.bitrate = bitrate;
        this.fourCC = fourCC;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.width = width;
        this.height = height;
        this.codecPrivateData = codecPrivateData;

        // The audio-only fields are zeroed and waveFormatEx is set to "". toString never prints
        // them for a video level anyway.
        this.samplingRate = 0;
        this.channels = 0;
        this.bitsPerSample = 0;
        this.packetSize = 0;
        this.audioTag = 0;
        this.waveFormatEx = "";

    }

    /**
     * Gets the  QualityLevel bitrate
     * @return the  QualityLevel bitrate
     */
    public long getBitrate() {
        return bitrate;
    }

    /**
     * Gets the  QualityLevel channel count
     * @return the  QualityLevel channel count
     */
    public int getChannels() {
        return channels;
    }

    @Override
    public QualityLevel clone() throws CloneNotSupportedException {
        super.clone();
        // Rebuilt through the constructor that matches streamType, so only the fields that
        // constructor takes are carried over. For example, a video level's samplingRate is not
        // copied.
        if( this.streamType.equals("audio") )
        {
            QualityLevel result = new QualityLevel(this.streamType, this.index, this.bitrate, this.fourCC, this.samplingRate, this.channels, this.bitsPerSample, this.packetSize, this.audioTag, this.codecPrivateData, this.waveFormatEx);
            return result;
        }
        else if( this.streamType.equals("video") )
        {
            QualityLevel result = new QualityLevel(this.streamType, this.index, this.bitrate, this.fourCC, this.maxWidth, this.maxHeight, this.width, this.height, this.codecPrivateData);
            return result;
        }
        else if( this.streamType.equals("text"))
        {
            QualityLevel result = new QualityLevel(this.streamType, this.index, this.bitrate, this.fourCC);
            return result;
        }
        return null;
    }

    /**
     * Gets the maximum height of the  QualityLevel
     * @return the maximum height of the QualityLevel
     */
    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Gets the maximum width of the  QualityLevel.
     * @return the maximum width of the QualityLevel
     */
    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Sets the  QualityLevel index
     * @param index The QualityLevel index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "<QualityLevel ");
        builder.append( "Index=\"");
        builder.append( index );
        builder.append( "\" ");
        builder.append( "Bitrate=\"");
        builder.append( bitrate );
        builder.append( "\" ");

        // fourCC must be non-null here. The parser supplies "" when FourCC is absent, and the
        // attribute is then left out.
        if( fourCC.length() > 0 )
        {
            builder.append( "FourCC=\"");
            builder.append( fourCC );
            builder.append( "\" ");
        }
        // Numeric attributes are written only when positive. A 0 that the parser stored for a
        // missing attribute therefore round-trips as absent.
        if(streamType.equals("audio"))
        {
            if(samplingRate > 0)
            {
                builder.append( "SamplingRate=\"");
                builder.append( samplingRate );
                builder.append( "\" ");
            }
            if(channels > 0)
            {
                builder.append( "Channels=\"");
                builder.append( channels );
                builder.append( "\" ");
            }
            if(bitsPerSample > 0)
            {
                builder.append( "BitsPerSample=\"");
                builder.append( bitsPerSample );
                builder.append( "\" ");
            }
            if(packetSize > 0)
            {
                builder.append( "PacketSize=\"");
                builder.append( packetSize );
                builder.append( "\" ");
            }
            if(audioTag > 0)
            {
                builder.append( "AudioTag=\"");
                builder.append( audioTag );
                builder.append( "\" ");
            }
            // TextUtils.isEmpty treats null and "" alike, so either one leaves the attribute out.
            if( !TextUtils.isEmpty(waveFormatEx) )
            {
                builder.append( "WaveFormatEx=\"");
                builder.append( waveFormatEx );
                builder.append( "\" ");
            }
        }
        else if(streamType.equals("video"))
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
            if(width > 0)
            {
                builder.append( "Width=\"");
                builder.append( width );
                builder.append( "\" ");
            }
            if(height > 0)
            {
                builder.append( "Height=\"");
                builder.append( height );
                builder.append( "\" ");
            }
        }
        // Checked for every type, after the type-specific attributes. The text constructor leaves
        // codecPrivateData null, so text levels never print it.
        if( !TextUtils.isEmpty(codecPrivateData) )
        {
            builder.append( "CodecPrivateData=\"");
            builder.append( codecPrivateData );
            builder.append( "\" ");
        }

        builder.append( "/>\n");
        return builder.toString();
    }

}
