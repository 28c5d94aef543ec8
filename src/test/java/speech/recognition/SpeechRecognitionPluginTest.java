package speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.speech.SpeechRecognizer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.plugins.speech.engine.TvSpeechRecognizer;
import app.speech.session.JsonEvent;
import speech.recognition.model.ErrorKind;
import start.Dart;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionPluginTest {
    private static final String CHANNEL = "horizon_voice_recognition";
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final SpeechRecognitionPlugin plugin = new SpeechRecognitionPlugin();

    private Dart attach() {
        FlutterEngine engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        engine.getPlugins().add(plugin);
        Dart dart = new Dart(engine, line -> {
            if (line.containsKey("event")) {
                events.add(line);
            }
        });
        for (String stream : new String[] {"state", "result", "error", "audionLevel"}) {
            dart.listen(CHANNEL + "/" + stream, null);
        }
        return dart;
    }

    private List<Object> values(String stream) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> event : new ArrayList<>(events)) {
            if (event.get("event").equals(CHANNEL + "/" + stream)) {
                values.add(event.get("value"));
            }
        }
        return values;
    }

    @Test
    public void phoneSendsTheRecognizersTopResultItsLevelAndItsErrorToDart() {
        Dart dart = attach();
        dart.call(CHANNEL, "initialize", Map.of("language", "en-US"));
        dart.call(CHANNEL, "executeRecognition", null);
        Device.recognizer(List.of(6.5f), List.of("evening news", "evening muse"), 0);
        dart.call(CHANNEL, "executeRecognition", null);
        Device.recognizer(List.of(), List.of(), SpeechRecognizer.ERROR_NO_MATCH);

        assertEquals(List.of(6.5), values("audionLevel"));
        assertEquals(List.of("listening", "stopped", "listening", "stopped"), values("state"));
        assertEquals("evening news", ((Map<?, ?>) values("result").get(0)).get("query"));
        assertEquals(ErrorKind.LiteralNotRecognized.code, ((Map<?, ?>) values("error").get(0)).get("code"));
    }

    @Test
    public void tvRecordsUntilTheEndOfSpeechAndSendsTheCloudsAnswerToDart() {
        Device.feature("android.software.leanback");
        ByteBuffer tone = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; i++) {
            tone.putShort((short) (i < 3200 ? 0 : 8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        Device.microphone(tone.array());
        Dart dart = attach();
        dart.call(CHANNEL, "initialize", Map.of("language", "eng-USA", "contextTag", "tv_search",
                "sessionURL", "nmsp://APP_ID@127.0.0.1:443", "appKey", "00ff10ab"));
        dart.call(CHANNEL, "executeRecognition", null);
        Dart.pass(2000);

        assertEquals(List.of("listening", "stopped"), values("state"));
        assertTrue(values("audionLevel").stream().anyMatch(level -> ((Double) level) > 60));
        assertEquals(ErrorKind.LiteralNotRecognized.code, ((Map<?, ?>) values("error").get(0)).get("code"));
    }

    @Test
    public void tvSearchesMediaAndSetsChannelsByTheStationsOfTheAppServer() throws Exception {
        Device.feature("android.software.leanback");
        Dart dart = attach();
        dart.call(CHANNEL, "initialize", Map.of("sessionURL", "nmsp://APP_ID@127.0.0.1:443", "appKey", "00ff"));
        TvSpeechRecognizer tv = (TvSpeechRecognizer) plugin.speechRecognizer;
        JsonEvent search = new JsonEvent();
        search.json = new JSONObject().put("intent", "nuance_tv_media_search").put("mediaName", "Evening News");
        tv.onInterpretation(null, search);
        JsonEvent channel = new JsonEvent();
        channel.json = new JSONObject().put("intent", "nuance_tv_channel_set").put("mediaName", "Five");
        tv.query = "five";
        tv.onInterpretation(null, channel);
        tv.onFinished(null, null);
        tv.onInterpretation(null, channel);
        tv.onServiceResponse(null, new JSONObject("{\"stations\":[\"st-5\"],\"channelName\":\"Five\"}"));
        tv.onFinished(null, null);
        Dart.pass(10);

        assertEquals("Evening News", ((Map<?, ?>) values("result").get(0)).get("response"));
        assertEquals(List.of("st-5"), ((Map<?, ?>) values("result").get(1)).get("stationIds"));
        assertEquals(List.of(ErrorKind.ChannelNotFound.code), values("error").stream().map(e -> ((Map<?, ?>) e).get("code")).collect(java.util.stream.Collectors.toList()));
    }
}
