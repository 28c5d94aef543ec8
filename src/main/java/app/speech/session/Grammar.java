package app.speech.session;

import app.speech.engine.core.data.tree.Node;
import app.speech.engine.core.data.tree.nodes.DictNode;

/** A grammar the transaction names in its grammar list. */
public class Grammar {
    public final String id;
    public final String type;

    public Grammar(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public Node toNode() {
        DictNode node = new DictNode();
        node.putString("id", id);
        node.putString("type", type);
        return node;
    }
}
