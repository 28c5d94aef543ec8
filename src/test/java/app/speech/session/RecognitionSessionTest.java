package app.speech.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.speech.engine.core.data.tree.nodes.DictNode;
import app.speech.engine.core.data.tree.nodes.IntNode;
import app.speech.engine.core.data.tree.nodes.ListNode;
import app.speech.engine.core.data.tree.nodes.StringNode;
import app.speech.engine.core.net.CloudServices;
import start.Dart;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class RecognitionSessionTest {
    private final List<String> heard = new ArrayList<>();

    private RecognitionSession session(AssetIdHolder startAudio) throws Exception {
        CloudServices server = ConnectionFactory.getInstance().createConnection(RuntimeEnvironment.getApplication(),
                Uri.parse("nmsp://APP_ID@127.0.0.1:443"), "00ff");
        Recognizer.Options options = new Recognizer.Options();
        options.language = "eng-USA";
        options.speechLength = SpeechLength.Short;
        options.startAudio = startAudio;
        return new RecognitionSession(() -> server, options, new Recognizer.Listener() {
            public void onStartedRecording(Recognizer r) { }
            public void onFinishedRecording(Recognizer r) { }
            public void onRecognition(Recognizer r, PlayerType recognition) { }
            public void onInterpretation(Recognizer r, VastAd interpretation) {
                heard.add(interpretation.getJson().optString("intent"));
            }
            public void onServiceResponse(Recognizer r, JSONObject response) { }
            public void onError(Recognizer r, String suggestion, Exception error) {
                heard.add(error.getMessage());
            }
            public void onFinished(Recognizer r, String suggestion) {
                heard.add("finished");
            }
        }, "tv_search", null, null);
    }

    private static byte[] tone(int silentSamples, int loudSamples) {
        byte[] pcm = new byte[2 * (silentSamples + loudSamples)];
        for (int i = silentSamples; i < silentSamples + loudSamples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void xmlResultsGiveNoInterpretation() throws Exception {
        DictNode params = new DictNode();
        params.putString("result_format", "interp_xml_results");
        params.putString("xml_results", "<result/>");
        assertNull(new ResultParser().parseInterpretation(params));
    }

    @Test
    public void wordsKeepTheirTextConfidenceAndFlags() throws Exception {
        RecognitionSession session = session(null);
        DictNode word = new DictNode();
        word.putString("word", "news\\*no-space-before");
        word.putString("confidence", "0.5");
        ListNode words = new ListNode();
        words.add(word);
        ListNode wordLists = new ListNode();
        wordLists.add(words);
        ListNode transcriptions = new ListNode();
        transcriptions.add(new StringNode("news"));
        ListNode confidences = new ListNode();
        confidences.add(new IntNode(87));
        DictNode params = new DictNode();
        params.put("transcriptions", transcriptions);
        params.put("words", wordLists);
        params.put("confidences", confidences);

        TranscriptionSegment text = (TranscriptionSegment) ((RecognitionResult) session.parseTranscriptionResult(params)).items.get(0);
        Word textWord = (Word) text.get(0);
        assertEquals(87, text.confidence);
        assertEquals("news", textWord.text);
        assertEquals(0.5f, textWord.confidence, 0);
        assertTrue(textWord.noSpaceBefore);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(640);
        out.writeShort(1);
        out.writeUTF("news");
        out.writeByte(1);
        out.writeUTF("n u z");
        out.writeShort(700);
        out.writeInt(120);
        out.writeInt(400);
        TranscriptionSegment binary = (TranscriptionSegment) ((RecognitionResult) session.parseBinaryResult(bytes.toByteArray())).items.get(0);
        Word binaryWord = (Word) binary.get(0);
        assertEquals(640, binary.confidence);
        assertEquals("news", binary.text);
        assertEquals("n u z", binaryWord.phones);
        assertEquals(400, binaryWord.duration);
    }

    @Test
    public void aTransactionStartedDuringTheStartPromptRunsOnceThePromptHasPlayed() throws Exception {
        File prompt = File.createTempFile("prompt", ".pcm");
        Files.write(prompt.toPath(), tone(0, 1600));
        AssetIdHolder startAudio = new AssetIdHolder(prompt.getPath());
        startAudio.load();
        Device.microphone(tone(3200, 8000));

        RecognitionSession session = session(startAudio);
        session.start();
        Dart.pass(3000);

        assertEquals(List.of("NO_MATCH", "finished"), heard);
    }

    @Test(timeout = 20000)
    public void thePromptPlayerStopsAfterItsPromptWhileASecondIsQueued() throws Exception {
        File prompt = File.createTempFile("prompt", ".pcm");
        Files.write(prompt.toPath(), tone(0, 1600));
        RecognitionSession session = session(null);
        session.listener.cancelAudio = new AssetIdHolder(prompt.getPath());
        session.listener.cancelAudio.load();
        session.listener.stopAudio = new AssetIdHolder(prompt.getPath());
        session.listener.stopAudio.load();

        session.sendCancel();
        session.sendStop();
        Dart.pass(1000);

        assertNull(session.connection);
    }
}
