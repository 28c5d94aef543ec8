/*
 * Declares two suspending parsers, each turning one input string into a map keyed by strings.
 */
package f.h.f.p.parser;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface OpportunityPlacementParser {
    Object parseOpportunity(String string, Continuation<? super Map<String, ?>> continuation);

    Object parsePlacement(String string, Continuation<? super Map<String, ?>> continuation);
}
