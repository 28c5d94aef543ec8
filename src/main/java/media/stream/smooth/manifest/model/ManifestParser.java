/*
 * Turns a Smooth Streaming manifest XML stream into a SmoothManifest object tree. parseManifest
 * builds a DOM, reads the root attributes into a SmoothManifest, and then walks the root's
 * children. Each StreamIndex child becomes a StreamIndex that holds QualityLevel and Chunk
 * objects, and each Protection child adds ProtectionInfo entries. Chunk start times are built up
 * across consecutive c elements from their t and d attributes. Any exception thrown inside the
 * parsing block, including ones caused by missing required attributes or bad numbers, is logged at
 * debug level and rethrown as ParserException.
 */
package media.stream.smooth.manifest.model;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.InputStream;
import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to parse a Smooth Manifest.
 */
public final class ManifestParser {

	/**
	 * Create a ManifestParser
	 * @return ManifestParser
	 */
    public static ManifestParser createParser()
    {
        // The parser has no fields, so each instance is independent and can be used for any number
        // of parseManifest calls.
        ManifestParser parser = new ManifestParser();
        return parser;
    }

    /**
     * Parse a manifest from a stream
     * @param stream The manifest stream
     * @param baseUrl The base URL prepended to the chunk URL templates
     * @return SmoothManifest object
     * @throws ParserException if the manifest cannot be parsed
     */
    public SmoothManifest parseManifest(InputStream stream, String baseUrl)  throws ParserException
    {
        SmoothManifest result;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so that external entities are never resolved
        try {
            // Rejecting any DOCTYPE stops the DOM builder from loading DTDs or external entities.
            // The exception leads to the fallback below when the underlying implementation does
            // not recognise this feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // This weaker fallback still leaves DOCTYPE declarations allowed, but it keeps entity
            // references from being expanded into the tree.
            factory.setExpandEntityReferences(false);
        }

        try {
            Document doc = factory.newDocumentBuilder().parse(stream);
            Element rootElement = doc.getDocumentElement();

            NamedNodeMap rootAttributes = rootElement.getAttributes();
            Node timeScale = rootAttributes.getNamedItem("TimeScale");

            // TimeScale is optional, and a missing one defaults to the same value SmoothManifest
            // uses as its field default.
            long timeScaleNumber = (timeScale != null ? Long.parseLong(timeScale.getNodeValue()) : 10000000L);

            // MajorVersion, MinorVersion and Duration are required. getNamedItem returns null for
            // an absent attribute, so getNodeValue throws NullPointerException, which the catch
            // below turns into ParserException.
            int majorVersion = Integer.parseInt(rootAttributes.getNamedItem("MajorVersion").getNodeValue());
            int minorVersion = Integer.parseInt(rootAttributes.getNamedItem("MinorVersion").getNodeValue());
            long duration = Long.parseLong(rootAttributes.getNamedItem("Duration").getNodeValue());

            result = new SmoothManifest(majorVersion, minorVersion, duration, timeScaleNumber);

            NodeList striChildNodes = rootElement.getChildNodes();
            // getChildNodes also counts text and comment nodes, so this only rejects a root with
            // no children at all. A root holding only whitespace passes and yields a manifest with
            // no stream indexes.
            if(striChildNodes.getLength() == 0)
            {
                throw new UnsupportedException("No StreamIndex elements found.");
            }
            for( int i = 0; i < striChildNodes.getLength(); ++i )
            {
                Node n = striChildNodes.item(i);
                // Children with names other than StreamIndex and Protection, including whitespace
                // text nodes, are skipped without error.
                if(n.getNodeName().equals("StreamIndex"))
                {
                    NamedNodeMap attrs = n.getAttributes();
                    Node type = attrs.getNamedItem("Type");
                    // Type, Chunks and Url are required in the same way as the root attributes.
                    // The other attributes fall back to empty strings or 0.
                    String typeString = type.getNodeValue();
                    Node name = attrs.getNamedItem("Name");
                    String nameString = (name != null ? name.getNodeValue() : "");
                    Node language = attrs.getNamedItem("Language");
                    String languageString = (language != null ? language.getNodeValue() : "");
                    Node subtype = attrs.getNamedItem("Subtype");
                    // Subtype defaults to null rather than "". The text StreamIndex constructor
                    // rejects an empty or unknown subtype, so a text stream without Subtype makes
                    // the whole parse fail.
                    String subtypeString = (subtype != null ? subtype.getNodeValue() : null);
                    Node index = attrs.getNamedItem("Index");
                    int indexInt = (index != null ? Integer.parseInt(index.getNodeValue()) : 0);
                    int chunks = Integer.parseInt(attrs.getNamedItem("Chunks").getNodeValue());
                    Node qualityLevels = attrs.getNamedItem("QualityLevels");
                    int qualityLevelInt = (qualityLevels != null ? Integer.parseInt(qualityLevels.getNodeValue()) : 0);
                    Node maxWidth = attrs.getNamedItem("MaxWidth");
                    int maxWidthInt = (maxWidth != null ? Integer.parseInt(maxWidth.getNodeValue()) : 0);
                    Node maxHeight = attrs.getNamedItem("MaxHeight");
                    int maxHeightInt = (maxHeight != null ? Integer.parseInt(maxHeight.getNodeValue()) : 0);
                    Node displayWidth = attrs.getNamedItem("DisplayWidth");
                    int displayWidthInt = (displayWidth != null ? Integer.parseInt(displayWidth.getNodeValue()) : 0);
                    Node displayHeight = attrs.getNamedItem("DisplayHeight");
                    int displayHeightInt = (displayHeight != null ? Integer.parseInt(displayHeight.getNodeValue()) : 0);
                    String url = attrs.getNamedItem("Url").getNodeValue();

                    StreamIndex currentStreamIndex = null;
                    // Type chooses the matching StreamIndex constructor. Each constructor accepts
                    // only its own type, and any other Type value aborts the parse.
                    if(typeString.equals("audio"))
                    {
                        currentStreamIndex = new StreamIndex(typeString, indexInt, languageString, nameString, chunks, qualityLevelInt, url);
                    }
                    else if(typeString.equals("video"))
                    {
                        currentStreamIndex = new StreamIndex(typeString, indexInt, nameString, maxWidthInt, maxHeightInt, displayWidthInt, displayHeightInt, chunks, qualityLevelInt, url);
                    }
                    else if(typeString.equals("text"))
                    {
                        currentStreamIndex = new StreamIndex(typeString, indexInt, languageString, nameString, subtypeString, chunks, qualityLevelInt, url);
                    }
                    else
                    {
                        throw new InvalidParameterException("Unsupported StreamIndex type: " + typeString);
                    }
                    NodeList qualityAndChunkNodes = n.getChildNodes();
                    // As with the root, only a StreamIndex with no child nodes at all is rejected,
                    // so a child made only of whitespace still passes.
                    if(qualityAndChunkNodes.getLength() == 0)
                    {
                        throw new InvalidParameterException("No QualityLevel elements found.");
                    }
                    // previousTime holds the previous chunk's raw t value, or -1. timeElem is the
                    // running start time handed to each new Chunk.
                    long previousTime = -1;
                    long timeElem = 0;
                    int qualityLevelCounter = 0;
                    for( int j = 0; j < qualityAndChunkNodes.getLength(); ++j )
                    {
                        Node qualityChunkNode = qualityAndChunkNodes.item(j);
                        if(qualityChunkNode.getNodeName().equals("QualityLevel"))
                        {
                            qualityLevelCounter++;
                            NamedNodeMap qAttrs = qualityChunkNode.getAttributes();
                            Node qIndex = qAttrs.getNamedItem("Index");
                            int qIndexInt = (qIndex != null ? Integer.parseInt(qIndex.getNodeValue()) : 0);
                            Node qBitrate = qAttrs.getNamedItem("Bitrate");
                            // Bitrate is the only required QualityLevel attribute. Audio-only and
                            // video-only values are read for every type, and only the constructor
                            // chosen below uses them.
                            long qBitrateInt = Long.parseLong(qBitrate.getNodeValue());
                            Node qfourCC = qAttrs.getNamedItem("FourCC");
                            String qfourCCString = (qfourCC != null ? qfourCC.getNodeValue() : "");
                            Node qMaxWidth = qAttrs.getNamedItem("MaxWidth");
                            int qMaxWidthInt = (qMaxWidth != null ? Integer.parseInt(qMaxWidth.getNodeValue()) : 0);
                            Node qMaxHeight = qAttrs.getNamedItem("MaxHeight");
                            int qMaxHeightInt = (qMaxHeight != null ? Integer.parseInt(qMaxHeight.getNodeValue()) : 0);
                            Node qWidth = qAttrs.getNamedItem("Width");
                            int qWidthInt = (qWidth != null ? Integer.parseInt(qWidth.getNodeValue()) : 0);
                            Node qHeight = qAttrs.getNamedItem("Height");
                            int qHeightInt = (qHeight != null ? Integer.parseInt(qHeight.getNodeValue()) : 0);
                            Node qCodecPrivateData = qAttrs.getNamedItem("CodecPrivateData");
                            String qCodecPrivateDataString = (qCodecPrivateData != null ? qCodecPrivateData.getNodeValue() : "");
                            Node qSamplingRate = qAttrs.getNamedItem("SamplingRate");
                            int qSamplingRateInt = (qSamplingRate != null ? Integer.parseInt(qSamplingRate.getNodeValue()) : 0);
                            Node qChannels = qAttrs.getNamedItem("Channels");
                            int qChannelsInt = (qChannels != null ? Integer.parseInt(qChannels.getNodeValue()) : 0);
                            Node qBitsPerSample = qAttrs.getNamedItem("BitsPerSample");
                            int qBitsPerSampleInt = (qBitsPerSample != null ? Integer.parseInt(qBitsPerSample.getNodeValue()) : 0);
                            Node qPacketSize = qAttrs.getNamedItem("PacketSize");
                            int qPacketSizeInt = (qPacketSize != null ? Integer.parseInt(qPacketSize.getNodeValue()) : 0);
                            Node qAudioTag = qAttrs.getNamedItem("AudioTag");
                            int qAudioTagInt = (qAudioTag != null ? Integer.parseInt(qAudioTag.getNodeValue()) : 0);
                            Node qWaveFormatEx = qAttrs.getNamedItem("WaveFormatEx");
                            String qWaveFormatExString = (qWaveFormatEx != null ? qWaveFormatEx.getNodeValue() : "");

                            QualityLevel ql = null;
                            if(typeString.equals("audio"))
                            {
                                ql = new QualityLevel(typeString, qIndexInt, qBitrateInt, qfourCCString, qSamplingRateInt, qChannelsInt, qBitsPerSampleInt, qPacketSizeInt, qAudioTagInt, qCodecPrivateDataString, qWaveFormatExString);
                            }
                            else if(typeString.equals("video"))
                            {
                                ql = new QualityLevel(typeString, qIndexInt, qBitrateInt, qfourCCString, qMaxWidthInt, qMaxHeightInt, qWidthInt, qHeightInt, qCodecPrivateDataString);
                            }
                            else if(typeString.equals("text"))
                            {
                                ql = new QualityLevel(typeString, qIndexInt, qBitrateInt, qfourCCString);
                            }
                            // Quality levels keep their document order, as do chunks, even when
                            // the two kinds of element are interleaved.
                            currentStreamIndex.addQualityLevel(ql);
                        }
                        else if(qualityChunkNode.getNodeName().equals("c"))
                        {
                            NamedNodeMap chunkAttrs = qualityChunkNode.getAttributes();
                            Node cIndex = chunkAttrs.getNamedItem("n");
                            long cIndexLong = (cIndex != null ? Long.parseLong(cIndex.getNodeValue()) : -1);
                            Node timestamp = chunkAttrs.getNamedItem("t");
                            long cTimestampLong = (timestamp != null ? Long.parseLong(timestamp.getNodeValue()) : -1);
                            // An explicit t resets the running start time. Without one, the chunk
                            // starts where the previous chunk ended.
                            if(timestamp != null)
                            {
                                timeElem = cTimestampLong;
                            }
                            Node cDuration = chunkAttrs.getNamedItem("d");
                            long cDurationLong = (cDuration != null ? Long.parseLong(cDuration.getNodeValue()) : -1);
                            // A chunk must have t or d, because without either its start time or
                            // length cannot be derived.
                            if(cTimestampLong == -1 && cDurationLong == -1)
                            {
                                throw new InvalidParameterException("No d or t found in chunk.");
                            }
                            // This catches a chunk without t that follows a chunk with t but no d.
                            // For example, t=100 with no d leaves timeElem at 100 and previousTime
                            // at 100, so a following chunk with only d trips the check. A
                            // following chunk that repeats t=100 is rejected too.
                            if(previousTime > -1 && timeElem == previousTime)
                            {
                                throw new InvalidParameterException("No t found in chunk. Previous chunk had t but no d");
                            }
                            // The template joins baseUrl and the stream's Url with "/".
                            // Chunk.buildUrl later fills in {bitrate} and {start time} from
                            // startTime, which is timeElem here. The timestamp argument keeps the
                            // raw t, or -1 when t is missing.
                            Chunk chunk = new Chunk(cIndexLong, cDurationLong, baseUrl + "/" + url, timeElem, cTimestampLong);
                            currentStreamIndex.addChunk(chunk);
                            // A missing d adds 0. For example, t=0 d=20 followed by two chunks
                            // with only d=20 gives start times 0, 20 and 40.
                            timeElem += (cDurationLong != -1 ? cDurationLong : 0);
                            previousTime = cTimestampLong;
                        }
                    }
                    // A QualityLevels attribute that is missing or 0 is replaced by the number of
                    // QualityLevel children actually found. A nonzero attribute is kept even when
                    // it does not match that number.
                    if(qualityLevelInt==0 && qualityLevelCounter > 0)
                    {
                        qualityLevelInt = qualityLevelCounter;
                    }
                    currentStreamIndex.setQualityLevelCount(qualityLevelInt);
                    result.addStreamIndex(currentStreamIndex);
                }
                else if(n.getNodeName().equals("Protection"))
                {
                    // A Protection element must hold at least one ProtectionHeader. Every header
                    // found adds its own ProtectionInfo, in document order.
                    boolean hasProtectionHeader = false;
                    NodeList playReadyNodes = n.getChildNodes();

                    for( int j = 0; j < playReadyNodes.getLength(); ++j) {
                        Node protectionHeader = playReadyNodes.item(j);
                        if (protectionHeader.getNodeName().equals("ProtectionHeader")) {
                            // SystemID is required. The content is the header's full text content,
                            // taken unchanged.
                            String systemId = protectionHeader.getAttributes().getNamedItem("SystemID").getNodeValue();
                            String content = protectionHeader.getTextContent();
                            ProtectionInfo protInfo = new ProtectionInfo(systemId, content);
                            result.addProtection(protInfo);
                            hasProtectionHeader = true;
                        }
                    }
                    if(!hasProtectionHeader)
                    {
                        throw new InvalidParameterException("Did not find ProtectionHeader" + "in Protection element.");
                    }

                }

            }

        } catch (Exception e) {
		// The UnsupportedException and InvalidParameterException thrown above are caught here as
		// well, so callers only ever see ParserException from the parsing block.
		CnCLogger log = CnCLogger.Log;
		if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			log.debug(ManifestParser.class.getName(), "Exception Handled, logged for tracking.", e);
		}
           // The original exception is kept as the cause, and its message becomes the
           // ParserException message.
           throw new ParserException(e.getMessage(), e);
        }

        // result is assigned only inside the try block, and every failure there throws. Reaching
        // this return therefore means the whole document was processed.
        return result;
    }
}
