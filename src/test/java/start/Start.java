package start;

import android.app.Application;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app on Robolectric and plays the Dart side from a file of JSON lines
 * (-Dstart.script, default start/example.jsonl), printing one JSON line for each result.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Application app;
    private FlutterEngine engine;
    private Dart dart;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        dart = new Dart(engine, line -> {
            synchronized (Start.class) {
                System.out.println(JSONObject.wrap(line));
            }
        });
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.script", "start/example.jsonl")))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    step(new JSONObject(line));
                }
            }
        }
    }

    private void step(JSONObject line) throws Exception {
        if (line.has("attach")) {
            engine.getPlugins().add((FlutterPlugin) Class.forName(line.getString("attach")).getDeclaredConstructor().newInstance());
        } else if (line.has("call")) {
            dart.call(line.getString("call"), line.getString("method"), toJava(line.opt("args")));
        } else if (line.has("listen")) {
            dart.listen(line.getString("listen"), toJava(line.opt("args")));
        } else if (line.has("answer")) {
            dart.answer(line.getString("answer"), line.getString("method"), toJava(line.opt("result")));
            Dart.pass(10);
        } else if (line.has("broadcast")) {
            JSONObject spec = line.getJSONObject("broadcast");
            Intent intent = new Intent(spec.getString("action"));
            JSONObject extras = spec.optJSONObject("extras");
            for (Iterator<String> keys = extras == null ? new ArrayList<String>().iterator() : extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, String.valueOf(extras.get(key)));
            }
            app.sendBroadcast(intent);
            Dart.pass(10);
        } else if (line.has("serve")) {
            DeviceHost.serve(line.getString("serve"), line.getInt("port"), line.optString("folder"));
        } else if (line.has("wait")) {
            Dart.pass(line.getLong("wait"));
        }
    }

    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
