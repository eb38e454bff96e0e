/* Stand-in for the game's own servers (not rebuilt): one small HTTPS server on this machine, on
 * the ports the code's URLs name (443 and 11000), that stubs/hosts maps the servers' names to.
 * It answers each request in the shape the code reads, computed from the request, and prints
 * what arrived. Its certificate (target/stub-server.p12) is made by the build and trusted by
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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServers {
    public static final int[] PORTS = {443, 11000};
    private static final List<HttpsServer> servers = new ArrayList<>();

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

    /** Track's form POST: data={"c":"track","a":"sync","d":{...,"tr":"<lines, each ending in ^>"}}. */
    private static String tracking(String form) throws Exception {
        String data = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("data")) data = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        JSONObject request = new JSONObject(data);
        String lines = request.getJSONObject("d").getString("tr");
        int count = lines.length() - lines.replace("^", "").length();
        return new JSONObject().put("status", "ok").put("c", request.getString("c"))
                .put("a", request.getString("a")).put("received", count).toString();
    }
}
