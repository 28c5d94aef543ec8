package backplane.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the download SDK's backplane server (the account server that registers devices,
 * grants download permissions and takes analytics). A plain server on 127.0.0.1: it answers the
 * signed JSON POSTs under Analytics/ and Subscriptions/ that the SDK's requests send, in the form
 * they parse, and keeps the devices and the permissions it is sent. It sends no licence key.
 */
public final class BackplaneServer {

    private final HttpServer server;
    /** Registered devices by device id, as the requests describe them. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** The assets it permitted to download (asset and uuid), in the order asked. */
    public final List<JSONObject> permissions = new ArrayList<>();
    /** The downloads reported complete and removed, and the events logged. */
    public final List<JSONObject> completed = new ArrayList<>();
    public final List<JSONObject> removed = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();
    /** Each request's path, in order. */
    public final List<String> requests = new ArrayList<>();

    /** Listens on the port of 127.0.0.1 (0: any free port). */
    public BackplaneServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
    }

    /** The address the SDK is started with (its backplaneUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject answer;
        try {
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                requests.add(path);
                answer = answer(path.substring(path.indexOf("/client/") + 1), request);
            }
        } catch (JSONException e) {
            answer = header(-1, e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(String name, JSONObject request) throws JSONException {
        JSONObject head = request.optJSONObject("request_header");
        String deviceId = head == null ? "" : head.optString("device_id");
        JSONObject device = devices.get(deviceId);
        JSONObject answer = header(0, "ok");
        switch (name) {
            case "client/register":
                if ("deregister".equals(request.optString("action"))) {
                    devices.remove(deviceId);
                    return answer;
                }
                device = new JSONObject().put("device_id", deviceId)
                        .put("external_device_id", head.optString("external_device_id"))
                        .put("nick_name", request.optString("nick_name", deviceId))
                        .put("user_id", head.optString("user_id"))
                        .put("download_enabled", true)
                        .put("authenticated", true)
                        .put("device_model", head.optString("device_model"))
                        .put("device_version", head.optString("device_version"))
                        .put("protocol_version", head.optString("protocol_version"))
                        .put("client_version", head.optString("client_version"))
                        .put("last_modified", System.currentTimeMillis() / 1000);
                devices.put(deviceId, device);
                return answer.put("device_information", device);
            case "client/validate":
            case "client/device":
            case "client/sync":
                if (device == null) {
                    return header(-5, "device not registered");
                }
                device.put("last_sync_date", System.currentTimeMillis() / 1000);
                if (request.has("events"))
                    events.add(request);
                return answer.put("device_information", device).put("devices", new JSONArray(devices.values()))
                        .put("last_event_timestamp", System.currentTimeMillis() / 1000);
            case "client/deregisterDevice":
                devices.remove(request.optString("device_id"));
                return answer.put("devices", new JSONArray(devices.values()));
            case "client/checkPermissionPreDownloadStart":
                permissions.add(request);
                return answer.put("download_allowed", true).put("asset", new JSONObject().put("total_downloads",
                        permissions.stream().filter(p -> p.optString("asset").equals(request.optString("asset"))).count()));
            case "client/checkPermissionOnDownloadComplete":
                completed.add(request);
                return answer;
            case "client/downloadsRemoved":
                removed.add(request);
                return answer;
            case "client/logevents":
                events.add(request);
                return answer.put("last_event_timestamp", System.currentTimeMillis() / 1000);
            default:
                return answer;
        }
    }

    private static JSONObject header(int code, String text) {
        try {
            return new JSONObject().put("response_header", new JSONObject().put("response_code", code)
                    .put("response_string", text).put("timestamp", System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
