// Stand-in for the speech vendor's toolkit (not served): a dictionary node, keys in insertion order.
package app.speech.engine.core.data.tree.nodes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.speech.engine.core.data.tree.Node;

public class DictNode extends Node {
    public final Map<String, Node> entries = new LinkedHashMap<>();

    public void put(String key, Node node) {
        entries.put(key, node);
    }

    public void putInt(String key, int value) {
        put(key, new IntNode(value));
    }

    public void putString(String key, String value) {
        put(key, new StringNode(value));
    }

    public Node get(String key) {
        return entries.get(key);
    }

    /** The string node under key; null when absent or of another kind (also for getDict, getList). */
    public StringNode getString(String key) {
        Node node = entries.get(key);
        return node instanceof StringNode ? (StringNode) node : null;
    }

    public IntNode getInt(String key) {
        Node node = entries.get(key);
        return node instanceof IntNode ? (IntNode) node : null;
    }

    public DictNode getDict(String key) {
        Node node = entries.get(key);
        return node instanceof DictNode ? (DictNode) node : null;
    }

    public ListNode getList(String key) {
        Node node = entries.get(key);
        return node instanceof ListNode ? (ListNode) node : null;
    }

    /** Puts every entry into json. */
    public void toJson(JSONObject json, boolean withBytes) throws JSONException {
        for (Map.Entry<String, Node> entry : entries.entrySet()) {
            Object value = entry.getValue().toJsonValue(withBytes);
            if (value != null) {
                json.put(entry.getKey(), value);
            }
        }
    }

    @Override
    public Object toJsonValue(boolean withBytes) throws JSONException {
        JSONObject json = new JSONObject();
        toJson(json, withBytes);
        return json;
    }
}
