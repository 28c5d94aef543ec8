package start;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
    private Screens screens;
    private String origin;
    private Consumer<Map<String, Object>> out;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FlutterActivity host = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        engine = host.getFlutterEngine();
        out = line -> {
            synchronized (Start.class) {
                System.out.println(JSONObject.wrap(line));
            }
        };
        dart = new Dart(engine, out);
        screens = new Screens(host, out);
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.script", "start/example.jsonl")))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    step(new JSONObject(origin == null ? line : line.replace("{origin}", origin)));
                    screens.step();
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
        } else if (line.has("castDevice")) {
            JSONObject device = line.getJSONObject("castDevice");
            CastContext.getSharedInstance(app).addDiscoveredDevice(app, new CastDevice(device.getString("id"), device.getString("name")));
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
        } else if (line.has("device")) {
            Device.apply(line.getJSONObject("device"));
            Dart.pass(10);
        } else if (line.has("wait")) {
            Dart.pass(line.getLong("wait"));
        } else if (line.has("page")) {
            screens.page(line.getString("page"));
        } else if (line.has("widgetList")) {
            screens.widgetList(line.getString("widgetList"), line.getInt("appWidgetId"));
        } else if (line.has("stored")) {
            JSONObject stored = line.getJSONObject("stored");
            app.getSharedPreferences(stored.getString("prefs"), 0).edit().putString(stored.getString("key"), stored.getString("value")).commit();
        } else if (line.has("serve")) {
            serve(line.getString("serve"));
        }
    }

    /** Serves a folder's files on 127.0.0.1; later lines name its address as {origin}. */
    private void serve(String folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get(folder, exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        out.accept(Dart.line("serving", folder, "origin", origin));
    }

    /** JSON to the codec's values; {"base64":S} stands for bytes. */
    private static Object toJava(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).length() == 1 && ((JSONObject) json).has("base64")) {
            return Base64.decode(((JSONObject) json).optString("base64"), Base64.DEFAULT);
        } else if (json instanceof JSONObject) {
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
