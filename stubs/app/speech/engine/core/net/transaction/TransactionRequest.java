// Stand-in for the speech vendor's toolkit (not served): a transaction's command, header, audio
// parameter name, timeout and parameters.
package app.speech.engine.core.net.transaction;

import java.util.ArrayList;
import java.util.List;

import app.speech.engine.core.data.tree.nodes.DictNode;
import app.speech.engine.core.net.RequestParam;

public class TransactionRequest {
    public final String command;
    public final DictNode header;
    public final String audioParam;
    public final int timeoutMs;
    public final List<RequestParam> params = new ArrayList<>();

    public TransactionRequest(String command, DictNode header, String audioParam, int timeoutMs) {
        this.command = command;
        this.header = header;
        this.audioParam = audioParam;
        this.timeoutMs = timeoutMs;
    }

    public void addParam(RequestParam param) {
        params.add(param);
    }

    public DictNode getParam(String name) {
        for (RequestParam param : params) {
            if (param.name.equals(name)) {
                return param.dict;
            }
        }
        return null;
    }
}
