package start;

import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;


import com.melvato.horizonx.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterCallbackInformation;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric builds HorizonApplication from the manifest, the runner builds MainActivity
 * (whose configure step registers every plug-in) and plays the Dart side and the device from a file
 * of JSON lines (-Dstart.script, default start/example.jsonl), printing one JSON line for each result.
 * An intent line before the activity is built is its launch intent (a cold start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Application app;
    private Intent launch;
    private ActivityController<MainActivity> main;
    private Dart dart;
    private Screens screens;
    private String origin;
    private Dart background;
    private int lineNumber;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpDevice();
        DartExecutor.setCallbackDartSides(executor -> background = new Dart(executor, Start::print));
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> error(e));
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.script", "start/example.jsonl")))) {
            for (String line; (line = in.readLine()) != null; ) {
                lineNumber++;
                if (!line.trim().isEmpty()) {
                    try {
                        step(new JSONObject(origin == null ? line : line.replace("{origin}", origin)));
                        if (screens != null) {
                            screens.step();
                        }
                        printStartedActivities();
                    } catch (Throwable e) {
                        error(e);
                    }
                }
            }
        } finally {
            DartExecutor.setCallbackDartSides(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** What the device has before the app runs: its key store, WorkManager, and music at Android's default index (5). */
    private void setUpDevice() {
        DeviceKeyStore.install();
        DeviceHost.install(app);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private void step(JSONObject line) throws Exception {
        if (line.has("intent") && main == null) {
            launch = intent(line.getJSONObject("intent")).setClass(app, MainActivity.class);
            return;
        }
        // The device and what an earlier run left, which may come before the app starts.
        if (line.has("device")) {
            Device.apply(line.getJSONObject("device"));
            Dart.pass(10);
            return;
        } else if (line.has("stored")) {
            JSONObject stored = line.getJSONObject("stored");
            SharedPreferences.Editor prefs = app.getSharedPreferences(stored.getString("prefs"), 0).edit();
            Object value = stored.get("value");
            if (value instanceof Integer) {
                prefs.putInt(stored.getString("key"), (Integer) value);
            } else if (value instanceof Long) {
                prefs.putLong(stored.getString("key"), (Long) value);
            } else if (value instanceof Boolean) {
                prefs.putBoolean(stored.getString("key"), (Boolean) value);
            } else {
                prefs.putString(stored.getString("key"), stored.getString("value"));
            }
            prefs.commit();
            return;
        } else if (line.has("serve")) {
            serve(line);
            return;
        }
        MainActivity activity = activity();
        if (line.has("intent")) {
            main.newIntent(intent(line.getJSONObject("intent")));
            Dart.pass(10);
        } else if (line.has("call")) {
            dart(line).call(line.getString("call"), line.getString("method"), toJava(line.opt("args")));
        } else if (line.has("listen")) {
            dart(line).listen(line.getString("listen"), toJava(line.opt("args")));
        } else if (line.has("answer")) {
            dart(line).answer(line.getString("answer"), line.getString("method"), toJava(line.opt("result")));
            Dart.pass(10);
        } else if (line.has("castDevice")) {
            JSONObject device = line.getJSONObject("castDevice");
            CastContext.getSharedInstance(app).addDiscoveredDevice(app, new CastDevice(device.getString("id"), device.getString("name")));
            Dart.pass(10);
        } else if (line.has("broadcast")) {
            JSONObject spec = line.getJSONObject("broadcast");
            if (spec.has("class")) {
                // Sent to a manifest receiver, which Android builds anew for each broadcast.
                ((BroadcastReceiver) Class.forName(spec.getString("class")).getDeclaredConstructor().newInstance()).onReceive(app, intent(spec));
            } else {
                app.sendBroadcast(intent(spec));
            }
            Dart.pass(10);
        } else if (line.has("key")) {
            int code = line.getInt("key");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            Dart.pass(10);
        } else if (line.has("result")) {
            JSONObject result = line.getJSONObject("result");
            Intent data = result.has("extras") ? intent(result) : null;
            shadowOf(activity).callOnActivityResult(result.getInt("request"), result.getInt("code"), data);
            Dart.pass(10);
        } else if (line.has("multiWindow")) {
            shadowOf(activity).setInMultiWindowMode(line.getBoolean("multiWindow"));
            activity.onMultiWindowModeChanged(line.getBoolean("multiWindow"), new Configuration(activity.getResources().getConfiguration()));
            Dart.pass(10);
        } else if (line.has("callback")) {
            JSONObject callback = line.getJSONObject("callback");
            FlutterCallbackInformation.register(callback.getLong("handle"),
                    new FlutterCallbackInformation(callback.getString("name"), "", callback.optString("library")));
        } else if (line.has("wait")) {
            Dart.pass(line.getLong("wait"));
        } else if (line.has("page")) {
            screens.page(line.getString("page"));
        } else if (line.has("widgetList")) {
            screens.widgetList(line.getString("widgetList"), line.getInt("appWidgetId"));
        } else if (line.has("widgetTap")) {
            screens.widgetTap(line.getInt("widgetTap"), line.getString("view"), line.getString("class"));
        } else {
            throw new IllegalArgumentException("not a start line: " + line);
        }
    }

    /** The backplane stand-in, or a folder's files, on 127.0.0.1 (at "port", or any); later lines name a folder's address as {origin}. */
    private void serve(JSONObject line) throws Exception {
        if ("backplane".equals(line.getString("serve"))) {
            DeviceHost.backplane(line.getInt("port"));
        } else {
            origin = "http://127.0.0.1:" + DeviceHost.origin(line.optInt("port"), new File(line.getString("serve")), line.optBoolean("afterClockSync")).getAddress().getPort();
            print(Dart.line("serving", line.getString("serve"), "origin", origin));
        }
    }

    /** MainActivity, built and resumed at the first line that needs it, with the Dart side on its engine. */
    private MainActivity activity() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, launch != null ? launch
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // The Dart side joins the engine as it is made; the Dart app runs from the activity's start.
            dart = new Dart(main.create().get().getFlutterEngine(), Start::print);
            screens = new Screens(main.get(), Start::print);
            main.start().postCreate(null).resume().visible();
            Dart.pass(10);
        }
        return main.get();
    }

    /** The Dart side a line is for: the main engine's, or with "engine":"background" the background engine's. */
    private Dart dart(JSONObject line) {
        return "background".equals(line.optString("engine")) ? background : dart;
    }

    /** {"action":A,"data":URI,"categories":[...],"extras":{...}}; extras are strings. A broadcast's "class" names its receiver. */
    private Intent intent(JSONObject spec) throws Exception {
        Intent intent = new Intent(spec.optString("action", null));
        if (spec.has("data")) {
            intent.setData(Uri.parse(spec.getString("data")));
        }
        JSONArray categories = spec.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            intent.addCategory(categories.getString(i));
        }
        JSONObject extras = spec.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? new ArrayList<String>().iterator() : extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, String.valueOf(extras.get(key)));
        }
        return intent;
    }

    /**
     * The activities the app started; Robolectric records them without starting them. An implicit
     * intent is resolved as Android does: MainActivity (singleTop, running) gets it as a new intent.
     */
    private void printStartedActivities() {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved == null) {
                print(Dart.line("noActivity", started.toUri(0)));
            } else if (started.getComponent() == null && MainActivity.class.getName().equals(resolved.activityInfo.name)) {
                main.newIntent(started);
                Dart.pass(10);
            } else {
                print(started.getData() == null ? Dart.line("started", resolved.activityInfo.name)
                        : Dart.line("started", resolved.activityInfo.name, "data", started.getDataString()));
            }
        }
    }

    private void error(Throwable e) {
        print(Dart.line("line", lineNumber, "exception", String.valueOf(e)));
    }

    private static void print(Map<String, Object> line) {
        synchronized (Start.class) {
            System.out.println(JSONObject.wrap(line));
        }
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
