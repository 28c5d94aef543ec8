// Stand-in for the speech vendor's cloud (its service has closed). It recognises nothing: it
// answers each transaction in the service's response format from what it was sent. Audio with no
// 20 ms frame above 50 dB (see SourcePipe.level) gets an empty final response. Otherwise a
// dictation (NCS_ASR_CMD) gets one empty transcription, binary when REQUEST_INFO asks for
// binary_results; an app transaction (NDSP_ASR_APP_CMD) gets an empty text result, then an NLU
// interpretation whose payload is {"intent": "NO_MATCH", "literal": ""}, then, when the request
// carried appserver_data, the app server's answer: that data sent back.
package app.speech.engine.core.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.speech.engine.core.audio.pipeline.SourcePipe;
import app.speech.engine.core.data.tree.nodes.BytesNode;
import app.speech.engine.core.data.tree.nodes.DictNode;
import app.speech.engine.core.data.tree.nodes.IntNode;
import app.speech.engine.core.data.tree.nodes.ListNode;
import app.speech.engine.core.data.tree.nodes.StringNode;
import app.speech.engine.core.net.transaction.TransactionRequest;
import app.speech.engine.core.net.transaction.TransactionResponse;

public final class SpeechCloud {
    public static final float SOUND_LEVEL_DB = 50;

    private SpeechCloud() {
    }

    public static List<TransactionResponse> answer(TransactionRequest request, short[] audio, int sampleRate) {
        List<TransactionResponse> responses = new ArrayList<>();
        if (!hasSound(audio, sampleRate / 50)) {
            responses.add(new TransactionResponse("empty_final_response", format("empty_final_response"), true));
            return responses;
        }
        DictNode info = request.getParam("REQUEST_INFO");
        DictNode appServerData = info == null ? null : info.getDict("appserver_data");
        if (request.command.equals("NCS_ASR_CMD")) {
            if (info != null && info.getInt("binary_results") != null && info.getInt("binary_results").value == 1) {
                DictNode binary = format("rec_binary_results");
                binary.put("transcription", new BytesNode(emptyBinaryResult()));
                responses.add(new TransactionResponse("rec_binary_results", binary, true));
            } else {
                responses.add(new TransactionResponse("rec_text_results", emptyTextResult(), true));
            }
            return responses;
        }
        boolean echo = appServerData != null && !appServerData.entries.isEmpty();
        responses.add(new TransactionResponse("rec_text_results", emptyTextResult(), false));
        DictNode payload = new DictNode();
        payload.putString("intent", "NO_MATCH");
        payload.putString("literal", "");
        DictNode nlu = new DictNode();
        nlu.putString("status", "success");
        nlu.putString("payload_format", "nlu-json");
        nlu.putString("payload_version", "1");
        nlu.put("payload", payload);
        DictNode interpretation = format("nlu_interpretation_results");
        interpretation.put("nlu_interpretation_results", nlu);
        responses.add(new TransactionResponse("nlu_interpretation_results", interpretation, !echo));
        if (echo) {
            DictNode server = format("appserver_post_results");
            server.put("appserver_results", appServerData);
            responses.add(new TransactionResponse("appserver_post_results", server, true));
        }
        return responses;
    }

    public static boolean hasSound(short[] audio, int frame) {
        for (int i = 0; i + frame <= audio.length; i += frame) {
            if (SourcePipe.level(Arrays.copyOfRange(audio, i, i + frame)) >= SOUND_LEVEL_DB) {
                return true;
            }
        }
        return false;
    }

    private static DictNode format(String resultFormat) {
        DictNode params = new DictNode();
        params.putString("result_format", resultFormat);
        return params;
    }

    private static DictNode emptyTextResult() {
        DictNode text = format("rec_text_results");
        ListNode transcriptions = new ListNode();
        transcriptions.add(new StringNode(""));
        ListNode words = new ListNode();
        words.add(new ListNode());
        ListNode confidences = new ListNode();
        confidences.add(new IntNode(0));
        text.put("transcriptions", transcriptions);
        text.put("words", words);
        text.put("confidences", confidences);
        return text;
    }

    /** One alternative of confidence 0 without words, in ResultDecoder's format. */
    private static byte[] emptyBinaryResult() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
