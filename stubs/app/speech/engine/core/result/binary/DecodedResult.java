// Stand-in for the speech vendor's toolkit (not served): a decoded binary result, best alternative first.
package app.speech.engine.core.result.binary;

import java.util.List;

public final class DecodedResult {
    public final List<Alternative> alternatives;

    public DecodedResult(List<Alternative> alternatives) {
        this.alternatives = alternatives;
    }

    public int getAlternativeCount() {
        return alternatives.size();
    }

    public Alternative getAlternative(int index) {
        return alternatives.get(index);
    }
}
