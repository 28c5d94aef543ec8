// Stand-in for the speech vendor's toolkit (not served): one response of a transaction.
package app.speech.engine.core.net.transaction;

import app.speech.engine.core.data.tree.nodes.DictNode;

public class TransactionResponse {
    public final String name;
    public final DictNode params;
    public final boolean isFinal;

    public TransactionResponse(String name, DictNode params, boolean isFinal) {
        this.name = name;
        this.params = params;
        this.isFinal = isFinal;
    }

    public String getName() {
        return name;
    }

    public DictNode getParams() {
        return params;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
