// Stand-in for the SDK's back end (dispatch host, report host, web portal host).
// It is not the real server: it only answers what its settings say, for local runs and tests.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String AES_IV = "4911667895534229".replace('3', '0');

    static final String PAGE = "<!DOCTYPE html>\n<html><body>\n<p id=\"out\">waiting</p>\n<script>\n"
            + "var out = document.getElementById('out');\n"
            + "try { out.textContent = 'init: ' + my_webview.init(); } catch (e) { out.textContent = 'error: ' + e; }\n"
            + "</script>\n</body></html>\n";

    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    public JSONObject settings;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final boolean log;

    public BackendServer(int port, JSONObject settings) throws IOException {
        this(port, settings, false);
    }

    private BackendServer(int port, JSONObject settings, boolean log) throws IOException {
        this.settings = settings == null ? new JSONObject() : settings;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 200, "text/html; charset=utf-8", PAGE);
            return;
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? null : JSON.parseObject(text);
        JSONObject entry = new JSONObject();
        entry.put("path", path);
        entry.put("body", body);
        requests.add(entry);

        JSONObject answer = answer(path, body == null ? new JSONObject() : body);
        int code = answer == null ? 404 : 200;
        if (answer == null) {
            answer = error(404, "unknown path");
        }
        send(ex, code, "application/json; charset=utf-8", answer.toJSONString());
    }

    private JSONObject answer(String path, JSONObject body) {
        switch (path) {
            case "/device": {
                String config = settings.getString("config");
                if (config == null) {
                    return error(1, "no config");
                }
                JSONObject answer = new JSONObject();
                answer.put("code", 0);
                answer.put("result", encrypt(config));
                return answer;
            }
            case "/events":
                return ok();
            case "/revenue": {
                JSONObject revenue = settings.getJSONObject("revenue");
                return revenue != null ? revenue : error(1, "no revenue settings");
            }
            case "/update": {
                JSONObject update = settings.getJSONObject("update");
                return update != null ? update : error(1, "no update");
            }
            case "/login": {
                String openId = body.getString("open_id");
                if (openId == null) {
                    return error(1, "no open_id");
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                JSONObject answer = ok();
                answer.put("user_id", body.getString("third") + "_" + openId);
                answer.put("session", session);
                return answer;
            }
            case "/logout": {
                String session = body.getString("session");
                if (session != null && sessions.remove(session)) {
                    return ok();
                }
                return error(1, "unknown session");
            }
            default:
                return null;
        }
    }

    private void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + code);
        }
    }

    static JSONObject ok() {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        return answer;
    }

    static JSONObject error(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        JSONObject settings = args.length > 1
                ? JSON.parseObject(Files.readString(Path.of(args[1])))
                : new JSONObject();
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), settings, true);
        System.out.println("listening on http://127.0.0.1:" + backend.port() + "/");
    }
}
