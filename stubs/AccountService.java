// Stand-in for the online account service that the program's app.service.request classes call
// (account creation, login fetch and check, profile details, newsletter, password reminder,
// account deletion). Not the real service: it keeps its accounts in memory for one run.
// Start: java stubs/AccountService.java [port]   (default 8089; the program's account.url points at it)
// Requests: POST http://host:port/<action> with form parameters; reply <reply status="0" .../>,
// status 0 = OK, 1 = unknown login, 3 = refused (existing login, wrong digest or password).

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AccountService {
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        AccountService service = new AccountService();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Account service stand-in on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String action = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        String reply;
        synchronized (this) {
            reply = answer(action, p);
        }
        System.out.println(action + " " + p.getOrDefault("login", p.getOrDefault("email", "")) + " -> " + reply);
        byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private String answer(String action, Map<String, String> p) {
        Map<String, String> account = accounts.get(p.getOrDefault("login", ""));
        switch (action) {
        case "create":
            if (account != null || p.getOrDefault("login", "").isEmpty()) {
                return reply(3);
            }
            account = new HashMap<>(p);
            account.put("prefix", randomId());
            account.put("salt", randomId());
            account.put("seed_a", randomId());
            account.put("seed_b", randomId());
            accounts.put(p.get("login"), account);
            return reply(0, "prefix", account.get("prefix"), "salt", account.get("salt"), "seed_a", account.get("seed_a"), "seed_b", account.get("seed_b"));
        case "fetch":
            if (account == null) {
                return reply(1);
            }
            account.put("token", randomId());
            return reply(0, "prefix", account.get("prefix"), "key", account.get("salt"), "token", account.get("token"));
        case "check":
            if (account == null) {
                return reply(1);
            }
            // The token serves once; the digest is the client's: D(token + D(prefix + password, key), key).
            String token = account.remove("token");
            String key = account.get("salt");
            String expected = digest(token + digest(account.get("prefix") + account.get("password"), key), key);
            if (token == null || !token.equals(p.get("token")) || !expected.equals(p.get("digest"))) {
                return reply(3);
            }
            return reply(0, "seed_a", account.get("seed_a"), "seed_b", account.get("seed_b"));
        case "details":
            for (Map<String, String> a : accounts.values()) {
                if (a.get("seed_a").equals(p.get("seed_a")) && a.get("seed_b").equals(p.get("seed_b"))) {
                    return reply(0, "seed_c", a.get("seed_b"), "first_name", a.get("first_name"), "last_name", a.get("last_name"), "email", a.get("email"));
                }
            }
            return reply(1);
        case "newsletter":
            System.out.println("newsletter list " + p.get("list") + ": subscribed " + p.get("email") + " (" + p.get("language") + "_" + p.get("country") + ")");
            return reply(0);
        case "reminder":
            if (account == null) {
                return reply(1);
            }
            System.out.println("reminder: password of " + p.get("login") + " sent to " + account.get("email"));
            return reply(0);
        case "delete":
            if (account == null) {
                return reply(1);
            }
            if (!account.get("password").equals(p.get("password"))) {
                return reply(3);
            }
            accounts.remove(p.get("login"));
            return reply(0);
        default:
            return reply(1);
        }
    }

    private String randomId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The keyed digest of the client (base.util.StoreContext): HMAC-SHA256 in hex. */
    static String digest(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    private static String reply(int status, String... values) {
        StringBuilder xml = new StringBuilder("<reply status=\"" + status + "\"");
        for (int i = 0; i < values.length; i += 2) {
            xml.append(' ').append(values[i]).append("=\"").append(String.valueOf(values[i + 1]).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
        }
        return xml.append("/>").toString();
    }
}
