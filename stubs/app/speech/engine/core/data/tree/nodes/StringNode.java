// Stand-in for the speech vendor's toolkit (not served): a string node.
package app.speech.engine.core.data.tree.nodes;

import app.speech.engine.core.data.tree.Node;

public class StringNode extends Node {
    public final String value;

    public StringNode(String value) {
        this.value = value;
    }

    @Override
    public Object toJsonValue(boolean withBytes) {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
