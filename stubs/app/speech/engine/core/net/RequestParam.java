// Stand-in for the speech vendor's toolkit (not served): a named parameter of a transaction.
package app.speech.engine.core.net;

import app.speech.engine.core.data.tree.nodes.DictNode;

public class RequestParam {
    public final String name;
    public final DictNode dict;

    public RequestParam(String name, DictNode dict) {
        this.name = name;
        this.dict = dict;
    }
}
