// Stand-in for the licence (product-key activation) server, which is outside this project.
// It answers every activation with a refusal: no key is ever valid here. It also keeps the
// recording setups that devices report (POST clientinfo) and gives, per model, each setup with
// the number of devices that reported it (GET clientinfo?model=...).
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LicenceServerStandIn {
    private final HttpServer server;
    private final List<JSONObject> reports = new ArrayList<>();

    /**
     * Listens on this machine at a free port; getUrl() is the address for the
     * "activation_server_url" setting.
     */
    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/activate", exchange -> {
            byte[] body = "{\"msgCode\":\"product_key_not_found\",\"message\":\"Product key not found\"}"
                    .getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/api/clientinfo", exchange -> {
            String answer;
            try {
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject info = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    reports.add(info);
                    answer = info.toString();
                } else {
                    answer = configsOf(param(exchange.getRequestURI().getQuery(), "model")).toString();
                }
            } catch (JSONException e) {
                answer = null;
            }
            byte[] body = (answer == null ? "{\"msgCode\":\"bad_request\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** {"model": ..., "configs": [each reported setup with "verifiedCount"]}. */
    private synchronized JSONObject configsOf(String model) throws JSONException {
        Map<String, JSONObject> counted = new LinkedHashMap<>();
        for (JSONObject report : reports) {
            JSONObject config = report.optJSONObject("config");
            if (config != null && report.optString("model").equals(model)) {
                config = new JSONObject(config.toString());
                config.remove("verifiedCount");
                JSONObject seen = counted.get(config.toString());
                if (seen == null) {
                    counted.put(config.toString(), config.put("verifiedCount", 1));
                } else {
                    seen.put("verifiedCount", seen.getInt("verifiedCount") + 1);
                }
            }
        }
        JSONArray configs = new JSONArray();
        for (JSONObject config : counted.values()) {
            configs.put(config);
        }
        return new JSONObject().put("model", model).put("configs", configs);
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new LicenceServerStandIn().getUrl());
    }
}
