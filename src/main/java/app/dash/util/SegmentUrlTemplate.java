package app.dash.util;

import android.webkit.URLUtil;

import java.util.Locale;

/**
 * A SegmentTemplate media or initialization attribute: $RepresentationID$, $Number$, $Bandwidth$
 * and $Time$, the last three with an optional %0Nd width, and $$ for a dollar sign.
 */
public final class SegmentUrlTemplate {

    private String templateString;

    private SegmentUrlTemplate(String templateString) {
        this.templateString = templateString;
    }

    public static SegmentUrlTemplate compile(String template) {
        return new SegmentUrlTemplate(template);
    }

    public String getTemplateString() {
        return templateString;
    }

    /**
     * Moves an absolute template under the new base, as MpdElement.resolveUrl does for URLs: it keeps
     * only its last part, which the template's owner resolves against its own rewritten source URL.
     */
    public void resolveBaseUrl(String baseUrl) {
        if (URLUtil.isValidUrl(templateString) && templateString.lastIndexOf('/') != -1) {
            templateString = templateString.substring(templateString.lastIndexOf('/') + 1);
        }
    }

    public String buildUri(String representationId, int number, int bandwidth, long time) {
        StringBuilder out = new StringBuilder();
        int position = 0;
        while (position < templateString.length()) {
            int start = templateString.indexOf('$', position);
            int end = start == -1 ? -1 : templateString.indexOf('$', start + 1);
            if (end == -1) {
                out.append(templateString, position, templateString.length());
                break;
            }
            out.append(templateString, position, start);
            String identifier = templateString.substring(start + 1, end);
            String format = "%01d";
            int formatStart = identifier.indexOf('%');
            if (formatStart != -1) {
                format = identifier.substring(formatStart);
                identifier = identifier.substring(0, formatStart);
            }
            if (identifier.isEmpty()) {
                out.append('$');
            } else if (identifier.equals("RepresentationID")) {
                out.append(representationId);
            } else if (identifier.equals("Number")) {
                out.append(String.format(Locale.US, format, number));
            } else if (identifier.equals("Bandwidth")) {
                out.append(String.format(Locale.US, format, bandwidth));
            } else if (identifier.equals("Time")) {
                out.append(String.format(Locale.US, format, time));
            } else {
                throw new IllegalArgumentException("Invalid template identifier: " + identifier);
            }
            position = end + 1;
        }
        return out.toString();
    }
}
