/* Stand-in for the game's own servers (not rebuilt): one small HTTPS server on this machine, on
 * the ports the code's URLs name (443 and 11000), that stubs/hosts maps the servers' names to.
 * It answers each request in the shape the code reads, computed from the request, and prints
 * what arrived; the mediation config and the force-close network list are the plain files beside
 * it. Its certificate (target/stub-server.p12) is made by the build and trusted by
 * runs and tests. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import in.mellavo.admon.util.AndroidDownloadManager;

public class GameServers {
    public static final int[] PORTS = {443, 11000};
    private static final List<HttpsServer> servers = new ArrayList<>();
    /** Crashes kept per tracking id: count and the last crash's time. */
    private static final Map<String, long[]> crashes = new HashMap<>();

    /**
     * Starts the server on every port, once; the key store is the one the trust store names. Under
     * Robolectric, call it from inside a test (not @BeforeClass), so that the server takes the
     * same TLS provider as the code it answers.
     */
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int port : PORTS) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", GameServers::handle);
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpsServer server : servers) server.stop(0);
        servers.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Server " + exchange.getRequestMethod() + " " + host + path + " <- " + printable(body));
        int status = 200;
        String answer;
        try {
            if (path.equals("/rest") || path.equals("/tracking/rest")) {
                answer = tracking(body);
            } else if (path.startsWith("/misc_web_server/configs/") && path.endsWith("/config.json")) {
                answer = file("mediation-config.json");
            } else if (path.endsWith("/force_close_network_names.json")) {
                answer = file("force-close-network-names.json");
            } else if (path.equals("/admon/rest")) {
                answer = admon(body);
            } else {
                status = 404;
                answer = "{\"status\":\"error\",\"message\":\"no such path\"}";
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String printable(String body) {
        try {
            return URLDecoder.decode(body, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return body;
        }
    }

    /** A data file beside this one, served as it is. */
    private static String file(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs", "stubserver", name)), StandardCharsets.UTF_8);
    }

    /**
     * Admon's POSTs (msg, ts): the message is read, and the answer written, by the project's own
     * AndroidDownloadManager.Security with the request's ts. RV cool-down asks for the user's payer
     * score (none is known here: 0.0); limited ad types asks for, and deletes, the crashes kept for
     * a tracking id.
     */
    private static String admon(String form) throws Exception {
        Map<String, String> fields = form(form);
        int ts = Integer.parseInt(fields.get("ts"));
        AndroidDownloadManager.Security security = AndroidDownloadManager.Security.INSTANCE;
        JSONObject request = new JSONObject(security.getDecryptedMessage(fields.get("msg"), ts));
        String controller = request.getString("c");
        String action = request.getString("a");
        JSONObject data = request.getJSONObject("d");
        JSONObject answer = new JSONObject().put("c", controller).put("a", action).put("s", true);
        if (controller.equals("payerScore")) {
            answer.put("d", new JSONObject().put("m", new JSONObject().put("id", data.optString("syncId"))
                    .put("sc", 0.0).put("lu", ts).toString()));
        } else if (controller.equals("firebaseCrashes")) {
            String trackingId = data.optString("tr");
            if (action.equals("delete")) crashes.remove(trackingId);
            long[] kept = crashes.getOrDefault(trackingId, new long[]{0, 0});
            answer.put("d", new JSONObject().put("crc", kept[0]).put("lc", kept[1]));
        } else {
            answer.put("s", false).put("d", new JSONObject());
        }
        return security.getEncryptedMessage(answer.toString(), ts);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Track's form POST: data={"c":"track","a":"sync","d":{...,"tr":"<lines, each ending in ^>"}}. */
    private static String tracking(String form) throws Exception {
        JSONObject request = new JSONObject(form(form).get("data"));
        String lines = request.getJSONObject("d").getString("tr");
        int count = lines.length() - lines.replace("^", "").length();
        return new JSONObject().put("status", "ok").put("c", request.getString("c"))
                .put("a", request.getString("a")).put("received", count).toString();
    }
}
