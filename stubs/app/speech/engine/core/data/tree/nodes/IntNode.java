// Stand-in for the speech vendor's toolkit (not served): an integer node.
package app.speech.engine.core.data.tree.nodes;

import app.speech.engine.core.data.tree.Node;

public class IntNode extends Node {
    public final int value;

    public IntNode(int value) {
        this.value = value;
    }

    @Override
    public Object toJsonValue(boolean withBytes) {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
