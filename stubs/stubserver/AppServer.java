// Stands in for the app's own server (staff list, staff check, file list, photo upload), which
// cannot be had: a small HTTP server on loopback answering from a plain data file.
package stubserver;

import com.atm.photoapps.network.ApiService;
import com.atm.photoapps.utils.UiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    /** One uploaded picture: its form fields and where the server stored it. */
    public static class UploadedPhoto {
        public final Map<String, String> fields;
        public final File file;

        UploadedPhoto(Map<String, String> fields, File file) {
            this.fields = fields;
            this.file = file;
        }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final File photoDir;
    private final List<UploadedPhoto> uploads = new CopyOnWriteArrayList<>();

    private AppServer(int port, File dataFile, File photoDir) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.photoDir = photoDir != null ? photoDir : Files.createTempDirectory("app-server-photos").toFile();
        this.photoDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler sync = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                syncStaff(exchange);
            }
        };
        HttpHandler check = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                checkStaff(exchange);
            }
        };
        server.createContext("/" + ApiService.PATH_SYNC_STAFF, sync);
        server.createContext("/" + ApiService.PATH_SYNC_STAFF_PRODUCTION, sync);
        server.createContext("/" + ApiService.PATH_CHECK_STAFF, check);
        server.createContext("/" + ApiService.PATH_CHECK_STAFF_PRODUCTION, check);
        server.createContext("/" + ApiService.PATH_FILE_LIST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                fileList(exchange);
            }
        });
        server.createContext("/" + ApiService.PATH_UPLOAD_PHOTO, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        server.start();
    }

    public static AppServer start(int port, File dataFile) throws IOException {
        return new AppServer(port, dataFile, null);
    }

    public static AppServer start(int port, File dataFile, File photoDir) throws IOException {
        return new AppServer(port, dataFile, photoDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The photos received so far, in order. */
    public List<UploadedPhoto> uploads() {
        return uploads;
    }

    private void syncStaff(HttpExchange exchange) throws IOException {
        Map<String, String> form = textFields(SdkServer.parse(exchange));
        if (!signOk(form)) {
            send(exchange, 403, "{}");
            return;
        }
        JsonArray staffs = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("staff")) {
            JsonObject staff = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("staff_code", staff.get("staff_code").getAsString());
            entry.addProperty("staff_name", staff.get("staff_name").getAsString());
            entry.addProperty("password", staff.get("password").getAsString());
            staffs.add(entry);
        }
        JsonObject list = new JsonObject();
        list.add("staffs", staffs);
        JsonObject answer = new JsonObject();
        answer.add("staff_response", list);
        send(exchange, 200, answer.toString());
    }

    private void checkStaff(HttpExchange exchange) throws IOException {
        Map<String, String> form = textFields(SdkServer.parse(exchange));
        JsonObject staff = signOk(form) ? findStaff(decrypt(form.get("staff_code"))) : null;
        if (staff == null) {
            send(exchange, 200, answer("1", "unknown staff", null).toString());
        } else {
            send(exchange, 200, answer("0", "staff found", staff.get("staff_name").getAsString()).toString());
        }
    }

    private void fileList(HttpExchange exchange) throws IOException {
        Map<String, String> form = textFields(SdkServer.parse(exchange));
        JsonObject staff = signOk(form) ? findStaff(decrypt(form.get("staff_code"))) : null;
        if (staff == null) {
            send(exchange, 200, answer("1", "unknown staff", null).toString());
            return;
        }
        JsonObject answer = answer("0", "file list", null);
        answer.add("files", staff.getAsJsonArray("files"));
        send(exchange, 200, answer.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, Object> parts = SdkServer.parse(exchange);
        Map<String, String> fields = textFields(parts);
        JsonObject staff = signOk(fields) ? findStaff(decrypt(fields.get("staff_code"))) : null;
        // A photo of a file or property that is not on the staff's list is refused and not kept
        if (staff == null || !hasProperty(staff, fields.get("file_no"), fields.get("property_code"))) {
            send(exchange, 200, answer("1", "rejected", null).toString());
            return;
        }
        File stored = null;
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            if (part.getValue() instanceof byte[]) {
                stored = new File(photoDir, System.nanoTime() + "-" + part.getKey() + ".jpg");
                Files.write(stored.toPath(), (byte[]) part.getValue());
            }
        }
        if (stored == null) {
            send(exchange, 200, answer("1", "rejected", null).toString());
            return;
        }
        fields.put("staff_code", decrypt(fields.get("staff_code")));
        fields.remove("sign");
        uploads.add(new UploadedPhoto(fields, stored));
        send(exchange, 200, answer("0", "photo received", fields.get("photo_id")).toString());
    }

    // Whether the property stands under the staff's file of that number
    private static boolean hasProperty(JsonObject staff, String fileNo, String propertyCode) {
        for (JsonElement file : staff.getAsJsonArray("files")) {
            if (file.getAsJsonObject().get("file_no").getAsString().equals(fileNo)) {
                for (JsonElement service : file.getAsJsonObject().getAsJsonArray("services")) {
                    for (JsonElement property : service.getAsJsonObject().getAsJsonArray("properties")) {
                        if (property.getAsJsonObject().get("property_code").getAsString().equals(propertyCode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private JsonObject findStaff(String code) {
        for (JsonElement element : data.getAsJsonArray("staff")) {
            if (element.getAsJsonObject().get("staff_code").getAsString().equals(code)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean signOk(Map<String, String> form) {
        return data.get("sign").getAsString().equals(decrypt(form.get("sign")));
    }

    // The app sends these fields through UiUtils.encryptAes: AES with the shared key, Base64
    private static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(UiUtils.AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UiUtils.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject answer(String code, String comments, String body) {
        JsonObject result = new JsonObject();
        result.addProperty("return_code", code);
        result.addProperty("comments", comments);
        result.addProperty("return_body", body);
        result.addProperty("return_time", String.valueOf(System.currentTimeMillis()));
        JsonObject answer = new JsonObject();
        answer.add("return", result);
        return answer;
    }

    // The text fields of a form or multipart request that SdkServer.parse read
    private static Map<String, String> textFields(Map<String, Object> parts) {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            if (part.getValue() instanceof String) {
                fields.put(part.getKey(), (String) part.getValue());
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("photoapps.server.port", "8089"));
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/data/app-server.json");
        File photoDir = args.length > 1 ? new File(args[1]) : null;
        AppServer server = start(port, dataFile, photoDir);
        System.out.println("App server at " + server.url() + ", photos in " + server.photoDir);
    }
}
