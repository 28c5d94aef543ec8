package f.h.f.p.parser;

import java.util.Map;

import m.r.d_2;

/**
 * Each parse call takes raw text plus a continuation for the resulting map.
 */
public interface OpportunityPlacementParser {
    Object parseOpportunity(String string, d_2<? super Map<String, ?>> continuation);

    Object parsePlacement(String string, d_2<? super Map<String, ?>> continuation);
}
