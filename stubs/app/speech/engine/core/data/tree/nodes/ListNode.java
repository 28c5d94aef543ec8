// Stand-in for the speech vendor's toolkit (not served): a list node.
package app.speech.engine.core.data.tree.nodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.speech.engine.core.data.tree.Node;

public class ListNode extends Node {
    public final List<Node> items = new ArrayList<>();

    public void add(Node node) {
        items.add(node);
    }

    public int size() {
        return items.size();
    }

    public ListNode getList(int index) {
        return (ListNode) items.get(index);
    }

    public DictNode getDict(int index) {
        return (DictNode) items.get(index);
    }

    public StringNode getString(int index) {
        return (StringNode) items.get(index);
    }

    public IntNode getInt(int index) {
        return (IntNode) items.get(index);
    }

    @Override
    public Object toJsonValue(boolean withBytes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Node item : items) {
            Object value = item.toJsonValue(withBytes);
            if (value != null) {
                array.put(value);
            }
        }
        return array;
    }
}
