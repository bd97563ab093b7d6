// Stand-in for the app's server (not the real one): see README.md.
package com.braritro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's multipart posts on https://127.0.0.1:443 by the last path segment, from the
 * users, ambulances and glasses of a JSON data file, kept in memory while it runs.
 */
public class StubServer {

    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The data file's users, ambulances and glasses, as changed by the requests. */
    public final JSONObject data;
    /** Each request, as printed: the endpoint and its fields. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Integer> tokenOwners = new HashMap<>();
    private final Map<Integer, String> latestTokens = new HashMap<>();
    private HttpsServer server;

    public StubServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0]
                : System.getProperty("stub.data", "stubs/server-data.json");
        new StubServer(dataFile).start();
        System.out.println("stub server: listening on https://127.0.0.1:443");
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = parseMultipart(
                exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String line = endpoint + " " + fields;
        log.add(line);
        System.out.println("stub server: " + line);
        byte[] reply;
        synchronized (this) {
            try {
                reply = answer(endpoint, fields).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The text parts of a multipart/form-data body, by field name. */
    static Map<String, String> parseMultipart(String contentType, String body) {
        Map<String, String> fields = new TreeMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return fields;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            fields.put(name.group(1), value);
        }
        return fields;
    }

    private JSONObject answer(String endpoint, Map<String, String> fields) throws JSONException {
        if (endpoint.equals("third_eye_login")) {
            return login(fields.get("email"), fields.get("password"));
        }
        JSONObject user = find("users", "id", parseInt(fields.get("id")));
        Integer owner = tokenOwners.get(fields.get("token"));
        if (user == null || owner == null || owner != user.getInt("id")) {
            return failure("Session expired, please log in again").put("error_code", 1);
        }
        if (!fields.get("token").equals(latestTokens.get(owner))) {
            return failure("Logged in on another device").put("is_force", 1);
        }
        switch (endpoint) {
            case "update_third_eye_status":
                int isOnline = parseInt(fields.get("is_online"));
                user.put("is_thirdeye_online", isOnline);
                if (isOnline == 1) {
                    user.put("last_thirdeye_online_time",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
                }
                return emsData(user);
            case "get_ems_data":
                return emsData(user);
            case "update_glass_location":
                JSONObject glass = find("glasses", "glass_id", parseInt(fields.get("glass_id")));
                if (glass == null) {
                    return failure("Unknown glass");
                }
                glass.put("latitude", Double.parseDouble(fields.get("latitude")));
                glass.put("longitude", Double.parseDouble(fields.get("longitude")));
                return new JSONObject().put("success", true);
            default:
                return failure("Unknown endpoint " + endpoint);
        }
    }

    /** A new token for the user, which makes the user's earlier tokens stale. */
    public synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString();
        tokenOwners.put(token, userId);
        latestTokens.put(userId, token);
        return token;
    }

    private JSONObject login(String email, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(email) && user.getString("password").equals(password)) {
                JSONObject reply = new JSONObject().put("success", true);
                for (String key : new String[]{"id", "first_name", "last_name", "email", "picture", "voip_no"}) {
                    reply.put(key, user.get(key));
                }
                return reply.put("token", issueToken(user.getInt("id")));
            }
        }
        return failure("Wrong email or password");
    }

    private JSONObject emsData(JSONObject user) throws JSONException {
        JSONObject ems = new JSONObject()
                .put("is_thirdeye_online", user.getInt("is_thirdeye_online"))
                .put("last_thirdeye_online_time", user.getString("last_thirdeye_online_time"));
        JSONArray ambulanceArray = new JSONArray();
        JSONArray ambulances = data.getJSONArray("ambulances");
        for (int i = 0; i < ambulances.length(); i++) {
            JSONObject ambulance = ambulances.getJSONObject(i);
            if (ambulance.getInt("user_id") == user.getInt("id")) {
                JSONObject glass = find("glasses", "glass_id", ambulance.getInt("glass_id"));
                ambulanceArray.put(new JSONObject()
                        .put("glass_is_online", glass == null ? 0 : glass.getInt("glass_is_online"))
                        .put("request_id_formetad", ambulance.getString("request_id_formetad"))
                        .put("glass_id", ambulance.getInt("glass_id"))
                        .put("ambulance_id", ambulance.getInt("ambulance_id"))
                        .put("last_connected_time", ambulance.getString("last_connected_time")));
            }
        }
        return new JSONObject().put("success", true).put("ems_data", ems)
                .put("ambulance_array", ambulanceArray);
    }

    /** The entry of the named list whose key holds the value, or null. */
    public JSONObject find(String list, String key, int value) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getInt(key) == value) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject failure(String error) throws JSONException {
        return new JSONObject().put("success", false).put("error", error);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
