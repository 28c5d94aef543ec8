// Stand-in for the speech vendor's toolkit (not served): a binary node.
package app.speech.engine.core.data.tree.nodes;

import android.util.Base64;

import app.speech.engine.core.data.tree.Node;

public class BytesNode extends Node {
    public final byte[] value;

    public BytesNode(byte[] value) {
        this.value = value;
    }

    @Override
    public Object toJsonValue(boolean withBytes) {
        return withBytes ? Base64.encodeToString(value, Base64.NO_WRAP) : null;
    }
}
