/*
 * Finds ad breaks in a DASH manifest by joining two views of it on period id. readAssetIdentifiers
 * parses the raw manifest bytes as XML and records, for each Period with an id, whether its first
 * AssetIdentifier child carries one fixed scheme URI. parse then walks the periods of the already
 * parsed manifest. Each id recorded as true becomes an AdBreakInfo running from the period start
 * to the end given by getPeriodEnd. The list is returned in one map under the key adBreaks.
 */
package ads.breaks.model;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ads.breaks.PeriodEndKt;
import kotlin.jvm.internal.Intrinsics;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DashAdBreakParser implements AdBreakParser {
    @Override
    public Object parse(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, byte[] manifestBytes, kotlin.coroutines.Continuation<? super Map<String, ? extends List<? extends AdBreakTiming>>> continuation) {
        Map linkedHashMap = new LinkedHashMap();
        // An id missing from this map gives null, which the equality test below treats like false.
        Map<String, Boolean> readAssetIdentifiers = readAssetIdentifiers(manifestBytes);
        List arrayList = new ArrayList();
        int periodCount = manifest.getPeriodCount();
        for (int i = 0; i < periodCount; i++) {
            com.google.android.exoplayer2.source.dash.manifest.Period period = manifest.getPeriod(i);
            Intrinsics.checkNotNullExpressionValue(period, "manifest.getPeriod(i)");
            String periodId = period.id;
            // Periods without an id cannot be matched against the XML and are skipped.
            if (periodId != null) {
                Intrinsics.checkNotNullExpressionValue(periodId, "period.id ?: continue");
                if (Intrinsics.areEqual(readAssetIdentifiers.get(periodId), kotlin.coroutines.jvm.internal.Boxing.boxBoolean(true))) {
                    // Mask 500 sets bits 4, 16, 32, 64, 128 and 256 but not 8. Type therefore
                    // stays basic, while metadata, opportunityType and the nullable fields take
                    // their defaults.
                    arrayList.add(new AdBreakInfo(period.startMs, PeriodEndKt.getPeriodEnd(manifest, i), null, "basic", null, null, null, null, null, 500, null));
                }
            }
        }
        // The list is stored even when empty, so callers always find the adBreaks key.
        linkedHashMap.put("adBreaks", arrayList);
        return linkedHashMap;
    }

    /**
     * Null bytes yield an empty map without any parsing. A period id seen twice keeps the value
     * from the later Period, because put overwrites. Any parse failure propagates through
     * sneakyThrow.
     */
    public final Map<String, Boolean> readAssetIdentifiers(byte[] manifestBytes) {
        try {
            Map<String, Boolean> assetIdentifiers = new LinkedHashMap<>();
            if (manifestBytes != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The manifest comes from outside; external entities must not be resolved.
                factory.setExpandEntityReferences(false);
                // Each feature is tried on its own, so a parser that rejects one still receives
                // the others.
                setFeatureIfSupported(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(manifestBytes));
                if (document != null) {
                    // Matches elements named exactly Period at any depth, in document order.
                    NodeList periods = document.getElementsByTagName("Period");
                    if (periods != null) {
                        int periodCount = periods.getLength();
                        for (int i = 0; i < periodCount; i++) {
                            Node period = periods.item(i);
                            if (period != null) {
                                // Only direct children are scanned, so an AssetIdentifier nested
                                // deeper is not found. Text and other nodes fail the name check.
                                NodeList children = period.getChildNodes();
                                if (children != null) {
                                    int childCount = children.getLength();
                                    for (int j = 0; j < childCount; j++) {
                                        Node child = children.item(j);
                                        // Only the first AssetIdentifier of a period is considered.
                                        if (child != null && Intrinsics.areEqual("AssetIdentifier", child.getNodeName())) {
                                            // The key is the id attribute of the Period, not of
                                            // the AssetIdentifier.
                                            NamedNodeMap periodAttributes = period.getAttributes();
                                            if (periodAttributes != null) {
                                                Node idNode = periodAttributes.getNamedItem("id");
                                                if (idNode != null) {
                                                    String periodId = idNode.getNodeValue();
                                                    if (periodId != null) {
                                                        NamedNodeMap childAttributes = child.getAttributes();
                                                        Node schemeNode;
                                                        String schemeIdUri;
                                                        // A missing attribute map or schemeIdUri gives null,
                                                        // which fails the comparison and stores false.
                                                        if (childAttributes != null
                                                                && (schemeNode = childAttributes.getNamedItem("schemeIdUri"))
                                                                != null) {
                                                            schemeIdUri = schemeNode.getNodeValue();
                                                        } else {
                                                            schemeIdUri = null;
                                                        }
                                                        // A period is marked as an ad break when its asset identifier uses this scheme.
                                                        assetIdentifiers.put(periodId,
                                                                Intrinsics.areEqual("urn:smpte:ul:060E2B34.01040101.01200900.00000000",
                                                                schemeIdUri));
                                                    }
                                                }
                                            }
                                            // The loop ends here even when the Period has no id,
                                            // so that period adds no entry.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return assetIdentifiers;
        } catch (Throwable throwable) {
            // The caught throwable is rethrown as it is, not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only ParserConfigurationException is absorbed, so an unsupported feature is skipped instead
     * of failing the parse.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ignored) {
            // The platform parser does not support this feature.
        }
    }

    // Rethrows checked parser exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable itself is thrown. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
