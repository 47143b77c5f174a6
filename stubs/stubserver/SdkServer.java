// Stands in for the session-recording SDK's server (com.lanviza), which cannot be had: a small
// HTTP (or HTTPS) server on loopback that starts sessions for its configured app token (or, as its
// config says, answers an old bundle version with an update or moves the SDK to another endpoint)
// and keeps every request it receives so a run can read them back.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SdkServer {
    public static final File DEFAULT_CONFIG = new File("stubs/data/sdk-server.properties");
    public static final File KEYSTORE = new File("stubs/data/sdk-server.p12");

    /** One request: its path after /services/ and its fields (text as String, files as byte[]). */
    public static class Request {
        public final String path;
        public final Map<String, Object> fields;

        Request(String path, Map<String, Object> fields) {
            this.path = path;
            this.fields = fields;
        }

        public String get(String key) {
            Object v = fields.get(key);
            return v instanceof String ? (String) v : null;
        }
    }

    private final HttpServer server;
    private final Properties config;
    private final String scheme;
    private final List<Request> received = new ArrayList<>();
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();
    private int sessionCount = 0;

    public static SdkServer start(int port, File configFile) throws IOException {
        return start(port, load(configFile), false);
    }

    /**
     * https=true serves TLS with the stubs/data keystore; clients trust it through sslContext().
     */
    public static SdkServer start(int port, Properties config, boolean https) throws IOException {
        return new SdkServer(port, config, https);
    }

    public static Properties load(File configFile) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            p.load(in);
        }
        return p;
    }

    public static SSLContext sslContext(String password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private SdkServer(int port, Properties config, boolean https) throws IOException {
        this.config = config;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext(config.getProperty("keystorePassword"))));
            server = s;
            scheme = "https";
        } else {
            server = HttpServer.create(address, 0);
            scheme = "http";
        }
        server.createContext("/services/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                int status = 200;
                try {
                    String path = exchange.getRequestURI().getPath().substring("/services/".length());
                    Request request = new Request(path, parse(exchange));
                    synchronized (received) {
                        received.add(request);
                        received.notifyAll();
                    }
                    if (path.equals("startSession")) {
                        answer = startSession(request);
                    } else if (path.equals("events") && !sessionTokens.contains(request.get("sessionToken"))) {
                        status = 403;
                        answer = "{\"status\":\"fail\",\"code\":108}";
                    } else {
                        answer = "{\"status\":\"ok\"}";
                    }
                } catch (Exception e) {
                    status = 500;
                    answer = "{\"status\":\"fail\"}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    private String startSession(Request request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!config.getProperty("appToken", "").equals(request.get("apiToken"))) {
            answer.put("status", "fail");
            answer.put("code", 107);
            answer.put("message", "Unknown app token");
            return gson.toJson(answer);
        }

        if (config.getProperty("movedEndpoint") != null) {
            answer.put("status", "fail");
            answer.put("code", 122);
            answer.put("endpointUrl", config.getProperty("movedEndpoint"));
            answer.put("endpointExpirationDate", config.getProperty("movedEndpointExpiration"));
            return gson.toJson(answer);
        }

        String latest = config.getProperty("latestBundleVersion");
        String options = request.get("options");
        if (latest != null && Integer.parseInt(request.get("bundleVersion")) < Integer.parseInt(latest)
            && (options == null || !Boolean.TRUE.equals(gson.fromJson(options, Map.class).get("ignore-auto-update")))) {
            answer.put("status", "fail");
            answer.put("code", 101);
            answer.put("message", config.getProperty("updateMessage", ""));
            return gson.toJson(answer);
        }

        String token;
        synchronized (this) {
            token = "st-" + (++sessionCount) + "-" + UUID.randomUUID();
        }
        sessionTokens.add(token);

        answer.put("status", "ok");
        answer.put("sessionToken", token);
        answer.put("endpointAddress", url());
        answer.put("options", config.getProperty("options", ""));
        answer.put("sessionUrl", scheme + "://127.0.0.1:" + port() + "/sessions/" + token);
        answer.put("buildId", Integer.parseInt(config.getProperty("buildId", "1")));
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("testerId", Integer.parseInt(config.getProperty("testerId", "1")));
        credentials.put("secret", UUID.randomUUID().toString());
        answer.put("credentials", credentials);
        if (config.getProperty("backgroundTimeUntilStopSession") != null) {
            answer.put("backgroundTimeUntilStopSession", Integer.parseInt(config.getProperty("backgroundTimeUntilStopSession")));
        }
        if (Boolean.parseBoolean(config.getProperty("requestBuildInfo", "false"))) {
            answer.put("requestBuildInfo", true);
        }
        return gson.toJson(answer);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return scheme + "://127.0.0.1:" + port() + "/services/";
    }

    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    // Form or multipart fields (files as byte[]); AppServer reads its requests with it too
    static Map<String, Object> parse(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }

        Map<String, Object> fields = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                int nameAt = headers.indexOf("name=\"") + 6;
                String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
                fields.put(name, headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    /** Runs standalone on the port from -Dlanviza.server.port (8090), config from args[0]. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("lanviza.server.port", "8090"));
        SdkServer s = start(port, args.length > 0 ? new File(args[0]) : DEFAULT_CONFIG);
        System.out.println("SDK server at " + s.url());
    }
}
