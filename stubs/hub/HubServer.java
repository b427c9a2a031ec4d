/*
 * Stand-in for the hub server's ui-data.php, which commands the real relay hubs and can't be had
 * here. It answers the app's form posts on 127.0.0.1, at the port and path of the hub.url
 * setting, from hubs and one account held in memory and loaded from stubs/hubs.json.
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HubServer {
    private static HttpServer server;
    private static JSONObject hubs;
    private static JSONObject accounts;

    private HubServer() {}

    /** Loads the data file afresh and listens, if it does not yet. */
    public static synchronized void start() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/hubs.json")), StandardCharsets.UTF_8));
        hubs = data.getJSONObject("hubs");
        accounts = data.getJSONObject("accounts");
        if (server == null) {
            URI url = URI.create(System.getProperty("hub.url"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
            server.createContext(url.getPath(), HubServer::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The program the stand-in holds for a hub, or null. */
    public static synchronized JSONObject hub(String id) {
        return hubs.optJSONObject(id);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reply;
        try {
            reply = answer(form).toString();
        } catch (JSONException | RuntimeException e) {
            reply = "Error: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized JSONObject answer(Map<String, String> form) throws JSONException {
        String action = form.get("rq_action");
        String id = form.get("rq_hs_id");
        JSONObject reply = new JSONObject();
        if ("login".equals(action)) {
            String email = form.getOrDefault("usrEml", "");
            boolean ok = accounts.has(email) && accounts.getString(email).equals(form.get("usrPwd"));
            return reply.put(email, ok ? "login_OK" : "login_incorrect");
        }
        if (id == null) {
            return action == null ? new JSONObject(hubs.toString()) : reply;
        }
        JSONObject hub = hubs.optJSONObject(id);
        if (hub == null) {
            return reply;
        }
        if ("toggle".equals(action)) {
            JSONObject sent = new JSONObject(form.get("program"));
            JSONObject channel = hub.optJSONObject(sent.getString("id"));
            if (channel != null) {
                channel.put("state", sent.getString("state"));
            }
        } else if ("dvStt".equals(action)) {
            JSONObject sent = new JSONObject(form.get("dvChsAls"));
            for (Iterator<String> keys = hub.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject channel = hub.optJSONObject(key);
                JSONObject named = sent.optJSONObject(key);
                if (channel != null && named != null && named.has("name")) {
                    channel.put("name", named.getString("name"));
                }
            }
            if (sent.has("alias")) {
                hub.put("alias", sent.getString("alias"));
            }
            return reply.put(id, "device_Alias_Set");
        }
        return reply.put(id, new JSONObject(hub.toString()));
    }
}
