// Stand-in for the speech vendor's toolkit (not served): a node of the data tree that requests and
// responses carry.
package app.speech.engine.core.data.tree;

import org.json.JSONException;

public abstract class Node {
    /** This node as a JSON value; bytes as Base64 when withBytes, else left out (null). */
    public abstract Object toJsonValue(boolean withBytes) throws JSONException;
}
